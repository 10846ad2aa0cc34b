package com.torritra.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torritra.reader.MazReader;

/**
 * ImageView for one page of the reader: loads the page image, zooms and pans, and opens the
 * page's links.
 */
public class CustomImageView extends ImageView {

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setReaderData(MazReader reader, int pageIndex, MazReader.PageType pageType) {
	}

	public void setProgressBar(ProgressBar progressBar) {
	}

	public void loadImage(String path) {
	}

	public void setVisibleToUser(boolean isVisibleToUser, boolean fromOnePage) {
	}

	/**
	 * @return true when an auto link of the page was fired
	 */
	public boolean autoTriggerLink() {
		return false;
	}

	public void onDestroy() {
	}
}
