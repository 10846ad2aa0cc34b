package com.torritra.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.torritra.interfaces.OnParseListener;
import com.torritra.jiujitsu.R;
import com.torritra.parser.IssueFeedHandler;
import com.torritra.provider.PublicationProvider;
import com.torritra.s3helper.AmazonClientManager;
import com.torritra.s3helper.S3Downloader;
import com.torritra.s3helper.S3Url;
import com.zalnolin.mazsdk.StreamSDK;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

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
	private static final String TAG = "MagAppZineApp";
	// Page widths (px) the issue zips are offered in, smallest first.
	private static final int[] PAGE_RESOLUTIONS = { 768, 1536 };
	private static final String PREF_PUB_LAST_MODIFIED = "pub-last-modified";

	private boolean mIsParsing = false;
	private final AmazonClientManager mAmazonClientManager = new AmazonClientManager();
	private AmazonS3Client mS3Client = null;
	// Issue downloads by product id, so a second tap does not start a second one.
	private final HashMap<String, S3Downloader> mDownloads = new HashMap<String, S3Downloader>();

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

	public synchronized HashMap<String, String> getProductIdToPriceMap() {
		if (mProductIdToPriceMap == null) {
			mProductIdToPriceMap = new HashMap<String, String>();
		}
		return mProductIdToPriceMap;
	}

	public synchronized void setProductIdToPriceMap(HashMap<String, String> productIdToPriceMap) {
		mProductIdToPriceMap = productIdToPriceMap;
	}

	/**
	 * @return the issue's folder name in its base path ("…/issues/issue_001/" gives "issue_001"),
	 *         or null without a base path
	 */
	public static String constructMAZProductId(String basePath) {
		if (basePath == null) {
			return null;
		}
		String path = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getAppFileDir() {
		return getFilesDir().getAbsolutePath();
	}

	/**
	 * @return the page width folder to download: the smallest offered width that covers the
	 *         screen's shorter side, else the largest
	 */
	public String getBestResolution(String productId, String url) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int shorterSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		for (int resolution : PAGE_RESOLUTIONS) {
			if (resolution >= shorterSide) {
				return String.valueOf(resolution);
			}
		}
		return String.valueOf(PAGE_RESOLUTIONS[PAGE_RESOLUTIONS.length - 1]);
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

	/**
	 * @return the feed's publication-id, or the app's own setting before a feed was parsed
	 */
	public String getPublicationId() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("publication-id",
				getString(R.string.publication_id));
	}

	/**
	 * @return the feed's pub-last-modified stored by the last complete parse, or null
	 */
	public String getPublicationLastModifiedDate() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_PUB_LAST_MODIFIED, null);
	}

	/**
	 * @return the client of AmazonClientManager, pointed at the S3 setting with path-style access
	 */
	public synchronized AmazonS3Client getS3Client() {
		if (mS3Client == null) {
			mS3Client = mAmazonClientManager.getS3Client();
			if (mS3Client != null) {
				mS3Client.setEndpoint(getString(R.string.server_s3_endpoint));
				mS3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
			}
		}
		return mS3Client;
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

	/**
	 * @return true when the full issue was purchased and is downloaded and unpacked
	 */
	public boolean isIssueDownloaded(String productId) {
		return countIssueRows(productId, "purchase_status >= ? AND download_progress = ?",
				String.valueOf(PurchaseStatus.SUCCESSFUL.value),
				String.valueOf(S3Downloader.DOWNLOAD_AND_UNZIP_COMPLETE)) > 0;
	}

	/**
	 * @return true when the feed lists the issue
	 */
	public boolean isProductIdAvailable(String productId) {
		return countIssueRows(productId, null) > 0;
	}

	private int countIssueRows(String productId, String selection, String... selectionArgs) {
		if (productId == null) {
			return 0;
		}
		Cursor cursor = getContentResolver().query(Uri.withAppendedPath(PublicationProvider.IssueData.CONTENT_URI, productId),
				new String[] { "_id" }, selection, selectionArgs, null);
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	public void logGAEvent(String action, String productId) {
		Log.i(TAG, "GA event " + action + " " + productId);
	}

	/**
	 * Fetches the publication feed on a worker thread and runs IssueFeedHandler over it; the
	 * listener's onParseComplete then runs on the main thread, whether the parse worked or not.
	 *
	 * @return false, without calling the listener, while an earlier parse is running
	 */
	public boolean parseFeed(final OnParseListener listener) {
		synchronized (this) {
			if (mIsParsing) {
				return false;
			}
			mIsParsing = true;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(getString(R.string.server_feed_url)).openConnection();
					InputStream in = connection.getInputStream();
					try {
						SAXParserFactory factory = SAXParserFactory.newInstance();
						// IssueFeedHandler matches elements by their local name.
						factory.setNamespaceAware(true);
						factory.newSAXParser().parse(in, new IssueFeedHandler(MagAppZineApp.this));
					} finally {
						in.close();
						connection.disconnect();
					}
				} catch (Exception e) {
					Log.e(TAG, "feed parse failed", e);
				} finally {
					synchronized (MagAppZineApp.this) {
						mIsParsing = false;
					}
					if (listener != null) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								listener.onParseComplete();
							}
						});
					}
				}
			}
		}, "parseFeed").start();
		return true;
	}

	/**
	 * Writes the issue's purchase status and date; SUCCESSFUL starts the full issue download.
	 */
	public void setPurchaseStatus(String productId, PurchaseStatus status, String purchaseDate, boolean byUser) {
		ContentValues values = new ContentValues();
		values.put("purchase_status", status.value);
		values.put("purchase_date", purchaseDate);
		getContentResolver().update(Uri.withAppendedPath(PublicationProvider.IssueData.CONTENT_URI, productId),
				values, null, null);
		if (status == PurchaseStatus.SUCCESSFUL) {
			downloadIssue(productId, false);
		}
	}

	/**
	 * Downloads the issue's preview_pages.zip or full_pages.zip from its base path on a worker
	 * thread; the issue row's download_progress follows it up to 101 when the pages are unpacked.
	 *
	 * @return false when the issue is unknown or its download is already running
	 */
	public boolean downloadIssue(String productId, boolean preview) {
		Uri issueUri = Uri.withAppendedPath(PublicationProvider.IssueData.CONTENT_URI, productId);
		String basePath = null;
		String mazProductId = null;
		Cursor cursor = getContentResolver().query(issueUri, new String[] { "base_path", "maz_product_id" },
				null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					basePath = cursor.getString(0);
					mazProductId = cursor.getString(1);
				}
			} finally {
				cursor.close();
			}
		}
		if (TextUtils.isEmpty(basePath)) {
			return false;
		}
		if (!basePath.endsWith("/")) {
			basePath += "/";
		}
		synchronized (mDownloads) {
			S3Downloader running = mDownloads.get(productId);
			if (running != null && !running.isDone()) {
				return false;
			}
			S3Url s3Url = new S3Url(basePath + (preview ? "preview_pages.zip" : "full_pages.zip"), productId,
					mazProductId, null);
			S3Downloader downloader = new S3Downloader(this, s3Url, true, false, false);
			downloader.setProgressUri(issueUri, "download_progress");
			downloader.setNotificationUri(PublicationProvider.IssueData.CONTENT_URI);
			mDownloads.put(productId, downloader);
			new Thread(downloader, "download " + productId).start();
		}
		return true;
	}

	/**
	 * Stores the feed's publication values as strings in the default preferences; a null value
	 * removes its key.
	 */
	public void setSharedPreferences(HashMap<String, String> preferences) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		for (Map.Entry<String, String> entry : preferences.entrySet()) {
			if (entry.getValue() == null) {
				editor.remove(entry.getKey());
			} else {
				editor.putString(entry.getKey(), entry.getValue());
			}
		}
		editor.commit();
	}

	/**
	 * Localized prices come from a billing service, which the app does not have: the feed's prices
	 * stay the localized ones, so there is nothing to update.
	 */
	public void setShouldUpdateLocalizedPrices(boolean shouldUpdate) {
	}

	/**
	 * Downloads the issue's links file (issuelink_url) to its local path when links_last_modified
	 * differs from the stored row's, or the file is missing. Runs on the parsing thread.
	 */
	public void updateParsedLinks(ContentValues values) {
		String productId = values.getAsString("_id");
		String linksUrl = values.getAsString("issuelink_url");
		if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(linksUrl)) {
			return;
		}
		String linksLastModified = values.getAsString("links_last_modified");
		String storedLastModified = null;
		Cursor cursor = getContentResolver().query(Uri.withAppendedPath(PublicationProvider.IssueData.CONTENT_URI, productId),
				new String[] { "links_last_modified" }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					storedLastModified = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		S3Url s3Url = new S3Url(linksUrl, null, null, null);
		if (TextUtils.equals(linksLastModified, storedLastModified) && new File(s3Url.getLocalFileName(this)).exists()) {
			return;
		}
		new S3Downloader(this, s3Url, false, true, true).run();
	}
}
