/*
 * Splash activity that waits a short delay, then opens the publication grid and finishes itself.
 * On phones it locks to portrait before the window is set up, and start, stop and pause events are
 * passed on to the application object. It also carries a login flow: launchLoginUi shows and
 * prefills a form, and submit stores the credentials in a MazLoginHandler and calls validateLogin.
 * If the check fails, a dialog appears whose OK button hides the form and opens it again. A
 * successful check opens the grid the same way the splash does.
 */
package com.torritra.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torritra.analytics.MAZAnalytics;
import com.torritra.jiujitsu.R;
import com.torritra.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MagAppZine extends Activity {

	/**
	 * Intent extra keys read in onCreate; LOGGED_OUT counts only when LAUNCHED_FROM_STORE is also
	 * true.
	 */
	public static final String LAUNCHED_FROM_STORE = "launched_from_store";
	public static final String LOGGED_OUT = "logged_out";

	/**
	 * Holds the delayed launch so onDestroy can cancel it.
	 */
	private Handler mSplashHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Lock the orientation in portrait mode only.
		if (Utils.isMobileDevice(this)) {
			// Requested before super.onCreate and setContentView, so the first layout is already
			// in portrait.
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mag_app_zine);

		MAZAnalytics.getInstance().setAppLaunchFromBackground(false);

		Bundle bundle = getIntent().getExtras();
		// Missing extras or missing keys count as false.
		final boolean launchedFromStore = bundle != null && bundle.containsKey(LAUNCHED_FROM_STORE)
				&& bundle.getBoolean(LAUNCHED_FROM_STORE);
		final boolean loggedOut = launchedFromStore && bundle.containsKey(LOGGED_OUT)
				&& bundle.getBoolean(LOGGED_OUT);

		// For example, a store launch after a logout waits 100 ms, and any other launch waits 2000
		// ms.
		final int startGridDelay = loggedOut ? 100 : 2000;
		// Keep the splash screen up for a while before launching; the wait is
		// shorter after a logout.
		mSplashHandler = new Handler();
		mSplashHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				launchApp(launchedFromStore, loggedOut);
			}
		}, startGridDelay);
	}

	@Override
	public void onDestroy() {
		// A splash left during its delay (Back, or a rotation that makes a new one) opens nothing.
		mSplashHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		MagAppZineApp theApp = (MagAppZineApp) getApplicationContext();
		theApp.onActivityStarted(this);
	}

	@Override
	public void onStop() {
		final MagAppZineApp theApp = (MagAppZineApp) getApplicationContext();
		theApp.onActivityStopped(this);
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		final MagAppZineApp theApp = (MagAppZineApp) getApplicationContext();
		theApp.onActivityPaused(this);
	}

	/**
	 * Both flags are passed in, but every call opens the store through launchStore.
	 */
	public void launchApp(boolean launchedFromStore, boolean loggedOut) {
		launchStore();
	}

	/**
	 * finish takes the splash off the back stack, so Back from the grid does not return here.
	 */
	public void launchStore() {
		Intent publicationGridIntent = new Intent(getApplicationContext(), PublicationGridActivity.class);
		publicationGridIntent.putExtra("is_home_launch", true);
		startActivity(publicationGridIntent);
		finish();
	}

	/**
	 * Success opens the grid. A failed check that the user did not start shows the
	 * membership-expired message, and a failed user submit shows the returned title and message,
	 * with showError filling in defaults. A cancelled task arrives as a failure with a null title
	 * and message.
	 */
	public void validateLogin(final MazLoginHandler handler, final boolean byUser) {
		handler.setOnFinishListener(new MazLoginHandler.OnFinishListener() {
			@Override
			public void onFinished(boolean success, String title, String message) {
				if (success) {
					launchStore();
				} else if (!byUser) {
					showExpiredMessage(handler);
				} else {
					showError(handler, title, message);
				}
			}
		}).validate();
	}

	public void launchLoginUi(final MazLoginHandler handler) {
		final LinearLayout loginGroup = (LinearLayout) findViewById(R.id.loginLinearLayout);
		// A visible form is already bound, so it returns early; this is why showError hides the
		// form before calling here again.
		if (loginGroup.getVisibility() == View.VISIBLE)
			return;

		// Ensure the width does not exceed 400 pixels on large displays
		ViewGroup.LayoutParams layoutParams = loginGroup.getLayoutParams();
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// For example, a 1280x800 display gives a width of 400, and a 320x480 display gives 320,
		// the smaller side, because 480 is over 400.
		if (size.x > 400 || size.y > 400) {
			layoutParams.width = Math.min(Math.min(size.x, size.y), 400);
			loginGroup.setLayoutParams(layoutParams);
		}
		loginGroup.setVisibility(View.VISIBLE);
		// A submit disabled the form's children; showing the form enables them again.
		for (int i = 0; i < loginGroup.getChildCount(); i++) {
			View view = loginGroup.getChildAt(i);
			view.setEnabled(true);
			view.setFocusable(true);
			view.setFocusableInTouchMode(view instanceof EditText);
		}

		final EditText loginText = (EditText) loginGroup.findViewById(R.id.editTextUsername);
		final EditText passwordText = (EditText) loginGroup.findViewById(R.id.editTextPassword);
		// getUserInfo returns the subscriberdata object or null. getString throws when a key is
		// absent, so a missing user entry also skips the password.
		final JSONObject userInfo = handler.getUserInfo();
		if (userInfo != null) {
			try {
				String userValue = userInfo.getString("user");
				if (userValue != null) {
					loginText.setText(userValue);
				}
				String passwordValue = userInfo.getString("password");
				if (passwordValue != null) {
					passwordText.setText(passwordValue);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Button submitBtn = (Button) loginGroup.findViewById(R.id.buttonSubmit);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userValue = loginText.getText().toString();
				String passwordValue = passwordText.getText().toString();

				// Submitting needs at least one non-empty field; otherwise the click does nothing.
				// Disabling the children keeps further taps from starting a second check while
				// this one runs.
				if (userValue.length() > 0 || passwordValue.length() > 0) {
					for (int i = 0; i < loginGroup.getChildCount(); i++) {
						View view = loginGroup.getChildAt(i);
						view.setEnabled(false);
						view.setFocusable(false);
					}
					// The credentials go into the handler's login JSON before validation sends it.
					handler.setUserInfo(userValue, passwordValue);
					validateLogin(handler, true);
				}
			}
		});
	}

	/**
	 * Used when a check the user did not start fails.
	 */
	public void showExpiredMessage(MazLoginHandler handler) {
		final MagAppZineApp theApp = (MagAppZineApp) getApplicationContext();
		String title = theApp.getString(R.string.error_title_membership_expired);
		String message = theApp.getString(R.string.error_message_membership_expired);
		showError(handler, title, message);
	}

	public void showError(final MazLoginHandler handler, String title, String message) {
		final MagAppZineApp theApp = (MagAppZineApp) getApplicationContext();
		// A null or empty title or message is replaced by the login-failed strings.
		if (title == null || title.length() <= 0) {
			title = theApp.getString(R.string.error_title_login_failed);
		}
		if (message == null || message.length() <= 0) {
			message = theApp.getString(R.string.error_message_login_failed);
		}

		// The dialog cannot be cancelled, so OK is the only way out. OK hides the form and reshows
		// it through launchLoginUi, which enables the children again.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false).setTitle(title)
				.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						findViewById(R.id.loginLinearLayout).setVisibility(View.GONE);
						launchLoginUi(handler);
					}
				}).setIcon(android.R.drawable.ic_dialog_alert);

		builder.show();
	}

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs the empty-field check again after each edit of any field it is attached to.
			checkFieldsForEmptyValues();
		}
	};

	/**
	 * The submit button is enabled only when the username and password are both non-empty; the
	 * views are looked up by id on each call, so the login layout must be in the content view.
	 */
	void checkFieldsForEmptyValues() {
		LinearLayout loginGroup = (LinearLayout) findViewById(R.id.loginLinearLayout);
		final EditText loginText = (EditText) loginGroup.findViewById(R.id.editTextUsername);
		final EditText passwordText = (EditText) loginGroup.findViewById(R.id.editTextPassword);
		final Button submitBtn = (Button) loginGroup.findViewById(R.id.buttonSubmit);

		String userValue = loginText.getText().toString();
		String passwordValue = passwordText.getText().toString();

		if (userValue.equals("") || passwordValue.equals("")) {
			submitBtn.setEnabled(false);
		} else {
			submitBtn.setEnabled(true);
			submitBtn.setFocusableInTouchMode(false);
		}
	}
}
