package com.zalnolin.mazsdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Local store of the stream clips, one table a StreamType. Rows are written from
 * ClipFeedData.toContentValues and read back with the static readers below.
 */
public class ClipsContentProvider extends ContentProvider {

    /**
     * Sets the provider authority from the host app; called by StreamSDK.init after the app
     * context is known.
     */
    public static void initAuthority() {
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Readers for the columns every stream type has.
     */
    public static class BaseClipData {

        /** Column clip_id (the feed's _id). */
        public static String getSharedId(Cursor c) {
            return null;
        }

        public static long getAppId(Cursor c) {
            return 0;
        }

        public static String getPackageName(Cursor c) {
            return null;
        }

        public static String getBrand(Cursor c) {
            return null;
        }

        public static String getBrandDisplayName(Cursor c) {
            return null;
        }

        public static float getRectLeft(Cursor c) {
            return 0;
        }

        public static float getRectTop(Cursor c) {
            return 0;
        }

        public static float getRectWidth(Cursor c) {
            return 0;
        }

        public static float getRectHeight(Cursor c) {
            return 0;
        }

        public static String getS3Path(Cursor c) {
            return null;
        }

        public static String getSourceUrl(Cursor c) {
            return null;
        }

        public static String getUpdatedAt(Cursor c) {
            return null;
        }

        public static String getS3Url(Cursor c) {
            return null;
        }

        public static String getLandingPage(Cursor c) {
            return null;
        }

        /** Comma-separated list. */
        public static String getSharedList(Cursor c) {
            return null;
        }

        /** Column c_id. */
        public static String getClipId(Cursor c) {
            return null;
        }
    }

    /**
     * Readers for the extra columns of StreamType.BRAND rows.
     */
    public static class BrandClipData {

        public static String getAccess(Cursor c) {
            return null;
        }

        public static String getDomain(Cursor c) {
            return null;
        }

        public static int getReclipCount(Cursor c) {
            return 0;
        }

        /** Comma-separated list. */
        public static String getUsers(Cursor c) {
            return null;
        }

        /** Comma-separated list. */
        public static String getHashtags(Cursor c) {
            return null;
        }
    }

    /**
     * Readers for the extra columns of StreamType.BRAND_USER rows.
     */
    public static class BrandUserClipData {

        /** Column order1. */
        public static String getOrder(Cursor c) {
            return null;
        }

        /** JSON of the clip's share list. */
        public static String getData(Cursor c) {
            return null;
        }
    }
}
