/*
 * Inflates two of the app's layouts in a plain activity and checks that each Custom* view ends up
 * with the asset Roboto typeface its layout asks for. The issue title and the submit button use
 * the medium weight, and the cover date uses the light weight.
 */
package com.torritra.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;

import com.torritra.jiujitsu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A Custom* text view inflated from a layout ends with the asset font its fontFamily names. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	@Test
	public void inflatedTextViewGetsAssetFont() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Inflating with a null root attaches the view to no parent, so the font can come only
		// from each view's own XML attributes.
		View issue = activity.getLayoutInflater().inflate(R.layout.issue_view, null);
		CustomTextView title = (CustomTextView) issue.findViewById(R.id.issue_title);
		CustomTextView date = (CustomTextView) issue.findViewById(R.id.issue_cover_date);
		assertEquals(Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf"), title.getTypeface());
		assertEquals(Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Light.ttf"), date.getTypeface());
		View login = activity.getLayoutInflater().inflate(R.layout.activity_mag_app_zine, null);
		CustomButton submit = (CustomButton) login.findViewById(R.id.buttonSubmit);
		assertEquals(Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf"), submit.getTypeface());
	}
}
