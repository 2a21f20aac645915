/*
 * Defines the store for user profile data: column names, a default projection, the creation DDL
 * and the upgrade steps. The provider creates the table through onCreate on a fresh database. On
 * upgrade it calls onUpgrade once per version step, and steps 20 and 21 rebuild the table, erasing
 * stored rows.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class UserTable extends SQLiteTableProvider {
    private static final String TAG = "UserTable";
    private static final String TRIGGER = "prevent_duplicate_keys";
    protected static final String TABLE_NAME = "user";
    public static final String AUTHORITY = "taxi.svoek.provider";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    UserTable() {
        super(TABLE_NAME, true);
    }

    public interface Columns {
        /**
         * Declared as INTEGER PRIMARY KEY, so it aliases SQLite's rowid and an item URI such as
         * user/5 addresses the row whose srv_id is 5.
         */
        String ID = "srv_id"; // INTEGER
        String ROWID = "rowid"; // this is a SQLite thing
        String FNAME = "fname"; // TEXT, not mandatory
        String LNAME = "lname"; // TEXT
        String MNAME = "mname"; // TEXT, not mandatory
        String EMAIL = "email"; // TEXT, not mandatory
        /**
         * The only mandatory column; an insert without phone fails with a NOT NULL constraint
         * error.
         */
        String PHONE = "phone"; // NOT NULL, TEXT
        String CODE = "code"; // CODE CHAR(8), not mandatory
        String PICTURE = "ava"; // BLOB, not mandatory
        String TOKEN = "token"; // TEXT, not mandatory
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Leaves out srv_id and the ava picture blob, so queries with this projection return text
     * fields only.
     */
    public static String[] getProjection() {
        return new String[] {
            Columns.PHONE,
            Columns.CODE,
            Columns.TOKEN,
            Columns.FNAME,
            Columns.LNAME,
            Columns.MNAME,
            Columns.EMAIL
        };
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(""
            + "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
            + "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE,"
            + "[" + Columns.FNAME + "] TEXT,"
            + "[" + Columns.LNAME + "] TEXT,"
            + "[" + Columns.MNAME + "] TEXT,"
            + "[" + Columns.EMAIL + "] TEXT,"
            + "[" + Columns.PHONE + "] TEXT NOT NULL,"
            + "[" + Columns.CODE + "] CHAR(8),"
            + "[" + Columns.PICTURE + "] BLOB,"
            + "[" + Columns.TOKEN + "] TEXT"
            + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        // Steps 0 to 2 only log; every step other than 20 and 21 changes nothing.
        switch(newVersion){
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            case 2:
                Log.i(TAG, "Database version 2 or less is not updatable.");
                break;
            case 20:
            case 21:
                // Drops the table with its rows and recreates the onCreate layout. Because the
                // provider calls each step, an upgrade from 19 to 23 runs this twice, once for 20
                // and once for 21. Step 21 then falls into default and ends.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                sqLiteDatabase.execSQL(""
                    + "CREATE TABLE [" + TABLE_NAME + "] ("
                    + "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE,"
                    + "[" + Columns.FNAME + "] TEXT,"
                    + "[" + Columns.LNAME + "] TEXT,"
                    + "[" + Columns.MNAME + "] TEXT,"
                    + "[" + Columns.EMAIL + "] TEXT,"
                    + "[" + Columns.PHONE + "] TEXT NOT NULL,"
                    + "[" + Columns.CODE + "] CHAR(8),"
                    + "[" + Columns.PICTURE + "] BLOB,"
                    + "[" + Columns.TOKEN + "] TEXT"
                    + ");");
            default:
                break;
        }
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

}
