package com.zalnolin.mazsdk;

import android.animation.TypeEvaluator;

/**
 * A TypeEvaluator class used for interpolating the intermediate transformation parameters for the image animation.
 */
class ImageAnimTypeEvaluator implements TypeEvaluator<TransformationParams> {

    /**
     * Gets a linearly interpolated float value between start and end.
     */
    private float getEvaluatedValue(float fraction, float start, float end) {
        // Not clamped: a fraction outside 0 to 1, as overshooting interpolators produce,
        // extrapolates past the end values.
        return start + (fraction * (end - start));
    }

    @Override
    public TransformationParams evaluate(float fraction, TransformationParams startValue, TransformationParams endValue) {
        // A new object is returned for each frame, so the start and end values are never changed.
        TransformationParams res = new TransformationParams();
        res.mScaleFactor = getEvaluatedValue(fraction, startValue.mScaleFactor, endValue.mScaleFactor);
        res.mRotationFactor = getEvaluatedValue(fraction, startValue.mRotationFactor, endValue.mRotationFactor);
        res.mTranslationX = getEvaluatedValue(fraction, startValue.mTranslationX, endValue.mTranslationX);
        res.mTranslationY = getEvaluatedValue(fraction, startValue.mTranslationY, endValue.mTranslationY);
        return res;
    }
}
