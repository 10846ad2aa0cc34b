package com.torritra.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torritra.reader.GestureHandler;
import com.torritra.reader.MazReader;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ImageView for one page of the reader: loads the page image, zooms and pans, and opens the
 * page's links. Unzoomed it is FIT_CENTER; zoomed it is MATRIX, so setting FIT_CENTER resets the
 * zoom. Video links play over their place on the page.
 */
public class CustomImageView extends ImageView implements GestureHandler.GestureListener, MediaPlayer.OnCompletionListener {

	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2f;

	private MazReader mReader;
	private int mPage;
	private MazReader.PageType mPageType;
	private List<JSONObject> mLinks = new ArrayList<JSONObject>();

	private ProgressBar mProgressBar;
	private AsyncTask<String, Void, Bitmap> mLoadTask;
	private Bitmap mBitmap;
	private boolean mIsVisibleToUser = false;
	private JSONObject mPendingAutoLink;

	private GestureHandler mGestureHandler;
	private Matrix mMatrix = new Matrix();

	private CustomVideoView mVideoView;
	private CustomWebView mWebView;
	private ProgressBar mVideoProgressBar;

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureHandler = new GestureHandler(context, this);
	}

	public void setReaderData(MazReader reader, int pageIndex, MazReader.PageType pageType) {
		mReader = reader;
		mPage = pageIndex;
		mPageType = pageType;
		// The page's links, replaced on every call. Link coordinates are fractions of the page.
		mLinks = reader.getPageLinks(pageIndex);
	}

	public void setProgressBar(ProgressBar progressBar) {
		mProgressBar = progressBar;
	}

	/**
	 * Decodes the page file off the main thread, showing the progress bar until it is shown. A
	 * null path (the empty side of a spread) shows nothing.
	 */
	public void loadImage(String path) {
		if (mLoadTask != null) {
			// cancel(false) lets a running decode finish, but a cancelled task never reaches
			// onPostExecute, so an older image cannot replace the new one.
			mLoadTask.cancel(false);
		}
		if (path == null) {
			showProgress(false);
			return;
		}
		showProgress(true);
		mLoadTask = new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				// decodeFile gives null for a file it cannot read. With mBitmap null, links and
				// zoom then do nothing.
				return BitmapFactory.decodeFile(params[0]);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				mLoadTask = null;
				mBitmap = bitmap;
				setImageBitmap(bitmap);
				showProgress(false);
				// An auto link that was waiting for the image opens now, if the page is visible
				// and laid out.
				firePendingAutoLink();
			}
		};
		mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
	}

	private void showProgress(boolean show) {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Hiding the page stops its video and resets its zoom. The second flag (true for a single
	 * page being shown) changes nothing here.
	 */
	public void setVisibleToUser(boolean isVisibleToUser, boolean isSinglePage) {
		mIsVisibleToUser = isVisibleToUser;
		if (!isVisibleToUser) {
			// Dropped so a page left before loading does not open its link later.
			mPendingAutoLink = null;
			mGestureHandler.stopScrolling();
			stopVideo();
			setScaleType(ScaleType.FIT_CENTER);
		}
	}

	/**
	 * Opens the page's first auto link; before the page is laid out it opens once it is.
	 * 
	 * @return true when an auto link of the page was fired
	 */
	public boolean autoTriggerLink() {
		for (JSONObject link : mLinks) {
			if (link.optBoolean("auto")) {
				mPendingAutoLink = link;
				firePendingAutoLink();
				return true;
			}
		}
		return false;
	}

	private void firePendingAutoLink() {
		// Needs the bitmap and a width, because getLinkRect scales by the bitmap size and the fit
		// matrix by the view size.
		if (mPendingAutoLink != null && mIsVisibleToUser && mBitmap != null && getWidth() > 0) {
			JSONObject link = mPendingAutoLink;
			// Cleared before opening, so a layout caused by opening (such as adding the player)
			// cannot fire it twice.
			mPendingAutoLink = null;
			openLink(link);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		firePendingAutoLink();
	}

	public void onDestroy() {
		if (mLoadTask != null) {
			mLoadTask.cancel(false);
			mLoadTask = null;
		}
		stopVideo();
		setImageDrawable(null);
		if (mBitmap != null) {
			// Recycled only after the drawable is cleared, so the view never draws a recycled
			// bitmap.
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	// Links

	/**
	 * @return the link's rectangle in this view's coordinates, as the page is shown now
	 */
	private RectF getLinkRect(JSONObject link) {
		// Fractions scaled to bitmap pixels: left 0.25 on an 800-pixel-wide page gives 200. The
		// matrix then maps that to view coordinates.
		RectF rect = new RectF((float) link.optDouble("left") * mBitmap.getWidth(), (float) link.optDouble("top") * mBitmap.getHeight(),
				(float) link.optDouble("right") * mBitmap.getWidth(), (float) link.optDouble("bottom") * mBitmap.getHeight());
		(isZoomed() ? mMatrix : getFitMatrix()).mapRect(rect);
		return rect;
	}

	private JSONObject getLinkAt(float x, float y) {
		if (mBitmap == null || getWidth() == 0) {
			return null;
		}
		// Where rectangles overlap, the first link in the list wins.
		for (JSONObject link : mLinks) {
			if (getLinkRect(link).contains(x, y)) {
				return link;
			}
		}
		return null;
	}

	/**
	 * A video link plays in the page; any other link is viewed by the app that handles it.
	 */
	private void openLink(JSONObject link) {
		String url = link.optString("url");
		String path = Uri.parse(url).getPath();
		// The path excludes the query, and case is ignored, so "clip.MP4?x=1" plays as a video
		// file.
		if (path != null && path.toLowerCase(Locale.US).matches(".*\\.(mp4|3gp)")) {
			playVideo(link, url, null);
			return;
		}
		// getVideoParamsOrNull needs a URL with a host.
		CustomWebView.VideoParams params = Uri.parse(url).getHost() != null ? CustomWebView.getVideoParamsOrNull(url) : null;
		if (params != null) {
			playVideo(link, url, params);
			return;
		}
		try {
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (ActivityNotFoundException e) {
			// With no app for the URL, nothing opens.
			e.printStackTrace();
		}
	}

	// Video

	/**
	 * Shows the player with its progress bar over the link's place in the page's frame:
	 * CustomWebView for a YouTube or Vimeo page, CustomVideoView for a video file or stream.
	 */
	private void playVideo(JSONObject link, String url, CustomWebView.VideoParams params) {
		// At most one player per page.
		stopVideo();
		// The margins below assume the frame is a FrameLayout.
		if (!(getParent() instanceof ViewGroup)) {
			return;
		}
		ViewGroup frame = (ViewGroup) getParent();
		RectF rect = getLinkRect(link);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(rect.width()), Math.round(rect.height()));
		// The rectangle is in this view's coordinates. Adding the view's offset puts it in the
		// frame's: view left 40 plus link left 100 gives margin 140.
		lp.leftMargin = getLeft() + Math.round(rect.left);
		lp.topMargin = getTop() + Math.round(rect.top);

		mVideoProgressBar = new ProgressBar(getContext());
		FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		barLp.leftMargin = lp.leftMargin;
		barLp.topMargin = lp.topMargin;

		if (params != null) {
			mWebView = new CustomWebView(getContext());
			frame.addView(mWebView, lp);
			mWebView.setProgressBar(mVideoProgressBar);
			mWebView.setOnCompletionListener(this);
			mWebView.setVideoParams(params);
			mWebView.start();
		}
		else {
			mVideoView = new CustomVideoView(getContext());
			frame.addView(mVideoView, lp);
			mVideoView.setProgressBar(mVideoProgressBar);
			mVideoView.setOnCompletionListener(this);
			Uri uri = Uri.parse(url);
			// A URL without a scheme is taken as a local file path.
			mVideoView.setVideoURI(uri.getScheme() == null ? Uri.fromFile(new File(url)) : uri);
			mVideoView.start();
		}
		// Added last, so it draws above the player.
		frame.addView(mVideoProgressBar, barLp);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The web page reports its end from its script thread.
		post(new Runnable() {
			@Override
			public void run() {
				stopVideo();
			}
		});
	}

	private void stopVideo() {
		if (mVideoView != null) {
			// Leaving full screen first puts the player back in the frame, so the removal below
			// takes it out of the page and not out of the window's root.
			if (mVideoView.isFullScreen()) {
				mVideoView.toggleFullScreen();
			}
			mVideoView.stopPlayback();
			removeFromParent(mVideoView);
			mVideoView = null;
		}
		if (mWebView != null) {
			if (mWebView.isFullScreen()) {
				mWebView.toggleFullScreen();
			}
			mWebView.stopPlayback();
			removeFromParent(mWebView);
			// Destroyed only after it is out of the view hierarchy.
			mWebView.destroy();
			mWebView = null;
		}
		if (mVideoProgressBar != null) {
			removeFromParent(mVideoProgressBar);
			mVideoProgressBar = null;
		}
	}

	private static void removeFromParent(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	// Zoom and pan

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureHandler.onTouchEvent(event);
	}

	private boolean isZoomed() {
		return getScaleType() == ScaleType.MATRIX;
	}

	/**
	 * @return the matrix that fits the page into the view, centred (FIT_CENTER's)
	 */
	private Matrix getFitMatrix() {
		Matrix fit = new Matrix();
		fit.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		return fit;
	}

	private float getScale(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Zooms by factor around (x, y), between the fitted page and MAX_ZOOM times it.
	 */
	private void zoom(float factor, float x, float y) {
		if (mBitmap == null || getWidth() == 0) {
			return;
		}
		if (!isZoomed()) {
			// A first zoom starts from the fitted page, so it does not jump from whatever mMatrix
			// held.
			mMatrix.set(getFitMatrix());
		}
		float fitScale = getScale(getFitMatrix());
		float scale = getScale(mMatrix);
		// Keeps the result between fit and MAX_ZOOM times fit. With fitScale 0.5 and scale 1.0,
		// the factor is held to 0.5..2.0.
		factor = Math.max(fitScale / scale, Math.min(factor, MAX_ZOOM * fitScale / scale));
		mMatrix.postScale(factor, factor, x, y);
		// Within 0.1% of fit counts as unzoomed, so float rounding does not leave a MATRIX state
		// at fit size.
		if (getScale(mMatrix) <= fitScale * 1.001f) {
			setScaleType(ScaleType.FIT_CENTER);
			return;
		}
		keepInBounds();
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(mMatrix);
	}

	/**
	 * Moves the zoomed page so it covers the view, or is centred along a side it does not fill.
	 */
	private void keepInBounds() {
		RectF page = getPageRect();
		float dx = 0;
		float dy = 0;
		if (page.width() <= getWidth()) {
			// Example: view 1000, page 800 wide at left 50 gives dx = 100 - 50 = 50, so the page
			// spans 100..900.
			dx = (getWidth() - page.width()) / 2 - page.left;
		}
		else if (page.left > 0) {
			dx = -page.left;
		}
		else if (page.right < getWidth()) {
			dx = getWidth() - page.right;
		}
		if (page.height() <= getHeight()) {
			dy = (getHeight() - page.height()) / 2 - page.top;
		}
		else if (page.top > 0) {
			dy = -page.top;
		}
		else if (page.bottom < getHeight()) {
			dy = getHeight() - page.bottom;
		}
		mMatrix.postTranslate(dx, dy);
	}

	private RectF getPageRect() {
		RectF page = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mMatrix.mapRect(page);
		return page;
	}

	/**
	 * A zoomed page that can still pan that way keeps the drag from the ViewPager.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (!isZoomed() || mBitmap == null) {
			return false;
		}
		RectF page = getPageRect();
		// A half-pixel margin, so rounding at an edge does not keep the drag from the ViewPager.
		return direction > 0 ? page.right > getWidth() + 0.5f : page.left < -0.5f;
	}

	@Override
	public boolean onScroll(int x, int y) {
		if (!isZoomed() || mBitmap == null) {
			return false;
		}
		RectF before = getPageRect();
		mMatrix.postTranslate(-x, -y);
		keepInBounds();
		setImageMatrix(mMatrix);
		RectF after = getPageRect();
		// true only if the page moved. At an edge the drag is reported unused.
		return before.left != after.left || before.top != after.top;
	}

	@Override
	public boolean onScale(float scaleFactor, float x, float y) {
		zoom(scaleFactor, x, y);
		return true;
	}

	@Override
	public void onScaleEnd(float scaleFactor, float x, float y) {
	}

	@Override
	public boolean onDoubleTap(float x, float y) {
		if (isZoomed()) {
			setScaleType(ScaleType.FIT_CENTER);
		}
		else {
			zoom(DOUBLE_TAP_ZOOM, x, y);
		}
		return true;
	}

	@Override
	public boolean onSingleTap(float x, float y) {
		JSONObject link = getLinkAt(x, y);
		if (link != null) {
			openLink(link);
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchDown(float x, float y) {
		// true on down, to receive the rest of the gesture.
		return true;
	}

	@Override
	public boolean onTouchUp(float x, float y, long duration) {
		// false lets a tap go on to onSingleTap.
		return false;
	}

	@Override
	public boolean onTouchCancel(float x, float y) {
		return false;
	}

	@Override
	public void onJustify() {
	}

	@Override
	public void onStarted() {
	}

	@Override
	public void onFinished() {
	}

	@Override
	public boolean onLongPress(float x, float y) {
		return false;
	}
}
