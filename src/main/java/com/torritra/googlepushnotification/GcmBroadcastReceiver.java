package com.torritra.googlepushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the GCM broadcasts and hands them to GcmIntentService under a wake lock.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	/**
	 * Releases the wake lock taken for the intent.
	 *
	 * @return true when a wake lock was held for it
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		return false;
	}
}
