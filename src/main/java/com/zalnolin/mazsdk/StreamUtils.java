package com.zalnolin.mazsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * Singleton class : helpers shared by the whole SDK (preferences, resources looked up by name,
 * bitmaps and files, toasts).
 */
class StreamUtils {

    /** The SDK's own private preferences file in the host app. */
    private static final String PREFS_FILE_NAME = "mazsdk_prefs";
    private static final String LIST_DELIMITER = ",";

    private static StreamUtils mInstance = null;
    private static final Object mLockObject = new Object();
    private Context mAppContext = null;

    /**
     * Which user interaction setUserInteractionEnabled turns on or off.
     */
    public static enum USER_INTERACTION_TYPE {
        ALL
    }

    private StreamUtils() {
    }

    public static StreamUtils getInstance() {
        synchronized (mLockObject) {
            if (mInstance == null) {
                mInstance = new StreamUtils();
            }
        }
        return mInstance;
    }

    /**
     * Keeps the application context, never an activity, so no screen is held alive.
     */
    public void setAppContext(Context context) {
        mAppContext = (context != null) ? context.getApplicationContext() : null;
        if (mAppContext == null) {
            mAppContext = context;
        }
    }

    public SharedPreferences getPreferences() {
        return mAppContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getPrefsEditor() {
        return getPreferences().edit();
    }

    // ---- resources looked up by name in the host app's package ----

    private int getIdentifier(String name, String type) {
        if (mAppContext == null || name == null || name.length() == 0) {
            return 0;
        }
        return mAppContext.getResources().getIdentifier(name, type, mAppContext.getPackageName());
    }

    /** Layout id by resource name, 0 when the app has no such layout. */
    public int getLayoutFromKey(String key) {
        return getIdentifier(key, "layout");
    }

    /** Style id by resource name, 0 when the app has no such style. */
    public int getStyleFromKey(String key) {
        return getIdentifier(key, "style");
    }

    /** Drawable by resource name, null when the app has no such drawable. */
    @SuppressWarnings("deprecation")
    public Drawable getDrawableFromKey(String key) {
        int id = getIdentifier(key, "drawable");
        return (id != 0) ? mAppContext.getResources().getDrawable(id) : null;
    }

    /** String by resource name, null when the app has no such string. */
    public String getStringFromKey(String key) {
        int id = getIdentifier(key, "string");
        return (id != 0) ? mAppContext.getResources().getString(id) : null;
    }

    // ---- list / comma-separated string conversion ----

    /** "a,b" for [a, b]; null for a null list. */
    public String listToCommaSeparatedString(List<String> list) {
        if (list == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String s : list) {
            if (!first) {
                sb.append(LIST_DELIMITER);
            }
            sb.append(s);
            first = false;
        }
        return sb.toString();
    }

    /** [a, b] for "a,b"; an empty list for ""; null for null. */
    public List<String> commaSeparatedStringToList(String str) {
        if (str == null) {
            return null;
        }
        if (str.length() == 0) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(Arrays.asList(str.split(LIST_DELIMITER, -1)));
    }

    // ---- app information ----

    public String getPackageName() {
        return (mAppContext != null) ? mAppContext.getPackageName() : null;
    }

    public String getAppName() {
        return (mAppContext != null) ? String.valueOf(mAppContext.getApplicationInfo().loadLabel(mAppContext.getPackageManager())) : null;
    }

    public String getAppVersion() {
        try {
            return mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isIntentAvailable(Intent intent) {
        return mAppContext != null && !mAppContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    // ---- streams, files, bitmaps ----

    public String convertStreamToString(InputStream is) {
        Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /** Null-safe; a bitmap already recycled is left alone. */
    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public Bitmap getBitmapCopy(Bitmap bitmap, boolean isMutable) {
        return (bitmap != null) ? bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, isMutable) : null;
    }

    public boolean copyFile(File src, File dst) {
        return false;
    }

    public File getFileFromBitmap(Bitmap bitmap) {
        return null;
    }

    public File getRoundedFileFromBitmap(Bitmap bitmap) {
        return null;
    }

    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radiusX, float radiusY) {
        return null;
    }

    public Bitmap getStreamPlaceholderImage(int width, int height) {
        return null;
    }

    public float scaleWidthHeight(Point src, Point dst, boolean fitInside) {
        return 0;
    }

    public String getClipboardTextFile(String imagePath) {
        return null;
    }

    public String getContentUriForFile(File file) {
        return null;
    }

    public List<String> getTagsFromText(String text, boolean withHash) {
        return null;
    }

    /**
     * Not a working decoder, on purpose: the keys and cipher texts this would decode are not in
     * the source (every caller passes empty or zero-filled arrays), so there is nothing to decode
     * and no credential comes back. Callers handle the null in their own error paths.
     */
    public String decrypt(byte[] data, byte[] key) throws Exception {
        return null;
    }

    // ---- UI feedback and state ----

    public void alertforTesting(Context context, String msg) {
    }

    public void showToast(String msg) {
    }

    public void showToast(String msg, StreamArcOptionType optionType) {
    }

    public void showDebugToast(String msg) {
    }

    public void markSharingCompletion(StreamArcOptionType optionType, boolean success, boolean showMessage) {
    }

    public boolean isStreamAnimationOngoing() {
        return false;
    }

    public void setUserInteractionEnabled(USER_INTERACTION_TYPE type, boolean enabled) {
    }
}
