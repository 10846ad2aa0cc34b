package com.torritra.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;

import com.torritra.ui.MagAppZine;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers of the app: prices and dates from the feed, device type, hash keys, the push
 * notification and unzipping of downloaded issues.
 */
public class Utils {

	private static final String NOTIFICATION_CHANNEL_ID = "push_notifications";
	private static final String NOTIFICATION_CHANNEL_NAME = "Push notifications";
	private static final int NOTIFICATION_ID = 1;

	private static final String CURRENT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String COVER_DATE_FORMAT = "MMMM yyyy";
	// Date formats a feed's cover-date may come in, tried in this order.
	private static final String[] DISPLAY_DATE_FORMATS = { "yyyy-MM-dd", "MM/dd/yyyy", "MMMM d, yyyy",
			"MMM d, yyyy", "MMMM yyyy", "MMM yyyy" };

	/**
	 * Turns a price from the feed ("$3.99", "3,99 EUR", "") into a number text for
	 * Double.valueOf: everything but digits, sign and the decimal separator is dropped, a lone
	 * comma counts as the decimal separator and an empty price becomes "0".
	 */
	public static String convertToPrice(String price) {
		if (price == null) {
			return "0";
		}
		String number = price.replaceAll("[^0-9.,-]", "");
		// Examples: "$3.99" gives "3.99". "3,99 EUR" gives "3,99", then "3.99". "1,234.50" has a
		// dot, so its commas go: "1234.50". "1,234,567" has two commas: "1234567".
		if (number.indexOf('.') < 0 && number.indexOf(',') == number.lastIndexOf(',')) {
			number = number.replace(',', '.');
		} else {
			number = number.replace(",", "");
		}
		// Prices with nothing numeric left, such as "" from "$", or a bare "." or "-", become "0".
		if (number.isEmpty() || number.equals(".") || number.equals("-")) {
			return "0";
		}
		return number;
	}

	/**
	 * Formats a cover date from the feed as it is shown under a cover ("March 2015"). A date in
	 * none of the known formats is returned as it is.
	 */
	public static String displayDateToCoverDate(String displayDate) {
		if (displayDate == null || displayDate.isEmpty()) {
			return displayDate;
		}
		for (String format : DISPLAY_DATE_FORMATS) {
			// A new formatter per try, since SimpleDateFormat keeps state and is not thread-safe.
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			// Strict, so "13/45/2015" fails MM/dd/yyyy instead of rolling over into a later date.
			// parse reads only a leading match: "2015-03-10 08:00" gives "March 2015".
			parser.setLenient(false);
			try {
				Date date = parser.parse(displayDate);
				return new SimpleDateFormat(COVER_DATE_FORMAT, Locale.US).format(date);
			} catch (ParseException e) {
				// try the next format
			}
		}
		return displayDate;
	}

	/**
	 * @return the current local date and time as "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getCurrentDate() {
		return new SimpleDateFormat(CURRENT_DATE_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * @return true on a phone-sized screen (smaller than the large screen size class)
	 */
	public static boolean isMobileDevice(Context context) {
		int screenSize = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// SMALL, NORMAL and undefined (0) count as phones. LARGE and XLARGE do not.
		return screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * @return true when the subscription has a product id that can be offered
	 */
	public static boolean isSubscriptionAvailable(String subscriptionId) {
		return subscriptionId != null && !subscriptionId.trim().isEmpty();
	}

	/**
	 * @return a 32-character hex key (name-based MD5 UUID) of the text, usable as preference key
	 *         and file name
	 */
	public static String makeHashKey(String text) {
		if (text == null) {
			text = "";
		}
		// The same text always gives the same key. null and "" give the same key.
		return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
	}

	/**
	 * Shows a notification with the message; tapping it opens the app's launcher activity.
	 *
	 * @param withSound also play the default sound and vibrate
	 */
	public static void sendnotification(String title, String message, Context context, boolean withSound) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}

		Intent intent = new Intent(context, MagAppZine.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 every time, with FLAG_UPDATE_CURRENT, so there is one pending intent and
		// it takes the newest intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
					NotificationManager.IMPORTANCE_DEFAULT);
			// Creating a channel whose id already exists is allowed on every call, and keeps the
			// user's settings for it.
			manager.createNotificationChannel(channel);
			builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
			// From O on, sound and vibration come from the channel, so withSound only takes effect
			// below O.
			if (withSound) {
				builder.setDefaults(Notification.DEFAULT_ALL);
			}
		}

		int icon = context.getApplicationInfo().icon;
		// An app without an icon still needs a small icon for the notification to post.
		if (icon == 0) {
			icon = android.R.drawable.stat_notify_chat;
		}
		builder.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(message)
				.setStyle(new Notification.BigTextStyle().bigText(message))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		if (!withSound) {
			// A repeat notify under the same id then updates the notification without a new alert.
			builder.setOnlyAlertOnce(true);
		}

		// The id is always 1, so each notification replaces the one before.
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Unpacks a zip file into a folder, keeping the entries' relative paths. Entries that would
	 * land outside the folder are skipped.
	 *
	 * @return true when every entry was written
	 */
	public static boolean unZipFile(String zipFile, String destinationDir) {
		File destination = new File(destinationDir);
		ZipInputStream zip = null;
		try {
			// The trailing separator makes "/data/issue" reject "/data/issue2/x".
			String destinationPath = destination.getCanonicalPath() + File.separator;
			zip = new ZipInputStream(new FileInputStream(zipFile));
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(destination, entry.getName());
				// An entry outside the folder, such as "../x", is skipped without making the
				// result false.
				if (!file.getCanonicalPath().startsWith(destinationPath)) {
					continue;
				}
				if (entry.isDirectory()) {
					if (!file.isDirectory() && !file.mkdirs()) {
						// Any failure stops unpacking. Files written so far stay.
						return false;
					}
					continue;
				}
				File parent = file.getParentFile();
				if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
					return false;
				}
				OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
				try {
					int count;
					// zip.read returns -1 at the end of the current entry, not the whole file.
					while ((count = zip.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}
}
