package com.zalnolin.mazsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of the pull-to-refresh views: a vertical layout around one refreshable view, which a
 * subclass creates in createRefreshableView.
 */
abstract class PTRPullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * The directions a refresh can be pulled from.
     */
    public static enum Mode {
        DISABLED,
        PULL_FROM_START
    }

    private Mode mMode = Mode.PULL_FROM_START;
    private boolean mScrollingWhileRefreshingEnabled = false;
    T mRefreshableView;

    public PTRPullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PTRPullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PTRPullToRefreshBase(Context context, Mode mode) {
        super(context);
        if (mode != null) {
            mMode = mode;
        }
        init(context, null);
    }

    /**
     * Creates the view this layout wraps, e.g. a ListView.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Whether the refreshable view may scroll while a refresh is running.
     */
    public final void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
        mScrollingWhileRefreshingEnabled = allowScrollingWhileRefreshing;
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
