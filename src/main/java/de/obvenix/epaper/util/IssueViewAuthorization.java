package de.obvenix.epaper.util;

import android.content.Context;

import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Models.IssuesModel;

/**
 * Prüft, ob eine Ausgabe ohne Kauf gelesen werden darf.
 */
public class IssueViewAuthorization {

    public IssueViewAuthorization(Context context) {
    }

    /**
     * true für freie Ausgaben (AppConfig.getFreeIssues) oder wenn der gespeicherte Benutzer
     * mindestens AppConfig.minaccesslevel hat.
     */
    public boolean UserMinAccessLevelAuth(IssuesModel issue) {
        for (String freeIssue : AppConfig.getFreeIssues()) {
            if (freeIssue.equals(issue.getRawIssueName())) {
                return true;
            }
        }
        UserModel user = AppController.getInstance().getUserdatamodel();
        return user != null && user.accesslevel >= AppConfig.minaccesslevel;
    }
}
