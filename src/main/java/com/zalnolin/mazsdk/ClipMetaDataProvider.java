/*
 * Lets host code supply sharing details for a clip: it receives the clip rectangle and target
 * network, and returns URLs, text, subject and hashtags.
 */
package com.zalnolin.mazsdk;

import android.graphics.Rect;

public interface ClipMetaDataProvider {
    class ClipDataForClip {
        public Rect mClipRect = null;
        public StreamArcOptionType mForSharingNetwork = StreamArcOptionType.UNKNOWN;
    };

    class StreamClipData {
        public String mSourceUrl = null;
        public String mAlternateUrl = null;
        public String mSharingText = null;
        public String mSharingSubject = null;
        public String mHashTags = null;
    };

    public StreamClipData getStreamMetaData(ClipDataForClip clipData);
}
