/*
 * Holds one clip record whose public field names match the feed's JSON keys, and converts it to
 * Gson JSON or to ContentValues for storage. toContentValues writes the columns shared by every
 * stream type, then the extra columns for BRAND or BRAND_USER. ClipMetaData.fromCursor rebuilds an
 * object from those columns for the same two types.
 */
package com.zalnolin.mazsdk;

import android.content.ContentValues;

import com.google.gson.Gson;

import java.util.List;

class ClipFeedData {
    // attributes coming from the feed/server
    public String _id;
    public String order;
    public List<RestService.ShareData> data;
    public long app_id;
    public List<String> user;
    public String p_name;
    public String c_id;
    public String brand;
    public String brand_dis;
    /**
     * Four values in the order left, top, width, height.
     */
    public List<Float> rect;
    public String s3_path;
    public String source_url;
    public String updated_at;
    public String access;
    public List<String> shared_list;
    public int reclip;
    public String domain;
    public String landing_page;
    public String s3_url;
    public String alt_url;
    public List<String> hashtags;

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public ContentValues toContentValues(StreamType streamType) {
        ContentValues cv = new ContentValues();

        cv.put("clip_id", _id);
        cv.put("p_name", p_name);
        cv.put("app_id", app_id);
        cv.put("brand", brand);
        cv.put("brand_dis", brand_dis);

        // The rectangle columns are written only when exactly four values are present. A list of
        // three values, or a null list, writes none of them.
        if ((rect != null) && (rect.size() == 4)) {
            cv.put("rect_left", rect.get(0));
            cv.put("rect_top", rect.get(1));
            cv.put("rect_width", rect.get(2));
            cv.put("rect_height", rect.get(3));
        }

        cv.put("s3_path", s3_path);
        cv.put("source_url", source_url);
        cv.put("updated_at", updated_at);
        cv.put("s3_url", s3_url);
        cv.put("landing_page", landing_page);

        // Lists are stored as comma-separated text. A null list leaves its column out of the
        // values.
        if (shared_list != null) {
            cv.put("shared_list", StreamUtils.getInstance().listToCommaSeparatedString(shared_list));
        }

        cv.put("c_id", c_id);

        // Any stream type other than BRAND or BRAND_USER gets only the shared columns.
        switch (streamType) {
            case BRAND:
                cv.put("access", access);
                cv.put("domain", domain);
                cv.put("reclip", reclip);
                if (user != null) {
                    cv.put("users", StreamUtils.getInstance().listToCommaSeparatedString(user));
                }
                if (hashtags != null) {
                    cv.put("hashtags", StreamUtils.getInstance().listToCommaSeparatedString(hashtags));
                }
                break;
            case BRAND_USER:
                // The order value goes into the column named order1, not order.
                cv.put("order1", order);
                if (data != null) {
                    Gson gson = new Gson();
                    // The share data list is stored as JSON text, and fromCursor parses it back
                    // with a TypeToken.
                    cv.put("data", gson.toJson(data));
                }
                break;
        }

        return cv;
    }

    public static String toJson(ClipFeedData clipData) {
        Gson gson = new Gson();
        return gson.toJson(clipData);
    }

    /**
     * Gson fills the public fields from matching keys. Keys missing from the JSON leave their
     * fields at default values.
     */
    public static ClipFeedData fromJson(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, ClipFeedData.class);
    }
}
