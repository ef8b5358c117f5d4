package de.obvenix.epaper.EvivaLoginUtils;

import de.obvenix.epaper.util.AppController;

/**
 * Prüft die gespeicherte Sitzung, wenn sie zum Benutzernamen des Helpers gehört, sonst startet
 * sie eine neue.
 */
public class SessionHelper {

    private EvivaLoginHelper mHelper;
    private boolean mAbortOthers;

    public SessionHelper(EvivaLoginHelper helper, boolean abortOthers) {
        mHelper = helper;
        mAbortOthers = abortOthers;
    }

    public void start() {
        UserModel stored = AppController.getInstance().getUserdatamodel();
        if (stored != null && stored.session != null && stored.login != null && stored.login.equals(mHelper.getUsername())) {
            mHelper.checkSession(stored);
        } else {
            mHelper.startSession(mAbortOthers);
        }
    }
}
