/*
 * Shows a full-screen dialog with a WebView for web-based authorization, taking its layout, title,
 * style and background from StreamUtils by resource key. onCreate inflates the layout, wires the
 * cancel button to dismiss, restores any saved WebView state, and lets the manager configure the
 * WebView before JavaScript is enabled. saveState writes the WebView state and the clip metadata
 * as JSON into a bundle. Dismissing the dialog re-enables all user interaction and has the manager
 * clean up the WebView.
 */
package com.zalnolin.mazsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Dialog to handle Web-Based Authorization
 *
 */
@SuppressLint("SetJavaScriptEnabled")
class AuthorizationDialog extends Dialog implements
        DialogInterface.OnDismissListener {
    WebView mWebView;
    boolean mCleanupDone;
    String mAuthorizationTitle;
    WebViewClient mWebViewClient;
    Bundle mAuthDlgBundle = null;
    /**
     * A weak reference keeps the dialog from holding the activity. onCreate dereferences it to
     * read the activity's window flags.
     */
    WeakReference<Activity> mWeakActivity = null;
    ClipMetaData mClipMetaData = null;
    Context mAppContext;

    AuthorizationDialogManager mDialogMgr;

    public ClipMetaData getClipMetaData() {
        return mClipMetaData;
    }

    /**
     * Set up the dialog
     *
     * @param activity      Activity hosting the dialog
     * @param dialogMgr     Manager that sets up and cleans up the WebView
     * @param webViewClient WebViewClient to be used
     * @param authDlgBundle authorizationDialogBundle
     * @param clipMetaData  ClipMetaData
     */
    public AuthorizationDialog(Activity activity,
                               AuthorizationDialogManager dialogMgr, WebViewClient webViewClient,
                               Bundle authDlgBundle, ClipMetaData clipMetaData) {
        super(activity, StreamUtils.getInstance().getStyleFromKey(
                "mazsdk_Web_Auth_DialogTheme"));
        mWeakActivity = new WeakReference<Activity>(activity);
        mClipMetaData = clipMetaData;
        mAppContext = activity;
        mDialogMgr = dialogMgr;
        // The title is a string resource key; onCreate resolves it to text.
        mAuthorizationTitle = dialogMgr.getAuthTitle();
        // The dialog is its own dismiss listener, so every dismissal goes through onDismiss and
        // cleanupOnDismiss.
        setOnDismissListener(this);
        mCleanupDone = false;
        mWebViewClient = webViewClient;
        mAuthDlgBundle = authDlgBundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams attrs = mWeakActivity.get().getWindow()
                .getAttributes();
        // Copies the activity's fullscreen flag so the dialog does not bring back the status bar
        // over a fullscreen activity.
        if ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        Drawable dr = StreamUtils.getInstance().getDrawableFromKey(
                "mazsdk_web_auth_dialog_background");
        getWindow().setBackgroundDrawable(dr);
        super.onCreate(savedInstanceState);
        int layoutId = StreamUtils.getInstance().getLayoutFromKey(
                "mazsdk_web_auth_dialog_layout");
        setContentView(layoutId);
        // The layout's views are found by tag, not by id, so the layout must carry these exact
        // tags.
        Button cancelButton = (Button) getWindow().getDecorView()
                .findViewWithTag("mazsdk_web_auth_dialog_cancelTag");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Set the title of the layout
        TextView titleTextView = (TextView) getWindow()
                .getDecorView()
                .findViewWithTag(
                        "mazsdk_web_auth_dialog_titleTag");
        titleTextView.setText(StreamUtils.getInstance().getStringFromKey(
                mAuthorizationTitle));

        // Set up the WebView
        mWebView = (WebView) getWindow().getDecorView().findViewWithTag(
                "mazsdk_web_auth_dialog_webViewTag");

        mWebView.setWebViewClient(mWebViewClient);

        // Saved WebView state is restored before the manager sets the WebView up.
        if (mAuthDlgBundle != null) {
            mWebView.restoreState(mAuthDlgBundle);
        }

        mDialogMgr.setUpWebView(mWebView);

        mWebView.getSettings().setJavaScriptEnabled(true);

    }

    @Override
    public void show() {

        // Cleared on every show so that a later dismissal can run cleanup again, as long as the
        // manager has not been released.
        mCleanupDone = false;

        super.show();
        // Make the dialog fill the whole screen
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The size is changed after super.show, once the window has its attributes, so both
        // dimensions fill the screen.
        Window window = getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        StreamUtils.getInstance().setUserInteractionEnabled(
                StreamUtils.USER_INTERACTION_TYPE.ALL, true);
        cleanupOnDismiss();
    }

    public void saveState(Bundle bundle) {
        mWebView.saveState(bundle);
        if (mClipMetaData != null) {
            String jsonString = mClipMetaData.toJson();
            // Saved under this key next to the WebView state, so the clip can be rebuilt from the
            // same bundle.
            bundle.putString("mazsdk_ad_clipdatakey", jsonString);
        }
    }

    void cleanupOnDismiss() {
        // The manager is let go at the first cleanup, so a dialog shown again cleans up once only.
        if (!mCleanupDone && mDialogMgr != null) {
            mCleanupDone = true;
            mDialogMgr.cleanupWebView(this);
            mDialogMgr = null;
        }
    }

}
