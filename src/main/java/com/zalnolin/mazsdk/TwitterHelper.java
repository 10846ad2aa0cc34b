/*
 * Handles Twitter login and sharing through the same AuthorizationDialogManager hooks. Scribe does
 * the OAuth token exchange and signed REST calls, and twitter4j posts the status. Authorization
 * runs request token, then authorization URL, then access token, and credential verification is
 * switched off. getUserEmail authenticates first, then on a background thread fetches the screen
 * name and profile image and hands them to RestHelper, or broadcasts a login error. The twitter4j
 * client is built lazily from the access token on the first share and dropped on logout, so the
 * next login rebuilds it.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

class TwitterHelper extends AuthorizationDialogManager {
    
    //-- Public static Field --//
    public static final int URL_CHAR_LIMIT = 22;
    /**
     * Public limits for tweet text, kept alongside the 22-character URL allowance above it.
     */
    public static final int TOTAL_CHAR_LIMIT = 140;
    public static final int CHAR_LIMIT_EXTRA_BUFFER = 3; 
    
    //-- Static Singleton Instance --//
    static TwitterHelper mInstance = null;
    
    //-- Private Instance Fields/ References --//
    private OAuthService mOAuthService = null;
    /**
     * Set by doFetchRequestToken and needed by getAuthorizationURL and doFetchAccessToken, in that
     * order.
     */
    private Token mRequestToken = null;
    /**
     * Signs the user-info requests and seeds the twitter4j client. Its token string is also passed
     * to RestHelper.
     */
    private Token mAccessToken = null;
    /**
     * Built from mAccessToken on the first share. Logout sets it to null so that a new login does
     * not reuse the old credentials.
     */
    private twitter4j.Twitter mTwitter = null;   
    
    //-- Private Constructor --//
    private TwitterHelper(Context c) {
        // Unlike Tumblr, Twitter also passes a denial callback URL, the normal callback followed
        // by "?denied".
        super(c, StreamArcOptionType.TWITTER, "x-oauthflow-mazsdk-stream://callback?denied", "x-oauthflow-mazsdk-stream://callback");
    }
    
    //-- Static Method for getting Singleton Instance --//
    public static TwitterHelper getInstance(Context context) {
        
        // The instance is created under the application-context lock, so concurrent first calls
        // produce only one.
        synchronized(context.getApplicationContext()) {
            if (mInstance==null)
                mInstance = new TwitterHelper(context);            
        }
        
        // The constructor is private, so this is the only way to get an instance.
        return mInstance;
    }

    //-- Public Method to get User Info --//
    public void getUserEmail(Activity activity) {
        
        // Kept as a weak reference so this long-lived singleton does not hold the activity in
        // memory.
        mWeakActivity = new WeakReference<Activity>(activity);
        
        // The callback checks the login state itself, so it handles both a successful and a failed
        // authentication.
        doAuthentication(activity, new Callable<Void>() {
                @Override
                public Void call() {
                    
                    // Looks up the singleton through the application context, which returns this
                    // same instance.
                    if (!TwitterHelper.getInstance(mAppContext).isLoggedIn()) {
                        (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Broadcasts the permissions message as an error on its own
                                    // thread.
                                    RestHelper.UserLogin.broadcastError(StreamUtils.getInstance().getStringFromKey(
                                            "mazsdk_login_permissions_msg"));
                                }
                            })).start();                
                    }
                    else {
                        
                        (new Thread(new Runnable() {
                                @Override
                                public void run() {                                
                                    // These stay null unless both requests succeed. The check
                                    // after the try block depends on that.
                                    String username = null;
                                    String imgUrl = null;
                                    Response response = null;
                                    
                                    try {
                                        // The first call, verify_credentials, gives the screen
                                        // name of the authenticated account.
                                        OAuthRequest request = new OAuthRequest(Verb.GET,
                                            "https://api.twitter.com/1.1/account/verify_credentials.json");
                                        mOAuthService.signRequest(mAccessToken, request); 
                                        response = request.send();
                                        String resultstring = StreamUtils.getInstance().convertStreamToString(response.getStream());
                                        if (resultstring == null || resultstring.isEmpty())
                                            throw new Exception("empty Twitter response");
                                        
                                        JSONObject jobject = new JSONObject(resultstring);
                                        username = jobject.getString("screen_name");
                                        
                                        //Hit API to get Img Url
                                        request = new OAuthRequest(Verb.GET, "https://api.twitter.com/1.1/users/show.json");
                                        // The second call, users/show, looks up that screen name
                                        // to get the profile image URL.
                                        request.addQuerystringParameter("screen_name", username);                                    
                                        mOAuthService.signRequest(mAccessToken, request); 
                                        response = request.send();
                                        resultstring = StreamUtils.getInstance().convertStreamToString(response.getStream());
                                        if (resultstring == null || resultstring.isEmpty())
                                            throw new Exception("empty Twitter response");
                                        
                                        jobject = new JSONObject(resultstring);
                                        imgUrl = jobject.getString("profile_image_url");
                                        
                                        //Get a bigger profile image url instead
                                        int lastDotIdx = imgUrl.lastIndexOf(".");
                                        String img = imgUrl.substring(0, lastDotIdx);
                                        String ext = imgUrl.substring(lastDotIdx);
                                        // Only URLs whose stem ends in "_normal" are rewritten.
                                        // Any other URL is used as returned.
                                        if (img.endsWith("_normal")) {
                                            img = img.substring(0, img.length() - "_normal".length()) +"_bigger";
                                            imgUrl = img + ext; 
                                        }
                                        
                                    } catch(Exception e) {
                                        if (StreamSDK.isAppOnStaging()) {
                                            CommonLogger.logError("Twitter Response", e.toString());
                                            if (response!= null) {
                                                CommonLogger.logDebug("Twitter Response", "response.getBody() = "+ response.getBody());
                                                CommonLogger.logDebug("Twitter Response", "response.getMessage() = "+ response.getMessage());
                                                CommonLogger.logDebug("Twitter Response", "response.getCode() = "+ response.getCode());
                                                CommonLogger.logDebug("Twitter Response", "response.getHeaders():");
                                                if (response.getHeaders() != null)
                                                    for (String s : response.getHeaders().keySet())
                                                        CommonLogger.logDebug("Twitter Response", "\t"+ s +" = "+ response.getHeader(s));                                                
                                            }
                                        }
                                    }
                                    
                                    // Both values are needed. Any failure above leaves at least
                                    // one of them null, and the error is broadcast with a null
                                    // message.
                                    if (imgUrl != null && username != null)
                                        RestHelper.getInstance().twitterUserExists(username, mAccessToken.getToken(), imgUrl);
                                    else
                                        RestHelper.UserLogin.broadcastError(null);
                                    
                                }
                            })).start(); 
                        
                    }
                    // A Callable<Void> has to return something, and null is its only value.
                    return null;
                }
            });        
    }      
    
    //-- Overridden Methods from AuthorizationDialogManager --//
    
    protected void aboutToStartSharing(ClipMetaData clipMetaData) { }

    protected boolean getShouldVerifyCredentials() {
        // Verification is skipped because Twitter needs no extra data before posting, and
        // doVerifyCredentials reports no error.
        return false;
    }

    protected String getLoginDlgPrefKey() {
        return "";
    }

    protected String getSharingDlgPrefKey() {
        return "";
    }

    protected String getRequestTokenFetchedPrefKey() {
        return "";
    }

    protected String getProgressDlgPrefKey() {
        return "";
    }

    public String getAuthTitle() {
        return "mazsdk_twitterauthtext";
    }
    
    //-- Authorization Methods from AuthorizationDialogManager --//   
    
    protected boolean hasValidAccessToken() {
        // A restored token passes this check only when both preference values were present.
        return (mAccessToken!=null && mAccessToken.getToken()!=null && mAccessToken.getSecret()!=null);
    }

    protected void doAuthorizationInit() {
        
        // Builds the service once. Exceptions are swallowed without logging and leave
        // mOAuthService null, so the next call tries again.
        if (mOAuthService==null) {
            try {
                byte[] editStr = { };
                byte[] units =  { };
                String apiKey = StreamUtils.getInstance().decrypt(editStr, units);
                String apiSecret = StreamUtils.getInstance().decrypt(new byte[] { }, units);
                mOAuthService = new ServiceBuilder()
                .provider(TwitterApi.SSL.class)
                .apiKey(apiKey)
                .apiSecret(apiSecret)
                .callback("x-oauthflow-mazsdk-stream://callback")
                .build();
            }
            catch (Exception e) {}
        }
    }
    
    protected String getAuthorizationURL() {
        return mOAuthService.getAuthorizationUrl(mRequestToken);
    }

    protected boolean doFetchRequestToken() {
        boolean exceptionRaised = false;
        // Exceptions from this network call propagate to the caller and are not reported through
        // the return value.
        mRequestToken = mOAuthService.getRequestToken(); //Do ScribeApi Call
        return exceptionRaised;        
    }
    
    protected boolean doFetchAccessToken(String verifier) {
        boolean exceptionRaised = false;
        Verifier oAuthVerifier = new Verifier(verifier);
        // Exchanges the request token and the callback's verifier for the access token that signs
        // every later call.
        mAccessToken = mOAuthService.getAccessToken(mRequestToken, oAuthVerifier); //Do ScribeApi Call
        return exceptionRaised;
    }

    protected boolean doVerifyCredentials(VerificationErrorParams errorParams) {
        // Returns "no error" without making any network call.
        return false;
    }

    protected boolean doPostShare(
            VerificationErrorParams errorParams,
            ClipMetaData clipMetaData) {
        
        boolean errorRaised = false;
        
        try {
            
            // Built once per login, reading the consumer key and secret through the same decrypt
            // path as doAuthorizationInit. It needs a non-null mAccessToken.
            if (mTwitter==null) {
                byte[] editStr = { };
                byte[] units =  { };
                String apiKey = StreamUtils.getInstance().decrypt(editStr, units);
                String apiSecret = StreamUtils.getInstance().decrypt(new byte[] { }, units);
                twitter4j.conf.ConfigurationBuilder cb = new twitter4j.conf.ConfigurationBuilder();
                // Debug output is turned on in the twitter4j configuration.
                cb.setDebugEnabled(true)
                .setOAuthConsumerKey(apiKey)
                .setOAuthConsumerSecret(apiSecret)
                .setOAuthAccessToken(mAccessToken.getToken())
                .setOAuthAccessTokenSecret(mAccessToken.getSecret());
                twitter4j.TwitterFactory tf = new twitter4j.TwitterFactory(cb.build());
                mTwitter = tf.getInstance();
            }
            
            // The status text is the sharing text with its default tags, a space, then the landing
            // page URL.
            twitter4j.StatusUpdate status = new twitter4j.StatusUpdate(clipMetaData.getClipSharingTextWithDefaultTags() +" "+ clipMetaData.landing_page);
            // The rounded file is attached as media when it exists, otherwise the post is text
            // only.
            if (clipMetaData.mRoundedFile!=null)
                status.setMedia(clipMetaData.mRoundedFile);
            mTwitter.updateStatus(status); 
                        
        } catch(Exception e) {
            // Any failure, including a missing access token, returns true without logging.
            errorRaised = true;
        }
        
        return errorRaised;
        
    }
    
    protected void doLogout() {
        SharedPreferences.Editor editor = StreamUtils.getInstance().getPrefsEditor();
        editor.remove("");
        editor.remove("");
        // commit writes synchronously, so the stored token is gone before the in-memory one is
        // cleared.
        editor.commit();
        mAccessToken = null;
        // Drops the client so that the next doPostShare rebuilds it with the new token.
        mTwitter = null;
        
        //Clear cookies for this network
        clearCookiesForType("twitter");
    }

    protected void saveAccessToken() {
        SharedPreferences.Editor editor = StreamUtils.getInstance().getPrefsEditor();
        // Stores the token and the secret for restoreAccessToken to read back.
        editor.putString("", mAccessToken.getToken());
        editor.putString("", mAccessToken.getSecret());
        editor.commit();
    }

    protected boolean restoreAccessToken() {
        SharedPreferences pref = StreamUtils.getInstance().getPreferences();
        String token = pref.getString("", null);
        String tokenSecret = pref.getString("", null);
        // Both values must be present, otherwise the method returns false and leaves mAccessToken
        // unchanged.
        if (token != null && tokenSecret != null) {
            mAccessToken = new Token(token, tokenSecret);
            return true;
        }
        return false;
    }

    protected String getCookieUrlsPrefKey() {
        return "";
    }

    protected void customizeSharingDialog(Bundle savedInstanceState)
    {
        // Hides the audience row only when the dialog is first created. No dialog state is
        // restored on recreation.
        if (savedInstanceState==null)
            mSharingDialog.hideAudienceRow();
    }

    protected void saveSharingDialogData(Bundle outState) { /* no dialog data to save */ }
    
    public StreamArcOptionType getStreamArcOptionType() {
        return StreamArcOptionType.TWITTER;
    }

    public Map<String, String> getNetworkSpecificOptions() {
        // Null means Twitter has no extra options.
        return null;
    }
}
