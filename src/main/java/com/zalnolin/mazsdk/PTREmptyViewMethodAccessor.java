/*
 * Declares two methods, each taking a View to use as an empty view.
 */
package com.zalnolin.mazsdk;

import android.view.View;

interface PTREmptyViewMethodAccessor {

    public void setEmptyView(View newEmptyView);

    public void setEmptyViewInternal(View newEmptyView);
}
