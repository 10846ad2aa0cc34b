package com.torritra.ui;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Cursor adapter for the issue cells of an IssuesGridFragment grid.
 */
public class IssueGridAdapter extends SimpleCursorAdapter {

	public IssueGridAdapter(IssuesGridFragment fragment, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(fragment.getActivity(), layout, c, from, to, flags);
	}
}
