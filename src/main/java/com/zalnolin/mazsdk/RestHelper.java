package com.zalnolin.mazsdk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
    static final String PREF_FIRST_DEVICE_USE_LOGGED = "mazsdk_first_device_logged";
    private static final String PREF_FIRST_CLIP_USE_LOGGED = "mazsdk_first_clip_logged";
    private Context mAppContext = null;
    private RestService mRestService = null;

    private RestHelper() {
    }

    /**
     * The lock guards creation only; once created, the instance is never replaced.
     */
    public static RestHelper getInstance() {
        synchronized (mLockObject) {
            if (mInstance == null) {
                mInstance = new RestHelper();
            }
        }
        return mInstance;
    }

    /**
     * Must be set before any callback that uses the context runs (feeds, deleteUserClip, UserLogin
     * broadcasts). Without it, broadcast logs the result and drops it.
     */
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
        // commit writes synchronously, so the flag is on disk before the success callback returns.
        StreamUtils.getInstance().getPrefsEditor().putBoolean(key, true).commit();
    }

    /**
     * Registers this device with the Stream service, once per install: the flag is set only when
     * the service accepted it, so a failed call is tried again at the next start.
     */
    public void logFirstDeviceUse() {
        // A second call made before the first is answered sends again, since the flag is set only
        // on success.
        if (getPrefFlag(PREF_FIRST_DEVICE_USE_LOGGED)) {
            return;
        }
        Map<String, Object> device = new HashMap<String, Object>();
        device.put("uid", Analytics.getUniqueId());
        device.put("model", Build.MODEL);
        // Sent as a string, e.g. "21", not as a number.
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
        // The flag is set only on success, so a failed call is sent again at the next call.
        if (getPrefFlag(PREF_FIRST_CLIP_USE_LOGGED)) {
            return;
        }
        StreamData data = StreamData.getInstance();
        String uid = Analytics.getUniqueId();
        // The flags (false, true) mark a clip use; logFirstStreamAccess sends (true, false) for a
        // stream view.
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
        // Uses whatever token StreamData holds, including null when no user is signed in.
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
        // Without a callback, the outcome is only logged.
        getRestService().uploadClipToStream(body, (callback != null) ? callback : RestHelper.<Map<String, Object>>logCallback("uploadClipToStream"));
    }

    // ---- stream user sign-in: the outcome goes to the login screen as a UserLogin broadcast ----

    /**
     * Creates the stream account for an e-mail address and password and signs it in.
     */
    public void createUser(String email, String password) {
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("email", email);
        user.put("password", password);
        // For example, EMAIL gives "email".
        user.put("network", getNetworkName(StreamData.LoginNetworkType.EMAIL));
        getRestService().createUser(newMAZUser(user),
                new UserLoginCallback(email, null, null, StreamData.LoginNetworkType.EMAIL));
    }

    /**
     * Creates (or signs in) the stream user for a social network account; the service knows
     * social accounts without a password, so isSocialLogin is not sent.
     */
    public void createUser(String email, String userName, String imageUrl, String authToken,
                           StreamData.LoginNetworkType networkType, boolean isSocialLogin) {
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("email", email);
        user.put("name", userName);
        user.put("image_url", imageUrl);
        user.put("token", authToken);
        user.put("network", getNetworkName(networkType));
        getRestService().createUser(newMAZUser(user),
                new UserLoginCallback(email, userName, imageUrl, networkType));
    }

    public void signInUser(String email, String password) {
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("email", email);
        user.put("password", password);
        getRestService().signInUser(newMAZUser(user),
                new UserLoginCallback(email, null, null, StreamData.LoginNetworkType.EMAIL));
    }

    /**
     * Asks the service to mail a password reset; the answer's message (or none) is broadcast.
     */
    public void forgotPassword(String email) {
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("email", email);
        getRestService().forgotPassword(newMAZUser(user), new Callback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> result, Response response) {
                if (isSuccess(result)) {
                    UserLogin.broadcastPasswordReset(getMessage(result));
                } else {
                    UserLogin.broadcastError(getMessage(result));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                UserLogin.broadcastError(getErrorMessage(error));
            }
        });
    }

    /**
     * Signs in the stream user of a Twitter account, known to the service by its screen name; a
     * Twitter account no stream user has yet ends in an error message.
     */
    public void twitterUserExists(String screenName, String accessToken, String profileImageUrl) {
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("screen_name", screenName);
        user.put("token", accessToken);
        user.put("image_url", profileImageUrl);
        getRestService().twitterUserExists(newMAZUser(user),
                new UserLoginCallback(null, screenName, profileImageUrl, StreamData.LoginNetworkType.TWITTER));
    }

    private RestService.MAZUser newMAZUser(Map<String, Object> user) {
        return new RestService.MAZUser(user, StreamData.getInstance().getAPIKey(),
                StreamData.getInstance().getBrand(), StreamUtils.getInstance().getPackageName());
    }

    private static String getNetworkName(StreamData.LoginNetworkType networkType) {
        return networkType.name().toLowerCase(Locale.US);
    }

    private static boolean isSuccess(Map<String, Object> result) {
        // A missing "success" counts as success. Only an explicit false fails, and so does a null
        // answer.
        return result != null && !Boolean.FALSE.equals(result.get("success"));
    }

    /**
     * The service's message in an answer, null when it has none.
     */
    private static String getMessage(Map<?, ?> result) {
        if (result == null) {
            return null;
        }
        // Falls back to "error" when there is no "message"; a value that is not a string is turned
        // into text.
        Object msg = result.get("message");
        if (msg == null) {
            msg = result.get("error");
        }
        return (msg != null) ? String.valueOf(msg) : null;
    }

    /**
     * The service's message in an error answer, or null when it has none.
     */
    private static String getErrorMessage(RetrofitError error) {
        String msg = null;
        try {
            if (error.getResponse() != null) {
                // A body that cannot be read as a map ends in the catch below and gives null.
                msg = getMessage((Map<?, ?>) error.getBodyAs(Map.class));
            }
        } catch (Exception e) {
            // no readable body: no message
        }
        return msg;
    }

    /**
     * Stores the signed-in user from the service's answer (its "user" object) with the network it
     * signed in with, then broadcasts the outcome.
     */
    private static class UserLoginCallback implements Callback<Map<String, Object>> {
        private final String mEmail;
        private final String mUserName;
        private final String mImageUrl;
        private final StreamData.LoginNetworkType mNetworkType;

        UserLoginCallback(String email, String userName, String imageUrl, StreamData.LoginNetworkType networkType) {
            mEmail = email;
            mUserName = userName;
            mImageUrl = imageUrl;
            mNetworkType = networkType;
        }

        @Override
        public void success(Map<String, Object> result, Response response) {
            Object userObj = (result != null) ? result.get("user") : null;
            // A successful answer with an explicit exists=false is reported with the
            // mazsdk_login_twitter_unknown text, whichever call this callback serves.
            if (isSuccess(result) && Boolean.FALSE.equals(result.get("exists"))) {
                UserLogin.broadcastError(StreamUtils.getInstance().getStringFromKey("mazsdk_login_twitter_unknown"));
                return;
            }
            if (!isSuccess(result) || !(userObj instanceof Map)) {
                UserLogin.broadcastError(getMessage(result));
                return;
            }
            Map<?, ?> user = (Map<?, ?>) userObj;
            String userId = getString(user, "_id");
            String token = getString(user, "auth_token");
            String email = getString(user, "email");
            // Both an id and a token are required to store a user. A missing email falls back to
            // the one sent with the request.
            if (userId == null || token == null) {
                UserLogin.broadcastError(getMessage(result));
                return;
            }
            String userName = getString(user, "name");
            String imageUrl = getString(user, "image_url");
            // Values from the service win; the ones sent with the request only fill gaps.
            StreamData.getInstance().setUserData(email != null ? email : mEmail,
                    userName != null ? userName : mUserName, imageUrl != null ? imageUrl : mImageUrl,
                    userId, token, mNetworkType);
            UserLogin.broadcastSuccess();
        }

        @Override
        public void failure(RetrofitError error) {
            UserLogin.broadcastError(getErrorMessage(error));
        }

        /**
         * A value that is not a string is stored as text, e.g. a numeric id 7 becomes "7".
         */
        private static String getString(Map<?, ?> map, String key) {
            Object value = map.get(key);
            return (value != null) ? String.valueOf(value) : null;
        }
    }

    /**
     * Results of stream user sign-in, sent to the login screen as local broadcasts.
     */
    public static class UserLogin {

        public static final String ACTION_USER_LOGIN = "com.zalnolin.mazsdk.USER_LOGIN";
        public static final String EXTRA_STATUS = "mazsdk_login_status";
        public static final String EXTRA_MESSAGE = "mazsdk_login_message";
        public static final int STATUS_SUCCESS = 0;
        public static final int STATUS_ERROR = 1;
        public static final int STATUS_PASSWORD_RESET = 2;

        /**
         * Reports a failed sign-in; msg may be null when there is no message to show.
         */
        public static void broadcastError(String msg) {
            broadcast(STATUS_ERROR, msg);
        }

        /**
         * Reports a signed-in user, already stored in StreamData.
         */
        public static void broadcastSuccess() {
            broadcast(STATUS_SUCCESS, null);
        }

        /**
         * Reports that the password reset was sent; msg is the service's message or null.
         */
        public static void broadcastPasswordReset(String msg) {
            broadcast(STATUS_PASSWORD_RESET, msg);
        }

        /**
         * May be called from any thread: receivers get it on the main thread.
         */
        private static void broadcast(int status, String msg) {
            // Reads the singleton's context, so setAppContext must have run first.
            Context context = getInstance().mAppContext;
            if (context == null) {
                CommonLogger.logError(LOG_TAG, "user login result before the SDK was initialized");
                return;
            }
            Intent intent = new Intent(ACTION_USER_LOGIN);
            intent.putExtra(EXTRA_STATUS, status);
            // msg may be null, in which case receivers get a null extra.
            intent.putExtra(EXTRA_MESSAGE, msg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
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
        // When no user is signed in, auth_token is left out entirely rather than sent empty.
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
                // A null answer counts as an empty feed and clears the stored clips.
                ContentValues[] values = new ContentValues[(clips != null) ? clips.size() : 0];
                for (int i = 0; i < values.length; i++) {
                    values[i] = clips.get(i).toContentValues(streamType);
                }
                ContentResolver resolver = mAppContext.getContentResolver();
                Uri uri = ClipsContentProvider.getContentUri(streamType);
                // Deleting first removes clips that are no longer in the feed; bulkInsert alone
                // would only replace matching clip_ids.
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
        // Until the answer arrives, the provider keeps serving the previous clips.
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
        // The flags (true, false) mark the stream view, the reverse of logFirstClipUse.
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
                // Removes only the local row with this clip_id. On failure, the stored clip stays
                // and onDeleted is not run.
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
