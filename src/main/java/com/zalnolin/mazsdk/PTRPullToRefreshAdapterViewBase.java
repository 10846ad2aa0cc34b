package com.zalnolin.mazsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.LinearLayout;

/**
 * Pull-to-refresh base for list-like views (AbsListView), with the empty-view handling of the
 * wrapped list.
 */
abstract class PTRPullToRefreshAdapterViewBase<T extends AbsListView> extends PTRPullToRefreshBase<T> {

    public PTRPullToRefreshAdapterViewBase(Context context) {
        super(context);
    }

    public PTRPullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PTRPullToRefreshAdapterViewBase(Context context, PTRPullToRefreshBase.Mode mode) {
        super(context, mode);
    }

    /**
     * Sets the view shown while the list is empty. The wrapped list routes its own setEmptyView
     * here, so this must reach the list through PTREmptyViewMethodAccessor.setEmptyViewInternal,
     * never through the list's setEmptyView.
     */
    public final void setEmptyView(View newEmptyView) {
        if (newEmptyView != null) {
            ViewParent newEmptyViewParent = newEmptyView.getParent();
            // An empty view that is already a child here is left in place. One held by another
            // parent is moved here first, since a view can have only one parent.
            if (newEmptyViewParent != this) {
                if (newEmptyViewParent instanceof ViewGroup) {
                    ((ViewGroup) newEmptyViewParent).removeView(newEmptyView);
                }
                addView(newEmptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        // A null view still reaches the list, which clears its empty view.
        if (mRefreshableView instanceof PTREmptyViewMethodAccessor) {
            ((PTREmptyViewMethodAccessor) mRefreshableView).setEmptyViewInternal(newEmptyView);
        } else {
            mRefreshableView.setEmptyView(newEmptyView);
        }
    }
}
