/*
 * Drives the splash activity on Robolectric's paused main looper and checks when it hands over to
 * the store. Nothing may be started after 1500 ms of looper time, but by 2100 ms the splash must
 * have started PublicationGridActivity with is_home_launch set, and it must be finishing.
 */
package com.torritra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The splash opens the store after its delay and leaves the back stack. */
@RunWith(RobolectricTestRunner.class)
public class MagAppZineTest {

	@Test
	public void splashOpensStoreAfterDelayAndFinishes() {
		ActivityController<MagAppZine> controller = Robolectric.buildActivity(MagAppZine.class).setup();
		MagAppZine splash = controller.get();
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals(null, Shadows.shadowOf(splash).getNextStartedActivity());

		// The extra 600 ms brings looper time to 2100 ms in total, so both checks pass only if the
		// splash delay lies above 1500 ms and at most 2100 ms.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		Intent started = Shadows.shadowOf(splash).getNextStartedActivity();
		assertEquals(PublicationGridActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("is_home_launch", false));
		assertTrue(splash.isFinishing());
	}
}
