/*
 * Lazily builds one S3 client per manager from the credentials that PropertyLoader decrypts, and
 * returns that same client on later calls.
 */
package com.torritra.s3helper;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;

public class AmazonClientManager
{
	private AmazonS3Client mS3Client = null;
	
	public AmazonS3Client getS3Client()
	{
		// If building the client throws, the exception is swallowed and null is returned, so the
		// next call tries again.
		if (mS3Client == null)
		{
			try 
			{
    	        AWSCredentials credentials = new BasicAWSCredentials(PropertyLoader.getInstance().getAccessKey(),
    	        		PropertyLoader.getInstance().getSecretKey());
    	        mS3Client = new AmazonS3Client(credentials);
			} 
			catch (Exception exception) 
			{
			}
		}
		
		return mS3Client;
	}
}
