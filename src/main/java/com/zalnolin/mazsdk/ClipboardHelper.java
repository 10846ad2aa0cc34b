/*
 * Shares a clip through the clipboard. startSharing marks the clip private and passes it to
 * StreamShareHandler for upload, and the Retrofit callback decides whether to go on. When it goes
 * on, onPost writes the landing page into a text file whose path comes from the rounded image's
 * path. It then puts a content URI for the image on the system clipboard and reports a CLIPBOARD
 * completion with an error flag. Each callback branch ends in such a completion, so the sharing
 * flow closes whichever way the upload goes.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class ClipboardHelper {
    static ClipboardHelper mInstance = null;

    /**
     * Same lazy singleton as CameraRollHelper, locked on the application context object.
     */
    public static ClipboardHelper getInstance(Context context) {
        synchronized (context.getApplicationContext()) {
            if (mInstance == null) {
                mInstance = new ClipboardHelper();
            }
        }

        return mInstance;
    }

    public void startSharing(final Activity activity, final ClipMetaData clipMetaData) {
        // force private mode
        clipMetaData.mStreamPrivate = true;

        final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);

        Callback<Map<String, Object>> callback = new Callback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> result, Response response) {
                // When both are null, posting goes ahead with the clip's existing landing_page and
                // s3_url.
                if(result == null && response == null) {
                    onPost(activity, clipboard, clipMetaData);
                } else {
                    // A result that is missing, has no "success" entry or a false one ends the
                    // share as failed.
                    if(result != null && Boolean.TRUE.equals(result.get("success"))) {
                        // Server values overwrite the clip's fields. A missing key sets its field
                        // to null, and println then writes the text "null".
                        clipMetaData.landing_page = (String) result.get("landing_page");
                        clipMetaData.s3_url = (String) result.get("s3_url");
                        onPost(activity, clipboard, clipMetaData);
                    } else {
                        StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.CLIPBOARD, true, true);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.CLIPBOARD, true, true);
            }
        };

        StreamShareHandler streamShareHandler = new StreamShareHandler();
        // The upload result arrives through the callback above.
        streamShareHandler.UploadtoS3andSharetoStream(activity.getApplicationContext(), clipMetaData, StreamArcOptionType.CLIPBOARD, null, callback);
    }

    private void onPost(Activity activity, ClipboardManager clipboard, ClipMetaData clipMetaData) {
        // Starts as an error, so a clip without a rounded file is reported as failed and the
        // clipboard is left untouched.
        boolean errorRaised = true;

        File imageFile = clipMetaData.mRoundedFile;
        if (imageFile != null) {
            // Uses a content URI string so that other apps can read the image through a content
            // resolver.
            Uri imageUri = Uri.parse(StreamUtils.getInstance().getContentUriForFile(imageFile));

            FileOutputStream fOut = null;
            PrintWriter pw = null;
            try {
                boolean success = false;

                try {
                    // StreamUtils derives the text file's path from the image's absolute path.
                    File file = new File(StreamUtils.getInstance().getClipboardTextFile(imageFile.getAbsolutePath()));
                    fOut = new FileOutputStream(file);
                    pw = new PrintWriter(new OutputStreamWriter(fOut, "UTF-8"));
                    pw.println(clipMetaData.landing_page);
                    success = true;
                } catch (Exception e) {
                    CommonLogger.logError("ClipboardHelper", "failed to write clipboard text");
                }

                // A write failure sets the error flag here, and a close failure below sets it too.
                errorRaised = !success;
            } finally {
                if (pw != null) {
                    // Flushing pushes the buffered UTF-8 text into fOut before fOut is closed
                    // directly. The writer itself is never closed.
                    pw.flush();
                }
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException ignoredException) {
                        errorRaised = true;
                        CommonLogger.logError("ClipboardHelper::startSharing", "failed to flush data in clipboard text");
                    }
                }
            }

            // The image is placed on the clipboard even when the text file failed. newUri uses the
            // resolver to look up the URI's MIME type.
            ClipData theClip = ClipData.newUri(activity.getContentResolver(), "StreamClip", imageUri);
            clipboard.setPrimaryClip(theClip);
        }

        // close the arc now
        StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.CLIPBOARD, true, errorRaised);
    }
}
