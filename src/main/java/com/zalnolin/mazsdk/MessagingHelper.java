/*
 * Shares a clip through the messaging apps installed on the device. startSharing marks the clip
 * private, records the activity and application context, and calls onPost. onPost starts an upload
 * through StreamShareHandler and then asks createMessagingIntent for a chooser intent.
 * createMessagingIntent copies the clip into a Stream folder under the public Pictures directory,
 * finds apps that accept an image/jpeg ACTION_SEND, drops email apps and six named social
 * networks, and wraps the rest in a chooser. When no usable chooser comes back, onPost shows a
 * toast chosen by the string key that createMessagingIntent appended.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class MessagingHelper {

    /**
     * Request code passed to startActivityForResult when the chooser is launched.
     */
    private static int MESSAGING_REQUEST_CODE = 20001;

    /**
     * Created lazily by getInstance and then returned to every caller.
     */
    private static MessagingHelper mInstance = null;

    /**
     * Both fields are set in startSharing and read by onPost and createMessagingIntent, so
     * startSharing must run before either of them.
     */
    private Context mAppContext = null;
    private WeakReference<Activity> mWeakActivity = null;

    private MessagingHelper() {
    }

    public static MessagingHelper getInstance(Context context) {
        // The lock is the application context, so calls from any activity of the same app wait on
        // one object while the instance is created.
        synchronized (context.getApplicationContext()) {
            if (mInstance == null) {
                mInstance = new MessagingHelper();
            }
        }
        return mInstance;
    }

    public void startSharing(Activity activity, ClipMetaData content) {
        // The clip is flagged private before onPost hands it to the upload.
        content.mStreamPrivate = true;

        mWeakActivity = new WeakReference<Activity>(activity);
        mAppContext = activity.getApplicationContext();

        onPost(content);
    }

    public void onPost(ClipMetaData clipMetaData) {
        StreamShareHandler shareHandler = new StreamShareHandler();
        // The upload starts before the intent is built, so it is requested whether or not a
        // messaging app is found later; both trailing arguments are null.
        shareHandler.UploadtoS3andSharetoStream(mAppContext, clipMetaData, StreamArcOptionType.MESSAGE, null, null);

        StringBuffer toastMessage = new StringBuffer();
        // On each path that returns null, createMessagingIntent appends a string key to
        // toastMessage, and that key picks the toast text below.
        Intent messagingIntent = createMessagingIntent(clipMetaData, toastMessage);
        if (messagingIntent != null && StreamUtils.getInstance().isIntentAvailable(messagingIntent)) {
            mWeakActivity.get().startActivityForResult(messagingIntent, MESSAGING_REQUEST_CODE);
        } else {
            String toastMessageText = toastMessage.toString();
            // A missing clip file gives the UNKNOWN option type for the toast; any other key
            // reports MESSAGE.
            StreamUtils.getInstance().showToast(StreamUtils.getInstance().getStringFromKey(toastMessageText),
                    toastMessageText.equals("mazsdk_sharingPostingFailed") ? StreamArcOptionType.UNKNOWN : StreamArcOptionType.MESSAGE);
        }
    }

    private Intent createMessagingIntent(ClipMetaData clipMetaData, StringBuffer toastMessage) {

        // Without a rounded file there is nothing to attach, so the failure key is recorded and no
        // intent is built.
        File clipFile = clipMetaData.mRoundedFile;
        if (clipFile == null) {
            toastMessage.append("mazsdk_sharingPostingFailed");
            return null;
        }
        String dataType = "image/jpeg";
        File externalStorageFile = null;

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(dataType);

        String messageIntentText = clipMetaData.getClipSharingTextWithTagsAndUrl();
        shareIntent.putExtra(Intent.EXTRA_TEXT, messageIntentText);

        // The copy goes to Pictures/Stream/ under external storage and keeps the clip file's own
        // name.
        externalStorageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + File.separator + "Stream" + File.separator + clipFile.getName());

        externalStorageFile.getParentFile().mkdirs(); // NOTE: Avoid file not found exception

        StreamUtils.getInstance().copyFile(clipFile, externalStorageFile);
        Uri uri = Uri.parse(StreamUtils.getInstance().getContentUriForFile(clipFile));

        // Add a clip file for attachment
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // Email intent to get the list of Email application available
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // This intent is used only to query installed email apps, which are then filtered out of
        // the messaging list.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "My Clip");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "abcd");

        // Find all activities that can be used to perform Messaging action i.e. "shareIntent"
        final PackageManager pm = mAppContext.getPackageManager();
        final List<ResolveInfo> messagingApps = pm.queryIntentActivities(shareIntent, 0);

        final List<Intent> intentList = new ArrayList<Intent>();

        // List of Email application installed on an Android phone
        final List<ResolveInfo> emailApps = pm.queryIntentActivities(emailIntent, 0);

        // Build one targeted share intent per messaging application
        for (int i = 0; i < messagingApps.size(); i++) {
            ResolveInfo tempResolveInfo = messagingApps.get(i);

            String packageName = tempResolveInfo.activityInfo.packageName;
            // Each intent repeats the text and attachment of shareIntent but is pinned to one
            // package, so the chooser lists that app directly.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType(dataType);
            intent.putExtra(Intent.EXTRA_TEXT, messageIntentText);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Set this "intent" to the package
            intent.setPackage(packageName);

            // Add this "intent" to the share array list
            intentList.add(intent);

            // The intent was appended first and is taken off again when the package turns out to
            // be an email app or a listed social network, so only messaging targets remain in
            // intentList.
            boolean isEmailApp = false;

            // Compare applications in the "messagingApps" list against applications in the
            // "emailApps" list. Remove the application from the "intentList".
            for (int j = 0; j < emailApps.size(); j++) {
                ResolveInfo emailTempResolveInfo = emailApps.get(j);

                String emailPackageName = emailTempResolveInfo.activityInfo.packageName;
                // This is a substring test: the package counts as an email app when some email
                // app's package name contains it.
                if (emailPackageName.contains(packageName)) {
                    // If the package is present
                    intentList.remove(intentList.size() - 1);
                    isEmailApp = true;
                    break;
                }
            }
            if (isEmailApp) {
                continue;
            }

            // Handle excluding sharing to social networks which Stream supports
            if (packageName.contains("twitter")
                    || packageName.contains("facebook")
                    || packageName.contains("linkedin")
                    || packageName.contains("evernote")
                    || packageName.contains("pinterest")
                    || packageName.contains("tumblr")) {
                // A package name containing any of the six words above, such as one containing
                // tumblr, drops the intent that was just added.
                intentList.remove(intentList.size() - 1);
                continue;
            }

        }

        // Intent to show messaging application selection dialog
        if (intentList.size() > 0) {
            // The first kept intent becomes the chooser's target and leaves the list; with kept
            // intents A, B and C, the chooser wraps A and offers B and C as initial intents.
            Intent openInChooser = Intent.createChooser(intentList.remove(0), "Select Messaging App");

            // With only one kept intent the list is now empty, so no extra intents are attached.
            if (intentList.size() > 0) {
                Parcelable[] extraIntents = intentList.toArray(new Parcelable[0]);
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            }

            return openInChooser;

        } else {
            // Sharing is marked finished, with both flags false, before the no-app key is recorded
            // for the toast.
            StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.MESSAGE, false, false);
            toastMessage.append("mazsdk_no_msg_app");
            return null;
        }
    }
}
