package com.zalnolin.mazsdk;

import android.app.Activity;
import android.view.View;

/**
 * The stream view: the brand's clips and the user's own clips in a StreamListView, with the
 * selected clip shown over the list.
 */
public class StreamActivity extends Activity {

    /**
     * The view that holds the clip lists.
     */
    public View getStreamListContainerView() {
        return null;
    }

    /**
     * True while a clip is selected and shown over the list; the list then ignores touches.
     */
    public boolean isSelectedModeOn() {
        return false;
    }
}
