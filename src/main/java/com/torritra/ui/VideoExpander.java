package com.torritra.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Switches a video view between its place in the page and full screen, and gives the size the
 * view should measure to.
 */
public class VideoExpander {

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

	public VideoExpander(View view, OnToggleFullScreenListener toggleListener, OnTouchedHandler touchedHandler) {
	}

	/**
	 * @return the size the view should measure to; for now the measured size itself
	 */
	public Rect getViewMeasure(int width, int height) {
		return new Rect(0, 0, width, height);
	}

	public boolean isFullScreen() {
		return false;
	}

	public void toggleFullScreen() {
	}
}
