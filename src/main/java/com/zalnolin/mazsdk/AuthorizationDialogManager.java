/*
 * Runs a login-then-share flow in Android dialogs and leaves the service-specific token work to
 * subclasses through abstract hooks. startSharing and doAuthentication choose between a login
 * dialog whose WebView walks the authorization pages, a credential check, and the sharing dialog.
 * Each network step runs in an AuthAsyncTask: doInBackground calls a subclass doX method, and
 * onPostExecute passes the result on the UI thread to the matching onX handler, which starts the
 * next step. Tasks are filed per dialog in mDialogTasksList so cleanupWebView can cancel them.
 * URLs visited in the WebView are collected in mUrlsSet and persisted so logOut can clear their
 * cookies, and saveState and restoreState carry the open dialog across activity recreation.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

abstract class AuthorizationDialogManager implements CommonDialogWrapper
{
	private static final String LOG_TAG = "AuthorizationDialogManager";
	protected static final int UNAUTHORIZED_HTTP_ERROR = 401;

	/**
	 * Holds the application context, which CookieSyncManager uses; restoreState replaces it with
	 * the new activity's application context.
	 */
	Context mAppContext = null;

	/**
	 * The login dialog currently shown, or null; dismissAuthDialog always resets it to null.
	 */
	AuthorizationDialog mAuthDialog;
	String mOauthRedirectURL;
	String mOauthCallbackURL;
	String mAuthURL = null;
	/**
	 * Set false when a request token fetch starts and true when it succeeds; saveState stores it
	 * so a restored login dialog can skip fetching again.
	 */
	boolean mRequestTokenFetched = false;
	/**
	 * Set by setUpWebView and read by setupWebViewClient to load the authorization page;
	 * clearAllAsyncTasks drops it.
	 */
	WebView mWebView;
	StreamArcOptionType mStreamArcOptionType = StreamArcOptionType.UNKNOWN;

	ProgressDialog mAuthProgressDialog = null;
	/**
	 * True only while doAuthentication has opened the login dialog; it makes onFetchingAccessToken
	 * skip credential verification, and cleanupWebView resets it.
	 */
	boolean mIsOnlyAuthenticating = false;

	/**
	 * URLs seen in the authorization WebView; null until setUpWebView or logOut loads it from
	 * preferences.
	 */
	Set<String> mUrlsSet = null;

	protected SharingDialog mSharingDialog = null;
	AuthAsyncTaskType mGenericTaskType;

	// asynctask - need to map to the dialog, since the asynctask
	// may persist when the caller hasn't

	HashMap<Dialog, AuthAsyncTaskList> mDialogTasksList;

	/**
	 * One value per background step; AuthAsyncTask switches on it both in doInBackground and in
	 * onPostExecute.
	 */
	enum AuthAsyncTaskType
	{
		FETCH_REQUEST_TOKEN_TASK,
		FETCH_ACCESS_TOKEN_TASK,
		VERIFY_CREDENTIALS,
		POST_SHARE
	};
	
	class AuthAsyncTask extends AsyncTask<AuthAsyncTaskParams, Void, Void>
	{
		AuthAsyncTaskType mTaskType;
		AuthorizationDialogManager mAuthDlgMgr;
		ClipMetaData mClipMetaData;
		VerificationErrorParams mErrorParams;
		/**
		 * Holds the subclass doX return value, so true means the step failed; a thrown exception
		 * also sets it.
		 */
		boolean mErrorRaised;
		
		@Override
		protected Void doInBackground (AuthAsyncTaskParams... params)
		{
			try {			
				// Only params[0] is read; its fields are copied here because onPostExecute needs
				// them later on the UI thread.
				mTaskType = params[0].mAsyncTaskType;
				mAuthDlgMgr = params[0].mDlgMgr;
				mClipMetaData = params[0].mClipMetaData;
				mErrorRaised = false;

				// A task cancelled before it runs skips the subclass call and leaves mErrorRaised
				// false.
				if (!isCancelled()) {
					switch (mTaskType) {
					case FETCH_REQUEST_TOKEN_TASK:
						mErrorRaised = mAuthDlgMgr.doFetchRequestToken();
						break;
					case FETCH_ACCESS_TOKEN_TASK: {
						String verifier = params[0].mOauthVerifier;
						mErrorRaised = mAuthDlgMgr.doFetchAccessToken(verifier);
						break;
					}
					case VERIFY_CREDENTIALS:
						// Only the verify and post steps get a VerificationErrorParams for the
						// subclass to fill; the fetch steps leave mErrorParams null.
						mErrorParams = new VerificationErrorParams();
						mErrorParams.mAuthorizationFailure = false;
						mErrorRaised = mAuthDlgMgr.doVerifyCredentials(mErrorParams);
						break;
					case POST_SHARE:
						mErrorParams = new VerificationErrorParams();						
						mErrorParams.mAuthorizationFailure = false;						
						mErrorRaised = mAuthDlgMgr.doPostShare(mErrorParams, mClipMetaData);
						break;
					}
				}
			}
			catch (Exception e) {
				mErrorRaised = true;
			}
			
			return null;
		}		
		
		/**
		 * The isCancelled check skips the onX callbacks for tasks stopped by cleanupWebView, but
		 * an error still dismisses all dialogs and shows the toast; only the fresh login dialog
		 * that an authorization failure on verification has shown stays open.
		 */
		@Override
		protected void onPostExecute (Void result)
		{
			// check for cancel here, so the processing in onX below is skipped
			// for cancelled tasks
			
			if (!isCancelled()) {
				switch (mTaskType) {
				case FETCH_REQUEST_TOKEN_TASK:
					mAuthDlgMgr.onFetchingRequestToken(mErrorRaised, mClipMetaData);
					break;

				case FETCH_ACCESS_TOKEN_TASK:
					mAuthDlgMgr.onFetchingAccessToken(mErrorRaised, mClipMetaData);
					break;

				case VERIFY_CREDENTIALS:
					mAuthDlgMgr.onVerifyCredentials(mErrorRaised, mErrorParams, mClipMetaData);
					break;

				case POST_SHARE:
					mAuthDlgMgr.onPostShare(mErrorRaised, mErrorParams, mClipMetaData);
					break;
				}
			}
			
			if (mErrorRaised) {
				// The type test runs first, so mErrorParams is read only for VERIFY_CREDENTIALS,
				// where it is never null.
				if (!(mTaskType == AuthAsyncTaskType.VERIFY_CREDENTIALS && mErrorParams.mAuthorizationFailure))
					dismissDialog();
				String errTitle = StreamUtils.getInstance().getStringFromKey("mazsdk_oauth_failed");
				StreamUtils.getInstance().showDebugToast(errTitle);
			}
		}
	};
	
	/**
	 * Argument bundle passed to execute; the four-argument constructor is used only for
	 * FETCH_ACCESS_TOKEN_TASK, and the other leaves mOauthVerifier null.
	 */
	class AuthAsyncTaskParams
	{
		public AuthAsyncTaskType mAsyncTaskType;
		public AuthorizationDialogManager mDlgMgr;
		public String mOauthVerifier;
		public ClipMetaData mClipMetaData;
		
		public AuthAsyncTaskParams(AuthAsyncTaskType type, AuthorizationDialogManager dlgMgr, ClipMetaData clipMetaData)
		{
			mAsyncTaskType = type;
			mDlgMgr = dlgMgr;
			mClipMetaData = clipMetaData;
		}

		public AuthAsyncTaskParams(AuthAsyncTaskType type, AuthorizationDialogManager dlgMgr, String oauthVerifier, ClipMetaData clipMetaData)
		{
			mAsyncTaskType = type;
			mDlgMgr = dlgMgr;
			mOauthVerifier = oauthVerifier;
			mClipMetaData = clipMetaData;
		}
	};

	/**
	 * Held weakly so the manager does not keep an activity alive; every show method checks get()
	 * for null before it uses the activity.
	 */
	protected WeakReference<Activity> mWeakActivity = null;
	/**
	 * Completion callback from doAuthentication; the handlers call it and clear it only when the
	 * call returns without throwing.
	 */
	protected Callable<Void> mFunc = null;
	
	// abstract methods
	abstract protected void doAuthorizationInit();

	abstract protected boolean hasValidAccessToken();

	abstract protected boolean restoreAccessToken();

	abstract protected void saveAccessToken();

	abstract protected String getAuthorizationURL();

	abstract protected void aboutToStartSharing(ClipMetaData clipMetaData);

	abstract protected boolean getShouldVerifyCredentials();

	abstract public String getAuthTitle();

	/**
	 * This and the next three methods run on the background thread, and each returns true on
	 * failure, because AuthAsyncTask stores the result as mErrorRaised.
	 */
	abstract protected boolean doFetchRequestToken();

	abstract protected boolean doFetchAccessToken(String oauthVerifier);

	abstract protected boolean doVerifyCredentials(VerificationErrorParams errorParams);

	abstract protected boolean doPostShare(VerificationErrorParams errorParams, ClipMetaData clipMetaData);

	abstract protected void doLogout();

	abstract protected String getProgressDlgPrefKey();

	abstract protected String getSharingDlgPrefKey();

	abstract protected String getLoginDlgPrefKey();

	abstract protected String getRequestTokenFetchedPrefKey();

	abstract protected String getCookieUrlsPrefKey();

	protected abstract void customizeSharingDialog(Bundle state);

	protected abstract void saveSharingDialogData(Bundle outState);

	public AuthorizationDialogManager(Context appContext, StreamArcOptionType streamArcOptionType,
			String oauthRedirectURL, String oauthCallbackURL)
	{
		mStreamArcOptionType = streamArcOptionType;
		mOauthRedirectURL = oauthRedirectURL;
		mOauthCallbackURL = oauthCallbackURL;
		// The map is created here and only cleared or edited afterwards, so later code never
		// checks it for null.
		mDialogTasksList = new HashMap<Dialog, AuthAsyncTaskList>();
		mAppContext = appContext.getApplicationContext();  // the application context doesn't reference any activity.
	}

	/**
	 * If logged in, it verifies credentials or opens the sharing dialog directly, as the subclass
	 * chooses; otherwise it opens the login dialog. Clearing mFunc makes a later successful login
	 * lead to the sharing dialog rather than to a callback.
	 */
	public void startSharing(Activity activity, ClipMetaData clipMetaData)
	{
		mWeakActivity = new WeakReference<Activity>(activity);
		mFunc = null;
		aboutToStartSharing(clipMetaData);

		if (isLoggedIn()) {
			if (getShouldVerifyCredentials())
				validateCredentials(clipMetaData);
			else
				showSharingDialog(null, clipMetaData);
		}
		else
			showAuthDialog(null, clipMetaData);
	}

	/**
	 * When already logged in, the callback runs at once on the caller's thread and its exceptions
	 * are swallowed. Otherwise login-only mode is set, so that after the access token the callback
	 * runs instead of verification or sharing.
	 */
	public void doAuthentication(Activity activity, Callable<Void> func)
	{
		mWeakActivity = new WeakReference<Activity>(activity);
		mFunc = func;

		if (isLoggedIn()) {
			try {
				func.call();
			} catch (Exception e) { }
		}
		else {
			mIsOnlyAuthenticating = true;
			showAuthDialog(null, null);
		}
	}

	/**
	 * The subclass is initialised on every call, and restoreAccessToken runs only when no valid
	 * token is already held, because || short-circuits.
	 */
	public boolean isLoggedIn()
	{
		doAuthorizationInit();
		return hasValidAccessToken() || restoreAccessToken();
	}

	public void onResume()
	{
	}

	/**
	 * Records at most one open dialog, and the login dialog takes precedence. Both flags are
	 * always written, so restoreState sees false rather than stale values; the progress key is
	 * written only when true, and getBoolean reads a missing key as false.
	 */
	public void saveState(Bundle outState)
	{
		if (mAuthDialog != null && mAuthDialog.isShowing()) {
			outState.putBoolean(getLoginDlgPrefKey(), true);
			outState.putBoolean(getRequestTokenFetchedPrefKey(), mRequestTokenFetched);
			mAuthDialog.saveState(outState);

			outState.putBoolean(getSharingDlgPrefKey(), false);

			boolean isProgressDialogShowing = (mAuthProgressDialog != null && mAuthProgressDialog.isShowing());

			if (isProgressDialogShowing) {
				outState.putBoolean(getProgressDlgPrefKey(), true);
			}
		}
		else if (mSharingDialog != null && mSharingDialog.isShowing()) {
			outState.putBoolean(getSharingDlgPrefKey(), true);
			mSharingDialog.saveState(outState);

			outState.putBoolean(getLoginDlgPrefKey(), false);
			saveSharingDialogData(outState);
		}
		else {
			outState.putBoolean(getLoginDlgPrefKey(), false);
			outState.putBoolean(getSharingDlgPrefKey(), false);
		}
	}

	/**
	 * Existing dialogs are dismissed first, then at most one is rebuilt against the new activity.
	 * For example, login=true with the progress key absent restores the login dialog from the
	 * saved request-token state.
	 */
	public void restoreState(Activity activity, Bundle savedInstanceState)
	{
		dismissDialog();

		if (savedInstanceState.getBoolean(getLoginDlgPrefKey(), false) == true) {
			mWeakActivity =  new WeakReference<Activity>(activity);
			mAppContext = activity.getApplicationContext();
			showAuthDialog(savedInstanceState, null);
		}
		else if (savedInstanceState.getBoolean(getSharingDlgPrefKey(), false) == true) {
			mWeakActivity =  new WeakReference<Activity>(activity);
			mAppContext = activity.getApplicationContext();
			showSharingDialog(savedInstanceState, null);
		}
	}

	@Override
	public void dismissDialog()
	{
		// Each helper checks for null and isShowing, so this also works when no dialog is open.
		dismissProgressDialog();
		dismissAuthDialog();
		dismissSharingDialog();
	}

	/**
	 * The subclass clears its token first; then the cookies of each stored URL are expired. The
	 * URLs are read from preferences when setUpWebView has not loaded them, and null entries are
	 * skipped.
	 */
	public void logOut()
	{
		doLogout();

		if (mUrlsSet == null)
			mUrlsSet = StreamUtils.getInstance().getPreferences().getStringSet(getCookieUrlsPrefKey(), null);

		if (mUrlsSet != null) {
			for (String url : mUrlsSet)
				if (url != null)
					clearCookiesForDomain(url);
		}
	}

	/**
	 * Starts from a copy of the persisted URL set (the preferences' own set must not be changed),
	 * or an empty set when none exists, so addUrl can always add to it.
	 */
	public void setUpWebView(WebView webView)
	{
		mWebView = webView;
		mUrlsSet = StreamUtils.getInstance().getPreferences().getStringSet(getCookieUrlsPrefKey(), null);

		if (mUrlsSet == null)
			mUrlsSet = new HashSet<String>();
		else
			mUrlsSet = new HashSet<String>(mUrlsSet);
	}

	/**
	 * Tasks started for one dialog; serialVersionUID is declared because Vector is Serializable.
	 */
	class AuthAsyncTaskList extends Vector<AuthAsyncTask>
	{
		private static final long serialVersionUID = 1L;		
	}
	
	public void cleanupWebView(Dialog dlg)
	{
		// clear the callback so it isn't invoked after an error or a user-initiated cancellation
		// (success sets mFunc to null itself).
		if (mFunc != null)
			mFunc = null;
		
		// stop any in-progress tasks by this mgr
		if (mDialogTasksList.containsKey(dlg)) {
			AuthAsyncTaskList asyncTasks = mDialogTasksList.get(dlg);
			// cancel(false) does not interrupt a running doInBackground; it marks the task so its
			// result handling is skipped.
			for (AuthAsyncTask asyncTask : asyncTasks)
				asyncTask.cancel(false);
			mDialogTasksList.remove(dlg);
		}
		
		if (mIsOnlyAuthenticating)
			mIsOnlyAuthenticating = false;

		// Persisting the URL set lets a later logOut, even in a new process, clear the cookies
		// these pages set.
		if (mUrlsSet != null) {
			SharedPreferences.Editor editor = StreamUtils.getInstance().getPrefsEditor();
			editor.putStringSet(getCookieUrlsPrefKey(), mUrlsSet);
			editor.commit();
		}
	}
	
	@Override
	public void onBackPress()
	{
		// back button presses in the sharing dialog take you back to the home screen,
		// so we avoid dismissing dialog
		mSharingDialog.showHomeScreen();
		// After the home screen is reset, the subclass customisation is applied again with no
		// saved state; this needs mSharingDialog to be non-null.
		customizeSharingDialog(null);
	}

	@Override
	public void onPost(ClipMetaData clipMetaData)
	{
		// The task is filed under the sharing dialog before dismissSharingDialog nulls the field.
		// On a retry from onPostShare the field is already null, so the task goes under the null
		// key, which HashMap accepts.
		AuthAsyncTask asyncTask = new AuthAsyncTask();
		if (!mDialogTasksList.containsKey(mSharingDialog))
			mDialogTasksList.put(mSharingDialog, new AuthAsyncTaskList());

		mDialogTasksList.get(mSharingDialog).add(asyncTask);
		asyncTask.execute(new AuthAsyncTaskParams(AuthAsyncTaskType.POST_SHARE, this, clipMetaData));
		dismissSharingDialog();
	}

	class AuthorizationWebViewClient extends WebViewClient
	{
		AuthorizationDialogManager mAuthDlgMgr;
		String mOauthCallbackURL;
		String mOauthRedirectURL;
		ClipMetaData mClipMetaData;
		
		AuthorizationWebViewClient(AuthorizationDialogManager dlgMgr, String authCallbackURL, String authRedirectURL, ClipMetaData clipMetaData)
		{
			mAuthDlgMgr = dlgMgr;
			mOauthCallbackURL = authCallbackURL;
			mOauthRedirectURL = authRedirectURL;
			mClipMetaData = clipMetaData;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading (WebView webView, String url)
		{
			// Every URL is recorded for later cookie clearing; this needs mUrlsSet set by
			// setUpWebView.
			mAuthDlgMgr.addUrl(url);

			// Matching is by substring, and the redirect URL is tested before the callback URL, so
			// a URL containing both only closes the login dialog.
			if (mOauthRedirectURL != null && url.contains(mOauthRedirectURL)) {
				mAuthDlgMgr.dismissAuthDialog();
			}
			else if (url.contains(mOauthCallbackURL)) {
				Uri uri = Uri.parse(url);
				// For example ".../cb?oauth_verifier=abc" starts the access token fetch with
				// "abc"; for FACEBOOK a "code" parameter is used instead, and with neither the
				// login dialog closes.
				String oauthVerifier = uri.getQueryParameter("oauth_verifier");

				// fb redirects with the parameter "code"
				if (oauthVerifier == null && mStreamArcOptionType == StreamArcOptionType.FACEBOOK)
					oauthVerifier = uri.getQueryParameter("code");

				if (oauthVerifier == null)
					mAuthDlgMgr.dismissAuthDialog();
				else
					mAuthDlgMgr.fetchAccessToken(oauthVerifier, mClipMetaData);
			}
			else
			{
				CommonLogger.stagingLog("AuthorizationWebViewClient", "url: " + url);
				// Any other URL is loaded in the same WebView; returning true tells the WebView
				// the manager handled the navigation.
				webView.loadUrl(url);
			}
			return true;
		}
		
		@Override
		public void onPageFinished (WebView webView, String url)
		{
			mAuthDlgMgr.addUrl(url);

			// dismiss here, once a page of the authorization flow has loaded
			dismissProgressDialog();
		}
	}

	private void addUrl(String url)
	{
		mUrlsSet.add(url);
	}

	protected void clearCookiesForType(String type)
	{
		clearCookiesForDomain(type + ".com");
		clearCookiesForDomain("." + type + ".com");
		clearCookiesForDomain("https://" + type + ".com");
		clearCookiesForDomain("https://." + type + ".com");
	}

	private void clearCookiesForDomain(String domain)
	{
		// Syncing first brings the cookie store up to date before it is read.
		CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(mAppContext);
		cookieSyncMngr.sync();

		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(domain);

		if (cookies != null) {
			// getCookie returns "a=1; b=2", so each piece is split at "=" and its trimmed name is
			// rewritten with an empty value and a past expiry, for example "a=;expires=...".
			// removeExpiredCookie then purges those entries.
			String[] splitCookies = cookies.split(";");

			for(String s : splitCookies) {
				String[] cookieParts = s.split("=");

				if (cookieParts.length > 0) {
					String newCookie = cookieParts[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;";
				    cookieManager.setCookie(domain, newCookie);
				}
			}
			cookieManager.removeExpiredCookie();
		}
	}

	private void showAuthDialog(Bundle savedInstanceState, ClipMetaData clipMetaData)
	{
		if (mWeakActivity.get() == null) {
			CommonLogger.logError(LOG_TAG, "while showing authentication view, activity is null");
		}
		else {
			// A fresh dialog shows progress and fetches a request token.
			boolean isProgressDialogShowing = true;
			boolean isRequestTokenFetched = false;

			if (savedInstanceState != null) {
				// Progress open at save time means the token step was unfinished, so it is fetched
				// again; otherwise the saved fetched flag decides. For example, progress=false and
				// fetched=true passes the bundle to the dialog, skips the fetch and shows no
				// progress.
				isProgressDialogShowing = savedInstanceState.getBoolean(getProgressDlgPrefKey());

				if (!isProgressDialogShowing)
					isRequestTokenFetched = savedInstanceState.getBoolean(getRequestTokenFetchedPrefKey());

				if (clipMetaData == null) {
					// restoreState passes no clip data, so it is rebuilt here from the JSON in the
					// bundle.
					String serializedClipMetaData = savedInstanceState.getString("mazsdk_ad_clipdatakey");
					
					if (serializedClipMetaData != null)
						clipMetaData = ClipMetaData.fromJson(serializedClipMetaData);
				}
			}

			// a login dialog still open (verification failed after login) is replaced, not orphaned
			dismissAuthDialog();

			WebViewClient webViewClient = new AuthorizationWebViewClient(this, mOauthCallbackURL, mOauthRedirectURL, clipMetaData);
			mAuthDialog = new AuthorizationDialog(mWeakActivity.get(), this, webViewClient, isRequestTokenFetched ? savedInstanceState : null, clipMetaData);

			// On restore, the clip data the dialog rebuilt takes priority for the token fetch.
			if (savedInstanceState != null)
				clipMetaData = mAuthDialog.getClipMetaData();

			// mAuthDialog is assigned above, so fetchRequestToken files its task under this new
			// dialog.
			if (!isRequestTokenFetched)
				fetchRequestToken(clipMetaData);

			mAuthDialog.show();

			if (isProgressDialogShowing)
				showProgressDialog();
		}
	}

	private void dismissAuthDialog()
	{
		if (mAuthDialog != null && mAuthDialog.isShowing())
			mAuthDialog.dismiss();

		mAuthDialog = null;
	}

	private void showProgressDialog()
	{
		if (mWeakActivity.get() == null) {
			CommonLogger.logError(LOG_TAG, "while showing progress, activity is null");
		}
		else {
			// setCancelable(false) keeps outside touches from closing it, while back closes both
			// the progress and login dialogs through the override.
			mAuthProgressDialog = new ProgressDialog(mWeakActivity.get(), ProgressDialog.THEME_HOLO_LIGHT)
			{
				@Override
				public void onBackPressed()
				{
					dismissProgressDialog();
					dismissAuthDialog();
				}
			};

			String progressMsg = StreamUtils.getInstance().getStringFromKey("mazsdk_loading");

			mAuthProgressDialog.setMessage(progressMsg);
			mAuthProgressDialog.setCancelable(false);
			mAuthProgressDialog.show();
		}
	}

	private void dismissProgressDialog()
	{
		if (mAuthProgressDialog != null && mAuthProgressDialog.isShowing())
			mAuthProgressDialog.dismiss();

		mAuthProgressDialog = null;
	}

	/**
	 * Drops references only; tasks still running are not cancelled here.
	 */
	private void clearAllAsyncTasks()
	{
		mWebView = null;
		mDialogTasksList.clear();
	}

	private void fetchRequestToken(ClipMetaData clipMetaData)
	{
		// Reset before the task starts, so a saveState during the fetch records the token as not
		// fetched.
		mRequestTokenFetched = false;
		mAuthURL = null;

		AuthAsyncTask asyncTask = new AuthAsyncTask();
		
		if (!mDialogTasksList.containsKey(mAuthDialog))
			mDialogTasksList.put(mAuthDialog, new AuthAsyncTaskList());

		mDialogTasksList.get(mAuthDialog).add(asyncTask);		
		asyncTask.execute(new AuthAsyncTaskParams(AuthAsyncTaskType.FETCH_REQUEST_TOKEN_TASK, this, clipMetaData));
	}

	private void setupWebViewClient()
	{
		// The authorization URL is built only now, after the subclass holds a request token;
		// mWebView must already be set.
		mAuthURL = getAuthorizationURL();

		CommonLogger.stagingLog(LOG_TAG, "setupWebViewClient authUrl " + mAuthURL);
		mWebView.loadUrl(mAuthURL);
	}

	/**
	 * The authorization page is loaded only after the request token succeeds. On error an
	 * authentication-only caller hears back through its callback, as on an access token error.
	 */
	private void onFetchingRequestToken(boolean errorRaised, ClipMetaData clipMetaData)
	{
		if (!errorRaised) {
			mRequestTokenFetched = true;
			setupWebViewClient();
		}
		else if (mFunc != null) {
			try {
				mFunc.call();
				mFunc = null;
			} catch (Exception e) { }
		}
	}

	private void fetchAccessToken(String oauthVerifier, ClipMetaData clipMetaData)
	{
		AuthAsyncTask asyncTask = new AuthAsyncTask();
		if (!mDialogTasksList.containsKey(mAuthDialog))
			mDialogTasksList.put(mAuthDialog, new AuthAsyncTaskList());

		mDialogTasksList.get(mAuthDialog).add(asyncTask);		
		asyncTask.execute(new AuthAsyncTaskParams(AuthAsyncTaskType.FETCH_ACCESS_TOKEN_TASK, this, oauthVerifier, clipMetaData));
	}

	/**
	 * On error the callback runs. On success the token is saved and then: credentials are verified
	 * when the subclass asks and this is not login-only, the sharing dialog opens when there is no
	 * callback, or the login dialog closes and the callback runs.
	 */
	private void onFetchingAccessToken(boolean errorRaised, ClipMetaData clipMetaData)
	{
		if (errorRaised) {
			if (mFunc != null) {
				try {
					mFunc.call();
					mFunc = null;
				} catch (Exception e) { }
			}
		}
		else {
			saveAccessToken();

			if (getShouldVerifyCredentials() && !mIsOnlyAuthenticating)				
				validateCredentials(clipMetaData);
			else if (mFunc == null) {
				dismissAuthDialog();
				showSharingDialog(null, clipMetaData);
			}
			else {
				try {
					// show the login activity's progress while the login dialog is dismissed
					// and the callback runs
					Activity ac = mWeakActivity.get();

					if (ac != null && ac instanceof StreamLoginActivity)
						((StreamLoginActivity)ac).showProgressDialog();

					dismissAuthDialog();
					mFunc.call();
					mFunc = null;
				} catch (Exception e) { }
			}
		}
	}

	/**
	 * Filled by the subclass during verify or post; mRetryPosting is read only in onPostShare.
	 */
	class VerificationErrorParams
	{
		public boolean mAuthorizationFailure = false;
		public boolean mRetryPosting = false;
	};

	private void validateCredentials(ClipMetaData clipMetaData)
	{
		// mAuthDialog is null when startSharing verifies without a login dialog, so the task is
		// then filed under the null key.
		AuthAsyncTask asyncTask = new AuthAsyncTask();
		if (!mDialogTasksList.containsKey(mAuthDialog))
			mDialogTasksList.put(mAuthDialog, new AuthAsyncTaskList());

		mDialogTasksList.get(mAuthDialog).add(asyncTask);		
		asyncTask.execute(new AuthAsyncTaskParams(AuthAsyncTaskType.VERIFY_CREDENTIALS, this, clipMetaData));
	}

	private void onVerifyCredentials(boolean errorRaised, VerificationErrorParams errorParams, ClipMetaData clipMetaData)
	{
		if (errorRaised) {
			// An authorization failure logs out and reopens the login dialog, which replaces any
			// one still open; other errors raise a test alert.
			if (errorParams.mAuthorizationFailure) {
				logOut();
				showAuthDialog(null, clipMetaData);
			}
			else {
				if (mWeakActivity.get() == null)
					CommonLogger.logError(LOG_TAG, "on credential verification, activity is null");
				else
					StreamUtils.getInstance().alertforTesting(mWeakActivity.get(), "Credentials failed, log a bug");
			}
		}
		else {
			dismissAuthDialog();

			if (mFunc != null) {
				try {
					mFunc.call();
					mFunc = null;
				} catch (Exception e) { }
			}

			// On success the sharing dialog opens even after a callback has run.
			showSharingDialog(null, clipMetaData);
		}
	}

	private void showSharingDialog(Bundle savedInstanceState, ClipMetaData clipMetaData)
	{
		if (mWeakActivity.get() == null) {
			CommonLogger.logError(LOG_TAG, "while showing sharing view, activity is null");
		}
		else if (!mWeakActivity.get().isFinishing()) {
			mSharingDialog = new SharingDialog(mWeakActivity.get(), this, savedInstanceState, clipMetaData);
			customizeSharingDialog(savedInstanceState);
			mSharingDialog.show();
		}
	}

	private void dismissSharingDialog()
	{
		if (mSharingDialog != null && mSharingDialog.isShowing())
			mSharingDialog.dismiss();

		mSharingDialog = null;
	}

	private void onPostShare(boolean errorRaised, VerificationErrorParams errorParams, ClipMetaData clipMetaData)
	{
		if (mWeakActivity.get() == null)
			CommonLogger.logError(LOG_TAG, "on posting, activity is null");
		else {
			// a requested retry is checked first
			if (errorParams.mRetryPosting)
				onPost(clipMetaData);
			else if (errorParams.mAuthorizationFailure) {
				logOut();
				String errTitle = StreamUtils.getInstance().getStringFromKey("mazsdk_incorrectemail_title");
				StreamUtils.getInstance().showToast(errTitle);
			}
			else {
				StreamUtils.getInstance().markSharingCompletion(mStreamArcOptionType, true, errorRaised);
			}
		}

		// References are cleared after every post result, even when the activity is gone.
		clearAllAsyncTasks();
	}
}
