/*
 * Scales a view about its own center with a slight overshoot. When the animation ends it gives the
 * view its final visibility, may store a true flag under a preference key, and may hide the view
 * and remove it from its parent three seconds later. The view is held only weakly, so each step
 * that touches it first checks that it still exists. The reference is dropped once the last step
 * has run. setPreferenceKey has to be called before the animation ends for the flag to be written.
 */
package com.zalnolin.mazsdk;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

import java.lang.ref.WeakReference;

abstract class BaseScaleAnimation extends ScaleAnimation {
    /**
     * Weak so that a running or pending animation does not keep a detached view alive. It is set
     * to null after the final step that needs the view.
     */
    private WeakReference<View> mViewWeakReference = null;
    private String  mPrefKey = null;

    public BaseScaleAnimation(final View view, final int startDelay,
                              final float fromXscale, final float toXscale, final float fromYscale, final float toYscale,
                              final boolean shouldHideLater, final int visibilityAtEnd, final long animationDuration) {
        // Both pivots are 0.5 relative to the view itself, so a scale from 0 to 1 grows outward
        // from the view's center.
        super(fromXscale, toXscale, fromYscale, toYscale, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

        commonInit(view, startDelay, shouldHideLater, visibilityAtEnd, animationDuration);
    }

    public void setPreferenceKey(String prefKey) {
        mPrefKey = prefKey;
    }

    private void commonInit(final View view, final int startDelay,
                            final boolean shouldHideLater, final int visibilityAtEnd, final long animationDuration) {
        mViewWeakReference = new WeakReference<View>(view);

        // A tension of 1.2 carries the scale slightly past the target value before it settles
        // back.
        setInterpolator(new OvershootInterpolator(1.2f));
        setDuration(animationDuration);
        // startDelay becomes the start offset, so the animation begins that many milliseconds
        // after it is started.
        setStartOffset(startDelay);

        setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                View view = mViewWeakReference.get();
                if (view != null) {
                    view.setVisibility(visibilityAtEnd);

                    // The flag is written only when a key was set, and commit stores it
                    // synchronously.
                    if (mPrefKey != null) {
                        SharedPreferences.Editor prefsEditor = StreamUtils.getInstance().getPrefsEditor();
                        prefsEditor.putBoolean(mPrefKey, true);
                        prefsEditor.commit();
                    }

                    if (shouldHideLater) {
                        // Detaches this finished animation from the view before the delayed
                        // removal is scheduled.
                        view.clearAnimation();
                        // After 3000 ms the view is hidden and removed from its parent, but only
                        // if it is still reachable. The reference is cleared either way.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                View view = mViewWeakReference.get();
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                    ViewParent viewParent = view.getParent();
                                    if ((viewParent != null) && (viewParent instanceof ViewGroup)) {
                                        ((ViewGroup) viewParent).removeView(view);
                                    }
                                }

                                mViewWeakReference = null;
                            }
                        }, 3000);
                    }
                }

                // Without a deferred hide nothing else needs the view, so the reference is dropped
                // now. With one, the delayed runnable clears it instead.
                if (!shouldHideLater) {
                    mViewWeakReference = null;
                }
            }
        });
    }
}
