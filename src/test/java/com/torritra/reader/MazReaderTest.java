/*
 * Opens MazReader on four generated page images and a links file in the issue directory. It drives
 * the reader with synthetic touches and reads the results back from the pager, the image matrices
 * and started intents. touch and drag go through the activity window in window coordinates.
 * pointers sends multi-finger events straight to a view. All three share mTime, so event times
 * rise within a gesture. settle runs the looper and draws frames. Tests cover page turns, zoom and
 * pan, link taps, landscape spreads with a page offset, menu items, an auto-playing video and a
 * YouTube page.
 */
package com.torritra.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torritra.jiujitsu.R;
import com.torritra.provider.PublicationProvider;
import com.torritra.ui.MagAppZineApp;
import com.torritra.views.CustomImageView;
import com.torritra.views.CustomVideoView;
import com.torritra.views.CustomWebView;
import com.zalnolin.mazsdk.ClipMetaDataProvider;
import com.zalnolin.mazsdk.StreamActivity;
import com.zalnolin.mazsdk.StreamHelpActivity;
import com.zalnolin.mazsdk.StreamPrefsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** The reader shows a downloaded issue, turns pages, zooms, pans, opens links and plays video. */
@RunWith(RobolectricTestRunner.class)
public class MazReaderTest {

	/**
	 * Set by open and read by every helper.
	 */
	private MazReader mReader;
	/**
	 * Event clock in uptime milliseconds: reset to SystemClock.uptimeMillis() at a gesture's
	 * start, then advanced by each event's delay.
	 */
	private long mTime;
	/**
	 * Window location of the target view at ACTION_DOWN; later events of the gesture reuse it, so
	 * a view the pager moves does not shift the touch points.
	 */
	private int[] mOrigin;

	/** Writes 4 page images and a links file where the download leaves them, then opens the reader. */
	private MazReader open(String links) throws Exception {
		MagAppZineApp app = (MagAppZineApp) RuntimeEnvironment.getApplication();
		// issues/issue_001 under the app file directory, where the reader looks for issue_001.
		File dir = new File(app.getAppFileDir(), "issues/issue_001");
		dir.mkdirs();
		for (int i = 1; i <= 4; i++) {
			// Each page is 300 by 400 px, so link fractions map to page pixels, for example 0.3 of
			// the width is 90 px.
			Bitmap page = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
			// A distinct red per page: 60, 120, 180 and 240.
			page.eraseColor(Color.rgb(60 * i, 0, 0));
			// Files are named page_001.png to page_004.png.
			FileOutputStream out = new FileOutputStream(new File(dir, String.format("page_%03d.png", i)));
			page.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		FileOutputStream out = new FileOutputStream(new File(dir, "links.json"));
		out.write(links.getBytes("UTF-8"));
		out.close();
		Intent intent = new Intent(app, MazReader.class).putExtra("issue_id", "issue_001");
		// setup() runs the activity through create, start and resume and makes it visible.
		mReader = Robolectric.buildActivity(MazReader.class, intent).setup().get();
		return mReader;
	}

	private ViewPager pager() {
		return (ViewPager) mReader.findViewById(R.id.reader_pager);
	}

	private Object fragment(int position) {
		return pager().getAdapter().instantiateItem(pager(), position);
	}

	/**
	 * Polls up to 250 times with 20 ms sleeps, about 5 seconds, until the image has a drawable,
	 * then idles once more so work posted alongside it runs.
	 */
	private void waitLoaded(ImageView image) throws InterruptedException {
		for (int i = 0; i < 250 && image.getDrawable() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		assertNotNull("page loaded", image.getDrawable());
	}

	/** Sends a touch to the reader window at a point of the given view, where the view was at the gesture's start. */
	private void touch(View view, int action, float x, float y, long after) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		if (action == MotionEvent.ACTION_DOWN) {
			mOrigin = at;
		}
		at = mOrigin;
		mTime += after;
		// Down time is always 1000 ms before the event time, and the point is the view's recorded
		// window origin plus the local x and y.
		MotionEvent event = MotionEvent.obtain(mTime - 1000, mTime, action, at[0] + x, at[1] + y, 0);
		mReader.dispatchTouchEvent(event);
		event.recycle();
	}

	private void drag(View view, float fromX, float toX, float y) {
		mTime = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, fromX, y, 0);
		// Slow (25 px/s), so no fling: GestureHandler's fling steps by the clock, which stands
		// still while the looper idles.
		long step = (long) Math.abs(toX - fromX) * 4;
		for (int i = 1; i <= 10; i++) {
			touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, step);
		}
		touch(view, MotionEvent.ACTION_UP, toX, y, step);
		settle();
	}

	/** Runs frames: the pager's page animation advances as the window is drawn. */
	private void settle() {
		// A 480 by 480 canvas only to draw into; 50 rounds of 20 ms advance the looper by one
		// second.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			mReader.getWindow().getDecorView().draw(canvas);
		}
	}

	/**
	 * Copies the view's image matrix into its nine values, indexed by constants such as
	 * Matrix.MSCALE_X.
	 */
	private float[] values(ImageView image) {
		float[] values = new float[9];
		new Matrix(image.getImageMatrix()).getValues(values);
		return values;
	}

	@Test
	public void readsSwipesZoomsPansAndOpensLink() throws Exception {
		// One link on page 2 covering 0.1 to 0.5 of the width and 0.1 to 0.3 of the height, not
		// auto-played.
		open("[{\"page\":2,\"left\":0.1,\"top\":0.1,\"right\":0.5,\"bottom\":0.3,\"url\":\"http://example.com/more\",\"auto\":false}]");
		assertEquals(4, pager().getAdapter().getCount());
		CustomImageView first = ((OnePageFragment) fragment(0)).getImageView();
		waitLoaded(first);
		// Once the page is loaded its progress bar is gone.
		assertEquals(View.GONE, ((ViewGroup) first.getParent()).findViewById(R.id.oneProgressBar).getVisibility());

		// A swipe to the left shows page 2.
		drag(first, first.getWidth() * 0.9f, first.getWidth() * 0.1f, first.getHeight() / 2);
		assertEquals(1, pager().getCurrentItem());
		CustomImageView second = ((OnePageFragment) fragment(1)).getImageView();
		waitLoaded(second);

		// A double tap zooms in at the tap.
		float fitScale = values(second)[Matrix.MSCALE_X];
		float cx = second.getWidth() / 2f;
		float cy = second.getHeight() / 2f;
		// Two 50 ms taps with 100 ms between them at the centre form the double tap.
		mTime = SystemClock.uptimeMillis();
		touch(second, MotionEvent.ACTION_DOWN, cx, cy, 0);
		touch(second, MotionEvent.ACTION_UP, cx, cy, 50);
		touch(second, MotionEvent.ACTION_DOWN, cx, cy, 100);
		touch(second, MotionEvent.ACTION_UP, cx, cy, 50);
		// One second of looper time lets any delayed handling of the taps and the zoom run before
		// the matrix is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(ImageView.ScaleType.MATRIX, second.getScaleType());
		// The double tap is expected to give exactly twice the fitted scale, for example 1.2
		// becoming 2.4.
		assertEquals(2 * fitScale, values(second)[Matrix.MSCALE_X], 0.01f);

		// A drag pans the zoomed page instead of turning it, and stops at the page's edge.
		float left = values(second)[Matrix.MTRANS_X];
		drag(second, cx, cx - 60, cy);
		assertEquals(1, pager().getCurrentItem());
		// A leftward pan lowers the x translation while the pager stays on page 2.
		assertTrue(values(second)[Matrix.MTRANS_X] < left);
		// A rightward drag over nearly the whole width is more than the zoomed page can move, so
		// the translation stops at 0, the left edge.
		drag(second, 10, second.getWidth() - 10, cy);
		assertEquals(0f, values(second)[Matrix.MTRANS_X], 0.5f);

		// Unzoomed again, a tap inside the link opens it.
		touch(second, MotionEvent.ACTION_DOWN, cx, cy, 0);
		touch(second, MotionEvent.ACTION_UP, cx, cy, 50);
		touch(second, MotionEvent.ACTION_DOWN, cx, cy, 100);
		touch(second, MotionEvent.ACTION_UP, cx, cy, 50);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(ImageView.ScaleType.FIT_CENTER, second.getScaleType());
		float[] fit = values(second);
		mTime = SystemClock.uptimeMillis();
		// Centre of the link box: (0.1 + 0.5) / 2 = 0.3 of 300 px and (0.1 + 0.3) / 2 = 0.2 of 400
		// px, scaled and offset by the fitted matrix.
		float x = fit[Matrix.MTRANS_X] + 0.3f * 300 * fit[Matrix.MSCALE_X];
		float y = fit[Matrix.MTRANS_Y] + 0.2f * 400 * fit[Matrix.MSCALE_Y];
		touch(second, MotionEvent.ACTION_DOWN, x, y, 0);
		touch(second, MotionEvent.ACTION_UP, x, y, 50);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The link is opened as an ACTION_VIEW intent carrying its URL.
		Intent view = Shadows.shadowOf(mReader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/more", view.getDataString());
	}

	/** Sends a touch straight to the view, one pointer (ids 0, 1, ...) at each x, all at height y. */
	private void pointers(View view, int action, float y, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = y;
		}
		mTime += 20;
		// Arguments after the coordinates: meta state 0, button state 0, x and y precision 1,
		// device 0, edge flags 0, touchscreen source, flags 0. Each call advances mTime by 20 ms.
		MotionEvent event = MotionEvent.obtain(mTime - 1000, mTime, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	@Test
	public void afterAPinchTheFingerLeftDownPansFromWhereItIs() throws Exception {
		open("[]");
		CustomImageView first = ((OnePageFragment) fragment(0)).getImageView();
		waitLoaded(first);
		float cx = first.getWidth() / 2f;
		float cy = first.getHeight() / 2f;
		mTime = SystemClock.uptimeMillis();
		// The first finger goes down 100 px left of centre.
		pointers(first, MotionEvent.ACTION_DOWN, cy, cx - 100);
		// The second finger, at index 1, goes down 100 px right of centre; the pointer index is
		// packed into the action bits.
		pointers(first, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cy, cx - 100, cx + 100);
		// Each move spreads the fingers 10 px further on each side, so the gap grows from 200 px
		// to 400 px.
		for (int i = 1; i <= 10; i++) {
			pointers(first, MotionEvent.ACTION_MOVE, cy, cx - 100 - 10 * i, cx + 100 + 10 * i);
		}
		assertEquals(ImageView.ScaleType.MATRIX, first.getScaleType());
		// The second finger lifts at the final spread, 200 px either side of centre.
		pointers(first, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cy, cx - 200, cx + 200);

		// The finger left down moves 5 px right, and so does the page.
		float left = values(first)[Matrix.MTRANS_X];
		// The remaining finger moves from 200 px to 195 px left of centre, 5 px right, as a
		// one-pointer move.
		pointers(first, MotionEvent.ACTION_MOVE, cy, cx - 195);
		assertEquals(left + 5, values(first)[Matrix.MTRANS_X], 0.5f);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsSpreadsAfterPageOffsetAndHostsStream() throws Exception {
		// The issue row sets page_offset as a string, marks the issue as not landscape and gives
		// the clipping URL and text.
		ContentValues row = new ContentValues();
		row.put("_id", "issue_001");
		row.put("page_offset", "1");
		row.put("is_issue_landscape", false);
		row.put("default_clipping_url", "http://example.com/issue_001");
		row.put("default_clipping_text", "Read issue 1");
		RuntimeEnvironment.getApplication().getContentResolver().insert(PublicationProvider.IssueData.CONTENT_URI, row);
		open("[]");

		// Page 1 stands alone on the right, then 2-3, then 4 on the left.
		assertEquals(3, pager().getAdapter().getCount());
		TwoPageFragment spread = (TwoPageFragment) fragment(0);
		// In the first spread only getImageView(false) gets a page, and getImageView(true) stays
		// empty.
		waitLoaded(spread.getImageView(false));
		assertNull(spread.getImageView(true).getDrawable());
		TwoPageFragment next = (TwoPageFragment) fragment(1);
		waitLoaded(next.getImageView(true));
		waitLoaded(next.getImageView(false));

		// The clip metadata comes from the issue row's default clipping URL and text.
		ClipMetaDataProvider.StreamClipData clip = mReader.getStreamMetaData(new ClipMetaDataProvider.ClipDataForClip());
		assertEquals("http://example.com/issue_001", clip.mSourceUrl);
		assertEquals("Read issue 1", clip.mSharingText);

		// Parallel arrays: each menu item is expected to start the activity at the same index.
		int[] items = { R.id.menu_stream_view, R.id.menu_stream_help, R.id.menu_stream_settings };
		Class<?>[] screens = { StreamActivity.class, StreamHelpActivity.class, StreamPrefsActivity.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(Shadows.shadowOf(mReader).clickMenuItem(items[i]));
			assertEquals(screens[i].getName(), Shadows.shadowOf(mReader).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void autoVideoLinkPlaysUntilPageIsLeft() throws Exception {
		open("[{\"page\":1,\"left\":0.2,\"top\":0.5,\"right\":0.8,\"bottom\":0.9,\"url\":\"file:///sdcard/clip.mp4\",\"auto\":true}]");
		CustomImageView first = ((OnePageFragment) fragment(0)).getImageView();
		waitLoaded(first);
		ViewGroup frame = (ViewGroup) first.getParent();
		CustomVideoView video = null;
		// Keeps the last CustomVideoView among the page frame's children.
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof CustomVideoView) {
				video = (CustomVideoView) frame.getChildAt(i);
			}
		}
		assertNotNull("auto video shown", video);
		ShadowVideoView player = Shadows.shadowOf(video);
		assertEquals("file:///sdcard/clip.mp4", player.getVideoURIString());
		// An auto link starts playing without a tap.
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		// The video view is registered as its own prepared listener.
		assertSame(video, player.getOnPreparedListener());

		// Full screen puts the player on the window's root; leaving the page stops it and takes it away.
		video.toggleFullScreen();
		assertTrue(video.isFullScreen());
		assertSame(mReader.getWindow().getDecorView(), video.getParent());
		// Turning to the second item, with frames drawn, takes the pager away from the video's
		// page.
		pager().setCurrentItem(1);
		settle();
		assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
		assertNull(video.getParent());
	}

	@Test
	public void youtubeLinkPlaysItsAssetPage() throws Exception {
		open("[{\"page\":1,\"left\":0,\"top\":0,\"right\":1,\"bottom\":0.5,\"url\":\"http://www.youtube.com/watch?v=abc123\",\"auto\":true}]");
		CustomImageView first = ((OnePageFragment) fragment(0)).getImageView();
		waitLoaded(first);
		ViewGroup frame = (ViewGroup) first.getParent();
		CustomWebView web = null;
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof CustomWebView) {
				web = (CustomWebView) frame.getChildAt(i);
			}
		}
		assertNotNull("player page shown", web);
		// The shadow records the last loadDataWithBaseURL call on the web view.
		ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals("http://www.youtube.com", page.baseUrl);
		// The loaded HTML is expected to contain the quoted video id and a
		// WebPlayer.onCompletion() call.
		assertTrue(page.data.contains("'abc123'"));
		assertTrue(page.data.contains("WebPlayer.onCompletion()"));
	}
}
