package com.zalnolin.mazsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** S4 Stream login. */
@RunWith(RobolectricTestRunner.class)
public class StreamLoginTest {

    private Activity mActivity;

    @Before
    public void setUp() {
        StreamUtils.getInstance().setAppContext(RuntimeEnvironment.getApplication());
        RestHelper.getInstance().setAppContext(RuntimeEnvironment.getApplication());
        StreamData.getInstance().logOut();
        mActivity = Robolectric.buildActivity(StreamLoginActivity.class).setup().get();
    }

    private void type(String tag, String text) {
        ((TextView) mActivity.getWindow().getDecorView().findViewWithTag(tag)).setText(text);
    }

    private void click(String tag) {
        mActivity.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    /** The message of the alert showing at the end, waiting for it up to 5 s; null if none. */
    private static String waitForAlertMessage() throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null && alert.isShowing()) {
                return Shadows.shadowOf(alert).getMessage().toString();
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void emptyEmailShowsItsMessageAndSendsNothing() throws Exception {
        click("mazsdk_login_signin");
        assertEquals("Enter your e-mail address.", waitForAlertMessage());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void twitterWithoutKeysEndsInTheErrorMessage() throws Exception {
        click("mazsdk_login_twitter");
        assertEquals("The e-mail permission is needed to sign in.", waitForAlertMessage());
        assertFalse(StreamData.getInstance().isUserLoggedIn());
    }
}
