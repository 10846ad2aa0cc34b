package com.torritra.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;

import com.amazonaws.services.s3.AmazonS3Client;
import com.torritra.interfaces.OnParseListener;
import com.torritra.jiujitsu.R;
import com.torritra.provider.PublicationProvider;
import com.zalnolin.mazsdk.StreamSDK;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The application: starts the Stream SDK, tracks whether an activity of the app is in the
 * foreground and holds the app-wide state (feed, purchases, login info, S3 client).
 */
public class MagAppZineApp extends Application implements Application.ActivityLifecycleCallbacks {

	/**
	 * Purchase state of an issue, stored as {@link #value} in the issue row's purchase_status
	 * column. A row that was never purchased keeps the column's default 0, below INITIATED.
	 */
	public enum PurchaseStatus {
		INITIATED(1),
		SUCCESSFUL(2);

		public final int value;

		PurchaseStatus(int value) {
			this.value = value;
		}
	}

	private static MagAppZineApp sInstance = null;

	// Activities between onActivityStarted and onActivityStopped. A set, so an activity that
	// reports itself as well as through the registered callbacks is counted once.
	private final Set<Activity> mStartedActivities = new HashSet<Activity>();
	private PrintSubscription mPrintSubTask = null;
	private HashMap<String, String> mProductIdToPriceMap = null;

	// Preferences file and key of the stored login info.
	private static final String LOGIN_PREFS = "login";
	private static final String KEY_LOGIN_INFO = "login_info";

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		registerActivityLifecycleCallbacks(this);

		StreamSDK.init(new StreamSDK.ConfigurationBuilder(this)
				.setAPIKey(getString(R.string.stream_api_key))
				.setBrand(getString(R.string.stream_brand))
				.setBrandName(getString(R.string.stream_brand_name))
				.setBrandIconResourceId(R.drawable.stream_brand_icon)
				.setDefaultSourceURL(getString(R.string.stream_default_source_url))
				.build());
	}

	/**
	 * @return the application Context, or null before the application was created
	 */
	public static Context getMAZAppContext() {
		return sInstance;
	}

	/**
	 * @return the app's label
	 */
	public String getTitle() {
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	/**
	 * @return true while at least one activity of the app is started
	 */
	public boolean isAppInForeground() {
		synchronized (mStartedActivities) {
			return !mStartedActivities.isEmpty();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		synchronized (mStartedActivities) {
			mStartedActivities.add(activity);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// A paused activity is still visible; the app leaves the foreground in onActivityStopped.
	}

	@Override
	public void onActivityStopped(Activity activity) {
		synchronized (mStartedActivities) {
			mStartedActivities.remove(activity);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	public PrintSubscription getPrintSubTask() {
		return mPrintSubTask;
	}

	public void setPrintSubTask(PrintSubscription printSubTask) {
		mPrintSubTask = printSubTask;
	}

	public HashMap<String, String> getProductIdToPriceMap() {
		return mProductIdToPriceMap;
	}

	public void setProductIdToPriceMap(HashMap<String, String> productIdToPriceMap) {
		mProductIdToPriceMap = productIdToPriceMap;
	}

	public static String constructMAZProductId(String productId) {
		return null;
	}

	public String getAppFileDir() {
		return null;
	}

	public String getBestResolution(String productId, String url) {
		return null;
	}

	/**
	 * @return the login info last stored by {@link #storeLoginInfo}, or null when there is none
	 */
	public JSONObject getLoginInfo() {
		String loginInfo = getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE).getString(KEY_LOGIN_INFO, null);
		if (loginInfo == null) {
			return null;
		}
		try {
			return new JSONObject(loginInfo);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Keeps the login info across starts; null clears it.
	 */
	public void storeLoginInfo(JSONObject loginInfo) {
		SharedPreferences.Editor editor = getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE).edit();
		if (loginInfo == null) {
			editor.remove(KEY_LOGIN_INFO);
		} else {
			editor.putString(KEY_LOGIN_INFO, loginInfo.toString());
		}
		editor.apply();
	}

	public String getPublicationId() {
		return getString(R.string.publication_id);
	}

	public String getPublicationLastModifiedDate() {
		return null;
	}

	public AmazonS3Client getS3Client() {
		return null;
	}

	/**
	 * @return true when a subscription row's purchase_status is SUCCESSFUL
	 */
	public boolean hasSubscriptionPurchased() {
		Cursor cursor = getContentResolver().query(PublicationProvider.SubscriptionData.CONTENT_URI,
				new String[] { "_id" }, "purchase_status = ?",
				new String[] { String.valueOf(PurchaseStatus.SUCCESSFUL.value) }, null);
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	public boolean isIssueDownloaded(String productId) {
		return false;
	}

	public boolean isProductIdAvailable(String productId) {
		return false;
	}

	public void logGAEvent(String action, String productId) {
	}

	public boolean parseFeed(OnParseListener listener) {
		return false;
	}

	public void setPurchaseStatus(String productId, PurchaseStatus status, String purchaseDate, boolean byUser) {
	}

	public void setSharedPreferences(HashMap<String, String> preferences) {
	}

	public void setShouldUpdateLocalizedPrices(boolean shouldUpdate) {
	}

	public void updateParsedLinks(ContentValues values) {
	}
}
