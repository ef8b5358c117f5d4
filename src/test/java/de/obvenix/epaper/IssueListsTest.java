/*
 * Exercises MainActivity's issue lists against the local EpaperServer. These are the overview with
 * its publication filter, my downloaded issues, supplements, the database fallback when the issue
 * list fails, and removal of expired issues. open switches the container to a screen and waits
 * until that screen shows, and titles lays the grid out tall and reads each tile's date text. Some
 * tests write issues, PDF files and appconfig preferences directly to set up the state the app
 * reads. noAnswers swaps the request queue so that an error can be delivered by hand.
 */
package de.obvenix.epaper;

import static de.obvenix.epaper.TestSupport.app;
import static de.obvenix.epaper.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.stub.EpaperServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Overview, my issues, supplements, expired issues, through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IssueListsTest extends TestSupport {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The app's appconfig preferences, used to check the chosen filter and each issue's last read
     * page.
     */
    private SharedPreferences pref;

    @Before
    public void setUp() {
        EpaperServer.start();
        pref = app().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        Intent intent = mainIntent();
        // The controller is kept so that a test can pause and resume the activity.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private <T> T open(Class<T> screen) {
        activity.runFragment(screen, 0, 0, null);
        // Waiting on the container's fragment class means open returns at once if a fragment of
        // that class is already shown.
        waitFor(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.container)));
        return screen.cast(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.recyclerViewIssues);
    }

    private List<String> titles() {
        RecyclerView grid = grid();
        // AT_MOST with 100000 pixels lets the grid grow to fit every tile, so each position has a
        // bound view holder to read.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, 100000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.issue_date_text)).getText().toString());
        }
        return titles;
    }

    @Test
    public void overviewShowsNewestFirstKeepsFilterAndPictures() {
        open(uebersicht_ausgaben_gesamt.class);
        waitFor(() -> grid().getAdapter() != null && grid().getAdapter().getItemCount() == 5);
        List<String> titles = titles();
        // The list is newest first, with 16 December at the top and 15 December last.
        assertTrue(titles.get(4), titles.get(4).endsWith("15.12.2026"));
        assertTrue(titles.get(0), titles.get(0).endsWith("16.12.2026"));
        assertTrue(DBConnect.getInstance().isIssueStructureSaved(101));

        activity.findViewById(R.id.filter_btn_az).performClick();
        // The AZ filter is stored as standardausgabe "0" and narrows the five issues down to the
        // two AZ ones.
        assertEquals("0", pref.getString("standardausgabe", "-1"));
        waitFor(() -> grid().getAdapter().getItemCount() == 2);
        assertTrue(titles().stream().allMatch(t -> t.startsWith("AZ - Allgemeine Zeitung")));

        activity.findViewById(R.id.filter_btn_alle).performClick();
        waitFor(() -> grid().getAdapter().getItemCount() == 5);
        // Page pictures are fetched in the background, so the test waits for issue 105's first
        // picture file.
        waitFor(() -> new File(app().getFilesDir(), "bilder/105/105_1.png").exists());
    }

    /** Requests from now on stay unanswered: the app's queue is swapped for one that never runs. */
    private static void noAnswers() throws Exception {
        // The old queue is stopped so that requests already queued on it do not answer later.
        AppController.getInstance().getVolleyRequestQueue().stop();
        Field queue = AppController.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        // A RequestQueue that is never started has no dispatchers, so requests added to it are
        // held but never sent.
        queue.set(AppController.getInstance(), new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack())));
    }

    @Test
    public void failedIssueListFallsBackToTheDatabase() throws Exception {
        DBConnect.initialize(app());
        DBConnect.getInstance().saveIssues(Arrays.asList(issue(201, "2026-12-01 05:00:00"), issue(202, "2026-12-02 05:00:00"),
                issue(203, "2026-12-03 05:00:00"), issue(204, "2026-12-04 05:00:00")));
        // With the queue silenced, the only reply the overview gets is the error passed in by
        // hand.
        noAnswers();
        uebersicht_ausgaben_gesamt overview = open(uebersicht_ausgaben_gesamt.class);
        overview.didReceiveError(new VolleyError("keine Verbindung"));
        waitFor(() -> grid().getAdapter() != null);
        // Of the four stored issues, dated 1 to 4 December, the fallback lists three, with 4
        // December first.
        assertEquals(3, grid().getAdapter().getItemCount());
        assertTrue(titles().toString(), titles().get(0).endsWith("04.12.2026"));
    }

    @Test
    public void failedRefreshShowsTheFewStoredIssuesAgain() throws Exception {
        // Issue 202 is given no publication date, and its tile later shows only the name.
        DBConnect.getInstance().saveIssues(Arrays.asList(issue(201, "2026-12-01 05:00:00"), issue(202, "")));
        noAnswers();
        uebersicht_ausgaben_gesamt overview = open(uebersicht_ausgaben_gesamt.class);
        overview.didReceiveError(new VolleyError("keine Verbindung"));
        waitFor(() -> grid().getAdapter() != null);

        // a filter tap reloads the list and hides the grid until the reload ends, here in an error
        activity.findViewById(R.id.filter_btn_alle).performClick();
        assertEquals(View.GONE, grid().getVisibility());
        overview.didReceiveError(new VolleyError("keine Verbindung"));
        waitFor(() -> grid().getVisibility() == View.VISIBLE);
        // The titles are sorted because the order of the two tiles is not checked. The name's _1
        // suffix is not shown, and only the dated issue gets a date line.
        assertEquals(Arrays.asList("AZ - Allgemeine Zeitung", "AZ - Allgemeine Zeitung\n01.12.2026"), titles().stream().sorted().collect(Collectors.toList()));
    }

    private static IssuesModel issue(int id, String pubdate) {
        IssuesModel issue = new IssuesModel();
        issue.id = id;
        issue.name = "AZ - Allgemeine Zeitung_1";
        issue.pubdate = pubdate;
        // A validity far in the future keeps these issues from being removed as expired.
        issue.valid = "2036-01-01 00:00:00";
        return issue;
    }

    @Test
    public void myIssuesShowLoadedIssuesAndDeleteThem() throws Exception {
        open(uebersicht_ausgaben_gesamt.class);
        waitFor(() -> grid().getAdapter() != null && grid().getAdapter().getItemCount() == 5);
        File pdf = new File(app().getFilesDir(), "pdf/103");
        pdf.mkdirs();
        // A one-line PDF file and a last read page make issue 103 count as downloaded for My
        // issues.
        Files.write(new File(pdf, "103_1.pdf").toPath(), "%PDF-1.4".getBytes());
        pref.edit().putInt("lastsite_103", 1).commit();

        open(MeineAusgaben.class);
        // Only the GZ issue 103, whose PDF exists, is listed.
        waitFor(() -> grid().getAdapter() != null && grid().getAdapter().getItemCount() == 1);
        assertTrue(titles().get(0).startsWith("GZ - Gescherer Zeitung"));

        // the issue's page pictures are no longer on the device
        File pictures = new File(app().getFilesDir(), "bilder/103");
        // The picture is deleted once downloaded, so deleting the issue is tested with its picture
        // folder already gone.
        waitFor(() -> new File(pictures, "103_1.png").exists());
        new File(pictures, "103_1.png").delete();
        pictures.delete();
        grid().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.loeschenbtn).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid().getAdapter().getItemCount() == 0);
        assertFalse(new File(pdf, "103_1.pdf").exists());
        // Deleting removes the PDF and the issue's lastsite preference, and the empty-list text
        // appears.
        assertFalse(pref.contains("lastsite_103"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noContent_textview).getVisibility());
    }

    @Test
    public void supplementsOfOneIssueAndOfAll() {
        open(uebersicht_ausgaben_gesamt.class);
        waitFor(() -> grid().getAdapter() != null && grid().getAdapter().getItemCount() == 5);
        int gz = titles().indexOf("GZ - Gescherer Zeitung\n16.12.2026");
        // The supplements button on the GZ tile from 16 December opens that issue's supplements,
        // here one.
        grid().findViewHolderForAdapterPosition(gz).itemView.findViewById(R.id.beilagen_btn).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Beilagen);
        waitFor(() -> grid().getAdapter() != null && grid().getAdapter().getItemCount() == 1);
        assertTrue(titles().get(0).startsWith("Vereinsleben - Beilage"));

        // Switching to StartPage first is needed because open would otherwise return the Beilagen
        // screen already shown, which holds one issue's supplements.
        activity.runFragment(StartPage.class, 0, 0, null);
        open(Beilagen.class);
        // Opened with no issue, Beilagen lists all supplements, here two.
        waitFor(() -> grid().getAdapter() != null && grid().getAdapter().getItemCount() == 2);
    }

    @Test
    public void expiredIssuesAreRemovedOnResume() throws Exception {
        IssuesModel old = issue(300, "2020-01-01 05:00:00");
        // It was valid until 8 January 2020, so it has already expired.
        old.valid = "2020-01-08 00:00:00";
        DBConnect.getInstance().saveIssues(Arrays.asList(old, issue(301, "2026-12-16 05:00:00")));
        File pdf = new File(app().getFilesDir(), "pdf/300/300_1.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        pref.edit().putInt("lastsite_300", 2).commit();

        // Pausing and resuming triggers the cleanup of expired issues.
        controller.pause().resume();
        waitFor(() -> !pdf.exists());
        assertFalse(DBConnect.getInstance().isIssueStructureSaved(300));
        assertFalse(pref.contains("lastsite_300"));
        // The unexpired issue 301 stays.
        assertTrue(DBConnect.getInstance().isIssueStructureSaved(301));
    }
}
