package com.zalnolin.mazsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton class : helpers shared by the whole SDK (preferences, resources looked up by name,
 * bitmaps and files, toasts).
 */
class StreamUtils {

    /** The SDK's own private preferences file in the host app. */
    private static final String PREFS_FILE_NAME = "mazsdk_prefs";
    private static final String LIST_DELIMITER = ",";
    private static final String LOG_TAG = "StreamUtils";
    private static final int CLIP_JPEG_QUALITY = 90;
    private static final float CLIP_CORNER_RADIUS_RATIO = 0.05f;
    private static final int PLACEHOLDER_COLOR = 0xFFDDDDDD;
    private static final Pattern HASHTAG_PATTERN = Pattern.compile("#(\\w+)");

    private static StreamUtils mInstance = null;
    private static final Object mLockObject = new Object();
    private Context mAppContext = null;
    private volatile boolean mStreamAnimationOngoing = false;

    /**
     * Which user interaction setUserInteractionEnabled turns on or off.
     */
    public static enum USER_INTERACTION_TYPE {
        ALL
    }

    private StreamUtils() {
    }

    public static StreamUtils getInstance() {
        // Creation happens under the lock, so concurrent first calls share one instance.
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
        // getApplicationContext can return null for some contexts; the given context is kept then.
        mAppContext = (context != null) ? context.getApplicationContext() : null;
        if (mAppContext == null) {
            mAppContext = context;
        }
    }

    public SharedPreferences getPreferences() {
        // setAppContext must have run first, or this throws on the null context.
        return mAppContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getPrefsEditor() {
        return getPreferences().edit();
    }

    // ---- resources looked up by name in the host app's package ----

    private int getIdentifier(String name, String type) {
        // 0 is never a valid resource id, so callers test for 0.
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
                // The delimiter goes only between items, so [a] gives "a" and an empty list gives
                // "". A null item is written as "null".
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
        // The limit of -1 keeps trailing empty items, so "a,," gives [a, "", ""] and a list with
        // empty items keeps its size on the way back. An item that itself holds a comma comes back
        // as two items.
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
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which is what
        // startActivity needs.
        return mAppContext != null && !mAppContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    // ---- streams, files, bitmaps ----

    public String convertStreamToString(InputStream is) {
        // The "\A" delimiter matches only at the start of input, so the whole stream is one token.
        // An empty stream gives "". The stream is read to the end but not closed here.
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
        // getConfig can be null for some bitmaps, so ARGB_8888 is used then.
        return (bitmap != null) ? bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, isMutable) : null;
    }

    /** Copies src to dst (dst is replaced); true when the whole file was copied. */
    public boolean copyFile(File src, File dst) {
        if (src == null || dst == null || !src.isFile()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // True is returned only after the read loop reaches end of file.
            return true;
        } catch (IOException e) {
            CommonLogger.logError(LOG_TAG, "copyFile failed " + e.getMessage());
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The folder in the app's private storage that holds the clip files. */
    private File getClipsDir() {
        File dir = new File(mAppContext.getFilesDir(), ClipsContentProvider.CLIP_FILES_PATH);
        // The mkdirs result is not checked; if the folder is missing, opening the file throws and
        // the caller gets null.
        dir.mkdirs();
        return dir;
    }

    /** Writes the bitmap as a JPEG clip file into app storage; null when it cannot be written. */
    private File writeClipFile(Bitmap bitmap, String suffix) {
        if (bitmap == null || mAppContext == null) {
            return null;
        }
        // The name comes from the current millisecond plus the suffix, so two writes with the same
        // suffix in the same millisecond go to the same file and the later one replaces the
        // earlier.
        File file = new File(getClipsDir(), "clip_" + System.currentTimeMillis() + suffix + ClipMetaData.CLIP_FILE_EXTENSION);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(ClipMetaData.CLIP_BITMAP_COMPRESS_FORMAT, CLIP_JPEG_QUALITY, out)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            CommonLogger.logError(LOG_TAG, "clip file not written " + e.getMessage());
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /** The clip as a JPEG file in app storage. */
    public File getFileFromBitmap(Bitmap bitmap) {
        return writeClipFile(bitmap, "");
    }

    /**
     * The clip with rounded corners as a JPEG file in app storage; JPEG has no transparency, so
     * the corners are white.
     */
    public File getRoundedFileFromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The radius follows the shorter side; a 400x300 bitmap gives 300 * 0.05 = 15 px.
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) * CLIP_CORNER_RADIUS_RATIO;
        Bitmap rounded = getRoundedCornerBitmap(bitmap, radius, radius);
        if (rounded == null) {
            return null;
        }
        // The white fill must come before the rounded bitmap is drawn, so the transparent corners
        // land on white before JPEG drops alpha.
        Bitmap opaque = Bitmap.createBitmap(rounded.getWidth(), rounded.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(opaque);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(rounded, 0, 0, null);
        // Only the intermediate bitmaps are recycled; the caller's bitmap stays the caller's.
        recycleBitmap(rounded);
        File file = writeClipFile(opaque, "_rounded");
        recycleBitmap(opaque);
        return file;
    }

    /** A copy of the bitmap whose corners outside the given radii are transparent. */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radiusX, float radiusY) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rounded rectangle is drawn first as a mask. SRC_IN then keeps the bitmap's pixels
        // only where the mask is opaque, so swapping these two draws would lose the rounding.
        canvas.drawRoundRect(rect, radiusX, radiusY, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /** A plain grey image shown while a clip's image is not loaded. */
    public Bitmap getStreamPlaceholderImage(int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap placeholder = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The alpha byte is FF, so the placeholder is fully opaque.
        placeholder.eraseColor(PLACEHOLDER_COLOR);
        return placeholder;
    }

    /**
     * The factor that scales dst to fit inside src (fitInside) or to cover it; for example src
     * 200x100 and dst 400x400 give 0.25 inside and 0.5 covering. 1 when a size is empty.
     */
    public float scaleWidthHeight(Point src, Point dst, boolean fitInside) {
        // Only dst is checked because it is the divisor; a zero src side gives a factor of 0.
        if (src == null || dst == null || dst.x <= 0 || dst.y <= 0) {
            return 1f;
        }
        float scaleX = (float) src.x / dst.x;
        float scaleY = (float) src.y / dst.y;
        return fitInside ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
    }

    /** The text file beside an image for the clipboard: the same path ending in .txt. */
    public String getClipboardTextFile(String imagePath) {
        if (imagePath == null) {
            return null;
        }
        int dot = imagePath.lastIndexOf('.');
        int slash = imagePath.lastIndexOf(File.separatorChar);
        // The dot counts only when it follows the last separator, so "/a.b/c" gives "/a.b/c.txt"
        // and "/x/img.jpg" gives "/x/img.txt".
        String base = (dot > slash) ? imagePath.substring(0, dot) : imagePath;
        return base + ".txt";
    }

    /** A content URI on the SDK's clips provider for a clip file (by name). */
    public String getContentUriForFile(File file) {
        if (file == null || mAppContext == null) {
            return null;
        }
        // The file name is URI-encoded so spaces and reserved characters survive. The authority is
        // the package name plus the provider's suffix.
        return "content://" + mAppContext.getPackageName() + ClipsContentProvider.AUTHORITY_SUFFIX + "/" + ClipsContentProvider.CLIP_FILES_PATH + "/" + Uri.encode(file.getName());
    }

    /**
     * The #hashtags in the text, in order and without repeats; withHash keeps the leading '#'.
     * For example "a #b c #d" gives [b, d].
     */
    public List<String> getTagsFromText(String text, boolean withHash) {
        List<String> tags = new ArrayList<String>();
        if (text == null) {
            return tags;
        }
        Matcher matcher = HASHTAG_PATTERN.matcher(text);
        while (matcher.find()) {
            // group() includes the '#', group(1) does not. \w here matches only ASCII letters,
            // digits and '_', so "#café" gives "caf".
            String tag = withHash ? matcher.group() : matcher.group(1);
            // The first occurrence of a tag fixes its position; later repeats are skipped.
            if (!tags.contains(tag)) {
                tags.add(tag);
            }
        }
        return tags;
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

    /**
     * Reports an SDK misuse: logged always, and shown as an alert to the developer when the app
     * runs on staging and an activity is given.
     */
    public void alertforTesting(Context context, String msg) {
        CommonLogger.logError(LOG_TAG, msg);
        // A dialog on a finishing activity has no window to attach to, so it is skipped then.
        if (StreamSDK.isAppOnStaging() && context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /** Shows a toast on the main thread; a null or empty message shows nothing. */
    public void showToast(final String msg) {
        // Checked before posting so nothing is queued for an empty message.
        if (msg == null || msg.length() == 0 || mAppContext == null) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The application context lets the toast outlive the activity that asked for it.
                Toast.makeText(mAppContext, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** A toast about the given sharing option. */
    public void showToast(String msg, StreamArcOptionType optionType) {
        CommonLogger.logInfo(LOG_TAG, optionType + ": " + msg);
        showToast(msg);
    }

    /** A toast for errors the SDK cannot recover from (such as a failed network sign-in). */
    public void showDebugToast(String msg) {
        CommonLogger.logDebug(LOG_TAG, msg);
        showToast(msg);
    }

    private void runOnMainThread(Runnable r) {
        // On the main thread the runnable runs before this returns. Otherwise it is posted and
        // runs later, so callers cannot assume it has run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * A sharing option has ended: StreamUI closes the clip and its arc and, when showMessage is
     * set, shows the option's success message or the failure message.
     */
    public void markSharingCompletion(final StreamArcOptionType optionType, final boolean showMessage, final boolean errorRaised) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                StreamUI.getInstance(null).markSharingCompletion(optionType, showMessage, errorRaised);
            }
        });
    }

    /** True while the clip is being animated onto or off the screen. */
    public boolean isStreamAnimationOngoing() {
        return mStreamAnimationOngoing;
    }

    /**
     * The field is volatile, so a value set on one thread is seen on the others.
     */
    void setStreamAnimationOngoing(boolean ongoing) {
        mStreamAnimationOngoing = ongoing;
    }

    /**
     * Lets the host activity's window receive touches again (enabled) or not; the SDK turns them
     * off while one of its full-screen dialogs runs.
     */
    public void setUserInteractionEnabled(USER_INTERACTION_TYPE type, boolean enabled) {
        Activity activity = StreamUI.getInstance(null).getActivity();
        // Any type other than ALL is ignored.
        if (activity == null || type != USER_INTERACTION_TYPE.ALL) {
            return;
        }
        if (enabled) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            // With FLAG_NOT_TOUCHABLE the window gets no touch events, so the activity stays
            // unresponsive until this is called with enabled set.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
