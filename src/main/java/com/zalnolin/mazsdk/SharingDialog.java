package com.zalnolin.mazsdk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The sharing sheet shown for one sharing option: the clip, a comment, an audience row and a post
 * button (tagged mazsdk_sharingdialog_post). Post, back and dismiss are handed to its wrapper.
 */
class SharingDialog extends Dialog {

    /**
     * Positions in the audience list, so the two adds below must stay in this order: public first,
     * then private.
     */
    private static final int AUDIENCE_PUBLIC = 0;
    private static final int AUDIENCE_PRIVATE = 1;

    private CommonDialogWrapper mDialogWrapper = null;
    private ClipMetaData mClipMetaData = null;

    private View mHomeScreen = null;
    private View mAudienceRow = null;
    private TextView mAudienceValue = null;
    private ListView mAudienceList = null;
    private CustomListviewAdapter mAudienceAdapter = null;
    private EditText mCommentText = null;
    private Button mPostButton = null;

    /**
     * The content is built here, so the wrapper can change it before show().
     *
     * @param savedInstanceState state written by saveState, or null for a new dialog
     * @param clipMetaData       the clip to share, or null
     */
    public SharingDialog(Activity activity, CommonDialogWrapper dialogWrapper, Bundle savedInstanceState, ClipMetaData clipMetaData) {
        super(activity);
        mDialogWrapper = dialogWrapper;
        mClipMetaData = clipMetaData;

        String comment = null;
        if (savedInstanceState != null) {
            // A clip handed in wins over the saved one. The saved JSON is read only when no clip
            // was passed.
            String clipJson = savedInstanceState.getString(PrefsCommons.PREF_SHARINGDIALOG_CLIPDATA_KEY);
            if (mClipMetaData == null && clipJson != null) {
                mClipMetaData = ClipMetaData.fromJson(clipJson);
            }
            // A saved comment wins over the clip's sharing text, so what the user typed survives a
            // restore even when the clip is passed in again.
            comment = savedInstanceState.getString(PrefsCommons.PREF_SHARINGDIALOG_COMMENT);
        }

        // The title feature has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(StreamUtils.getInstance().getLayoutFromKey("mazsdk_sharingdialog"));
        // Every view is looked up by tag on the decor view, so these lookups only work after
        // setContentView.
        ViewGroup root = (ViewGroup) getWindow().getDecorView();

        mHomeScreen = root.findViewWithTag("mazsdk_sharingdialog_home");
        mAudienceRow = root.findViewWithTag("mazsdk_sharingdialog_audience_row");
        mAudienceValue = (TextView) root.findViewWithTag("mazsdk_sharingdialog_audience_value");
        mAudienceList = (ListView) root.findViewWithTag("mazsdk_sharingdialog_audience_list");
        mCommentText = (EditText) root.findViewWithTag("mazsdk_sharingdialog_comment");
        mPostButton = (Button) root.findViewWithTag("mazsdk_sharingdialog_post");

        ImageView clipView = (ImageView) root.findViewWithTag("mazsdk_sharingdialog_clip");
        // decodeFile gives null for a file it cannot decode, which leaves the image empty.
        if (mClipMetaData != null && mClipMetaData.mRoundedFile != null) {
            clipView.setImageBitmap(BitmapFactory.decodeFile(mClipMetaData.mRoundedFile.getAbsolutePath()));
        }
        if (comment != null) {
            mCommentText.setText(comment);
        } else if (mClipMetaData != null) {
            mCommentText.setText(mClipMetaData.mSharingText);
        }

        ArrayList<String> audiences = new ArrayList<String>();
        audiences.add(StreamUtils.getInstance().getStringFromKey("mazsdk_sharingdialog_public"));
        audiences.add(StreamUtils.getInstance().getStringFromKey("mazsdk_sharingdialog_private"));
        mAudienceAdapter = new CustomListviewAdapter(getContext(), StreamUtils.getInstance().getLayoutFromKey("mazsdk_sharingdialog_row"), audiences);
        mAudienceList.setAdapter(mAudienceAdapter);
        mAudienceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mClipMetaData != null) {
                    // Only position 1 means private. Any other row sets the clip to public.
                    mClipMetaData.mStreamPrivate = (position == AUDIENCE_PRIVATE);
                }
                // The wrapper goes back to the home screen and applies its own changes again.
                mDialogWrapper.onBackPress();
            }
        });
        mAudienceRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudienceScreen();
            }
        });
        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
        root.findViewWithTag("mazsdk_sharingdialog_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogWrapper.dismissDialog();
            }
        });

        // Runs last so the audience label and post label come from the clip as restored above.
        showHomeScreen();
    }

    /**
     * Shares the clip with the comment: StreamShareHandler puts it on the stream for the wrapper's
     * option (with its network options), then the wrapper posts it to its own network.
     */
    private void post() {
        // Without a clip the dialog stays open, nothing is uploaded and the wrapper is not told.
        if (mClipMetaData == null) {
            StreamUtils.getInstance().showToast(StreamUtils.getInstance().getStringFromKey(CommonStrings.POSTING_FAILED));
            return;
        }
        // The typed comment goes into the clip first, so both the upload and onPost see the edited
        // text.
        mClipMetaData.mSharingText = mCommentText.getText().toString();
        new StreamShareHandler().UploadtoS3andSharetoStream(getContext().getApplicationContext(), mClipMetaData,
                mDialogWrapper.getStreamArcOptionType(), mDialogWrapper.getNetworkSpecificOptions(), null);
        mDialogWrapper.onPost(mClipMetaData);
    }

    /** Back on the audience list returns through the wrapper; on the home screen it cancels. */
    @Override
    public void onBackPressed() {
        // Which screen is showing is judged only by the audience list's visibility.
        if (mAudienceList.getVisibility() == View.VISIBLE) {
            mDialogWrapper.onBackPress();
        } else {
            mDialogWrapper.dismissDialog();
        }
    }

    /**
     * The comment is stored twice: inside the clip JSON and on its own. A restore without a clip
     * still keeps the text.
     */
    public void saveState(Bundle outState) {
        if (mClipMetaData != null) {
            mClipMetaData.mSharingText = mCommentText.getText().toString();
            outState.putString(PrefsCommons.PREF_SHARINGDIALOG_CLIPDATA_KEY, mClipMetaData.toJson());
        }
        outState.putString(PrefsCommons.PREF_SHARINGDIALOG_COMMENT, mCommentText.getText().toString());
    }

    /**
     * The home screen as first shown: the audience row with the clip's audience and the post
     * button with the option's label (wrappers change both again afterwards).
     */
    public void showHomeScreen() {
        mAudienceList.setVisibility(View.GONE);
        mHomeScreen.setVisibility(View.VISIBLE);
        mAudienceRow.setVisibility(View.VISIBLE);
        // A missing clip shows as public.
        int audience = (mClipMetaData != null && mClipMetaData.mStreamPrivate) ? AUDIENCE_PRIVATE : AUDIENCE_PUBLIC;
        mAudienceValue.setText(mAudienceAdapter.getItem(audience));
        // Uses the same index as the label, so the list and the row name the same audience.
        mAudienceAdapter.setSelected(null, audience);
        mPostButton.setText(SharingOptionsData.getInstance().getSharingSheetPostButtonLabel(mDialogWrapper.getStreamArcOptionType()));
    }

    private void showAudienceScreen() {
        mHomeScreen.setVisibility(View.GONE);
        mAudienceList.setVisibility(View.VISIBLE);
        mAudienceAdapter.notifyDataSetChanged();
    }

    /**
     * showHomeScreen makes the row visible again, so a wrapper that hides it has to call this
     * after every showHomeScreen.
     */
    public void hideAudienceRow() {
        mAudienceRow.setVisibility(View.GONE);
    }
}
