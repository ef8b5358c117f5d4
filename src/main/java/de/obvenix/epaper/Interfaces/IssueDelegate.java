/*
 * Click callback for an issue item that also passes the item's progress bar and delete button; the
 * mode values are listed below.
 */
package de.obvenix.epaper.Interfaces;

import android.widget.ImageView;
import android.widget.ProgressBar;

import de.obvenix.epaper.Models.IssuesModel;

public interface IssueDelegate {
    /**
     * mode 0: Ausgabe öffnen, 1: Beilagen, 2: Löschen
     */
    void onItemClick(IssuesModel issue, Integer mode, ProgressBar prgbar, ImageView loeschenbtn);
}
