/*
 * Builds the store screen: two IssuesGridFragments share one container, each tagged with its tab's
 * id as text, and the tab radio group shows one and hides the other. A flipper under the tabs
 * shows the banners stored as JSON in the "bannerlist" preference. The activity starts the feed
 * parse with itself as the listener, and onParseComplete redraws the banners, so new banners
 * appear once the parse ends. The banners are drawn once at start from whatever the preference
 * holds already.
 */
package com.torritra.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torritra.imageloader.ImageFetcher;
import com.torritra.interfaces.OnParseListener;
import com.torritra.jiujitsu.R;
import com.torritra.views.CustomViewFlipper;

import java.util.List;
import java.util.Map;

/**
 * The store: the Available and Downloaded tabs of issues, each an IssuesGridFragment, under the
 * feed's banners. The feed is parsed when the store opens.
 */
public class PublicationGridActivity extends FragmentActivity implements OnParseListener {
	/**
	 * Time each banner stays on screen, in milliseconds.
	 */
	private static final int BANNER_FLIP_INTERVAL = 5000;

	private ImageFetcher mImageFetcher = null;
	private CustomViewFlipper mBannerFlipper = null;
	/**
	 * The banner JSON last drawn, so showBanners rebuilds the flipper only when the preference
	 * text changes.
	 */
	private String mShownBanners = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publication_grid);

		mImageFetcher = new ImageFetcher(this);
		mBannerFlipper = (CustomViewFlipper) findViewById(R.id.bannerFlipper);

		// Both tabs stay added (retained across configuration changes); a tab shows its grid.
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// A fragment found by its tag is reused rather than added a second time, and it is given
		// this activity's image fetcher.
		for (int tabId : new int[] { R.id.issues_available, R.id.issues_downloaded }) {
			IssuesGridFragment fragment = (IssuesGridFragment) fragmentManager.findFragmentByTag(String.valueOf(tabId));
			if (fragment == null) {
				transaction.add(R.id.issuesGridContainer, IssuesGridFragment.newInstance(tabId).withImageFetcher(mImageFetcher),
						String.valueOf(tabId));
			} else {
				fragment.withImageFetcher(mImageFetcher);
			}
		}
		transaction.commit();
		// Runs the adds now, since commit is asynchronous; without this showTab below would not
		// find the new fragments and would leave both tabs showing.
		fragmentManager.executePendingTransactions();

		RadioGroup tabs = (RadioGroup) findViewById(R.id.issueTabs);
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showTab(checkedId);
			}
		});
		// Applies the tab checked in the layout; with no button checked the id is -1 and both
		// grids are hidden.
		showTab(tabs.getCheckedRadioButtonId());

		showBanners();
		((MagAppZineApp) getApplicationContext()).parseFeed(this);
	}

	private void showTab(int tabId) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		for (int id : new int[] { R.id.issues_available, R.id.issues_downloaded }) {
			Fragment fragment = fragmentManager.findFragmentByTag(String.valueOf(id));
			if (fragment == null) {
				continue;
			}
			if (id == tabId) {
				transaction.show(fragment);
			} else {
				transaction.hide(fragment);
			}
		}
		transaction.commit();
	}

	@Override
	public void onParseComplete() {
		// A parse that ends after the activity has started finishing leaves the views alone.
		if (!isFinishing()) {
			showBanners();
		}
	}

	/**
	 * Fills the flipper with the images of the feed's banners ("bannerlist": a JSON list of
	 * banners, each with its image as "asset").
	 */
	private void showBanners() {
		String bannerList = PreferenceManager.getDefaultSharedPreferences(this).getString("bannerlist", null);
		// Null-safe comparison: both null or equal texts mean nothing changed, so the flipper
		// keeps its views and keeps flipping.
		if (bannerList == null ? mShownBanners == null : bannerList.equals(mShownBanners)) {
			return;
		}
		mShownBanners = bannerList;
		mBannerFlipper.stopFlipping();
		mBannerFlipper.removeAllViews();
		if (bannerList == null) {
			return;
		}
		List<Map<String, String>> banners = new Gson().fromJson(bannerList, new TypeToken<List<Map<String, String>>>() {
		}.getType());
		int width = getResources().getDisplayMetrics().widthPixels;
		// Each banner image is loaded at the screen's width and the flipper's height from its
		// layout.
		int height = mBannerFlipper.getLayoutParams().height;
		for (Map<String, String> banner : banners) {
			ImageView bannerView = new ImageView(this);
			bannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mBannerFlipper.addView(bannerView);
			mImageFetcher.loadImage(banner.get("asset"), bannerView, width, height);
		}
		// A single banner stays still; flipping needs two or more.
		if (banners.size() > 1) {
			mBannerFlipper.setFlipInterval(BANNER_FLIP_INTERVAL);
			mBannerFlipper.startFlipping();
		}
	}
}
