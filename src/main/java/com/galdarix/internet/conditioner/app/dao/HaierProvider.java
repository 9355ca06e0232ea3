/*
 * Exposes the app's message database, with a user table and a message table, through a
 * ContentProvider under a single authority. A static UriMatcher turns collection URIs (user,
 * message) and single-row URIs (user/#, message/#) into codes that query, getType, insert, delete
 * and update each switch on. For single-row codes, the numeric second path segment becomes an _id
 * condition ANDed with any caller selection. DatabaseHelper creates both tables on first open and
 * drops and recreates them when the version changes. Every write notifies observers, so cursors
 * registered in query can refresh.
 */
package com.galdarix.internet.conditioner.app.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.itotem.loghandler.Log;

import java.util.HashMap;

/**
 * Content Provider 用于提供应用程序的SQLite数据库
 * 
 * 
 */
public class HaierProvider extends ContentProvider {

	public static final String AUTHORITY = "com.galdarix.internet.conditioner.HaierProvider";

	public static final String DATABASE_NAME = "haier_message.db";

	/**
	 * Match codes returned by the UriMatcher; the values only need to be distinct.
	 */
	private static final int MATCHER_USER = 1;
	private static final int MATCHER_USER_ID = 2;
	private static final int MATCHER_MESSAGE = 3;
	private static final int MATCHER_MESSAGE_ID = 4;

	/**
	 * Built once in the static block; a URI not registered there matches NO_MATCH and reaches each
	 * switch's default branch, which throws IllegalArgumentException.
	 */
	private static UriMatcher matcher;

	/**
	 * Each map sends a column name to itself; SQLiteQueryBuilder uses it to translate the caller's
	 * projection, so only the listed columns are served.
	 */
	private static final HashMap<String, String> sUserProjectionMap;
	private static final HashMap<String, String> sMessageProjectionMap;
	static {

		// 静态UriMatcher
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, "user", MATCHER_USER);
		matcher.addURI(AUTHORITY, "user/#", MATCHER_USER_ID);
		matcher.addURI(AUTHORITY, "message", MATCHER_MESSAGE);
		matcher.addURI(AUTHORITY, "message/#", MATCHER_MESSAGE_ID);

		// HashMap
		sUserProjectionMap = new HashMap<String, String>();
		sUserProjectionMap.put(User._ID, User._ID);
		sUserProjectionMap.put(User.USERNAME, User.USERNAME);
		sUserProjectionMap.put(User.PASSWORD, User.PASSWORD);
		sUserProjectionMap.put(User.LASTLOGINTIME, User.LASTLOGINTIME);

		sMessageProjectionMap = new HashMap<String, String>();
		sMessageProjectionMap.put(Message._ID, Message._ID);
		sMessageProjectionMap.put(Message.MESSAGECONTENT,
				Message.MESSAGECONTENT);
		sMessageProjectionMap.put(Message.MESSAGETYPE, Message.MESSAGETYPE);
		sMessageProjectionMap.put(Message.MESSAGEREAD, Message.MESSAGEREAD);
		sMessageProjectionMap.put(Message.MESSAGETIME, Message.MESSAGETIME);
		sMessageProjectionMap.put(Message.MAC, Message.MAC);

	}

	/**
	 * Created in onCreate, but the database file is opened, and created or upgraded if needed,
	 * only on the first getWritableDatabase call.
	 */
	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		Cursor c;
		switch (matcher.match(uri)) {
		case MATCHER_USER:
			qb.setTables(User.TABAL_NAME);
			qb.setProjectionMap(sUserProjectionMap);

			// The final argument "3" is a LIMIT, so listing the user collection returns at most
			// three rows. A null sortOrder adds no ORDER BY, because DEFAULT_SORT_ORDER is not
			// applied here.
			c = qb.query(db, projection, selection, selectionArgs, null, // No
																			// group
					null, // No filter
					sortOrder, "3");
			break;

		case MATCHER_USER_ID:
			qb.setTables(User.TABAL_NAME);
			qb.setProjectionMap(sUserProjectionMap);
			qb.appendWhere(User._ID + "=" + uri.getPathSegments().get(1));
			c = qb.query(db, projection, selection, selectionArgs, null,
					null, sortOrder);

			break;

		case MATCHER_MESSAGE:
			qb.setTables(Message.TABAL_NAME);
			qb.setProjectionMap(sMessageProjectionMap);

			c = qb.query(db, projection, selection, selectionArgs, null, // No
																			// group
					null, // No filter
					sortOrder);
			break;

		case MATCHER_MESSAGE_ID:
			qb.setTables(Message.TABAL_NAME);
			qb.setProjectionMap(sMessageProjectionMap);
			qb.appendWhere(Message._ID + "=" + uri.getPathSegments().get(1));
			c = qb.query(db, projection, selection, selectionArgs, null,
					null, sortOrder);

			break;

		default:
			throw new IllegalArgumentException("无法匹配的URI: " + uri);
		}

		// Registers the cursor on the request URI, so the notifyChange calls in insert, delete and
		// update on that URI reach it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {

		String moduleType;

		switch (matcher.match(uri)) {
		case MATCHER_USER:
			moduleType = User.CONTENT_TYPE;
			break;

		case MATCHER_USER_ID:
			moduleType = User.CONTENT_ITEM_TYPE;
			break;

		case MATCHER_MESSAGE:
			moduleType = Message.CONTENT_TYPE;
			break;

		case MATCHER_MESSAGE_ID:
			moduleType = Message.CONTENT_ITEM_TYPE;
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return moduleType;
	}

	/**
	 * Accepts only collection URIs; a single-row URI such as user/5 falls to default and throws.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		ContentValues values;
		if (initialValues != null) {
			// Works on a copy, so the LASTLOGINTIME default added below never changes the caller's
			// object.
			values = new ContentValues(initialValues);
		}

		else {
			values = new ContentValues();
		}

		Long now = Long.valueOf(System.currentTimeMillis());

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		long rowId;
		Uri resultUri;

		switch (matcher.match(uri)) {

		case MATCHER_USER:
			if (values.containsKey(User.LASTLOGINTIME) == false) {

				values.put(User.LASTLOGINTIME, now);
			}

			// USERNAME is the null-column hack, so an empty values set still inserts a row. A
			// failed insert returns -1, and that number is appended to the result URI unchanged.
			rowId = db.insert(User.TABAL_NAME, User.USERNAME, values);
			resultUri = ContentUris.withAppendedId(User.CONTENT_URI, rowId);
			break;
		case MATCHER_MESSAGE:
			rowId = db.insert(Message.TABAL_NAME, Message.MESSAGECONTENT,
					values);
			resultUri = ContentUris.withAppendedId(Message.CONTENT_URI, rowId);
			break;

		default:
			throw new IllegalArgumentException("无法匹配的URI: " + uri);
		}

		// Notifies on the new row's URI, for example …/message/12, not on the collection URI
		// passed in.
		getContext().getContentResolver().notifyChange(resultUri, null);
		return resultUri;

	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		int count;
		switch (matcher.match(uri)) {
		case MATCHER_USER:
			// A null where deletes every row in the table; the count comes from SQLite's reported
			// changes.
			count = db.delete(User.TABAL_NAME, where, whereArgs);
			break;

		case MATCHER_USER_ID:
			String userID = uri.getPathSegments().get(1);
			// Example: uri …/user/4 with where "username=?" becomes "_id=4 AND (username=?)", with
			// whereArgs still bound to the caller's placeholders.
			count = db.delete(User.TABAL_NAME,
					User._ID
							+ "="
							+ userID
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ")" : ""), whereArgs);
			break;
		case MATCHER_MESSAGE:
			count = db.delete(Message.TABAL_NAME, where, whereArgs);
			break;

		case MATCHER_MESSAGE_ID:
			String messageID = uri.getPathSegments().get(1);
			count = db
					.delete(Message.TABAL_NAME,
							Message._ID
									+ "="
									+ messageID
									+ (!TextUtils.isEmpty(where) ? " AND ("
											+ where + ")" : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("无法匹配的URI: " + uri);
		}

		// Notifies on the request URI even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		int count;
		switch (matcher.match(uri)) {
		case MATCHER_USER:
			count = db.update(User.TABAL_NAME, values, where,
					whereArgs);
			break;

		case MATCHER_USER_ID:
			String rowId = uri.getPathSegments().get(1);
			// Builds the same _id plus parenthesised where clause as delete, so caller conditions
			// cannot escape the row restriction through operator precedence.
			count = db.update(User.TABAL_NAME, values, User._ID
					+ "=" + rowId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
					whereArgs);
			break;
		case MATCHER_MESSAGE:
			count = db.update(Message.TABAL_NAME,
					values, where, whereArgs);
			break;

		case MATCHER_MESSAGE_ID:
			String rowId2 = uri.getPathSegments().get(1);
			count = db.update(Message.TABAL_NAME,
					values, Message._ID + "=" + rowId2
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
					whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String TAG = "HaierProvider";
		/**
		 * Any change to this number makes SQLiteOpenHelper call onUpgrade on the next open.
		 */
		private static final int DATABASE_VERSION = 3;

		public DatabaseHelper(Context context) {

			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// An INTEGER PRIMARY KEY _id aliases SQLite's rowid, so the value insert returns is
			// the _id used in the single-row URIs.
			db.execSQL("CREATE TABLE user (" + User._ID + " INTEGER PRIMARY KEY,"
					+ User.USERNAME + " TEXT," + User.PASSWORD + " TEXT,"
					+ User.LASTLOGINTIME + " INTEGER);");

			db.execSQL("CREATE TABLE message (" + Message._ID + " INTEGER PRIMARY KEY ,"
					+ Message.MESSAGECONTENT + " TEXT," + Message.MESSAGETIME + " TEXT,"
					+ Message.MESSAGETYPE + " INTEGER," + Message.MESSAGEREAD + " INTEGER,"
					+ Message.MAC + " TEXT);");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			// Both tables are dropped before onCreate runs, because CREATE TABLE without IF NOT
			// EXISTS would fail on an existing table.
			db.execSQL("DROP TABLE IF EXISTS user");

			db.execSQL("DROP TABLE IF EXISTS message");
			onCreate(db);
		}

	}

	public static final class User implements BaseColumns {

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.haier.user";

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.haier.user";

		public static final String DEFAULT_SORT_ORDER = "lastlogintime DESC";

		/**
		 * Must equal the content scheme plus AUTHORITY plus the "user" path registered in the
		 * matcher, or URIs built from it will not match.
		 */
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.galdarix.internet.conditioner.HaierProvider/user");

		public static final String TABAL_NAME = "user";

		public static final String USERNAME = "username";

		public static final String PASSWORD = "password";

		public static final String LASTLOGINTIME = "lastlogintime";

	}

	public static final class Message implements BaseColumns {

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.haier.message";

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.haier.message";

		public static final String DEFAULT_SORT_ORDER = "modified DESC";

		/**
		 * Same rule as User.CONTENT_URI, for the "message" path.
		 */
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.galdarix.internet.conditioner.HaierProvider/message");

		public static final String TABAL_NAME = "message";

		/**
		 * Column names used in the message table's CREATE statement, the projection map and
		 * callers' ContentValues keys; all three must agree.
		 */
		public static final String MESSAGECONTENT = "MESSAGECONTENT";

		public static final String MESSAGETIME = "MESSAGETIME";

		public static final String MESSAGETYPE = "MESSAGETYPE";

		public static final String MESSAGEREAD = "MESSAGEREAD";

		public static final String MAC = "MAC";

	}

}
