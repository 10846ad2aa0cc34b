/*
 * Uploads a clip file and then shares it to the stream, waiting on a background thread for the
 * upload outcome. UploadtoS3andSharetoStream stores the request and starts the upload, or treats
 * the clip as uploaded at once when it already has an s3_url. It then spawns a worker that blocks
 * on mLockObject until an S3FileUploadListener callback sets mS3UploadProcessed and notifies. On
 * failure the worker posts callback.failure to the main looper; on success postToStream either
 * restreams the existing clip or uploads new clip metadata. All request state lives in fields, so
 * each call overwrites the last.
 */
package com.zalnolin.mazsdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.torritra.analytics.MParticleWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;

class StreamShareHandler implements S3FileUploadListener {
    private final static String LOG_TAG = "StreamSharingHelper";
    private StreamArcOptionType mType;
    private boolean mS3UploadProcessed = false;
    private boolean mS3UploadError = false;
    private String mS3GeneratedImgUrl = null;
    /**
     * Partial path returned by uploadFile; it is handed to uploadClipToStream for new clips and is
     * not set in selected-clip mode.
     */
    private String mPartialS3Path = null;
    private Object mLockObject = new Object();
    private ClipMetaData mClipMetaData = null;
    private boolean mIsSelectedClipMode = false;
    private Map<String, String> mNetworkOptionList = null;

    public void UploadtoS3andSharetoStream(final Context appContext, final ClipMetaData clipMetaData, StreamArcOptionType type, Map<String, String> networkOptionList, final Callback<Map<String, Object>> callback) {
        mClipMetaData = clipMetaData;
        mType = type;
        mNetworkOptionList = networkOptionList;
        // This runs on the caller's thread before the worker starts, so a success or failure
        // reported synchronously here is already recorded when the worker first checks the flag.
        aboutToStartSharing();
        new Thread(new Runnable() {
            public void run() {
                synchronized (mLockObject) {
                    try {
                        // The while loop covers spurious wakeups and a notify that came before the
                        // wait; an interrupt ends the share with only a log entry and no callback.
                        while (!mS3UploadProcessed)
                            mLockObject.wait();
                    } catch (InterruptedException e) {
                        CommonLogger.logInfo(LOG_TAG, "Upload and stream share failed with exception " + e.getMessage());
                        return;
                    }
                }
                if (mS3UploadError) {
                    CommonLogger.logInfo(LOG_TAG, "Upload to server failed");
                    if (callback != null) {
                        Handler h = new Handler(appContext.getMainLooper());
                        h.post(new Runnable() {   // Delivered on the main thread
                            public void run() {
                                callback.failure(RetrofitError.networkError(null, new IOException("Upload to server failed")));
                            }
                        });
                    }
                } else {
                    postToStream(appContext, callback);
                }
            }
        }).start();
    }

    private void aboutToStartSharing() {
        // A clip that already has an s3_url (selected-clip mode) skips uploading;
        // onSuccessFullyUploading sets all three status fields, so they need no reset here.
        if (mClipMetaData.s3_url != null) {
            mIsSelectedClipMode = true;
            onSuccessFullyUploading(mClipMetaData.s3_url);
        } else {
            mS3UploadProcessed = false;
            mS3UploadError = false;
            mS3GeneratedImgUrl = null;
            mIsSelectedClipMode = false;

            File clipFile = mClipMetaData.mFile;
            // With no file, onUploadFailure marks the request processed with an error, so the
            // worker reports failure instead of waiting forever.
            if (clipFile == null) {
                CommonLogger.logInfo(LOG_TAG, "clip file is null, nothing to upload to server");
                onUploadFailure();
            } else {
                mPartialS3Path = AmazonClientManager.getInstance().uploadFile(clipFile, ClipMetaData.CLIP_FILE_MIME_TYPE, ClipMetaData.CLIP_FILE_EXTENSION, true, StreamShareHandler.this);
            }
        }
    }

    /*
     * Once we upload successfully now we are ready porting actual socializing
     * to the stream.
     */
    private void postToStream(Context appContext, final Callback<Map<String, Object>> callback) {
        // Runs on the worker thread. For a new clip this stores the URL from the upload; in
        // selected-clip mode it writes back the same s3_url.
        mClipMetaData.s3_url = mS3GeneratedImgUrl;
        List<String> hashTags = StreamUtils.getInstance().getTagsFromText(mClipMetaData.mSharingText, false);
        List<RestService.ShareData> shareDataList = new ArrayList<RestService.ShareData>(1);
        // The platform level is sent as a string; for example, SDK_INT 19 becomes "19".
        RestService.ShareData shareData = new RestService.ShareData(mClipMetaData.mSharingText, getSharingOptionName(),
                hashTags, StreamUtils.getInstance().getAppVersion(), StreamUtils.getInstance().getPackageName(),
                "" + android.os.Build.VERSION.SDK_INT, android.os.Build.MODEL, mClipMetaData.mStreamPrivate, mNetworkOptionList);

        MParticleWrapper.getInstance().logClipShared(mClipMetaData.source_url, getSharingOptionName());

        shareDataList.add(shareData);
        if (mIsSelectedClipMode) {
            // In selected-clip mode, success(null, null) is posted with no data from reStream. New
            // clips instead pass the callback to uploadClipToStream.
            RestHelper.getInstance().reStream(mClipMetaData.c_id, shareDataList, false);

            if (callback != null) {
                Handler h = new Handler(appContext.getMainLooper());
                h.post(new Runnable() {   // Delivered on the main thread
                    public void run() {
                        callback.success(null, null);
                    }
                });
            }
        } else {
            RestHelper.getInstance().uploadClipToStream(mClipMetaData.rect, mClipMetaData.source_url,
                    mClipMetaData.alt_url, mPartialS3Path, shareDataList, callback);
        }
        RestHelper.getInstance().logFirstClipUse();
    }

    private String getSharingOptionName() {
        String nameString = null;
        // Any type not matched here, including a null mType, yields null, which is then passed to
        // ShareData and to the analytics log.
        if (mType == StreamArcOptionType.TWITTER) {
            nameString = "Twitter";
        } else if (mType == StreamArcOptionType.CLIPBOARD) {
            nameString = "Clipboard";
        } else if (mType == StreamArcOptionType.EMAIL) {
            nameString = "Email";
        } else if (mType == StreamArcOptionType.EVERNOTE) {
            nameString = "Evernote";
        } else if (mType == StreamArcOptionType.FACEBOOK) {
            nameString = "Facebook";
        } else if (mType == StreamArcOptionType.LINKEDIN) {
            nameString = "LinkedIn";
        } else if (mType == StreamArcOptionType.MESSAGE) {
            nameString = "Message";
        } else if (mType == StreamArcOptionType.PINTEREST) {
            nameString = "Pinterest";
        } else if (mType == StreamArcOptionType.STREAM) {
            nameString = "Stream";
        } else if (mType == StreamArcOptionType.TUMBLR) {
            nameString = "Tumblr";
        } else if (mType == StreamArcOptionType.CAMERA) {
            nameString = "Camera Roll";
        }

        return nameString;
    }

    private void notifyS3StatusUpdate() {
        synchronized (mLockObject) {
            // Callers already hold mLockObject; synchronized is reentrant, so taking it again here
            // does not block.
            mLockObject.notify();  // only one thread will be waiting.
        }
    }

    @Override
    public void onUploadFailure() { // FAILURE
        synchronized (mLockObject) {
            mS3UploadProcessed = true;
            mS3UploadError = true;
            mS3GeneratedImgUrl = null;
            notifyS3StatusUpdate();
        }
    }

    @Override
    public void onSuccessFullyUploading(String generatedUrl) { // SUCCESS
        synchronized (mLockObject) {
            mS3UploadProcessed = true;
            mS3UploadError = false;
            mS3GeneratedImgUrl = generatedUrl;
            notifyS3StatusUpdate();
        }
    }
}
