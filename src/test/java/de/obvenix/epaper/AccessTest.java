/*
 * Drives MainActivity against the local EpaperServer to check who may open a paywalled issue. The
 * helpers open a drawer list, tap an issue tile by its title, and wait for either the reader
 * fragment or a newly shown dialog. user sets an access level, and BillingClient test purchases
 * represent bought products. Test purchases are cleared before and after each test so that none
 * carries over.
 */
package de.obvenix.epaper;

import static de.obvenix.epaper.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.AppController;
import de.obvenix.stub.EpaperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


/** A purchase, the access level or an issue without paywall opens the reader, else the subscription dialog. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest extends TestSupport {

    @Before
    public void setUp() throws Exception {
        EpaperServer.start();
        BillingClient.clearTestPurchases();
    }

    @After
    public void clearPurchases() {
        BillingClient.clearTestPurchases();
    }

    static MainActivity start() {
        Intent intent = mainIntent();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens a list screen from the drawer and waits until its grid holds at least count items. */
    static RecyclerView grid(MainActivity activity, int menu, int count) {
        ((ListView) activity.findViewById(R.id.menulistview)).performItemClick(null, menu, menu);
        RecyclerView[] grid = new RecyclerView[1];
        // The one-element array lets the lambda keep the grid it found. Waiting for the adapter
        // and the item count as well avoids tapping a list that is still loading.
        waitFor(() -> (grid[0] = activity.findViewById(R.id.recyclerViewIssues)) != null && grid[0].getAdapter() != null
                && grid[0].getAdapter().getItemCount() >= count);
        return grid[0];
    }

    /** Taps the item whose title starts with the given text. */
    static void tap(RecyclerView grid, String title) {
        // Laying the grid out 20000 pixels tall binds a view holder for every item; otherwise
        // findViewHolderForAdapterPosition would return null for positions off screen.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 20000);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View item = grid.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) item.findViewById(R.id.issue_date_text)).getText().toString().startsWith(title)) {
                item.performClick();
                return;
            }
        }
        // No tile matched, so the test fails and names the title it looked for.
        throw new AssertionError(title);
    }

    static int readerIssue(MainActivity activity) {
        waitFor(() -> shown(activity) instanceof einzelseite_pdf_ansicht);
        // The reader fragment's mObject is the opened IssuesModel, and its id tells which issue
        // opened, for example 101 for the AZ issue.
        return ((IssuesModel) ((einzelseite_pdf_ansicht) shown(activity)).mObject).id;
    }

    private static void user(int accesslevel) {
        UserModel user = new UserModel();
        user.accesslevel = accesslevel;
        AppController.getInstance().setUserdata(user, false);
    }

    private static AlertDialog nextDialog(AlertDialog before) {
        // Passing in the dialog shown before makes the wait return a fresh dialog rather than one
        // already open.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void paywallIssueWithoutRightOpensSubscriptionDialog() {
        MainActivity activity = start();
        // Access level 10 is not enough for the AZ issue, so the tap shows the subscription
        // dialog; with a user set, the dialog shows the no-right notice and hides the login card.
        user(10);
        RecyclerView grid = grid(activity, 1, 5);
        tap(grid, "AZ - Allgemeine Zeitung\n16");
        AlertDialog dialog = nextDialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.keineBerechtigung).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.anmelde_card).getVisibility());
        dialog.findViewById(R.id.probeabo_card).performClick();
        // The trial card starts another activity with the subscription page as its data.
        assertEquals("https://abo.zeitung.example/abos", shadowOf(activity).getNextStartedActivity().getDataString());

        tap(grid, "AZ - Allgemeine Zeitung\n16");
        // The first dialog is passed in, so the wait ends only once the second tap's dialog shows.
        AlertDialog shop = nextDialog(dialog);
        shop.findViewById(R.id.inappkauf_card).performClick();
        Button abo = shop.findViewById(R.id.einenmonat_btn);
        Button einzel = shop.findViewById(R.id.einzelausgabe_btn);
        abo.performClick();
        einzel.performClick();
        waitFor(() -> true);
        // Clicking both purchase buttons changes neither their labels nor their enabled state, and
        // the overview stays shown, so no reader opens without a purchase.
        assertEquals("Abo abschließen", abo.getText().toString());
        assertEquals("Einzelausgabe kaufen", einzel.getText().toString());
        assertTrue(abo.isEnabled());
        assertTrue(shown(activity) instanceof uebersicht_ausgaben_gesamt);
    }

    @Test
    public void noPaywallAccessLevelPurchaseAndSupplementOpenTheReader() {
        // Each case starts a fresh activity with no user. GZ issue 103 has no paywall, access
        // level 30 unlocks AZ issue 101, and a test purchase of azepaperabowoche unlocks issue 101
        // as well.
        assertEquals(103, readerIssue(tapped(() -> { }, "GZ - Gescherer Zeitung\n16")));
        assertEquals(101, readerIssue(tapped(() -> user(30), "AZ - Allgemeine Zeitung\n16")));
        assertEquals(101, readerIssue(tapped(() -> BillingClient.addTestPurchase("azepaperabowoche"), "AZ - Allgemeine Zeitung\n16")));
        // Cleared here so that the supplement case runs without the purchase.
        BillingClient.clearTestPurchases();

        MainActivity activity = start();
        grid(activity, 1, 5);
        // Drawer entry 3 lists two supplements, and supplement 106 opens the reader with no user
        // and no purchase.
        tap(grid(activity, 3, 2), "Weihnachtsmarkt - Beilage");
        assertEquals(106, readerIssue(activity));
    }

    private MainActivity tapped(Runnable right, String title) {
        // Clearing the user first stops an access level left by the previous case from opening the
        // issue.
        AppController.getInstance().setUserdata(null, false);
        MainActivity activity = start();
        // The right is granted after the activity starts and before the tap.
        right.run();
        tap(grid(activity, 1, 5), title);
        return activity;
    }
}
