/*
 * Turns raw touch events into reader gestures (drags, flings, pinches, taps and long presses) and
 * runs animated scrolls, reporting all of them through GestureListener. onTouchEvent feeds each
 * event to a ScaleGestureDetector and a GestureDetector, which call back into the overrides below,
 * and it tracks drags itself. Flings and scroll() drive a Scroller, which ScrollerHandler polls by
 * re-posting messages, and each step hands the listener the change in offset. A SCROLL run ends in
 * justify(), and a JUSTIFY run ends in finishScrolling(); mIsScrollingPerformed keeps onStarted
 * and onFinished paired.
 */
package com.torritra.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class GestureHandler extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * Callbacks for the host; during an animation the boolean returned by onScroll decides whether
	 * it goes on, and false stops the Scroller at once.
	 */
	public interface GestureListener {
		public boolean onSingleTap(float x, float y);
		public boolean onDoubleTap(float x, float y);
		
		public boolean onTouchDown(float x, float y);
		public boolean onTouchUp(float x, float y, long duration);
		public boolean onTouchCancel(float x, float y);
		
		public boolean onScroll(int x, int y);
    public void onJustify();
		public void onStarted();
		public void onFinished();

		public boolean onScale(float scaleFactor, float x, float y);
    public void onScaleEnd(float scaleFactor, float x, float y);

    public boolean onLongPress(float x, float y);
	};
	
	/**
	 * Integer offsets count as reached only when equal to the target, since the check is a
	 * distance below 1.
	 */
	public static final int MIN_DELTA_FOR_SCROLLING = 1;
  private static final int SCROLLING_DURATION      = 400;
  /**
   * Scroller position seen by the previous ScrollerHandler step; reset to 0 before each animation
   * because every run starts at the origin.
   */
  private int mLastScrollX;
	private int mLastScrollY;
	
	private Context mContext;
	private GestureListener mListener;
	private Handler mScrollerHandler;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	private Scroller mScroller;

	/**
	 * Pointer position at the last drag step that moved by at least a whole pixel.
	 */
	private float	mLastTouchedX;
	private float	mLastTouchedY;

  /**
   * True between onStarted and onFinished, so each is sent once per gesture however many drag
   * steps or animations happen.
   */
  private boolean mIsScrollingPerformed;
	/**
	 * Result of onTouchUp for the latest release, which lets that handler suppress the single-tap
	 * callback.
	 */
	private boolean mTapHandled;
	
	public GestureHandler(Context context, GestureListener listener) {
		mContext = context;
		mListener = listener;
		mGestureDetector = new GestureDetector(mContext, this);
		mScaleGestureDetector = new ScaleGestureDetector(mContext, this);
		mScroller = new Scroller(mContext);
    // The handler binds to the looper of the constructing thread, so animation steps run there.
    mScrollerHandler = new ScrollerHandler(this);
	}

	public void setInterpolator(Interpolator interpolator) {
		// Any animation in progress is stopped first, so pending steps read the new, idle Scroller
		// and end.
		mScroller.forceFinished(true);
		mScroller = new Scroller(mContext, interpolator);
	}
	
  /**
   * Animates a scroll by destX, destY from the origin. Example: scroll(100, 0, 0) runs for 400 ms,
   * and the x values the listener gets through onScroll sum to -100, since each step passes
   * previous minus current position.
   */
  public void scroll(int destX, int destY, int duration) {
		mScroller.forceFinished(true);
		mLastScrollX = 0;
    mLastScrollY = 0;
		mScroller.startScroll(0, 0, destX, destY, duration != 0? duration : SCROLLING_DURATION);
		// The message is only queued here, so onStarted reaches the listener before the first
		// animation step.
		setNextMessage(ScrollerHandler.MESSAGE_SCROLL);
		startScrolling();
  }

	public void stopScrolling() {
		mScroller.forceFinished(true);
	}

  /**
   * If onJustify starts a settling animation through scroll(), setNextMessage here removes the
   * SCROLL message that scroll() queued and replaces it with JUSTIFY, so that animation ends in
   * finishScrolling instead of another justify.
   */
  private void justify() {
    mListener.onJustify();
    setNextMessage(ScrollerHandler.MESSAGE_JUSTIFY);
  }

	private void startScrolling() {
		if (!mIsScrollingPerformed) {
			mIsScrollingPerformed = true;
			mListener.onStarted();
		}
	}

	void finishScrolling() {
		if (mIsScrollingPerformed) {
			mListener.onFinished();
			mIsScrollingPerformed = false;
		}
	}

	public boolean onTouchEvent(final MotionEvent event) {
		// Reset on every event so a stale release result cannot block a later tap.
		mTapHandled = false;

		// A cancel is not passed to the pinch detector; the cancel branch replaces the detector
		// instead, dropping any pinch it was tracking.
		if (event.getAction() != MotionEvent.ACTION_CANCEL) {
			mScaleGestureDetector.onTouchEvent(event);
		}
		
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastTouchedX = event.getX();
				mLastTouchedY = event.getY();
				// Catching the content stops any fling, scroll or justify animation;
				// mIsScrollingPerformed is left as is, so a drag that follows sends no second
				// onStarted.
				mScroller.forceFinished(true);
				clearMessages();
				break;
			case MotionEvent.ACTION_MOVE: {
				// Panning is suppressed while a pinch is in progress.
				if (!mScaleGestureDetector.isInProgress() ) {
					// Truncation keeps sub-pixel motion, because the anchor moves only after a
					// whole-pixel step: two moves of 0.6 give dx 0, then (int) 1.2 = 1.
					int dx = (int) (event.getX() - mLastTouchedX);
					int dy = (int) (event.getY() - mLastTouchedY);
					if (dx != 0 || dy != 0) {
						startScrolling();
						// Deltas are negated, so dragging right by 5 sends onScroll(-5, 0), the
						// same sign ScrollerHandler uses.
						mListener.onScroll(-dx, -dy);
						mLastTouchedX = event.getX();
						mLastTouchedY = event.getY();
					}
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				// The finger that stays down takes over, so the next move pans from where it is
				// and not from the last point before the pinch.
				int index = event.getActionIndex() == 0 ? 1 : 0;
				mLastTouchedX = event.getX(index);
				mLastTouchedY = event.getY(index);
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				onCancel(event);
				mScaleGestureDetector = new ScaleGestureDetector(mContext, this);
				// A cancelled drag settles like a released one, so onFinished is still delivered.
				justify();
        break;
			case MotionEvent.ACTION_UP:
				mTapHandled = onUp(event);
				break;
		}
		
		// The gesture detector sees every event, including the cancel. A release it does not
		// report as handled, such as one without a fling, is justified now; after a fling, justify
		// waits for the fling animation to end.
		if( !mGestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP){
			justify();
		}
		return true;
	}
	
  /**
   * Clearing the queue before each send keeps at most one step message pending.
   */
  private void setNextMessage(int message) {
		clearMessages();
    mScrollerHandler.sendEmptyMessage(message);
  }

  private void clearMessages() {
    mScrollerHandler.removeMessages(ScrollerHandler.MESSAGE_SCROLL);
    mScrollerHandler.removeMessages(ScrollerHandler.MESSAGE_JUSTIFY);
  }
  
  private static class ScrollerHandler extends Handler {
    public static final int MESSAGE_SCROLL  = 0;
    public static final int MESSAGE_JUSTIFY = 1;

    private GestureHandler mGestureHandler;
    
    public ScrollerHandler(GestureHandler gestureHandler) {
    	mGestureHandler = gestureHandler;
    }
    
    @Override
    public void handleMessage(Message msg) {
	    // Each step polls the Scroller and re-posts itself with no delay until the Scroller
	    // finishes.
	    mGestureHandler.mScroller.computeScrollOffset();
	    int currX = mGestureHandler.mScroller.getCurrX();
	    int currY = mGestureHandler.mScroller.getCurrY();
	    
	    // Previous minus current gives the same sign as drag deltas: a fling with positive x
	    // velocity raises currX and so yields a negative deltaX.
	    int deltaX = mGestureHandler.mLastScrollX - currX;
	    int deltaY = mGestureHandler.mLastScrollY - currY;
	    
	    mGestureHandler.mLastScrollX = currX;
	    mGestureHandler.mLastScrollY = currY;

	    boolean scrolled = true;
	    if (deltaX != 0 || deltaY != 0) {
	    	scrolled = mGestureHandler.mListener.onScroll(deltaX, deltaY);
	    }
      
      // Stop when the listener refuses the scroll or the target is reached
      if (!scrolled
          || ((Math.abs(currX - mGestureHandler.mScroller.getFinalX()) < MIN_DELTA_FOR_SCROLLING) && (Math.abs(currY - mGestureHandler.mScroller.getFinalY()) < MIN_DELTA_FOR_SCROLLING))) {
      	
      	mGestureHandler.mScroller.forceFinished(true);
      }
	    
      // The message kind decides what follows the end: SCROLL moves on to justify, and JUSTIFY
      // closes the gesture.
      if (!mGestureHandler.mScroller.isFinished()) {
          sendEmptyMessage(msg.what);
      } else if (msg.what == MESSAGE_SCROLL) {
    	  mGestureHandler.justify();
      } else {
    	  mGestureHandler.finishScrolling();
      }
    }
  }
  
  @Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		mLastScrollX = 0;
		mLastScrollY = 0;
    // Bounds of MIN_VALUE and MAX_VALUE let the fling run the full distance its velocity gives,
    // starting from the origin like scroll().
    mScroller.fling(mLastScrollX , mLastScrollY, (int) velocityX, (int) velocityY, 
        Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
    setNextMessage(ScrollerHandler.MESSAGE_SCROLL);
    return true;
	}
  
  public boolean onUp(MotionEvent event) {
    // getDownTime uses the uptimeMillis clock, so the difference is the time in ms since the
    // finger went down.
    return mListener.onTouchUp(event.getX(), event.getY(), SystemClock.uptimeMillis() - event.getDownTime());
  }
  
	public boolean onCancel(MotionEvent event) {
    return mListener.onTouchCancel(event.getX(), event.getY());
  }

	@Override
	public boolean onDown(MotionEvent e) {
    return mListener.onTouchDown(e.getX(), e.getY());
	}

  @Override
  public void onLongPress(MotionEvent e) {
    mListener.onLongPress(e.getX(), e.getY());
  }

  @Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// The confirmation arrives after the release, so the flag still holds onTouchUp's result
		// unless another event came first.
		if (mTapHandled) {
			return true;
		}
		return mListener.onSingleTap(e.getX(), e.getY());
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return mListener.onDoubleTap(e.getX(), e.getY());
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		return mListener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
    mListener.onScaleEnd(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
	}
};
