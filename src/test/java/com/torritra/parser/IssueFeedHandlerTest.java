/*
 * Checks the feed parse through MagAppZineApp.parseFeed, with a fresh StandInServer for each test.
 * parseFeed returns whether it started a parse. The listener's onParseComplete sets a one-element
 * flag, and waitFor polls that flag while idling the main looper. Helpers read the issue and
 * subscription tables back through the content resolver. The first test chains three parses, each
 * depending on the state the previous one left: rows deleted and inserted, an update that keeps
 * local columns once pub-last-modified is cleared, and a skip when it is left stored.
 */
package com.torritra.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.torritra.interfaces.OnParseListener;
import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.standin.StandInServer;
import com.torritra.ui.MagAppZineApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** MagAppZineApp.parseFeed runs IssueFeedHandler over the stand-in feed. */
@RunWith(RobolectricTestRunner.class)
public class IssueFeedHandlerTest {
	/**
	 * Started before and stopped after every test.
	 */
	private StandInServer mServer;
	private MagAppZineApp mApp;
	private ContentResolver mResolver;

	@Before
	public void setUp() throws InterruptedException {
		mServer = StandInServer.start();
		mApp = (MagAppZineApp) RuntimeEnvironment.getApplication();
		mResolver = mApp.getContentResolver();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void parseInsertsUpdatesDeletesAndSkipsUnchangedFeed() throws Exception {
		// issue_000 is not in the feed, so the first parse is expected to delete it.
		ContentValues dropped = new ContentValues();
		dropped.put("_id", "issue_000");
		mResolver.insert(IssueData.CONTENT_URI, dropped);

		parse();
		assertEquals("[issue_001, issue_002, issue_003]", ids());
		assertEquals("Guard Games", name("issue_001"));
		// Parsing also writes each issue's links.json under its issues directory.
		assertTrue(new File(mApp.getAppFileDir(), "issues/issue_001/links.json").length() > 0);
		assertEquals(2, subscriptionCount());

		// a row the feed lists again is updated in place: the store's own columns stay
		ContentValues local = new ContentValues();
		local.put("issue_name", "Old name");
		local.put("download_progress", 101);
		Uri row = Uri.withAppendedPath(IssueData.CONTENT_URI, "issue_001");
		mResolver.update(row, local, null, null);
		// Removing the stored pub-last-modified forces a full parse; left in place, the parse is
		// skipped, as the last step shows.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().remove("pub-last-modified").commit();
		parse();
		// The feed's name replaces the local one, while download_progress 101 survives the update.
		assertEquals("Guard Games", name("issue_001"));
		assertTrue(mApp.isProductIdAvailable("issue_001"));
		Cursor c = mResolver.query(row, new String[] { "download_progress" }, null, null, null);
		c.moveToFirst();
		assertEquals(101, c.getInt(0));
		c.close();

		// an unchanged pub-last-modified skips the rest of the feed
		mResolver.update(row, local, null, null);
		parse();
		assertEquals("Old name", name("issue_001"));
		// Three ids still, so the skipped parse neither added nor removed rows.
		assertEquals(3, ids().split(",").length);
	}

	@Test
	public void parseFeedRefusesWhileAParseRuns() throws Exception {
		// One-element array so the anonymous listener can set a flag the method still reads.
		final boolean[] done = new boolean[1];
		OnParseListener listener = new OnParseListener() {
			@Override
			public void onParseComplete() {
				done[0] = true;
			}
		};
		assertTrue(mApp.parseFeed(listener));
		// A call made while the first parse is still running returns false.
		assertFalse(mApp.parseFeed(listener));
		waitFor(done);
		assertTrue(mApp.parseFeed(listener));
		// Reset before waiting, so the wait needs a second onParseComplete.
		done[0] = false;
		waitFor(done);
	}

	private void parse() throws Exception {
		final boolean[] done = new boolean[1];
		assertTrue(mApp.parseFeed(new OnParseListener() {
			@Override
			public void onParseComplete() {
				done[0] = true;
			}
		}));
		waitFor(done);
	}

	/**
	 * Polls about every 20 ms for up to 30 seconds, idling the main looper so a completion posted
	 * there can run, then asserts the flag is set.
	 */
	private static void waitFor(boolean[] done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done[0] && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue("parse did not complete", done[0]);
	}

	/**
	 * Ids sorted by _id and joined by List.toString, for example "[issue_001, issue_002]".
	 */
	private String ids() {
		List<String> ids = new ArrayList<String>();
		Cursor c = mResolver.query(IssueData.CONTENT_URI, new String[] { "_id" }, null, null, "_id");
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		return ids.toString();
	}

	/**
	 * Assumes the row exists; the moveToFirst result is not checked.
	 */
	private String name(String id) {
		Cursor c = mResolver.query(IssueData.CONTENT_URI, new String[] { "issue_name" }, "_id = ?", new String[] { id }, null);
		c.moveToFirst();
		String name = c.getString(0);
		c.close();
		return name;
	}

	/**
	 * Null projection: only the row count is used.
	 */
	private int subscriptionCount() {
		Cursor c = mResolver.query(com.torritra.provider.PublicationProvider.SubscriptionData.CONTENT_URI, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
}
