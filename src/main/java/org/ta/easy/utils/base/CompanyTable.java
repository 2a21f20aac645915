package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and upgrade steps for the companies table: one JSON text per company.
 */
public final class CompanyTable extends SQLiteTableProvider {
    protected static final String TABLE_NAME = "companies";
    public static final String AUTHORITY = "taxi.svoek.provider";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    CompanyTable() {
        super(TABLE_NAME, true);
    }

    public interface Columns {
        String ID = "_id"; // INTEGER
        String JSON = "json"; // TEXT
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(""
            + "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
            + "[" + Columns.ID + "] INTEGER PRIMARY KEY,"
            + "[" + Columns.JSON + "] TEXT"
            + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        // A database from before this table gets it; IF NOT EXISTS leaves an existing one as it is.
        onCreate(sqLiteDatabase);
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

}
