/*
 * Stores the Stream clips in two SQLite tables, one for StreamType.BRAND and one for every other
 * stream type, and serves clip files read-only. The authority comes from the host's package name,
 * and setAuthority builds the UriMatcher that every method checks first; the table methods resolve
 * their table through getTable. Each write notifies observers of its uri, and query registers its
 * cursor for those notices. The static reader classes take columns from a cursor by name and give
 * null or 0 when a column is not in the cursor.
 */
package com.zalnolin.mazsdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Local store of the stream clips, one table a StreamType. Rows are written from
 * ClipFeedData.toContentValues and read back with the static readers below.
 */
public class ClipsContentProvider extends ContentProvider {

    private static final String DATABASE_NAME = "mazsdk_clips.db";
    /**
     * Raising this version makes onUpgrade drop both tables, so every stored clip is lost.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * These names are also the uri path segments that setAuthority matches and getContentUri
     * builds, so renaming one changes both.
     */
    static final String TABLE_BRAND = "brand_clips";
    static final String TABLE_BRAND_USER = "brand_user_clips";

    private static final int MATCH_BRAND = 1;
    private static final int MATCH_BRAND_USER = 2;
    /**
     * Only getType and openFile accept this code; getTable rejects it, so clip file uris can't be
     * queried or written.
     */
    private static final int MATCH_CLIP_FILE = 3;

    /** The folder of clip files (StreamUtils writes them there and names them by this uri path). */
    static final String CLIP_FILES_PATH = "mazsdk_clips";
    /** Follows the host's package name in the authority. */
    static final String AUTHORITY_SUFFIX = ".mazsdk.clips";

    /**
     * clip_id is UNIQUE, so an insert under CONFLICT_REPLACE with a stored clip_id deletes the old
     * row and adds a new one with a higher AUTOINCREMENT _id. That row then sorts last under the
     * default "_id ASC" order.
     */
    private static final String BASE_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "clip_id TEXT UNIQUE, p_name TEXT, app_id INTEGER, brand TEXT, brand_dis TEXT, "
            + "rect_left REAL, rect_top REAL, rect_width REAL, rect_height REAL, s3_path TEXT, "
            + "source_url TEXT, updated_at TEXT, s3_url TEXT, landing_page TEXT, shared_list TEXT, c_id TEXT";

    /**
     * Static so that getContentUri works without a provider instance; it must be set by
     * initAuthority or onCreate before getContentUri is called.
     */
    private static String mAuthority = null;
    private static UriMatcher mUriMatcher = null;

    private DatabaseHelper mDbHelper = null;

    /**
     * Sets the provider authority from the host app; called by StreamSDK.init after the app
     * context is known.
     */
    public static void initAuthority() {
        // A null package name leaves the authority as it was, and onCreate falls back to the
        // context's package name.
        String packageName = StreamUtils.getInstance().getPackageName();
        if (packageName != null) {
            setAuthority(packageName + AUTHORITY_SUFFIX);
        }
    }

    private static synchronized void setAuthority(String authority) {
        mAuthority = authority;
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority, TABLE_BRAND, MATCH_BRAND);
        mUriMatcher.addURI(authority, TABLE_BRAND_USER, MATCH_BRAND_USER);
        mUriMatcher.addURI(authority, CLIP_FILES_PATH + "/*", MATCH_CLIP_FILE);
    }

    /**
     * The content uri of a stream's table, e.g. content://<package>.mazsdk.clips/brand_clips.
     */
    static Uri getContentUri(StreamType streamType) {
        // Any value other than BRAND, null included, maps to the user-clips table.
        String table = (streamType == StreamType.BRAND) ? TABLE_BRAND : TABLE_BRAND_USER;
        return Uri.parse("content://" + mAuthority + "/" + table);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // The provider can be created before initAuthority runs; an authority that is already set
        // is kept.
        if (mAuthority == null) {
            setAuthority(context.getPackageName() + AUTHORITY_SUFFIX);
        }
        // SQLiteOpenHelper opens the database lazily, so the tables are created on the first
        // getReadableDatabase or getWritableDatabase call.
        mDbHelper = new DatabaseHelper(context);
        return true;
    }

    private String getTable(Uri uri) {
        // Only the bare table uris match. Row uris such as .../brand_clips/5, which insert
        // returns, throw here.
        switch (mUriMatcher.match(uri)) {
            case MATCH_BRAND:
                return TABLE_BRAND;
            case MATCH_BRAND_USER:
                return TABLE_BRAND_USER;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = db.query(getTable(uri), projection, selection, selectionArgs, null, null,
                (sortOrder != null) ? sortOrder : "_id ASC");
        // Ties this cursor to the uri that insert, bulkInsert, delete and update notify, so
        // loaders re-query after those writes.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        if (mUriMatcher.match(uri) == MATCH_CLIP_FILE) {
            // A last segment ending in ".txt" is reported as plain text; any other clip file gets
            // the clip MIME type.
            return uri.getLastPathSegment().endsWith(".txt") ? "text/plain" : ClipMetaData.CLIP_FILE_MIME_TYPE;
        }
        // For example, vnd.android.cursor.dir/vnd.mazsdk.brand_clips; unmatched uris throw through
        // getTable.
        return "vnd.android.cursor.dir/vnd.mazsdk." + getTable(uri);
    }

    /**
     * A clip file (StreamUtils.getContentUriForFile), read-only, for the apps a clip is shared to.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is not checked; a matching file is always opened read-only.
        if (mUriMatcher.match(uri) != MATCH_CLIP_FILE) {
            throw new FileNotFoundException(uri.toString());
        }
        // Only the last path segment is used, resolved inside files/mazsdk_clips.
        // ParcelFileDescriptor.open throws FileNotFoundException when no such file exists.
        File file = new File(new File(getContext().getFilesDir(), CLIP_FILES_PATH), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * A row with a clip_id already stored replaces it.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long rowId = db.insertWithOnConflict(getTable(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict returns -1 on failure; observers are then not notified.
        if (rowId < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(rowId));
    }

    /**
     * Inserts all rows in one transaction and notifies once.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = getTable(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = 0;
        // All rows commit together. A row whose insert returns -1 is only left out of the count;
        // it does not abort the rest.
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                if (db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE) >= 0) {
                    count++;
                }
            }
            // If an insert throws, endTransaction runs without this mark, so the whole batch rolls
            // back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notifies once even for an empty array, which returns 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // A null selection deletes every row; storeFeedCallback clears a stream that way before
        // its bulkInsert.
        int count = db.delete(getTable(uri), selection, selectionArgs);
        // Notifies even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = db.update(getTable(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Brand rows add access, domain, reclip, users and hashtags to the shared columns.
            db.execSQL("CREATE TABLE " + TABLE_BRAND + " (" + BASE_COLUMNS
                    + ", access TEXT, domain TEXT, reclip INTEGER, users TEXT, hashtags TEXT)");
            // User-clip rows add order1 and data instead.
            db.execSQL("CREATE TABLE " + TABLE_BRAND_USER + " (" + BASE_COLUMNS
                    + ", order1 TEXT, data TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No data is migrated: both tables are dropped and recreated empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_BRAND);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_BRAND_USER);
            onCreate(db);
        }
    }

    private static String getString(Cursor c, String column) {
        // getColumnIndex gives -1 when the query's projection left the column out; that case and a
        // SQL NULL both read as null.
        int index = c.getColumnIndex(column);
        return (index < 0 || c.isNull(index)) ? null : c.getString(index);
    }

    private static float getFloat(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        // Only a column missing from the cursor reads as 0; unlike getString, a null value is not
        // tested for.
        return (index < 0) ? 0 : c.getFloat(index);
    }

    /**
     * Readers for the columns every stream type has.
     */
    public static class BaseClipData {

        /** Column clip_id (the feed's _id). */
        public static String getSharedId(Cursor c) {
            return getString(c, "clip_id");
        }

        public static long getAppId(Cursor c) {
            int index = c.getColumnIndex("app_id");
            // A missing column reads as 0, the same way as getFloat.
            return (index < 0) ? 0 : c.getLong(index);
        }

        public static String getPackageName(Cursor c) {
            return getString(c, "p_name");
        }

        public static String getBrand(Cursor c) {
            return getString(c, "brand");
        }

        public static String getBrandDisplayName(Cursor c) {
            return getString(c, "brand_dis");
        }

        public static float getRectLeft(Cursor c) {
            return getFloat(c, "rect_left");
        }

        public static float getRectTop(Cursor c) {
            return getFloat(c, "rect_top");
        }

        public static float getRectWidth(Cursor c) {
            return getFloat(c, "rect_width");
        }

        public static float getRectHeight(Cursor c) {
            return getFloat(c, "rect_height");
        }

        public static String getS3Path(Cursor c) {
            return getString(c, "s3_path");
        }

        public static String getSourceUrl(Cursor c) {
            return getString(c, "source_url");
        }

        public static String getUpdatedAt(Cursor c) {
            return getString(c, "updated_at");
        }

        public static String getS3Url(Cursor c) {
            return getString(c, "s3_url");
        }

        public static String getLandingPage(Cursor c) {
            return getString(c, "landing_page");
        }

        /** Comma-separated list. */
        public static String getSharedList(Cursor c) {
            return getString(c, "shared_list");
        }

        /** Column c_id. */
        public static String getClipId(Cursor c) {
            return getString(c, "c_id");
        }
    }

    /**
     * Readers for the extra columns of StreamType.BRAND rows.
     */
    public static class BrandClipData {

        public static String getAccess(Cursor c) {
            return getString(c, "access");
        }

        public static String getDomain(Cursor c) {
            return getString(c, "domain");
        }

        public static int getReclipCount(Cursor c) {
            int index = c.getColumnIndex("reclip");
            // A missing column reads as 0.
            return (index < 0) ? 0 : c.getInt(index);
        }

        /** Comma-separated list. */
        public static String getUsers(Cursor c) {
            return getString(c, "users");
        }

        /** Comma-separated list. */
        public static String getHashtags(Cursor c) {
            return getString(c, "hashtags");
        }
    }

    /**
     * Readers for the extra columns of StreamType.BRAND_USER rows.
     */
    public static class BrandUserClipData {

        /** Column order1. */
        public static String getOrder(Cursor c) {
            return getString(c, "order1");
        }

        /** JSON of the clip's share list. */
        public static String getData(Cursor c) {
            return getString(c, "data");
        }
    }
}
