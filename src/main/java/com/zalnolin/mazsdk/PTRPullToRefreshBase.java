package com.zalnolin.mazsdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torritra.jiujitsu.R;

/**
 * Base of the pull-to-refresh views: a vertical layout around one refreshable view, which a
 * subclass creates in createRefreshableView, with a header shown while a refresh runs.
 */
abstract class PTRPullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * The directions a refresh can be pulled from; the values are those of the ptrMode attribute.
     */
    public static enum Mode {
        DISABLED(0x0),
        PULL_FROM_START(0x1),
        PULL_FROM_END(0x2),
        BOTH(0x3),
        MANUAL_REFRESH_ONLY(0x4);

        private final int mIntValue;

        Mode(int intValue) {
            mIntValue = intValue;
        }

        static Mode mapIntToValue(int modeInt) {
            for (Mode value : Mode.values()) {
                if (modeInt == value.mIntValue) {
                    return value;
                }
            }
            // Any value not listed falls back to PULL_FROM_START, e.g. 5 or 7.
            return PULL_FROM_START;
        }

        boolean permitsPullFromStart() {
            // DISABLED, PULL_FROM_END and MANUAL_REFRESH_ONLY never start a refresh by pulling
            // down; PTROverscrollHelper checks this.
            return this == PULL_FROM_START || this == BOTH;
        }
    }

    /**
     * Called when a refresh starts, by a pull or by setRefreshing.
     */
    public static interface OnRefreshListener<V extends View> {
        public void onRefresh(PTRPullToRefreshBase<V> refreshView);
    }

    private Mode mMode = Mode.PULL_FROM_START;
    private boolean mScrollingWhileRefreshingEnabled = false;
    private boolean mRefreshing = false;
    private OnRefreshListener<T> mOnRefreshListener = null;
    private TextView mHeaderView;
    /**
     * Package-private so subclasses in this package, such as PTRPullToRefreshAdapterViewBase,
     * reach the wrapped view directly.
     */
    T mRefreshableView;

    public PTRPullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PTRPullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PTRPullToRefresh);
            if (a.hasValue(R.styleable.PTRPullToRefresh_ptrMode)) {
                // The default 0 is never used, because hasValue was checked first. An unlisted
                // value falls back through mapIntToValue.
                mMode = Mode.mapIntToValue(a.getInteger(R.styleable.PTRPullToRefresh_ptrMode, 0));
            }
            a.recycle();
        }
        // init runs after the mode is read, so createRefreshableView already sees the configured
        // mode.
        init(context, attrs);
    }

    public PTRPullToRefreshBase(Context context, Mode mode) {
        super(context);
        // A null mode keeps the default PULL_FROM_START.
        if (mode != null) {
            mMode = mode;
        }
        init(context, null);
    }

    /**
     * Creates the view this layout wraps, e.g. a ListView.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final Mode getMode() {
        return mMode;
    }

    /**
     * Whether the refreshable view may scroll while a refresh is running.
     */
    public final void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
        mScrollingWhileRefreshingEnabled = allowScrollingWhileRefreshing;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Shows the refreshing header and calls the refresh listener; nothing while already refreshing.
     */
    public final void setRefreshing() {
        // Keeps a second onRefresh from firing while one runs, e.g. from repeated over-scroll
        // events of one pull.
        if (!mRefreshing) {
            mRefreshing = true;
            mHeaderView.setVisibility(View.VISIBLE);
            if (mOnRefreshListener != null) {
                mOnRefreshListener.onRefresh(this);
            }
        }
    }

    /**
     * Ends the refresh started by a pull or by setRefreshing and hides the header.
     */
    public final void onRefreshComplete() {
        // Can also be called when no refresh runs; it just leaves the header hidden.
        mRefreshing = false;
        mHeaderView.setVisibility(View.GONE);
    }

    /**
     * Touches reach the refreshable view during a refresh only when scrolling while refreshing
     * is enabled.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mRefreshing && !mScrollingWhileRefreshingEnabled) {
            // Intercepting sends the rest of the gesture to this layout's onTouchEvent, which
            // consumes it, so the list does not scroll.
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes touches only while a refresh blocks scrolling; otherwise returns false so they
        // go on.
        return mRefreshing && !mScrollingWhileRefreshingEnabled;
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);

        mHeaderView = new TextView(context);
        mHeaderView.setGravity(Gravity.CENTER);
        // 10dp in pixels, e.g. 20px at density 2.0.
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        mHeaderView.setPadding(padding, padding, padding, padding);
        mHeaderView.setText(R.string.mazsdk_ptr_refreshing);
        mHeaderView.setVisibility(View.GONE);
        // The header is added first, so it sits above the refreshable view in the vertical layout.
        addView(mHeaderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // This runs from the base constructor, before the subclass's constructor body and field
        // initializers. createRefreshableView must not rely on subclass fields.
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
