/*
 * Checks the SDK's help overlay and settings screen under Robolectric, reaching each view by its
 * tag. Before each test, StreamUtils gets the application context and any user is logged out, so
 * every test starts with no stored session. The help test steps through the screens by tapping.
 * The settings tests toggle a sharing option and log a user out and then back toward sign-in.
 */
package com.zalnolin.mazsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;

/** Stream help and Stream settings. */
@RunWith(RobolectricTestRunner.class)
public class StreamHelpPrefsTest {

    @Before
    public void setUp() {
        StreamUtils.getInstance().setAppContext(RuntimeEnvironment.getApplication());
        StreamData.getInstance().logOut();
    }

    /**
     * Sends a down event and an up event at (100, 100), 50 ms apart, straight to the activity's
     * dispatchTouchEvent. The tap therefore reaches whatever handles touches at that point,
     * without any view being looked up first.
     */
    private static void tap(Activity activity) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /**
     * Searches the decor view for the tag. A missing tag causes a NullPointerException, which
     * fails the test.
     */
    private static int visibility(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag).getVisibility();
    }

    @Test
    public void helpOpensOnScreenOneAndEachTapAdvancesThenCloses() {
        Activity activity = Robolectric.buildActivity(StreamHelpActivity.class).setup().get();
        assertEquals(View.VISIBLE, visibility(activity, "mazsdk_help_screen1"));
        assertEquals(View.INVISIBLE, visibility(activity, "mazsdk_help_screen2"));

        tap(activity);
        assertEquals(View.INVISIBLE, visibility(activity, "mazsdk_help_screen1"));
        assertEquals(View.VISIBLE, visibility(activity, "mazsdk_help_screen2"));
        assertEquals(View.VISIBLE, visibility(activity, "mazsdk_streamhelp_handview2"));

        tap(activity);
        assertEquals(View.INVISIBLE, visibility(activity, "mazsdk_help_screen2"));
        assertEquals(View.VISIBLE, visibility(activity, "mazsdk_help_screen3"));
        assertFalse(activity.isFinishing());

        // Two taps walked through screens 1 to 3. The third tap, on the last screen, finishes the
        // activity instead of showing another screen.
        tap(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turningTwitterOffRemovesItFromTheCreateClipArcAndOnRestoresIt() {
        Activity activity = Robolectric.buildActivity(StreamPrefsActivity.class).setup().get();
        CheckBox twitter = (CheckBox) activity.getWindow().getDecorView().findViewWithTag("mazsdk_prefs_twitter");
        assertTrue(twitter.isChecked());
        assertTrue(SharingOptionsData.getInstance().getEnabledSharingOptionsForCreateClip().contains(StreamArcOptionType.TWITTER));

        // Unchecking must remove only TWITTER from the create-clip options. The TUMBLR check shows
        // that the other options are kept. A second click must put TWITTER back.
        twitter.performClick();
        assertFalse(SharingOptionsData.getInstance().getEnabledSharingOptionsForCreateClip().contains(StreamArcOptionType.TWITTER));
        assertTrue(SharingOptionsData.getInstance().getEnabledSharingOptionsForCreateClip().contains(StreamArcOptionType.TUMBLR));

        twitter.performClick();
        assertTrue(SharingOptionsData.getInstance().getEnabledSharingOptionsForCreateClip().contains(StreamArcOptionType.TWITTER));
    }

    @Test
    public void logOutLeavesNoUserAndOffersSignIn() {
        // A user logged in through FACEBOOK, together with a current access token, makes the
        // account text name the user and the network.
        StreamData.getInstance().setUserData("reader@example.com", "reader", null, "u1", "t1",
                StreamData.LoginNetworkType.FACEBOOK);
        AccessToken.setCurrentAccessToken(new AccessToken("fb1", Arrays.asList("email")));
        Activity activity = Robolectric.buildActivity(StreamPrefsActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        TextView account = (TextView) root.findViewWithTag("mazsdk_prefs_account_text");
        assertEquals("Logged in as reader with Facebook", account.getText().toString());
        assertEquals("Version 1.0", ((TextView) root.findViewWithTag("mazsdk_prefs_version")).getText().toString());

        Button button = (Button) root.findViewWithTag("mazsdk_prefs_account_button");
        // On the first click the button logs out, which also clears the access token. Once logged
        // out, the second click on the same button opens StreamLoginActivity instead.
        button.performClick();
        assertFalse(StreamData.getInstance().isUserLoggedIn());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("Not logged in", account.getText().toString());

        button.performClick();
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(StreamLoginActivity.class.getName(), started.getComponent().getClassName());
    }
}
