/*
 * Exercises issue downloads against StandInServer. Before each test, setUp inserts an issue_002
 * row whose base_path is the issue's S3 URL. A test either calls MagAppZineApp.downloadIssue and
 * waits for its local broadcast, or runs an S3Downloader synchronously through download. Progress
 * is read back from the row's download_progress column, which the tests expect to reach 101 once a
 * download is unpacked. Two nested application subclasses, chosen per test with @Config, wrap the
 * app's S3 client: one inflates the reported content length, and the other counts content streams
 * not yet closed.
 */
package com.torritra.s3helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.standin.StandInServer;
import com.torritra.ui.MagAppZineApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/** Issue zips from the stand-in S3 through S3Url and S3Downloader. */
@RunWith(RobolectricTestRunner.class)
public class S3DownloaderTest {
	private static final String BASE = "http://s3.amazonaws.com/magappzine/issues/issue_002/";

	private StandInServer mServer;
	private MagAppZineApp mApp;
	/**
	 * The issue row's URI, used both as the progress target and for reading progress back.
	 */
	private Uri mRow;

	@Before
	public void setUp() throws InterruptedException {
		mServer = StandInServer.start();
		mApp = (MagAppZineApp) RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues();
		values.put("_id", "issue_002");
		values.put("base_path", BASE);
		mApp.getContentResolver().insert(IssueData.CONTENT_URI, values);
		mRow = Uri.withAppendedPath(IssueData.CONTENT_URI, "issue_002");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void previewDownloadEndsAt101WithPagesUnpacked() throws Exception {
		// One-element array so the anonymous receiver can store the intent it gets.
		final Intent[] broadcast = new Intent[1];
		LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcast[0] = intent;
			}
		}, new IntentFilter("issue-downloaded"));

		// true asks for the preview; the call returns true here.
		assertTrue(mApp.downloadIssue("issue_002", true));
		long end = System.currentTimeMillis() + 60000;
		while (broadcast[0] == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertEquals(101, progress());
		assertEquals("issue_002", broadcast[0].getStringExtra("issue_id"));
		// isPreview is sent as the string "true", not as a boolean extra.
		assertEquals("true", broadcast[0].getStringExtra("isPreview"));
		File issueDir = new File(mApp.getAppFileDir(), "issues/issue_002");
		// Sorted for a stable order; only the two unpacked pages remain, and the zip itself is
		// gone.
		assertEquals("[page_001.png, page_002.png]", sorted(issueDir.list()));
	}

	@Test
	public void partialFileResumesWithRangeRequest() throws Exception {
		S3Url s3Url = new S3Url(BASE + "preview_pages.zip", "issue_002", null, null);
		// The whole zip is read straight from the S3 endpoint string resource plus the S3Url's
		// bucket and key.
		byte[] zip = read(new URL(mApp.getString(com.torritra.jiujitsu.R.string.server_s3_endpoint) + "/"
				+ s3Url.getBucket() + "/" + s3Url.getKey(mApp)).openStream());
		File local = new File(s3Url.getLocalFileName(mApp));
		local.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(local);
		// Only the first half is kept, for example 500 bytes of a 1000-byte zip, as a partial file
		// at the download's local path.
		out.write(Arrays.copyOf(zip, zip.length / 2));
		out.close();

		// Appending anything but the missing range would leave a file of the wrong size.
		download(s3Url, false);
		assertEquals(101, progress());
		assertTrue(new File(local.getParentFile(), "page_002.png").isFile());
		// The zip is deleted once unpacked.
		assertFalse(local.exists());
	}

	@Test
	@Config(application = OpenObjectsApp.class)
	public void anObjectNotNewerThanTheLastDownloadIsOnlyCheckedAndClosed() throws Exception {
		S3Url s3Url = new S3Url(BASE + "preview_pages.zip", "issue_002", null, null);
		download(s3Url, true);
		assertEquals(101, progress());
		ContentValues values = new ContentValues();
		// 50 marks the row: a second full download would set 101 again.
		values.put("download_progress", 50);
		mApp.getContentResolver().update(mRow, values, null, null);

		download(s3Url, true);
		assertEquals(50, progress());
		// 0 means every object content the client handed out has been closed, including during the
		// check-only second run.
		assertEquals(0, ((OpenObjectsApp) mApp).mOpen);
	}

	@Test
	@Config(application = LongerObjectApp.class)
	public void sizeMismatchDeletesFileAndResetsProgress() throws Exception {
		ContentValues values = new ContentValues();
		values.put("download_progress", 50);
		mApp.getContentResolver().update(mRow, values, null, null);
		S3Url s3Url = new S3Url(BASE + "preview_pages.zip", "issue_002", null, null);

		download(s3Url, false);
		assertEquals(0, progress());
		// Nothing is left in the local directory.
		assertArrayEquals(new String[0], new File(s3Url.getLocalFileName(mApp)).getParentFile().list());
	}

	/** Its S3 client reports each object one byte longer than the stand-in sends. */
	public static class LongerObjectApp extends MagAppZineApp {
		@Override
		public synchronized AmazonS3Client getS3Client() {
			// Only getObject is overridden, and it delegates to the app's own client before
			// changing the metadata.
			final AmazonS3Client s3 = super.getS3Client();
			return new AmazonS3Client(new AnonymousAWSCredentials()) {
				@Override
				public S3Object getObject(GetObjectRequest request) {
					S3Object object = s3.getObject(request);
					// One byte more, so a 1000-byte object is reported as 1001 and the downloaded
					// size cannot match.
					object.getObjectMetadata().setContentLength(object.getObjectMetadata().getContentLength() + 1);
					return object;
				}
			};
		}
	}

	/** Its S3 client counts the objects it returned whose content is not closed yet. */
	public static class OpenObjectsApp extends MagAppZineApp {
		/**
		 * Incremented for each object returned and decremented on the first close of its content.
		 */
		int mOpen;

		@Override
		public synchronized AmazonS3Client getS3Client() {
			final AmazonS3Client s3 = super.getS3Client();
			return new AmazonS3Client(new AnonymousAWSCredentials()) {
				@Override
				public S3Object getObject(GetObjectRequest request) {
					S3Object object = s3.getObject(request);
					mOpen++;
					// Wraps the content so closing it can be counted.
					object.setObjectContent(new S3ObjectInputStream(object.getObjectContent()) {
						private boolean mClosed;

						@Override
						public void close() throws IOException {
							// The flag stops repeated close calls from decrementing more than
							// once.
							if (!mClosed) {
								mClosed = true;
								mOpen--;
							}
							super.close();
						}
					});
					return object;
				}
			};
		}
	}

	/**
	 * run() executes the download on the test thread, so it has finished when isDone is asserted;
	 * progress goes to the row's download_progress column.
	 */
	private void download(S3Url s3Url, boolean ifModified) {
		S3Downloader downloader = new S3Downloader(mApp, s3Url, ifModified, false, false);
		downloader.setProgressUri(mRow, "download_progress");
		downloader.run();
		assertTrue(downloader.isDone());
	}

	/**
	 * Assumes the row exists; the moveToFirst result is not checked.
	 */
	private int progress() {
		Cursor c = mApp.getContentResolver().query(mRow, new String[] { "download_progress" }, null, null, null);
		c.moveToFirst();
		int progress = c.getInt(0);
		c.close();
		return progress;
	}

	private static byte[] read(InputStream in) throws Exception {
		try {
			return in.readAllBytes();
		} finally {
			// The stream is closed even if reading fails.
			in.close();
		}
	}

	private static String sorted(String[] names) {
		// Sorts the array in place before formatting it.
		Arrays.sort(names);
		return Arrays.toString(names);
	}
}
