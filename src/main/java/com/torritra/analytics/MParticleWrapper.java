package com.torritra.analytics;

import android.util.Log;

import com.torritra.s3helper.S3Url;

/**
 * The app's mParticle events. There is no analytics service: each event is written to the log.
 */
public class MParticleWrapper {

	private static final String TAG = "MParticleWrapper";

	private static MParticleWrapper sInstance = null;

	public static synchronized MParticleWrapper getInstance() {
		if (sInstance == null) {
			sInstance = new MParticleWrapper();
		}
		return sInstance;
	}

	public void logEvent(String category, String name, S3Url s3Url) {
		Log.i(TAG, "event " + category + " / " + name + " " + s3Url);
	}

	public void logClipShared(String sourceUrl, String sharingOption) {
		Log.i(TAG, "clip shared via " + sharingOption + ": " + sourceUrl);
	}
}
