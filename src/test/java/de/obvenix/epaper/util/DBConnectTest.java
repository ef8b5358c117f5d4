/*
 * Tests DBConnect directly on a database initialised in setUp for each test's new Application.
 * issue() builds issue models with numbered pages, and saveIssues stores them. The tests then read
 * issues back through the list, single-issue, supplement and old-issue queries, check both modes
 * of deleteByIssueID, and store, read and delete a user with one product.
 */
package de.obvenix.epaper.util;

import static de.obvenix.epaper.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import de.obvenix.epaper.TestSupport;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.EvivaLoginUtils.UserProductsModel;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedList;

/** The database rules the list screens, the login and the cleanup rest on. */
@RunWith(RobolectricTestRunner.class)
public class DBConnectTest extends TestSupport {

    private DBConnect db;

    @Before
    public void setUp() {
        DBConnect.initialize(app());
        db = DBConnect.getInstance();
    }

    /**
     * Page ids are id*10+pageno, e.g. issue 2 has pages 21 and 22; ids stay distinct while an
     * issue has fewer than ten pages. The name and the empty beilagen list are the same for every
     * issue.
     */
    static IssuesModel issue(int id, String pubdate, String valid, int isBeilage, int pages) {
        IssuesModel issue = new IssuesModel();
        issue.id = id;
        issue.name = "AZ - Allgemeine Zeitung_1";
        issue.pubdate = pubdate;
        issue.valid = valid;
        issue.isBeilage = isBeilage;
        issue.beilagen = "[]";
        for (int i = 1; i <= pages; i++) {
            IssuePagesModel page = new IssuePagesModel();
            page.id = id * 10 + i;
            page.pageno = i;
            page.pdfFile = "https://epaper.publisher.example/" + id + "/" + i + ".pdf";
            issue.pages.add(page);
        }
        return issue;
    }

    @Test
    public void issuesWithPagesSupplementsAndOldIssues() {
        db.saveIssues(Arrays.asList(issue(1, "2026-12-14 05:00:00", "2036-01-01 00:00:00", 0, 3),
                issue(2, "2026-12-16 05:00:00", "2036-01-01 00:00:00", 0, 2),
                issue(3, "2026-12-15 05:00:00", "2036-01-01 00:00:00", 1, 1),
                issue(4, "2020-01-01 05:00:00", "2020-01-08 00:00:00", 0, 1)));

        // Without supplements the list is ordered newest pubdate first (issue 2, then 1, then the
        // long-expired 4), and the supplement, issue 3, is left out.
        LinkedList<IssuesModel> main = db.GetIssuesWithPages(false);
        assertEquals(Arrays.asList(2, 1, 4), Arrays.asList(main.get(0).id, main.get(1).id, main.get(2).id));
        // With supplements included all four saved issues come back, which shows that expiry alone
        // does not hide an issue from this query.
        assertEquals(4, db.GetIssuesWithPages(true).size());
        assertEquals(3, db.GetIssueByID(1).pages.size());
        // Pages come back in page-number order, so the last page of a three-page issue has pageno
        // 3.
        assertEquals(3, db.GetIssueByID(1).pages.getLast().pageno);
        assertNull(db.GetIssueByID(99));

        // With -1 the query returns the single supplement. With 3 its first result is issue 3
        // itself, and with the main issue 1 it returns nothing.
        assertEquals(1, db.GetBeilagen(-1).size());
        assertEquals(3, db.GetBeilagen(3).getFirst().id);
        assertTrue(db.GetBeilagen(1).isEmpty());

        // Only issue 4, whose valid time lies in the past, counts as old; the others stay valid
        // far into the future.
        assertEquals(Arrays.asList(4), db.getListOldIssues());
    }

    @Test
    public void deleteKeepsOrDropsTheStructure() {
        db.saveIssues(Arrays.asList(issue(5, "2026-12-16 05:00:00", "2036-01-01 00:00:00", 0, 2)));
        ContentValues element = new ContentValues();
        element.put("pe_id", 1);
        element.put("issueid", 5);
        // A raw row in elements linked to issue 5 is enough for isElementsLoad to report loaded
        // elements.
        db.getWritableDatabase().insert("elements", null, element);
        assertTrue(db.isElementsLoad(5));

        // With false the elements go but the issue and its two pages stay; with true the stored
        // structure is removed as well.
        db.deleteByIssueID(5, false);
        assertFalse(db.isElementsLoad(5));
        assertTrue(db.isIssueStructureSaved(5));
        assertEquals(2, db.GetIssueByID(5).pages.size());

        db.deleteByIssueID(5, true);
        assertFalse(db.isIssueStructureSaved(5));
    }

    @Test
    public void userIsSavedReadAndDeleted() {
        assertNull(db.getUser());
        UserModel user = new UserModel();
        user.login = "anna";
        user.passwort = "geheim";
        user.accesslevel = 30;
        UserProductsModel product = new UserProductsModel();
        product.productname = "E-Paper Abo";
        user.userProducts.add(product);
        db.saveUser(user);
        // Saving the same user twice must still read back one user with its login, access level
        // and product intact.
        db.saveUser(user);

        UserModel read = db.getUser();
        assertEquals("anna", read.login);
        assertEquals(30, read.accesslevel);
        assertEquals("E-Paper Abo", read.userProducts.getFirst().productname);

        // After deleteUsers, getUser returns null again, just as it does on an empty database.
        db.deleteUsers();
        assertNull(db.getUser());
    }
}
