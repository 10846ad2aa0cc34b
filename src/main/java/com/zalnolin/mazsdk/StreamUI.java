package com.zalnolin.mazsdk;

import android.app.Activity;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

/**
 * Singleton class : the SDK's clipping UI on top of one host activity (the clip overlay and its
 * sharing arc). StreamSDK destroys it and builds a new one when the host activity changes.
 */
class StreamUI {

    private static StreamUI mInstance = null;
    private static final Object mLockObject = new Object();
    /** Held weakly so the UI does not keep a finished activity alive; may hold null. */
    private WeakReference<Activity> mWeakActivity = null;
    private IActivityResultHandler mActivityResultHandler = null;

    private StreamUI(Activity activity) {
        mWeakActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Returns the instance, creating it for the given activity when there is none. A null
     * activity is accepted (StreamSDK.createClip passes its argument before checking it).
     */
    public static StreamUI getInstance(Activity activity) {
        synchronized (mLockObject) {
            if (mInstance == null) {
                mInstance = new StreamUI(activity);
            }
        }
        return mInstance;
    }

    public static void destoryInstance() {
        synchronized (mLockObject) {
            mInstance = null;
        }
    }

    /**
     * Receives the host activity's touch events; true when the SDK consumed the event.
     */
    public boolean onDispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * The handler that gets the host activity's next result; null clears it.
     */
    public void setOnActivityResultHandler(IActivityResultHandler handler) {
        mActivityResultHandler = handler;
    }

    /**
     * Captures the clip and shows it with its sharing arc.
     *
     * @param pointerCoords top-left and bottom-right corners of the clip, or null
     */
    public void showMAZActivity(MotionEvent.PointerCoords[] pointerCoords, boolean animate) {
    }

    /** The host activity, or null. */
    Activity getActivity() {
        return (mWeakActivity != null) ? mWeakActivity.get() : null;
    }

    /**
     * A sharing option has ended (StreamUtils.markSharingCompletion): closes the clip and its arc
     * and shows the option's success message or the failure message when showMessage is set.
     */
    void markSharingCompletion(StreamArcOptionType optionType, boolean showMessage, boolean errorRaised) {
    }
}
