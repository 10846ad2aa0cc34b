/*
 * Exercises the SDK's login screen and its web sign-in dialogs against a StandInServer that the
 * whole class shares. setUp gives both singletons the application context, logs out and opens a
 * fresh login activity, so each test begins logged out on that screen. Results arrive from other
 * threads, so the helpers poll, draining the main looper every 20 ms for up to 250 rounds.
 * Accounts stay on the shared server between tests, so each test that needs one builds its own
 * address from System.nanoTime. RefusingAuthManager supplies a web sign-in flow in which every
 * token fetch fails.
 */
package com.zalnolin.mazsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.StandInAccount;
import com.torritra.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

/** Stream login. */
@RunWith(RobolectricTestRunner.class)
public class StreamLoginTest {

    private Activity mActivity;

    @Before
    public void setUp() {
        // One stand-in for the class (start is idempotent); each test uses its own e-mail address.
        StandInServer.start();
        StreamUtils.getInstance().setAppContext(RuntimeEnvironment.getApplication());
        RestHelper.getInstance().setAppContext(RuntimeEnvironment.getApplication());
        StreamData.getInstance().logOut();
        mActivity = Robolectric.buildActivity(StreamLoginActivity.class).setup().get();
    }

    @AfterClass
    public static void stopServer() {
        // Calling start here returns the one server the tests used, which is then stopped.
        StandInServer.start().stop();
    }

    private void openAgain() {
        mActivity = Robolectric.buildActivity(StreamLoginActivity.class).setup().get();
    }

    /** Waits up to 5 s for the login screen to close. */
    private void waitForClose() throws InterruptedException {
        // Each round drains the main looper and then sleeps 20 ms. The assert after the loop fails
        // the test if the screen never finished.
        for (int i = 0; i < 250 && !mActivity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(mActivity.isFinishing());
    }

    private void type(String tag, String text) {
        ((TextView) mActivity.getWindow().getDecorView().findViewWithTag(tag)).setText(text);
    }

    private void click(String tag) {
        mActivity.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    /** The message of the alert showing at the end, waiting for it up to 5 s; null if none. */
    private static String waitForAlertMessage() throws InterruptedException {
        // ProgressDialog extends AlertDialog, so a showing progress dialog is skipped and polling
        // continues until an alert with a message appears.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null && alert.isShowing() && !(alert instanceof ProgressDialog)) {
                return Shadows.shadowOf(alert).getMessage().toString();
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void sharingToStreamLoggedOutOpensLoginThenSignUpShowsTheSharingDialog() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StreamUI.destoryInstance();
        StreamSDK.onActivityResumed(host);
        StreamUI.getInstance(host).shareClipWithOption(StreamArcOptionType.STREAM, new ClipMetaData());
        // Sharing with the STREAM option while logged out must start StreamLoginActivity from the
        // host.
        Intent login = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(StreamLoginActivity.class.getName(), login.getComponent().getClassName());

        // The login screen is built from the exact intent the host started, so it receives
        // whatever extras the share attached.
        mActivity = Robolectric.buildActivity(StreamLoginActivity.class, login).setup().get();
        // A nanoTime-based address keeps sign-up from colliding with an account left on the shared
        // server by an earlier test.
        type("mazsdk_login_email", "reader" + System.nanoTime() + "@example.com");
        type("mazsdk_login_password", "secret1");
        click("mazsdk_login_create");
        waitForClose();
        assertTrue(StreamData.getInstance().isUserLoggedIn());
        assertEquals(StreamData.LoginNetworkType.EMAIL, StreamData.getInstance().getUserLoginNetworkType());

        // Resuming the host again after the login has closed is what must bring up the
        // SharingDialog for the pending share.
        StreamSDK.onActivityResumed(host);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SharingDialog && dialog.isShowing());
    }

    @Test
    public void wrongPasswordShowsTheServiceErrorThenSignInAgain() throws Exception {
        String email = "reader" + System.nanoTime() + "@example.com";
        // The user is created while the login screen from setUp is open. waitForClose then
        // requires that screen to finish, and the user id read next shows that creating the user
        // also logged it in.
        RestHelper.getInstance().createUser(email, "secret1");
        waitForClose();
        StreamData data = StreamData.getInstance();
        String userId = data.getUserUniqueId();
        // The id is kept so the later sign-in with the right password can be checked to return the
        // same account.
        data.logOut();

        // The earlier screen has finished, so a new one is built for the next attempt.
        openAgain();
        type("mazsdk_login_email", email);
        type("mazsdk_login_password", "wrong");
        click("mazsdk_login_signin");
        assertEquals("Wrong e-mail address or password.", waitForAlertMessage());
        // Creating an account for an address that already exists must be refused, and neither
        // refusal may log the user in.
        click("mazsdk_login_create");
        assertEquals("An account with the e-mail address " + email + " exists already.", waitForAlertMessage());
        assertFalse(data.isUserLoggedIn());

        // Only the password is retyped. The e-mail field keeps its text for the second attempt.
        type("mazsdk_login_password", "secret1");
        click("mazsdk_login_signin");
        waitForClose();
        assertTrue(data.isUserLoggedIn());
        assertEquals(userId, data.getUserUniqueId());
    }

    @Test
    public void forgottenPasswordShowsTheServiceAnswer() throws Exception {
        String email = "forgetful" + System.nanoTime() + "@example.com";
        // The account must exist first, so the forgot request names a known address. The screen
        // that the creation closed is replaced before the request is made.
        RestHelper.getInstance().createUser(email, "secret2");
        waitForClose();
        StreamData.getInstance().logOut();
        openAgain();
        type("mazsdk_login_email", email);
        click("mazsdk_login_forgot");
        assertEquals("Instructions to reset your password were sent to " + email + ".", waitForAlertMessage());
    }

    @Test
    public void facebookConnectEndsLoggedInWithFacebook() throws Exception {
        // The facebook button alone must finish the screen logged in, with the user's e-mail taken
        // from StandInAccount.
        click("mazsdk_login_facebook");
        waitForClose();
        StreamData data = StreamData.getInstance();
        assertTrue(data.isUserLoggedIn());
        assertEquals(StreamData.LoginNetworkType.FACEBOOK, data.getUserLoginNetworkType());
        assertEquals(StandInAccount.EMAIL, data.getUserEmail());
    }

    @Test
    public void emptyEmailShowsItsMessageAndSendsNothing() throws Exception {
        // With no e-mail typed, signin must show its prompt and leave the screen open.
        click("mazsdk_login_signin");
        assertEquals("Enter your e-mail address.", waitForAlertMessage());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void twitterWithoutKeysEndsInTheErrorMessage() throws Exception {
        // The TWITTER flow, with no keys set up, must end in the permission message without
        // logging anyone in.
        click("mazsdk_login_twitter");
        assertEquals("The e-mail permission is needed to sign in.", waitForAlertMessage());
        assertFalse(StreamData.getInstance().isUserLoggedIn());
    }

    @Test
    public void facebookProfileRequestFailingShowsTheLoginError() throws Exception {
        // The token is cleared first so the loop below can tell when sign-in sets a new one.
        AccessToken.setCurrentAccessToken(null);
        click("mazsdk_login_facebook");
        // The sign-in answers; the session ends before the profile request is answered.
        while (AccessToken.getCurrentAccessToken() == null) {
            // Tasks run one at a time instead of through idle, so the loop stops as soon as the
            // token appears. revokeTokens then runs before any profile answer can be delivered.
            Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
        }
        StandInAccount.revokeTokens();
        assertEquals(StreamUtils.getInstance().getStringFromKey(CommonStrings.LOGIN_FAILED_RETRY_MSG),
                waitForAlertMessage());
        assertFalse(StreamData.getInstance().isUserLoggedIn());
    }

    /** A web sign-in needing no keys, whose service answers at once and refuses every token. */
    static class RefusingAuthManager extends AuthorizationDialogManager {
        /**
         * hasValidAccessToken reports this flag. saveAccessToken sets it and doLogout clears it.
         */
        boolean mLoggedIn;
        /**
         * volatile, so that waitForRequestTokens' loop sees the count that doFetchRequestToken
         * writes on whichever thread runs it.
         */
        volatile int mRequestTokens = 0;

        RefusingAuthManager(Activity activity, boolean loggedIn) {
            // The custom-scheme callback URL is the one that
            // aRefusedNewTokenReplacesTheLoginDialog loads to play the service's redirect back to
            // the app.
            super(activity, StreamArcOptionType.TUMBLR, null, "x-oauthflow-test://callback");
            mLoggedIn = loggedIn;
        }

        protected void doAuthorizationInit() { }
        protected boolean hasValidAccessToken() { return mLoggedIn; }
        protected boolean restoreAccessToken() { return false; }
        protected void saveAccessToken() { mLoggedIn = true; }
        protected String getAuthorizationURL() { return "about:blank"; }
        protected void aboutToStartSharing(ClipMetaData clipMetaData) { }
        protected boolean getShouldVerifyCredentials() { return true; }
        public String getAuthTitle() { return "mazsdk_tumblrauthtext"; }
        /**
         * Counts each request-token fetch and fails it. This count is what the tests wait on.
         */
        protected boolean doFetchRequestToken() { mRequestTokens++; return false; }
        protected boolean doFetchAccessToken(String oauthVerifier) { return false; }
        /**
         * Returns true for the call itself while flagging an authorization failure, so
         * verification reports that the stored token was refused.
         */
        protected boolean doVerifyCredentials(VerificationErrorParams errorParams) {
            errorParams.mAuthorizationFailure = true;
            return true;
        }
        protected boolean doPostShare(VerificationErrorParams errorParams, ClipMetaData clipMetaData) { return false; }
        protected void doLogout() { mLoggedIn = false; }
        protected String getProgressDlgPrefKey() { return "test_progress"; }
        protected String getSharingDlgPrefKey() { return "test_sharing"; }
        protected String getLoginDlgPrefKey() { return "test_login"; }
        protected String getRequestTokenFetchedPrefKey() { return "test_token_fetched"; }
        protected String getCookieUrlsPrefKey() { return "test_cookie_urls"; }
        protected void customizeSharingDialog(Bundle state) { }
        protected void saveSharingDialogData(Bundle outState) { }
        public Map<String, String> getNetworkSpecificOptions() { return null; }
        public StreamArcOptionType getStreamArcOptionType() { return StreamArcOptionType.TUMBLR; }

        /** Waits up to 5 s until the given number of request tokens was fetched. */
        void waitForRequestTokens(int count) throws InterruptedException {
            for (int i = 0; i < 250 && mRequestTokens < count; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            // One more idle after the loop lets work posted by the last fetch reach the main
            // thread before the dialog is checked. An exact count also fails the test if extra
            // fetches happened.
            ShadowLooper.idleMainLooper();
            assertEquals(count, mRequestTokens);
        }
    }

    @Test
    public void aLoginDialogShownAgainIsDismissedAgain() {
        // The dialog is shown and dismissed twice, with idling in between. The second dismiss must
        // still leave it hidden.
        AuthorizationDialog dialog = new AuthorizationDialog(mActivity, new RefusingAuthManager(mActivity, false),
                new WebViewClient(), null, null);
        dialog.show();
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        dialog.show();
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRefusedTokenOnSharingShowsTheLoginAgain() throws Exception {
        // true makes the manager report a valid token, so sharing goes to verification. The
        // refused verification must lead to one request-token fetch and a showing login dialog.
        RefusingAuthManager manager = new RefusingAuthManager(mActivity, true);
        manager.startSharing(mActivity, new ClipMetaData());
        manager.waitForRequestTokens(1);
        assertTrue(manager.mAuthDialog != null && manager.mAuthDialog.isShowing());
    }

    @Test
    public void aRefusedNewTokenReplacesTheLoginDialog() throws Exception {
        // With no valid token, sharing fetches a request token and shows the login dialog.
        RefusingAuthManager manager = new RefusingAuthManager(mActivity, false);
        manager.startSharing(mActivity, new ClipMetaData());
        manager.waitForRequestTokens(1);
        AuthorizationDialog first = manager.mAuthDialog;
        // Loading the callback URL with a verifier plays the service's redirect.
        // doFetchAccessToken then fails, and the manager must fetch a second request token and
        // show a new dialog in place of the first, which must be hidden.
        first.mWebViewClient.shouldOverrideUrlLoading(first.mWebView, "x-oauthflow-test://callback?oauth_verifier=v");
        manager.waitForRequestTokens(2);
        assertFalse(first.isShowing());
        assertTrue(manager.mAuthDialog != null && manager.mAuthDialog.isShowing());
    }
}
