/*
 * Checks the launch path from SplashScreen. On a first start it opens TutorialActivity, whose los
 * button opens MainActivity and sets firststartapp3.0 to false. On later starts SplashScreen goes
 * to MainActivity directly. Before each test, setUp writes landingpage_extract/files/index.html so
 * an offline start finds a start page; the online test deletes that file and expects it to be
 * downloaded again. The last test sends messages through the start page's JavaScript bridge.
 */
package de.obvenix.epaper;

import static de.obvenix.epaper.TestSupport.app;
import static de.obvenix.epaper.TestSupport.nextStarted;
import static de.obvenix.epaper.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import de.obvenix.epaper.util.AdSingleton;
import de.obvenix.stub.EpaperServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

/** The start, the tutorial's "Los" and the start page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

    private File extract;

    @Before
    public void setUp() throws Exception {
        TestSupport.offline();
        // This is the same folder mainIntent() passes, so the tests can compare the unzippath
        // extra with it by File equality.
        extract = new File(app().getFilesDir(), "landingpage_extract");
        new File(extract, "files").mkdirs();
        Files.write(new File(extract, "files/index.html").toPath(), "<html></html>".getBytes());
    }

    @Test
    public void firstStartOpensTutorialAndLosOpensMain() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent tutorial = nextStarted(splash);
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());

        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        waitFor(() -> activity.findViewById(R.id.los_btn) != null);
        activity.findViewById(R.id.los_btn).performClick();

        Intent main = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Even the tutorial passes unzippath on, so MainActivity gets the start page folder
        // whichever route led to it.
        assertEquals(extract, main.getSerializableExtra("unzippath"));
        assertFalse(app().getSharedPreferences("appconfig", Context.MODE_PRIVATE).getBoolean("firststartapp3.0", true));
    }

    @Test
    public void onlineStartDownloadsStartPageAndAds() {
        EpaperServer.start();
        // With EpaperServer started and a connected Wi-Fi network reported, SplashScreen fetches
        // the start page and ads instead of using the stored copy.
        online();
        new File(extract, "files/index.html").delete();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(extract, next.getSerializableExtra("unzippath"));
        assertTrue(new File(extract, "files/index.html").exists());
        // The banner ad arrives after the next activity has already been started, so it is awaited
        // separately.
        waitFor(() -> AdSingleton.getInstance().getIssueBannerAd() != null);
    }

    /** Records whether remote debugging of the WebViews is turned on. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Boxed so that null means setWebContentsDebuggingEnabled was never called; the test
         * requires an explicit FALSE.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void laterStartShowsTheUnzippedStartPage() {
        // Setting the flag to false skips the tutorial, so SplashScreen's next activity is
        // MainActivity.
        app().getSharedPreferences("appconfig", Context.MODE_PRIVATE).edit().putBoolean("firststartapp3.0", false).commit();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent main = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        waitFor(() -> activity.findViewById(R.id.landingpage_webview) != null);
        WebView webview = activity.findViewById(R.id.landingpage_webview);
        // The start page is loaded through a content URI built from the provider authority and the
        // path under the files folder, not through a file path.
        assertEquals("content://de.obvenix.epaper.provider/files/landingpage_extract/files/index.html",
                shadowOf(webview).getLastLoadedUrl());
        assertEquals(Boolean.FALSE, DebuggingWebView.debugging);
    }

    @Test
    public void startPageMessagesOpenOverviewAndWebView() {
        Intent intent = new Intent(app(), MainActivity.class).putExtra("unzippath", extract);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.landingpage_webview) != null);
        // The bridge is taken as registered under the name "Android", so calls here follow the
        // same path as messages posted by the page's script.
        StartPage.JSInterface bridge = (StartPage.JSInterface) shadowOf((WebView) activity.findViewById(R.id.landingpage_webview)).getJavascriptInterface("Android");

        // A message with a link starts MyWebView and passes the URL unchanged in the url extra.
        bridge.postMessage("{\"link\":\"https://www.publisher.example/\"}");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyWebView.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.publisher.example/", web.getStringExtra("url"));

        // A card message with this target replaces the container's fragment with
        // uebersicht_ausgaben_gesamt.
        bridge.postMessage("{\"card\":{\"id\":1,\"target\":\"vc::WebView::x\"}}");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof uebersicht_ausgaben_gesamt);
    }
}
