/*
 * Collects an e-mail and password and sends a sign-in, account creation or password reset request
 * through RestHelper, or starts Twitter or Facebook sign-in, then waits for the outcome on a local
 * broadcast. onCreate registers the receiver before wiring the buttons, and onDestroy unregisters
 * it. Each e-mail action and the Facebook button show a progress dialog first, and the receiver
 * closes it whatever the status. The two dialog fields are the state shared by the click handlers,
 * the receiver and onDestroy; each is replaced or set to null after dismissal rather than reused.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Stream account sign-in: e-mail sign-in, account creation and forgotten password, or sign-in
 * through Twitter or Facebook. The outcome arrives as a RestHelper.UserLogin broadcast: success
 * closes the screen, an error shows its message.
 */
public class StreamLoginActivity extends Activity {

    /**
     * Null when no progress is up; showProgressDialog will not build a second one while this one
     * is showing.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * The last alert; showAlert dismisses it before building a new one, so this screen shows at
     * most one alert.
     */
    private AlertDialog mAlertDialog = null;

    private final BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closed for every status, so a finished request never leaves the progress dialog up.
            dismissProgressDialog();
            // A broadcast without a status counts as an error and falls to the last branch.
            int status = intent.getIntExtra(RestHelper.UserLogin.EXTRA_STATUS, RestHelper.UserLogin.STATUS_ERROR);
            String msg = intent.getStringExtra(RestHelper.UserLogin.EXTRA_MESSAGE);
            StreamUtils utils = StreamUtils.getInstance();
            if (status == RestHelper.UserLogin.STATUS_SUCCESS) {
                // onDestroy then unregisters this receiver and closes the dialogs.
                finish();
            } else if (status == RestHelper.UserLogin.STATUS_PASSWORD_RESET) {
                // A reset does not sign in, so the screen stays open; the broadcast's own message
                // wins over the default text.
                showAlert(null, msg != null ? msg : utils.getStringFromKey(CommonStrings.CHECK_EMAIL_PASSWD_RESET));
            } else {
                // Any other status keeps the screen and its fields, so the user can correct them
                // and retry.
                showAlert(utils.getStringFromKey(CommonStrings.LOGIN_FAILED),
                        msg != null ? msg : utils.getStringFromKey(CommonStrings.LOGIN_FAILED_RETRY_MSG));
            }
        }
    };

    /**
     * Starts the login screen from the given activity.
     */
    public static void createAndShow(Activity activity) {
        activity.startActivity(new Intent(activity, StreamLoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StreamUtils.getInstance().getLayoutFromKey("mazsdk_streamlogin"));
        // Registered before any button can send a request, so no reply is missed; it stays
        // registered until onDestroy, also while the screen is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLoginReceiver,
                new IntentFilter(RestHelper.UserLogin.ACTION_USER_LOGIN));

        View rootView = getWindow().getDecorView();
        // Buttons and fields are found by tag in the decor view; a layout missing a tag makes
        // findViewWithTag return null and this call throw.
        rootView.findViewWithTag("mazsdk_login_signin").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a blank address, checkEmail shows its alert and returns false, so neither
                // the request nor the progress starts.
                if (checkEmail()) {
                    showProgressDialog();
                    // The password is sent untrimmed and may be empty; only the e-mail is checked.
                    RestHelper.getInstance().signInUser(getEmail(), getFieldText("mazsdk_login_password"));
                }
            }
        });
        rootView.findViewWithTag("mazsdk_login_create").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkEmail()) {
                    showProgressDialog();
                    RestHelper.getInstance().createUser(getEmail(), getFieldText("mazsdk_login_password"));
                }
            }
        });
        rootView.findViewWithTag("mazsdk_login_forgot").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkEmail()) {
                    showProgressDialog();
                    // A reset needs no password, so the password field is not read.
                    RestHelper.getInstance().forgotPassword(getEmail());
                }
            }
        });
        rootView.findViewWithTag("mazsdk_login_twitter").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Twitter sign-in dialog shows this screen's progress once it has a token.
                TwitterHelper.getInstance(StreamLoginActivity.this).getUserEmail(StreamLoginActivity.this);
            }
        });
        rootView.findViewWithTag("mazsdk_login_facebook").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Facebook result comes back through onActivityResult below.
                showProgressDialog();
                FacebookService.getInstance().connect(StreamLoginActivity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, since the Facebook service needs it to finish the sign-in
        // that connect started.
        FacebookService.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so a late broadcast cannot show dialogs on a destroyed window.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginReceiver);
        dismissProgressDialog();
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = null;
        super.onDestroy();
    }

    /**
     * Shows the progress while a sign-in is under way; it closes with the next UserLogin
     * broadcast, or with Back.
     */
    public void showProgressDialog() {
        // Skipped while finishing, since the window is going away, and while a dialog is already
        // showing, so repeated taps do not stack dialogs.
        if (isFinishing() || (mProgressDialog != null && mProgressDialog.isShowing())) {
            return;
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(StreamUtils.getInstance().getStringFromKey(CommonStrings.STREAM_PROCESSING));
        // Cancelable so Back closes it; the request goes on and its broadcast is still handled.
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Set to null even when it was not showing, for example after Back cancelled it.
        mProgressDialog = null;
    }

    private void showAlert(String title, String msg) {
        // A broadcast can still arrive between finish and onDestroy, for example after a success;
        // no alert is shown then.
        if (isFinishing()) {
            return;
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        // A null title, as for a password reset, gives an alert without a title; OK only closes
        // it.
        mAlertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
                .setPositiveButton(android.R.string.ok, null).create();
        mAlertDialog.show();
    }

    private String getFieldText(String tag) {
        // Throws if the layout lacks the tag or the tagged view is not a TextView.
        TextView field = (TextView) getWindow().getDecorView().findViewWithTag(tag);
        return field.getText().toString();
    }

    private String getEmail() {
        // Trimmed, so an address of only spaces counts as empty in checkEmail and no surrounding
        // spaces are sent.
        return getFieldText("mazsdk_login_email").trim();
    }

    /**
     * An empty e-mail address is not sent; its message shows instead.
     */
    private boolean checkEmail() {
        // Only emptiness is checked, not the form of the address; "a" passes and goes to
        // RestHelper.
        if (TextUtils.isEmpty(getEmail())) {
            StreamUtils utils = StreamUtils.getInstance();
            showAlert(utils.getStringFromKey(CommonStrings.INCORRECT_EMAIL_TITLE),
                    utils.getStringFromKey(CommonStrings.INCORRECT_EMAIL_MSG));
            return false;
        }
        return true;
    }
}
