// Stand-in for the Facebook Android SDK's FacebookSdk: only the members this app calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context sApplicationContext = null;

    private FacebookSdk() {
    }

    public static synchronized boolean isInitialized() {
        return sApplicationContext != null;
    }

    public static synchronized void sdkInitialize(Context context) {
        // A null context is ignored here; the SDK throws on it.
        if (context != null) {
            Context app = context.getApplicationContext();
            sApplicationContext = (app != null) ? app : context;
        }
    }
}
