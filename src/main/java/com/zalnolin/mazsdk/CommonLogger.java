package com.zalnolin.mazsdk;

import android.util.Log;

/**
 * SDK-wide logging to android.util.Log. Nothing is written unless logging was turned on with
 * setLoggingEnabled (StreamSDK.init does so from its configuration).
 */
class CommonLogger {

    /**
     * Volatile so a change made by setLoggingEnabled on one thread is seen by logging calls on
     * other threads without locking.
     */
    private static volatile boolean mLoggingEnabled = false;

    private CommonLogger() {
    }

    public static void setLoggingEnabled(boolean enabled) {
        mLoggingEnabled = enabled;
    }

    public static boolean getLoggingEnabled() {
        return mLoggingEnabled;
    }

    public static void logDebug(String tag, String msg) {
        if (mLoggingEnabled) {
            // String.valueOf makes a null message log as "null" instead of reaching Log as null.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void logInfo(String tag, String msg) {
        if (mLoggingEnabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void logError(String tag, String msg) {
        if (mLoggingEnabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    /**
     * Diagnostics meant for staging builds; written like the other levels (at debug level), so it
     * also follows the enabled flag.
     */
    public static void stagingLog(String tag, String msg) {
        if (mLoggingEnabled) {
            Log.d(tag, "[staging] " + String.valueOf(msg));
        }
    }
}
