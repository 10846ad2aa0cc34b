/*
 * Shows one page image. newInstance stores the url, page number and current-page flag as
 * arguments, and onCreate reads them back. onCreateView wires the image to its progress bar and to
 * the hosting MazReader activity, and onActivityCreated loads the image and applies the initial
 * visibility. Hiding comes through setUserVisibleHint; showing happens at start for the current
 * page or when a caller invokes onUserVisibility.
 */
package com.torritra.reader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torritra.res.Res;
import com.torritra.views.CustomImageView;

public class OnePageFragment extends Fragment {

	private static final String ONE_PAGE = "one_page";
	private static final String IS_CURRENT_PAGE = "is_current_page";
	private static final String ONE_IMAGE_URL = "one_image_url";

	private boolean mIsCurrentPage;

	/**
	 * These stay null and -1 when the fragment has no arguments.
	 */
	private String mOneImageUrl = null;
	private int mOnePage = -1;

	private CustomImageView mOneImage;

	/**
	 * Create a new instance of OnePageFragment, providing the url to show.
	 */
	public static OnePageFragment newInstance(String oneImageUrl, int onePage, boolean isCurrentPage) {
		OnePageFragment f = new OnePageFragment();

		// Supply url, page and current flag as arguments.
		Bundle args = new Bundle();
		args.putString(ONE_IMAGE_URL , oneImageUrl);
		args.putInt(ONE_PAGE, onePage);
		args.putBoolean(IS_CURRENT_PAGE , isCurrentPage);
		f.setArguments(args);

		return f;
	}
	
	public CustomImageView getImageView() {
		return mOneImage;
	}
	
	/**
	 * Does nothing before the view exists or when there is no url, since setUserVisibleHint can
	 * arrive before onCreateView. Hiding returns the image to FIT_CENTER, and showing lets it
	 * trigger its link automatically.
	 */
	public void onUserVisibility(boolean isVisibleToUser) {
		if (mOneImage != null && mOneImageUrl != null) {
			mOneImage.setVisibleToUser(isVisibleToUser, isVisibleToUser);
			if (!isVisibleToUser) {
				mOneImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				mOneImage.autoTriggerLink();
			}
		}
	}

	/**
	 * When creating, retrieve this instance's url and page from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			mOneImageUrl = args.getString(ONE_IMAGE_URL);
			mOnePage = args.getInt(ONE_PAGE);
			mIsCurrentPage = args.getBoolean(IS_CURRENT_PAGE);
		}
	}

	/**
	 * The Fragment's UI is a single page image with its progress bar.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(Res.layout.one_page_fragment, container, false);

		mOneImage = (CustomImageView)v.findViewById(Res.id.oneImage);
		mOneImage.setProgressBar((ProgressBar)v.findViewById(Res.id.oneProgressBar));
		
		// The host must be a MazReader, or this cast throws.
		MazReader reader = ((MazReader)getActivity());
		mOneImage.setReaderData(reader, mOnePage, MazReader.PageType.ONE_PAGE);

		return v;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Only hiding is forwarded here.
		if (!isVisibleToUser) {
			onUserVisibility(false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

    // The load is requested even for a null url; only the touch listener depends on a url being
    // present.
    mOneImage.loadImage(mOneImageUrl);
    if(mOneImageUrl != null){
      // The activity receives the image's touches only when it implements OnTouchListener.
      if(View.OnTouchListener.class.isInstance(getActivity())){
        mOneImage.setOnTouchListener((View.OnTouchListener) getActivity());
      }
    }
    onUserVisibility(mIsCurrentPage);

	}

	@Override 
	public void onDestroy() {
		mOneImage.onDestroy();
		
		super.onDestroy();
	}
}
