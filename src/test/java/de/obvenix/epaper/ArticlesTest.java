/*
 * Checks an issue's article list, the search screen and the bookmark list on a MainActivity backed
 * by the local EpaperServer. setUp stores issue 101 so that its articles can be fetched. The
 * helpers open the article screen, wait for a non-empty list, and tap a row to read the article
 * dialog and press its bookmark button. The search and bookmark tests rely on the articles saved
 * when issue 101's screen is first opened.
 */
package de.obvenix.epaper;

import static de.obvenix.epaper.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.stub.EpaperServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Articles of an issue, search, bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest extends TestSupport {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        EpaperServer.start();
        Intent intent = mainIntent();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        IssuesModel issue = new IssuesModel();
        issue.id = 101;
        issue.pubdate = "2026-12-16 00:00:00";
        // Stores issue 101 with its date so the article screen has an issue to load articles for.
        DBConnect.getInstance().saveIssues(List.of(issue));
    }

    /** Opens the issue's articles as AusgabenViewpager does and waits for the list. */
    private ListView articlesOf101() {
        // runFragment is given issue id 101, the id stored in setUp.
        activity.runFragment(uebersicht_aktuelle_ausgabe.class, 0, 101, null);
        return shownList();
    }

    private ListView shownList() {
        // The list view may appear before its adapter does, so the waits are separate, and the
        // second also waits for at least one row.
        waitFor(() -> activity.findViewById(R.id.artikel_list) != null);
        ListView list = activity.findViewById(R.id.artikel_list);
        waitFor(() -> list.getAdapter() != null && !list.getAdapter().isEmpty());
        return list;
    }

    private String title(ListView list, int i) {
        return ((PageElementModel) list.getAdapter().getItem(i)).articletitle.trim();
    }

    /** Taps row i and presses the dialog's bookmark button; returns the dialog's message. */
    private String tapAndBookmark(ListView list, int i) {
        list.performItemClick(null, i, i);
        // The tap opens the article as an alert dialog, and its message is read before the
        // positive button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button posted to the main looper, so the bookmark change is
        // done by the time the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private void openDrawerEntry(int pos) {
        ((ListView) activity.findViewById(R.id.menulistview)).performItemClick(null, pos, pos);
    }

    @Test
    public void issueArticlesAreFetchedStoredListedAndBookmarked() {
        ListView list = articlesOf101();
        // The articles were saved to the database as well as listed.
        assertTrue(DBConnect.getInstance().isElementsLoad(101));
        // compareTo: the higher page first, on one page the lower weight first
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals("Grundschule sammelt Spenden", title(list, 0));
        assertEquals("Weihnachtsmarkt öffnet am Freitag", title(list, 1));
        assertEquals("Neue Radwege an der Bahnhofstraße", title(list, 2));
        TextView teaser = adapter.getView(1, null, list).findViewById(android.R.id.text2);
        assertEquals("Am Freitag beginnt der Weihnachtsmarkt mit über 30 Ständen.", teaser.getText().toString());

        String message = tapAndBookmark(list, 1);
        assertEquals("Weihnachtsmarkt öffnet am Freitag", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().trim());
        assertTrue(message.startsWith("Buden rund um den Marktplatz"));
        assertTrue(message.contains("eröffnet der Bürgermeister"));
        List<PageElementModel> favoriten = DBConnect.getInstance().getFavoriten();
        assertEquals(1, favoriten.size());
        // Row 1 is the article with pe_id 1011, and it is the only bookmark stored.
        assertEquals(1011, (int) favoriten.get(0).pe_id);
    }

    @Test
    public void searchFindsStoredArticlesByWordsAndAsksForAWord() {
        articlesOf101();
        openDrawerEntry(5);
        waitFor(() -> activity.findViewById(R.id.suchbutton) != null);
        TextView field = activity.findViewById(R.id.suchfeld);
        // With an empty field, the search asks for a word by toast and sets no adapter on the
        // list.
        activity.findViewById(R.id.suchbutton).performClick();
        assertEquals("Bitte geben Sie einen Suchbegriff ein.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ((ListView) activity.findViewById(R.id.artikel_list)).getAdapter());

        // Only one of the three stored articles matches these words.
        field.setText("radweg frühjahr");
        activity.findViewById(R.id.suchbutton).performClick();
        ListView list = shownList();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Neue Radwege an der Bahnhofstraße", title(list, 0));
        assertTrue(tapAndBookmark(list, 0).contains("Beide Seiten erhalten einen eigenen Radweg."));
    }

    @Test
    public void bookmarksAreListedAndRemoved() {
        // Row 0 of issue 101, the school article, is bookmarked first so that the bookmark list
        // has one entry.
        tapAndBookmark(articlesOf101(), 0);
        openDrawerEntry(6);
        ListView list = shownList();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Grundschule sammelt Spenden", title(list, 0));

        // Pressing the dialog's button on an article that is already bookmarked removes it, which
        // empties both the list and the stored bookmarks.
        tapAndBookmark(list, 0);
        assertTrue(list.getAdapter().isEmpty());
        assertTrue(DBConnect.getInstance().getFavoriten().isEmpty());
    }
}
