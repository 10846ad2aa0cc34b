/*
 * Builds the whole screen in code: a root FrameLayout stacks an image overlay, a layer for the
 * option arc and the list container (two tabs above a pull-to-refresh list). The list is added
 * last, so it covers the other two until a selection brings them forward. A tab picks which
 * provider URI the cursor adapter queries, and a pull fetches one or two feeds through RestHelper,
 * requerying once every callback has counted down. Tapping a row copies that row's clip, animates
 * its image to the upper middle of the screen and lays the sharing options around it; picking an
 * option acts on the clip and closes the selection. mSelectedModeOn, mSelectedClip and
 * mSelectedClipType are the state that selection, arc and option handling share.
 */
package com.zalnolin.mazsdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torritra.jiujitsu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream view: the brand's clips and the user's own clips in a StreamListView, with the
 * selected clip shown over the list.
 */
public class StreamActivity extends Activity {

    /**
     * Set on each row's ImageView in newView and looked up in selectClip, which starts the
     * animation from that image's bitmap and on-screen frame.
     */
    private static final String ROW_IMAGE_TAG = "mazsdk_row_image";
    /**
     * Milliseconds for the ValueAnimator that moves the selected image.
     */
    private static final long SELECT_ANIMATION_DURATION = 300;

    private FrameLayout mRootView;
    private LinearLayout mListContainerView;
    private Button mBrandTab;
    private Button mBrandUserTab;
    private StreamListView mStreamListView;
    private ClipsAdapter mAdapter;
    /**
     * The stream whose rows the adapter shows; bindView and selectClip also pass it to fromCursor
     * when rebuilding clips from rows.
     */
    private StreamType mStreamType = StreamType.BRAND;

    private ImageOverlayView mImageOverlayView;
    private FrameLayout mArcView;
    /**
     * Set in selectClip before the animation starts and cleared in closeSelection; the animation's
     * end listener checks it, so a selection closed mid-animation gets no arc.
     */
    private boolean mSelectedModeOn = false;
    private ClipMetaData mSelectedClip = null;
    /**
     * The stream type at the moment of selection; showArc uses it to choose between the brand and
     * the brand-user option lists.
     */
    private StreamType mSelectedClipType = null;

    private final Analytics mAnalytics = new Analytics();
    /**
     * Feed requests of the current refresh that have not yet answered; loadFeeds sets it and its
     * callback counts it down.
     */
    private int mPendingFeeds = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Children added later draw above earlier ones, so the order of the three addView calls
        // below sets the stacking.
        mRootView = new FrameLayout(this);
        mRootView.setBackgroundColor(0xFFF2F2F2);

        mListContainerView = new LinearLayout(this);
        mListContainerView.setOrientation(LinearLayout.VERTICAL);

        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        mBrandTab = new Button(this);
        mBrandTab.setText(StreamData.getInstance().getBrandName());
        mBrandTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStream(StreamType.BRAND);
            }
        });
        mBrandUserTab = new Button(this);
        mBrandUserTab.setText(R.string.mazsdk_stream_tab_brand_user);
        mBrandUserTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStream(StreamType.BRAND_USER);
            }
        });
        tabs.addView(mBrandTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(mBrandUserTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mListContainerView.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Only the pull from the top of the list starts a refresh.
        mStreamListView = new StreamListView(this, PTRPullToRefreshBase.Mode.PULL_FROM_START);
        mAdapter = new ClipsAdapter(this);
        ListView listView = mStreamListView.getRefreshableView();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectClip(position, view);
            }
        });
        TextView emptyView = new TextView(this);
        emptyView.setText(R.string.mazsdk_stream_empty);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty text starts the same refresh as a pull; the refresh listener
                // below is the only caller of loadFeeds.
                mStreamListView.setRefreshing();
            }
        });
        listView.setEmptyView(emptyView);
        mStreamListView.setOnRefreshListener(new PTRPullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PTRPullToRefreshBase<ListView> refreshView) {
                loadFeeds();
            }
        });
        mListContainerView.addView(mStreamListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1));

        mImageOverlayView = new ImageOverlayView(this);
        mImageOverlayView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageOverlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedModeOn) {
                    closeSelection();
                }
            }
        });

        mArcView = new FrameLayout(this);

        FrameLayout.LayoutParams matchParent = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mRootView.addView(mImageOverlayView, matchParent);
        // Each view gets its own copy of the params rather than sharing one object.
        mRootView.addView(mArcView, new FrameLayout.LayoutParams(matchParent));
        // Added last, the list container sits above the overlay and the arc until selectClip
        // brings those two to the front.
        mRootView.addView(mListContainerView, new FrameLayout.LayoutParams(matchParent));
        setContentView(mRootView);

        // Binds the rows already stored in the provider first; the network refresh follows.
        showStream(StreamType.BRAND);
        RestHelper.getInstance().logFirstStreamAccess();
        mStreamListView.setRefreshing();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StreamSDK.onActivityResumed(this);
        // Read on every resume, so a login completed in another activity, such as the one opened
        // for a restream, shows the tab on return.
        mBrandUserTab.setVisibility(StreamData.getInstance().isUserLoggedIn() ? View.VISIBLE : View.GONE);
        mAnalytics.startSession("stream", null);
        // Posted so it runs after layout; before that the tabs have no size and
        // showStreamHelpBubbles returns at once.
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                showStreamHelpBubbles();
            }
        });
    }

    @Override
    protected void onPause() {
        mAnalytics.endSession(null);
        StreamSDK.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        StreamSDK.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the previous cursor, so the last stream query is released here.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open selection first and leaves the activity only when nothing is
        // selected.
        if (mSelectedModeOn) {
            closeSelection();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The view that holds the clip lists.
     */
    public View getStreamListContainerView() {
        return mListContainerView;
    }

    /**
     * True while a clip is selected and shown over the list; the list then ignores touches.
     */
    public boolean isSelectedModeOn() {
        return mSelectedModeOn;
    }

    /**
     * Shows the stored clips of one stream; the user's own only when logged in.
     */
    private void showStream(StreamType streamType) {
        // A request for the user's own clips while logged out falls back to the brand stream,
        // keeping tab state and query consistent.
        if (streamType == StreamType.BRAND_USER && !StreamData.getInstance().isUserLoggedIn()) {
            streamType = StreamType.BRAND;
        }
        mStreamType = streamType;
        mBrandTab.setSelected(streamType == StreamType.BRAND);
        mBrandUserTab.setSelected(streamType == StreamType.BRAND_USER);
        reloadClips();
    }

    private void reloadClips() {
        // No projection or selection: the cursor holds every stored row of the stream, and
        // changeCursor closes the cursor it replaces.
        Cursor c = getContentResolver().query(ClipsContentProvider.getContentUri(mStreamType), null, null, null, null);
        mAdapter.changeCursor(c);
    }

    /**
     * Fetches the brand's stream and, when logged in, the user's clips into the provider; the
     * refresh completes when all have answered.
     */
    private void loadFeeds() {
        final boolean loggedIn = StreamData.getInstance().isUserLoggedIn();
        // One callback per request: 2 when logged in, 1 otherwise. The same local decides which
        // requests are sent, so the count always matches them.
        mPendingFeeds = loggedIn ? 2 : 1;
        Runnable onFeedDone = new Runnable() {
            @Override
            public void run() {
                mPendingFeeds--;
                // With 2 pending, the first answer leaves 1 and does nothing; the second reaches
                // 0, ends the refresh spinner and requeries. isFinishing stops a late answer from
                // touching a closing activity.
                if (mPendingFeeds <= 0 && !isFinishing()) {
                    mStreamListView.onRefreshComplete();
                    reloadClips();
                }
            }
        };
        RestHelper.getInstance().getBrandFeed(onFeedDone);
        if (loggedIn) {
            RestHelper.getInstance().getBrandUserFeed(onFeedDone);
        }
    }

    // ---- selected clip ----

    private void selectClip(int position, View rowView) {
        // Taps are ignored while a clip is already selected or a stream animation runs.
        if (mSelectedModeOn || StreamUtils.getInstance().isStreamAnimationOngoing()) {
            return;
        }
        Cursor c = mAdapter.getCursor();
        // No cursor, or no row at that position, leaves the selection untouched.
        if (c == null || !c.moveToPosition(position)) {
            return;
        }
        // A new object built from the row, used only for this selection.
        mSelectedClip = ClipMetaData.fromCursor(c, mStreamType);
        mSelectedClipType = mStreamType;
        mSelectedModeOn = true;

        ImageView rowImage = (ImageView) rowView.findViewWithTag(ROW_IMAGE_TAG);
        // The image's frame in root coordinates; without a tagged image the whole row's frame is
        // used.
        Rect frame = getRectInRoot(rowImage != null ? rowImage : rowView);
        Bitmap bitmap = null;
        Drawable drawable = (rowImage != null) ? rowImage.getDrawable() : null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        // The bitmap's own pixel size when there is one, else the frame's size.
        Point originalSize = (bitmap != null) ? new Point(bitmap.getWidth(), bitmap.getHeight())
                : new Point(frame.width(), frame.height());

        mImageOverlayView.showSelectedBackground(true);
        mImageOverlayView.initParams(bitmap, frame, mSelectedClip.s3_url, originalSize, dp(6));
        mImageOverlayView.bringToFront();
        // Called after the overlay, so the arc ends up topmost, above the overlay and the list.
        mArcView.bringToFront();

        // Without a bitmap there is nothing to animate, so the options appear at once.
        if (mImageOverlayView.getImageBitmap() == null) {
            showArc();
            return;
        }

        // From its place in the list to the middle of the screen's upper part.
        float scale = mImageOverlayView.getScalingFactor();
        PointF finalSize = mImageOverlayView.getImageFinalSize();
        float imageWidth = finalSize.x / scale;
        float imageHeight = finalSize.y / scale;
        TransformationParams start = new TransformationParams();
        start.mScaleFactor = scale;
        start.mTranslationX = mImageOverlayView.getTranslation().x;
        start.mTranslationY = mImageOverlayView.getTranslation().y;
        TransformationParams end = new TransformationParams();
        // The image fits within 70% of the root's width and 35% of its height. Root 1000x1600,
        // image 500x400: min(700/500, 560/400) = 1.4.
        end.mScaleFactor = Math.min(mRootView.getWidth() * 0.7f / imageWidth, mRootView.getHeight() * 0.35f / imageHeight);
        // Centres the scaled width: (1000 - 500 * 1.4) / 2 = 150.
        end.mTranslationX = (mRootView.getWidth() - imageWidth * end.mScaleFactor) / 2;
        // Puts the image's vertical centre at 30% of the height: 1600 * 0.3 - 400 * 1.4 / 2 = 480
        // - 280 = 200.
        end.mTranslationY = mRootView.getHeight() * 0.3f - imageHeight * end.mScaleFactor / 2;

        ValueAnimator animator = ValueAnimator.ofObject(new ImageAnimTypeEvaluator(), start, end);
        animator.setDuration(SELECT_ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mImageOverlayView.setTransformationParams((TransformationParams) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Skipped when closeSelection ran during the animation.
                if (mSelectedModeOn) {
                    showArc();
                }
            }
        });
        animator.start();
    }

    /**
     * Lays the selected clip's options on a half circle below it, first on the left.
     */
    private void showArc() {
        // Drops the buttons of the previous selection; closeSelection only animates them and
        // leaves them in place.
        mArcView.removeAllViews();
        mArcView.setVisibility(View.VISIBLE);
        SharingOptionsData sharingOptions = SharingOptionsData.getInstance();
        List<StreamArcOptionType> options = (mSelectedClipType == StreamType.BRAND)
                ? sharingOptions.getBrandClipEnabledSharingOptions()
                : sharingOptions.getBrandUserClipEnabledSharingOptions();

        int buttonSize = dp(44);
        float centerX = mRootView.getWidth() / 2f;
        float centerY = mRootView.getHeight() * 0.3f;
        // Holds the buttons inside the width with one button size to spare and caps the radius at
        // 40% of the height. Width 1080, button 132 px, height 1920: min(540 - 132, 768) = 408.
        float radius = Math.min(mRootView.getWidth() / 2f - buttonSize, mRootView.getHeight() * 0.4f);
        int count = options.size();
        for (int i = 0; i < count; i++) {
            final StreamArcOptionType option = options.get(i);
            ImageButton button = new ImageButton(this);
            button.setImageDrawable(sharingOptions.getImageForOptionType(option));
            button.setBackgroundDrawable(null);
            // The theme's padding would stay with the removed background and shrink the art.
            button.setPadding(0, 0, 0, 0);
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            button.setTag(sharingOptions.getTagForOptionType(option));
            button.setContentDescription(sharingOptions.getSharingSheetPostButtonLabel(option));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onArcOptionSelected(option);
                }
            });
            // Spreads the options evenly from pi (left) down to 0 (right); sine is positive for
            // these angles and screen y grows downward, so the half circle lies below the centre.
            // Three options get pi, pi/2 and 0; a single option sits straight below at pi/2.
            double angle = Math.PI - ((count > 1) ? (Math.PI * i / (count - 1)) : (Math.PI / 2));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            // Margins place the button's centre on the circle. With the numbers above and i = 1:
            // left = 540 + 0 - 66 = 474, top = 576 + 408 - 66 = 918.
            params.leftMargin = (int) (centerX + radius * Math.cos(angle) - buttonSize / 2f);
            params.topMargin = (int) (centerY + radius * Math.sin(angle) - buttonSize / 2f);
            mArcView.addView(button, params);
            button.startAnimation(new CustomScaleAnimation(button, i * 20, false));
        }

        // Runs after the loop because showArcHelpBubble finds each button by its tag in mArcView
        // and reads its margins.
        showArcHelpBubble(StreamArcOptionType.CLIP_GO_TO_SOURCE, R.string.mazsdk_help_go_to_source,
                PrefsCommons.PREF_GOTO_SOURCE_HELP_SHOWN);
        showArcHelpBubble(StreamArcOptionType.CLIP_RESTREAM, R.string.mazsdk_help_restream,
                PrefsCommons.PREF_RESTREAM_HELP_SHOWN);
    }

    /**
     * Closes the arc (ReverseScaleAnimation) and gives the list back its place.
     */
    private void closeSelection() {
        // The buttons are only animated here; the next showArc removes them.
        for (int i = 0; i < mArcView.getChildCount(); i++) {
            View child = mArcView.getChildAt(i);
            child.startAnimation(new ReverseScaleAnimation(child, 0));
        }
        mImageOverlayView.resetData(true);
        mSelectedModeOn = false;
        mSelectedClip = null;
        mSelectedClipType = null;
    }

    private void onArcOptionSelected(StreamArcOptionType option) {
        // Read into a local because closeSelection at the end clears the field.
        final ClipMetaData clip = mSelectedClip;
        if (clip == null) {
            return;
        }
        switch (option) {
            case CLIP_GO_TO_SOURCE:
                // A clip without a source URL does nothing here, but the selection still closes.
                if (clip.source_url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clip.source_url));
                    startActivity(intent);
                }
                break;
            case CLIP_RESTREAM:
                // Logged out, the user is sent to log in, and the return skips closeSelection, so
                // the selection stays open.
                if (!StreamData.getInstance().isUserLoggedIn()) {
                    StreamUtils.getInstance().showToast(getString(R.string.mazsdk_stream_login_to_restream));
                    StreamLoginActivity.createAndShow(this);
                    return;
                }
                // A single share entry for the stream itself, carrying the clip's hashtags and
                // this app's and device's details.
                List<RestService.ShareData> shareList = new ArrayList<RestService.ShareData>(1);
                shareList.add(new RestService.ShareData("", "Stream", clip.hashtags,
                        StreamUtils.getInstance().getAppVersion(), StreamUtils.getInstance().getPackageName(),
                        "" + android.os.Build.VERSION.SDK_INT, android.os.Build.MODEL, false, null));
                RestHelper.getInstance().reStream(clip._id, shareList, false);
                showOptionMessage(option);
                break;
            case CLIP_FLAG:
                RestHelper.getInstance().flagClip(clip._id);
                showOptionMessage(option);
                break;
            case CLIP_DELETE:
                // The list is requeried once the delete answers, unless the activity is finishing.
                RestHelper.getInstance().deleteUserClip(clip._id, new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            reloadClips();
                        }
                    }
                });
                showOptionMessage(option);
                break;
            default:
                // The clip was rebuilt from its row (fromCursor) for this selection alone, so it is
                // already a fresh copy and is handed over as it is.
                shareClip(option, clip);
                break;
        }
        // Every path except the logged-out restream ends the selection here.
        closeSelection();
    }

    /**
     * Hands the clip to the sharing option's helper, as the create-clip arc does.
     */
    private void shareClip(StreamArcOptionType option, ClipMetaData clipMetaData) {
        // Writes the overlay's bitmap to a plain and a rounded file for the option's helper;
        // SharingDialog shows the rounded one. Without a bitmap the clip keeps whatever files it
        // had.
        Bitmap bitmap = mImageOverlayView.getImageBitmap();
        if (bitmap != null) {
            clipMetaData.mFile = StreamUtils.getInstance().getFileFromBitmap(bitmap);
            clipMetaData.mRoundedFile = StreamUtils.getInstance().getRoundedFileFromBitmap(bitmap);
        }
        // Picking an option raises its priority in SharingOptionsData.
        SharingOptionsData.getInstance().increasePriorityForOption(option);
        StreamUI.getInstance(this).shareClipWithOption(option, clipMetaData);
    }

    private void showOptionMessage(StreamArcOptionType option) {
        String key = SharingOptionsData.getInstance().getPostingMsgKeyForOptionType(option);
        String msg = StreamUtils.getInstance().getStringFromKey(key);
        // Options with no message string show no toast.
        if (msg != null) {
            StreamUtils.getInstance().showToast(msg);
        }
    }

    // ---- help bubbles ----

    private void showStreamHelpBubbles() {
        // A width of 0 means layout has not run yet, so no anchor positions exist.
        if (mBrandTab.getWidth() == 0) {
            return;
        }
        Rect brandRect = getRectInRoot(mBrandTab);
        // Anchored 10dp in from the brand tab's left edge, just below it.
        showHelpBubble(R.string.mazsdk_help_brand, HelpBubbleView.HelpBubbleType.TOP_LEFT,
                brandRect.left + dp(10), brandRect.bottom, PrefsCommons.PREF_SOURCE_TYPE_APP_HELP_SHOWN);
        if (mBrandUserTab.getVisibility() == View.VISIBLE) {
            Rect userRect = getRectInRoot(mBrandUserTab);
            // For TOP_RIGHT the x passed is the distance from the root's right edge: root width
            // minus the tab's right side, plus 10dp. A tab flush with the right edge gives 10dp.
            showHelpBubble(R.string.mazsdk_help_brand_user, HelpBubbleView.HelpBubbleType.TOP_RIGHT,
                    mRootView.getWidth() - userRect.right + dp(10), userRect.bottom,
                    PrefsCommons.PREF_STREAM_TYPE_HELP_SHOWN);
        }
    }

    private void showArcHelpBubble(StreamArcOptionType option, int textId, String prefKey) {
        View button = mArcView.findViewWithTag(SharingOptionsData.getInstance().getTagForOptionType(option));
        if (button != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
            // Anchored below the button's horizontal centre, taken from the margins that placed
            // it; width and height are both the arc's button size.
            showHelpBubble(textId, HelpBubbleView.HelpBubbleType.TOP, params.leftMargin + params.width / 2,
                    params.topMargin + params.height, prefKey);
        }
    }

    /**
     * Shows a bubble once: its grow animation stores prefKey when done, and the bubble is
     * removed three seconds later.
     */
    private void showHelpBubble(int textId, HelpBubbleView.HelpBubbleType type, int xPos, int yPos, String prefKey) {
        SharedPreferences prefs = StreamUtils.getInstance().getPreferences();
        // Skipped when the key is already stored or a bubble with that tag is on screen; tagging
        // with prefKey stops a second resume from stacking duplicates.
        if (prefs.getBoolean(prefKey, false) || mRootView.findViewWithTag(prefKey) != null) {
            return;
        }
        HelpBubbleView bubble = new HelpBubbleView(this, getString(textId), type);
        bubble.setTag(prefKey);
        mRootView.addView(bubble, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        bubble.applyMargins(xPos, yPos, mRootView.getWidth(), mRootView.getHeight());
        CustomScaleAnimation animation = new CustomScaleAnimation(bubble, 0, true);
        animation.setPreferenceKey(prefKey);
        bubble.startAnimation(animation);
    }

    // ---- helpers ----

    private int dp(float value) {
        // Converts dp to pixels and truncates: 6dp at density 2.625 is 15.75, giving 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Window positions of both views are subtracted, so the rect is in the root's coordinates, the
     * same ones used for overlay frames and bubble anchors.
     */
    private Rect getRectInRoot(View view) {
        int[] rootLocation = new int[2];
        int[] viewLocation = new int[2];
        mRootView.getLocationInWindow(rootLocation);
        view.getLocationInWindow(viewLocation);
        int left = viewLocation[0] - rootLocation[0];
        int top = viewLocation[1] - rootLocation[1];
        return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
    }

    /**
     * The text of a clip's row: the first share's text of the user's clips, else its hashtags,
     * under the brand's name.
     */
    static String getClipText(ClipMetaData clip) {
        StringBuilder text = new StringBuilder();
        // Only the first share's text counts, and only when data is non-empty and that text is
        // non-null.
        if (clip.data != null && !clip.data.isEmpty() && clip.data.get(0).text != null) {
            text.append(clip.data.get(0).text);
        }
        // Hashtags are used only when no share text was found.
        if (text.length() == 0 && clip.hashtags != null) {
            for (String tag : clip.hashtags) {
                if (tag.length() > 0) {
                    // Empty tags are skipped and the rest joined by spaces: ["a", "", "b"] gives
                    // "#a #b".
                    text.append(text.length() > 0 ? " #" : "#").append(tag);
                }
            }
        }
        // brand_dis, else domain, as the title; with neither, the row shows only the text.
        String title = (clip.brand_dis != null) ? clip.brand_dis : clip.domain;
        return (title != null) ? title + "\n" + text : text.toString();
    }

    /**
     * Rows of a stream's cursor: the clip's image and its text.
     */
    private class ClipsAdapter extends CursorAdapter {

        ClipsAdapter(Context context) {
            // Starts with no cursor and flags 0, so no content observer is registered; rows change
            // only when reloadClips swaps the cursor.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // bindView reads the image as child 0 and the text as child 1, so this order must
            // stay.
            int padding = dp(8);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            ImageView image = new ImageView(context);
            image.setTag(ROW_IMAGE_TAG);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(image, new LinearLayout.LayoutParams(dp(96), dp(72)));
            TextView text = new TextView(context);
            text.setTextColor(0xFF202020);
            text.setPadding(padding, 0, 0, 0);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            return row;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Uses the stream type at bind time, the same one that picked the cursor.
            ClipMetaData clip = ClipMetaData.fromCursor(cursor, mStreamType);
            LinearLayout row = (LinearLayout) view;
            ImageView image = (ImageView) row.getChildAt(0);
            ((TextView) row.getChildAt(1)).setText(getClipText(clip));
            // Cleared first so a recycled row does not show the previous clip's image while the
            // new one loads.
            image.setImageDrawable(null);
            // displayImage needs an initialized ImageLoader; until then rows stay without an
            // image.
            if (clip.s3_url != null && ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().displayImage(clip.s3_url, image);
            }
        }
    }
}
