/*
 * Drives the camera-roll sharing option. One shared instance opens a SharingDialog for the
 * activity, relabels its post button with the "mazsdk_save" string and hides its audience row.
 * When the dialog posts, the helper copies the clip's rounded image into a "<app name> Stream"
 * folder under the public Pictures directory, asks the media scanner to index it, and reports a
 * CAMERA sharing completion. The dialog calls back through the CommonDialogWrapper methods.
 * saveState and restoreState carry a showing flag, plus the dialog's own state, across activity
 * recreation.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class CameraRollHelper implements CommonDialogWrapper {
    static CameraRollHelper mInstance = null;

    private WeakReference<Activity> mWeakActivity = null;
    private SharingDialog mSharingDialog = null;

    /**
     * Creates the single instance lazily, locking on the application context object so that
     * concurrent callers get the same instance.
     */
    public static CameraRollHelper getInstance(Context context) {
        synchronized (context.getApplicationContext()) {
            if (mInstance == null) {
                mInstance = new CameraRollHelper();
            }
        }

        return mInstance;
    }

    public void startSharing(Activity activity, ClipMetaData clipMetaData) {
        // Held weakly so that the static singleton does not keep the activity alive.
        mWeakActivity = new WeakReference<Activity>(activity);
        createAndShowSharingDialog(clipMetaData);
    }

    private void createAndShowSharingDialog(ClipMetaData clipMetaData) {
        // If the activity has already been collected, no dialog is shown.
        if (mWeakActivity.get() != null) {
            showSharingDialog(null, clipMetaData);
        }
    }

    /**
     * bundle is null for a new share, and clipMetaData is null when restoring. SharingDialog
     * receives both either way.
     */
    private void showSharingDialog(Bundle bundle, ClipMetaData clipMetaData) {
        mSharingDialog = new SharingDialog(mWeakActivity.get(), this, bundle, clipMetaData);

        // Applied after the dialog is built and before it shows. onBackPress applies it again
        // after returning to the home screen.
        customizeDefaultView();

        mSharingDialog.show();
    }

    @Override
    public void dismissDialog() {
        if (mSharingDialog != null) {
            mSharingDialog.dismiss();
        }

        // Cleared even when the dialog was already null, so a later saveState records the dialog
        // as not showing.
        mSharingDialog = null;
    }

    public void onResume() {
    }

    public void saveState(Bundle bundle) {
        if ((mSharingDialog != null) && mSharingDialog.isShowing()) {
            bundle.putBoolean(PrefsCommons.PREF_IS_CAMERAROLL_DIALOG_SHOWING, true);

            mSharingDialog.saveState(bundle);
        } else {
            bundle.putBoolean(PrefsCommons.PREF_IS_CAMERAROLL_DIALOG_SHOWING, false);
        }
    }

    public void restoreState(Activity activity, Bundle bundle) {
        // Rebuilds the dialog only when the saved flag is true, using the new activity and the
        // saved bundle.
        if (bundle.getBoolean(PrefsCommons.PREF_IS_CAMERAROLL_DIALOG_SHOWING, false)) {
            mWeakActivity = new WeakReference<Activity>(activity);
            showSharingDialog(bundle, null);
        }
    }

    @Override
    public void onBackPress() {
        mSharingDialog.showHomeScreen();
        customizeDefaultView();
    }

    @Override
    public void onPost(ClipMetaData clipMetaData) {
        // Starts as an error, so a clip without a rounded file is reported as failed.
        boolean errorRaised = true;

        File src = clipMetaData.mRoundedFile;
        if (src != null) {
            // For app name Foo and source file a.jpg, the target is Pictures/Foo Stream/a.jpg.
            File cameraFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + StreamUtils.getInstance().getAppName() + " Stream" + File.separator + src.getName());
            // Creates the Stream folder if it is missing. The result is not checked.
            cameraFile.getParentFile().mkdirs();

            errorRaised = (!StreamUtils.getInstance().copyFile(src, cameraFile));
            // Registers the file with the media store so it shows in the gallery. This runs
            // whether or not the copy succeeded.
            MediaScannerConnection.scanFile(mWeakActivity.get(), new String[]{cameraFile.toString()}, null, null);
        }

        StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.CAMERA, true, errorRaised);
    }

    @Override
    public StreamArcOptionType getStreamArcOptionType() {
        return StreamArcOptionType.CAMERA;
    }

    private void customizeDefaultView() {
        // The post button is found by its tag inside the dialog window's decor view.
        ViewGroup decorViewGroup = (ViewGroup)(mSharingDialog.getWindow().getDecorView());

        String composeMsg = StreamUtils.getInstance().getStringFromKey("mazsdk_save");
        Button postButton = (Button)(decorViewGroup.findViewWithTag("mazsdk_sharingdialog_post"));
        postButton.setText(composeMsg);

        mSharingDialog.hideAudienceRow();
    }

    @Override
    public Map<String, String> getNetworkSpecificOptions() {
        Map<String, String> networkList = new HashMap<String, String>();

        // The only option passed is photo_album, set to "Stream".
        networkList.put("photo_album", "Stream");

        return networkList;
    }
}
