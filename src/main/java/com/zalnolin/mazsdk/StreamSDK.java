package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * <p>
 * mazsdk is a client API that provide access to the stream -share functionality.
 * User can integrate this SDK into the app and will be able share clip to the
 * stream with multiple sharings option and view stream content also. Public api
 * of this and another classes in this package will use for client side.
 * <p>
 *
 */
public final class StreamSDK {

    private final static String LOG_TAG = "StreamSDK";
    private static StreamUI mStreamUI = null;
    private static boolean mAppOnStaging = false;
    private static boolean mHasTransparentActivity = false;
    private static boolean mSDKInitialized = false;
    private static boolean mIsStreamClipShowing = false;
    /**
     * Held weakly so the SDK does not keep a finished activity alive; a collected activity counts
     * as a new one.
     */
    private static WeakReference<Activity> mCurrentActivity = null;

    public static void onActivityResumed(Activity activity) {
        initStreamUI(activity);
        mStreamUI.onResume();
    }

    /**
     * Passes the activity's results on to the sdk (a sharing option started another app for a
     * result, such as Pinterest).
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        initStreamUI(activity);
        mStreamUI.onActivityResult(requestCode, resultCode, data);
    }

    public static void onActivityPaused(Activity activity) {
        // With a transparent host activity, the paused activity's decor view is recorded,
        // presumably so content visible beneath is still available to StreamData.
        if (mHasTransparentActivity)
            StreamData.getInstance().appendView(activity.getWindow().getDecorView());
    }

    // Passes the activity's MotionEvent on to the sdk
    public static boolean onDispatchTouchEvent(Activity activity, MotionEvent ev) {
        initStreamUI(activity);
        // mStreamUI is non-null here only because initStreamUI has run at least once for an
        // activity.
        return mStreamUI.onDispatchTouchEvent(ev);
    }

    /**
     * StreamUI is rebuilt only when the activity has changed and no clip is being shown; this
     * keeps an open clip attached to its original activity.
     */
    private static void initStreamUI(Activity activity) {
        if (!isStreamClipShowing()
                && (mCurrentActivity==null || mCurrentActivity.get()==null || mCurrentActivity.get()!=activity)) {
            mCurrentActivity = new WeakReference<Activity>(activity);
            // The old singleton must be destroyed first, or getInstance would return the instance
            // bound to the previous activity.
            StreamUI.destoryInstance();
            mStreamUI = StreamUI.getInstance(activity);
        }
    }

    /**
     * Show stream activity is used to display the clips shared to the stream.
     *
     * @param activity
     */
    public static void showStreamView(Activity activity) {
        Intent intent = new Intent(activity, StreamActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Show stream help activity is used to display usage information about
     * stream.
     *
     * @param activity
     */
    public static void showStreamHelp(Activity activity) {
        Intent intent = new Intent(activity, StreamHelpActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Create a clip from the current screen with a given clip coordinates.
     *
     * @param activity
     * @param clipRect The rectangle within which the clip is created. Its
     *                 top-left and bottom-right corners are passed on as two
     *                 MotionEvent.PointerCoords objects; null passes no coordinates.
     * @return true, when successfully to produce clip else false
     */
    public static boolean createClip(final Activity activity, Rect clipRect) {
        boolean returnValue = true;

        initStreamUI(activity);

        // The activity is checked only after initStreamUI has already received it.
        if (mStreamUI == null || activity == null) {
            String errorMsg = (activity == null) ? "passed activity null"
                    : "your activity should call StreamSDK activity methods";

            StreamUtils.getInstance().alertforTesting(activity, "StreamSDK::startStreamSharing " + errorMsg);

            CommonLogger.logError(LOG_TAG, "startStreamSharing " + errorMsg);

            returnValue = false;
        } else {
            // Corner 0 is top-left and corner 1 is bottom-right; for example, Rect(10,20,110,220)
            // gives (10,20) and (110,220).
            MotionEvent.PointerCoords[] pCoords = null;
            if (clipRect != null) {
                pCoords = new MotionEvent.PointerCoords[2];

                pCoords[0] = new MotionEvent.PointerCoords();
                pCoords[0].x = clipRect.left;
                pCoords[0].y = clipRect.top;

                pCoords[1] = new MotionEvent.PointerCoords();
                pCoords[1].x = clipRect.right;
                pCoords[1].y = clipRect.bottom;
            }

            mStreamUI.showMAZActivity(pCoords, true);
        }

        return returnValue;
    }

    public static class Configuration {
        private Context mContext = null;
        private boolean mLogging = false;
        private String mBrand;
        private String mBrandName;
        private List<String> mDefaultHashTags;
        private String mDefaultSourceUrl;
        private String mAPIKey;
        private int mBrandIconResourceId;
        /**
         * Sets a static SDK-wide flag, so it affects every Configuration, not only this instance.
         */
        public void setAppOnStaging() {
            mAppOnStaging = true;
        }
        public Configuration(ConfigurationBuilder builder) {
            this.mContext = builder.mContext;
            this.mLogging = builder.mLogging;
            this.mBrand = builder.mBrand;
            this.mBrandName = builder.mBrandName;
            this.mDefaultHashTags = builder.mDefaultHashTags;
            this.mDefaultSourceUrl = builder.mDefaultSourceUrl;
            this.mAPIKey = builder.mAPIKey;
            this.mBrandIconResourceId = builder.mBrandIconResourceId;
        }
    }

    // Class Builder for creating the StreamSDK.Configuration object
    public static class ConfigurationBuilder {
        private Context mContext = null;
        private boolean mLogging = false;

        // Mandatory Configuration Parameters
        private String mAPIKey;

        // Mandatory Configuration Parameters
        private String mBrand;

        // Optional Configuration Parameters
        private String mBrandName;

        private List<String> mDefaultHashTags;
        private String mDefaultSourceUrl;
        /**
         * -1 means unset; build() rejects it, so callers must supply a real resource id.
         */
        private int mBrandIconResourceId = -1;

        public ConfigurationBuilder(Context c) {
            this.mContext = c;
        }

        public ConfigurationBuilder enableLogs() {
            mLogging = true;
            return this;
        }

        public ConfigurationBuilder setAPIKey(String apiKey) {
            this.mAPIKey = apiKey;
            return this;
        }

        public ConfigurationBuilder setBrand(String brand) {
            this.mBrand = brand;
            return this;
        }

        public ConfigurationBuilder setBrandName(String brandName) {
            this.mBrandName = brandName;
            return this;
        }

        public ConfigurationBuilder setBrandIconResourceId(int brandIconResourceId) {
            this.mBrandIconResourceId = brandIconResourceId;
            return this;
        }

        public ConfigurationBuilder setDefaultSourceURL(String defaultUrl) {
            this.mDefaultSourceUrl = defaultUrl;
            return this;
        }

        public ConfigurationBuilder setDefaultSuggestedHashtags(List<String> defaultHashTagList) {
            this.mDefaultHashTags = defaultHashTagList;
            return this;
        }

        public ConfigurationBuilder setAppHasTransparentActivity() {
            // Writes the static SDK flag straight away, before build() or init() run, and it is
            // never cleared.
            StreamSDK.mHasTransparentActivity = true;
            return this;
        }

        public Configuration build() {
            if (mAPIKey == null
                    || mBrand == null
                    || mBrandIconResourceId == -1) {
                throw new IllegalArgumentException("StreamSDK: API key, Brand, Brand Resource Icon cannot be null");
            }

            if (mBrandName == null) {
                // When no display name is given, the brand doubles as the name.
                mBrandName = mBrand;
            }

            return new Configuration(this);
        }
    }

    /**
     * initialize your brand with the initialization parameter. It is done
     * only once; later calls are ignored. A null config throws an
     * IllegalArgumentException.
     *
     * @param config all the details information about the client app/brand
     */
    public static void init(Configuration config) {
        // Only the first init takes effect; a later config, even one with different values, is
        // silently ignored.
        if (!mSDKInitialized) {
            if (config == null)
                throw new IllegalArgumentException("StreamSDK: param config cannot be null");

            CommonLogger.setLoggingEnabled(config.mLogging);

            StreamUtils.getInstance().setAppContext(config.mContext);
            // Setup order matters: the app context has to be set before the provider authority and
            // preferences are touched.
            ClipsContentProvider.initAuthority();

            String hashTags = null;
            if (config.mDefaultHashTags != null) {
                String delimiter = ",";
                // The capacity is an exact presize. For ["a","bb"], it is 1*2 + 1 + 2 = 5 for
                // ",a,bb".
                int stringsConcatenateSize = delimiter.length() * config.mDefaultHashTags.size();
                for (String s : config.mDefaultHashTags)
                    stringsConcatenateSize += s.length();

                StringBuilder sb = new StringBuilder(stringsConcatenateSize);
                for (String s : config.mDefaultHashTags)
                    sb.append(delimiter).append(s);

                // Strips the leading delimiter, so ["a","bb"] is stored as "a,bb". An empty list
                // gives "".
                hashTags = (sb.length() == 0) ? "" : sb.substring(delimiter.length());
            }

            SharedPreferences.Editor pref = StreamUtils.getInstance().getPrefsEditor();
            pref.putString(PrefsCommons.PREF_STREAM_BRAND, config.mBrand);
            pref.putString(PrefsCommons.PREF_STREAM_BRAND_NAME, config.mBrandName);
            pref.putString(PrefsCommons.PREF_STREAM_HASHTAGS, hashTags);
            pref.putString(PrefsCommons.PREF_STREAM_DEFAULTSOURCEURL, config.mDefaultSourceUrl);
            pref.putString(PrefsCommons.PREF_STREAM_APIKEY, config.mAPIKey);
            pref.putInt(PrefsCommons.PREF_STREAM_BRANDICON_RSRC_ID, config.mBrandIconResourceId);
            // commit() writes synchronously, so the values are on disk before the network calls
            // below read them.
            pref.commit();

            StreamData.getInstance().setAppContext(config.mContext);
            RestHelper.getInstance().setAppContext(config.mContext);

            // Initialize image loader
            ImageLoaderConfiguration.Builder configBuilder =
                    (new ImageLoaderConfiguration.Builder(config.mContext))
                            .tasksProcessingOrder(QueueProcessingType.LIFO)
                            .discCacheSize(20 * 1024 * 1024)
                            .denyCacheImageMultipleSizesInMemory();
            if (CommonLogger.getLoggingEnabled()) {
                configBuilder = configBuilder.writeDebugLogs();
            }

            ImageLoaderConfiguration imageLoaderConfig = configBuilder.build();
            ImageLoader.getInstance().init(imageLoaderConfig);

            // The flag is set only after all setup succeeds, so an exception during setup lets a
            // later init try again.
            mSDKInitialized = true;

            RestHelper.getInstance().logFirstDeviceUse();
        }
    }

    /**
     * Show stream setting activity is used to display the user preferences.
     *
     * @param context Current context window
     */
    public static void showStreamSettings(Context context) {
        Intent intent = new Intent(context, StreamPrefsActivity.class);
        context.startActivity(intent);
    }

    static boolean isSDKInitialized() {
        return mSDKInitialized;
    }

    static boolean isAppOnStaging() {
        return mAppOnStaging;
    }

    public static Activity getClientActivity() {
        // This throws NullPointerException if called before any activity has been registered, and
        // it returns null once the activity has been collected.
        return mCurrentActivity.get();
    }

    public static boolean isStreamClipShowing() {
        return mIsStreamClipShowing;
    }

    public static void setStreamClipShowing(boolean value) {
        mIsStreamClipShowing = value;
    }
}
