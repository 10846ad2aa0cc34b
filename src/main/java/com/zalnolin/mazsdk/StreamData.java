package com.zalnolin.mazsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

/**
 * Singleton class : Encapsulates shared data/data access
 * 
 */
class StreamData {

	/**
	 * Created on the first getInstance call and kept for the life of the process; appendView works
	 * through this field, so the instance must exist before views are appended.
	 */
	private static StreamData mInstance = null;
	private static final Object mLockObject = new Object();
	private Canvas mCanvas;
	private Bitmap mCanvasBitmap;
	private BitmapInfo mSavedInfo;
	private int mClipXPos;
	private int mClipYPos;
	private int mClipWidth;
	private int mClipHeight;
	private boolean mClipRectInitialized = false;
	private Context mAppContext = null; 
	/** The last draw started by appendView; setClippingSize waits for it, and so for every draw before it. */
	private Thread mLastDrawThread = null;
	
	public class BitmapInfo {
		public Bitmap mBitmap;
		private int mXPos;
		private int mYPos;
		public int mWidth;
		public int mHeight;
		public View mOrigView;
		BitmapInfo(View origView, Bitmap bitmap, int xPos, int yPos, int width, int height) {
			mBitmap = bitmap;
			mXPos = xPos;
			mYPos = yPos;
			mWidth = width;
			mHeight = height;
			mOrigView = origView;
		}
	}
	
	public static enum LoginNetworkType {
		FACEBOOK(0),
		TWITTER(1),
		EMAIL(2),
		UNKNOWN(3);
		private int mValue;
		LoginNetworkType(int val) {
			mValue = val;
		}
		public int getValue() {
			return mValue;
		}
		public static LoginNetworkType getTypeFromVal(int val) {
			LoginNetworkType type = UNKNOWN;
			switch(val) {
			case 0:
				type = FACEBOOK;
				break;
			case 1:
				type = TWITTER;
				break;
			case 2:
				type = EMAIL;
				break;
			default:
				//this is redundant but added for completeness
				type = UNKNOWN;
			}
			return type;
		}
	}
	
	//user information objects are cached and read lazily from the shared preferences
	private String mUserMazAuthToken;
	private String mUserUniqueId;
	private String mUserName;
	private String mUserEmail;
	private String mUserImgUrl;
	private LoginNetworkType mUserLoginNwType;
	
	/**
	 * Starts with no canvas and no context; setAppContext must be called before setClippingSize or
	 * appendView, since initCanvas reads the context to size the canvas.
	 */
	StreamData() {
		mSavedInfo = null;
		mCanvas = null;
		mCanvasBitmap = null;
		mAppContext = null;
		
		mUserUniqueId = null;
		mUserMazAuthToken = null;
		mUserEmail = null;
		mUserName = null;
		mUserImgUrl = null;
		mUserLoginNwType = LoginNetworkType.UNKNOWN;
	}
	public static StreamData getInstance() {
		// The null check and the assignment happen under one lock, so two threads calling together
		// still get one instance.
		synchronized (mLockObject) {
			if (mInstance == null) {
				mInstance = new StreamData ();
			}
		}
		return mInstance;	
	}
	
	public void setAppContext(Context context){
		mAppContext = context;
	}
	
	/**
	 * Returns at once; the drawing onto the shared canvas happens later on a separate thread.
	 */
	public void appendView(View view) {
		mInstance._appendView(view);
	}
	
	/**
	 * Each call releases the previous saved crop before making a new one, so only one cropped
	 * bitmap is held at a time.
	 */
	public void setClippingSize(int xPos, int yPos, int width, int height) {
		initCanvas();
		mClipXPos = xPos;
		mClipYPos = yPos;
		mClipWidth = width;
		mClipHeight = height;
		
		// The old crop is recycled before being replaced; anything still holding that bitmap must
		// not use it after this call.
		if( mSavedInfo != null ){
			StreamUtils.getInstance().recycleBitmap(mSavedInfo.mBitmap);
			mSavedInfo.mBitmap = null;
		}
		// The crop is taken from the canvas as it is now, so views appended after this call are
		// not in the saved bitmap; a draw appended before it is waited for.
		try {
			if (mLastDrawThread != null)
				mLastDrawThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mSavedInfo = createClippingBitmapData();
		mClipRectInitialized = true;
	}
	
	/**
	 * Returns null until setClippingSize has run, and again after resetData, even though the
	 * stored bounds are kept.
	 */
	public Rect getClippingRect() {
		return mClipRectInitialized ? new Rect(mClipXPos, mClipYPos, mClipXPos+mClipWidth, mClipYPos+mClipHeight) : null;
	}
	
	private void initCanvas() {
		// The canvas is created once and never resized, so a later change in display size does not
		// change it.
		if (mCanvas == null) {
			//Get the screen resolution and decide the size of the bitmap pre-emptively
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(metrics);
			
			//Choose the greater of the dimensions so that captures in either orientation fit
			int dimen = (metrics.widthPixels > metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels; 
			
			//Create a square bitmap of dimen x dimen
			mCanvasBitmap = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);
			// The side is the larger screen dimension, e.g. a 1080x1920 screen gives a 1920x1920
			// canvas, about 14.7 MB at 4 bytes per pixel.
			mCanvas = new Canvas(mCanvasBitmap);
		}
			
	}
	
	/**
	 * This API takes a view as an input and draws it over a bitmap (canvas)
	 * at the view's screen coordinates, on a background thread
	 * @param view
	 */
	private void _appendView(final View view) {

		// The canvas must exist before the worker thread locks on it; otherwise the lock would be
		// taken on null.
		initCanvas();

		final BitmapInfo info = getBitmapInfoFromView(view);
		if( info != null ){
			final Thread previousDrawThread = mLastDrawThread;
			mLastDrawThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Each draw waits for the one appended before it, so views land on the canvas
					// in call order and waiting for the last draw waits for them all.
					try {
						if (previousDrawThread != null)
							previousDrawThread.join();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					synchronized (mCanvas) {
						mCanvas.drawBitmap(info.mBitmap, info.mXPos, info.mYPos, null);
						// The copy is used only for this draw, so it is recycled straight after.
						StreamUtils.getInstance().recycleBitmap(info.mBitmap);
						info.mBitmap = null;
					}
				}
			});
			mLastDrawThread.start();
		}
	}

	/**
	 * This API takes a view as an input and creates a BitmapInfo object which encapsulates
	 * its data.
	 * @param view
	 * @return the bitmap info, or null if the view has no drawing cache
	 */
	private BitmapInfo getBitmapInfoFromView(View view) {
		// Stays null when the view gives no drawing cache, for example before it is laid out;
		// callers then skip the draw.
		BitmapInfo info = null;
		//enable the drawing cache for the use
		view.setDrawingCacheEnabled(true);
		view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		Bitmap viewBitmap = view.getDrawingCache();
		if (viewBitmap != null) {
			//The bitmap is recycled after drawing it onto the canvas, so work on
			//a mutable copy rather than on the drawing cache itself
			Bitmap copy = viewBitmap.copy(Bitmap.Config.ARGB_8888, true);
			//disable the cache to avoid wasting extra memory
			view.setDrawingCacheEnabled(false);
			
			//get the view location on the screen
			int[] locations = { 0, 0 };
			// Screen coordinates are used as canvas coordinates, so the canvas origin is the
			// top-left of the screen.
			view.getLocationOnScreen(locations);
			info = new BitmapInfo(view, copy, locations[0], 
					locations[1], view.getWidth(), view.getHeight());
		}
		return info;
	}
		
	/**
	 * Clamps the stored clip rect to the canvas before cropping; the clamped values overwrite the
	 * stored fields, so getClippingRect reports the clamped rect.
	 */
	private BitmapInfo createClippingBitmapData() {
		//The clipping rect width and height should be positive at this point of time.
		if (mClipXPos < 0)
			mClipXPos = 0;
		// For example, x 1800 with width 300 on a 1920-wide canvas clamps the width to 120.
		if (mClipXPos + mClipWidth > mCanvasBitmap.getWidth())
			mClipWidth = mCanvasBitmap.getWidth() - mClipXPos;
		if (mClipYPos < 0)
			mClipYPos = 0;
		if (mClipYPos + mClipHeight > mCanvasBitmap.getHeight())
			mClipHeight = mCanvasBitmap.getHeight() - mClipYPos;
		Bitmap croppedBitmap = Bitmap.createBitmap(mCanvasBitmap, mClipXPos, mClipYPos, mClipWidth, mClipHeight);
		// Position 0,0 because the crop is already cut to the clip rect.
		return new BitmapInfo(null, croppedBitmap, 0, 0, mClipWidth, mClipHeight);
	}
	
	/**
	 * Fetch the file that maps to the saved bitmap
	 * @return
	 */
	public File getFileFromSavedBitmap() {
		// Needs setClippingSize to have run first; otherwise mSavedInfo is null.
		return StreamUtils.getInstance().getFileFromBitmap(mSavedInfo.mBitmap);
	}
	
	public File getRoundedFileFromSavedBitmap() {
		return StreamUtils.getInstance().getRoundedFileFromBitmap(mSavedInfo.mBitmap);
	}
	
	public String getBrand(){
		return StreamUtils.getInstance().getPreferences().getString(PrefsCommons.PREF_STREAM_BRAND, "");
	}
	
	public String getBrandName(){
		return StreamUtils.getInstance().getPreferences().getString(PrefsCommons.PREF_STREAM_BRAND_NAME, "");
	}
	
	public String getHashTags(){
		return StreamUtils.getInstance().getPreferences().getString(PrefsCommons.PREF_STREAM_HASHTAGS, "");
	}
	public String getDefaultSourceUrl()
	{
		// Unlike the other string settings, this one defaults to null when it is unset.
		return StreamUtils.getInstance().getPreferences().getString(PrefsCommons.PREF_STREAM_DEFAULTSOURCEURL, null);	
	}
	
	public String getAPIKey()
	{
		return StreamUtils.getInstance().getPreferences().getString(PrefsCommons.PREF_STREAM_APIKEY, "");	
	}
	
	public int getBrandIconRsrcID()
	{
		return StreamUtils.getInstance().getPreferences().getInt(PrefsCommons.PREF_STREAM_BRANDICON_RSRC_ID, 0);	
	}
		
	public void resetData(){
		 // Only clears the flag; the saved crop and the canvas are kept.
		 mClipRectInitialized = false;
	}
	public String getUserUniqueId(){
		// A null cached value is read again from preferences on every call, so a missing key costs
		// one lookup per call.
		if(mUserUniqueId != null)
			return mUserUniqueId;
		else mUserUniqueId = StreamUtils.getInstance().getPreferences().getString(PrefsCommons.PREF_STREAM_USER_UNIQUE_ID, null);
		return mUserUniqueId;
	}
	
	public String getUserMAZAuthToken(){
		if(mUserMazAuthToken != null)
			return mUserMazAuthToken;
		else mUserMazAuthToken = StreamUtils.getInstance().getPreferences().getString(PrefsCommons.PREF_STREAM_MAZ_AUTH_TOKEN, null);
		return mUserMazAuthToken;
	}
	
	/**
	 * The user name and image URL are not needed to count as logged in.
	 */
	public boolean isUserLoggedIn(){
		//return false if any of these is missing
		if(getUserMAZAuthToken() == null || getUserUniqueId() == null || getUserEmail()== null || getUserLoginNetworkType() == LoginNetworkType.UNKNOWN)
			return false;
		return true;
	}
	
	/**
	 * The cache is set before the commit, so reads on this instance see the new values even if the
	 * commit fails. nwType must not be null, because getValue is called on it.
	 */
	public void setUserData(String email, String userName, String profPicUrl, String userId, String mazToken, LoginNetworkType nwType ){
		mUserEmail = email;
		mUserName = userName;
		mUserMazAuthToken = mazToken;
		mUserImgUrl = profPicUrl;
		mUserUniqueId = userId;
		mUserLoginNwType = nwType;
		SharedPreferences.Editor prefEditor = StreamUtils.getInstance().getPrefsEditor();
		prefEditor.putString( PrefsCommons.PREF_STREAM_USER_UNIQUE_ID, userId );
		prefEditor.putString( PrefsCommons.PREF_STREAM_MAZ_AUTH_TOKEN, mazToken );
		prefEditor.putString( PrefsCommons.PREF_STREAM_USER_EMAIL, email );
		prefEditor.putString( PrefsCommons.PREF_STREAM_USER_IMG_URL, profPicUrl );
		prefEditor.putInt( PrefsCommons.PREF_STREAM_LOGIN_NW_TYPE, nwType.getValue());
		prefEditor.putString( PrefsCommons.PREF_STREAM_USERNAME, userName ); 
		prefEditor.commit();
	}

	/**
	 * clean up the user data from internal saved state
	 */
	public void logOut(){
		mUserEmail = null;
		mUserName = null ;
		mUserMazAuthToken = null;
		mUserImgUrl = null;
		mUserUniqueId = null;
		mUserLoginNwType = LoginNetworkType.UNKNOWN;
		SharedPreferences.Editor prefEditor = StreamUtils.getInstance().getPrefsEditor();
		prefEditor.remove( PrefsCommons.PREF_STREAM_USER_UNIQUE_ID);
		prefEditor.remove( PrefsCommons.PREF_STREAM_MAZ_AUTH_TOKEN );
		prefEditor.remove( PrefsCommons.PREF_STREAM_USER_EMAIL);		
		prefEditor.remove( PrefsCommons.PREF_STREAM_USERNAME );
		prefEditor.remove( PrefsCommons.PREF_STREAM_USER_IMG_URL);
		prefEditor.remove(PrefsCommons.PREF_STREAM_LOGIN_NW_TYPE);
		prefEditor.commit();
	}
	
	public LoginNetworkType getUserLoginNetworkType(){
		//look for saved login nw if it's not there in cache 
		if(mUserLoginNwType != LoginNetworkType.UNKNOWN)
			return mUserLoginNwType;
		//cache it for a later usage
		SharedPreferences pref = StreamUtils.getInstance().getPreferences();
		int nwTypeVal = pref.getInt(PrefsCommons.PREF_STREAM_LOGIN_NW_TYPE, LoginNetworkType.UNKNOWN.getValue());
		mUserLoginNwType = LoginNetworkType.getTypeFromVal(nwTypeVal);
		return mUserLoginNwType;
	}
	public String getUserName(){
		//lazy instantiate the user name for the first time
		if(mUserName != null)
			return mUserName;
		else mUserName = StreamUtils.getInstance().getPreferences().getString(PrefsCommons.PREF_STREAM_USERNAME, null);
		return mUserName;
	}
	public String getUserEmail(){
		//lazy instantiate the user email for the first time
		if(mUserEmail != null)
			return mUserEmail;
		else mUserEmail = StreamUtils.getInstance().getPreferences().getString(PrefsCommons.PREF_STREAM_USER_EMAIL, null);
		return mUserEmail;
	}
	
	public String getUserImageUrl(){
		//lazy instantiate the user image URL for the first time
		if(mUserImgUrl != null)
			return mUserImgUrl;
		else mUserImgUrl = StreamUtils.getInstance().getPreferences().getString(PrefsCommons.PREF_STREAM_USER_IMG_URL, null);
		return mUserImgUrl;
	}
}
