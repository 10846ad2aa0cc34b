package com.zalnolin.mazsdk;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

/**
 * A sharing option that runs through a SharingDialog. The dialog calls back into its wrapper
 * (post, back, dismiss); the host drives the wrapper's life cycle (start, resume, save, restore).
 */
interface CommonDialogWrapper {

    public void startSharing(Activity activity, ClipMetaData clipMetaData);

    public void onResume();

    public void saveState(Bundle outState);

    public void restoreState(Activity activity, Bundle savedInstanceState);

    public void dismissDialog();

    public void onBackPress();

    public void onPost(ClipMetaData clipMetaData);

    public Map<String, String> getNetworkSpecificOptions();

    public StreamArcOptionType getStreamArcOptionType();
}
