package com.zalnolin.mazsdk;

/**
 * Turns the over-scroll that a refreshable view reports into the pull-to-refresh effect.
 */
final class PTROverscrollHelper {

    private PTROverscrollHelper() {
    }

    public static void overScrollBy(final PTRPullToRefreshBase<?> view, final int deltaX, final int scrollX,
                                    final int deltaY, final int scrollY, final boolean isTouchEvent) {
    }
}
