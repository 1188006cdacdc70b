/*
 * Exercises BillingDatabase against the app's SQLite file. syncTable takes a table name, a list of
 * column-to-value maps and an operation code. In these tests, 1 inserts, creating an unknown table
 * from the rows' keys, 2 updates by key and 3 deletes by key. The bill page queries read PNG data
 * stored as hex text. Each test opens and closes its own BillingDatabase, and lastError is checked
 * empty after success.
 */
package com.veltelin.abcco40.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** BillingDatabase: syncTable's statements and the bill page queries. */
@RunWith(RobolectricTestRunner.class)
public class BillingDatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a row from alternating column and value arguments, such as row("a", "1", "b", "2")
     * giving {a=1, b=2}; LinkedHashMap keeps the given column order, which the by-name insert test
     * varies on purpose.
     */
    private static Map<String, String> row(String... pairs) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
        return row;
    }

    /**
     * Encodes a blank PNG of the given width and height 6 as uppercase hex, the form BillData is
     * stored in; the width lets the test tell pages apart once decoded.
     */
    private static String png(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 6, BufferedImage.TYPE_INT_RGB), "png", out);
        StringBuilder hex = new StringBuilder();
        for (byte b : out.toByteArray()) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    @Test
    public void syncTableCreatesFromRowsInBatchesWithQuoting() {
        BillingDatabase db = new BillingDatabase(app);
        List<Map<String, String>> rows = new ArrayList<>();
        // 1201 rows, with a double quote in a column name and in the table name, and an apostrophe
        // and &amp; in the values; the raw query later shows every row arrived and &amp; became &.
        for (int i = 0; i < 1201; i++) rows.add(row("Item \"No\"", "" + i, "Note", "O'Brien &amp; Sons " + i));
        assertTrue(db.syncTable("Odd \"Table\"", rows, 1));
        assertEquals("", db.lastError);
        assertTrue("an unlisted table that exists is left alone", db.syncTable("Odd \"Table\"", rows.subList(0, 1), 1));
        // A null table name makes syncTable return false.
        assertFalse(db.syncTable(null, rows, 1));
        db.close();
        // The file is reopened directly by its path so the check does not go through
        // BillingDatabase.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath(AppUtils.databaseName).getPath(), null, 0);
        // Inside a quoted SQL name a double quote is doubled, so "Odd ""Table""" names the table
        // Odd "Table".
        Cursor count = raw.rawQuery("SELECT COUNT(DISTINCT \"Item \"\"No\"\"\"), MAX(Note) FROM \"Odd \"\"Table\"\"\"", null);
        count.moveToFirst();
        assertEquals(1201, count.getInt(0));
        // MAX compares text character by character, so the value ending in 999 beats the one
        // ending in 1200, because '9' sorts after '1'.
        assertEquals("O'Brien & Sons 999", count.getString(1));
        count.close();
        raw.close();
    }

    @Test
    public void syncTableInsertsIntoListedTablesByColumnName() {
        BillingDatabase db = new BillingDatabase(app);
        List<Map<String, String>> first = new ArrayList<>(), more = new ArrayList<>();
        first.add(row("CatalogID", "1", "CatalogName", "Electric", "CatDisplayNM", "Electric", "isPayable", "True"));
        // These rows list their columns in a different order from the first, so the insert must
        // match values by column name, not by position.
        more.add(row("isPayable", "False", "CatDisplayNM", "Water", "CatalogName", "Water", "CatalogID", "2"));
        more.add(row("isPayable", "True", "CatDisplayNM", "Gas", "CatalogName", "Gas", "CatalogID", "3"));
        assertTrue(db.syncTable("Catalogs", first, 1));
        assertTrue(db.syncTable("Catalogs", more, 1));
        assertEquals(3, db.getCatalogs(false).size());
        // getCatalogs(true) keeps only the rows with isPayable True, Electric and Gas, with Gas
        // second.
        List<Map<String, String>> payable = db.getCatalogs(true);
        assertEquals(2, payable.size());
        assertEquals("Gas", payable.get(1).get("CatalogName"));

        // A row with a column Catalogs lacks makes the insert fail, and lastError says so.
        more.set(0, row("CatalogID", "4", "Colour", "red"));
        assertFalse(db.syncTable("Catalogs", more.subList(0, 1), 1));
        assertTrue(db.lastError.startsWith("Error while inserting data"));

        List<Map<String, String>> many = new ArrayList<>();
        // CatalogIDs 10 to 510 give 501 rows, so the table grows from 3 to 504.
        for (int i = 10; i < 511; i++) many.add(row("CatalogID", "" + i, "CatalogName", "Cat " + i, "CatDisplayNM", "Cat", "isPayable", "False"));
        assertTrue(db.syncTable("Catalogs", many, 1));
        assertEquals(504, db.getCatalogs(false).size());
        // Putting a bad row first makes the first batch fail, and syncTable then returns false.
        many.set(0, row("CatalogID", "9", "Colour", "red"));
        assertFalse("a failed first batch is no success", db.syncTable("Catalogs", many, 1));
        db.close();
    }

    /** Update and delete: one statement a row, each with its key. */
    @Test
    public void syncTableUpdatesAndDeletesByKey() {
        BillingDatabase db = new BillingDatabase(app);
        List<Map<String, String>> accounts = new ArrayList<>();
        for (String id : new String[]{"1", "2", "3"}) accounts.add(row("BankAccountID", id, "Nickname", "Account " + id));
        assertTrue(db.syncTable("BankAccounts", accounts, 1));
        accounts.set(0, row("BankAccountID", "1", "Nickname", "Savings"));
        accounts.set(1, row("BankAccountID", "2", "Nickname", "Joint"));
        // Operation 2 rewrites the Nickname of accounts 1 and 2, found by BankAccountID.
        assertTrue(db.syncTable("BankAccounts", accounts.subList(0, 2), 2));
        assertEquals("Savings,Joint,Account 3", nicknames(db));
        // Operation 3 deletes the rows passed, accounts 2 and 3, by key, leaving only account 1.
        assertTrue(db.syncTable("BankAccounts", accounts.subList(1, 3), 3));
        assertEquals("Savings", nicknames(db));
        db.close();
    }

    private static String nicknames(BillingDatabase db) {
        // The subquery orders by BankAccountID, which gives the order group_concat joins the
        // nicknames in, comma-separated.
        Cursor c = db.getWritableDatabase().rawQuery("SELECT group_concat(Nickname) FROM (SELECT Nickname FROM BankAccounts ORDER BY BankAccountID)", null);
        c.moveToFirst();
        String names = c.getString(0);
        c.close();
        return names;
    }

    /** Page images in page order; an empty bill is harmless: no list, no error. */
    @Test
    public void billImagesByPage() throws Exception {
        BillingDatabase db = new BillingDatabase(app);
        assertNull(db.getBillImages(0));
        List<Map<String, String>> pages = new ArrayList<>();
        // Page 2 (width 8) goes in before page 1 (width 4), so reading width 4 first shows the
        // results are sorted by Page.
        pages.add(row("Page", "2", "BillData", png(8)));
        pages.add(row("Page", "1", "BillData", png(4)));
        assertTrue(db.syncTable("BillView", pages, 1));
        List<Bitmap> all = db.getBillImages(0);
        assertEquals(4, all.get(0).getWidth());
        assertEquals(8, all.get(1).getWidth());
        // getBillImages(1) gives page 1 alone, while 0 gave every page.
        assertEquals(4, db.getBillImages(1).get(0).getWidth());
        // getBillData returns the page's raw PNG bytes, which decode to the same width, 4.
        assertEquals(4, BitmapFactory.decodeByteArray(db.getBillData(1), 0, db.getBillData(1).length).getWidth());

        // BillView is dropped and recreated empty with untyped columns; the query then returns
        // null and leaves lastError empty.
        db.dropBillView();
        db.getWritableDatabase().execSQL("CREATE TABLE BillView (Page, BillData)");
        assertNull(db.getBillImages(0));
        assertEquals("", db.lastError);
        db.close();
    }
}
