package com.torritra.s3helper;

import android.content.Context;

import com.torritra.ui.MagAppZineApp;
import com.torritra.util.Utils;

import java.io.File;

public class S3Url
{
	/**
	 * Every URL is expected to start with this prefix; the parsers below cut it off by length
	 * without checking it.
	 */
	public static final String S3_URL_PREFIX = "http://s3.amazonaws.com/";
	public static final String PREFIX_MARKER = "/issues/";
	
	private String mUrl = null;				// full URL string
	private String mBucket = null;			// just the bucket
	private String mRemoteFileName = null;	// the full URL string, with the best resolution inserted when a product id is present
	private String mLocalFileName = null;	// the fully qualified path to the local file
	private String mTempFileName = null;	// the fully qualified path to a *.tmp version of the local file
	
	private String mProductId = null;		// the product ID from MAZ
	private String mProductIdForGA = null; 	// the product ID to pass to GA
	private String mFolder = null;			// any subfolder the client is hosting files in
	
	public S3Url(String a_url, String a_productId, String a_productIdForGA, String a_folder)
	{
		mUrl = a_url;
		mProductId = a_productId;
		mBucket = makeBucket(mUrl);
		mFolder = a_folder;
		if ((a_productIdForGA != null) && !(a_productIdForGA.isEmpty()))
		{
			mProductIdForGA = a_productIdForGA;
		}
		else
		{
			mProductIdForGA = mProductId;
		}
		
	}
	
	/**
	 * Example: for the URL prefix followed by "b/issues/42/x.zip", this returns "b". If there is
	 * no "/" after the bucket, substring throws.
	 */
	public static String makeBucket(String a_url)
	{
		// strip off 'http://s3.amazonaws.com/'
		String bucketUrl = a_url.substring(S3_URL_PREFIX.length());
		
		// get the bucket part
		String bucket = "";
		if (bucketUrl != null && bucketUrl.isEmpty() == false)
		{
			int index = bucketUrl.indexOf("/");
			bucket = bucketUrl.substring(0, index);
		}
		
		return bucket;
	}
	
	/**
	 * For the same example, this returns "issues/42/x.zip", which is everything after the bucket.
	 */
	public static String makeKey(String a_url)
	{
		// strip off 'http://s3.amazonaws.com/'
		String keyUrl = a_url.substring(S3_URL_PREFIX.length());
		
		// get the key portion of the url, including any subfolders
		String key = "";
		if (keyUrl != null && keyUrl.isEmpty() == false)
		{
			int index = keyUrl.indexOf("/");
			key = keyUrl.substring(index + 1);
		}
		
		return key;
	}
	
	/**
	 * Returns the URL up to the folder segment that follows "/issues/", for example "…/issues/42".
	 * If "/issues/" is missing, the search starts near the beginning.
	 */
	public static String makeSearchPrefix(String a_url)
	{
		int index = a_url.indexOf(PREFIX_MARKER);
		int endIndex = a_url.indexOf("/", index + PREFIX_MARKER.length());
		return a_url.substring(0, endIndex);
	}
	
	@Override
	public String toString()
	{
		return getUrl();
	}

	public String getProductId()
	{
		return mProductId;
	}

	public String getMAZProductId()
	{
		return mProductIdForGA;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public String getFolder()
	{
		return mFolder;
	}

	public String getBucket()
	{
		return mBucket;
	}
	
	public String getKey(Context a_context)
	{
		return makeKey(getRemoteFileName(a_context));
	}

	// this function will return the full URL of the s3 object to download, including the best resolution
	// if a product id is present. 
	public String getRemoteFileName(Context a_context)
	{
		// Computed once and cached; later changes to the best resolution are not picked up by this
		// instance.
		if (mRemoteFileName == null)
		{
			String searchPrefix = makeSearchPrefix(mUrl);
			MagAppZineApp theApp = (MagAppZineApp)a_context.getApplicationContext();
			
			if (mProductId != null && mProductId.isEmpty() == false)
			{
				String bestResolution = theApp.getBestResolution(mProductId, mUrl);
				
				// Inserts the resolution as a folder: "…/issues/42/x.zip" becomes
				// "…/issues/42/R/x.zip", where R is the best resolution.
				mRemoteFileName = searchPrefix + "/" + bestResolution + 
					mUrl.substring(searchPrefix.length());
			}
			else
			{
				mRemoteFileName = searchPrefix + mUrl.substring(searchPrefix.length());
			}
		}
		
		return mRemoteFileName;
	}
	
	public String getLocalFileName(Context a_context)
	{
		if (mLocalFileName == null)
		{
			MagAppZineApp theApp = (MagAppZineApp)a_context.getApplicationContext();
			mLocalFileName = theApp.getAppFileDir() + File.separator;
			
			if (mFolder != null && mFolder.isEmpty() == false)
				mLocalFileName += mFolder + File.separator;
			
			// The local path comes from the plain URL's key, so it does not include the resolution
			// folder used for the remote name.
			mLocalFileName += makeKey(mUrl);
		}
		
		return mLocalFileName;
	}
	
	public String getTempFileName(Context a_context)
	{
		if (mTempFileName == null)
		{
			mTempFileName = getLocalFileName(a_context);
			// The temp file sits next to the local file and is named by a hash of the URL, so each
			// URL maps to its own temp file.
			mTempFileName = new File(mTempFileName).getParent() + File.separator + Utils.makeHashKey(mUrl) + ".tmp";
		}
		
		return mTempFileName;
	}
}
