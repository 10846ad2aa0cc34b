package com.torritra.googlepushnotification;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives the GCM broadcasts and hands them to GcmIntentService under a wake lock.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "com.torritra.googlepushnotification.wakelockid";
	// A wake lock not released by completeWakefulIntent ends by itself after this time.
	private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;

	private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<PowerManager.WakeLock>();
	private static int sNextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		Intent serviceIntent = new Intent(intent).setComponent(comp);
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		synchronized (sActiveWakeLocks) {
			int id = sNextId++;
			serviceIntent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			if (context.startService(serviceIntent) == null) {
				return;
			}
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "magappzine:gcm");
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
			sActiveWakeLocks.put(id, wakeLock);
		}
	}

	/**
	 * Releases the wake lock taken for the intent.
	 *
	 * @return true when a wake lock was held for it
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return false;
		}
		synchronized (sActiveWakeLocks) {
			PowerManager.WakeLock wakeLock = sActiveWakeLocks.get(id);
			if (wakeLock == null) {
				return false;
			}
			wakeLock.release();
			sActiveWakeLocks.remove(id);
			return true;
		}
	}
}
