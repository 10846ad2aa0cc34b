package com.zalnolin.mazsdk;

/**
 * One step of a clip image animation: scale, rotation and translation, interpolated by
 * ImageAnimTypeEvaluator and applied by ImageOverlayView.
 */
class TransformationParams {
    /**
     * Fields left unset stay 0f, so a step without a scale factor scales to zero.
     */
    public float mScaleFactor;
    public float mRotationFactor;
    public float mTranslationX;
    public float mTranslationY;
}
