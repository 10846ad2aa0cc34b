package com.zalnolin.mazsdk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Singleton class : calls to the Stream REST service (RestService) for users, clips and usage
 * logs.
 */
class RestHelper {

    private static RestHelper mInstance = null;
    private static final Object mLockObject = new Object();
    private static final String LOG_TAG = "RestHelper";
    /** Set once the stand-in or real service has accepted the device (once per install). */
    private static final String PREF_FIRST_DEVICE_USE_LOGGED = "mazsdk_first_device_logged";
    private static final String PREF_FIRST_CLIP_USE_LOGGED = "mazsdk_first_clip_logged";
    private Context mAppContext = null;
    private RestService mRestService = null;

    private RestHelper() {
    }

    public static RestHelper getInstance() {
        synchronized (mLockObject) {
            if (mInstance == null) {
                mInstance = new RestHelper();
            }
        }
        return mInstance;
    }

    public void setAppContext(Context context) {
        mAppContext = context;
    }

    /**
     * The Retrofit service on the Stream API address (the server_stream_api_url setting), built on
     * first use.
     */
    synchronized RestService getRestService() {
        if (mRestService == null) {
            String endpoint = StreamUtils.getInstance().getStringFromKey("server_stream_api_url");
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpoint)
                    .setLogLevel(CommonLogger.getLoggingEnabled() ? RestAdapter.LogLevel.BASIC : RestAdapter.LogLevel.NONE)
                    .build();
            mRestService = restAdapter.create(RestService.class);
        }
        return mRestService;
    }

    /** A callback that only logs the outcome of a call nobody waits for. */
    private static <T> Callback<T> logCallback(final String call) {
        return new Callback<T>() {
            @Override
            public void success(T result, Response response) {
                CommonLogger.logInfo(LOG_TAG, call + " done");
            }

            @Override
            public void failure(RetrofitError error) {
                CommonLogger.logError(LOG_TAG, call + " failed " + error.getMessage());
            }
        };
    }

    private boolean getPrefFlag(String key) {
        return StreamUtils.getInstance().getPreferences().getBoolean(key, false);
    }

    private void setPrefFlag(String key) {
        StreamUtils.getInstance().getPrefsEditor().putBoolean(key, true).commit();
    }

    /**
     * Creates (or signs in) the stream user for a social network account.
     */
    public void createUser(String email, String userName, String imageUrl, String authToken,
                           StreamData.LoginNetworkType networkType, boolean isSocialLogin) {
    }

    public void twitterUserExists(String screenName, String accessToken, String profileImageUrl) {
    }

    /**
     * Registers this device with the Stream service, once per install: the flag is set only when
     * the service accepted it, so a failed call is tried again at the next start.
     */
    public void logFirstDeviceUse() {
        if (getPrefFlag(PREF_FIRST_DEVICE_USE_LOGGED)) {
            return;
        }
        Map<String, Object> device = new HashMap<String, Object>();
        device.put("uid", Analytics.getUniqueId());
        device.put("model", Build.MODEL);
        device.put("sys_version", "" + Build.VERSION.SDK_INT);
        device.put("app_version", StreamUtils.getInstance().getAppVersion());
        device.put("bundle_id", StreamUtils.getInstance().getPackageName());
        StreamData data = StreamData.getInstance();
        getRestService().logFirstDeviceUse(new RestService.FirstDeviceUse(data.getAPIKey(), data.getBrand(), device),
                new Callback<Map<Object, Object>>() {
                    @Override
                    public void success(Map<Object, Object> result, Response response) {
                        setPrefFlag(PREF_FIRST_DEVICE_USE_LOGGED);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        CommonLogger.logError(LOG_TAG, "logFirstDeviceUse failed " + error.getMessage());
                    }
                });
    }

    /**
     * Tells the Stream service that this device made its first clip (the device status), once per
     * install.
     */
    public void logFirstClipUse() {
        if (getPrefFlag(PREF_FIRST_CLIP_USE_LOGGED)) {
            return;
        }
        StreamData data = StreamData.getInstance();
        String uid = Analytics.getUniqueId();
        getRestService().logFirstStreamAccess(uid, new RestService.FirstAccess(data.getAPIKey(), data.getBrand(), uid, false, true),
                new Callback<Map<Object, Object>>() {
                    @Override
                    public void success(Map<Object, Object> result, Response response) {
                        setPrefFlag(PREF_FIRST_CLIP_USE_LOGGED);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        CommonLogger.logError(LOG_TAG, "logFirstClipUse failed " + error.getMessage());
                    }
                });
    }

    /** Posts one ended Stream session (Analytics.endSession). */
    public void logStreamSession(Map<String, Object> sessionData) {
        StreamData data = StreamData.getInstance();
        getRestService().logSession(new RestService.StreamSession(sessionData, data.getAPIKey(), data.getBrand()),
                RestHelper.<Map<Object, Object>>logCallback("logStreamSession"));
    }

    /**
     * Shares an existing clip again (restream) with the signed-in user's token. isNewClip tells
     * whether the clip was just made on this device; it is only logged.
     */
    public void reStream(String clipId, List<RestService.ShareData> shareList, boolean isNewClip) {
        StreamData data = StreamData.getInstance();
        CommonLogger.logInfo(LOG_TAG, "reStream " + clipId + " new clip: " + isNewClip);
        getRestService().reStream(clipId, new RestService.ReStream(shareList, data.getBrand(), data.getAPIKey(), data.getUserMAZAuthToken()),
                RestHelper.<Map<String, Object>>logCallback("reStream"));
    }

    /**
     * Creates the clip on the Stream service from its uploaded image (s3Key) and its first share;
     * the callback, when given, gets the service's answer on the main thread.
     */
    public void uploadClipToStream(List<Float> rect, String sourceUrl, String altUrl, String s3Key,
                                   List<RestService.ShareData> shareList, Callback<Map<String, Object>> callback) {
        StreamData data = StreamData.getInstance();
        RestService.CreateStream body = new RestService.CreateStream(rect, sourceUrl, altUrl, s3Key, data.getBrand(), data.getBrandName(),
                StreamUtils.getInstance().getPackageName(), shareList, data.getAPIKey(), data.getUserMAZAuthToken());
        getRestService().uploadClipToStream(body, (callback != null) ? callback : RestHelper.<Map<String, Object>>logCallback("uploadClipToStream"));
    }

    /**
     * Results of stream user sign-in, sent to the login screen.
     */
    public static class UserLogin {

        /**
         * Reports a failed sign-in; msg may be null when there is no message to show.
         */
        public static void broadcastError(String msg) {
        }
    }

    // ---- stream view (StreamActivity) ----

    /** Set once the service has recorded this device's first stream view (once per install). */
    private static final String PREF_FIRST_STREAM_ACCESS_LOGGED = "mazsdk_first_stream_access_logged";

    /** The brand's key, its name and, when logged in, the user's token: a stream call's query. */
    private Map<String, Object> getStreamParams() {
        StreamData data = StreamData.getInstance();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("api_token", data.getAPIKey());
        params.put("brand", data.getBrand());
        params.put("uid", Analytics.getUniqueId());
        if (data.getUserMAZAuthToken() != null) {
            params.put("auth_token", data.getUserMAZAuthToken());
        }
        return params;
    }

    /**
     * A feed callback that replaces the stream's stored clips with the answer, then runs onDone
     * (on the main thread, also after a failure, when the stored clips stay).
     */
    private Callback<List<ClipFeedData>> storeFeedCallback(final StreamType streamType, final Runnable onDone) {
        return new Callback<List<ClipFeedData>>() {
            @Override
            public void success(List<ClipFeedData> clips, Response response) {
                ContentValues[] values = new ContentValues[(clips != null) ? clips.size() : 0];
                for (int i = 0; i < values.length; i++) {
                    values[i] = clips.get(i).toContentValues(streamType);
                }
                ContentResolver resolver = mAppContext.getContentResolver();
                Uri uri = ClipsContentProvider.getContentUri(streamType);
                resolver.delete(uri, null, null);
                resolver.bulkInsert(uri, values);
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                CommonLogger.logError(LOG_TAG, "get " + streamType + " feed failed " + error.getMessage());
                if (onDone != null) {
                    onDone.run();
                }
            }
        };
    }

    /** Fetches the brand's stream into ClipsContentProvider (StreamType.BRAND). */
    public void getBrandFeed(Runnable onDone) {
        getRestService().getBrandFeed(getStreamParams(), storeFeedCallback(StreamType.BRAND, onDone));
    }

    /** Fetches the signed-in user's clips into ClipsContentProvider (StreamType.BRAND_USER). */
    public void getBrandUserFeed(Runnable onDone) {
        getRestService().getBrandUserFeed(getStreamParams(), storeFeedCallback(StreamType.BRAND_USER, onDone));
    }

    /**
     * Tells the Stream service that this device opened the stream view for the first time, once
     * per install: the flag is set only when the service accepted it.
     */
    public void logFirstStreamAccess() {
        if (getPrefFlag(PREF_FIRST_STREAM_ACCESS_LOGGED)) {
            return;
        }
        StreamData data = StreamData.getInstance();
        String uid = Analytics.getUniqueId();
        getRestService().logFirstDeviceUse(uid, new RestService.FirstAccess(data.getAPIKey(), data.getBrand(), uid, true, false),
                new Callback<Map<Object, Object>>() {
                    @Override
                    public void success(Map<Object, Object> result, Response response) {
                        setPrefFlag(PREF_FIRST_STREAM_ACCESS_LOGGED);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        CommonLogger.logError(LOG_TAG, "logFirstStreamAccess failed " + error.getMessage());
                    }
                });
    }

    /** Reports a clip of the brand's stream as inappropriate. */
    public void flagClip(String clipId) {
        StreamData data = StreamData.getInstance();
        getRestService().flagClip(clipId, new RestService.FlagClip(data.getAPIKey(), data.getBrand(), data.getUserMAZAuthToken()),
                RestHelper.<Map<String, Object>>logCallback("flagClip"));
    }

    /**
     * Deletes one of the signed-in user's clips at the service and, when it accepted, from the
     * stored user clips; then runs onDeleted on the main thread.
     */
    public void deleteUserClip(final String clipId, final Runnable onDeleted) {
        getRestService().deleteUserClip(clipId, getStreamParams(), new Callback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> result, Response response) {
                mAppContext.getContentResolver().delete(ClipsContentProvider.getContentUri(StreamType.BRAND_USER),
                        "clip_id = ?", new String[]{clipId});
                if (onDeleted != null) {
                    onDeleted.run();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                CommonLogger.logError(LOG_TAG, "deleteUserClip failed " + error.getMessage());
            }
        });
    }
}
