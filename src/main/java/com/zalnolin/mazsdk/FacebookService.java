/*
 * Connects the app to the user's Facebook account through the Facebook SDK, both to log the user
 * in and to ask for publish rights before sharing a clip. A single eagerly built instance holds
 * one CallbackManager and at most one pending PermissionCallback. connect and shareClip both go
 * through askForPermissions, which starts a LoginManager login. The host activity must pass its
 * results into onActivityResult so the SDK can call back. The login outcome reaches finishLogin,
 * which fires the pending callback once and then frees the slot for the next request.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.torritra.ui.MagAppZineApp;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

/**
 * This class provides connectivity with the user's Facebook account.
 */
public class FacebookService {
    /**
     * Built when the class loads, so the constructor runs on the first use of FacebookService and
     * needs the app context to be available by then.
     */
    private static FacebookService ourInstance = new FacebookService();
    /**
     * Stays null until the first permission request, so activity results that arrive before that
     * are ignored.
     */
    private CallbackManager callbackManager = null;
    /**
     * Non-null while a login request is pending and acts as the lock that rejects a second request
     * until finishLogin clears it.
     */
    private PermissionCallback permissionCallback = null;

    /**
     * Basic constructor.
     */
    private FacebookService() {
        // The SDK is set up only when nothing else has done so already.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(MagAppZineApp.getMAZAppContext());
        }
    }

    /**
     * Returns the singleton instance of the class.
     *
     * @return The singleton instance of the class.
     */
    public static FacebookService getInstance() {
        return ourInstance;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Handles the activity result
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding the SDK never reports the login result and the pending callback
        // is never fired.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void connect(final Activity activity) {
        Collection<String> permissions = Arrays.asList("email", "public_profile");
        // If another request is still pending, askForPermissions returns false and this callback
        // never runs, so in that case neither a user is created nor an error is broadcast.
        askForPermissions(activity, permissions, new PermissionCallback() {
            @Override
            public void onCompletion(boolean success) {
                if (success) {
                    // Reads the token that onSuccess stored with setCurrentAccessToken just before
                    // finishLogin ran.
                    final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    GraphRequest request = GraphRequest.newMeRequest(
                            accessToken,
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject json, GraphResponse response) {
                                    // A failed request (a network error, say) carries no object.
                                    if (json == null) {
                                        RestHelper.UserLogin.broadcastError(null);
                                        return;
                                    }
                                    // Uses the token captured before the request was sent, not
                                    // whatever is current when the response arrives.
                                    String authToken = accessToken.getToken();
                                    // optString returns an empty string for an absent key rather
                                    // than null.
                                    String socialNetworkId = json.optString("id");
                                    String email = json.optString("email");
                                    String imgUri = "https://graph.facebook.com/" + socialNetworkId + "/picture";
                                    String name = json.optString("username");
                                    // An empty username is turned into null before createUser is
                                    // called.
                                    if (name == null || name.isEmpty()) {
                                        name = null;
                                    }
                                    RestHelper.getInstance().createUser(email, name, imgUri, authToken, StreamData.LoginNetworkType.FACEBOOK, true);
                                }
                            });
                    // The request runs in the background, and onCompleted is called when the
                    // response arrives.
                    request.executeAsync();
                } else {
                    RestHelper.UserLogin.broadcastError(null);
                }
            }
        });
    }

    public void shareClip(final Activity activity, final ClipMetaData clipMetaData) {
        // A Handler built this way is bound to the calling thread's Looper, so shareClip must be
        // called on a thread that has one, such as the main thread. The permission check then runs
        // on that thread's next pass.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // If publish rights are already granted, the dialog is shown without a login round
                // trip.
                if (accessToken != null && accessToken.getPermissions().contains("publish_actions")) {
                    showShareDialog(activity, clipMetaData);
                } else {
                    Collection<String> permissions = Arrays.asList("publish_actions");
                    askForPermissions(activity, permissions, new PermissionCallback() {
                        @Override
                        public void onCompletion(boolean success) {
                            AccessToken accessToken = AccessToken.getCurrentAccessToken();
                            // The token is read again because a successful login can still leave
                            // publish_actions ungranted. In that case nothing is shown.
                            if (success && accessToken != null && accessToken.getPermissions().contains("publish_actions")) {
                                showShareDialog(activity, clipMetaData);
                            }
                        }
                    });

                }
            }
        });

    }

    /**
     * Returns true only when a login was started. On false, the given callback is dropped and
     * never called.
     */
    private boolean askForPermissions(final Activity activity, Collection<String> permissions, PermissionCallback callback) {
        boolean requestSent = false;
        if (permissionCallback != null) {
            //Trying to login while another login request is in progress. Not allowed.
            requestSent = false;
        } else {
            permissionCallback = callback;
            if (callbackManager == null) {
                // The LoginManager callback is registered only once, on the first request. Later
                // requests reuse it and hand their outcome to whatever permissionCallback is
                // pending at that time.
                callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                if (loginResult != null) {
                                    AccessToken accessToken = loginResult.getAccessToken();
                                    // Makes the new token current so that getCurrentAccessToken in
                                    // the pending callback sees it.
                                    AccessToken.setCurrentAccessToken(accessToken);
                                    finishLogin(true);
                                } else {
                                    finishLogin(false);
                                }
                            }

                            @Override
                            public void onCancel() {
                                finishLogin(false);
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                finishLogin(false);
                            }
                        });
            }

            // Publish rights and read rights need separate login calls. Any list that contains
            // publish_actions takes the publish path.
            if (permissions.contains("publish_actions")) {
                LoginManager.getInstance().logInWithPublishPermissions(activity, permissions);
            } else {
                LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
            }
            requestSent = true;
        }
        return requestSent;
    }

    /**
     * Passes each login outcome to the pending callback exactly once. The slot is cleared only
     * after onCompletion returns, so a new askForPermissions made from inside that callback is
     * still rejected.
     */
    private void finishLogin(boolean success) {
        if (permissionCallback != null) {
            permissionCallback.onCompletion(success);
            permissionCallback = null;
        }
    }

    /**
     * Shows a cancelable dialog that has a title only.
     */
    private void showShareDialog(Activity activity, ClipMetaData clipMetaData) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle("Comming Soon!").setCancelable(true).create();
        alertDialog.show();
    }

    private interface PermissionCallback {
        void onCompletion(boolean success);
    }
}
