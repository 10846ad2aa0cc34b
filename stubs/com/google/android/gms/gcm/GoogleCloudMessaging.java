// Stand-in for Google Play services' GoogleCloudMessaging (GCM): only the members this app calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging sInstance = null;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * The type of a received GCM intent: its "message_type" extra, or a regular message when the
     * extra is absent.
     */
    public String getMessageType(Intent intent) {
        String messageType = (intent != null) ? intent.getStringExtra(EXTRA_MESSAGE_TYPE) : null;
        return (messageType != null) ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
