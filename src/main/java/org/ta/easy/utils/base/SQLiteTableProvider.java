package org.ta.easy.utils.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.sql.SQLException;

/**
 * Base of every table: its schema steps, and the SQL that SQLiteContentProvider runs on the table
 * of this name.
 */
public abstract class SQLiteTableProvider {
    protected final String mName;
    private final boolean mIsTable;

    protected SQLiteTableProvider(String name, boolean isTable) {
        mName = name;
        mIsTable = isTable;
    }

    /** False for a read-only source, on which the provider refuses every write. */
    public boolean isTable() {
        return mIsTable;
    }

    public abstract void onCreate(SQLiteDatabase database);

    public abstract void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

    public abstract Uri getBaseUri();

    public Cursor query(SQLiteDatabase database, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query(mName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * @return the new row's id
     * @throws SQLException when the database refuses the row
     */
    public long insert(SQLiteDatabase database, ContentValues values) throws SQLException {
        try {
            return database.insertOrThrow(mName, null, values);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * Inserts all the rows in one transaction: all go in, or none.
     *
     * @return the number of rows inserted
     * @throws SQLException when the database refuses a row
     */
    public int bulkInsert(SQLiteDatabase database, ContentValues[] values) throws SQLException {
        database.beginTransaction();
        try {
            for (ContentValues row : values) {
                insert(database, row);
            }
            database.setTransactionSuccessful();
            return values.length;
        } finally {
            database.endTransaction();
        }
    }

    public int update(SQLiteDatabase database, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(mName, values, selection, selectionArgs);
    }

    public int delete(SQLiteDatabase database, String selection, String[] selectionArgs) {
        return database.delete(mName, selection, selectionArgs);
    }
}
