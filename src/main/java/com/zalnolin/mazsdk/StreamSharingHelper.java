/*
 * Drives the share dialog for the plain stream option through one shared instance. If the user is
 * not logged in, startSharing keeps the clip as pending and opens the login screen. onResume, or
 * restoreState after recreation, then shows the dialog for that clip only if login succeeded.
 * saveState writes either the open dialog's state or the pending-login flag and clip JSON into the
 * Bundle. As the dialog's CommonDialogWrapper it supplies the STREAM option type and no network
 * options, and marks sharing complete on post.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Map;

/*
 * Sharing helper for the default stream option.
 */

class StreamSharingHelper implements CommonDialogWrapper {
	private static StreamSharingHelper mInstance = null;
	private WeakReference<Activity> mWeakActivity = null;
	private SharingDialog mSharingDialog = null;
	private boolean mCheckForUserLogin = false;
	private ClipMetaData mPendingClipMetaData = null;

	private StreamSharingHelper() {
	}

	public static StreamSharingHelper getInstance(Context con) {
		// Locks on the application context object, so con must not be null.
		synchronized (con.getApplicationContext()) {
			if (mInstance == null) {
				mInstance = new StreamSharingHelper();
			}
		}
		return mInstance;
	}

	public void startSharing(Activity activity, ClipMetaData clipMetaData) {
		mWeakActivity = new WeakReference<Activity>(activity);
		if (!StreamData.getInstance().isUserLoggedIn()) {
			mPendingClipMetaData = clipMetaData;
			mCheckForUserLogin = true;
			StreamLoginActivity.createAndShow(activity);
		} else {
			createAndShowSharingDialog(clipMetaData);
		}
	}

	private void createAndShowSharingDialog(ClipMetaData clipMetaData) {
		showSharingDialog(null, clipMetaData);
	}

	private void showSharingDialog(Bundle savedInstanceState, ClipMetaData clipMetaData) {
		mSharingDialog = new SharingDialog(mWeakActivity.get(), this, savedInstanceState, clipMetaData);
		customizeDefaultView();
		mSharingDialog.show();
	}

	public void dismissDialog() {
		if (mSharingDialog != null) {
			mSharingDialog.dismiss();
		}
		mSharingDialog = null;
	}

	public void onResume() {
		onLoginCompleteShowSharingDlg();
	}

	public void saveState(Bundle savedInstanceState) {
		if (mSharingDialog != null && mSharingDialog.isShowing()) {
			savedInstanceState.putBoolean("mazsdk_sms_show", true);
			mSharingDialog.saveState(savedInstanceState);
		} else {
			// mPendingClipMetaData is set whenever startSharing sets mCheckForUserLogin, so the
			// pending clip can be written as JSON to survive recreation.
			savedInstanceState.putBoolean(PrefsCommons.PREF_STREAM_USERLOGIN_CHECK, mCheckForUserLogin);

			if (mCheckForUserLogin) {
				savedInstanceState.putString(PrefsCommons.PREF_STREAM_PENDING_CLIPDATA, mPendingClipMetaData.toJson());
			}

			savedInstanceState.putBoolean("mazsdk_sms_show", false);
		}
	}

	public void restoreState(Activity activity, Bundle savedInstanceState) {
		boolean sharingDlgStat = savedInstanceState.getBoolean("mazsdk_sms_show", false);
		if (sharingDlgStat) {
			mWeakActivity = new WeakReference<Activity>(activity);
			showSharingDialog(savedInstanceState, null);
		} else {
			mCheckForUserLogin = savedInstanceState.getBoolean(PrefsCommons.PREF_STREAM_USERLOGIN_CHECK);

			if (mCheckForUserLogin) {
				mWeakActivity = new WeakReference<Activity>(activity);
				String jsonString = savedInstanceState.getString(PrefsCommons.PREF_STREAM_PENDING_CLIPDATA);
				mPendingClipMetaData = ClipMetaData.fromJson(jsonString);
				onLoginCompleteShowSharingDlg();
			}
		}
	}

	public void onBackPress() {
		// mSharingDialog must be non-null here; the audience row is hidden again after
		// showHomeScreen, as on first show.
		mSharingDialog.showHomeScreen();
		customizeDefaultView();
	}

	// Abstract method implementation
	public void onPost(ClipMetaData clipMetaData) {
        StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.STREAM, true, false);
	}
	
	public StreamArcOptionType getStreamArcOptionType() {
        return StreamArcOptionType.STREAM;
    }
	
	public Map<String, String> getNetworkSpecificOptions() {
        return null;
    }

	private void customizeDefaultView() {
		mSharingDialog.hideAudienceRow();
	}

	private void onLoginCompleteShowSharingDlg() {
		if (mCheckForUserLogin) {
			// The flag is cleared before anything else, so the dialog is offered at most once per
			// pending clip; if login did not succeed, the pending clip is dropped.
			mCheckForUserLogin = false;

			if (StreamData.getInstance().isUserLoggedIn()) {
				createAndShowSharingDialog(mPendingClipMetaData);
			}
			mPendingClipMetaData = null;
		}
	}

}
