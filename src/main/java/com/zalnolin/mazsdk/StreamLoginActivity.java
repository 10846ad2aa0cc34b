package com.zalnolin.mazsdk;

import android.app.Activity;

/**
 * Stream account sign-in: e-mail sign-in, account creation and forgotten password, or sign-in
 * through Twitter or Facebook.
 */
public class StreamLoginActivity extends Activity {

    /**
     * Starts the login screen from the given activity.
     */
    public static void createAndShow(Activity activity) {
    }

    public void showProgressDialog() {
    }
}
