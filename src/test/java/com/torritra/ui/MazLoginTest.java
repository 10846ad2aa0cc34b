/*
 * Exercises the login form on the splash activity against a StandInServer that is started and
 * stopped around each test. Submitting a filled form runs a background check, and the test polls
 * for the refusal dialog it ends in. An empty form must start no task, and a validation not
 * started by the user must end in the membership-expired dialog. The app object is taken from the
 * splash, so stored login info can be set up before a test and checked after it.
 */
package com.torritra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.torritra.jiujitsu.R;
import com.torritra.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The login form validates through PrintSubscription against the subscription service. */
@RunWith(RobolectricTestRunner.class)
public class MazLoginTest {

	private StandInServer mServer;
	private MagAppZine mSplash;
	private MagAppZineApp mApp;

	@Before
	public void setUp() {
		mServer = StandInServer.start();
		mSplash = Robolectric.buildActivity(MagAppZine.class).setup().get();
		mApp = (MagAppZineApp) mSplash.getApplication();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Polls for up to 10 s of real time because the answer arrives from another thread. Each round
	 * drains the main looper so that posted results can show the dialog, and the assert fails the
	 * test once the deadline has passed.
	 */
	private AlertDialog awaitDialog() {
		long end = System.currentTimeMillis() + 10000;
		while (ShadowAlertDialog.getLatestAlertDialog() == null) {
			assertTrue("no dialog", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private View form(int id) {
		return mSplash.findViewById(id);
	}

	@Test
	public void submitShowsTheRefusalClearsTheStoredInfoAndOkShowsTheFormAgain() throws Exception {
		// Stored info for user ann must open the form with that user name filled in, as the next
		// asserts check.
		mApp.storeLoginInfo(new JSONObject("{\"subscriberdata\":{\"user\":\"ann\",\"password\":\"old\"}}"));
		mSplash.launchLoginUi(new MazLoginHandler(mSplash));
		assertEquals(View.VISIBLE, form(R.id.loginLinearLayout).getVisibility());
		assertEquals("ann", ((EditText) form(R.id.editTextUsername)).getText().toString());

		((EditText) form(R.id.editTextPassword)).setText("secret");
		form(R.id.buttonSubmit).performClick();
		// The button is disabled as soon as the check starts, before any answer has arrived.
		assertFalse(form(R.id.buttonSubmit).isEnabled());

		AlertDialog dialog = awaitDialog();
		assertEquals("Membership not found", shadowOf(dialog).getTitle().toString());
		assertEquals("No print membership of Jiu-Jitsu Magazine was found for ann.",
				shadowOf(dialog).getMessage().toString());
		// The refusal clears the stored login info. OK must then bring the form back, enabled,
		// with the typed password kept.
		assertNull(mApp.getLoginInfo());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, form(R.id.loginLinearLayout).getVisibility());
		assertTrue(form(R.id.editTextUsername).isEnabled());
		assertTrue(form(R.id.buttonSubmit).isEnabled());
		assertEquals("secret", ((EditText) form(R.id.editTextPassword)).getText().toString());
	}

	@Test
	public void bothFieldsEmptySubmitNothing() {
		mSplash.launchLoginUi(new MazLoginHandler(mSplash));
		form(R.id.buttonSubmit).performClick();
		// With both fields empty, no PrintSubscription task is created and the button stays
		// enabled.
		assertNull(mApp.getPrintSubTask());
		assertTrue(form(R.id.buttonSubmit).isEnabled());
	}

	@Test
	public void validationNotByTheUserShowsTheMembershipExpiredMessage() {
		// false marks the validation as not started by the user, and that case must show the
		// membership-expired strings instead of the not-found wording.
		mSplash.validateLogin(new MazLoginHandler(mSplash).setUserInfo("ann", "secret"), false);
		AlertDialog dialog = awaitDialog();
		assertEquals(mApp.getString(R.string.error_title_membership_expired), shadowOf(dialog).getTitle().toString());
		assertEquals(mApp.getString(R.string.error_message_membership_expired), shadowOf(dialog).getMessage().toString());
	}
}
