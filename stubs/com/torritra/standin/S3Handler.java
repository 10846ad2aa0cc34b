// Stand-in for the S3 object store of issue files (zips, covers, banners, links files).
package com.torritra.standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the S3 object store (path-style: GET {@code <base>/<bucket>/<key>}), as the
 * AmazonS3Client of aws-android-sdk-s3 2.2.22 and S3Downloader use it: Content-Length,
 * Last-Modified, ETag (the quoted MD5 of the object, which the client checks on whole-object GETs),
 * a Range request {@code bytes=<first>-<last>} answered 206 with Content-Range, and an S3 error XML
 * for a missing key.
 *
 * <p>Objects made at start, in bucket magappzine: per issue {@code issues/<id>/<res>/preview_pages.zip}
 * (2 pages) and {@code full_pages.zip} (4 pages) for res 768 and 1536 (page width in px), with entries
 * {@code <id>/page_001.png}..., {@code issues/<id>/cover.png}, {@code issues/<id>/links.json}
 * (a JSON array of {"page","left","top","right","bottom","url","auto"}, page 1-based, rect as
 * fractions of the page), and {@code banners/<name>.png}. StreamHandler adds its clip images.
 */
class S3Handler implements StandInServer.Handler {
	private static final String[] RESOLUTIONS = { "768", "1536" };
	private static final int PREVIEW_PAGES = 2;
	private static final int FULL_PAGES = 4;
	private static final Color[] ISSUE_COLORS = { new Color(0x1565C0), new Color(0x2E7D32), new Color(0xC62828) };
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final String mBasePath;
	/** Makes each object on its first request (drawing the pages takes seconds), then keeps it. */
	private final Map<String, Callable<StoredObject>> mMakers = new ConcurrentHashMap<String, Callable<StoredObject>>();
	private final Map<String, StoredObject> mObjects = new ConcurrentHashMap<String, StoredObject>();

	private static class StoredObject {
		final byte[] data;
		final String contentType;
		final long lastModified;
		final String etag;

		StoredObject(byte[] data, String contentType, long lastModified) {
			this.data = data;
			this.contentType = contentType;
			this.lastModified = lastModified / 1000 * 1000;
			String md5;
			try {
				md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			this.etag = "\"" + md5 + "\"";
		}
	}

	S3Handler(String basePath) {
		mBasePath = basePath;
		for (int i = 0; i < FeedHandler.ISSUES.length; i++) {
			String[] issue = FeedHandler.ISSUES[i];
			String id = issue[0];
			long modified = time(issue[5]);
			String prefix = "issues/" + id + "/";
			Color color = ISSUE_COLORS[i];
			int index = i;
			for (String res : RESOLUTIONS) {
				int width = Integer.parseInt(res);
				Map<Integer, byte[]> pages = new ConcurrentHashMap<Integer, byte[]>();
				for (int count : new int[] { PREVIEW_PAGES, FULL_PAGES }) {
					String name = count == PREVIEW_PAGES ? "preview_pages.zip" : "full_pages.zip";
					mMakers.put(FeedHandler.BUCKET + "/" + prefix + res + "/" + name, () -> new StoredObject(
							zip(id, count, modified, p -> pages.computeIfAbsent(p, n -> png(width, width * 4 / 3, color, issue[1], n))),
							"application/zip", modified));
				}
			}
			put(prefix + "cover.png", () -> png(384, 512, color, issue[1], index + 1), "image/png", modified);
			put(prefix + "links.json", () -> links(index).getBytes(StandardCharsets.UTF_8), "application/json", modified);
		}
		for (String[] banner : FeedHandler.BANNERS) {
			put("banners/" + banner[0] + ".png", () -> png(1024, 256, Color.DARK_GRAY, banner[2], 0), "image/png",
					time(FeedHandler.PUB_LAST_MODIFIED));
		}
	}

	/** Adds an object to the magappzine bucket, made when it is first asked for. */
	void put(String key, Callable<byte[]> data, String contentType, long lastModified) {
		mMakers.put(FeedHandler.BUCKET + "/" + key, () -> new StoredObject(data.call(), contentType, lastModified));
	}

	private StoredObject get(String name) {
		Callable<StoredObject> maker = mMakers.get(name);
		return maker == null ? null : mObjects.computeIfAbsent(name, n -> {
			try {
				return maker.call();
			} catch (Exception e) {
				throw new IllegalStateException("cannot make " + n, e);
			}
		});
	}

	@Override
	public void handle(StandInServer.Exchange exchange) {
		// Every method is treated as GET here, while S3 would store an object on PUT and delete it
		// on DELETE.
		String name = exchange.path.substring(Math.min(exchange.path.length(), mBasePath.length() + 1));
		StoredObject object = get(name);
		if (object == null) {
			exchange.sendText(404, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
					+ "<Message>The specified key does not exist.</Message><Key>" + name + "</Key></Error>");
			return;
		}
		int start = 0;
		int end = object.data.length - 1;
		int status = 200;
		String range = exchange.headers.get("range");
		Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
		// A suffix range such as bytes=-500 does not match, so the whole object is sent with 200;
		// S3 serves the last bytes with 206.
		if (matcher != null && matcher.matches()) {
			start = Integer.parseInt(matcher.group(1));
			if (!matcher.group(2).isEmpty()) {
				end = Math.min(end, Integer.parseInt(matcher.group(2)));
			}
			status = 206;
			// S3 answers a range that starts past the last byte with 416 InvalidRange; here
			// copyOfRange then throws and the server answers 500.
			exchange.responseHeaders.put("Content-Range", "bytes " + start + "-" + end + "/" + object.data.length);
		}
		// If-None-Match and If-Modified-Since are ignored, so the whole object is always sent; S3
		// would answer 304 Not Modified.
		exchange.responseHeaders.put("ETag", object.etag);
		exchange.responseHeaders.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
				.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(object.lastModified), ZoneOffset.UTC)));
		exchange.send(status, object.contentType, Arrays.copyOfRange(object.data, start, end + 1));
	}

	/** Issue 1: a plain and an auto link on page 1, a video link on page 2; issue 2: one link; issue 3: none. */
	private static String links(int issue) {
		String id = FeedHandler.ISSUES[issue][0];
		switch (issue) {
			case 0:
				return "[" + link(1, 0.1, 0.75, 0.5, 0.9, "http://www.example.com/issues/" + id, false) + ","
						+ link(1, 0.55, 0.75, 0.9, 0.9, "http://www.youtube.com/watch?v=M7lc1UVf-VE", true) + ","
						+ link(2, 0.1, 0.1, 0.9, 0.5, "http://vimeo.com/76979871", false) + "]";
			case 1:
				return "[" + link(2, 0.1, 0.1, 0.5, 0.3, "http://www.example.com/issues/" + id, false) + "]";
			default:
				return "[]";
		}
	}

	private static String link(int page, double left, double top, double right, double bottom, String url, boolean auto) {
		return String.format(Locale.US, "{\"page\":%d,\"left\":%.2f,\"top\":%.2f,\"right\":%.2f,\"bottom\":%.2f,"
				+ "\"url\":\"%s\",\"auto\":%b}", page, left, top, right, bottom, url, auto);
	}

	private static byte[] zip(String id, int count, long time, java.util.function.IntFunction<byte[]> pages) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int p = 0; p < count; p++) {
				ZipEntry entry = new ZipEntry(String.format("%s/page_%03d.png", id, p + 1));
				entry.setTime(time);
				zip.putNextEntry(entry);
				zip.write(pages.apply(p + 1));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** An image with a title and, if number > 0, the number drawn big below it. */
	static byte[] png(int width, int height, Color color, String title, int number) {
		byte[] r = { (byte) color.getRed(), (byte) 255 };
		byte[] g0 = { (byte) color.getGreen(), (byte) 255 };
		byte[] b = { (byte) color.getBlue(), (byte) 255 };
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, r, g0, b));
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		int margin = width / 16;
		g.fillRect(margin, margin, width - 2 * margin, Math.max(2, width / 100));
		try {
			for (int size = Math.min(width, height) / 8; size > 8; size--) {
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
				if (g.getFontMetrics().stringWidth(title) <= width - 2 * margin) {
					break;
				}
			}
			g.drawString(title, margin, margin + g.getFontMetrics().getAscent() + width / 50);
			if (number > 0) {
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(width, height) / 2));
				String digits = String.valueOf(number);
				g.drawString(digits, (width - g.getFontMetrics().stringWidth(digits)) / 2, height * 2 / 3);
			}
		} catch (Throwable noFonts) {
			// a machine without fonts gets the plain image
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", bytes);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** "yyyy-MM-dd HH:mm:ss" in UTC as milliseconds. */
	static long time(String date) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.parse(date).getTime();
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(date, e);
		}
	}
}
