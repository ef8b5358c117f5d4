package de.obvenix.epaper.Interfaces;

import de.obvenix.epaper.EvivaLoginUtils.EvivaLoginHelper;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;

import java.util.ArrayList;

public interface LoginHelperDelegate {
    void resumeSession();

    void userIsLoggedIn(UserModel userModel);

    /**
     * Ein leerer Hinweis bedeutet: kein falsches Passwort, es wird keine Meldung gezeigt.
     */
    void userLoginFailed(String warning, int status);

    /**
     * popup false: die Geräte-Grenze ist erreicht, title ist die Meldung. popup true: die Sitzung
     * wurde auf einem anderen Gerät beendet, title und msg füllen die Sperre.
     */
    void aboveMaxAllowedSessions(ArrayList<String> devices, boolean popup, EvivaLoginHelper helper, String title, String msg, String ok);
}
