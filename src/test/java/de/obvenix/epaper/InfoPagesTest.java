/*
 * Checks that legal texts from the server appear whole in a dialog's WebView, and that the
 * brochure screen either loads its weekly page or shows a no-network icon. shownText waits until
 * the latest dialog's WebView has received HTML through loadDataWithBaseURL and returns that HTML.
 */
package de.obvenix.epaper;

import static de.obvenix.epaper.TestSupport.app;
import static de.obvenix.epaper.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import de.obvenix.stub.EpaperServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


/** Legal texts in a dialog, brochures. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest extends TestSupport {

    private MainActivity start() {
        EpaperServer.start();
        Intent intent = mainIntent();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String shownText() {
        WebView webview = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webview);
        // The text arrives asynchronously from the server, so the WebView is polled until data has
        // been loaded.
        waitFor(() -> shadowOf(webview).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webview).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void drawerAndLegalScreenShowTheServersWholeText() {
        MainActivity activity = start();
        ((ListView) activity.findViewById(R.id.menueinstellungenlistview)).performItemClick(null, 1, 1);
        assertTrue(shownText().contains("Impressum"));

        // a percent sign in the legal screen's text is part of the text, not of a URL
        activity.runFragment(RechtlichesFragment.class, 0, 0, null);
        waitFor(() -> activity.findViewById(R.id.agb_btn) != null);
        activity.findViewById(R.id.agb_btn).performClick();
        assertTrue(shownText().contains("Alle Preise enthalten 7 % Mehrwertsteuer."));
    }

    @Test
    public void brochuresLoadTheWeeklyPageOrShowNoWifi() {
        MainActivity activity = start();
        activity.runFragment(Prospekte.class, 0, 0, null);
        waitFor(() -> activity.findViewById(R.id.nowifi_icon) != null);
        // While online, the WebView loads the weekly brochure page with the Android device type.
        assertEquals("https://epaper.publisher.example/v2/dev_app/app/getWeekli.php?deviceType=android",
                shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());

        offline();
        // Switching to StartPage first means Prospekte is opened again after the connection is
        // gone.
        activity.runFragment(StartPage.class, 0, 0, null);
        activity.runFragment(Prospekte.class, 0, 0, null);
        // The wait is for visibility, not just presence, because the icon already exists while
        // online.
        waitFor(() -> activity.findViewById(R.id.nowifi_icon) != null && activity.findViewById(R.id.nowifi_icon).getVisibility() == View.VISIBLE);
    }
}
