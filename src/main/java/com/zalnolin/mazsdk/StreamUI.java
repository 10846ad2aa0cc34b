package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class : the SDK's clipping UI on top of one host activity (the clip overlay and its
 * sharing arc). StreamSDK destroys it and builds a new one when the host activity changes.
 */
class StreamUI implements DoubleFingerTapListener {

    private static final String LOG_TAG = "StreamUI";
    /** Tags of the clip overlay (added to the host's decor view), its clip image and its arc. */
    static final String CLIP_OVERLAY_TAG = "mazsdk_clip_overlay";
    static final String CLIP_IMAGE_TAG = "mazsdk_clip_image";
    static final String CLIP_ARC_TAG = "mazsdk_clip_arc";
    /** Longest time between the second finger going down and a finger lifting, for a tap. */
    private static final long TWO_FINGER_TAP_TIMEOUT_MS = 400;
    /**
     * Scaled by the display density: 48 dp at density 3.0 gives 144 px.
     */
    private static final int ARC_BUTTON_SIZE_DP = 48;
    private static final long ARC_ANIMATION_DURATION_MS = 250;

    /**
     * Only creation and clearing are guarded by mLockObject.
     */
    private static StreamUI mInstance = null;
    private static final Object mLockObject = new Object();
    /** Held weakly so the UI does not keep a finished activity alive; may hold null. */
    private WeakReference<Activity> mWeakActivity = null;
    private IActivityResultHandler mActivityResultHandler = null;

    /** The corners of the two fingers while a two-finger tap may be going on, else null. */
    private MotionEvent.PointerCoords[] mTapCoords = null;
    private long mTapStartTime = 0;

    private View mClipOverlay = null;
    /** The shown clip: its files, rect and source data; each option gets its own copy. */
    private File mClipFile = null;
    private File mRoundedClipFile = null;
    private Rect mClipRect = null;
    private ClipMetaDataProvider.StreamClipData mStreamClipData = null;
    /** The dialog-based option that is sharing now; closed with the clip on completion. */
    private CommonDialogWrapper mActiveDialogWrapper = null;
    /**
     * Posts run on the main thread, where views may be touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private StreamUI(Activity activity) {
        mWeakActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Returns the instance, creating it for the given activity when there is none. A null
     * activity is accepted (StreamSDK.createClip passes its argument before checking it).
     */
    public static StreamUI getInstance(Activity activity) {
        // The activity matters only on the first call; later calls return the instance bound to
        // its first activity until destoryInstance.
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

    /** The host activity, or null. */
    Activity getActivity() {
        return (mWeakActivity != null) ? mWeakActivity.get() : null;
    }

    /**
     * Receives the host activity's touch events; true when the SDK consumed the event. A tap of
     * two fingers (both down, neither moved, one lifted soon after) calls onDoubleFingerTap and
     * takes that lifting event; the other events still reach the host.
     */
    public boolean onDispatchTouchEvent(MotionEvent ev) {
        // While a clip is shown no tap is tracked and every event goes to the host.
        if (ev == null || mClipOverlay != null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a tap; a third finger ends it.
                if (ev.getPointerCount() == 2) {
                    mTapCoords = new MotionEvent.PointerCoords[2];
                    for (int i = 0; i < 2; i++) {
                        mTapCoords[i] = new MotionEvent.PointerCoords();
                        ev.getPointerCoords(i, mTapCoords[i]);
                    }
                    mTapStartTime = ev.getEventTime();
                } else {
                    mTapCoords = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTapCoords != null && hasMoved(ev)) {
                    mTapCoords = null;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // ACTION_POINTER_UP still counts the lifting finger, so 2 means one of two fingers
                // is lifting. With the second finger down at 1000 ms, a lift at 1350 ms is a tap
                // and one at 1450 ms is not.
                if (mTapCoords != null && ev.getPointerCount() == 2
                        && ev.getEventTime() - mTapStartTime <= TWO_FINGER_TAP_TIMEOUT_MS && !hasMoved(ev)) {
                    onDoubleFingerTap(ev, mTapCoords);
                    mTapCoords = null;
                    // Only this lifting event is taken; the downs before it already reached the
                    // host.
                    return true;
                }
                mTapCoords = null;
                break;
            // A new gesture, the last finger lifting or a cancel ends any tap.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTapCoords = null;
                break;
            default:
                break;
        }
        return false;
    }

    private boolean hasMoved(MotionEvent ev) {
        Activity activity = getActivity();
        // Without an activity the slop falls back to 16 px.
        int slop = (activity != null) ? ViewConfiguration.get(activity).getScaledTouchSlop() : 16;
        // Pointers are matched by index with the coordinates saved at the second finger's down.
        for (int i = 0; i < Math.min(2, ev.getPointerCount()); i++) {
            if (Math.abs(ev.getX(i) - mTapCoords[i].x) > slop || Math.abs(ev.getY(i) - mTapCoords[i].y) > slop) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clips the rect between the two fingers, once the host has handled the event.
     */
    @Override
    public void onDoubleFingerTap(MotionEvent event, MotionEvent.PointerCoords[] pointers) {
        final MotionEvent.PointerCoords[] corners = new MotionEvent.PointerCoords[2];
        corners[0] = new MotionEvent.PointerCoords();
        // The corners are ordered whichever finger came first: fingers at (300,100) and (100,400)
        // give (100,100) and (300,400).
        corners[0].x = Math.min(pointers[0].x, pointers[1].x);
        corners[0].y = Math.min(pointers[0].y, pointers[1].y);
        corners[1] = new MotionEvent.PointerCoords();
        corners[1].x = Math.max(pointers[0].x, pointers[1].x);
        corners[1].y = Math.max(pointers[0].y, pointers[1].y);
        // Posted, so the clip is taken after the current dispatch, once the host has handled the
        // event.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showMAZActivity(corners, true);
            }
        });
    }

    /**
     * The gesture callbacks are not used; each leaves the event to the host.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * The handler that gets the host activity's next result; null clears it.
     */
    public void setOnActivityResultHandler(IActivityResultHandler handler) {
        mActivityResultHandler = handler;
    }

    /**
     * A result of the host activity (StreamSDK.onActivityResult), handed to the handler set with
     * setOnActivityResultHandler.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mActivityResultHandler != null) {
            // The activity passed on may be null once the host has been collected.
            mActivityResultHandler.onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }

    /**
     * The host activity resumed (StreamSDK.onActivityResumed): the sharing option waiting for it
     * (such as Stream after its sign-in) goes on.
     */
    void onResume() {
        if (mActiveDialogWrapper != null) {
            mActiveDialogWrapper.onResume();
        }
    }

    /**
     * Captures the clip and shows it with its sharing arc.
     *
     * @param pointerCoords top-left and bottom-right corners of the clip, or null
     */
    public void showMAZActivity(MotionEvent.PointerCoords[] pointerCoords, boolean animate) {
        Activity activity = getActivity();
        // A null activity is also passed to alertforTesting.
        if (activity == null || !StreamSDK.isSDKInitialized()) {
            StreamUtils.getInstance().alertforTesting(activity, "StreamUI::showMAZActivity " +
                    ((activity == null) ? "no activity" : "StreamSDK.init was not called"));
            return;
        }
        // Only one clip is shown at a time.
        if (mClipOverlay != null) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        Rect screenRect = getScreenRect(activity);
        Rect clipRect = null;
        if (pointerCoords != null && pointerCoords.length >= 2) {
            // The corners are truncated to whole pixels.
            clipRect = new Rect((int) pointerCoords[0].x, (int) pointerCoords[0].y, (int) pointerCoords[1].x, (int) pointerCoords[1].y);
        }
        // intersect trims the rect to the screen in place and fails when they do not overlap; a
        // rect with no area, such as fingers on one vertical line, also falls back to the default.
        if (clipRect == null || !clipRect.intersect(screenRect) || clipRect.isEmpty()) {
            clipRect = getDefaultClipRect(activity, screenRect);
        }

        StreamData streamData = StreamData.getInstance();
        // The rect and files are read back from StreamData only after the view and size are set.
        streamData.appendView(decorView);
        streamData.setClippingSize(clipRect.left, clipRect.top, clipRect.width(), clipRect.height());
        mClipRect = streamData.getClippingRect();
        mClipFile = streamData.getFileFromSavedBitmap();
        mRoundedClipFile = streamData.getRoundedFileFromSavedBitmap();
        // Cleared so a host without a provider does not get the previous clip's data.
        mStreamClipData = null;
        if (activity instanceof ClipMetaDataProvider) {
            ClipMetaDataProvider.ClipDataForClip request = new ClipMetaDataProvider.ClipDataForClip();
            // The provider gets a copy, so it cannot change mClipRect.
            request.mClipRect = new Rect(mClipRect);
            mStreamClipData = ((ClipMetaDataProvider) activity).getStreamMetaData(request);
        }

        showClipWithArc(activity, animate);
    }

    /** The whole screen, from the decor view or else the display. */
    private Rect getScreenRect(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // Before the first layout the decor view is 0 by 0, so the display size is used.
        if (decorView.getWidth() > 0 && decorView.getHeight() > 0) {
            return new Rect(0, 0, decorView.getWidth(), decorView.getHeight());
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /** Without corners the clip is the activity's content area on the screen. */
    private Rect getDefaultClipRect(Activity activity, Rect screenRect) {
        View content = activity.findViewById(android.R.id.content);
        if (content != null && content.getWidth() > 0 && content.getHeight() > 0) {
            int[] location = new int[2];
            content.getLocationOnScreen(location);
            // In screen coordinates, matching the clip's corners.
            Rect rect = new Rect(location[0], location[1], location[0] + content.getWidth(), location[1] + content.getHeight());
            if (rect.intersect(screenRect) && !rect.isEmpty()) {
                return rect;
            }
        }
        return new Rect(screenRect);
    }

    /**
     * A new ClipMetaData of the shown clip: its files and rect, the host's source URL, text and
     * hashtags (ClipMetaDataProvider), else the SDK's default source URL and hashtags.
     */
    ClipMetaData buildClipMetaData() {
        StreamData streamData = StreamData.getInstance();
        ClipMetaData clipMetaData = new ClipMetaData();
        clipMetaData.mFile = mClipFile;
        clipMetaData.mRoundedFile = mRoundedClipFile;
        if (mClipRect != null) {
            // Order is left, top, width, height: Rect(100,100,300,400) gives [100, 100, 200, 300].
            clipMetaData.rect = new ArrayList<Float>();
            clipMetaData.rect.add((float) mClipRect.left);
            clipMetaData.rect.add((float) mClipRect.top);
            clipMetaData.rect.add((float) mClipRect.width());
            clipMetaData.rect.add((float) mClipRect.height());
        }
        clipMetaData.brand = streamData.getBrand();
        clipMetaData.brand_dis = streamData.getBrandName();
        clipMetaData.p_name = StreamUtils.getInstance().getPackageName();
        if (mStreamClipData != null) {
            clipMetaData.source_url = mStreamClipData.mSourceUrl;
            clipMetaData.alt_url = mStreamClipData.mAlternateUrl;
            // A null text or subject keeps ClipMetaData's own value.
            if (mStreamClipData.mSharingText != null) {
                clipMetaData.mSharingText = mStreamClipData.mSharingText;
            }
            if (mStreamClipData.mSharingSubject != null) {
                clipMetaData.mTitle = mStreamClipData.mSharingSubject;
            }
            clipMetaData.hashtags = StreamUtils.getInstance().commaSeparatedStringToList(mStreamClipData.mHashTags);
        }
        // A provider without a source URL, or no provider at all, gets the SDK default.
        if (clipMetaData.source_url == null) {
            clipMetaData.source_url = streamData.getDefaultSourceUrl();
        }
        if (clipMetaData.hashtags == null) {
            clipMetaData.hashtags = StreamUtils.getInstance().commaSeparatedStringToList(streamData.getHashTags());
        }
        return clipMetaData;
    }

    /**
     * Adds the overlay to the host's decor view: the clip in the middle and one button per enabled
     * option on a circle around it, STREAM on top and the others clockwise in the order of
     * SharingOptionsData.getEnabledSharingOptionsForCreateClip. A tap beside them closes the clip.
     */
    private void showClipWithArc(Activity activity, boolean animate) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        int layoutId = StreamUtils.getInstance().getLayoutFromKey("mazsdk_clip_overlay");
        // The decor view supplies the layout params only; the overlay is added later.
        View overlay = LayoutInflater.from(activity).inflate(layoutId, decorView, false);
        // Fires only for taps that no arc button or other child takes.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeClip();
            }
        });

        Rect screenRect = getScreenRect(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        int buttonSize = (int) (ARC_BUTTON_SIZE_DP * density);
        int centerX = screenRect.centerX();
        int centerY = screenRect.centerY();
        // Half the shorter side less one button, but at least one button: on 1080 by 1920 px at
        // density 3.0 the button is 144 and the radius 540 - 144 = 396.
        int radius = Math.max(buttonSize, Math.min(screenRect.width(), screenRect.height()) / 2 - buttonSize);

        // The clip fits in the circle's inner square.
        ImageView clipView = (ImageView) overlay.findViewWithTag(CLIP_IMAGE_TAG);
        // A missing or undecodable file leaves the image empty.
        Bitmap clipBitmap = (mRoundedClipFile != null) ? BitmapFactory.decodeFile(mRoundedClipFile.getAbsolutePath()) : null;
        clipView.setImageBitmap(clipBitmap);
        // The circle's inner square has a side of about 1.41 times the radius, so 1.2 times fits:
        // a radius of 396 gives a box of 475.
        int clipBox = (int) (radius * 1.2f);
        FrameLayout.LayoutParams clipParams = new FrameLayout.LayoutParams(clipBox, clipBox);
        // The margins place views from the overlay's top-left corner, so the image and arc parents
        // must be FrameLayouts filling the screen.
        clipParams.leftMargin = centerX - clipBox / 2;
        clipParams.topMargin = centerY - clipBox / 2;
        clipView.setLayoutParams(clipParams);

        ViewGroup arc = (ViewGroup) overlay.findViewWithTag(CLIP_ARC_TAG);
        SharingOptionsData optionsData = SharingOptionsData.getInstance();
        List<StreamArcOptionType> options = optionsData.getEnabledSharingOptionsForCreateClip();
        for (int i = 0; i < options.size(); i++) {
            final StreamArcOptionType option = options.get(i);
            ImageButton button = new ImageButton(activity);
            button.setTag(optionsData.getTagForOptionType(option));
            button.setImageDrawable(optionsData.getImageForOptionType(option));
            button.setContentDescription(option.name());
            button.setBackground(null);
            // The theme's padding would stay with the removed background and shrink the art.
            button.setPadding(0, 0, 0, 0);
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onArcOptionSelected(option);
                }
            });
            // -90 degrees puts the first button on top; as screen y grows downward, rising angles
            // go clockwise. Four options sit at top, right, bottom and left.
            double angle = Math.toRadians(-90 + 360.0 * i / options.size());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            // Half a button is subtracted so each button is centred on its point on the circle.
            params.leftMargin = (int) (centerX + radius * Math.cos(angle)) - buttonSize / 2;
            params.topMargin = (int) (centerY + radius * Math.sin(angle)) - buttonSize / 2;
            arc.addView(button, params);
        }

        // A host that goes away with the clip shown (its window is destroyed) closes the clip, so
        // StreamSDK binds the next activity.
        overlay.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // closeClip clears mClipOverlay before removing the view, so its own removal does
                // not call it again.
                if (v == mClipOverlay) {
                    closeClip();
                }
            }
        });
        decorView.addView(overlay);
        // Once set, both tap tracking and new clips stop until closeClip.
        mClipOverlay = overlay;
        StreamSDK.setStreamClipShowing(true);

        if (animate) {
            ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(ARC_ANIMATION_DURATION_MS);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    // closeClip also clears the flag when the clip closes before the animation
                    // ends.
                    StreamUtils.getInstance().setStreamAnimationOngoing(false);
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }
            });
            StreamUtils.getInstance().setStreamAnimationOngoing(true);
            overlay.startAnimation(animation);
        }
        RestHelper.getInstance().logFirstClipUse();
    }

    /** An arc button was tapped: the option moves to the front and shares a copy of the clip. */
    private void onArcOptionSelected(StreamArcOptionType optionType) {
        // Raised before sharing, so the next arc already lists this option earlier.
        SharingOptionsData.getInstance().increasePriorityForOption(optionType);
        // Each option gets a fresh ClipMetaData.
        shareClipWithOption(optionType, buildClipMetaData());
    }

    /**
     * Hands the clip to the helper of a sharing option (Stream, e-mail, message, clipboard, camera
     * roll, Pinterest, Twitter, Tumblr) on the host activity; an option without a helper ends at
     * once as failed. Each helper ends in StreamUtils.markSharingCompletion or its own error
     * handling.
     */
    void shareClipWithOption(StreamArcOptionType optionType, ClipMetaData clipMetaData) {
        Activity activity = getActivity();
        if (activity == null || clipMetaData == null) {
            CommonLogger.logError(LOG_TAG, "shareClipWithOption " + optionType + ": no activity or clip");
            return;
        }
        CommonDialogWrapper dialogWrapper = null;
        switch (optionType) {
            case STREAM:
                dialogWrapper = StreamSharingHelper.getInstance(activity);
                break;
            case CAMERA:
                dialogWrapper = CameraRollHelper.getInstance(activity);
                break;
            case PINTEREST:
                dialogWrapper = PinterestHelper.getInstance(activity);
                break;
            case TWITTER:
                dialogWrapper = TwitterHelper.getInstance(activity);
                break;
            case TUMBLR:
                dialogWrapper = TumblrHelper.getInstance(activity);
                break;
            case EMAIL:
                // E-mail, message and clipboard never become mActiveDialogWrapper, so their
                // completion only closes the clip.
                EmailHelper.getInstance(activity).startSharing(activity, clipMetaData);
                return;
            case MESSAGE:
                MessagingHelper.getInstance(activity).startSharing(activity, clipMetaData);
                return;
            case CLIPBOARD:
                ClipboardHelper.getInstance(activity).startSharing(activity, clipMetaData);
                return;
            default:
                CommonLogger.logError(LOG_TAG, "no sharing helper for " + optionType);
                // Ends as a failure, with the failure message shown.
                StreamUtils.getInstance().markSharingCompletion(optionType, true, true);
                return;
        }
        // Set before startSharing, so a completion reported during startSharing still finds it.
        mActiveDialogWrapper = dialogWrapper;
        dialogWrapper.startSharing(activity, clipMetaData);
    }

    /** Removes the clip and its arc. */
    void closeClip() {
        View overlay = mClipOverlay;
        // Cleared first, so the detach listener sees a different view and does not close again.
        mClipOverlay = null;
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        // The clip data is reset even when no overlay was shown.
        StreamData.getInstance().resetData();
        StreamSDK.setStreamClipShowing(false);
        StreamUtils.getInstance().setStreamAnimationOngoing(false);
    }

    /**
     * A sharing option has ended (StreamUtils.markSharingCompletion): closes the clip and its arc
     * and shows the option's success message or the failure message when showMessage is set.
     */
    void markSharingCompletion(StreamArcOptionType optionType, boolean showMessage, boolean errorRaised) {
        // Only the wrapper of the option that ended is closed; another option's completion leaves
        // it open.
        if (mActiveDialogWrapper != null && mActiveDialogWrapper.getStreamArcOptionType() == optionType) {
            mActiveDialogWrapper.dismissDialog();
            mActiveDialogWrapper = null;
        }
        // The clip is closed before the message shows.
        closeClip();
        if (showMessage) {
            String key = errorRaised ? CommonStrings.POSTING_FAILED
                    : SharingOptionsData.getInstance().getPostingMsgKeyForOptionType(optionType);
            StreamUtils.getInstance().showToast(StreamUtils.getInstance().getStringFromKey(key), optionType);
        }
    }
}
