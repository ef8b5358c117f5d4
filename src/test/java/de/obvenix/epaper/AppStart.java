/*
 * Follows the app's start screen by screen, beginning at SplashScreen with the local EpaperServer
 * running. Each screen's next intent is caught and the activity it names is built from it, until
 * MainActivity is reached. The window is then laid out at a fixed size, its visible texts are
 * printed and it is drawn to a PNG. Next, a card message is sent straight to the start page's
 * JavaScript bridge and the resulting screen is captured the same way.
 */
package de.obvenix.epaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.obvenix.stub.EpaperServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (README): the server stand-in, the Application, then the launcher SplashScreen, followed as Android
 * follows it until MainActivity shows; on the first start the tutorial's "Los" is tapped. Prints the
 * main window's visible texts and writes target/start.png, then opens the start page's first card
 * and does the same for the issue overview (target/overview.png). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        EpaperServer.start();
        Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
        while (!(activity instanceof MainActivity)) {
            Intent next = null;
            // Each round advances the main looper by 100 ms and sleeps 10 ms of real time so
            // background work can finish. After 300 rounds, which is 30 seconds of looper time,
            // the screen counts as stuck.
            for (int i = 0; i < 300 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next == null) {
                throw new IllegalStateException(activity.getClass().getSimpleName() + " opened no next screen");
            }
            // The intent's component names the next class, and building the activity with the
            // intent itself lets the new screen see the same intent data.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
            System.out.println("Screen: " + cls.getSimpleName());
            if (activity instanceof TutorialActivity) {
                // Idling first lets the tutorial finish its setup before los is tapped.
                shadowOf(Looper.getMainLooper()).idle();
                activity.findViewById(R.id.los_btn).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show(activity, "target/start.png");

        // the start page's first card, as the page posts it when tapped: the issue overview
        WebView page = activity.findViewById(R.id.landingpage_webview);
        ((StartPage.JSInterface) shadowOf(page).getJavascriptInterface("Android")).postMessage("{\"card\":{\"id\":1,\"target\":\"vc::Ausgaben\"}}");
        // Ten seconds of looper time, with short real sleeps, give the overview time to load from
        // the server.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        System.out.println("Screen: uebersicht_ausgaben_gesamt");
        show(activity, "target/overview.png");
    }

    private static void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at a fixed 1080 by 1920 gives the view tree real sizes, which
        // drawing into the bitmap needs.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children, so only what is on
        // screen is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print as well; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof WebView) {
            // A WebView's content is not part of the view tree, so its last loaded URL is printed
            // instead.
            System.out.println("WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
