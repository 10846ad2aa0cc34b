package com.torritra.analytics;

import android.util.Log;

import java.util.Map;

/**
 * The app's analytics events. There is no analytics service: each event is written to the log.
 */
public class MAZAnalytics {

	private static final String TAG = "MAZAnalytics";

	/**
	 * The events the app logs.
	 */
	public enum EventType {
		kPreviewDownloadCompletedEvent,
		kIssueDownloadCompletedEvent
	}

	private static MAZAnalytics sInstance = null;

	public static synchronized MAZAnalytics getInstance() {
		if (sInstance == null) {
			sInstance = new MAZAnalytics();
		}
		return sInstance;
	}

	public void logEvent(EventType eventType, Map<String, Object> eventInfo) {
		Log.i(TAG, "event " + eventType + " " + eventInfo);
	}

	public void setAppLaunchFromBackground(boolean fromBackground) {
		Log.i(TAG, "app launch from background: " + fromBackground);
	}
}
