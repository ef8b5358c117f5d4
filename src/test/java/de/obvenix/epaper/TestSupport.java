/*
 * Base class and shared helpers for the Robolectric tests. Test classes extend it so that
 * dropSingletons runs after each test. The static helpers set the reported network state, build
 * MainActivity's intent, and poll the main looper until a condition holds or an activity start is
 * recorded. waitFor fails with "timed out" after 500 rounds.
 */
package de.obvenix.epaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.obvenix.epaper.util.AdSingleton;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.billing.BillingUtils;

import org.junit.After;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: network state, waiting on the main looper, started activities. Robolectric
 * gives each test a new Application and data folder, so the app's singletons are dropped after it.
 */
public class TestSupport {

    @After
    public void dropSingletons() throws Exception {
        // Answers still on their way and background tasks end in the test that started them.
        AppController.getInstance().getVolleyRequestQueue().cancelAll(request -> true);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The loop stops after three rounds in a row with no active or queued AsyncTask, or after
        // 500 rounds. A single quiet round is not enough, because idling the looper can post new
        // tasks.
        for (int quiet = 0, i = 0; quiet < 3 && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(10);
        }
        AppController.mIssueReloadDelegate = null;
        // The database is closed before its singleton field is nulled below, so its connection
        // does not outlive the test's data folder.
        DBConnect.getInstance().close();
        // FileProvider keeps the path setup for each authority in the static sCache. Clearing it
        // stops the next test from reusing roots that point into the previous Application's
        // folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Every static field whose type is the class itself is set to null, so the next test does
        // not reach this test's instance through it.
        for (Class<?> singleton : new Class<?>[]{DBConnect.class, BillingUtils.class, AdSingleton.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** MainActivity's intent as SplashScreen sends it. */
    public static Intent mainIntent() {
        return new Intent(app(), MainActivity.class).putExtra("unzippath", new File(app().getFilesDir(), "landingpage_extract"));
    }

    public static void offline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    public static void online() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Idles the main looper (AsyncTask and Volley results arrive there) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Each round advances the main looper clock by 50 ms and gives background threads 10 ms of
        // real time, so 500 rounds allow 25 s of looper time before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait, because
        // getNextStartedActivity removes the intent it returns from Robolectric's record.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
