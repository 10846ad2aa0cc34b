package com.torritra.ui;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Switches a video view between its place in the page and full screen, and gives the size the
 * view should measure to. A double tap on the view toggles full screen; every touch is handed on
 * to the OnTouchedHandler.
 */
public class VideoExpander implements View.OnTouchListener {

	/**
	 * Told when the view enters or leaves full screen.
	 */
	public interface OnToggleFullScreenListener {
		public void onToggleFullScreen(boolean fullscreen);
	}

	/**
	 * Receives the touch events of the expanded view.
	 */
	public interface OnTouchedHandler {
		public void onTouched(MotionEvent event);
	}

	private View mView;
	private OnToggleFullScreenListener mToggleListener;
	private OnTouchedHandler mTouchedHandler;
	private GestureDetector mGestureDetector;
	private boolean mIsFullScreen = false;

	// Where the view sat before it went full screen, to put it back.
	private ViewGroup mParent;
	private int mIndex;
	private ViewGroup.LayoutParams mLayoutParams;

	public VideoExpander(View view, OnToggleFullScreenListener toggleListener, OnTouchedHandler touchedHandler) {
		mView = view;
		mToggleListener = toggleListener;
		mTouchedHandler = touchedHandler;
		mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				toggleFullScreen();
				return true;
			}
		});
		mView.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event goes to the detector so a double tap is seen. Returning true consumes all
		// touches, so the view's own touch handling never runs.
		mGestureDetector.onTouchEvent(event);
		if (mTouchedHandler != null) {
			mTouchedHandler.onTouched(event);
		}
		return true;
	}

	/**
	 * @return the size the view should measure to: the measured size in the page, the whole
	 *         screen while full screen
	 */
	public Rect getViewMeasure(int width, int height) {
		if (mIsFullScreen) {
			DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
			return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
		}
		return new Rect(0, 0, width, height);
	}

	public boolean isFullScreen() {
		return mIsFullScreen;
	}

	/**
	 * Moves the view onto the window's root (full screen) or back into its place in the page,
	 * then tells the OnToggleFullScreenListener. A playing VideoView goes on from where it was.
	 */
	public void toggleFullScreen() {
		ViewGroup from = (ViewGroup) mView.getParent();
		// A view that is not attached has nowhere to move from. The state then stays as it was.
		if (from == null) {
			return;
		}
		int position = 0;
		boolean playing = false;
		if (mView instanceof VideoView) {
			// Read before the move; seekTo and start below restore the position and play state
			// after it.
			position = ((VideoView) mView).getCurrentPosition();
			playing = ((VideoView) mView).isPlaying();
		}

		mIsFullScreen = !mIsFullScreen;
		if (mIsFullScreen) {
			ViewGroup root = (ViewGroup) from.getRootView();
			mParent = from;
			// The index and the layout params are kept so that leaving full screen puts the view
			// back in the same slot with the same size.
			mIndex = from.indexOfChild(mView);
			mLayoutParams = mView.getLayoutParams();
			from.removeView(mView);
			root.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		else {
			// Here from is the window's root, where full screen put the view.
			from.removeView(mView);
			// Clamped in case the parent lost children meanwhile. For example, a saved index of 4
			// with 2 children left adds the view at 2, the end.
			mParent.addView(mView, Math.min(mIndex, mParent.getChildCount()), mLayoutParams);
		}
		mView.requestLayout();

		if (mView instanceof VideoView) {
			((VideoView) mView).seekTo(position);
			if (playing) {
				((VideoView) mView).start();
			}
		}
		if (mToggleListener != null) {
			mToggleListener.onToggleFullScreen(mIsFullScreen);
		}
	}
}
