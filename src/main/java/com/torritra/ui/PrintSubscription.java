package com.torritra.ui;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Checks the login info against the print subscription service in the background and reports the
 * result to its listener.
 */
public class PrintSubscription extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Receives the progress and the result of the subscription check.
	 */
	public interface OnPrintSubscriptionListener {
		public void onTaskStart();

		public void onTaskComplete(boolean finished, boolean success, String title, String msg);

		public void onTaskCancel();

		public void onMessageDialog(String title, String message, String urlToShowOnOkClick,
				boolean isInAppPurchaseMessage);
	}

	public PrintSubscription(MagAppZineApp app) {
	}

	public void setInfo(JSONObject info) {
	}

	public void setOnPrintSubscriptionListener(OnPrintSubscriptionListener listener) {
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return false;
	}
}
