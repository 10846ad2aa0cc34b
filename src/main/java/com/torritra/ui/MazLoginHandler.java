/*
 * Holds the login JSON for a subscription check, starting from the copy the application has
 * stored. setUserInfo writes credentials into its subscriberdata object, getUserInfo reads that
 * object back for prefilling, and validate hands the whole JSON to a PrintSubscription task kept
 * on the application. When the task reports, the application's stored login info is saved or
 * cleared and the one OnFinishListener is told the outcome. mListener is read only when the task
 * reports, so it must be set by then.
 */
package com.torritra.ui;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MazLoginHandler {
	private Context mContext;
	private JSONObject mLoginInfo;
	private OnFinishListener mListener;

	public MazLoginHandler(Context context) {
		mContext = context;
		final MagAppZineApp theApp = (MagAppZineApp) mContext.getApplicationContext();
		// A null value means nothing is stored, which hasUserInfo reports as false.
		mLoginInfo = theApp.getLoginInfo();
	}

	public MazLoginHandler setOnFinishListener(OnFinishListener onFinishListener) {
		mListener = onFinishListener;
		return this;
	}

	public boolean hasUserInfo() {
		return mLoginInfo != null;
	}

	public MazLoginHandler setUserInfo(String user, String pass) {
		// When this handler has no stored info, the first credentials create the top-level object
		// with the publisher id and the android flag.
		if (mLoginInfo == null) {
			mLoginInfo = new JSONObject();
			try {
				mLoginInfo.put("publisherid", ((MagAppZineApp) mContext.getApplicationContext()).getPublicationId());
				mLoginInfo.put("android", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		JSONObject subscriberdata = null;
		try {
			// get throws when the key is absent; the exception is caught and a new object is made
			// below.
			subscriberdata = (JSONObject) mLoginInfo.get("subscriberdata");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (subscriberdata == null) {
			subscriberdata = new JSONObject();
		}
		try {
			// Each call overwrites the login type and both credentials.
			subscriberdata.put("logintype", "7");
			subscriberdata.put("user", user);
			subscriberdata.put("password", pass);
			mLoginInfo.put("subscriberdata", subscriberdata);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return this;
	}

	/**
	 * Returns null when there is no login JSON or it has no subscriberdata entry.
	 */
	public JSONObject getUserInfo() {
		JSONObject subscriberdata = null;
		if (hasUserInfo()) {
			try {
				subscriberdata = (JSONObject) mLoginInfo.get("subscriberdata");
			} catch (JSONException e) {
				subscriberdata = null;
				e.printStackTrace();
			}
		}

		return subscriberdata;
	}

	public void validate() {
		final MagAppZineApp theApp = (MagAppZineApp) mContext.getApplicationContext();
		PrintSubscription printsubTask = theApp.getPrintSubTask();
		// An AsyncTask can run only once, so any task that is not running is replaced on the
		// application with a fresh one. A running task is reused and gets this handler's info and
		// listener.
		if (printsubTask == null || AsyncTask.Status.RUNNING != printsubTask.getStatus()) {
			theApp.setPrintSubTask(new PrintSubscription(theApp));
			printsubTask = theApp.getPrintSubTask();
		}

		printsubTask.setInfo(mLoginInfo);

		printsubTask.setOnPrintSubscriptionListener(new PrintSubscription.OnPrintSubscriptionListener() {

			@Override
			public void onTaskStart() {
			}

			@Override
			public void onTaskComplete(boolean finished, boolean success, String title, String msg) {
				// A result that is neither finished nor successful leaves the stored info as it
				// is.
				if (success) {
					theApp.storeLoginInfo(mLoginInfo);
				} else if (finished) {
					// Finished without success: clear the stored login info.
					theApp.storeLoginInfo(null);
				}

				if (mListener != null) {
					mListener.onFinished(success, title, msg);
				}
			}

			// A cancel is reported as a failure with no title or message.
			@Override
			public void onTaskCancel() {
				if (mListener != null) {
					mListener.onFinished(false, null, null);
				}
			}

			@Override
			public void onMessageDialog(String title, String message, String urlToShowOnOkClick,
					boolean isInAppPurchaseMessage) {
			}
		});

		// Only a fresh task is executed; a reused task is already running.
		if (AsyncTask.Status.RUNNING != printsubTask.getStatus()) {
			printsubTask.execute();
		}
	}

	public interface OnFinishListener {
		public void onFinished(boolean success, String title, String message);
	}
}
