/*
 * Drives the push path end to end under Robolectric. Each test builds a GCM RECEIVE intent and
 * hands it to the receiver the package manager resolves for it. It then runs the service that
 * receiver started, and waits until the service releases the wake lock seen after onReceive. Only
 * then does it check toasts, posted notifications or issue rows. Tests differ only in their setup:
 * a resumed activity, the push_notifications preference off, an empty message, or StandInServer
 * running with a subscription row and a connected Wi-Fi network.
 */
package com.torritra.googlepushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.torritra.provider.PublicationProvider;
import com.torritra.s3helper.S3Downloader;
import com.torritra.standin.StandInServer;
import com.torritra.ui.MagAppZine;
import com.torritra.ui.MagAppZineApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A GCM broadcast reaches GcmIntentService through GcmBroadcastReceiver. */
@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

	/**
	 * The running Robolectric application, taken again before each test.
	 */
	private MagAppZineApp mApp;

	@Before
	public void setUp() {
		mApp = (MagAppZineApp) RuntimeEnvironment.getApplication();
	}

	/** Sends the push broadcast, runs the service it started and waits until it let go of its wake lock. */
	private void push(String message, String issueId) {
		// Both the action and the package-name category go into the receiver query; if no receiver
		// matches, get(0) below throws IndexOutOfBoundsException.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(mApp.getPackageName())
				.putExtra(GcmIntentService.GCM_MESSAGE, message).putExtra(GcmIntentService.GCM_ISSUE_ID, issueId);
		// Delivered as the system does: to the receiver the manifest declares for it.
		ResolveInfo resolved = mApp.getPackageManager().queryBroadcastReceivers(gcm, 0).get(0);
		// The receiver is created by reflection from its resolved class name and called directly,
		// so its class needs an accessible no-argument constructor.
		try {
			((BroadcastReceiver) Class.forName(resolved.activityInfo.name).newInstance()).onReceive(mApp, gcm);
		} catch (ReflectiveOperationException e) {
			// Reflection failures surface as test failures rather than checked exceptions.
			throw new AssertionError(e);
		}
		// The shadow records services started through the application; this takes the first one
		// not yet taken, and the next line insists it is GcmIntentService.
		Intent started = shadowOf(mApp).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Read before the service runs, so the wait below watches the lock that existed after
		// onReceive and not one created later.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// Robolectric records started services without running them; this creates the service and
		// delivers the recorded intent with flags 0 and start id 1.
		Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
		waitFor(() -> !wakeLock.isHeld());
		// One more idle after the release lets main-thread work posted just before it, such as a
		// toast or notification, run before assertions.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Polls the condition about every 20 ms, idling the main looper between checks so work posted
	 * there can run; fails after 20 seconds. Package-private and static, so other code in this
	 * package can call it.
	 */
	static void waitFor(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Every notification the shadowed NotificationManager currently holds.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * setup() takes the activity to resumed, and in that state the message is expected as a toast
	 * with no notification.
	 */
	@Test
	public void foregroundMessageShowsToast() {
		Robolectric.buildActivity(MagAppZine.class).setup();
		push("New issue out", null);
		assertEquals("New issue out", ShadowToast.getTextOfLatestToast());
		assertEquals(0, notifications().size());
	}

	/**
	 * With no activity built, the same message is expected as a notification and not as a toast.
	 */
	@Test
	public void backgroundMessageShowsNotificationThatOpensTheApp() {
		push("New issue out", null);
		assertNull(ShadowToast.getLatestToast());
		Notification notification = notifications().get(0);
		assertEquals("New issue out", notification.extras.getString(Notification.EXTRA_TEXT));
		// The shadow PendingIntent gives back the Intent it wraps, which must target MagAppZine.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MagAppZine.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void pushNotificationsOffShowsNothing() {
		// commit() writes synchronously, so the preference is already stored when the service
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("push_notifications", false).commit();
		push("New issue out", null);
		assertNull(ShadowToast.getLatestToast());
		assertEquals(0, notifications().size());
	}

	@Test
	public void emptyMessageDoesNothingAndReleasesTheWakeLock() {
		// An empty message produces no output, yet push can only return once the lock is released.
		push("", null);
		assertNull(ShadowToast.getLatestToast());
		assertEquals(0, notifications().size());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * Reads one integer column of the issue row addressed by appending the product id to the
	 * content URI; -1 when that row does not exist.
	 */
	private int issueColumn(String productId, String column) {
		Cursor cursor = mApp.getContentResolver().query(
				Uri.withAppendedPath(PublicationProvider.IssueData.CONTENT_URI, productId), new String[] { column },
				null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}

	@Test
	public void subscriberOnWifiGetsThePushedIssueParsedPurchasedAndDownloaded() {
		StandInServer server = StandInServer.start();
		try {
			ContentValues subscription = new ContentValues();
			subscription.put("_id", "subscription_12_months");
			subscription.put("purchase_status", MagAppZineApp.PurchaseStatus.SUCCESSFUL.value);
			mApp.getContentResolver().insert(PublicationProvider.SubscriptionData.CONTENT_URI, subscription);
			// A connected Wi-Fi network with the subscription row is the setup under which the
			// pushed issue is expected to be downloaded.
			shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
					ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
							true, NetworkInfo.State.CONNECTED));

			push("Issue 2 is out", "issue_002");
			// Downloading goes on after push returns, so this polls the row; it reads -1 until the
			// row exists, and fails after 20 seconds.
			waitFor(() -> issueColumn("issue_002", "download_progress") == S3Downloader.DOWNLOAD_AND_UNZIP_COMPLETE);
			assertEquals(MagAppZineApp.PurchaseStatus.SUCCESSFUL.value, issueColumn("issue_002", "purchase_status"));
			// issue_001, which the push did not name, keeps purchase status 0.
			assertEquals(0, issueColumn("issue_001", "purchase_status"));
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running.
			server.stop();
		}
	}
}
