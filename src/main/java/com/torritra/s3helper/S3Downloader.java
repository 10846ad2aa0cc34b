/*
 * Downloads one S3 object to a local file, resumes a partial file with a ranged request, and
 * reports percent progress through a content resolver. It also unzips .zip results and logs
 * analytics for issue downloads. A caller builds the downloader, may set the progress and
 * notification URIs, then runs it on a worker thread and polls isDone. When download-if-modified
 * is on, SharedPreferences keep the remote last-modified time of the last completed download plus
 * a started marker. A newer remote object then forces a fresh download, and an unchanged one is
 * skipped. The outer finally notifies and sets the done flag on every exit path.
 */
package com.torritra.s3helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.torritra.analytics.MAZAnalytics;
import com.torritra.analytics.MParticleWrapper;
import com.torritra.ui.MagAppZineApp;
import com.torritra.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class S3Downloader implements Runnable
{
	/**
	 * Progress values from 0 to 100 are percent, and 100 doubles as complete. The value 101 means
	 * downloaded and unzipped, and 0 reported after a run signals failure.
	 */
	public static final int DOWNLOAD_COMPLETE = 100;
	public static final int DOWNLOAD_AND_UNZIP_COMPLETE = DOWNLOAD_COMPLETE + 1;
	
	/**
	 * One preferences file shared by all downloaders; the keys inside it are hashes of the URL.
	 */
	private static final String DOWNLOADER_PREFERENCES = S3Downloader.class.getSimpleName();
	/**
	 * Prefixed to the URL before hashing, so the started marker gets a different key from the
	 * last-modified entry.
	 */
	private static final String DOWNLOAD_STARTED_PREFIX = "download_started:";
	
	private Context mContext = null;
	private Uri mProgressUri = null;
	private String mProgressKey = null;
	private Uri mNotificationUri = null;
	private S3Url mS3Url = null;
	private boolean mDownloadIfModified = false;
	/**
	 * volatile so a polling thread sees the flag that the worker thread sets at the end of run.
	 */
	private volatile boolean mIsDone = false;
	/**
	 * When true, bytes go to a hashed .tmp file beside the final path and are renamed only after
	 * the size check passes.
	 */
	private boolean mUseTemp = false;
	/**
	 * When true, the modified check is skipped and an existing local file is truncated instead of
	 * appended to.
	 */
	private boolean mIgnorePartial = false;
	
	PowerManager pm = null;
    PowerManager.WakeLock wl = null;
	
	public S3Downloader(Context a_context, S3Url a_s3Url, boolean a_downloadIfModified,
		boolean a_useTemp, boolean a_ignorePartial)
	{
		mContext = a_context;
		mS3Url = a_s3Url;
		mDownloadIfModified = a_downloadIfModified;
		mUseTemp = a_useTemp;
		mIgnorePartial = a_ignorePartial;
	}
	
	public synchronized S3Url getS3Url()
	{
		return mS3Url;
	}
	
	/**
	 * Both values are read on the worker thread without the lock, so set them before run starts.
	 */
	public synchronized void setProgressUri(Uri a_uri, String a_key)
	{
		mProgressUri = a_uri;
		mProgressKey = a_key;
	}
	
	public synchronized void setNotificationUri(Uri a_uri)
	{
		mNotificationUri = a_uri;
	}
	
	public synchronized boolean isDone()
	{
		return mIsDone;
	}
	
	@Override
	public void run()
	{
		MagAppZineApp theApp = (MagAppZineApp)mContext.getApplicationContext();
		
		// The key comes from the remote file name, which may include a best-resolution folder, so
		// it can differ from the path in the URL.
		String key = mS3Url.getKey(mContext);
		S3ObjectInputStream in = null;
		BufferedOutputStream out = null;
		long s3UrlLastModified = 0;
		S3Object s3Object = null;
		// force means start from byte 0 and truncate the local file instead of appending to it.
		boolean force = mIgnorePartial;
		
		try
		{
			// here (before opening the input stream) check for the need to download this from s3 at all;
			// if the remote date is newer than the stored date, continue checking for a partial download;
			// otherwise stop here.
			if (!force)
			{
				try
				{
					if (mDownloadIfModified == true)
					{
						SharedPreferences preferences = mContext.getSharedPreferences(DOWNLOADER_PREFERENCES,
							Context.MODE_PRIVATE);
						String localLastModifiedKey = Utils.makeHashKey(mS3Url.getUrl());
						// The stored value is the S3 last-modified time in milliseconds from the
						// last completed download; 0 means nothing has been stored
						// yet.
						long localLastModified = preferences.getLong(localLastModifiedKey, 0);
											
						// check if full download has started and actually finished for this modified url
						String downloadStartedKey = Utils.makeHashKey(DOWNLOAD_STARTED_PREFIX + mS3Url.getUrl());
						
						GetObjectRequest s3Request = new GetObjectRequest(mS3Url.getBucket(), key);
						// This full GET stays in s3Object and is reused below when the object must
						// be downloaded.
						s3Object = theApp.getS3Client().getObject(s3Request);
	                    s3UrlLastModified = s3Object.getObjectMetadata().getLastModified().getTime();
						
	                    // Example: a stored value of 0 and any positive remote time count as
	                    // newer, so a first download always proceeds.
	                    if (s3UrlLastModified > localLastModified)
	                    {
	                    	// this ensures that a full download *actually* started
	        				long downloadStarted = preferences.getLong(downloadStartedKey, 0);
	        				// If the marker already equals this remote time, an earlier run began
	        				// this same version, so the local file is a resumable partial.
	        				// Otherwise the file belongs to an older version and force discards
	        				// it.
	        				if (downloadStarted != s3UrlLastModified)
	        					force = true;
	        				
	                    	SharedPreferences.Editor editor = preferences.edit();
	                    	// Recording the marker before downloading lets a run that dies
	                    	// mid-download be resumed by the next run.
	                    	editor.putLong(downloadStartedKey, s3UrlLastModified);
	                    	editor.commit();
	                    }
	                    else
	                    {
	        	            // The remote copy is not newer, so nothing is downloaded and the checked
	        	            // object is let go; the finally block still notifies and marks the
	        	            // downloader done.
	        	            s3Object.getObjectContent().abort();
	        	            return;
	                    }
					}
				}
				catch (Exception exception)
				{
					// Failures in the check fall through to the download path below.
					exception.printStackTrace();
				}
			}
			
			File localFile = null;
			OutputStream localFileStream = null;
			File dir = null;
			
			long localFileLength = 0;
			long remoteFileLength = 0;
			int totalS3Progress = 0;
			
			localFile = new File(mUseTemp ? mS3Url.getTempFileName(mContext) : mS3Url.getLocalFileName(mContext));
			if (localFile.exists() == false)
			{
				try
				{
					dir = localFile.getParentFile();
					
					if (dir.exists() == false)
						dir.mkdirs();
					
					// Creating an empty file means a fresh download appends to a zero-length file
					// with offset 0.
					localFile.createNewFile();
				}
				catch (IOException exception)
				{
					exception.printStackTrace();
				}
			}
			
			GetObjectRequest s3Request = null;
			int oldS3Progress = -1;
			byte[] dataBuffer = new byte[1024];
			int readBytes = 0;
			
			try
			{
				if (s3Object == null)
				{
					s3Request = new GetObjectRequest(mS3Url.getBucket(), key);
					s3Object = theApp.getS3Client().getObject(s3Request);
				}
	        	
				remoteFileLength = s3Object.getObjectMetadata().getContentLength();
				
				// Example: a local file of 300 bytes and a remote object of 1000 resumes from byte
				// 300. A local file of 1000 bytes or more is treated as stale and restarts from 0
				// with force.
				if (force == false && localFile.exists() == true)
				{
					localFileLength = localFile.length();
					
					if (localFileLength >= remoteFileLength)
					{
						localFileLength = 0;
						force = true;
					}
				}
				
				try
				{
					// append to the existing local file unless a full download is forced
					localFileStream = new FileOutputStream(localFile, (force == false));
				}
				catch (FileNotFoundException exception)
				{
					exception.printStackTrace();
				}
				
	            // When the remote length is 0, nothing is read and progress is set straight to
	            // DOWNLOAD_COMPLETE.
	            if (localFileLength < remoteFileLength)
	            {
	    			// resume by requesting only the remaining byte range; the range end is inclusive,
	    			// hence the subtraction of 1 from the file size.
	            	long offset = localFileLength;
	    			if (offset > 0)
	    			{
	    				s3Request = new GetObjectRequest(mS3Url.getBucket(), key);
	    				s3Request = s3Request.withRange(offset, remoteFileLength - 1);
	    				// The whole object fetched above is let go before its range replaces it.
	    				s3Object.getObjectContent().abort();
	    				s3Object = theApp.getS3Client().getObject(s3Request);
	    			}
	   				// Counting starts at the offset, so the percent covers the whole object, not
	   				// just the requested range.
	   				long downloaded = offset;
	                in = s3Object.getObjectContent();
	                out = new BufferedOutputStream(localFileStream, dataBuffer.length* 8);
	            	while ((readBytes = in.read(dataBuffer)) > 0)
	                {
	    				out.write(dataBuffer, 0, readBytes);
	    				
	    				downloaded += readBytes;
	    				// Example: 512 of 2048 bytes gives 25. The last read brings it to exactly
	    				// 100, equal to DOWNLOAD_COMPLETE, which is how success is detected below.
	    				totalS3Progress = (int)((downloaded * 1.0 / remoteFileLength) * 100.0);
	    				// Updates go out only when the integer percent changes, not once per
	    				// 1024-byte read.
	    				if (totalS3Progress != oldS3Progress)
	    				{
	    					if (mProgressUri != null)
	    					{
	    						ContentValues values = new ContentValues();
	    						values.put(mProgressKey, totalS3Progress);
	    		    			mContext.getContentResolver().update(mProgressUri, values, null, null);
	    					}
	        	            oldS3Progress = totalS3Progress;
	    				}
	                }
	            }
	            else
	            	totalS3Progress = DOWNLOAD_COMPLETE;
			}
	        catch (IOException exception)
	        {
				// A read failure leaves progress below 100, and the size check below then decides
				// the outcome.
				exception.printStackTrace();
	        }
	        catch (Exception exception)
	        {
	        	exception.printStackTrace();
	        }
	        finally
	        {
	            try
	            {
	                // Closing the buffered stream first flushes its bytes into localFileStream
	                // before that stream is closed.
	                if (out != null)
	                    out.close();
	                if (in != null)
	                	in.close();
	                if (localFileStream != null)
	                	localFileStream.close();
	            }
	            catch (IOException exception)
	            {
	            }
	        }
			
			if (localFile.exists() == true)
			{
				// Comparing the file size catches an interrupted transfer, whichever exception
				// caused it.
				if (localFile.length() != remoteFileLength)
				{
					// next try should do a full download
					localFile.delete();
					
					// erase progress to indicate failure
					totalS3Progress = 0;
					if (mProgressUri != null)
					{
						ContentValues values = new ContentValues();
						values.put(mProgressKey, totalS3Progress);
		    			mContext.getContentResolver().update(mProgressUri, values, null, null);
					}
				}
			}
			
			// Only a run whose progress reached exactly 100 gets here. Failed runs skip the
			// rename, unzip, preference update and analytics.
			if (totalS3Progress == DOWNLOAD_COMPLETE)
			{
				if (mUseTemp)
				{
					localFile.renameTo(new File(mS3Url.getLocalFileName(mContext)));
				}
				String localFileName = localFile.getAbsolutePath();
				if (localFileName.endsWith(".zip"))
				{
					// Archives are extracted into the parent of the file's directory. The zip is
					// then deleted whether or not extraction succeeded, and 101 or 0 is reported.
					boolean success = Utils.unZipFile(localFileName, localFile.getParentFile().getParent());
					totalS3Progress = (success == true) ? DOWNLOAD_AND_UNZIP_COMPLETE : 0;
					localFile.delete();
				}
				
				// Plain 100 was already sent by the read loop, so only the changed outcomes, 101
				// or 0, are written again.
				if (totalS3Progress != DOWNLOAD_COMPLETE && mProgressUri != null)
				{
					ContentValues values = new ContentValues();
					values.put(mProgressKey, totalS3Progress);
	    			mContext.getContentResolver().update(mProgressUri, values, null, null);
				}
				
				// Storing the remote time and clearing the started marker make the next modified
				// check skip this version until S3 holds a newer one.
				if (mDownloadIfModified == true && totalS3Progress >= DOWNLOAD_COMPLETE)
				{
					try
					{
						SharedPreferences preferences = mContext.getSharedPreferences(DOWNLOADER_PREFERENCES,
							Context.MODE_PRIVATE);
						String localLastModifiedKey = Utils.makeHashKey(mS3Url.getUrl());
						String downloadStartedKey = Utils.makeHashKey(DOWNLOAD_STARTED_PREFIX + mS3Url.getUrl());
						SharedPreferences.Editor editor = preferences.edit();
						
						editor.remove(downloadStartedKey);
						editor.putLong(localLastModifiedKey, s3UrlLastModified);
						editor.commit();
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
					}
				}

				// Analytics run only for product downloads whose key ends in preview_pages.zip or
				// full_pages.zip. Other keys return early, and the outer finally still runs.
				if ((mS3Url.getProductId() != null) && (!mS3Url.getProductId().isEmpty()))
				{
					boolean isPreview = key.endsWith("preview_pages.zip");
					if ((isPreview == true) || (key.endsWith("full_pages.zip"))) {
						theApp.logGAEvent((isPreview == true) ? "preview" : "download", mS3Url.getMAZProductId());
					} else {
						return;
					}


					Map<String, Object> eventInfo = new HashMap<String, Object>();
					eventInfo.put("Issue Id", "" + mS3Url.getProductId());
					// The local broadcast goes out before the analytics events are logged.
					sendMessage();

					if (isPreview == true)
					{
						MAZAnalytics.getInstance().logEvent(MAZAnalytics.EventType.kPreviewDownloadCompletedEvent, eventInfo);
						MParticleWrapper.getInstance().logEvent("Download", "Preview Download", mS3Url);
					}
					else
					{
						MAZAnalytics.getInstance().logEvent(MAZAnalytics.EventType.kIssueDownloadCompletedEvent, eventInfo);
						MParticleWrapper.getInstance().logEvent("Download","Issue Download", mS3Url);
					}

				}
			}
		}
		finally
		{
			if (mNotificationUri != null)
				mContext.getContentResolver().notifyChange(mNotificationUri, null);
			
			mIsDone = true;
		}
	}

	/**
	 * Broadcasts issue-downloaded inside the app, carrying the product id and a preview flag given
	 * as the string true or false.
	 */
	private void sendMessage() {
		Log.d("sender", "Broadcasting message");
		Intent intent = new Intent("issue-downloaded");
// You can also include some extra data.
		intent.putExtra("message", "This is my message!");
		intent.putExtra("issue_id", mS3Url.getProductId());

		// getRemoteFileName caches its result, so this recomputed key matches the one used for the
		// download.
		boolean isPreview = mS3Url.getKey(mContext).endsWith("preview_pages.zip");
		intent.putExtra("isPreview", Boolean.toString(isPreview));


		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
