/*
 * Runs the store activity against a StandInServer started for each test and checks its two grids.
 * Each grid is held by a fragment tagged with its tab's view id. One test waits in real time for
 * the feed to fill the available grid with three issues and two banners, taps the first issue, and
 * waits for it to appear in the downloaded grid with its first page on disk. It then taps the
 * issue there to start the reader. The other test rotates the screen and checks that the cell size
 * follows the grid's new dimensions.
 */
package com.torritra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.torritra.jiujitsu.R;
import com.torritra.reader.MazReader;
import com.torritra.standin.StandInServer;
import com.torritra.views.CustomViewFlipper;
import com.jess.ui.TwoWayGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

/** The store lists the feed's issues; a tapped issue downloads its preview into Downloaded. */
@RunWith(RobolectricTestRunner.class)
public class PublicationGridActivityTest {
	private StandInServer mServer;

	@Before
	public void setUp() throws InterruptedException {
		mServer = StandInServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void storeListsFeedIssuesAndATappedIssueMovesToDownloaded() throws Exception {
		final PublicationGridActivity store = Robolectric.buildActivity(PublicationGridActivity.class).setup().get();
		// The adapters are read once and kept. The waits below poll these same objects, so they
		// rely on the fragments keeping their adapters while content loads.
		final ListAdapter available = grid(store, R.id.issues_available).getAdapter();
		final ListAdapter downloaded = grid(store, R.id.issues_downloaded).getAdapter();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return available.getCount() == 3;
			}
		});
		assertEquals(0, downloaded.getCount());
		assertEquals(2, ((CustomViewFlipper) store.findViewById(R.id.bannerFlipper)).getChildCount());

		// Column 0 of the first row's cursor holds the product id. It is used below to find the
		// downloaded page file and to check the reader's issue_id extra.
		String productId = ((Cursor) available.getItem(0)).getString(0);
		available.getView(0, null, null).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return downloaded.getCount() == 1;
			}
		});
		MagAppZineApp app = (MagAppZineApp) store.getApplicationContext();
		// A finished preview download leaves page_001.png under issues/<productId> in the app's
		// file directory.
		assertTrue(new File(app.getAppFileDir(), "issues/" + productId + "/page_001.png").isFile());

		((RadioButton) store.findViewById(R.id.issues_downloaded)).setChecked(true);
		ShadowLooper.idleMainLooper();
		assertTrue(grid(store, R.id.issues_downloaded).isShown());
		downloaded.getView(0, null, null).performClick();
		Intent reader = Shadows.shadowOf(store).getNextStartedActivity();
		assertEquals(MazReader.class.getName(), reader.getComponent().getClassName());
		assertEquals(productId, reader.getStringExtra("issue_id"));
	}

	@Test
	public void aRotatedPhoneSizesItsCellsToTheNewGrid() {
		ActivityController<PublicationGridActivity> controller = Robolectric.buildActivity(PublicationGridActivity.class).setup();
		IssuesGridFragment fragment = (IssuesGridFragment) controller.get().getSupportFragmentManager()
				.findFragmentByTag(String.valueOf(R.id.issues_available));
		// In the default portrait configuration, a cell is exactly as wide as the grid.
		assertEquals(grid(controller.get(), R.id.issues_available).getWidth(), fragment.getCellDimension().width);

		// +land adds landscape to the current qualifiers. configurationChange then applies the new
		// configuration through the same controller. After idling, the fragment's cell must match
		// both the width and the height of the resized grid.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
		ShadowLooper.idleMainLooper();
		TwoWayGridView grid = grid(controller.get(), R.id.issues_available);
		assertEquals(grid.getWidth(), fragment.getCellDimension().width);
		assertEquals(grid.getHeight(), fragment.getCellDimension().height);
	}

	/**
	 * Finds a tab's fragment by the string form of the tab's view id and returns the
	 * TwoWayGridView inside its layout. A missing fragment or view makes this throw, which fails
	 * the test.
	 */
	private static TwoWayGridView grid(PublicationGridActivity store, int tabId) {
		return (TwoWayGridView) store.getSupportFragmentManager().findFragmentByTag(String.valueOf(tabId)).getView()
				.findViewById(R.id.gridView);
	}

	/**
	 * Polls for up to 60 s of real time, draining the main looper every 20 ms so that results
	 * posted from loader and download threads are delivered. The final assert checks the condition
	 * once more, so a timeout fails the test.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}
}
