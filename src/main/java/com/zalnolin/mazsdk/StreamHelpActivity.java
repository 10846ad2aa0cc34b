/*
 * Shows a three-step gesture tutorial in a full-screen window, where each step is a tagged screen
 * inside one layout found by tag on the decor view. onCreate shows step 1, and each finger release
 * in onTouchEvent moves the step counter from 1 to 2 to 3. Each show method first hides the
 * earlier steps and stops their animations, then starts its own looping hand, dot and text
 * animations. A release on step 3 stops its animations and finishes the activity.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Activity class for a help-screen shown to the users
 *
 */
public class StreamHelpActivity extends Activity {
	
	/**
	 * Hand travel for step 2 in pixels. The starting 30 is replaced in showHelpLayout2 by 30dp
	 * converted for the display, so a density of 2.0 gives 60. Being static, the converted value
	 * stays across instances of the activity.
	 */
	private static int mAnimationDistance = 30;
	
	//variable to keep track of which help screen is visible
	private int mHelpScreenVisible = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the window rejects feature requests once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout is resolved from a string key, and its parts are reached later by view tags
		// rather than ids, so the three screen tags must be present in it.
		setContentView(StreamUtils.getInstance().getLayoutFromKey("mazsdk_streamhelproot"));
		//set the background of the whole window
		getWindow().setBackgroundDrawable(new ColorDrawable(0xFFE0E0E0));
		showHelpLayout1();
	}

	/**
	 * Step 1 is only shown from onCreate, so instead of calling the stop methods it hides screens
	 * 2 and 3 directly.
	 */
	private void showHelpLayout1(){
		//update the current help screen visibility marker 
		mHelpScreenVisible = 1;
		View rootView = getWindow().getDecorView();

		//show this screen layout and hide the others
		(rootView.findViewWithTag("mazsdk_help_screen1")).setVisibility(View.VISIBLE);
		(rootView.findViewWithTag("mazsdk_help_screen2")).setVisibility(View.INVISIBLE);
		(rootView.findViewWithTag("mazsdk_help_screen3")).setVisibility(View.INVISIBLE);
		
		// Each show method sizes the window to fill the screen and clears the dimming, then
		// requests a new layout so the change takes effect.
		Window window = getWindow();
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		//remove the dimming behind the window
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.getDecorView().requestLayout();

		View textView = rootView.findViewWithTag("mazsdk_streamhelp_gesturetextview1");
		// The gesture text is optional here, and a layout without that tag simply gets no text
		// animation.
		if(textView != null){
			CustomScaleAnimation anim1 = new CustomScaleAnimation(textView, 600, false);
			textView.startAnimation(anim1);
		}		
	}
	
	/**
	 * Called by the later show methods before they reveal their own screen, so step 1's text
	 * animation stops and its screen is hidden.
	 */
	private void stopHelpLayout1(){
		View rootView = getWindow().getDecorView();
		
		View textView1 = rootView.findViewWithTag("mazsdk_streamhelp_gesturetextview1");
		if(textView1 != null)
			textView1.clearAnimation();
		
		//hide this screen
		View screenView = rootView.findViewWithTag("mazsdk_help_screen1");
		if(screenView != null)
			screenView.setVisibility(View.INVISIBLE);
	}

	
	private void showHelpLayout2(){
		
		//update the current help screen visibility marker 
		mHelpScreenVisible = 2;
		Window window = getWindow();
		View rootView = window.getDecorView();
		// Stopping both other steps keeps one screen in view. stopHelpLayout3 does not hide screen
		// 3, which already went invisible in showHelpLayout1.
		stopHelpLayout1();
		stopHelpLayout3();
		//show this screen layout
		(rootView.findViewWithTag("mazsdk_help_screen2")).setVisibility(View.VISIBLE);

		View centerView = rootView.findViewWithTag("mazsdk_streamhelp_centerview2");

		//remove the dimming behind the window
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Converted on each show so the hand travel follows the current display density.
		mAnimationDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

		window.getDecorView().requestLayout();

		//set animation for the hand used in touch event 
		View touchView = rootView.findViewWithTag("mazsdk_streamhelp_handview2");
		// Moves the hand diagonally right and down by the same distance over 800 ms, and REVERSE
		// mode plays it back. It loops until stopHelpLayout2 or onStop clears it.
		TranslateAnimation animation = new TranslateAnimation(0.0f, mAnimationDistance, 0.0f, mAnimationDistance);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(800);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setStartTime(1000);
		touchView.startAnimation(animation);

		//get the views which would showcase the intercepted touch event
		View dotView1 = rootView.findViewWithTag("mazsdk_streamhelp_topdot2");
		View dotView2 = rootView.findViewWithTag("mazsdk_streamhelp_bottomdot2");
		// Unlike the text views, the center, hand and dot views have no null checks here, so their
		// tags are required.
		centerView.setVisibility(View.VISIBLE);
		touchView.setVisibility(View.VISIBLE);
		dotView1.setVisibility(View.VISIBLE);
		dotView2.setVisibility(View.VISIBLE);
		rootView.requestLayout();
		View textView = rootView.findViewWithTag("mazsdk_streamhelp_gesturetextview2");
		if(textView != null){
			CustomScaleAnimation anim1 = new CustomScaleAnimation(textView, 600, false);
			textView.startAnimation(anim1);
		}
		View showTapTV = rootView.findViewWithTag("mazsdk_streamhelp_scissortext2");
		if(showTapTV != null){
			CustomScaleAnimation anim1 = new CustomScaleAnimation(showTapTV, 1500, false);
			showTapTV.startAnimation(anim1);
		}
	}

	/**
	 * Stops step 2's hand and text animations and hides its screen. The dots only had their
	 * visibility set, so they have no animation to clear.
	 */
	private void stopHelpLayout2(){
		//stop the hand gesture animation
		View rootView = getWindow().getDecorView();
		View touchView = rootView.findViewWithTag("mazsdk_streamhelp_handview2");
		if(touchView != null)
			touchView.clearAnimation();
		View textView1 = rootView.findViewWithTag("mazsdk_streamhelp_gesturetextview2");
		if(textView1 != null)
			textView1.clearAnimation();

		View showTapTV = rootView.findViewWithTag("mazsdk_streamhelp_scissortext2");
		if(showTapTV != null)
			showTapTV.clearAnimation();

		//hide this screen
		View screenView = rootView.findViewWithTag("mazsdk_help_screen2");
		if(screenView != null)
			screenView.setVisibility(View.INVISIBLE);
	}
	
	private void showHelpLayout3(){
		//update the current help screen visibility marker 
		mHelpScreenVisible = 3;
		Window window = getWindow();
		View rootView = window.getDecorView();
		stopHelpLayout1();
		stopHelpLayout2();
		//show this screen layout
		(rootView.findViewWithTag("mazsdk_help_screen3")).setVisibility(View.VISIBLE);		
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Swipe length is 110dp in pixels, so a density of 3.0 gives 330. The negative Y delta
		// below moves the views upwards.
		final int upMovementDist = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
		window.getDecorView().requestLayout();
		
		//show animation of the hand gesture which should be to swipe upwards
		View touchView = rootView.findViewWithTag("mazsdk_streamhelp_handview3");
		TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -upMovementDist);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(1000);
		// No repeat mode is set, so each 1 s swipe restarts from the bottom instead of reversing,
		// which shows as repeated upward swipes.
		animation.setRepeatCount(Animation.INFINITE);
		animation.setStartTime(1000);
		touchView.startAnimation(animation);

		//get the views which would showcase the intercepted touch event
		//these dots move along with the hand
		View dotView1 = rootView.findViewWithTag("mazsdk_streamhelp_leftdot3");
		View dotView2 = rootView.findViewWithTag("mazsdk_streamhelp_rightdot3");
		// Each dot gets its own animation object with the same settings, so both travel in step
		// with the hand.
		if(dotView1 != null){
			TranslateAnimation leftDotAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -upMovementDist);
			leftDotAnimation.setInterpolator(new DecelerateInterpolator());
			leftDotAnimation.setDuration(1000);
			leftDotAnimation.setRepeatCount(Animation.INFINITE);
			leftDotAnimation.setStartTime(1000);
			dotView1.startAnimation(leftDotAnimation);
		}
		if(dotView2 != null){
			TranslateAnimation rightDotAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -upMovementDist);
			rightDotAnimation.setInterpolator(new DecelerateInterpolator());
			rightDotAnimation.setDuration(1000);
			rightDotAnimation.setRepeatCount(Animation.INFINITE);
			rightDotAnimation.setStartTime(1000);
			dotView2.startAnimation(rightDotAnimation);
		}

		View centerView = rootView.findViewWithTag("mazsdk_streamhelp_centerview3");
		centerView.setVisibility(View.VISIBLE);
		rootView.requestLayout();
		View textView = rootView.findViewWithTag("mazsdk_streamhelp_gesturetextview3");
		if(textView != null){
			CustomScaleAnimation anim1 = new CustomScaleAnimation(textView, 600, false);
			textView.startAnimation(anim1);
		}
		View showTapTV = rootView.findViewWithTag("mazsdk_streamhelp_scissortext3");
		if(showTapTV != null){
			CustomScaleAnimation anim1 = new CustomScaleAnimation(showTapTV, 1500, false);
			showTapTV.startAnimation(anim1);
		}			
	}
	/**
	 * Unlike the other stop methods, this one leaves screen 3 visible. It only runs just before
	 * step 2 is shown or the activity finishes.
	 */
	private void stopHelpLayout3(){
		//stop the hand gesture animation
		View rootView = getWindow().getDecorView();
		View touchView = rootView.findViewWithTag("mazsdk_streamhelp_handview3");
		if(touchView != null)
			touchView.clearAnimation();
		
		//stop the animation of dots on the side of the hand in swipe gesture
		View dotView1 = rootView.findViewWithTag("mazsdk_streamhelp_leftdot3");
		View dotView2 = rootView.findViewWithTag("mazsdk_streamhelp_rightdot3");
		if(dotView1 != null)
			dotView1.clearAnimation();
		if(dotView2 != null)
			dotView2.clearAnimation();
	
		View textView1 = rootView.findViewWithTag("mazsdk_streamhelp_gesturetextview3");
		if(textView1 != null)
			textView1.clearAnimation();

		View showTapTV = rootView.findViewWithTag("mazsdk_streamhelp_scissortext3");
		if(showTapTV != null)
			showTapTV.clearAnimation();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Only ACTION_UP moves to the next step, so each tap or swipe advances once it is
		// released. At the starting value of -1 the touch changes nothing, and every event is
		// reported as handled.
		int actionMasked = event.getActionMasked();
		if(actionMasked == MotionEvent.ACTION_UP){	
			if(mHelpScreenVisible == 1){
				showHelpLayout2();
			}else if(mHelpScreenVisible == 2){
				showHelpLayout3();
			}else if(mHelpScreenVisible == 3){
				// Clears step 3's looping animations before the help closes.
				stopHelpLayout3();
				finish();
			}
		}
		return true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		View rootView = getWindow().getDecorView();
		// Only step 2's animations are cleared here. The hand tag is used without a null check, so
		// it must exist in the layout.
		View touchView = rootView.findViewWithTag("mazsdk_streamhelp_handview2");
		touchView.clearAnimation();
		View textView1 = rootView.findViewWithTag("mazsdk_streamhelp_gesturetextview2");
		if(textView1 != null)
			textView1.clearAnimation();
		
		View showTapTV = rootView.findViewWithTag("mazsdk_streamhelp_scissortext2");
		if(showTapTV != null)
			showTapTV.clearAnimation();
	}	
}
