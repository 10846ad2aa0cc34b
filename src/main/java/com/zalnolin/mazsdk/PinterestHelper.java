/*
 * Shares a clip to the Pinterest app through a SharingDialog. startSharing records the activity
 * and shows the dialog with a relabeled post button and a hidden audience row. Posting calls
 * onPost, which registers this object as the StreamUI activity-result handler, copies the clip
 * into Pictures/Stream, and sends an image/png ACTION_SEND pinned to the first installed package
 * whose name contains pinterest. onActivityResult closes the dialog and unregisters the handler
 * when that request code returns. saveState and restoreState carry the dialog across activity
 * recreation through a boolean flag in the Bundle.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

class PinterestHelper implements CommonDialogWrapper, IActivityResultHandler {

    private static PinterestHelper mInstance = null;
    /**
     * Checked in onActivityResult to recognise the return from the Pinterest app.
     */
    private static int PINTEREST_REQUEST_CODE = 20001;

    /**
     * Null whenever no dialog is held; dismissDialog and onActivityResult reset it.
     */
    private SharingDialog mSharingDialog = null;

    /**
     * Set by startSharing or restoreState, and read by onPost and the dialog code.
     */
    private Context mAppContext = null;
    private WeakReference<Activity> mWeakActivity = null;

    private PinterestHelper() {
    }

    public static PinterestHelper getInstance(Context context) {
        // Locking on the application context makes callers from any activity of the app wait on
        // the same object.
        synchronized (context.getApplicationContext()) {
            if (mInstance == null) {
                mInstance = new PinterestHelper();
            }
        }
        return mInstance;
    }

    public void startSharing(Activity activity, ClipMetaData content) {
        mWeakActivity = new WeakReference<Activity>(activity);
        mAppContext = activity.getApplicationContext();

        showSharingDialog(null, content);
    }

    private void showSharingDialog(Bundle savedInstanceState, ClipMetaData content) {
        // When called from restoreState, content is null and the saved Bundle is passed in its
        // place.
        mSharingDialog = new SharingDialog(mWeakActivity.get(), this, savedInstanceState, content);
        // Must follow construction, because customizeDefaultView looks up views in the new
        // dialog's window.
        customizeDefaultView();
        mSharingDialog.show();
    }

    @Override
    public void dismissDialog() {
        if (mSharingDialog != null) {
            mSharingDialog.dismiss();
        }
        // Cleared even when it was already null, so a later saveState records the dialog as not
        // showing.
        mSharingDialog = null;
    }

    public void onResume() {
        //DO nothing
    }

    public void saveState(Bundle outState) {
        // The flag is written on both branches, so restoreState can always rely on it; the dialog
        // adds its own state only while it is showing.
        if (mSharingDialog != null && mSharingDialog.isShowing()) {
            outState.putBoolean(PrefsCommons.PREF_IS_PINTEREST_DIALOG_SHOWING, true);
            mSharingDialog.saveState(outState);
        } else {
            outState.putBoolean(PrefsCommons.PREF_IS_PINTEREST_DIALOG_SHOWING, false);
        }
    }

    public void restoreState(Activity activity, Bundle savedInstanceState) {
        // Only a true flag causes the activity to be recorded and the dialog rebuilt from the
        // Bundle; otherwise nothing changes.
        if (savedInstanceState.getBoolean(PrefsCommons.PREF_IS_PINTEREST_DIALOG_SHOWING, false)) {
            mWeakActivity = new WeakReference<Activity>(activity);
            mAppContext = activity.getApplicationContext();

            showSharingDialog(savedInstanceState, null);
        }
    }

    @Override
    public void onBackPress() {
        if (mSharingDialog != null) {
            // Return to home screen of sharing dialog
            mSharingDialog.showHomeScreen();
            // The customization is applied again after returning to the home screen, so the
            // Pinterest label and the hidden audience row also hold there.
            customizeDefaultView();
        }
    }

    @Override
    public void onPost(ClipMetaData clipMetaData) {
        // Registered first so that the Pinterest activity's result is routed to onActivityResult.
        StreamUI.getInstance(mWeakActivity.get()).setOnActivityResultHandler(this);

        File clipFile = clipMetaData.mRoundedFile;
        if (clipFile == null) {
            StreamUtils.getInstance().showToast(StreamUtils.getInstance().getStringFromKey("mazsdk_sharingPostingFailed"));
            return;
        }

        File externalStorageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + File.separator + "Stream" + File.separator + clipFile.getName());

        externalStorageFile.getParentFile().mkdirs(); // NOTE: Avoid file not found exception

        StreamUtils.getInstance().copyFile(clipFile, externalStorageFile);

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        // The same default-tag text fills the text, title and subject extras.
        shareIntent.putExtra(Intent.EXTRA_TEXT, clipMetaData.getClipSharingTextWithDefaultTags());
        shareIntent.putExtra(Intent.EXTRA_TITLE, clipMetaData.getClipSharingTextWithDefaultTags());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, clipMetaData.getClipSharingTextWithDefaultTags());

        Uri uri = Uri.parse(StreamUtils.getInstance().getContentUriForFile(clipFile));

        // Add a clip file for attachment
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // Of the activities that accept this send, the first whose package name contains pinterest
        // is chosen and the intent is pinned to it.
        List<ResolveInfo> resInfo = mAppContext.getPackageManager().queryIntentActivities(shareIntent, 0);
        boolean pinterestPosting = false;
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                String packageName = info.activityInfo.packageName;
                if (packageName.contains("pinterest")) {
                    shareIntent.setPackage(packageName);
                    pinterestPosting = true;
                    break;
                }
            }

            if (pinterestPosting) {
                mWeakActivity.get().startActivityForResult(shareIntent, PINTEREST_REQUEST_CODE);
            }
        }

        // Reached when no activity handles the send at all, or when none of them matches
        // pinterest.
        if (!pinterestPosting) {
            // Pinterest app not found
            StreamUtils.getInstance().showToast(StreamUtils.getInstance().getStringFromKey("mazsdk_install_pinterest"),
                    StreamArcOptionType.PINTEREST);
        }

    }

    @Override
    public Map<String, String> getNetworkSpecificOptions() {
        return null;
    }

    @Override
    public StreamArcOptionType getStreamArcOptionType() {
        return StreamArcOptionType.PINTEREST;
    }

    private void customizeDefaultView() {

        // The post button is found by its view tag inside the dialog's decor view.
        ViewGroup root = (ViewGroup) mSharingDialog.getWindow().getDecorView();

        // Change text of Post button
        Button postButton = (Button) root.findViewWithTag("mazsdk_sharingdialog_post");
        postButton.setText(StreamUtils.getInstance().getStringFromKey("mazsdk_sharing_sheet_post_button_pint"));

        // Hide the audience row
        mSharingDialog.hideAudienceRow();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, leaving the dialog and the handler in place.
        if (requestCode == PINTEREST_REQUEST_CODE) {

            if (mSharingDialog != null) {
                mSharingDialog.dismiss();
            }
            mSharingDialog = null;

            // Unregisters this object, so later results are no longer routed here.
            StreamUI.getInstance(mWeakActivity.get()).setOnActivityResultHandler(null);

        }
    }
}
