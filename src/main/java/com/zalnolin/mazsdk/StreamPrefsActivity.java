package com.zalnolin.mazsdk;

import android.app.Activity;

/**
 * Stream settings: the optional sharing networks on and off, the stream account, the version.
 */
public class StreamPrefsActivity extends Activity {
}
