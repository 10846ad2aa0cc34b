package com.torritra.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Content provider of the publication's issues and subscriptions, kept in an SQLite database.
 * A row is addressed by its table's CONTENT_URI, or by CONTENT_URI/product id; every change is
 * notified on the table's CONTENT_URI.
 */
public class PublicationProvider extends ContentProvider {

	private static final String AUTHORITY = "com.torritra.jiujitsu.provider";
	private static final String DATABASE_NAME = "publication.db";
	private static final int DATABASE_VERSION = 1;

	private static final int ISSUES = 1;
	private static final int ISSUE_ID = 2;
	private static final int SUBSCRIPTIONS = 3;
	private static final int SUBSCRIPTION_ID = 4;

	/**
	 * The issues table.
	 */
	public static final class IssueData {
		public static final String TABLE = "IssueData";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/issues");
	}

	/**
	 * The subscriptions table.
	 */
	public static final class SubscriptionData {
		public static final String TABLE = "SubscriptionData";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/subscriptions");
	}

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, "issues", ISSUES);
		sUriMatcher.addURI(AUTHORITY, "issues/*", ISSUE_ID);
		sUriMatcher.addURI(AUTHORITY, "subscriptions", SUBSCRIPTIONS);
		sUriMatcher.addURI(AUTHORITY, "subscriptions/*", SUBSCRIPTION_ID);
	}

	private DatabaseHelper mDbHelper = null;

	/**
	 * Creates the two tables; _id is the product id.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + IssueData.TABLE + " ("
					+ "_id TEXT PRIMARY KEY, "
					+ "issue_name TEXT, "
					+ "issue_description TEXT, "
					+ "issue_price REAL, "
					+ "issue_localized_price TEXT, "
					+ "issue_last_modified TEXT, "
					+ "cover_date TEXT, "
					+ "base_path TEXT, "
					+ "issuelink_url TEXT, "
					+ "links_last_modified TEXT, "
					+ "table_of_contents TEXT, "
					+ "page_offset TEXT, "
					+ "is_issue_landscape INTEGER, "
					+ "issue_deleted TEXT, "
					+ "default_clipping_url TEXT, "
					+ "default_clipping_text TEXT, "
					+ "maz_product_id TEXT, "
					+ "issue_invalid INTEGER NOT NULL DEFAULT 0, "
					+ "purchase_status INTEGER NOT NULL DEFAULT 0, "
					+ "purchase_date TEXT, "
					+ "download_progress INTEGER NOT NULL DEFAULT 0)");
			db.execSQL("CREATE TABLE " + SubscriptionData.TABLE + " ("
					+ "_id TEXT PRIMARY KEY, "
					+ "subscription_price REAL, "
					+ "subscription_localized_price TEXT, "
					+ "free_trial TEXT, "
					+ "preferred_free_trial INTEGER, "
					+ "subscription_invalid INTEGER NOT NULL DEFAULT 0, "
					+ "purchase_status INTEGER NOT NULL DEFAULT 0, "
					+ "purchase_date TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + IssueData.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SubscriptionData.TABLE);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		mDbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Selection where = new Selection(uri, selection, selectionArgs);
		Cursor cursor = mDbHelper.getReadableDatabase().query(where.mTable, projection, where.mSelection,
				where.mSelectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), where.mContentUri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
			case ISSUES:
				return "vnd.android.cursor.dir/vnd.torritra.issue";
			case ISSUE_ID:
				return "vnd.android.cursor.item/vnd.torritra.issue";
			case SUBSCRIPTIONS:
				return "vnd.android.cursor.dir/vnd.torritra.subscription";
			case SUBSCRIPTION_ID:
				return "vnd.android.cursor.item/vnd.torritra.subscription";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Selection where = new Selection(uri, null, null);
		long rowId = mDbHelper.getWritableDatabase().insert(where.mTable, null, values);
		if (rowId < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(where.mContentUri, null);
		return Uri.withAppendedPath(where.mContentUri, values.getAsString("_id"));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Selection where = new Selection(uri, selection, selectionArgs);
		int count = mDbHelper.getWritableDatabase().delete(where.mTable, where.mSelection, where.mSelectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(where.mContentUri, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Selection where = new Selection(uri, selection, selectionArgs);
		int count = mDbHelper.getWritableDatabase().update(where.mTable, values, where.mSelection, where.mSelectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(where.mContentUri, null);
		}
		return count;
	}

	/**
	 * The table, the selection and its arguments a URI stands for: a row URI adds "_id = ?" with
	 * its last segment as the argument.
	 */
	private static class Selection {
		String mTable;
		Uri mContentUri;
		String mSelection;
		String[] mSelectionArgs;

		Selection(Uri uri, String selection, String[] selectionArgs) {
			int match = sUriMatcher.match(uri);
			switch (match) {
				case ISSUES:
				case ISSUE_ID:
					mTable = IssueData.TABLE;
					mContentUri = IssueData.CONTENT_URI;
					break;
				case SUBSCRIPTIONS:
				case SUBSCRIPTION_ID:
					mTable = SubscriptionData.TABLE;
					mContentUri = SubscriptionData.CONTENT_URI;
					break;
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}
			mSelection = selection;
			mSelectionArgs = selectionArgs;
			if (match == ISSUE_ID || match == SUBSCRIPTION_ID) {
				mSelection = TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
				int count = (selectionArgs == null) ? 0 : selectionArgs.length;
				mSelectionArgs = new String[count + 1];
				mSelectionArgs[0] = uri.getLastPathSegment();
				if (count > 0) {
					System.arraycopy(selectionArgs, 0, mSelectionArgs, 1, count);
				}
			}
		}
	}
}
