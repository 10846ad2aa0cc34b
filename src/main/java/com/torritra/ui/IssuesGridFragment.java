/*
 * Lists issues from the publication content provider in a two-way grid and sizes its cells to the
 * screen. The tab id given to newInstance is used both as the loader id and to pick the query
 * filter, and each finished cursor is swapped into the adapter. When the grid lays out, a listener
 * reads getCellDimension, fits as many whole rows (landscape) or columns (portrait) as the view
 * holds, and puts part of the leftover space in front as padding. The instance is retained, so
 * onCreateView clears the cached cell size for each new view.
 */
package com.torritra.ui;

import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.jess.ui.TwoWayGridView;
import com.torritra.imageloader.ImageFetcher;
import com.torritra.jiujitsu.R;
import com.torritra.provider.PublicationProvider;
import com.torritra.util.Utils;

public class IssuesGridFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TABID_EXTRA = "extra_tabid";

	private IssueGridAdapter mAdapter = null;

	private TwoWayGridView mIssueGrid = null;
	private ImageFetcher mImageFetcher = null;
	private Dimension mCellDimension = null;
	private int mTabId;
	private boolean mIsMobileDevice = false;

	/**
	 * The tab id travels in the arguments bundle so it comes back when the system recreates the
	 * fragment; onCreate reads it, falling back to 0 when there are no arguments.
	 */
	public static IssuesGridFragment newInstance(int tabId) {
		final IssuesGridFragment f = new IssuesGridFragment();
		final Bundle args = new Bundle();
		args.putInt(TABID_EXTRA, tabId);
		f.setArguments(args);
		return f;
	}

	/**
	 * Chainable setter; the fetcher is kept only in a field, not in the arguments bundle.
	 */
	public IssuesGridFragment withImageFetcher(ImageFetcher imageFetcher) {
		mImageFetcher = imageFetcher;
		return this;
	}

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	/**
	 * The result is cached until the next onCreateView. On a mobile device one cell fills the
	 * whole grid, so the layout listener gets a single row or column and zero padding; on other
	 * devices the size comes from the cell_width and cell_height resources.
	 */
	public Dimension getCellDimension() {
		if (mCellDimension == null) {
			if (mIsMobileDevice) {
				// Before the grid is measured, a 10 by 10 placeholder is returned and not cached,
				// so the first call after layout measures again.
				if (mIssueGrid.getWidth() == 0 || mIssueGrid.getHeight() == 0)
					return new Dimension(10, 10);

				final int viewWidth = mIssueGrid.getWidth();
				final int viewHeight = mIssueGrid.getHeight();
				mCellDimension = new Dimension(viewWidth, viewHeight);
			} else {
				final int cellWidth = (int) getResources().getDimension(R.dimen.cell_width);
				final int cellHeight = (int) getResources().getDimension(R.dimen.cell_height);
				mCellDimension = new Dimension(cellWidth, cellHeight);
			}
		}
		return mCellDimension;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keep the fragment instance across device configuration changes
		setRetainInstance(true);

		mIsMobileDevice = Utils.isMobileDevice(getActivity());
		mTabId = (getArguments() != null) ? getArguments().getInt(TABID_EXTRA) : 0;

		String[] from = new String[] { "issue_name", "cover_date", "issue_description" };

		int[] to = new int[] { R.id.issue_title, R.id.issue_cover_date, R.id.issue_description };

		// The adapter starts with no cursor, and onLoadFinished supplies one later; it also
		// receives this fragment.
		mAdapter = new IssueGridAdapter(this, R.layout.issue_view, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.issues_grid_fragment, container, false);

		mIssueGrid = (TwoWayGridView) v.findViewById(R.id.gridView);
		// The retained fragment gets a new view after a rotation, so its cells are measured again.
		mCellDimension = null;

		// In landscape the top margin from the layout is dropped.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			((ViewGroup.MarginLayoutParams) mIssueGrid.getLayoutParams()).topMargin = 0;
		}
		mIssueGrid.setAdapter(mAdapter);

		// The listener is never removed, so it runs on every layout pass of the tree and
		// recomputes counts and padding from the current size.
		mIssueGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {

				final int viewWidth = mIssueGrid.getWidth();
				final int viewHeight = mIssueGrid.getHeight();

				// Passes that come before the grid has a size are skipped.
				if (viewWidth == 0 || viewHeight == 0)
					return;

				final int columnWidth = getCellDimension().width;
				final int rowHeight = getCellDimension().height;

				mIssueGrid.setColumnWidth(columnWidth);
				mIssueGrid.setRowHeight(rowHeight);

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					int rowCount = 0;
					if (rowHeight > 0) {
						// For example, a viewHeight of 1000 and a rowHeight of 300 give 3 rows,
						// since 3.33 is truncated.
						rowCount = (int) (viewHeight * 1.0f / rowHeight);
					}
					// A row taller than the view still gets one row.
					if (rowCount < 1) {
						rowCount = 1;
					}

					mIssueGrid.setNumRows(rowCount);

					// The leftover height is split into rowCount + 1 equal gaps, and only the
					// first is applied as top padding: (1000 - 3 * 300) / 4 = 25.
					int topEdge = (viewHeight - rowCount * rowHeight) / (rowCount + 1);
					mIssueGrid.setPadding(0, topEdge, 0, 0);
				} else {
					int columnCount = 0;
					if (columnWidth > 0) {
						// The same truncation applies across the width; for example, 1000 / 300
						// gives 3 columns.
						columnCount = (columnWidth > 0) ? (int) (viewWidth * 1.0f / columnWidth) : 1;
					}
					if (columnCount < 1) {
						columnCount = 1;
					}

					mIssueGrid.setNumColumns(columnCount);

					// With those numbers the left padding is (1000 - 900) / 4 = 25.
					int leftEdge = (viewWidth - columnCount * columnWidth) / (columnCount + 1);
					mIssueGrid.setPadding(leftEdge, 0, 0, 0);
				}
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Because the tab id is the loader id, each tab's fragment has its own loader in the
		// activity's manager, and onCreateLoader gets the tab id back as id.
		getActivity().getSupportLoaderManager().initLoader(mTabId, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = PublicationProvider.IssueData.CONTENT_URI;

		String selection = null;
		// The tab id chooses the filter; any id other than these two loads every issue row.
		if (id == R.id.issues_available) {
			selection = "purchase_status < " + MagAppZineApp.PurchaseStatus.INITIATED.value;
		} else if (id == R.id.issues_downloaded) {
			selection = "download_progress = 101";
		}
		return new CursorLoader(getActivity().getApplicationContext(), uri, null, selection, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor closes the previous cursor, unlike swapCursor.
		mAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor on reset stops the adapter from reading one that the loader is
		// releasing.
		mAdapter.changeCursor(null);
	}

	public static class Dimension {
		public int width;
		public int height;

		public Dimension(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
