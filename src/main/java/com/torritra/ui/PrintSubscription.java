/*
 * Sends the JSON login info given to setInfo to the subscription server and hands the server's
 * answer to the listener. It posts the info as a UTF-8 JSON body to the URL in the app's string
 * resources on the background thread and reads the whole reply into a JSONObject. The info and the
 * listener must be set before execute. A missing info, a non-200 status, a cancel, a network error
 * or an unreadable body all give a null answer, which reaches the listener as an unfinished,
 * failed check with no title or message.
 */
package com.torritra.ui;

import android.os.AsyncTask;

import com.torritra.jiujitsu.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Checks the login info against the print subscription service in the background and reports the
 * result to its listener. The service answers {"valid":..., "title":..., "message":...}.
 */
public class PrintSubscription extends AsyncTask<Void, Void, JSONObject> {

	/**
	 * Used for both the connect and the read, so an unresponsive server fails the check after at
	 * most 15 seconds per phase.
	 */
	private static final int TIMEOUT_MS = 15000;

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

	private final MagAppZineApp mApp;
	/**
	 * Volatile because it is set on the caller's thread and read on the worker thread.
	 */
	private volatile JSONObject mInfo = null;
	private OnPrintSubscriptionListener mListener = null;

	public PrintSubscription(MagAppZineApp app) {
		mApp = app;
	}

	public void setInfo(JSONObject info) {
		mInfo = info;
	}

	public void setOnPrintSubscriptionListener(OnPrintSubscriptionListener listener) {
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onTaskStart();
		}
	}

	/**
	 * @return the service's answer, or null when none came
	 */
	@Override
	protected JSONObject doInBackground(Void... params) {
		// A local copy keeps the null check and the write on the same object even if setInfo runs
		// meanwhile.
		JSONObject info = mInfo;
		if (info == null) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mApp.getString(R.string.server_subscription_url)).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(info.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			// A cancelled task skips reading the body; AsyncTask then calls onCancelled instead of
			// onPostExecute.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || isCancelled()) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					body.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			// A body that is not a JSON object throws JSONException, which becomes a null answer
			// below.
			return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(JSONObject answer) {
		if (mListener == null) {
			return;
		}
		if (answer == null) {
			mListener.onTaskComplete(false, false, null, null);
		} else {
			// finished is true whenever an answer arrived; a missing "valid" counts as false and a
			// missing title or message as null.
			mListener.onTaskComplete(true, answer.optBoolean("valid", false), answer.optString("title", null),
					answer.optString("message", null));
		}
	}

	@Override
	protected void onCancelled() {
		if (mListener != null) {
			mListener.onTaskCancel();
		}
	}
}
