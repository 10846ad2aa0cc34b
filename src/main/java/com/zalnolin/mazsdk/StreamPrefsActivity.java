/*
 * Shows a switch for each optional sharing network, the SDK version and the stream account, and
 * keeps these views in step with the SDK's state. Each switch stores its preference at once and
 * then tells SharingOptionsData. The account button signs out or opens StreamLoginActivity,
 * depending on StreamData at tap time. onResume redraws the account views, so a sign-in finished
 * on the login screen shows on return.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import java.io.InputStream;

/**
 * Stream settings: the optional sharing networks on and off, the stream account, the version.
 */
public class StreamPrefsActivity extends Activity {

    /**
     * The options that can be turned off, with their view tags and the preference keys
     * SharingOptionsData.getEnabledStateForOption reads.
     */
    private static final StreamArcOptionType[] OPTIONS = {
            StreamArcOptionType.TWITTER, StreamArcOptionType.TUMBLR,
            StreamArcOptionType.PINTEREST, StreamArcOptionType.EVERNOTE };
    /**
     * The same index in OPTIONS, OPTION_TAGS and OPTION_KEYS belongs together, so the three arrays
     * must keep the same length and order.
     */
    private static final String[] OPTION_TAGS = {
            "mazsdk_prefs_twitter", "mazsdk_prefs_tumblr", "mazsdk_prefs_pinterest", "mazsdk_prefs_evernote" };
    private static final String[] OPTION_KEYS = {
            PrefsCommons.PREF_TWITTER_KEY, PrefsCommons.PREF_TUMBLR_KEY,
            PrefsCommons.PREF_PINTEREST_KEY, PrefsCommons.PREF_EVERNOTE_KEY };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StreamUtils.getInstance().getLayoutFromKey("mazsdk_streamprefs"));
        View rootView = getWindow().getDecorView();

        // For index 1, the tumblr switch is loaded from SharingOptionsData and writes
        // PREF_TUMBLR_KEY.
        for (int i = 0; i < OPTIONS.length; i++) {
            // Copied to finals so each listener keeps its own option and key.
            final StreamArcOptionType option = OPTIONS[i];
            final String key = OPTION_KEYS[i];
            CompoundButton checkBox = (CompoundButton) rootView.findViewWithTag(OPTION_TAGS[i]);
            // Set before the listener is attached, so loading the stored state neither writes it
            // back nor notifies SharingOptionsData.
            checkBox.setChecked(SharingOptionsData.getInstance().getEnabledStateForOption(option));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The SDK's own preferences file, where SharingOptionsData reads the state.
                    SharedPreferences.Editor editor = StreamUtils.getInstance().getPrefsEditor();
                    editor.putBoolean(key, isChecked);
                    // commit writes synchronously, so the stored value is in place before
                    // enableStateChanged runs.
                    editor.commit();
                    SharingOptionsData.getInstance().enableStateChanged(option, isChecked);
                }
            });
        }

        TextView versionView = (TextView) rootView.findViewWithTag("mazsdk_prefs_version");
        // The STREAM_VERSION format receives the version as its argument; an unreadable version
        // file gives an empty one.
        versionView.setText(String.format(StreamUtils.getInstance().getStringFromKey(CommonStrings.STREAM_VERSION),
                getSdkVersion()));

        Button accountButton = (Button) rootView.findViewWithTag("mazsdk_prefs_account_button");
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login state is read at tap time, so the button acts on the current account
                // even if its label is out of date.
                if (StreamData.getInstance().isUserLoggedIn()) {
                    logOut();
                } else {
                    // The login screen closes itself on success, and onResume here then redraws
                    // the account views.
                    StreamLoginActivity.createAndShow(StreamPrefsActivity.this);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also after the login screen closes, so a new sign-in shows here.
        updateAccountViews();
    }

    /**
     * Clears the stream user and signs out of the network the account was signed in with.
     */
    private void logOut() {
        // Read first, so the network sign-out below still knows which network to leave once the
        // stream user is cleared.
        StreamData.LoginNetworkType networkType = StreamData.getInstance().getUserLoginNetworkType();
        StreamData.getInstance().logOut();
        // Any other type ends with only the stream user cleared.
        if (networkType == StreamData.LoginNetworkType.TWITTER) {
            TwitterHelper.getInstance(this).logOut();
        } else if (networkType == StreamData.LoginNetworkType.FACEBOOK) {
            LoginManager.getInstance().logOut();
        }
        // Redrawn here, since a sign-out on this screen does not trigger onResume.
        updateAccountViews();
    }

    private void updateAccountViews() {
        View rootView = getWindow().getDecorView();
        TextView accountText = (TextView) rootView.findViewWithTag("mazsdk_prefs_account_text");
        Button accountButton = (Button) rootView.findViewWithTag("mazsdk_prefs_account_button");
        StreamUtils utils = StreamUtils.getInstance();
        StreamData data = StreamData.getInstance();
        if (data.isUserLoggedIn()) {
            // Falls back to the e-mail when the account has no name.
            String name = data.getUserName() != null ? data.getUserName() : data.getUserEmail();
            // LOGGED_IN_WITH receives the name first and the network name second.
            accountText.setText(String.format(utils.getStringFromKey(CommonStrings.LOGGED_IN_WITH), name,
                    getNetworkName(data.getUserLoginNetworkType())));
            accountButton.setText(utils.getStringFromKey("mazsdk_prefs_logout"));
        } else {
            accountText.setText(utils.getStringFromKey("mazsdk_prefs_not_logged_in"));
            accountButton.setText(utils.getStringFromKey("mazsdk_prefs_login"));
        }
    }

    private String getNetworkName(StreamData.LoginNetworkType networkType) {
        // Any type other than FACEBOOK or TWITTER is shown as e-mail.
        switch (networkType) {
            case FACEBOOK:
                return StreamUtils.getInstance().getStringFromKey("mazsdk_network_facebook");
            case TWITTER:
                return StreamUtils.getInstance().getStringFromKey("mazsdk_network_twitter");
            default:
                return StreamUtils.getInstance().getStringFromKey("mazsdk_network_email");
        }
    }

    /**
     * The SDK version from res/raw/mazsdk_version.txt.
     */
    private String getSdkVersion() {
        // getIdentifier returns 0 when the raw resource is absent; openRawResource then throws and
        // the version is empty.
        int id = getResources().getIdentifier("mazsdk_version", "raw", getPackageName());
        try {
            InputStream is = getResources().openRawResource(id);
            try {
                return StreamUtils.getInstance().convertStreamToString(is).trim();
            } finally {
                // Closed on every path, including a failed read; a failing close also ends in the
                // empty version.
                is.close();
            }
        } catch (Exception e) {
            return "";
        }
    }
}
