/*
 * Drives MainActivity under Robolectric with no network. Each test builds the activity from the
 * same intent SplashScreen sends. It then clicks the drawer lists or seeds the appconfig
 * preferences, and idles the main looper until the fragment in the container or the latest alert
 * dialog shows the expected result. shown() is how the tests read which screen is current.
 */
package de.obvenix.epaper;

import static de.obvenix.epaper.TestSupport.app;
import static de.obvenix.epaper.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


/** Drawer entries, back, the stored push message. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    private Intent intent;

    @Before
    public void setUp() {
        // The network is cleared before the intent is built and before any activity starts, so
        // MainActivity runs without a connection in both tests.
        TestSupport.offline();
        intent = mainIntent();
    }

    private Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndBackPops() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> shown(activity) instanceof StartPage);
        ListView menu = activity.findViewById(R.id.menulistview);
        Class<?>[] screens = {StartPage.class, uebersicht_ausgaben_gesamt.class, MeineAusgaben.class, Beilagen.class,
                Prospekte.class, SuchPage.class, Lesezeichen_List.class};
        // Row i of the drawer list must open screens[i], so the array order has to follow the
        // drawer rows; adding a drawer entry means inserting its class at the same index.
        for (int i = 0; i < screens.length; i++) {
            menu.performItemClick(null, i, i);
            Class<?> screen = screens[i];
            waitFor(() -> screen.isInstance(shown(activity)));
        }
        ListView settings = activity.findViewById(R.id.menueinstellungenlistview);
        // Settings sit in a separate list, so position 0 of that list is the settings screen, not
        // the start page.
        settings.performItemClick(null, 0, 0);
        waitFor(() -> shown(activity) instanceof EinstellungenFragment);

        // The test expects back after the settings screen to return to the last drawer screen,
        // Lesezeichen_List, rather than closing the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> shown(activity) instanceof Lesezeichen_List);
    }

    @Test
    public void storedPushMessageShowsOnce() {
        app().getSharedPreferences("appconfig", Context.MODE_PRIVATE).edit().putString("pushmessage", "Neue Ausgabe da").commit();
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Neue Ausgabe da", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(dialog.isShowing());

        // reset clears the recorded dialog, so a null latest dialog after the second start shows
        // the stored message was not shown again.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
