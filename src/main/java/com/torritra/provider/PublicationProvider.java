package com.torritra.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Content provider of the publication's issues and subscriptions.
 */
public class PublicationProvider extends ContentProvider {

	private static final String AUTHORITY = "com.torritra.jiujitsu.provider";

	/**
	 * The issues table.
	 */
	public static final class IssueData {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/issues");
	}

	/**
	 * The subscriptions table.
	 */
	public static final class SubscriptionData {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/subscriptions");
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
