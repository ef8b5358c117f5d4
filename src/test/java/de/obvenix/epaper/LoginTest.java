/*
 * Tests logging in from MainActivity's popup and from TutorialActivity against the local
 * EpaperServer, including the device limit and a session ended from elsewhere. device sets the
 * Android ID this app instance reports, so each test acts as its own device. post and deleteDevice
 * send requests to the server the way another device would, and login fills in and submits the
 * popup form.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.PostRequestWithVolley;
import de.obvenix.epaper.util.VolleyPostResponseDelegate;
import de.obvenix.stub.EpaperServer;

import com.android.volley.VolleyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Anmeldung im Popup und im Tutorial, Geräte-Grenze, auf anderem Gerät beendete Sitzung. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupport {

    @Before
    public void setUp() {
        EpaperServer.start();
    }

    static void device(String id) {
        // The value goes into the secure settings as ANDROID_ID, so each test can use a distinct
        // device ID.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Eine Anfrage wie von einem anderen Gerät; gibt die Antwort zurück. */
    static String post(String url, String method, String namespace, String args) {
        // The one-element array lets the anonymous callback hand the answer back to this method.
        String[] answer = new String[1];
        new PostRequestWithVolley(url, app(), Map.of("methodName", method, "namespace", namespace, "args", args),
                new VolleyPostResponseDelegate() {
                    public void onSuccess(String response) {
                        answer[0] = response;
                    }

                    public void onFailed(VolleyError error) {
                        // A failure is stored as its text, so the wait below also ends on errors
                        // and the caller sees the error instead of waiting forever.
                        answer[0] = String.valueOf(error);
                    }
                }).startRequest();
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** Wie ein anderes Gerät: entfernt device aus der Geräteliste (beendet dessen Sitzung). */
    static void deleteDevice(String login, String device) {
        // The args JSON names the account, client 1 and the device to remove.
        post(AppConfig.getDeviceRequestURL(), "deleteDevice", "m31\\API\\DeviceMethods",
                "{\"login\": \"" + login + "\", \"clientID\": \"1\", \"deviceID\": \"" + device + "\"}");
    }

    static ActivityController<MainActivity> login(String login, String password) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, mainIntent()).setup();
        controller.get().openLoginDialog();
        // The login form is a PopupWindow, so it is found through the latest popup that the
        // application shadow recorded.
        View popup = org.robolectric.Shadows.shadowOf((android.app.Application) app()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.benutzer_edittext)).setText(login);
        ((EditText) popup.findViewById(R.id.passwort_edittext)).setText(password);
        popup.findViewById(R.id.anmelde_btn).performClick();
        // The controller is returned, not only the activity, so a test can pause and resume it
        // later.
        return controller;
    }

    @Test
    public void popupLoginStoresUserAndSessionEndedElsewhereBlocks() {
        device("login-a");
        ActivityController<MainActivity> controller = login("anna.schulte", "Zeitung2026");
        // The login reply arrives asynchronously, and a stored user shows that it has finished.
        waitFor(() -> DBConnect.getInstance().getUser() != null);
        assertEquals("Schulte", AppController.getInstance().getUserdatamodel().surname);
        PopupWindow popup = org.robolectric.Shadows.shadowOf((android.app.Application) app()).getLatestPopupWindow();
        // After login, the popup's button becomes the logout button.
        assertEquals("Abmelden", ((TextView) popup.getContentView().findViewById(R.id.anmelde_btn)).getText().toString());

        // angemeldet und ohne Internet: das Banner der Verbindungsprüfung erscheint
        offline();
        View banner = controller.get().findViewById(R.id.inet_info_container);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Keine Verbindung zum Internet!", ((TextView) controller.get().findViewById(R.id.inet_info_textview)).getText().toString());
        online();

        // ein anderes Gerät entfernt dieses aus der Geräteliste
        deleteDevice("anna.schulte", "login-a");
        // After the device was removed, a pause and resume is enough for the app to show the
        // logout blocker and drop the stored user.
        controller.pause().resume();
        View blocker = controller.get().findViewById(R.id.logoutblocker);
        waitFor(() -> blocker.getVisibility() == View.VISIBLE);
        assertNull(DBConnect.getInstance().getUser());
    }

    @Test
    public void wrongPasswordShowsToast() {
        device("login-b");
        login("anna.schulte", "falsch");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Benutzername oder/und Passwort nicht korrekt!", ShadowToast.getTextOfLatestToast());
        assertNull(DBConnect.getInstance().getUser());
    }

    @Test
    public void deviceLimitShowsDialog() {
        // Another device first starts a session for this account with abortOthers true, so this
        // device's login then runs into the device limit.
        post(AppConfig.getSessionRequestURL(), "evivaSessionStart", "m31\\API\\EvivaMethods",
                "{\"login\": \"bernd.hoelscher\", \"password\": \"Lesen123\", \"deviceID\": \"bernd-anderes\", \"system\": \"iOS\", \"clientID\": \"1\", \"abortOthers\": true}");
        device("login-c");
        login("bernd.hoelscher", "Lesen123");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Maximale Geräte", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        assertNull(DBConnect.getInstance().getUser());
        // The other device is removed again at the end.
        deleteDevice("bernd.hoelscher", "bernd-anderes");
    }

    @Test
    public void tutorialLogsInWithOlderVersionsLogin() {
        device("login-d");
        DBConnect.initialize(app());
        // The row is written straight into the login table, so the tutorial finds credentials it
        // did not store itself and logs in with them.
        DBConnect.getInstance().getWritableDatabase().execSQL("INSERT INTO login (login, password) VALUES (?, ?)",
                new Object[]{"anna.schulte", "Zeitung2026"});
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, mainIntent()).setup().get();
        TextView hallo = activity.findViewById(R.id.textview_hallo);
        // Once login succeeds, the greeting shows the account's first name and surname.
        waitFor(() -> "Hallo, Anna Schulte".contentEquals(hallo.getText()));
        assertEquals("anna.schulte", DBConnect.getInstance().getUser().login);

        // „Abmelden“ meldet ab und zeigt das Anmeldeformular wieder
        TextView button = activity.findViewById(R.id.anmelde_btn);
        assertEquals("Abmelden", button.getText().toString());
        // Logging out clears the user at once, resets the button to Anmelden and shows the login
        // form again.
        button.performClick();
        assertNull(DBConnect.getInstance().getUser());
        assertEquals("Anmelden", button.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.anmelden_layout).getVisibility());
        deleteDevice("anna.schulte", "login-d");
    }
}
