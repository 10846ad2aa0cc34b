/*
 * Provides a pull-to-refresh list whose inner ListView is chosen by platform level in
 * createRefreshableView. The inner list logs and swallows IndexOutOfBoundsException during drawing
 * and touch dispatch. It also ignores touches while a stream animation runs or the hosting
 * StreamActivity is in selected mode. A ScaleGestureDetector sees every intercepted event and
 * flags pinches, so move events during a pinch are not intercepted. On API 9 and later, overscroll
 * deltas are also passed to PTROverscrollHelper along with the outer view.
 */
package com.zalnolin.mazsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

class StreamListView extends PTRPullToRefreshAdapterViewBase<ListView> {

    /**
     * Each of the three constructors turns on scrolling while refreshing after the base
     * constructor runs; a new constructor needs the same call to behave alike.
     */
    public StreamListView(Context context) {
        super(context);
        setScrollingWhileRefreshingEnabled(true);
    }

    public StreamListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScrollingWhileRefreshingEnabled(true);
    }

    public StreamListView(Context context, PTRPullToRefreshBase.Mode mode) {
        super(context, mode);
        setScrollingWhileRefreshingEnabled(true);
    }

    protected ListView createListView(Context context, AttributeSet attrs) {
        final ListView lv;
        // View.overScrollBy exists only from API 9 (GINGERBREAD), so the subclass that overrides
        // it is used only there; older devices get the plain inner list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            lv = new InternalListViewSDK9(context, attrs);
        } else {
            lv = new InternalListView(context, attrs);
        }
        return lv;
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return createListView(context, attrs);
    }

    protected class InternalListView extends ListView implements PTREmptyViewMethodAccessor {

        private boolean mIsScaleEvent = false;
        private ScaleGestureDetector mScaleDetector = null;

        public InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
            if (mScaleDetector == null) {
                mScaleDetector = new ScaleGestureDetector(context.getApplicationContext(), new ScaleListener());
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // An IndexOutOfBoundsException thrown while the list draws is logged and swallowed
            // instead of propagating up the view hierarchy.
            try {
                super.dispatchDraw(canvas);
            } catch (IndexOutOfBoundsException e) {
                CommonLogger.logError("StreamListView", "dispatch_draw" + e.getMessage());
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            boolean returnvalue = false;
            // If dispatch throws IndexOutOfBoundsException, the event is reported as not handled
            // (false) after logging.
            try {
                returnvalue = super.dispatchTouchEvent(ev);
            } catch (IndexOutOfBoundsException e) {
                CommonLogger.logError("StreamListView", "dispatchTouchEvent" + e.getMessage());
            }
            return returnvalue;
        }

        /**
         * Handler method called when a touch event is first delivered to this
         * view group.
         *
         * Move events are not intercepted while a scale gesture is in progress,
         * while a stream animation is ongoing, or while selected mode is on.
         */
        @Override
        public final boolean onInterceptTouchEvent(MotionEvent event) {
            // Feeding every intercepted event to the detector first lets ScaleListener.onScale set
            // mIsScaleEvent before the MOVE check below.
            mScaleDetector.onTouchEvent(event);

            final int action = event.getAction();

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The scale flag lives for one gesture only: UP or CANCEL clears it, then
                    // control falls through to the super call.
                    mIsScaleEvent = false;
                    break;

                /*
                 * call the super implementation only if no scale gesture, no ongoing
                 * animation and no selected mode
                 */
                case MotionEvent.ACTION_MOVE:
                    // getContext() must be a StreamActivity, or this cast throws
                    // ClassCastException. Returning false leaves the move with the children; when
                    // none of these hold, the case falls out of the switch to the super call.
                    if (mIsScaleEvent || StreamUtils.getInstance().isStreamAnimationOngoing() || ((StreamActivity) getContext()).isSelectedModeOn()) {
                        return false;
                    }
            }
            return super.onInterceptTouchEvent(event);
        }

        /**
         * Handler method called when a touch event is delivered to this
         * view group.
         *
         * Touch events are ignored while a stream animation is ongoing or
         * while selected mode is on.
         */
        @Override
        public final boolean onTouchEvent(MotionEvent event) {
            return (StreamUtils.getInstance().isStreamAnimationOngoing() || ((StreamActivity) getContext()).isSelectedModeOn()) ? false : super.onTouchEvent(event);
        }

        @Override
        public void setAdapter(ListAdapter adapter) {
            super.setAdapter(adapter);
        }

        @Override
        public void setEmptyView(View emptyView) {
            // Routing to the enclosing view lets it manage the empty view; setEmptyViewInternal is
            // the path to ListView's own implementation, bypassing this override.
            StreamListView.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }

        /*
         * Listener for scale gestures; any scale marks the current gesture as a
         * scale event so that move events are not intercepted.
         */
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mIsScaleEvent = true;
                return true;
            }
        }
    }

    @TargetApi(9)
    final class InternalListViewSDK9 extends InternalListView {

        public InternalListViewSDK9(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                       int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

            final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                    maxOverScrollX, maxOverScrollY, isTouchEvent);

            // Super runs first so the list applies its own overscroll. The helper then gets the
            // deltas in deltaX, scrollX, deltaY, scrollY order, unlike super's signature. Super's
            // result is returned unchanged.
            PTROverscrollHelper.overScrollBy(StreamListView.this, deltaX, scrollX, deltaY, scrollY, isTouchEvent);

            return returnValue;
        }
    }
}
