/*
 * Adds one callback to GestureDetector's gesture listener for a two-finger tap, receiving the
 * event and each pointer's coordinates.
 */
package com.zalnolin.mazsdk;

import android.view.GestureDetector;
import android.view.MotionEvent;

interface DoubleFingerTapListener extends GestureDetector.OnGestureListener {
	abstract void onDoubleFingerTap(MotionEvent event, MotionEvent.PointerCoords [] pointers);
}
