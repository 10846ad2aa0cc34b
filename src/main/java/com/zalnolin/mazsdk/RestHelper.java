package com.zalnolin.mazsdk;

import android.content.Context;

import java.util.List;
import java.util.Map;

import retrofit.Callback;

/**
 * Singleton class : calls to the Stream REST service (RestService) for users, clips and usage
 * logs.
 */
class RestHelper {

    private static RestHelper mInstance = null;
    private static final Object mLockObject = new Object();
    private Context mAppContext = null;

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
     * Creates (or signs in) the stream user for a social network account.
     */
    public void createUser(String email, String userName, String imageUrl, String authToken,
                           StreamData.LoginNetworkType networkType, boolean isSocialLogin) {
    }

    public void twitterUserExists(String screenName, String accessToken, String profileImageUrl) {
    }

    public void logFirstDeviceUse() {
    }

    public void logFirstClipUse() {
    }

    public void logStreamSession(Map<String, Object> sessionData) {
    }

    public void reStream(String clipId, List<RestService.ShareData> shareList, boolean isNewClip) {
    }

    public void uploadClipToStream(List<Float> rect, String sourceUrl, String altUrl, String s3Key,
                                   List<RestService.ShareData> shareList, Callback<Map<String, Object>> callback) {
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
}
