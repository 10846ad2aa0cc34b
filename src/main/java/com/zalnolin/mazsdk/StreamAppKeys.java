package com.zalnolin.mazsdk;

/*
 * Application specific class providing Keys specific to application.
 * This keys are hardcoded after registering with the concerned Site like Facebook, Evernote, etc.
 */


class StreamAppKeys {
	
	//Replace them with your own keys.
	
	//Facebook REDIRECT_URL
	public static final String FACEBOOK_OAUTH_REDIRECT_URL = "http://www.sdkvendor.example/facebook/authorized";


	//Linkedin REDIRECT_URL
	public static final String LINKEDIN_OAUTH_REDIRECT_URL = "http://linkedin_oauth/success";


	//Twitter REDIRECT_URL
	public static final String TWITTER_OAUTH_REDIRECT_URL = "x-oauthflow-mazsdk-stream://callback?denied";

	
	//Evernote keys
	public static final String EVERNOTE_CONSUMER_KEY = "YOUR_EVERNOTE_CONSUMER_KEY";
	/**
	 * Placeholders that must be replaced with values from registering the application with
	 * Evernote.
	 */
	public static final String EVERNOTE_CONSUMER_SECRET = "YOUR_EVERNOTE_CONSUMER_SECRET";
	/**
	 * Evernote and Twitter use the same callback scheme as OAUTH_CALLBACK_URL, with the denied
	 * query.
	 */
	public static final String EVERNOTE_OAUTH_REDIRECT_URL = "x-oauthflow-mazsdk-stream://callback?denied";
	
	//OAuth Callback
	public static final String OAUTH_CALLBACK_URL = "x-oauthflow-mazsdk-stream://callback";

}
