package com.zalnolin.mazsdk;

import android.app.Activity;

import java.util.Map;

/**
 * A sharing option that runs through a SharingDialog. The dialog calls back into its wrapper
 * (post, back, dismiss); the host starts the wrapper and resumes it.
 */
interface CommonDialogWrapper {

    /**
     * This is the host's entry point; the dialog's calls to onPost, onBackPress and dismissDialog
     * follow from it.
     */
    public void startSharing(Activity activity, ClipMetaData clipMetaData);

    public void onResume();

    public void dismissDialog();

    public void onBackPress();

    public void onPost(ClipMetaData clipMetaData);

    public Map<String, String> getNetworkSpecificOptions();

    public StreamArcOptionType getStreamArcOptionType();
}
