/*
 * Holds fixed integer sizes for the stream buttons, the share image and the help bubbles. The
 * values carry no unit here, so any conversion happens where they are read.
 */
package com.zalnolin.mazsdk;

final class DimenConstants {

    public static final int STREAM_PLACEHOLDER_IMAGE = 44;
    public static final int STREAM_SHARE_TEXT_IMG_CORNER_RADIUS = 7;
    public static final int STREAM_BUTTON_IMG_WIDTH = 56;
    public static final int STREAM_BUTTON_CNTR_ITEMS_GAP = 4;

    /**
     * Shares the value 300 with HELP_BUBBLE_STREAM_TYPE_WIDTH, but the two constants can change
     * independently.
     */
    public static final int ALERT_WIDTH = 300;
    public static final int HELP_BUBBLE_HORIZONTAL_PAD = 15;
    public static final int HELP_BUBBLE_VERTICAL_PAD = 10;
    public static final int HELP_BUBBLE_GAP_WRT_VIEW = 7;
    public static final int HELP_BUBBLE_ARROW_SIDE_PAD = 20;
    public static final int HELP_BUBBLE_BRAND_MAX_HEIGHT = 73;
    public static final int HELP_BUBBLE_STREAM_TYPE_WIDTH = 300;
    public static final int HELP_BUBBLE_BRAND_USER_MAX_HEIGHT = 62;
}
