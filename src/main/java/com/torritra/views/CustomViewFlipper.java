/*
 * Draws a row of page-indicator circles over a ViewFlipper's children, one per child, and marks
 * the displayed child's circle with a grey inner dot. The paints are configured in the attribute
 * constructor. Indicators are skipped when there is at most one child.
 */
package com.torritra.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

public class CustomViewFlipper extends ViewFlipper {
	Paint mPaint = new Paint();
	Paint mInnerFillPaint = new Paint();
	Paint mPaintStroked = new Paint();
	float mRadius = 10;
	float mStrokeWidth = 1;
	float mInnerRadius = 4;
	float mMargin = 2;

	public CustomViewFlipper(Context context, AttributeSet attrs) {		
		super(context, attrs);

		mPaintStroked = new Paint();
		// Outline colour; the red shadow layer below only shows where the canvas supports paint
		// shadows.
		mPaintStroked.setARGB(210, 96, 96, 96);  
		mPaintStroked.setStyle(Paint.Style.STROKE);  
		mPaintStroked.setStrokeWidth(mStrokeWidth);  
		mPaintStroked.setAntiAlias(true);
		mPaintStroked.setShadowLayer(10, 2, 2, 0xffff0000);

		mPaint = new Paint();
		mPaint.setColor(0xffffffff);
		mPaint.setAntiAlias(true);
		
		mInnerFillPaint = new Paint();
		mInnerFillPaint.setColor(0xff888888);
		mInnerFillPaint.setAntiAlias(true);		
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first so the indicator lands on top of them.
		super.dispatchDraw(canvas);

		if (getChildCount() > 1) {
			int width = getWidth();
			
			// Draw pills
			float x = width / 2 - ((mRadius + mMargin) * 2 * getChildCount()) / 2;
			// Centres sit 28 px above the bottom edge.
			float y = getHeight() - 28;
	
			canvas.save();
			
			for (int i = 0; i < getChildCount(); i++) {
				// The current child gets the same white fill and outline as the others, plus a 4
				// px grey dot.
				if (i == getDisplayedChild()) {
					canvas.drawCircle(x, y, mRadius, mPaint);
					canvas.drawCircle(x, y, mRadius, mPaintStroked);
					canvas.drawCircle(x, y, mInnerRadius, mInnerFillPaint);
				}
				else {
					canvas.drawCircle(x, y, mRadius, mPaint);
					canvas.drawCircle(x, y, mRadius, mPaintStroked);			
				}
				
				x += (mRadius + mMargin) * 2;
			}
			
			canvas.restore();
		}
	}
}
