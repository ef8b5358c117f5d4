/*
 * Exercises the issue reader and the page overview against EpaperServer, which is started before
 * each test. Both tests open issue 103 from the start grid through the AccessTest helpers. They
 * then wait until its PDFs and page picture are stored under the files folder and the reader shows
 * the expected page counter. The appconfig preferences decide where the tap lands: lastsite_103
 * picks the reader's page, and standardview 1 sends the tap to the page overview instead.
 */
package de.obvenix.epaper;

import static de.obvenix.epaper.AccessTest.grid;
import static de.obvenix.epaper.AccessTest.shown;
import static de.obvenix.epaper.AccessTest.tap;
import static de.obvenix.epaper.TestSupport.app;
import static de.obvenix.epaper.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.obvenix.epaper.util.DBConnect;
import de.obvenix.stub.EpaperServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The reader's pages and last page, the page overview's downloads and its tap. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends TestSupport {

    private final SharedPreferences pref = app().getSharedPreferences("appconfig", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        EpaperServer.start();
    }

    /**
     * Holds only once the reader fragment is current and its counter reads the given text, e.g.
     * "Seite 2 von 2" for the second of two pages. The null check covers the rounds before the
     * reader's view exists.
     */
    private static void waitForPage(MainActivity activity, String text) {
        waitFor(() -> shown(activity) instanceof einzelseite_pdf_ansicht && activity.findViewById(R.id.seitentext) != null
                && text.equals(((TextView) activity.findViewById(R.id.seitentext)).getText().toString()));
    }

    private static File file(String path) {
        return new File(app().getFilesDir(), path);
    }

    @Test
    public void listOpensReaderAtLastPageWithAllPagesStoredAndLoaded() {
        // The stored page index is zero-based: 1 makes the reader open on the second page, shown
        // as "Seite 2 von 2".
        pref.edit().putInt("lastsite_103", 1).commit();
        MainActivity activity = AccessTest.start();
        tap(grid(activity, 1, 5), "GZ - Gescherer Zeitung\n16");
        waitForPage(activity, "Seite 2 von 2");
        assertEquals(2, DBConnect.getInstance().GetIssueByID(103).pages.size());
        // Files are stored per issue id, as pdf/<id>/<id>_<pageno>.pdf and
        // bilder/<id>/<id>_<pageno>.png, and the picture checked here belongs to the page being
        // shown.
        waitFor(() -> file("pdf/103/103_1.pdf").exists() && file("pdf/103/103_2.pdf").exists() && file("bilder/103/103_2.png").exists());
        waitFor(() -> ((ImageView) activity.findViewById(R.id.seitenbild)).getDrawable() != null);

        activity.findViewById(R.id.btn_zurueck).performClick();
        waitForPage(activity, "Seite 1 von 2");
        // Each page turn writes the new zero-based index back to lastsite_103 straight away: back
        // stores 0, forward stores 1 again.
        assertEquals(0, pref.getInt("lastsite_103", -1));
        activity.findViewById(R.id.btn_weiter).performClick();
        waitForPage(activity, "Seite 2 von 2");
        assertEquals(1, pref.getInt("lastsite_103", -1));
    }

    @Test
    public void pageOverviewOfUnreadIssueShowsAndLoadsAllPagesAndOpensReaderAtTappedPage() throws Exception {
        // With standardview set to 1, tapping an issue opens AusgabenViewpager with its page grid
        // instead of the reader.
        pref.edit().putInt("standardview", 1).commit();
        MainActivity activity = AccessTest.start();
        tap(grid(activity, 1, 5), "GZ - Gescherer Zeitung\n16");
        waitFor(() -> shown(activity) instanceof AusgabenViewpager && activity.findViewById(R.id.gridviewissuepages) != null
                && ((RecyclerView) activity.findViewById(R.id.gridviewissuepages)).getAdapter() != null);
        RecyclerView pages = activity.findViewById(R.id.gridviewissuepages);
        // the page pictures are loaded once, after both PDFs
        int[] pictureLoads = new int[1];
        pages.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                pictureLoads[0]++;
            }
        });
        // Waiting on the data-change count rather than on the files makes sure the pictures were
        // handed to the adapter, and the files must already exist at that moment.
        waitFor(() -> pictureLoads[0] > 0);
        assertTrue(file("pdf/103/103_1.pdf").exists() && file("pdf/103/103_2.pdf").exists());
        // The pause and a further idle give a late second notification time to arrive, so the
        // count of exactly 1 proves the pictures were not reloaded per PDF.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pictureLoads[0]);
        assertEquals(2, pages.getAdapter().getItemCount());
        pages.scrollToPosition(1);
        // An explicit measure and layout at phone size creates the view holders; without it
        // findViewHolderForAdapterPosition can return null for row 1.
        pages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 1080, 1920);
        pages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.issue_preview_image).performClick();
        waitForPage(activity, "Seite 2 von 2");

        // From the reader, the overview button returns to AusgabenViewpager, and that screen's
        // button then leads to uebersicht_aktuelle_ausgabe.
        activity.findViewById(R.id.btn_seitenuebersicht).performClick();
        waitFor(() -> shown(activity) instanceof AusgabenViewpager && activity.findViewById(R.id.btn_zureinzelartikel_ausgabe) != null);
        activity.findViewById(R.id.btn_zureinzelartikel_ausgabe).performClick();
        waitFor(() -> shown(activity) instanceof uebersicht_aktuelle_ausgabe);
    }
}
