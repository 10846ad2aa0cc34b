package com.zalnolin.mazsdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

/**
 * The sharing sheet shown for one sharing option: the clip, a comment, an audience row and a post
 * button (tagged mazsdk_sharingdialog_post). Post, back and dismiss are handed to its wrapper.
 */
class SharingDialog extends Dialog {

    private CommonDialogWrapper mDialogWrapper = null;
    private ClipMetaData mClipMetaData = null;

    /**
     * @param savedInstanceState state written by saveState, or null for a new dialog
     * @param clipMetaData       the clip to share, or null
     */
    public SharingDialog(Activity activity, CommonDialogWrapper dialogWrapper, Bundle savedInstanceState, ClipMetaData clipMetaData) {
        super(activity);
        mDialogWrapper = dialogWrapper;
        mClipMetaData = clipMetaData;
    }

    public void saveState(Bundle outState) {
    }

    public void showHomeScreen() {
    }

    public void hideAudienceRow() {
    }
}
