/*
 * A video view whose measured size and full-screen state are decided by a VideoExpander, which
 * calls back into this view for touches and full-screen changes. A caller-supplied progress bar is
 * shown at once and hidden when the media becomes prepared. Full-screen and prepared events are
 * then passed on to the caller's listeners. In edit mode no expander, media controller or prepare
 * hook is set up.
 */
package com.torritra.views;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.torritra.ui.VideoExpander;
import com.torritra.ui.VideoExpander.OnToggleFullScreenListener;
import com.torritra.ui.VideoExpander.OnTouchedHandler;

public class CustomVideoView extends VideoView implements OnToggleFullScreenListener, OnTouchedHandler, OnPreparedListener {
	private VideoExpander mExpander;
	private ProgressBar mProgressBar;
	private OnToggleFullScreenListener mOnToggleFullScreenListener;
	private OnPreparedListener mOnPreparedListener;
	
	public CustomVideoView(Context context) {
		super(context);
		
		initVideoView(context);
	}
	
	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initVideoView(context);
	}
	
	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initVideoView(context);
	}

	/**
	 * Call this before the media prepares: onPrepared hides the bar without a null check.
	 */
	public void setProgressBar(ProgressBar progressBar) {
		mProgressBar = progressBar;
		mProgressBar.setVisibility(View.VISIBLE);
	}

	public void setOnToggleFullScreenListener(OnToggleFullScreenListener l) {
		mOnToggleFullScreenListener = l;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}
	
	@Override
	public void onToggleFullScreen(boolean fullscreen) {
		if (mOnToggleFullScreenListener != null) {
			mOnToggleFullScreenListener.onToggleFullScreen(fullscreen);
		}		
	}
	
	/**
	 * Both this and toggleFullScreen delegate to the expander, so they need it to have been
	 * created in initVideoView.
	 */
	public boolean isFullScreen() {
		return mExpander.isFullScreen();
	}

	public void toggleFullScreen() {
		mExpander.toggleFullScreen();
	}
	
	private void initVideoView(Context context) {
		if (!isInEditMode()) {
			try {
				// This view serves as the expanded view, its full-screen listener and its touch
				// handler.
				mExpander = new VideoExpander(this, this, this);
				
				setZOrderOnTop(true);
				setMediaController(new MediaController(context));
				// Registered with the superclass, so the player reaches onPrepared, which forwards
				// to the listener the override stores.
				super.setOnPreparedListener(this);
			}
			catch (Exception e) {
			}
		}
	}

	@Override
	public void onTouched(MotionEvent event) {
		// The expander hands touches back here so that the stock VideoView touch handling still
		// runs.
		super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The same edit-mode check as in initVideoView, where mExpander is left unset.
		if (!isInEditMode()) {
			int width  = getMeasuredWidth();
			int height = getMeasuredHeight();
			
			// The expander turns the size VideoView measured into the size that is actually set.
			Rect rect = mExpander.getViewMeasure(width, height);
			
			setMeasuredDimension(rect.width(), rect.height());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Hidden before forwarding, so the caller's listener sees the bar already gone.
		mProgressBar.setVisibility(View.INVISIBLE);

		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(mp);
		}
	}
}
