package com.zalnolin.mazsdk;

/**
 * Turns the over-scroll that a refreshable view reports into the pull-to-refresh effect.
 */
final class PTROverscrollHelper {

    private PTROverscrollHelper() {
    }

    /**
     * A touch that pulls the refreshable view past its top starts a refresh, when the view's mode
     * allows pulling from the start and no refresh is running.
     */
    public static void overScrollBy(final PTRPullToRefreshBase<?> view, final int deltaX, final int scrollX,
                                    final int deltaY, final int scrollY, final boolean isTouchEvent) {
        // Starts a refresh only for a touch that pulls past the top, e.g. scrollY 0 and deltaY -12
        // gives -12 < 0. Over-scroll from a fling (isTouchEvent false) never refreshes.
        if (isTouchEvent && deltaY < 0 && (scrollY + deltaY) < 0
                && view.getMode().permitsPullFromStart() && !view.isRefreshing()) {
            view.setRefreshing();
        }
    }
}
