/*
 * Shares a clip by email. startSharing shows a loading dialog, marks the clip private and hands it
 * to StreamShareHandler for upload with a callback. On a successful reply the callback copies
 * landing_page and s3_url into the clip and calls onPost, which builds an email chooser on the
 * activity's UI thread. A failed reply or an error dismisses the dialog and reports completion to
 * StreamUtils. The dialog, weak activity, app context and copied file live in one shared instance,
 * so each startSharing call replaces what an earlier call stored.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class EmailHelper {
	private static EmailHelper mInstance = null;
	
	private Context mAppContext = null;
	private WeakReference<Activity> mWeakActivity = null;
	private File mExternalStorageFile = null;
	/**
	 * onActivityResult in the launching activity receives this code, 20000, when the email chooser
	 * returns.
	 */
	private static int EMAIL_REQUEST_CODE = 20000;
	private ProgressDialog mProgressDialog = null;

	private EmailHelper() {
		mAppContext = null;
		mWeakActivity = null;
		mExternalStorageFile = null;
		mProgressDialog = null;
	}

	/**
	 * The lock is the application context, so calls made with any context from the same app
	 * contend for one object. The context is used only for locking and is never stored; a null
	 * context throws a NullPointerException.
	 */
	public static EmailHelper getInstance(Context inContext) {
		synchronized (inContext.getApplicationContext()) {
			if (mInstance == null) {
				mInstance = new EmailHelper();
			}
		}
		return mInstance;
	}

	/**
	 * Can be called with no dialog or an already closed one; the field is cleared in every case.
	 */
	public void dismissDialog() {
		if(mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
	}

	public void startSharing(Activity activity,
			final ClipMetaData clipMetaData) {
		mProgressDialog = new ProgressDialog(activity,
				ProgressDialog.THEME_HOLO_LIGHT);
		mProgressDialog.setMessage(StreamUtils.getInstance().getStringFromKey(
				"mazsdk_loading"));
		mProgressDialog.setCancelable(true);

		mProgressDialog.show();
		clipMetaData.mStreamPrivate = true;
		// Held weakly so the shared instance does not keep the activity alive; onPost gives up if
		// it has been cleared.
		mWeakActivity = new WeakReference<Activity>(activity);
		mAppContext = activity.getApplicationContext();
		Callback<Map<String, Object>> streamCallback = new Callback<Map<String, Object>>() {
			@Override
			public void success(Map<String, Object> result, Response response) {
				// A null result together with a null response still leads to posting; otherwise
				// a result that is missing, has no "success" entry or a false one fails the share.
				if(result == null && response == null) {
					onPost(clipMetaData);
				} else if (result != null && Boolean.TRUE.equals(result.get("success"))) {
					// Values are cast to String, so a non-String entry throws a
					// ClassCastException. "success" must be Boolean.TRUE: a reply of {"success":
					// "true"} takes the failure branch.
					clipMetaData.landing_page = (String) result
							.get("landing_page");
					clipMetaData.s3_url = (String) result.get("s3_url");
					onPost(clipMetaData);
				} else {
					dismissDialog();
					// Failure paths pass true, true, while onPost passes false, false.
					StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.EMAIL, true, true);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				dismissDialog();
				StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.EMAIL, true, true);
			}
		};
		StreamShareHandler streamShareHandler = new StreamShareHandler();
		streamShareHandler.UploadtoS3andSharetoStream(mAppContext, clipMetaData,
				StreamArcOptionType.EMAIL, null, streamCallback);
	}

	/**
	 * If the activity is gone, this returns before posting anything and before marking completion,
	 * leaving the dialog as it was.
	 */
	public void onPost(final ClipMetaData clipMetaData) {
		if ((mWeakActivity == null)||(mWeakActivity.get() == null))
			return;

		// init hands the clip to the Runnable's field, because run executes later on the UI
		// thread.
		mWeakActivity.get().runOnUiThread(new Runnable() {
			private ClipMetaData mClipMetaData = null;

			public Runnable init(ClipMetaData clipMetadata) {
				mClipMetaData = clipMetadata;
				return this;
			}

			@Override
			public void run() {
				File fileEntry = mClipMetaData.mRoundedFile;
				if (fileEntry == null) {
					//File does not exist
					StreamUtils.getInstance().showToast(
							StreamUtils.getInstance().getStringFromKey(
									CommonStrings.POSTING_FAILED));
					// Returns before any intent is built, so no chooser opens and the dialog is
					// not dismissed here.
					return;
				}

				String subject = mClipMetaData.mTitle;
				String body = mClipMetaData.getClipSharingTextWithTagsAndUrl();
				Intent emailIntent = new Intent (Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, body);

				// The copy goes under the public Pictures directory: a rounded file named img.png
				// becomes Pictures/Stream/img.png.
				mExternalStorageFile = new File	(Environment.getExternalStoragePublicDirectory
							(Environment.DIRECTORY_PICTURES)
							+ File.separator + "Stream"	+ File.separator + fileEntry.getName());

				// Creates the Stream folder if needed so copyFile has a parent directory; the
				// mkdirs result is ignored.
				mExternalStorageFile.getParentFile().mkdirs();
				StreamUtils.getInstance().copyFile(fileEntry,mExternalStorageFile);

				// emailIntent is only used to query which activities can handle the send; it is
				// never launched, so this path Uri never reaches an email app.
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mExternalStorageFile.getAbsolutePath()));

				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				//Check if there are any apps to handle the send intent (noMatch case)
				List<ResolveInfo> resInfo =
						mAppContext.getPackageManager().queryIntentActivities(emailIntent, 0);
				if (resInfo.isEmpty()) {
					StreamUtils.getInstance().showToast(
							StreamUtils.getInstance().getStringFromKey(
									CommonStrings.NO_EMAIL_APP),StreamArcOptionType.EMAIL);
					return;
				}

				//Create one intent for each present email-capable app
				List<Intent> targetedShareIntents = new ArrayList<Intent>();
				for(Iterator<ResolveInfo> i =resInfo.iterator();i.hasNext();)
				{
					ResolveInfo resolveInfo = i.next();
					String packageName = resolveInfo.activityInfo.packageName;
					Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
					targetedShareIntent.setType("message/rfc822");
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, body);
					//Gmail gets the attachment as a content uri
					if ((packageName.endsWith(".gm"))||
							(resolveInfo.activityInfo.name.toLowerCase(Locale.US).contains("gmail")))
					{
						// Both branches attach the content Uri of the original rounded file, not
						// the copy in Pictures.
						targetedShareIntent.putExtra(
								Intent.EXTRA_STREAM,
								Uri.parse(StreamUtils
										.getInstance()
										.getContentUriForFile(fileEntry)));
					}
					else //other apps get a content uri too, as a file uri may not leave the app
					{
						targetedShareIntent.putExtra(
								Intent.EXTRA_STREAM,
								Uri.parse(StreamUtils
										.getInstance()
										.getContentUriForFile(fileEntry)));
					}
					// Pinning each intent to one package limits the chooser to the apps found
					// above.
					targetedShareIntent.setPackage(packageName);
					targetedShareIntents.add(targetedShareIntent);
				}

				//Create initial chooser intent, all other intents are attached to it
				Intent chooserIntent = Intent.createChooser(
						targetedShareIntents.remove(0), "Select Email App");
				if(targetedShareIntents.size() > 0) {
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							targetedShareIntents.toArray(new Parcelable[] {}));
				}

				//Launch the chooser
				mWeakActivity.get().startActivityForResult(chooserIntent, EMAIL_REQUEST_CODE);

				// The dialog is dismissed only after the chooser has been started.
				if(mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				mProgressDialog = null;
			}
		}.init(clipMetaData));

		// Runs as soon as the Runnable is posted, before it has run, so completion is reported
		// whether or not the user picks an app.
		StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.EMAIL, false, false);
	}
}
