package com.zalnolin.mazsdk;

import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * This class is used for capturing the analytics data.
 *
 */
class Analytics {

    /**
     * Cached after the first lookup. Generated once and stored under "mazsdk_uuid", so it is
     * reused across launches.
     */
    private static String mUUID = null;

    //Time object used for holding the start time of a event
    private Time mStartTime = new Time();
    private long mStartTimeInMillis = 0;
    /**
     * Object that holds the data saved for a particular session
     */
    private Map<String, Object> mData = null;

    /**
     * Get the unique device id.
     *
     * @return the unique id
     */
    public static String getUniqueId() {
        if (mUUID == null) {
            SharedPreferences pref = StreamUtils.getInstance()
                    .getPreferences();
            mUUID = pref.getString("mazsdk_uuid", null);
            if (mUUID == null) {
                mUUID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("mazsdk_uuid", mUUID);
                editor.commit();
            }
        }
        return mUUID;
    }

    /**
     * Starts a new event.
     * The data is saved and will be uploaded when an end session is triggered
     *
     * @param name The name of the event
     * @param data Any additional data besides the standard data is provided with this object
     */
    void startSession(String name, Map<String, Object> data) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateString = df.format(new Date());

        // Each start replaces the previous session data. Caller data goes in first, so "s", "u_id"
        // and "name" override caller keys with the same names.
        mData = new HashMap<String, Object>();
        if (data != null) {
            mData.putAll(data);
        }

        mData.put("s", dateString);
        mData.put("u_id",
                StreamData.getInstance().getUserUniqueId());
        mData.put("name", name);

        mStartTime.setToNow();
        mStartTimeInMillis = mStartTime.toMillis(true);
    }

    /**
     * Method that triggers the end of session event. Calculates the duration of session and
     * posts the session details to the server
     *
     * @param data Any additional data besides the standard data is provided with this object
     */
    void endSession(Map<String, Object> data) {
        // startSession must have run first, since mData is only created there.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateString = df.format(new Date());
        mStartTime.setToNow();
        // Whole seconds, truncated: 90500 ms gives 90.
        long duration = (mStartTime.toMillis(true) - mStartTimeInMillis) / DateUtils.SECOND_IN_MILLIS;
        if (data != null) {
            mData.putAll(data);
        }

        // Written after the caller data, so "e" and "dur" always win over caller keys.
        mData.put("e", dateString);
        mData.put("dur", duration);
        RestHelper.getInstance().logStreamSession(mData);
    }
}
