/*
 * Builds a text help bubble whose background has an arrow on one side or corner, chosen by
 * HelpBubbleType, and places it with margins inside a parent of known size. The constructor picks
 * the arrow drawable and pads that side more widely, then leaves the view invisible. applyMargins
 * measures the bubble and works out all four margins so that it stays at its natural size. It acts
 * only after the view has margin layout params from its parent.
 */
package com.zalnolin.mazsdk;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class HelpBubbleView extends TextView {
    private HelpBubbleType mHelpBubbleType;


    public HelpBubbleView(Context context, String title, HelpBubbleType helpBubbleType) {
        super(context);
        mHelpBubbleType = helpBubbleType;

        String drawableKey = null;
        // Three padding sizes are converted from dp to pixels: horizontal, vertical, and the wider
        // one for a side that carries an arrow.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DimenConstants.HELP_BUBBLE_HORIZONTAL_PAD, getResources().getDisplayMetrics());
        int paddingTB = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DimenConstants.HELP_BUBBLE_VERTICAL_PAD, getResources().getDisplayMetrics());
        int paddingArrow = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DimenConstants.HELP_BUBBLE_ARROW_SIDE_PAD, getResources().getDisplayMetrics());
        int pTOP = paddingTB;
        int pBOT = paddingTB;
        int pLEFT = padding;
        int pRIGHT = padding;
        // Each side named by the type gets paddingArrow in place of its normal padding. For
        // example, BOTTOM_LEFT widens the left and bottom padding and keeps the normal top and
        // right. A null type throws here.
        switch (mHelpBubbleType) {
            case LEFT:
                pLEFT = paddingArrow;
                drawableKey = "mazsdk_bubble_arrow_left";
                break;
            case RIGHT:
                pRIGHT = paddingArrow;
                drawableKey = "mazsdk_bubble_arrow_right";
                break;
            case TOP:
                pTOP = paddingArrow;
                drawableKey = "mazsdk_bubble_arrow_top";
                break;
            case TOP_LEFT:
                pLEFT = paddingArrow;
                pTOP = paddingArrow;
                drawableKey = "mazsdk_bubble_arrow_top_left";
                break;
            case TOP_RIGHT:
                pTOP = paddingArrow;
                pRIGHT = paddingArrow;
                drawableKey = "mazsdk_bubble_arrow_top_right";
                break;
            case BOTTOM_LEFT:
                pLEFT = paddingArrow;
                pBOT = paddingArrow;
                drawableKey = "mazsdk_bubble_arrow_bottom_left";
                break;
            case BOTTOM_RIGHT:
                pRIGHT = paddingArrow;
                pBOT = paddingArrow;
                drawableKey = "mazsdk_bubble_arrow_bottom_right";
                break;
            case BOTTOM:
                pBOT = paddingArrow;
                drawableKey = "mazsdk_bubble_arrow_bottom";
                break;
        }

        if (drawableKey != null) {
            setBackgroundDrawable(StreamUtils.getInstance().getDrawableFromKey(drawableKey));
        }
        this.setPadding(pLEFT, pTOP, pRIGHT, pBOT);

        this.setTextColor(0xFF404040);
        this.setGravity(Gravity.LEFT);
        this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        this.setText(title);

        // The bubble starts hidden, so it has to be made visible elsewhere once it is placed.
        this.setVisibility(View.INVISIBLE);
    }

    /**
     * xPos and yPos are the distances from the parent edges that the arrow sides face. maxWidth
     * and maxHeight are the parent's size, and the opposite margins are set so that margins plus
     * bubble size fill it.
     */
    public void applyMargins(int xPos, int yPos, int maxWidth, int maxHeight) {
        ViewGroup.LayoutParams params = this.getLayoutParams();
        // Without margin params, for example before the view is added to a parent, nothing is
        // changed.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            // A spec of 0 means unspecified, so the bubble reports its natural size even before
            // layout.
            this.measure(0, 0);
            int bubbleViewH = this.getMeasuredHeight();
            int bubbleViewW = this.getMeasuredWidth();
            int marginTop = yPos;
            int marginRight = xPos;
            int marginBottom = yPos;
            int marginLeft = xPos;

            switch (mHelpBubbleType) {
                // LEFT and RIGHT keep all four margins as initialized: xPos on left and right,
                // yPos on top and bottom.
                case LEFT:
                    break;
                case RIGHT:
                    break;
                case TOP:
                    // TOP centers the bubble on xPos. With xPos 200, width 300 and maxWidth 1000,
                    // marginLeft is 50 and marginRight is 650. With yPos 400, height 100 and
                    // maxHeight 1600, marginBottom is 1100.
                    marginBottom = maxHeight - marginTop - bubbleViewH;
                    marginLeft = xPos - bubbleViewW / 2;
                    marginRight = maxWidth - marginLeft - bubbleViewW;
                    break;
                case TOP_LEFT:
                    marginBottom = maxHeight - marginTop - bubbleViewH;
                    marginRight = maxWidth - marginLeft - bubbleViewW;
                    break;
                case TOP_RIGHT:
                    marginBottom = maxHeight - marginTop - bubbleViewH;
                    // For right-side types, xPos is the distance from the right edge and the left
                    // margin takes the rest.
                    marginLeft = maxWidth - marginRight - bubbleViewW;
                    break;
                case BOTTOM_LEFT:
                    // For bottom types, yPos is the distance from the bottom edge and the top
                    // margin takes the rest of maxHeight.
                    marginTop = maxHeight - marginBottom - bubbleViewH;
                    marginRight = maxWidth - marginLeft - bubbleViewW;
                    break;
                case BOTTOM_RIGHT:
                    marginTop = maxHeight - marginBottom - bubbleViewH;
                    marginLeft = maxWidth - marginRight - bubbleViewW;
                    break;
                case BOTTOM:
                    marginTop = maxHeight - marginBottom - bubbleViewH;
                    marginLeft = xPos - bubbleViewW / 2;
                    marginRight = maxWidth - marginLeft - bubbleViewW;
                    break;
            }
            ((ViewGroup.MarginLayoutParams) params).setMargins(marginLeft, marginTop, marginRight, marginBottom);
        }
    }

    public enum HelpBubbleType {
        BOTTOM,
        BOTTOM_RIGHT,
        BOTTOM_LEFT,
        LEFT,
        TOP,
        TOP_LEFT,
        TOP_RIGHT,
        RIGHT
    }
}
