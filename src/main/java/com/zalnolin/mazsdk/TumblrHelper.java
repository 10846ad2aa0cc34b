/*
 * Handles Tumblr login and photo posting by filling in the AuthorizationDialogManager hooks with
 * Scribe OAuth 1.0a calls. doAuthorizationInit builds the OAuth service once. doFetchRequestToken,
 * getAuthorizationURL and doFetchAccessToken have to run in that order, because each one reads the
 * token the step before it stored. doVerifyCredentials then fetches the user's info and keeps the
 * first blog's name, which doPostShare splices into the post endpoint. The access token persists
 * in shared preferences through saveAccessToken and restoreAccessToken, and doLogout clears it.
 */
package com.zalnolin.mazsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TumblrApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

class TumblrHelper extends AuthorizationDialogManager {

    //-- Private Static Fields --//
    private static final String LOG_TAG = "TumblrHelper";
    
    //-- Static Singleton Instance --//
    static TumblrHelper mInstance = null;
    
    //-- Private Instance Fields/ References --//
    private OAuthService mOAuthService = null;
    /**
     * Set by doFetchRequestToken and read by getAuthorizationURL and doFetchAccessToken, so it
     * must exist before either of those runs.
     */
    private Token mRequestToken = null;
    /**
     * Signs the verify and post requests. It counts as valid only when the token and the secret
     * are both non-null.
     */
    private Token mAccessToken = null;
    /**
     * Filled by doVerifyCredentials from the first blog in the user info, or restored from saved
     * dialog state. doPostShare builds its URL from it, so one of those must run before posting.
     */
    private String mBlogName = null;
    
    
    //-- Constructor --//
    TumblrHelper(Context c) {
        // Passes null where TwitterHelper passes a denial URL. The callback URL is the same one
        // given to the OAuth service in doAuthorizationInit.
        super(c, StreamArcOptionType.TUMBLR, null, "x-oauthflow-mazsdk-stream://callback");
    }
    
    //-- Static Method for getting Singleton Instance --//
    public static TumblrHelper getInstance(Context context) {
        
        // Locks on the application context so that callers from different activities share one
        // monitor. The null check sits inside the lock, so only one instance is ever created.
        synchronized(context.getApplicationContext()) {
            if (mInstance==null)
                mInstance = new TumblrHelper(context);
        }
        
        // The first caller's context builds the instance, and later calls ignore their argument.
        return mInstance;
    }

    protected void aboutToStartSharing(ClipMetaData clipMetaData) {
        // Only logs when the weak activity reference has been cleared. Sharing is not stopped.
        if (mWeakActivity.get()==null)
            CommonLogger.logInfo(LOG_TAG, "aboutToStartSharing activity is null");
    }

    protected boolean getShouldVerifyCredentials() {
        // Tumblr asks for verification, and verification is the step that supplies mBlogName for
        // posting.
        return true;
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
        // Returns a string resource key, not display text.
        return "mazsdk_tumblrauthtext";
    }

    protected boolean hasValidAccessToken() {
        // A token restored from preferences passes this check only if both strings were stored.
        return (mAccessToken!=null && mAccessToken.getToken()!=null && mAccessToken.getSecret()!=null);
    }

    protected void doAuthorizationInit() {
        
        // The service is built once per instance, and every later call reuses it.
        if (mOAuthService==null) {
            try {
                byte[] editStr = { };
                byte[] units =  { };
                String apiKey = StreamUtils.getInstance().decrypt(editStr, units);
                String apiSecret = StreamUtils.getInstance().decrypt(new byte[] { }, units);
                // The callback here must match the one passed to the superclass constructor.
                mOAuthService = new ServiceBuilder()
                .provider(TumblrApi.class)
                .apiKey(apiKey)
                .apiSecret(apiSecret)
                .callback("x-oauthflow-mazsdk-stream://callback")
                .build();  
            }
            catch (Exception e) {
                // On failure mOAuthService stays null, so the next call tries the build again. The
                // error shows only on staging builds, as a log entry and a test alert.
                if (StreamSDK.isAppOnStaging()) {
                    CommonLogger.logDebug("StreamSDK", "Tumblr OAuth Failed");
                    StreamUtils.getInstance().alertforTesting(mAppContext,"Tumblr OAuth Faiiled");
                }
            }
        }
        
    }

    protected boolean doFetchRequestToken() {
        boolean exceptionRaised = false;
        // Scribe exceptions from this network call are not caught here and propagate to the
        // caller.
        mRequestToken = mOAuthService.getRequestToken(); //Do ScribeApi Call
        return exceptionRaised;        
    }
    
    protected boolean doFetchAccessToken(String verifier) {
        boolean exceptionRaised = false;
        Verifier oAuthVerifier = new Verifier(verifier);
        // Exchanges the stored request token plus the verifier taken from the callback for the
        // long-lived access token.
        mAccessToken = mOAuthService.getAccessToken(mRequestToken, oAuthVerifier); //Do ScribeApi Call
        return exceptionRaised;
    }

    protected boolean doVerifyCredentials(VerificationErrorParams errorParams) {
        boolean errorRaised = false;

        Response response = null;
        
        try {
            // The v2 user/info endpoint returns the account's blogs, which is where the post
            // target comes from.
            OAuthRequest request = new OAuthRequest(Verb.GET, "https://api.tumblr.com/v2/user/info");
            mOAuthService.signRequest(mAccessToken, request);
            response = request.send();
            
            // A null or empty body is treated as a failed verification, without trying to parse
            // it.
            String resultstring = StreamUtils.getInstance().convertStreamToString(response.getStream());
            
            if (resultstring == null || resultstring.isEmpty()) {
                errorRaised = true;
            }
            else {
                JSONObject jobject = new JSONObject(resultstring);
                // Follows response.user.blogs[0].name. An account with no blogs makes get(0)
                // throw, and the catch below reports that as an error.
                mBlogName = ((JSONObject) jobject.getJSONObject("response").getJSONObject("user").getJSONArray("blogs").get(0)).getString("name"); //Selecting the first Tumblr Blog.
            }
        } catch(Exception e) {
            // Any failure, whether network, signing, JSON parsing or a missing field, returns true
            // to mean an error.
            errorRaised = true;
            if (StreamSDK.isAppOnStaging()) {
                CommonLogger.logError("Tumblr Response", e.toString());
                // The response is null when signing or sending threw before an answer arrived.
                if (response!= null) {
                    CommonLogger.logDebug("Tumblr Response", "response.getBody() = "+ response.getBody());
                    CommonLogger.logDebug("Tumblr Response", "response.getMessage() = "+ response.getMessage());
                    CommonLogger.logDebug("Tumblr Response", "response.getCode() = "+ response.getCode());
                    CommonLogger.logDebug("Tumblr Response", "response.getHeaders():");
                    if (response.getHeaders() != null)
                        for (String s : response.getHeaders().keySet())
                            CommonLogger.logDebug("Tumblr Response", "\t"+ s +" = "+ response.getHeader(s));
                    
                }
            }
        }
        
        return errorRaised;
    }

    protected boolean doPostShare(
            VerificationErrorParams errorParams,
            ClipMetaData clipMetaData) {

        boolean errorRaised = false;
        Response response = null;
        
        try {
            // The blog is addressed as <name>.tumblr.com, for example "myblog" gives
            // /v2/blog/myblog.tumblr.com/post.
            OAuthRequest request = new OAuthRequest(Verb.POST, "https://api.tumblr.com/v2/blog/"+ mBlogName +".tumblr.com/post");
            
            String caption = clipMetaData.getClipSharingTextWithDefaultTags();
            List<String> tagsList = StreamUtils.getInstance().getTagsFromText(caption, true);
            // Turns the list's toString into Tumblr's comma-separated form, for example [fun,
            // clip] becomes "[fun, clip]" and then "fun,clip".
            String tags = tagsList.toString().replace("[","").replace("]","").replace(", ", ",");
            request.addBodyParameter("type", "photo");
            request.addBodyParameter("tags", tags);
            // The caption uses mSharingText, while the tags come from the text with default tags
            // added.
            request.addBodyParameter("caption", clipMetaData.mSharingText);
            // A photo post taken from a remote URL, which links back to the landing page.
            request.addBodyParameter("source", clipMetaData.s3_url);
            request.addBodyParameter("link", clipMetaData.landing_page);
            mOAuthService.signRequest(mAccessToken, request);
            response = request.send();
            // A non-success HTTP code is turned into an exception so that it goes through the same
            // error handling and logging as a network failure.
            if (!response.isSuccessful())
                throw new Exception("Tumblr post failed: " + response.getCode());
            
        } catch(Exception e) {
            errorRaised = true;
            if (StreamSDK.isAppOnStaging()) {
                CommonLogger.logError("Tumblr Response", e.toString());
                if (response!= null) {
                    CommonLogger.logDebug("Tumblr Response", "response.getBody() = "+ response.getBody());
                    CommonLogger.logDebug("Tumblr Response", "response.getMessage() = "+ response.getMessage());
                    CommonLogger.logDebug("Tumblr Response", "response.getCode() = "+ response.getCode());
                    CommonLogger.logDebug("Tumblr Response", "response.getHeaders():");
                    if (response.getHeaders() != null)
                        for (String s : response.getHeaders().keySet())
                            CommonLogger.logDebug("Tumblr Response", "\t"+ s +" = "+ response.getHeader(s));
                    
                }
            }
        }
        
        return errorRaised;
    }

    protected String getAuthorizationURL() {
        // Requires mRequestToken from doFetchRequestToken, otherwise the URL has no token to
        // authorize.
        return mOAuthService.getAuthorizationUrl(mRequestToken);
    }
    
    protected void doLogout() {
        SharedPreferences.Editor editor = StreamUtils.getInstance().getPrefsEditor();
        editor.remove("");
        editor.remove("");
        // commit writes synchronously, so the stored token is gone before the in-memory one is
        // cleared.
        editor.commit();
        // Clearing the token makes hasValidAccessToken return false until the user logs in again
        // or a token is restored.
        mAccessToken = null;
        
        //Clear cookies for this network
        clearCookiesForType("tumblr");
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
        // Both values are needed. If either is missing the method returns false and leaves
        // mAccessToken as it was.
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
        // A fresh dialog hides the audience row. A recreated dialog instead restores the blog name
        // written by saveSharingDialogData, so posting still has a target.
        if (savedInstanceState==null)
            mSharingDialog.hideAudienceRow();
        else {
            mBlogName = savedInstanceState.getString("");
        }
    }

    protected void saveSharingDialogData(Bundle outState) {
        outState.putString("", mBlogName);
    }
    
    public StreamArcOptionType getStreamArcOptionType() {
        return StreamArcOptionType.TUMBLR;
    }

    public Map<String, String> getNetworkSpecificOptions() {
        // Null means Tumblr has no extra options.
        return null;
    }
}
