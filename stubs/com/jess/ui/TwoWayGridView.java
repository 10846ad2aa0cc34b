// Stand-in for TwoWayGridView of the two-way-gridview library (com.jess.ui): a plain GridView
// with the members this app and its layout call. It scrolls vertically only; setNumRows makes
// the columns fill the width, and setRowHeight gives every cell that height.
package com.jess.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public class TwoWayGridView extends GridView {

    private int mNumRows = 0;
    private int mRowHeight = 0;

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The adapter's cells are given the row height (see setRowHeight) when they are laid out.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // getAdapter returns this wrapper, not the adapter passed in, unlike the library's grid.
        super.setAdapter(adapter != null ? new RowHeightAdapter(adapter) : null);
    }

    /**
     * Rows that fit the view. A GridView lays rows out downwards and scrolls vertically, so the
     * stand-in lets the columns fill the width (by the column width) instead of scrolling sideways.
     */
    public void setNumRows(int numRows) {
        if (numRows != mNumRows) {
            mNumRows = numRows;
            // The row count is stored but never used for layout; the library's horizontal grid
            // lays out that many rows and scrolls sideways.
            setNumColumns(AUTO_FIT);
        }
    }

    /**
     * Height of every cell, in pixels; 0 or less keeps each cell's own height.
     */
    public void setRowHeight(int rowHeight) {
        if (rowHeight != mRowHeight) {
            mRowHeight = rowHeight;
            requestLayout();
        }
    }

    /**
     * Passes everything to the app's adapter and sets the row height on each cell it returns.
     */
    private class RowHeightAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        RowHeightAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mAdapter.getView(position, convertView, parent);
            if (view != null && mRowHeight > 0) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp == null) {
                    lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mRowHeight);
                } else {
                    lp.height = mRowHeight;
                }
                view.setLayoutParams(lp);
            }
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
