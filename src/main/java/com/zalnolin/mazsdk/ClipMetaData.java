/*
 * Extends the feed record with local sharing state: image files, title, sharing text, location and
 * a private flag. Copies are made by serializing to JSON and parsing the result back, which yields
 * a fresh object. fromCursor builds an instance from a stored row. The text helpers build the
 * outgoing message from mSharingText.
 */
package com.zalnolin.mazsdk;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

class ClipMetaData extends ClipFeedData {
    /**
     * The extension, MIME type and compress format all describe JPEG and have to change together.
     */
    public static final String CLIP_FILE_EXTENSION = ".jpg";
    public static final String CLIP_FILE_MIME_TYPE = "image/jpeg";
    public static final Bitmap.CompressFormat CLIP_BITMAP_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    public File mFile = null;
    public File mRoundedFile = null;

    public String mTitle = "";
    public String mSharingText = "";
    public Location mLocation = null;

    /**
     * Set to true by ClipboardHelper before it uploads.
     */
    public boolean mStreamPrivate = false;

    // just fires a json based cloning
    public static ClipMetaData getInstance(ClipFeedData feedData) {
        // The JSON of a plain feed record has no keys for the local fields, so those fields keep
        // the defaults of ClipMetaData.
        return ClipMetaData.fromJson(feedData.toJson());
    }

    // for cloning
    public static ClipMetaData getInstance(ClipMetaData clipData) {
        return ClipMetaData.fromJson(clipData.toJson());
    }

    public ClipMetaData() {
    }

    /**
     * A sharing text of "Hi" becomes "Hi #stream". An empty text gives " #stream" with a leading
     * space.
     */
    public String getClipSharingTextWithDefaultTags() {
        // get the sharing text
        String clipSharingText = mSharingText;

        // append default hashtags
        clipSharingText += " #stream";

        return clipSharingText;
    }

    /**
     * "Hi" with landing page L gives "Hi #stream L". A null landing page gives just "Hi #stream".
     */
    public String getClipSharingTextWithTagsAndUrl() {
        // get the sharing text
        String clipSharingText = mSharingText;

        // append default hashtags
        clipSharingText += " #stream";

        // append landing page
        clipSharingText += (landing_page == null) ? "" : (" " + landing_page);

        return clipSharingText;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static String toJson(ClipMetaData clipData) {
        Gson gson = new Gson();
        return gson.toJson(clipData);
    }

    public static ClipMetaData fromJson(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, ClipMetaData.class);
    }

    /**
     * Rebuilds a clip from the current row. BaseClipData accessors read the columns common to
     * every type, and BrandClipData or BrandUserClipData accessors read the type-specific ones.
     * Local fields such as the files and the sharing text stay at their defaults.
     */
    public static ClipMetaData fromCursor(Cursor c, StreamType streamType) {
        ClipMetaData clipMetaData = new ClipMetaData();

        clipMetaData._id = ClipsContentProvider.BaseClipData.getSharedId(c);
        clipMetaData.app_id = ClipsContentProvider.BaseClipData.getAppId(c);
        clipMetaData.p_name = ClipsContentProvider.BaseClipData.getPackageName(c);
        clipMetaData.brand = ClipsContentProvider.BaseClipData.getBrand(c);
        clipMetaData.brand_dis = ClipsContentProvider.BaseClipData.getBrandDisplayName(c);

        // Always holds four entries in left, top, width, height order, which lets toContentValues
        // write the rectangle back.
        clipMetaData.rect = new ArrayList<Float>();
        clipMetaData.rect.add(ClipsContentProvider.BaseClipData.getRectLeft(c));
        clipMetaData.rect.add(ClipsContentProvider.BaseClipData.getRectTop(c));
        clipMetaData.rect.add(ClipsContentProvider.BaseClipData.getRectWidth(c));
        clipMetaData.rect.add(ClipsContentProvider.BaseClipData.getRectHeight(c));

        clipMetaData.s3_path = ClipsContentProvider.BaseClipData.getS3Path(c);
        clipMetaData.source_url = ClipsContentProvider.BaseClipData.getSourceUrl(c);
        clipMetaData.updated_at = ClipsContentProvider.BaseClipData.getUpdatedAt(c);
        clipMetaData.s3_url = ClipsContentProvider.BaseClipData.getS3Url(c);
        clipMetaData.landing_page = ClipsContentProvider.BaseClipData.getLandingPage(c);

        // Comma-separated text from the row is split back into a list.
        clipMetaData.shared_list = StreamUtils.getInstance().commaSeparatedStringToList(ClipsContentProvider.BaseClipData.getSharedList(c));

        clipMetaData.c_id = ClipsContentProvider.BaseClipData.getClipId(c);

        switch (streamType) {
            case BRAND:
                clipMetaData.access = ClipsContentProvider.BrandClipData.getAccess(c);
                clipMetaData.domain = ClipsContentProvider.BrandClipData.getDomain(c);
                clipMetaData.reclip = ClipsContentProvider.BrandClipData.getReclipCount(c);

                clipMetaData.user = StreamUtils.getInstance().commaSeparatedStringToList(ClipsContentProvider.BrandClipData.getUsers(c));

                clipMetaData.hashtags = StreamUtils.getInstance().commaSeparatedStringToList(ClipsContentProvider.BrandClipData.getHashtags(c));
                break;
            case BRAND_USER:
                clipMetaData.order = ClipsContentProvider.BrandUserClipData.getOrder(c);
                String flatennedData = ClipsContentProvider.BrandUserClipData.getData(c);
                if (flatennedData != null) {
                    Gson gson = new Gson();
                    // The TypeToken keeps the element type List<ShareData>, which a plain List
                    // class literal loses to erasure. Gson needs it to build ShareData objects.
                    Type listType = new TypeToken<List<RestService.ShareData>>() {}.getType();
                    clipMetaData.data = gson.fromJson(flatennedData, listType);
                }
                break;
        }

        return clipMetaData;
    }
}
