package com.zalnolin.mazsdk;

import android.view.View;

class ReverseScaleAnimation extends BaseScaleAnimation {

    public static final long kAnimationDuration = 100;

    /**
     *  Scales the view down from full size to zero.
     *  @param uiFeedBox - The view to animate.
     *  @param startDelay - It is duration of delayed start for this particular animation.
     */
    public ReverseScaleAnimation(View uiFeedBox, int startDelay) {
        // Scales both axes from 1 to 0 over 100 ms after startDelay. The false and View.GONE arguments are
        // passed through to BaseScaleAnimation.
        super(uiFeedBox, startDelay, 1f, 0f, 1f, 0f, false, View.GONE, kAnimationDuration);
    }
}
