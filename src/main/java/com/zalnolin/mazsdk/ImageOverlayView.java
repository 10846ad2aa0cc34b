/*
 * Shows one overlay image, drawn through an image matrix, that can be scaled, rotated and moved
 * over a frame. initParams picks a bitmap and fits it inside the frame bounds, rounds its corners,
 * and centers it on the frame. It must run with a usable bitmap before updateImage, because that
 * is where mFocus is first created. The matrix scales the image, rotates it about the scaled
 * image's center, then moves that center to mFocus. getTranslation and setTransformationParams
 * convert between mFocus and the scaled image's top-left corner, so that TransformationParams
 * values can be read and applied.
 */
package com.zalnolin.mazsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.util.List;

/**
 * A class for a view that represents a stream graphic image overlay
 */
class ImageOverlayView extends ImageView {
    private ImageLoader mImageLoader;
    private Bitmap mImageBitmap;

    private int mImageWidth;
    private int mImageHeight;
    private Matrix mMatrix;
    /**
     * Screen point where the scaled image's center is placed. It is created only in initParams
     * once a bitmap is set.
     */
    private PointF mFocus;
    private float mRotationDegrees = 0;
    private float mScaleFactor = 1.0f;
    /**
     * Extra factor that setTransformationParams multiplies into incoming scales. It is reset to 1
     * by resetData.
     */
    private float mAdditionalScaleToMultiply = 1.0f;

    /*
    ImageView is made of the following components
    1. View Layout - It is basically just a rectangle, which has, width, height, rotation, scale and pivot point.So, the rectangle, as is, is not like an image,
                     it is just a transparent rectangle with above properties.
    2. Image Content (Matrix) - The image drawn inside the rectangle of ImageView. The image content will be drawn using above properties namely - width, height, rotation, scale and pivot point of the View layout.
    */


    public ImageOverlayView(Context context) {
        super(context);
        mImageLoader = ImageLoader.getInstance();
        mMatrix = new Matrix();
    }

    public ImageOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageLoader = ImageLoader.getInstance();
        mMatrix = new Matrix();
    }

    public ImageOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mImageLoader = ImageLoader.getInstance();
        mMatrix = new Matrix();
    }


    public void initParams(Bitmap inBmp, Rect frameBounds, String imageUri, Point originalImageSize, float cornerRadius) {
        int maxWidth = frameBounds.width();
        int maxHeight = frameBounds.height();
        Bitmap copyBmp = inBmp;
        // With no bitmap given, the largest cached bitmap for the URI is used. A candidate wins
        // only if both its width and its height beat the current best: after 200x100, a 300x90
        // bitmap is skipped.
        if (inBmp == null) {//Try find a cached bitmap for given imageUri
            List<Bitmap> cachedBitmaps = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUri, mImageLoader.getMemoryCache());
            if (cachedBitmaps != null && cachedBitmaps.size() > 0) {
                maxWidth = maxHeight = 0;
                for (int i = 0; i < cachedBitmaps.size(); ++i) {
                    Bitmap currBmp = cachedBitmaps.get(i);
                    int currWidth = currBmp.getWidth();
                    int currHeight = currBmp.getHeight();
                    if (currWidth > maxWidth && currHeight > maxHeight) {
                        maxWidth = currWidth;
                        maxHeight = currHeight;
                        copyBmp = currBmp;
                    }
                }
            }
        }

        mRotationDegrees = 0;

        // With neither a given nor a cached bitmap, a placeholder is made at the frame size.
        if (copyBmp == null) {
            copyBmp = StreamUtils.getInstance().getStreamPlaceholderImage(maxWidth, maxHeight);
        } else {
            copyBmp = StreamUtils.getInstance().getBitmapCopy(copyBmp, false);
            // From here on maxWidth and maxHeight hold the chosen bitmap's own size.
            maxWidth = copyBmp.getWidth();
            maxHeight = copyBmp.getHeight();
        }

        //Release the old stored bitmap, if there was any.
        StreamUtils.getInstance().recycleBitmap(mImageBitmap);

        if (copyBmp == null) {
            mImageBitmap = null;
            setImageDrawable(null);
        } else {
            mAdditionalScaleToMultiply = StreamUtils.getInstance().scaleWidthHeight(new Point(maxWidth, maxHeight), originalImageSize, true);
            mImageWidth = maxWidth;
            mImageHeight = maxHeight;
            float boundsWidth = frameBounds.width();
            float bitmapWidth = mImageWidth;
            float boundsHeight = frameBounds.height();
            float bitmapHeight = mImageHeight;
            // Fits the bitmap inside the frame without distortion. A frame of 400x300 and a bitmap
            // of 800x400 give min(0.5, 0.75) = 0.5, so the image is drawn at 400x200.
            mScaleFactor = Math.min(boundsWidth / bitmapWidth, boundsHeight / bitmapHeight);

            // The radius is applied in bitmap pixels before scaling, so it is divided by the
            // scale. A radius of 10 at scale 0.5 becomes 20, which shows as 10 on screen.
            float newCornerRadius = cornerRadius / mScaleFactor;
            mImageBitmap = StreamUtils.getInstance().getRoundedCornerBitmap(copyBmp, newCornerRadius, newCornerRadius);

            if (mImageBitmap == null) {
                setImageDrawable(null);
            } else {
                setImageDrawable(new BitmapDrawable(getContext().getResources(), mImageBitmap));

                //Initial setting
                if (mFocus == null) {
                    mFocus = new PointF(0, 0);
                }
                // The center is truncated to whole pixels: left 10 and width 301 give 160.5, which
                // becomes 160.
                mFocus.x = (int) (frameBounds.left + frameBounds.width() / 2.0f);
                mFocus.y = (int) (frameBounds.top + frameBounds.height() / 2.0f);

                changeMatrix();

                //Bring to Front
                bringToFront();
            }
        }
    }

    private void transformMatrix() {
        // The pivot is the center of the scaled image before rotation.
        float pivotX = (mImageWidth * mScaleFactor) / 2.0f;
        float pivotY = (mImageHeight * mScaleFactor) / 2.0f;
        // The order of steps matters: scale first, then rotate about the scaled center, then shift
        // that center from (pivotX, pivotY) to mFocus.
        mMatrix.reset();
        mMatrix.postScale(mScaleFactor, mScaleFactor);
        mMatrix.postRotate(mRotationDegrees, pivotX, pivotY);
        mMatrix.postTranslate(mFocus.x - pivotX, mFocus.y - pivotY);
    }


    private void changeMatrix() {
        transformMatrix();
        setImageMatrix(mMatrix);
    }

    public void showSelectedBackground(boolean shouldShow) {
        if (shouldShow)
            this.setBackgroundDrawable(new ColorDrawable(0x7FFFFFFF));
        else
            this.setBackgroundDrawable(null);
    }

    /**
     * Scale multiplies and rotation and translation add onto the current values, so repeated
     * gesture deltas build up. Translation throws if mFocus was never created.
     */
    public void updateImage(boolean isScale, float scaleFactor, boolean isRotate, float rotateFactor, boolean isTranslate, PointF translateFactor) {
        if (isScale) mScaleFactor *= scaleFactor;
        // Subtracting means a positive rotateFactor turns the image the opposite way to Matrix's
        // positive degrees.
        if (isRotate) mRotationDegrees -= rotateFactor;//Assuming that the rotation center is Pivot (which is the center).
        if (isTranslate) {
            mFocus.x += translateFactor.x;
            mFocus.y += translateFactor.y;
        }
        changeMatrix();
    }

    public Bitmap getImageBitmap() {
        return mImageBitmap;
    }


    public PointF getImageFinalSize() {
        // Scaled size with rotation ignored.
        return new PointF((mImageWidth * mScaleFactor), (mImageHeight * mScaleFactor));
    }

    public float getScalingFactor() {
        return mScaleFactor;
    }

    public float getRotationAngle() {
        return mRotationDegrees;
    }

    /**
     * Top-left corner of the scaled, unrotated image, worked out back from the center point.
     */
    public Point getTranslation() {
        float pivotX = (mImageWidth * mScaleFactor) / 2.0f;
        float pivotY = (mImageHeight * mScaleFactor) / 2.0f;

        return new Point((int) (mFocus.x - pivotX), (int) (mFocus.y - pivotY));
    }


    /**
     * Clears the image, background and matrix, but keeps mImageBitmap, scale, rotation and focus.
     */
    public void resetData(boolean changeFocus) {
        mAdditionalScaleToMultiply = 1.0f;
        setImageDrawable(null);
        this.setBackgroundDrawable(null);
        mMatrix.reset();
        setImageMatrix(mMatrix);

        if (changeFocus) {
            //Bring List to Front, so that user can interact with the list objects.
            StreamActivity streamActivity = (StreamActivity) getContext();
            View streamListContainerView = streamActivity.getStreamListContainerView();
            streamListContainerView.bringToFront();
        }
    }


    /**
     * Reverses getTranslation: the given top-left plus half the scaled size becomes the new
     * center. Incoming params are ignored until a bitmap is set.
     */
    public void setTransformationParams(TransformationParams params) {
        if (mImageBitmap != null) {
            // With a params scale of 2 and an extra factor of 0.5, mScaleFactor becomes 1.
            mScaleFactor = params.mScaleFactor * mAdditionalScaleToMultiply;
            mRotationDegrees = params.mRotationFactor;

            float pivotX = (mImageWidth * mScaleFactor) / 2.0f;
            float pivotY = (mImageHeight * mScaleFactor) / 2.0f;

            mFocus.x = (int) (params.mTranslationX + pivotX);
            mFocus.y = (int) (params.mTranslationY + pivotY);

            changeMatrix();
        }
    }
}
