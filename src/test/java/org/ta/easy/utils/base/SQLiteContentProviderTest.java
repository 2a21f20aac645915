/*
 * Exercises the provider for taxi.svoek.provider through a ContentResolver. It covers inserting,
 * querying, updating and deleting by selection and by id on each of the five tables, change
 * notification, MIME types, refusal of unknown URIs and of bad rows, and creating or upgrading the
 * taxiadmin.db file to version 23. count goes through the provider, while open reads the file
 * directly and read-only.
 */
package org.ta.easy.utils.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SQLiteContentProviderTest {
    /**
     * Alphabetical, to match the ORDER BY name used in tables.
     */
    private static final String[] TABLES = {"companies", "messages", "services", "settings", "user"};
    /** Each table's URI, and the text column that the tests write and look rows up by. */
    private static final Object[][] TEXT_COLUMNS = {
        {ServicesTable.CONTENT_URI, ServicesTable.Columns.DETAIL},
        {UserTable.CONTENT_URI, UserTable.Columns.PHONE},
        {MessagesTable.CONTENT_URI, MessagesTable.Columns.MESSAGE},
        {SettingsTable.CONTENT_URI, SettingsTable.Columns.JSON},
        {CompanyTable.CONTENT_URI, CompanyTable.Columns.JSON},
    };

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void rowsGoInComeBackChangeAndGoOnEveryTable() {
        for (Object[] table : TEXT_COLUMNS) {
            Uri uri = (Uri) table[0];
            String text = (String) table[1];
            // Three rows with texts v1, v2 and v3 go into an empty table; the id steps below
            // expect them to get ids 1 to 3.
            resolver.insert(uri, row(uri, text, 1));
            assertEquals(uri.toString(), 2, resolver.bulkInsert(uri, new ContentValues[] {row(uri, text, 2), row(uri, text, 3)}));
            assertEquals(3, count(uri, null));

            ContentValues changed = new ContentValues();
            changed.put(text, "changed");
            // Only the v2 row matches, so exactly one row changes.
            assertEquals(1, resolver.update(uri, changed, text + "=?", new String[] {"v2"}));
            assertEquals(1, count(uri, "changed"));
            assertEquals(1, resolver.delete(uri, text + "=?", new String[] {"v1"}));
            assertEquals(2, count(uri, null));

            // Appending id 3 addresses only the v3 row; update and delete on this URI touch that
            // row alone.
            Uri third = ContentUris.withAppendedId(uri, 3);
            assertEquals(1, count(third, null));
            assertEquals(1, resolver.update(third, changed, null, null));
            // Now both the former v2 and v3 rows read "changed".
            assertEquals(2, count(uri, "changed"));
            assertEquals(1, resolver.delete(third, null, null));
            // Only the former v2 row remains, after v1 was deleted by selection and id 3 by URI.
            assertEquals(1, count(uri, null));
        }
    }

    @Test
    public void observerOfATableIsToldOfChanges() {
        List<Uri> told = new ArrayList<>();
        // With notifyForDescendants false, only notifications for the table URI itself count. A
        // null handler makes onChange run without being posted, so told is filled by the time of
        // the assert.
        resolver.registerContentObserver(MessagesTable.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                told.add(uri);
            }
        });
        resolver.insert(MessagesTable.CONTENT_URI, row(MessagesTable.CONTENT_URI, MessagesTable.Columns.MESSAGE, 1));
        resolver.delete(MessagesTable.CONTENT_URI, null, null);
        // One notification for the insert and one for the delete, both on the table URI.
        assertEquals(List.of(MessagesTable.CONTENT_URI, MessagesTable.CONTENT_URI), told);
    }

    @Test
    public void getTypeNamesEachTableAndUnknownUrisAreRefused() {
        // Same order as TEXT_COLUMNS: services, user, messages, settings, companies.
        String[] kinds = {"services", "user", "msg", "prefs", "company"};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals("vnd.android.cursor.dir/vnd.taxi.svoek.provider." + kinds[i], resolver.getType((Uri) TEXT_COLUMNS[i][0]));
        }
        Uri unknown = Uri.parse("content://taxi.svoek.provider/drivers");
        // An unknown path is refused differently by the two calls: getType throws
        // IllegalStateException and query throws SQLiteException.
        assertThrows(IllegalStateException.class, () -> resolver.getType(unknown));
        assertThrows(SQLiteException.class, () -> resolver.query(unknown, null, null, null, null));
    }

    @Test
    public void refusedRowIsLoggedByInsertAndUndoesAWholeBulkInsert() {
        // A user row without a phone is refused by the database.
        ContentValues noPhone = new ContentValues();
        noPhone.put(UserTable.Columns.FNAME, "Ann");
        // insert logs the refusal under the provider's tag and writes nothing, instead of throwing
        // to the caller.
        resolver.insert(UserTable.CONTENT_URI, noPhone);
        assertEquals(0, count(UserTable.CONTENT_URI, null));
        assertTrue(ShadowLog.getLogsForTag("SQLiteContentProvider").stream().anyMatch(log -> log.type == Log.ERROR));

        ContentValues good = row(UserTable.CONTENT_URI, UserTable.Columns.PHONE, 1);
        // All rows go in one transaction, so the refused second row undoes the good first one, and
        // the reported count is 0.
        assertEquals(0, resolver.bulkInsert(UserTable.CONTENT_URI, new ContentValues[] {good, noPhone}));
        assertEquals(0, count(UserTable.CONTENT_URI, null));
    }

    @Test
    public void firstUseCreatesTheFiveTablesAtVersion23() {
        // The first query through the provider is what creates the database file.
        count(ServicesTable.CONTENT_URI, null);
        try (SQLiteDatabase database = open()) {
            assertEquals(23, database.getVersion());
            assertEquals(List.of(TABLES), tables(database));
        }
    }

    @Test
    public void olderDatabaseIsBroughtTo23ByTheTablesSteps() {
        // Builds a version 19 file by hand with only the services, user and settings tables, so
        // the companies and messages tables must come from the upgrade.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("taxiadmin.db");
        file.getParentFile().mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            new ServicesTable().onCreate(old);
            new UserTable().onCreate(old);
            new SettingsTable().onCreate(old);
            old.execSQL("INSERT INTO user (phone, token) VALUES ('+380501234567', 't')");
            old.execSQL("INSERT INTO settings (val, title) VALUES ('lang', '{\"lang\":\"uk\"}')");
            old.setVersion(19);
        }

        // The settings row survives the upgrade.
        assertEquals(1, count(SettingsTable.CONTENT_URI, "{\"lang\":\"uk\"}"));
        // The user table's steps for 20 and 21 drop it and make it anew.
        assertEquals(0, count(UserTable.CONTENT_URI, null));
        try (SQLiteDatabase database = open()) {
            assertEquals(23, database.getVersion());
            assertEquals(List.of(TABLES), tables(database));
        }
    }

    /**
     * Gives each row a text "v" followed by n. The services and settings tables also get the other
     * columns they are always written with.
     */
    private static ContentValues row(Uri uri, String text, int n) {
        ContentValues values = new ContentValues();
        values.put(text, "v" + n);
        if (uri.equals(ServicesTable.CONTENT_URI)) {
            values.put(ServicesTable.Columns.PROTOCOL, "https");
            values.put(ServicesTable.Columns.IP, "host" + n);
            values.put(ServicesTable.Columns.FORMAT, "json");
        } else if (uri.equals(SettingsTable.CONTENT_URI)) {
            values.put(SettingsTable.Columns.TYPE, "key" + n);
        }
        return values;
    }

    /** Rows of the table, all of them or those whose text column holds the value, through the provider. */
    private int count(Uri uri, String value) {
        String text = null;
        for (Object[] table : TEXT_COLUMNS) {
            if (table[0].equals(uri)) {
                text = (String) table[1];
            }
        }
        // A null value counts every row; otherwise only rows whose text column equals the value.
        try (Cursor cursor = value == null
                ? resolver.query(uri, null, null, null, null)
                : resolver.query(uri, null, text + "=?", new String[] {value}, null)) {
            return cursor.getCount();
        }
    }

    private static SQLiteDatabase open() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("taxiadmin.db");
        // Opened read-only, so checking the file leaves its version and tables as the provider
        // left them.
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    private static List<String> tables(SQLiteDatabase database) {
        List<String> names = new ArrayList<>();
        // Android and SQLite's own bookkeeping tables are left out, so only the app's five tables
        // are compared.
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence') ORDER BY name", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }
}
