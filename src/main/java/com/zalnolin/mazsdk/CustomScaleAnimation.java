/*
 * Fixes BaseScaleAnimation's remaining arguments (the 0.01 to 1.0 pairs, View.VISIBLE and 300), so
 * callers supply only the view, the start offset and the hide flag.
 */
package com.zalnolin.mazsdk;

import android.view.View;

class CustomScaleAnimation extends BaseScaleAnimation {

    public CustomScaleAnimation(View targetView, int startOffset,
                                boolean hideAfterItsDone) {
        super(targetView, startOffset, 0.01f, 1.0f, 0.01f, 1.0f,
                hideAfterItsDone, View.VISIBLE,
                300L);
    }
}
