// Stand-in for the Facebook Android SDK's LoginResult: only the members this app calls, plus a
// constructor for the stand-in LoginManager.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken mAccessToken;

    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
