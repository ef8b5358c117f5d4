/*
 * Covers the settings screen and the push messaging service against EpaperServer. The first test
 * starts a session for the test account as device settings-b with abortOthers set, then logs in
 * after device("settings-a"), so the device list holds two rows. It deletes the other device
 * through the confirmation dialog and finally removes settings-a. The second test hands a new
 * token and a message straight to EpaperMessagingService, then reads the outcome from the log and
 * from the appconfig preferences.
 */
package de.obvenix.epaper;

import static de.obvenix.epaper.LoginTest.device;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import de.obvenix.epaper.FirebaseMessaging.EpaperMessagingService;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.stub.EpaperServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Einstellungen mit Geräteliste, Hilfe, Push. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends TestSupport {

    @Before
    public void setUp() {
        EpaperServer.start();
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void settingsKeepViewListDevicesDeleteOneAndOpenHelp() {
        LoginTest.post(AppConfig.getSessionRequestURL(), "evivaSessionStart", "m31\\API\\EvivaMethods",
                "{\"login\": \"anna.schulte\", \"password\": \"Zeitung2026\", \"deviceID\": \"settings-b\", \"system\": \"iOS\", \"clientID\": \"1\", \"abortOthers\": true}");
        device("settings-a");
        MainActivity activity = LoginTest.login("anna.schulte", "Zeitung2026").get();
        // The settings screen is opened only after the login has stored a user, so it finds the
        // session it needs to list the devices.
        waitFor(() -> DBConnect.getInstance().getUser() != null);
        activity.runFragment(EinstellungenFragment.class, 0, 0, null);
        waitFor(() -> shown(activity) instanceof EinstellungenFragment);
        View view = shown(activity).getView();

        view.findViewById(R.id.seitenuebersicht_radio).performClick();
        // Clicking the page-overview radio button stores standardview 1 straight away, with no
        // separate save step.
        assertEquals(1, app().getSharedPreferences("appconfig", Context.MODE_PRIVATE).getInt("standardview", 0));

        ListView list = view.findViewById(R.id.geraete_listview);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row order is not fixed, so the row of settings-b is found by its shown id; 1 - other is
        // then the row of this device.
        int other = "settings-b".equals(((TextView) row(list, 0).findViewById(R.id.gerateid)).getText().toString()) ? 0 : 1;
        // The device in use must offer no delete button; only the other row's button is clicked.
        assertEquals(View.GONE, row(list, 1 - other).findViewById(R.id.device_delete).getVisibility());
        row(list, other).findViewById(R.id.device_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);

        view.findViewById(R.id.hilfe_btn).performClick();
        waitFor(() -> shown(activity) instanceof HilfeFragment);
        TextView status = shown(activity).getView().findViewById(R.id.status);
        waitFor(() -> "Gerät registriert".contentEquals(status.getText()));
        // Removes the device registered in this run so it is not left on the server's list for
        // later tests.
        LoginTest.deleteDevice("anna.schulte", "settings-a");
    }

    /**
     * Builds a fresh row view from the adapter each time, so checks read the adapter's current
     * data rather than views laid out on screen.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void pushTokenIsRegisteredAndMessageStored() {
        device("push-a");
        EpaperMessagingService service = Robolectric.setupService(EpaperMessagingService.class);
        service.onNewToken("neuer-token");
        // The registration runs in the background, so the test waits for the "Gerät registriert"
        // entry under tag RegisterDevice.
        waitFor(() -> ShadowLog.getLogsForTag("RegisterDevice").stream().anyMatch(l -> l.msg.equals("Gerät registriert")));

        service.onMessageReceived(new RemoteMessage("E-Paper", "Die neue Ausgabe ist da", null));
        // The message text is stored under pushmessage; MainActivityTest shows it appearing as a
        // dialog at the next start of MainActivity.
        assertEquals("Die neue Ausgabe ist da", app().getSharedPreferences("appconfig", Context.MODE_PRIVATE).getString("pushmessage", null));
    }
}
