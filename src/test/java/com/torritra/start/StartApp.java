package com.torritra.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torritra.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test (it asserts nothing): starts the stand-in server, launches the manifest's
 * launcher activity under Robolectric as a user would, on a tablet-sized screen (where the store
 * shows its issues side by side; a phone shows one issue a screen), follows each activity it
 * starts, and for every screen prints its visible texts and writes a screenshot to
 * screens/NN-name.png. Excluded from the normal test run; the README names the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-xlarge-port-mdpi")
public class StartApp {
	/**
	 * Caps the walk at four screens, so a chain of activities that keeps starting new ones still
	 * ends. The %02d file names stay two digits for this count.
	 */
	private static final int MAX_SCREENS = 4;
	/** Looper time the splash may take before it starts the next activity. */
	private static final long MAX_SCREEN_TIME_MS = 10000;
	/** Real time a screen may take to fill (loaders and downloads run on real threads). */
	private static final long MAX_LOAD_MS = 20000;
	/**
	 * Real time the visible texts must stay unchanged before a screen counts as filled.
	 */
	private static final long STABLE_MS = 2000;

	private final File mScreens = new File("screens");
	private int mScreenCount = 0;

	private static StandInServer sServer;

	/** Runs before Robolectric creates the application, so the app's own start reaches the server. */
	@BeforeClass
	public static void startServer() throws Exception {
		sServer = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Test
	public void start() throws Exception {
		System.out.println("Stand-in server at " + sServer.getBaseUrl() + "; screenshots go to " + mScreens.getAbsolutePath());
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
		if (launchers.isEmpty()) {
			System.out.println("No launcher activity in the manifest.");
			return;
		}
		// Takes the first launcher the query returns. The explicit class name lets show() load
		// that class by name.
		intent.setClassName(app.getPackageName(), launchers.get(0).activityInfo.name);
		mScreens.mkdirs();
		// Ends when show() returns null, when a screen fails, or after MAX_SCREENS screens.
		while (intent != null && mScreenCount < MAX_SCREENS) {
			// LinkageError is caught as well, so a class that cannot load or link ends the walk
			// with a printed message instead of failing the run.
			try {
				intent = show(intent);
			} catch (Exception | LinkageError e) {
				System.out.println("(" + intent.getComponent().getShortClassName() + " failed: " + e + ")");
				e.printStackTrace(System.out);
				intent = null;
			}
		}
		// False when the flag was never written to the "mazsdk_prefs" preferences.
		boolean registered = app.getSharedPreferences("mazsdk_prefs", 0).getBoolean("mazsdk_first_device_logged", false);
		System.out.println();
		System.out.println("Device registered with the Stream stand-in: " + (registered ? "yes" : "no"));
	}

	/** Opens the intent's activity, shows its screen, and returns the next activity it starts (or null). */
	private Intent show(Intent intent) throws Exception {
		// asSubclass throws ClassCastException when the named class is not an Activity. start()
		// catches it and the walk stops.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		String name = type.getSimpleName();
		List<String> texts = waitForContent(activity);
		screen(name, activity, texts);
		Intent next = null;
		// Advances the looper clock in 100 ms steps and stops at the first started activity. With
		// MAX_SCREEN_TIME_MS that is at most 100 steps.
		for (long waited = 0; next == null && waited < MAX_SCREEN_TIME_MS; waited += 100) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = Shadows.shadowOf(activity).getNextStartedActivity();
		}
		if (next == null) {
			System.out.println("(" + name + " starts no other activity; the start ends here)");
		} else if (next.getComponent() == null) {
			System.out.println("(" + name + " starts " + next + ", which is not one of the app's screens)");
			next = null;
		} else {
			System.out.println("(" + name + (activity.isFinishing() ? " finishes and" : "") + " opens "
					+ next.getComponent().getShortClassName() + ")");
		}
		return next;
	}

	/** Idles the main looper until the visible texts stop changing, or MAX_LOAD_MS passed. */
	private static List<String> waitForContent(Activity activity) throws InterruptedException {
		List<String> texts = visibleTexts(activity.getWindow().getDecorView());
		long start = System.currentTimeMillis();
		long stableSince = start;
		// Ends once the texts stay unchanged for STABLE_MS, or after MAX_LOAD_MS in all. For
		// example, texts that last change at 3 s end the wait at about 5 s.
		while (System.currentTimeMillis() - stableSince < STABLE_MS && System.currentTimeMillis() - start < MAX_LOAD_MS) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives the real background threads time to post their results between
			// idles.
			Thread.sleep(50);
			List<String> now = visibleTexts(activity.getWindow().getDecorView());
			if (!now.equals(texts)) {
				texts = now;
				stableSince = System.currentTimeMillis();
			}
		}
		return texts;
	}

	/**
	 * Pre-order: a view's own text comes before its children's texts. An INVISIBLE or GONE view
	 * hides its whole subtree, and blank texts are skipped.
	 */
	private static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts.addAll(visibleTexts(group.getChildAt(i)));
			}
		}
		return texts;
	}

	private void screen(String name, Activity activity, List<String> texts) throws Exception {
		mScreenCount++;
		// For example, the third screen, of an activity MazReader, goes to 03-MazReader.png.
		File file = new File(mScreens, String.format("%02d-%s.png", mScreenCount, name));
		System.out.println();
		System.out.println("== Screen " + mScreenCount + ": " + name + " (" + activity.getTitle() + ")");
		for (String text : texts) {
			System.out.println("   " + text.replace("\n", " / "));
		}
		if (texts.isEmpty()) {
			System.out.println("   (no visible text)");
		}
		// The latest toast of the whole run, so it can be one shown on an earlier screen.
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   dialog: " + String.join(" | ", visibleTexts(dialog.getWindow().getDecorView())));
		}
		View decor = activity.getWindow().getDecorView();
		// A decor not yet laid out has zero size, and createBitmap throws on a zero width or
		// height. It is therefore measured and laid out to the display size first.
		if (decor.getWidth() == 0 || decor.getHeight() == 0) {
			android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + file.getPath());
	}
}
