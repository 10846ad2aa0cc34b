package com.torritra.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;

import com.torritra.imageloader.ImageFetcher;
import com.torritra.jiujitsu.R;
import com.torritra.reader.MazReader;
import com.torritra.s3helper.S3Downloader;

/**
 * Cursor adapter for the issue cells of an IssuesGridFragment grid: the texts, the cover from the
 * issue's base path, and a tap that opens a downloaded issue or downloads its preview.
 */
public class IssueGridAdapter extends SimpleCursorAdapter {
	private static final String COVER_FILE_NAME = "cover.png";

	private IssuesGridFragment mFragment = null;

	public IssueGridAdapter(IssuesGridFragment fragment, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(fragment.getActivity(), layout, c, from, to, flags);
		mFragment = fragment;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		final String productId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
		final boolean downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("download_progress"))
				== S3Downloader.DOWNLOAD_AND_UNZIP_COMPLETE;

		ImageFetcher imageFetcher = mFragment.getImageFetcher();
		String basePath = cursor.getString(cursor.getColumnIndexOrThrow("base_path"));
		if (imageFetcher != null && basePath != null) {
			IssuesGridFragment.Dimension cell = mFragment.getCellDimension();
			imageFetcher.loadImage((basePath.endsWith("/") ? basePath : basePath + "/") + COVER_FILE_NAME,
					(ImageView) view.findViewById(R.id.issue_cover), cell.width, cell.height);
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (downloaded) {
					Intent readerIntent = new Intent(context, MazReader.class);
					readerIntent.putExtra(MazReader.ISSUE_ID, productId);
					if (mFragment.getActivity() != null) {
						mFragment.getActivity().startActivity(readerIntent);
					}
				} else {
					((MagAppZineApp) context.getApplicationContext()).downloadIssue(productId, true);
				}
			}
		});
	}
}
