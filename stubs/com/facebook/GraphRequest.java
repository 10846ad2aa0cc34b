// Stand-in for the Facebook Android SDK's GraphRequest (and GraphJSONObjectCallback): only the
// members this app calls.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /**
     * The "me" request: the signed-in account's profile.
     */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * Answers on the main thread, as the real SDK does: the stand-in account's fields for a token
     * it issued and has not revoked; otherwise the request fails, and as in the real SDK the
     * failed response carries no object.
     */
    public void executeAsync() {
        if (mCallback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject profile = new JSONObject();
                if (mAccessToken != null && StandInAccount.isTokenValid(mAccessToken.getToken())) {
                    try {
                        profile.put("id", StandInAccount.ID);
                        profile.put("name", StandInAccount.NAME);
                        profile.put("username", StandInAccount.USERNAME);
                        profile.put("email", StandInAccount.EMAIL);
                    } catch (JSONException e) {
                        profile = new JSONObject();
                    }
                }
                // Even a failed request gets a response carrying no error, unlike the SDK, whose
                // failed response holds a FacebookRequestError.
                mCallback.onCompleted(profile.length() > 0 ? profile : null, new GraphResponse());
            }
        });
    }
}
