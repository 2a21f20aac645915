/*
 * Defines the settings table, which stores text under a unique short type key, along with the
 * upgrade steps that rebuilt the table across earlier database versions.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class SettingsTable extends SQLiteTableProvider {
    private static final String TAG = "SettingsTable";
    private static final String TRIGGER = "prevent_duplicate_keys";
    protected static final String TABLE_NAME = "settings";
    public static final String AUTHORITY = "taxi.svoek.provider";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    SettingsTable() {
        super(TABLE_NAME, true);
    }

    public interface Columns {
        /**
         * The current layout has no srv_id column; in this class only upgrade steps 7 and 9 still
         * create one.
         */
        @Deprecated
        String ID = "srv_id"; // INTEGER
        String ROWID = "rowid"; // this is a SQLite thing
        String TYPE = "val"; // CHAR(10)
        String JSON = "title"; // TEXT
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Returns only the title column, which holds the JSON text.
     */
    public static String[] getProjection() {
        return new String[] {
            Columns.JSON,
        };
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // No primary key is declared, so rows are addressed by SQLite's implicit rowid, which the
        // provider's item URIs match; inserting a second row with the same val fails on the UNIQUE
        // constraint.
        database.execSQL(""
            + "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
            + "[" + Columns.TYPE + "] CHAR (10) NOT NULL UNIQUE,"
            + "[" + Columns.JSON + "] TEXT"
            + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        // Cases without a break fall through: steps 0 and 1 log and then run step 7's create, and
        // step 9 continues into step 11.
        switch(newVersion){
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
            case 7:
                sqLiteDatabase.execSQL(""
                    + "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
                    + "[" + Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE,"
                    + "[" + Columns.JSON + "] TEXT"
                    + ");");
                break;
            case 9:
                // Dropping discards every stored setting; step 9 then falls into step 11, which
                // drops again and leaves the same layout onCreate makes, so an upgrade from 8 to
                // 23 ends with the val and title table.
                sqLiteDatabase.execSQL("DROP TABLE " + TABLE_NAME + ";");
                sqLiteDatabase.execSQL(""
                    + "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
                    + "[" + Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE,"
                    + "[" + Columns.TYPE + "] CHAR (10) NOT NULL ,"
                    + "[" + Columns.JSON + "] TEXT"
                    + ");");
            case 11:
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                sqLiteDatabase.execSQL(""
                    + "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
                    + "[" + Columns.TYPE + "] CHAR (10) NOT NULL UNIQUE,"
                    + "[" + Columns.JSON + "] TEXT"
                    + ");");
                break;
            default:
                break;
        }
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

}
