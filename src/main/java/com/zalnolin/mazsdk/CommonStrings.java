/*
 * Groups the key names for the SDK's login, sharing, help-bubble and stream-account text. Each
 * value is a key name, not the text shown to the user. EmailHelper passes POSTING_FAILED and
 * NO_EMAIL_APP to StreamUtils.getStringFromKey to get the words it displays. Every value here
 * begins with mazsdk_.
 */
package com.zalnolin.mazsdk;

/**
 * Package-private, so only classes in com.zalnolin.mazsdk can refer to these keys. A lookup
 * matches the value, not the constant's name, so editing a value points every caller at a
 * different entry.
 */
class CommonStrings {
	// Login Flow
	public static final String LOGIN_FAILED = "mazsdk_login_failed";
	public static final String LOGIN_FAILED_RETRY_MSG = "mazsdk_login_failed_retry";
	public static final String NO_NETWORK_AVAILABLE_MSG = "mazsdk_no_network_available";
	public static final String OAUTH_FAILED_MSG = "mazsdk_oauth_failed";
	public static final String CANCEL_STRING = "mazsdk_cancel";
	public static final String FACEBOOK_AUTH_TITLE= "mazsdk_fbauthtext";
	public static final String TWITTER_AUTH_TTILE ="mazsdk_twitterauthtext";
	public static final String EVERNOTE = "mazsdk_evernote";
	public static final String EVERNOTE_AUTH_TITLE = "mazsdk_evernoteauthtext";	
	public static final String LINKEDIN_AUTH_TITLE = "mazsdk_linkedinauthtext";
	public static final String TUMBLR_AUTH_TITLE = "mazsdk_tumblrauthtext";
	public static final String INCORRECT_EMAIL_MSG = "mazsdk_incorrectemail_msg";	
	public static final String INCORRECT_EMAIL_TITLE = "mazsdk_incorrectemail_title";
	/**
	 * EmailHelper shows this key's text as a toast when the clip has no rounded file to attach.
	 */
	public static final String POSTING_FAILED = "mazsdk_sharingPostingFailed";
	public static final String AUDIENCE = "mazsdk_audience";
	public static final String POSTING_SUCCESS = "mazsdk_sharingPostingSuccess";
	public static final String INSTALL_PINTEREST = "mazsdk_install_pinterest";
	public static final String SHARING_OPTIONS = "mazsdk_sharing_options";
    public static final String STREAM_OPTIONS = "mazsdk_stream_options";

	public static final String ALERT_LOGOUT_TITLE = "mazsdk_logout_alert_title";
	public static final String ALERT_LOGOUT_NETWORK = "mazsdk_network_logout_message";
	public static final String ALERT_LOGOUT_ACCOUNT ="mazsdk_stream_account_logout_message";
	public static final String SAVETO_STREAM_HELP_TEXT = "mazsdk_saveto_stream_help";
	/**
	 * Unlike its neighbours, the value does not follow the constant's name, so searching for the
	 * name will not find the key.
	 */
	public static final String RESTREAM_HELP_TEXT = "mazsdk_sharing_sheet_post_button_rstr";
	public static final String GOTO_SOURCE_HELP_TEXT = "mazsdk_goto_src_help";
    public static final String BRAND_USER_HELP_TEXT = "mazsdk_brand_user_help";
    public static final String BRAND_HELP_TEXT = "mazsdk_brand_help";
    public static final String SOURCETYPE_APP_HELP_TEXT = "mazsdk_sourcetype_app";
    public static final String SOURCETYPE_WEB_HELP_TEXT = "mazsdk_sourcetype_web";


    //Stream account creation

    public static final String LOGIN_OPTIONS = "mazsdk_login_options";
    public static final String LOGGED_IN_WITH = "mazsdk_logged_in_with";
    public static final String STREAM_PROCESSING = "mazsdk_processing";

	public static final String MY_STREAM = "mazsdk_my_stream";
	public static final String NOTEBOOK = "mazsdk_notebook";
	public static final String STREAM = "mazsdk_stream";
	public static final String LOGIN_PERMISSIONS_MSG = "mazsdk_login_permissions_msg";
	public static final String EMAIL_SENT = "mazsdk_email_sent";
	public static final String NO_MSG_APP = "mazsdk_no_msg_app";
	/**
	 * EmailHelper shows this key's text when no installed activity answers its message/rfc822 send
	 * intent.
	 */
	public static final String NO_EMAIL_APP = "mazsdk_no_email_app";
	public static final String CHECK_EMAIL_PASSWD_RESET = "mazsdk_check_email_passwdreset";
	public static final String STREAM_ACCOUNT = "mazsdk_stream_account";
	public static final String STREAM_VERSION = "mazsdk_version";
    public static final String STREAM_LEGAL = "mazsdk_legal";
    public static final String STREAM_PRIVACY_POLICY = "mazsdk_privacy_policy";
    public static final String STREAM_TERMS_OF_SERVICE= "mazsdk_terms_of_service";
    public static final String STREAM_CREATE_ACCOUNT= "mazsdk_create_stream_account";
    public static final String STREAM_PREFS= "mazsdk_prefs_stream";

    public static final String STREAM_LOGIN_LEGAL = "mazsdk_streamlogin_legal_text";
    public static final String STREAM_LOGIN_LEGAL_SPACER = "mazsdk_streamlogin_legal_spacer";
}
