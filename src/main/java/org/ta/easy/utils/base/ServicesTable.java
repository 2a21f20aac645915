/*
 * Defines the services table: its column names, the DDL the provider's helper runs on first
 * creation, and the base URI the provider notifies after inserts.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public final class ServicesTable extends SQLiteTableProvider {
    private static final String TAG = "ServicesTable";
    private static final String TRIGGER = "prevent_duplicate_keys";
    protected static final String TABLE_NAME = "services";
    public static final String AUTHORITY = "taxi.svoek.provider";
    /**
     * Uses the same authority string as the provider, so the provider's uriMatcher routes this URI
     * to the services table.
     */
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    ServicesTable() {
        super(TABLE_NAME, true);
    }

    public interface Columns {
        String ID = "srv_id"; // INTEGER
        String PROTOCOL = "web"; // CHAR(8)
        String IP = "srv_ip"; // TEXT
        String FORMAT = "srv_f"; // CHAR(5)
        /**
         * Not declared in the DDL; SQLite supplies it, and because srv_id is an INTEGER PRIMARY
         * KEY it aliases that column.
         */
        String ROWID = "rowid"; // this is a SQLite thing
        String DETAIL = "srv_info"; // CHAR(6)
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(""
            + "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
            + "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE,"
            + "[" + Columns.PROTOCOL + "] CHAR (8) NOT NULL,"
            + "[" + Columns.IP + "] TEXT NOT NULL,"
            + "[" + Columns.FORMAT + "] CHAR(5) NOT NULL,"
            + "[" + Columns.DETAIL + "] CHAR(6) NOT NULL"
            + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        // Only steps 0 to 2 are logged; every later step does nothing, so the table keeps its
        // onCreate layout across upgrades.
        switch(newVersion){
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            case 2:
                Log.i(TAG, "Database version 2 or less is not updatable.");
                break;
        }

    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

}
