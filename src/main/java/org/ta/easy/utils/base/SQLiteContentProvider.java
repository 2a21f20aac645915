/*
 * Exposes five SQLite tables through one content provider, routing each request by URI to a table
 * object held in a shared schema map. Each data method turns the URI into a table name through the
 * matcher and looks up that table's object. For an item URI it replaces the selection with a rowid
 * match, then hands the open database to the table object. Delete, update and bulk insert announce
 * a change only when rows were affected, while insert announces after every successful call. The
 * nested open helper creates all five tables in one transaction and, on a version bump, walks each
 * table through every version number in between. onCreate must run before any data method, because
 * it builds the helper and stores the context they use.
 */
package org.ta.easy.utils.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SQLiteContentProvider extends ContentProvider {

	private static final String TAG = "SQLiteContentProvider";
	static final String GLOB_TABLES_ID = "_id";
	static final String GLOB_TABLES_ROWID = "rowid";

	/**
	 * Content provider authority.
	 */
	public static final String AUTHORITY = "taxi.svoek.provider";
	/**
	 * Match codes returned by uriMatcher; a table URI and its item URI map to the same code, so a
	 * code selects a table, never a row.
	 */
	private static final int SERVICES = 101;
	private static final int USER = 102;
	private static final int MESSAGES = 103;
	private static final int SETTINGS = 104;
	private static final int COMPANIES = 105;
	/** MIME type for `services` resource. */
	public static final String SERVICES_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.services", AUTHORITY);
	/** MIME type for `user` resources. */
	public static final String USERS_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.user", AUTHORITY);
	/** MIME type for `messages` resources. */
	public static final String MESSAGES_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.msg", AUTHORITY);
	/** MIME type for `settings` resources. */
	public static final String SETTINGS_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.prefs", AUTHORITY);
	/** MIME type for `companies` resources. */
	public static final String COMPANY_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.company", AUTHORITY);
	private static final int AUTH = 100;
	/** Database version. */
	private static final int DATABASE_VERSION = 23;

	/** SQLite database filename for the .db file on the storage. */
	private static final String DATABASE_NAME = "taxiadmin.db";

	/** Maps specific URI paths to a unique code. */
	private static final UriMatcher uriMatcher;

	/** Internal schema. */
	private static final Map<String, SQLiteTableProvider> SCHEMA;
	/**
	 * Static, so it is shared by every provider instance and replaced each time onCreate runs;
	 * SQLiteOpenHelper opens the file only on the first getReadableDatabase or getWritableDatabase
	 * call.
	 */
	private static SQLiteOpenHelper mHelper;
	private Context mContext;

	static {
		// Keyed by the name each table class returns, so getTableName's result doubles as the
		// lookup key for the data methods and for the helper's create and upgrade steps.
		SCHEMA = new ConcurrentHashMap<>();

		SCHEMA.put(ServicesTable.getTableName(), new ServicesTable());
		SCHEMA.put(UserTable.getTableName(), new UserTable());
		SCHEMA.put(MessagesTable.getTableName(), new MessagesTable());
		SCHEMA.put(SettingsTable.getTableName(), new SettingsTable());
		SCHEMA.put(CompanyTable.getTableName(), new CompanyTable());

		// With NO_MATCH, match returns -1 for any URI not added below, which getType and
		// getTableName turn into an exception.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI(AUTHORITY, ServicesTable.getTableName(), SERVICES);
		uriMatcher.addURI(AUTHORITY, UserTable.getTableName(), USER);
		uriMatcher.addURI(AUTHORITY, MessagesTable.getTableName(), MESSAGES);
		uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName(), SETTINGS);
		uriMatcher.addURI(AUTHORITY, CompanyTable.getTableName(), COMPANIES);
		// An item URI ("services/42") takes its table's code; the data methods see the id by hasID.
		uriMatcher.addURI(AUTHORITY, ServicesTable.getTableName() + "/#", SERVICES);
		uriMatcher.addURI(AUTHORITY, UserTable.getTableName() + "/#", USER);
		uriMatcher.addURI(AUTHORITY, MessagesTable.getTableName() + "/#", MESSAGES);
		uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName() + "/#", SETTINGS);
		uriMatcher.addURI(AUTHORITY, CompanyTable.getTableName() + "/#", COMPANIES);
	}

	@Override
	public String getType(Uri uri) {
		// Table and item URIs share a code, so both get the same dir MIME type; services and
		// services/42 both return SERVICES_MIME_TYPE.
		final int code = uriMatcher.match(uri);
		switch (code) {
			case SERVICES:
				return SERVICES_MIME_TYPE;
			case USER:
				return USERS_MIME_TYPE;
			case MESSAGES:
				return MESSAGES_MIME_TYPE;
			case SETTINGS:
				return SETTINGS_MIME_TYPE;
			case COMPANIES:
				return COMPANY_MIME_TYPE;
		}
		// An unknown URI throws here instead of returning null.
		throw new IllegalStateException("Unknown URI " + uri + " with match " + code);
	}

	@Override
	public boolean onCreate() {
		try {
			// The context is kept for the resolver calls in the data methods; returning true
			// reports a successful start.
			mContext = getContext();
			mHelper = new SQLiteOpenHelperImpl(getContext());
			return true;
		} catch (Exception e) {
			// Any failure while building the helper is rethrown as SQLiteException carrying only
			// the original message.
			throw new SQLiteException(e.getMessage());
		}
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		// An unmatched URI throws here from getTableName, before the schema lookup.
		String table = getTableName(uri);
		final SQLiteTableProvider schema = SCHEMA.get(table);
		if (schema == null) {
			throw new SQLiteException("No such table " + table);
		} else {
			String whereClause = selection;
			String[] whereArgs = selectionArgs;
			// An item URI replaces any caller selection with rowid=? bound to the last path segment;
			// every table has rowid, which aliases its INTEGER PRIMARY KEY.
			if (hasID(uri)) {
				whereClause = GLOB_TABLES_ROWID + "=?";
				whereArgs = new String[]{uri.getLastPathSegment()};
			}

			final SQLiteDatabase database = mHelper.getReadableDatabase();
			final Cursor cursor = schema.query(database, projection, whereClause, whereArgs, sortOrder);
			// Lets resolvers observing this URI refresh the cursor when a later notifyChange
			// reaches it.
			cursor.setNotificationUri(mContext.getContentResolver(), uri);
			return cursor;
		}
	}

	@Override
	public int bulkInsert(Uri uri, final ContentValues[] values) {
		String table = getTableName(uri);
		final SQLiteTableProvider schema = SCHEMA.get(table); // actually our tables names are the DB names with SQLite

		if (schema == null) {
			throw new SQLiteException("No such table " + table);
		} else if (!schema.isTable()) {
			throw new SQLiteException("The action 'bulkInsert' is unacceptable on " + table);
		} else {
			int rows = 0;
			try {
				final SQLiteDatabase database = mHelper.getWritableDatabase();
				rows = schema.bulkInsert(database, values);
				// The notification goes to the table's base URI rather than the request URI, and
				// only when at least one row went in.
				if (rows > 0) {
					mContext.getContentResolver().notifyChange(schema.getBaseUri(), null);
				}
			} catch (SQLException sqle) {
				// A java.sql.SQLException from the table is logged and reported as 0 rows with no
				// notification; the concatenation turns a null message into the text null, so
				// Log.e never receives null.
				Log.e(TAG, sqle.getMessage() + "");
				rows = 0;
			}
			return rows;
		}
	}

	@Override
	public Uri insert(Uri uri, final ContentValues values) {
		String table = getTableName(uri);
		final SQLiteTableProvider schema = SCHEMA.get(table); // actually our tables names are the DB names with SQLite
		if (schema == null) {
			throw new SQLiteException("No such table " + table);
		} else if (!schema.isTable()) {
			throw new SQLiteException("The action 'insert' is unacceptable on " + table);
		} else {
			try {
				final SQLiteDatabase database = mHelper.getWritableDatabase();
				// Whatever schema.insert returns is not used; on success the request URI itself is
				// returned, not a URI naming the new row.
				schema.insert(database, values);
				mContext.getContentResolver().notifyChange(schema.getBaseUri(), null);
			} catch (SQLException sqle) {
				// A refused row is logged and reported to the caller as null, with no change announced.
				Log.e(TAG, sqle.getMessage() + "");
				return null;
			}
		}

		return uri;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		String table = getTableName(uri);
		final SQLiteTableProvider schema = SCHEMA.get(table);
		if (schema == null) {
			throw new SQLiteException("No such table " + table);
		} else if (!schema.isTable()) {
			throw new SQLiteException("The action 'delete' is unacceptable on " + table);
		} else {
			String whereClause = selection;
			String[] whereArgs = selectionArgs;
			// Same item-URI narrowing as query: for user/7 only the row with rowid 7 is deleted,
			// whatever selection was passed.
			if (hasID(uri)) {
				whereClause = GLOB_TABLES_ROWID + "=?";
				whereArgs = new String[]{uri.getLastPathSegment()};
			}

			final SQLiteDatabase database = mHelper.getWritableDatabase();
			final int result = schema.delete(database, whereClause, whereArgs);
			if (result > 0) {
				// Unlike insert, the notification goes to the request URI, so for an item URI it
				// names that row.
				mContext.getContentResolver().notifyChange(uri, null);
			}
			return result;
		}
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		String table = getTableName(uri);
		final SQLiteTableProvider schema = SCHEMA.get(table);
		if (schema == null) {
			throw new SQLiteException("No such table " + table);
		} else if (!schema.isTable()) {
			throw new SQLiteException("The action 'update' is unacceptable on " + table);
		} else {
			String whereClause = selection;
			String[] whereArgs = selectionArgs;
			// An item URI updates one row; settings/3 touches rowid 3 only and ignores the
			// caller's selection.
			if (hasID(uri)) {
				whereClause = GLOB_TABLES_ROWID + "=?";
				whereArgs = new String[]{uri.getLastPathSegment()};
			}

			final SQLiteDatabase database = mHelper.getWritableDatabase();
			final int result = schema.update(database, values, whereClause, whereArgs);
			if (result > 0) {
				mContext.getContentResolver().notifyChange(uri, null);
			}
			return result;
		}
	}

	/**
	 * Maps a URI to the table it addresses; item URIs resolve to their table because they share
	 * its match code.
	 */
	private static String getTableName(final Uri uri) {
		final int code = uriMatcher.match(uri);
		switch (code) {
			case SERVICES:
				return ServicesTable.getTableName();
			case USER:
				return UserTable.getTableName();
			case MESSAGES:
				return MessagesTable.getTableName();
			case SETTINGS:
				return SettingsTable.getTableName();
			case COMPANIES:
				return CompanyTable.getTableName();
		}
		// Unknown URIs throw SQLiteException here rather than getType's IllegalStateException, so
		// every data method fails before touching the database.
		throw new SQLiteException("Unknown URI " + uri + " with match " + code);
	}

	/**
	 * Checks if the given URI is one targeted to a specific item.
	 *
	 * @param uri
	 * @return true if it's an URI with and ID
	 */
	private static boolean hasID(final Uri uri) {
		// Only a two-segment path whose second segment is all digits counts; services/42 gives
		// true and services gives false.
		if (uri.getPathSegments() != null && uri.getPathSegments().size() == 2) {
			List<String> list = uri.getPathSegments();
			return TextUtils.isDigitsOnly(list.get(1));
		}
		return false;
	}

	/**
	 * Database helper for creating our SQLite database for Android.
	 */

	final private static class SQLiteOpenHelperImpl extends SQLiteOpenHelper {

		/**
		 * With a fixed file name and version, SQLiteOpenHelper calls onCreate for a new file and
		 * onUpgrade when the stored version is below 23.
		 */
		SQLiteOpenHelperImpl(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// One transaction covers all five tables, so an exception in any create rolls back the
			// others because setTransactionSuccessful is never reached.
			db.beginTransaction();
			try {
				doTableCreate(ServicesTable.getTableName(), db);
				doTableCreate(UserTable.getTableName(), db);
				doTableCreate(MessagesTable.getTableName(), db);
				doTableCreate(SettingsTable.getTableName(), db);
				doTableCreate(CompanyTable.getTableName(), db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("TEST", "onUpgrade: ver:" + oldVersion + " to: " + newVersion);
			// The same all-or-nothing transaction as onCreate, spanning every table's upgrade
			// steps.
			db.beginTransaction();
			try {
				doTableUpgrade(ServicesTable.getTableName(), db, oldVersion, newVersion);
				doTableUpgrade(UserTable.getTableName(), db, oldVersion, newVersion);
				doTableUpgrade(MessagesTable.getTableName(), db, oldVersion, newVersion);
				doTableUpgrade(SettingsTable.getTableName(), db, oldVersion, newVersion);
				doTableUpgrade(CompanyTable.getTableName(), db, oldVersion, newVersion);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		private void doTableCreate(String table, final SQLiteDatabase db) {
			// Only tables registered in SCHEMA are created; a name missing from the map is skipped
			// silently.
			if (SCHEMA.containsKey(table)) {
				final SQLiteTableProvider schema = SCHEMA.get(table);
				if (schema != null) {
					schema.onCreate(db);
				}
			}
		}

		private void doTableUpgrade(String table, final SQLiteDatabase db, int oldVersion,
				int newVersion) {
			if (SCHEMA.containsKey(table)) {
				final SQLiteTableProvider schema = SCHEMA.get(table);
				if (schema != null) {
					// Calls the table once per version from oldVersion through newVersion
					// inclusive, passing each as newVersion so the table's switch sees every step;
					// going from 20 to 23 makes calls with 20, 21, 22 and 23.
					for (int i = oldVersion; i <= newVersion; i++) {
						schema.onUpgrade(db, oldVersion, i);
					}
				}
			}
		}
	}
}
