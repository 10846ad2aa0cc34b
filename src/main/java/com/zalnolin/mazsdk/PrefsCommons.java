/*
 * Holds the string keys the SDK names its stored entries by, as static final constants, so every
 * class refers to a given entry with the same key. PinterestHelper shows one use: it writes
 * PREF_IS_PINTEREST_DIALOG_SHOWING as a boolean into the activity's saved-state Bundle and reads
 * it back on restore. Because the values are compile-time constants, the Java compiler copies them
 * into each class that uses them, so a changed value takes effect only after those classes are
 * rebuilt. No two constants share a value, so two of them never address the same entry in one
 * Bundle or map.
 */
package com.zalnolin.mazsdk;

class PrefsCommons {

    /**
     * This group uses the mazsdk_ prefix followed by a short segment such as user_ or str_; after
     * a value changes, entries written under the old value are no longer found.
     */
    public static final String PREF_STREAM_USER_UNIQUE_ID = "mazsdk_user_id";
    public static final String PREF_STREAM_MAZ_AUTH_TOKEN = "mazsdk_user_token";
    public static final String PREF_STREAM_BRAND = "mazsdk_str_brand";
    public static final String PREF_STREAM_BRAND_NAME = "mazsdk_str_brname";
    public static final String PREF_STREAM_BRANDICON_RSRC_ID = "mazsdk_str_brandicon_rsrcid";
    public static final String PREF_STREAM_HASHTAGS = "mazsdk_str_htags";
    public static final String PREF_STREAM_APIKEY = "mazsdk_str_apikey";
    public static final String PREF_STREAM_DEFAULTSOURCEURL = "mazsdk_str_defaultsrcurl";
    public static final String PREF_STREAM_PENDING_CLIPDATA = "mazsdk_stream_pending_clipdata";

    /**
     * The sd_ segment groups the keys named for the sharing dialog.
     */
    public static final String PREF_SHARINGDIALOG_CLIPDATA_KEY = "mazsdk_sd_clipdatakey";
    public static final String PREF_SHARINGDIALOG_COMMENT = "mazsdk_sd_commentstr";

    /**
     * Keys carrying the lo_ segment, named for the login dialog.
     */
    public static final String PREF_LOGIN_DLG_CLIPDATA_KEY = "mazsdk_lo_clipdatakey";
    public static final String PREF_LOGIN_DLG_EMAIL = "masdk_lo_mail";
    public static final String PREF_LOGIN_DLG_PASSWD = "mazsdk_lo_pwd";
    public static final String PREF_LOGIN_DLG_IN_PROGRESS = "mazsdk_lo_progress";
    public static final String PREF_LOGIN_DLG_ALERT_SHOWN = "mazsdk_lo_alert";

    /**
     * A single key with the ad_ segment, kept apart from the sd_ and lo_ clip-data keys so the
     * three never overwrite one another.
     */
    public static final String PREF_AUTHDIALOG_CLIPDATA_KEY = "mazsdk_ad_clipdatakey";

    public static final String PREF_STREAM_USERNAME = "mazsdk_username";
    public static final String PREF_STREAM_USER_EMAIL = "mazsdk_email";
    public static final String PREF_STREAM_USER_IMG_URL = "mazsdk_user_imgurl";

    public static final String PREF_STREAM_USERLOGIN_CHECK = "mazsdk_stream_userlogincheck";

    /**
     * PinterestHelper.saveState writes this key as a boolean on every call and also passes the
     * same Bundle to SharingDialog.saveState, so any key written there must differ from this one
     * or one value would replace the other; restoreState reads it with a default of false.
     */
    public static final String PREF_IS_PINTEREST_DIALOG_SHOWING = "mazsdk_pinterest_show";

    /**
     * These share the _show suffix of the Pinterest key, and each value is distinct, so several
     * dialogs can record their state side by side in one Bundle.
     */
    public static final String PREF_IS_MESSAGING_DIALOG_SHOWING = "mazsdk_sms_show";
    public static final String PREF_IS_CAMERAROLL_DIALOG_SHOWING = "mazsdk_camera_show";
    public static final String PREF_IS_EMAIL_DIALOG_SHOWING = "mazsdk_email_show";
    public static final String PREF_IS_HELP_DIALOG_SHOWING = "mazsdk_help_show";

    /**
     * The selected-image keys share the sel_img_ stem; the data key ends in a capital D, and key
     * lookups are case-sensitive, so it must be typed exactly.
     */
    public static final String PREF_SELECTED_IMG_SHOWN = "mazsdk_sel_img_shown";
    public static final String PREF_SELECTED_IMG_RADIUS = "mazsdk_sel_img_clipradius";
    public static final String PREF_SELECTED_IMG_TEXT = "mazsdk_sel_img_cliptext";
    public static final String PREF_SELECTED_IMG_DATA = "mazsdk_sel_img_clipData";
    public static final String PREF_SELECTED_IMG_URI = "mazsdk_sel_img_uri";
    public static final String PREF_SELECTED_IMG_INDEX = "mazsdk_sel_img_index";

    public static final String PREF_CLIP_HELP_SHOWN = "cliphelpshown";

    /**
     * The prefs_ segment keeps these two alert flags apart from the str_login_alert_shown key
     * below.
     */
    public static final String PREF_OPTIONS_LOGIN_ALERT_SHOWN = "mazsdk_prefs_login_alert_shown";
    public static final String PREF_OPTIONS_ACCOUNT_ALERT_SHOWN = "mazsdk_prefs_account_alert_shown";

    /**
     * These two values differ only in str_ versus stream_ and in word order, so refer to the right
     * constant rather than retyping a value.
     */
    public static final String PREF_STREAM_LOGIN_UI_NW_TYPE = "mazsdk_str_login_nw";
    public static final String PREF_STREAM_LOGIN_NW_TYPE = "mazsdk_stream_login_nw";
    public static final String PREF_STREAM_LOGIN_ALERT_SHOWN = "mazsdk_str_login_alert_shown";
    public static final String PREF_STREAM_LOGIN_ALERT_TITLE = "mazsdk_str_login_alert_title";
    public static final String PREF_STREAM_LOGIN_ALERT_MESSAGE = "mazsdk_str_login_alert_msg";

    /**
     * These tw_ login keys sit under str_login_, apart from the network keys that begin with
     * mazsdk_tw_ further down.
     */
    public static final String PREF_STREAM_LOGIN_TW_SHOWN = "mazsdk_str_login_tw_shown";
    public static final String PREF_STREAM_LOGIN_TW_TOKEN = "mazsdk_str_login_tw_token";
    public static final String PREF_STREAM_LOGIN_TW_UNAME = "mazsdk_str_login_tw_uname";
    public static final String PREF_STREAM_LOGIN_TW_IMGURL = "mazsdk_str_login_tw_imgurl";

    // Stream Alert help topics shown status
    public static final String PREF_GOTO_SOURCE_HELP_SHOWN = "mazsdk_goto_src_help_shown";
    public static final String PREF_RESTREAM_HELP_SHOWN = "mazsdk_restream_help_shown";
    public static final String PREF_SOURCE_TYPE_APP_HELP_SHOWN = "mazsdk_src_type_app_help_shown";
    public static final String PREF_SOURCE_TYPE_WEB_HELP_SHOWN = "mazsdk_src_type_web_help_shown";
    public static final String PREF_STREAM_TYPE_HELP_SHOWN = "mazsdk_str_type_help_shown";
    public static final String PREF_STREAM_TYPE_LAST_SHOWN = "mazsdk_str_type_lshown";
    public static final String PREF_SAVETO_STREAM_HELP_SHOWN = "mazsdk_saveto_str_help_shown";


    public static final String PREF_STREAM_LEARN_STREAM = "mazsdk_stream_learn_stream";
    public static final String PREF_STREAM_LIST_SCROLL = "mazsdk_stream_list_scroll";
    public static final String PREF_STREAM_LIST_STATES = "mazsdk_stream_list_states";

    // Clip Sizing
    public static final String PREF_CLIP_WIDTH = "mazsdk_clipW";
    public static final String PREF_CLIP_HEIGHT = "mazsdk_clipH";
    public static final String PREF_CLIP_POS_X = "mazsdk_clipX";
    public static final String PREF_CLIP_POS_Y = "mazsdk_clipY";
    public static final String PREF_CLIP_ORIENTATION = "mazsdk_clip_orient";
    public static final String PREF_IS_FULL_SCREEN = "mazsdk_clip_fs";

    /**
     * Each network group uses a two-letter segment (tw, fb, tu, li, en) and the shared suffixes
     * _at, _ats, _cur and _rtf, so keys for a new network can follow the same pattern without
     * clashing.
     */
    public static final String PREF_TWITTER_ACCESS_TOKEN = "mazsdk_tw_at";
    public static final String PREF_TWITTER_ACCESS_TOKEN_SECRET = "mazsdk_tw_ats";
    public static final String PREF_TWITTER_COOKIE_URLS = "mazsdk_tw_cur";
    public static final String PREF_TW_REQ_TOKEN_FETCH = "mazsdk_tw_rtf";

    /**
     * Beyond the shared suffixes, the fb group adds two audience keys.
     */
    public static final String PREF_FACEBOOK_ACCESS_TOKEN = "mazsdk_fb_at";
    public static final String PREF_FACEBOOK_ACCESS_TOKEN_SECRET = "mazsdk_fb_ats";
    public static final String PREF_FACEBOOK_COOKIE_URLS = "mazsdk_fb_cur";
    public static final String PREF_FB_REQ_TOKEN_FETCH = "mazsdk_fb_rtf";
    public static final String PREF_FB_AUDIENCE = "mazsdk_fb_audience";
    public static final String PREF_FB_AUDIENCEID = "mazsdk_fb_audienceid";

    /**
     * The tu group adds a blog-name key to the shared suffixes.
     */
    public static final String PREF_TUMBLR_ACCESS_TOKEN = "mazsdk_tu_at";
    public static final String PREF_TUMBLR_ACCESS_TOKEN_SECRET = "mazsdk_tu_ats";
    public static final String PREF_TU_REQ_TOKEN_FETCH = "mazsdk_tu_rtf";
    public static final String PREF_TUMBLR_BLOG_NAME = "mazsdk_tu_blg";
    public static final String PREF_TUMBLR_COOKIE_URLS = "mazsdk_tu_cur";

    public static final String PREF_LINKEDIN_ACCESS_TOKEN = "mazsdk_li_at";
    public static final String PREF_LINKEDIN_ACCESS_TOKEN_SECRET = "mazsdk_li_ats";
    public static final String PREF_LINKEDIN_COOKIE_URLS = "mazsdk_li_cur";
    public static final String PREF_LI_REQ_TOKEN_FETCH = "mazsdk_li_rtf";

    /**
     * The en group is the largest, adding a raw token key and notebook keys for ids, names, and
     * the selected and default entries.
     */
    public static final String PREF_EVERNOTE_ACCESS_TOKEN = "mazsdk_en_at";
    public static final String PREF_EVERNOTE_ACCESS_TOKEN_SECRET = "mazsdk_en_ats";
    public static final String PREF_EVERNOTE_ACCESS_TOKEN_RAW = "mazsdk_en_atr";
    public static final String PREF_EN_NOTEBOOK_IDS = "mazsdk_en_nb_ids";
    public static final String PREF_EN_NOTEBOOKS = "mazsdk_en_nbs";
    public static final String PREF_EN_SELNOTEBOOK_NAME = "mazsdk_en_sel_nb_name";
    public static final String PREF_EN_SELNOTEBOOK_ID = "mazsdk_en_sel_nb_id";
    public static final String PREF_EN_DEFNOTEBOOK_ID = "mazsdk_en_def_nb_id";
    public static final String PREF_EVERNOTE_COOKIE_URLS = "mazsdk_en_cur";
    public static final String PREF_EN_REQ_TOKEN_FETCH = "mazsdk_en_rtf";


    /**
     * The per-network dialog keys end in _show; the fb values lack the lo_ segment that the other
     * four networks use in their login key.
     */
    public static final String PREF_IS_FB_LOGIN_SHOWING = "mazsdk_fb_show";
    public static final String PREF_IS_FB_PROGRESS_SHOW = "mazsdk_fb_pr_show";
    public static final String PREF_IS_FB_SHARE_SHOWING = "mazsdk_fb_sh_show";

    public static final String PREF_IS_TW_LOGIN_SHOWING = "mazsdk_tw_lo_show";
    public static final String PREF_IS_TW_PROGRESS_SHOW = "mazsdk_tw_pr_show";
    public static final String PREF_IS_TW_SHARE_SHOWING = "mazsdk_tw_sh_show";

    public static final String PREF_IS_TU_LOGIN_SHOWING = "mazsdk_tu_lo_show";
    public static final String PREF_IS_TU_PROGRESS_SHOW = "mazsdk_tu_pr_show";
    public static final String PREF_IS_TU_SHARE_SHOWING = "mazsdk_tu_sh_show";

    public static final String PREF_IS_LI_LOGIN_SHOWING = "mazsdk_li_lo_show";
    public static final String PREF_IS_LI_PROGRESS_SHOW = "mazsdk_li_pr_show";
    public static final String PREF_IS_LI_SHARE_SHOWING = "mazsdk_li_sh_show";

    public static final String PREF_IS_EN_LOGIN_SHOWING = "mazsdk_en_lo_show";
    public static final String PREF_IS_EN_PROGRESS_SHOW = "mazsdk_en_pr_show";
    public static final String PREF_IS_EN_SHARE_SHOWING = "mazsdk_en_sh_show";

    /**
     * A single key, distinct from the per-network pref keys below.
     */
    public static final String PREF_SELECTED_BUTTON = "mazsdk_sharing_button";

    /**
     * One key per network, each ending in pref, alongside a matching priority key in the next
     * groups.
     */
    public static final String PREF_TWITTER_KEY = "mazsdk_twitterpref";
    public static final String PREF_FACEBOOK_KEY = "mazsdk_facebookpref";
    public static final String PREF_EVERNOTE_KEY = "mazsdk_evernotepref";
    public static final String PREF_TUMBLR_KEY = "mazsdk_tmblrpref";
    public static final String PREF_LINKEDIN_KEY = "mazsdk_linkedinpref";
    public static final String PREF_PINTEREST_KEY = "mazsdk_pinterestpref";

    /**
     * The priority keys all end in _priority_pref with a four-letter segment per target; this
     * block covers the message, camera, email and clipboard constants.
     */
    public static final String PREF_MESSAGE_PRIORITY_KEY = "mazsdk_mssg_priority_pref";
    public static final String PREF_CAMERA_PRIORITY_KEY = "mazsdk_albm_priority_pref";
    public static final String PREF_EMAIL_PRIORITY_KEY = "mazsdk_mail_priority_pref";
    public static final String PREF_CLIPBOARD_PRIORITY_KEY = "mazsdk_cbrd_priority_pref";

    /**
     * This block covers the six network constants plus the stream constant.
     */
    public static final String PREF_TWITTER_PRIORITY_KEY = "mazsdk_twtr_priority_pref";
    public static final String PREF_FACEBOOK_PRIORITY_KEY = "mazsdk_fcbk_priority_pref";
    public static final String PREF_EVERNOTE_PRIORITY_KEY = "mazsdk_enot_priority_pref";
    public static final String PREF_TUMBLR_PRIORITY_KEY = "mazsdk_tblr_priority_pref";
    public static final String PREF_LINKEDIN_PRIORITY_KEY = "mazsdk_lkdn_priority_pref";
    public static final String PREF_PINTEREST_PRIORITY_KEY = "mazsdk_pint_priority_pref";
    public static final String PREF_STREAM_PRIORITY_KEY = "mazsdk_strm_priority_pref";

    /**
     * Uses the same _priority_pref suffix as the keys above, so a search on that suffix finds this
     * key too.
     */
    public static final String PREF_LAST_ENABLED_PRIORITY = "mazsdk_enbld_priority_pref";
}
