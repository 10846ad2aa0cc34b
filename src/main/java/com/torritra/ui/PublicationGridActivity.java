package com.torritra.ui;

import android.support.v4.app.FragmentActivity;

/**
 * The store: the Available and Downloaded tabs of issues.
 */
public class PublicationGridActivity extends FragmentActivity {
}
