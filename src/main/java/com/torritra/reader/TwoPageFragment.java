/*
 * Shows a spread of two page images side by side, each with its own url, page number and progress
 * bar. onCreate reads back the arguments set in newInstance, and onCreateView binds both images to
 * the hosting MazReader with their page types. onActivityCreated loads both images, hands their
 * touches to the activity and applies the current-page flag. Each side is checked on its own, so a
 * spread with only one url still shows and controls that side.
 */
package com.torritra.reader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.torritra.res.Res;
import com.torritra.views.CustomImageView;

public class TwoPageFragment extends Fragment {

	private static final String LEFT_PAGE = "left_page";
	private static final String RIGHT_PAGE = "right_page";
	private static final String IS_CURRENT_PAGE = "is_current_page";

	private static final String LEFT_IMAGE_URL = "left_image_url";
	private static final String RIGHT_IMAGE_URL = "right_image_url";

	private boolean mIsCurrentPage;

	private String mLeftImageUrl = null;
	private String mRightImageUrl = null;
	/**
	 * The pages stay -1, and the urls null, when the fragment has no arguments.
	 */
	private int mLeftPage = -1;
	private int mRightPage = -1;

	private CustomImageView mLeftImage;
	private CustomImageView mRightImage;

	/**
	 * Create a new instance of TwoPageFragment, providing the urls to show.
	 */
	public static TwoPageFragment newInstance(String leftImageUrl, String rightImageUrl, int leftPage, int rightPage, boolean isCurrentPage) {
		TwoPageFragment f = new TwoPageFragment();

		// Supply urls, pages and current flag as arguments.
		Bundle args = new Bundle();
		args.putString(LEFT_IMAGE_URL , leftImageUrl);
		args.putString(RIGHT_IMAGE_URL , rightImageUrl);
		args.putInt(LEFT_PAGE, leftPage);
		args.putInt(RIGHT_PAGE, rightPage);
		args.putBoolean(IS_CURRENT_PAGE , isCurrentPage);
		f.setArguments(args);

		return f;
	}
	
	/**
	 * Either view is null until onCreateView has run.
	 */
	public CustomImageView getImageView(boolean left) {
		return left? mLeftImage : mRightImage;
	}
	
	/**
	 * Unlike the one-page fragment, false is passed as the second flag for both sides. Each side
	 * is skipped before its view exists or when it has no url.
	 */
	public void onUserVisibility(boolean isVisibleToUser) {
		if (mLeftImage != null && mLeftImageUrl != null) {
			mLeftImage.setVisibleToUser(isVisibleToUser, false);
		}
		if (mRightImage != null && mRightImageUrl != null) {
			mRightImage.setVisibleToUser(isVisibleToUser, false);
		}
		// The right page is tried first, and the left one is asked only when the right one returns
		// false.
		if (isVisibleToUser) {
			boolean hasLink = false;
			if (mRightImage != null && mRightImageUrl != null) {
				hasLink = mRightImage.autoTriggerLink();
			}
			if (!hasLink && mLeftImage != null && mLeftImageUrl != null) {
				mLeftImage.autoTriggerLink();
			}
		}
	}

	/**
	 * When creating, retrieve this instance's urls and pages from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			mLeftImageUrl = args.getString(LEFT_IMAGE_URL);
			mRightImageUrl = args.getString(RIGHT_IMAGE_URL);
			mLeftPage = args.getInt(LEFT_PAGE);
			mRightPage = args.getInt(RIGHT_PAGE);
			mIsCurrentPage = args.getBoolean(IS_CURRENT_PAGE);
		}
	}

	/**
	 * The Fragment's UI is two page images with their progress bars.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(Res.layout.two_page_fragment, container, false);

		mLeftImage = (CustomImageView)v.findViewById(Res.id.leftImage);
		mRightImage = (CustomImageView)v.findViewById(Res.id.rightImage);
		
		mLeftImage.setProgressBar((ProgressBar)v.findViewById(Res.id.leftProgressBar));
		mRightImage.setProgressBar((ProgressBar)v.findViewById(Res.id.rightProgressBar));
		
		// The host must be a MazReader, or this cast throws.
		MazReader reader = ((MazReader)getActivity());
		mLeftImage.setReaderData(reader, mLeftPage, MazReader.PageType.LEFT_PAGE);
		mRightImage.setReaderData(reader, mRightPage, MazReader.PageType.RIGHT_PAGE);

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

    // Each side loads even with a null url; touch handling is attached only to sides that have a
    // url, and only when the activity implements OnTouchListener.
    mLeftImage.loadImage(mLeftImageUrl);
    if(mLeftImageUrl != null){
      if(View.OnTouchListener.class.isInstance(getActivity())){
        mLeftImage.setOnTouchListener((View.OnTouchListener) getActivity());
      }
    }
    mRightImage.loadImage(mRightImageUrl);
    if(mRightImageUrl != null){
      if(View.OnTouchListener.class.isInstance(getActivity())){
        mRightImage.setOnTouchListener((View.OnTouchListener) getActivity());
      }
    }
    // The current spread becomes visible at once; other spreads wait for a caller.
    onUserVisibility(mIsCurrentPage);

	}

	@Override 
	public void onDestroy() {
		mLeftImage.onDestroy();
		mRightImage.onDestroy();
		
		super.onDestroy();
	}
}
