/*
 * SQLite storage for issues with their pages, article elements with a favourite flag, the single
 * signed-in user, and a login table that is only read. initialize must run once before
 * getInstance, which returns null until then. Every public method is synchronized on the one
 * shared instance, so calls from different background tasks run one after another. Issue lists are
 * built in two steps: the issue rows first, then one pages query per issue. Element lists share
 * one reader and one sort order.
 */
package de.obvenix.epaper.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.EvivaLoginUtils.UserProductsModel;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.PageElementModel;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Datenbank der App: Ausgaben mit Seiten, Artikel (Elemente), der angemeldete Benutzer und die
 * Login-Tabelle einer älteren App-Version. initialize(Context) vor getInstance() aufrufen.
 */
public class DBConnect extends SQLiteOpenHelper {

    /**
     * The only instance. It holds the application context, so it does not keep an Activity alive.
     */
    private static DBConnect mInstance;

    private DBConnect(Context context) {
        super(context, "epaper.db", null, 1);
    }

    /**
     * Later calls do nothing, even with a different context.
     */
    public static synchronized void initialize(Context context) {
        if (mInstance == null) {
            mInstance = new DBConnect(context.getApplicationContext());
        }
    }

    public static synchronized DBConnect getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. A schema change in these statements
        // alone does not reach devices that already have version 1.
        db.execSQL("CREATE TABLE issues (id INTEGER PRIMARY KEY, name TEXT, pubdate TEXT, valid TEXT, width INTEGER, height INTEGER, isBeilage INTEGER, beilagen TEXT, paywall INTEGER)");
        db.execSQL("CREATE TABLE pages (id INTEGER PRIMARY KEY, issueid INTEGER, pageno INTEGER, pdfFile TEXT, jpegFile TEXT, hash TEXT, width INTEGER, height INTEGER, section TEXT)");
        // The key is issueid plus pe_id, so the same pe_id may occur in several issues. istfavorit
        // starts at 0 for every new article.
        db.execSQL("CREATE TABLE elements (pe_id INTEGER, issueid INTEGER, articleID INTEGER, pagenr INTEGER, weight REAL, articletitle TEXT, articlesubtitle TEXT, articleteaser TEXT, articletext TEXT, pubdate TEXT, istfavorit INTEGER DEFAULT 0, PRIMARY KEY (issueid, pe_id))");
        // saveUser keeps at most one row here. products holds the product names, each followed by
        // a newline.
        db.execSQL("CREATE TABLE user (login TEXT, passwort TEXT, custid TEXT, session TEXT, accesslevel INTEGER, salutation TEXT, givenname TEXT, surname TEXT, subscriptionnumber TEXT, products TEXT)");
        db.execSQL("CREATE TABLE login (login TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // region Ausgaben

    /**
     * Speichert Ausgaben und ihre Seiten; vorhandene Einträge werden ersetzt.
     */
    public synchronized void saveIssues(List<IssuesModel> issues) {
        // All rows are written in one transaction. An exception before setTransactionSuccessful
        // rolls back every issue in the list, not just the one that failed.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (IssuesModel issue : issues) {
                ContentValues v = new ContentValues();
                v.put("id", issue.id);
                v.put("name", issue.name);
                v.put("pubdate", issue.pubdate);
                v.put("valid", issue.valid);
                v.put("width", issue.width);
                v.put("height", issue.height);
                v.put("isBeilage", issue.isBeilage);
                v.put("beilagen", issue.beilagen);
                // A null paywall is stored as 0, the same as false.
                v.put("paywall", Boolean.TRUE.equals(issue.paywall) ? 1 : 0);
                // REPLACE swaps the whole row with the same id, so no column keeps its old value.
                db.insertWithOnConflict("issues", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                // Pages are replaced by their own id. Pages already stored for the issue but
                // missing from the new list stay in the table.
                for (IssuePagesModel page : issue.pages) {
                    ContentValues p = new ContentValues();
                    p.put("id", page.id);
                    p.put("issueid", issue.id);
                    p.put("pageno", page.pageno);
                    p.put("pdfFile", page.pdfFile);
                    p.put("jpegFile", page.jpegFile);
                    p.put("hash", page.hash);
                    p.put("width", page.width);
                    p.put("height", page.height);
                    p.put("section", page.pageSection);
                    db.insertWithOnConflict("pages", null, p, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Alle Ausgaben mit ihren Seiten, die neueste zuerst; Beilagen nur mit withBeilagen.
     */
    public synchronized LinkedList<IssuesModel> GetIssuesWithPages(boolean withBeilagen) {
        // A null where clause means no filter, so supplements are included.
        return getIssues(withBeilagen ? null : "isBeilage = 0", null);
    }

    /**
     * id -1: alle Beilagen, sonst die Beilage mit dieser id.
     */
    public synchronized LinkedList<IssuesModel> GetBeilagen(int id) {
        // -1 is the only special value. Any other id that is not a supplement gives an empty list.
        if (id == -1) {
            return getIssues("isBeilage != 0", null);
        }
        return getIssues("isBeilage != 0 AND id = ?", new String[]{String.valueOf(id)});
    }

    public synchronized IssuesModel GetIssueByID(int id) {
        LinkedList<IssuesModel> list = getIssues("id = ?", new String[]{String.valueOf(id)});
        // The id is the primary key, so the list has at most one entry.
        return list.isEmpty() ? null : list.getFirst();
    }

    public synchronized boolean isIssueStructureSaved(int id) {
        // Checks only the issues row, not whether pages or articles exist.
        return count("issues", "id = ?", id) > 0;
    }

    /**
     * Ausgaben, deren Gültigkeitsdatum vorbei ist.
     */
    public synchronized List<Integer> getListOldIssues() {
        // valid is compared as text, so the result follows time order only if valid is stored in
        // this same zero-padded form. For example, "2020-01-09 00:00:00" sorts before "2020-01-10
        // 00:00:00".
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN).format(new Date());
        LinkedList<Integer> ids = new LinkedList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM issues WHERE valid < ?", new String[]{now})) {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        }
        return ids;
    }

    /**
     * Löscht die geladenen Artikel einer Ausgabe; mit withStructure auch die Ausgabe und ihre Seiten.
     */
    public synchronized void deleteByIssueID(int id, boolean withStructure) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(id)};
        // Articles are always deleted. Pages and the issue row only with withStructure, in that
        // order.
        db.delete("elements", "issueid = ?", args);
        if (withStructure) {
            db.delete("pages", "issueid = ?", args);
            db.delete("issues", "id = ?", args);
        }
    }

    public synchronized boolean isElementsLoad(int issueid) {
        return count("elements", "issueid = ?", issueid) > 0;
    }

    /**
     * table and where are put into the SQL as they are, and id fills the one ? that where must
     * contain. COUNT(*) always returns one row, so moveToFirst always succeeds.
     */
    private long count(String table, String where, int id) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where, new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * args must match the ? placeholders in where. Both may be null.
     */
    private LinkedList<IssuesModel> getIssues(String where, String[] args) {
        LinkedList<IssuesModel> list = new LinkedList<>();
        SQLiteDatabase db = getReadableDatabase();
        // pubdate DESC sorts the text, so the newest issue comes first only for sortable date
        // strings.
        try (Cursor c = db.query("issues", null, where, args, null, null, "pubdate DESC")) {
            while (c.moveToNext()) {
                IssuesModel issue = new IssuesModel();
                issue.id = c.getInt(c.getColumnIndexOrThrow("id"));
                issue.name = c.getString(c.getColumnIndexOrThrow("name"));
                issue.pubdate = c.getString(c.getColumnIndexOrThrow("pubdate"));
                issue.valid = c.getString(c.getColumnIndexOrThrow("valid"));
                issue.width = c.getInt(c.getColumnIndexOrThrow("width"));
                issue.height = c.getInt(c.getColumnIndexOrThrow("height"));
                issue.isBeilage = c.getInt(c.getColumnIndexOrThrow("isBeilage"));
                issue.beilagen = c.getString(c.getColumnIndexOrThrow("beilagen"));
                // Any stored value other than 1 reads as false.
                issue.paywall = c.getInt(c.getColumnIndexOrThrow("paywall")) == 1;
                list.add(issue);
            }
        }
        // Runs after the issue cursor is closed. Each issue costs one more query, and its pages
        // come in ascending pageno.
        for (IssuesModel issue : list) {
            try (Cursor c = db.query("pages", null, "issueid = ?", new String[]{String.valueOf(issue.id)}, null, null, "pageno")) {
                while (c.moveToNext()) {
                    IssuePagesModel page = new IssuePagesModel();
                    page.id = c.getInt(c.getColumnIndexOrThrow("id"));
                    page.pageno = c.getInt(c.getColumnIndexOrThrow("pageno"));
                    page.pdfFile = c.getString(c.getColumnIndexOrThrow("pdfFile"));
                    page.jpegFile = c.getString(c.getColumnIndexOrThrow("jpegFile"));
                    page.hash = c.getString(c.getColumnIndexOrThrow("hash"));
                    page.width = c.getInt(c.getColumnIndexOrThrow("width"));
                    page.height = c.getInt(c.getColumnIndexOrThrow("height"));
                    page.pageSection = c.getString(c.getColumnIndexOrThrow("section"));
                    issue.pages.add(page);
                }
            }
        }
        return list;
    }

    // endregion

    // region Benutzer

    public synchronized void saveUser(UserModel user) {
        SQLiteDatabase db = getWritableDatabase();
        // Delete and insert are not in a transaction, and together they keep the table at no more
        // than one user.
        db.delete("user", null, null);
        StringBuilder products = new StringBuilder();
        // Two products "A" and "B" are stored as "A\nB\n".
        for (UserProductsModel product : user.userProducts) {
            products.append(product.productname).append('\n');
        }
        ContentValues v = new ContentValues();
        v.put("login", user.login);
        v.put("passwort", user.passwort);
        v.put("custid", user.custid);
        v.put("session", user.session);
        v.put("accesslevel", user.accesslevel);
        v.put("salutation", user.salutation);
        v.put("givenname", user.givenname);
        v.put("surname", user.surname);
        v.put("subscriptionnumber", user.subscriptionnumber);
        v.put("products", products.toString());
        // Runs after the delete, so the row written here is the only one in the table.
        db.insert("user", null, v);
    }

    /**
     * Der gespeicherte Benutzer oder null.
     */
    public synchronized UserModel getUser() {
        // Only the first row is read.
        try (Cursor c = getReadableDatabase().query("user", null, null, null, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            UserModel user = new UserModel();
            user.login = c.getString(c.getColumnIndexOrThrow("login"));
            user.passwort = c.getString(c.getColumnIndexOrThrow("passwort"));
            user.custid = c.getString(c.getColumnIndexOrThrow("custid"));
            user.session = c.getString(c.getColumnIndexOrThrow("session"));
            user.accesslevel = c.getInt(c.getColumnIndexOrThrow("accesslevel"));
            user.salutation = c.getString(c.getColumnIndexOrThrow("salutation"));
            user.givenname = c.getString(c.getColumnIndexOrThrow("givenname"));
            user.surname = c.getString(c.getColumnIndexOrThrow("surname"));
            user.subscriptionnumber = c.getString(c.getColumnIndexOrThrow("subscriptionnumber"));
            // Splitting "A\nB\n" gives "A" and "B". The empty check skips empty pieces, such as
            // one from an empty string.
            for (String name : c.getString(c.getColumnIndexOrThrow("products")).split("\n")) {
                if (!name.isEmpty()) {
                    UserProductsModel product = new UserProductsModel();
                    product.productname = name;
                    user.userProducts.add(product);
                }
            }
            return user;
        }
    }

    public synchronized void deleteUsers() {
        getWritableDatabase().delete("user", null, null);
    }

    /**
     * Login und Passwort aus der Tabelle der älteren App-Version; leer, wenn keines gespeichert ist.
     */
    public synchronized Map<String, String> getLegacyLoginData() {
        Map<String, String> map = new HashMap<>();
        // Only the first row counts. An empty table gives an empty map, not null.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT login, password FROM login", null)) {
            if (c.moveToFirst()) {
                map.put("login", c.getString(0));
                map.put("password", c.getString(1));
            }
        }
        return map;
    }

    // endregion

    // region Artikel

    /**
     * Speichert die Artikel einer Ausgabe; schon gespeicherte bleiben mit ihrem Merkzeichen stehen.
     */
    public synchronized void saveElements(List<PageElementModel> elements) {
        // One transaction for the whole list, as in saveIssues.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (PageElementModel e : elements) {
                ContentValues v = new ContentValues();
                v.put("pe_id", e.pe_id);
                v.put("issueid", e.issueid);
                v.put("articleID", e.articleID);
                v.put("pagenr", e.pagenr);
                v.put("weight", e.weight);
                v.put("articletitle", e.articletitle);
                v.put("articlesubtitle", e.articlesubtitle);
                v.put("articleteaser", e.articleteaser);
                v.put("articletext", e.articletext);
                v.put("pubdate", e.pubdate);
                // IGNORE keeps an existing row with the same issueid and pe_id as it is, including
                // its istfavorit and its old text. Only new articles are added.
                db.insertWithOnConflict("elements", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized LinkedList<PageElementModel> getElements(int issueid) {
        return getElements("issueid = ?", String.valueOf(issueid));
    }

    /**
     * Artikel, deren Titel, Untertitel oder Text jedes Wort des Suchbegriffs enthält.
     */
    public synchronized LinkedList<PageElementModel> searchElements(String begriff) {
        // "1" is a condition that is always true, so every word can be joined on with AND.
        StringBuilder where = new StringBuilder("1");
        List<String> args = new LinkedList<>();
        // "Berlin Mitte" gives two clauses and six arguments, "%Berlin%" three times then
        // "%Mitte%" three times. A blank term gives one clause with "%%".
        for (String wort : begriff.trim().split("\\s+")) {
            where.append(" AND (articletitle LIKE ? OR articlesubtitle LIKE ? OR articletext LIKE ?)");
            // Each word is used three times, once for each LIKE in the clause above. The teaser is
            // not searched.
            Collections.addAll(args, "%" + wort + "%", "%" + wort + "%", "%" + wort + "%");
        }
        return getElements(where.toString(), args.toArray(new String[0]));
    }

    public synchronized LinkedList<PageElementModel> getFavoriten() {
        return getElements("istfavorit = 1");
    }

    /**
     * Updates the row matched by issueid and pe_id, then the passed object, which changes even if
     * no row matched.
     */
    public synchronized void setFavorit(PageElementModel element, boolean favorit) {
        ContentValues v = new ContentValues();
        v.put("istfavorit", favorit ? 1 : 0);
        getWritableDatabase().update("elements", v, "issueid = ? AND pe_id = ?", new String[]{String.valueOf(element.issueid), String.valueOf(element.pe_id)});
        element.istfavorit = favorit;
    }

    /**
     * Neueste Ausgabe zuerst, darin wie PageElementModel.compareTo: höhere Seite zuerst, dann nach Gewicht.
     */
    private LinkedList<PageElementModel> getElements(String where, String... args) {
        LinkedList<PageElementModel> list = new LinkedList<>();
        // Newest pubdate first, then higher issueid, then higher page, and within a page by
        // ascending weight.
        try (Cursor c = getReadableDatabase().query("elements", null, where, args, null, null, "pubdate DESC, issueid DESC, pagenr DESC, weight")) {
            while (c.moveToNext()) {
                PageElementModel e = new PageElementModel();
                e.pe_id = c.getInt(c.getColumnIndexOrThrow("pe_id"));
                e.issueid = c.getInt(c.getColumnIndexOrThrow("issueid"));
                e.articleID = c.getInt(c.getColumnIndexOrThrow("articleID"));
                e.pagenr = c.getInt(c.getColumnIndexOrThrow("pagenr"));
                e.weight = c.getDouble(c.getColumnIndexOrThrow("weight"));
                e.articletitle = c.getString(c.getColumnIndexOrThrow("articletitle"));
                e.articlesubtitle = c.getString(c.getColumnIndexOrThrow("articlesubtitle"));
                e.articleteaser = c.getString(c.getColumnIndexOrThrow("articleteaser"));
                e.articletext = c.getString(c.getColumnIndexOrThrow("articletext"));
                e.pubdate = c.getString(c.getColumnIndexOrThrow("pubdate"));
                e.istfavorit = c.getInt(c.getColumnIndexOrThrow("istfavorit")) == 1;
                list.add(e);
            }
        }
        return list;
    }

    // endregion
}
