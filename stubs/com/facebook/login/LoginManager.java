// Stand-in for the Facebook Android SDK's LoginManager: only the members this app calls.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandInAccount;

import java.util.Collection;

public class LoginManager {

    private static LoginManager sInstance = null;

    private FacebookCallback<LoginResult> mCallback = null;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * The callback that receives the outcome of the next logIn* calls.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The CallbackManager is ignored; in the SDK the login result arrives through its
        // onActivityResult.
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    /**
     * Signs out: no token is current any more.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Answers on the main thread, after the calling code has returned, as the real login
     * activity would: the stand-in account signs in with a new token holding the requested
     * permissions, which becomes the current token.
     */
    private void logIn(Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = mCallback;
        if (callback == null) {
            return;
        }
        final AccessToken accessToken = new AccessToken(StandInAccount.issueToken(), permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }
}
