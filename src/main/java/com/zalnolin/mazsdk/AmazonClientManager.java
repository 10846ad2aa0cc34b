/*
 * Uploads a local file to an S3 bucket with a signed HTTP PUT and reports the result to a
 * listener. uploadFile reserves a request id under the instance lock and gives it one retry. It
 * builds an object key from a prefix, a random UUID and the extension, then passes the parameters
 * to an AsyncTask. The task reads the file and calls putObject on a background thread, and
 * onPostExecute hands the outcome to onUpload. onUpload either runs the task again while retries
 * remain, or removes the id and calls the listener. Whether StreamSDK reports a staging build
 * decides both the credentials and the bucket.
 */
package com.zalnolin.mazsdk;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This is used for uploading files to s3 bucket.
 *
 */
class AmazonClientManager {
    /**
     * Member Variable for AmazonClientManager Instance. It's private. Can be
     * access only within AmazonClientManager Class.
     */
    private static AmazonClientManager mInstance = null;

    /**
     * Encrypted access and secret keys and the keys used to decrypt them.
     */
    private static byte[] mUnits = new byte[16];
    /**
     * getAccessKey decrypts the access keys (mEditStr for staging, mTabStr for production) with
     * mUnits, and getSecretKey decrypts the secret keys (mEditStr2, mTabStr2) with mUnits2.
     */
    private static byte[] mUnits2 = new byte[16];
    private static byte[] mEditStr = new byte[32];
    private static byte[] mEditStr2 = new byte[48];
    private static byte[] mTabStr = new byte[32];
    private static byte[] mTabStr2 = new byte[48];

    /**
     * S3 Bucket for Staging builds
     */
    private static final String S3_STAGING_BUCKET_NAME = "staging.stream.com";

    /**
     * S3 Bucket for Production builds
     */
    private static final String S3_PRODUCTION_BUCKET_NAME = "production.stream.com";

    /**
     * Amazon S3 Link
     */
    private static final String AMAZON_S3_US_EAST_1_ENDPOINT = "http://s3.amazonaws.com";

    /**
     * Long Variable for keeping last upload request ID. Used it for tracking
     * each sent request.
     */
    private long mLastUsedRequestId = -1;

    /**
     * HashMap for keeping and tracking each request and its number of retries.
     */
    private HashMap<Long, Integer> mRequestToRetriesMap;

    /**
     * Integer Constant NO_OF_RETRIES for keeping max no. of retries.
     */
    private final int NO_OF_RETRIES = 1;

    /**
     * Get the shared instance.
     *
     * @return the shared AmazonClientManager
     */
    public static AmazonClientManager getInstance() {
        // The null check and the creation run together under the class lock, so two threads
        // calling at once cannot each create an instance.
        synchronized (AmazonClientManager.class) {
            if (mInstance == null) {
                mInstance = new AmazonClientManager();
            }
        }
        return mInstance;
    }

    /**
     * The constructor is package-private, so code in this package can create instances besides the
     * shared one.
     */
    AmazonClientManager() {
    }

    /**
     * Get AccessKey.
     *
     * @return String containing AccesKey
     */
    public static String getAccessKey() {
        // Any exception thrown while decrypting is swallowed and null is returned. putObject then
        // fails when it uses the key and reports the upload as an error.
        String decrypt = null;
        try {
            if (StreamSDK.isAppOnStaging()) {
                decrypt = StreamUtils.getInstance().decrypt(mEditStr, mUnits);
            } else {
                decrypt = StreamUtils.getInstance().decrypt(mTabStr, mUnits);
            }
        } catch (Exception exception) {
        }

        return decrypt;
    }

    /**
     * Get SecretKey.
     *
     * @return String containing SecretKey
     */
    public static String getSecretKey() {
        // Works like getAccessKey, but uses the secret-key ciphertexts and the second decryption
        // key.
        String decrypt = null;

        try {
            if (StreamSDK.isAppOnStaging()) {
                decrypt = StreamUtils.getInstance().decrypt(mEditStr2, mUnits2);
            } else {
                decrypt = StreamUtils.getInstance().decrypt(mTabStr2, mUnits2);
            }
        } catch (Exception exception) {
        }

        return decrypt;
    }

    /**
     * Get AWS Bucket Name.
     *
     * @return String containing Bucket Name
     */
    public static String getBucketName() {
        if (StreamSDK.isAppOnStaging()) {
            return S3_STAGING_BUCKET_NAME;
        } else {
            return S3_PRODUCTION_BUCKET_NAME;
        }
    }

    /**
     * Get the prefix for all the files.
     *
     * @param userFile boolean containing whether it's user file or not.
     * @return the prefix key.
     */
    private String getPrefix(boolean userFile) {
        // Returns the user's unique id for user files, or "global" when that id is null. It
        // returns null when userFile is false.
        String userId = null;
        if (userFile) {
            userId = StreamData.getInstance().getUserUniqueId();
            if (userId == null) {
                userId = "global";
            }
        }
        return userId;
    }

    public String uploadFile(File inputFile, String mimeType,
                             String fileExtension, boolean userFile,
                             S3FileUploadListener listener) {
        long requestId = -1;
        // Taking the id and inserting it into the map happen under one lock, so concurrent callers
        // never share a request id.
        synchronized (AmazonClientManager.this) {
            if (mRequestToRetriesMap == null) {
                mRequestToRetriesMap = new HashMap<Long, Integer>();
            }

            // Ids count up from 0, since the first call turns -1 into 0. The loop skips any id
            // that is still in the map.
            requestId = getRequestId();
            // Generate another unique Request Id
            while (true) {
                if (mRequestToRetriesMap.containsKey(Long.valueOf(requestId))) {
                    requestId = getRequestId();
                    continue;
                } else {
                    break;
                }
            }

            // Each request starts with NO_OF_RETRIES, which is 1, so an upload is attempted at
            // most twice.
            mRequestToRetriesMap.put(Long.valueOf(requestId),
                    Integer.valueOf(NO_OF_RETRIES));
        }

        String prefix = getPrefix(userFile);
        // Make sure the file string path contains the file separator
        String keyName = prefix + File.separator
                + UUID.randomUUID().toString() + fileExtension;

        // The same params object is reused for every attempt, so a retry keeps its request id and
        // object key.
        S3AsyncTaskParams amazonS3AsyncTaskParams = new S3AsyncTaskParams(
                requestId, inputFile, mimeType, fileExtension,
                getBucketName(), keyName, listener);

        internalUploadFile(amazonS3AsyncTaskParams);
        // The key is returned before the upload finishes; the listener reports the result later.
        // For example, prefix "global" and extension ".jpg" give "global/<uuid>.jpg" on Android.
        return keyName;
    }

    /**
     * Get the latest last request id.
     *
     * @return the latest last request id
     */
    private long getRequestId() {
        // This is not synchronized itself. In uploadFile it is only called inside the synchronized
        // block.
        ++mLastUsedRequestId;
        return mLastUsedRequestId;
    }

    /**
     * @param amazonS3AsyncTaskParams the amazon s3 async task params
     */
    private void internalUploadFile(
            S3AsyncTaskParams amazonS3AsyncTaskParams) {
        // A new task is created on every call because an AsyncTask instance can execute only once.
        // Retries from onUpload also come through here.
        new S3AsyncTask().execute(amazonS3AsyncTaskParams);
    }

    /**
     * The Class S3AsyncTask.
     */
    class S3AsyncTask extends AsyncTask<S3AsyncTaskParams, Void, Void> {
        S3FileUploadListener mListener = null;
        boolean mErrorRaised = false;
        S3AsyncTaskParams mS3ObjectParams = null;
        URL mGeneratedURL = null;

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(S3AsyncTaskParams... params) {
            // Read the input image file and put it on the S3 Bucket
            mErrorRaised = false;
            mS3ObjectParams = params[0];
            // A missing listener or file sets the error flag without making a request.
            // onPostExecute still passes that flag to onUpload.
            if (mS3ObjectParams.mListener == null) {
                mErrorRaised = true;
                return null;
            }
            mListener = mS3ObjectParams.mListener;

            // Put file and get URL
            if (mS3ObjectParams.mInputFile == null) {
                mErrorRaised = true;
                return null;
            }

            File inputImage = mS3ObjectParams.mInputFile;

            String bucketName = mS3ObjectParams.mBucketName;
            
            String prefixKey = mS3ObjectParams.mPrefixKey;

            String mime = mS3ObjectParams.mFileMimeType;

            try {
                // putObject returns true on failure, so its result is used directly as the error
                // flag.
                mErrorRaised = AmazonClientManager.putObject(bucketName,
                        prefixKey, mime, inputImage);
            } catch (Exception exception) {
                mErrorRaised = true;
                CommonLogger.logError("S3AsyncTask",
                        "UPLOAD_FILE failed" + exception.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void dummyObj) {
            // onPostExecute runs on the main thread, so onUpload, its retry-map updates and the
            // listener callbacks all run there.
            AmazonClientManager.this.onUpload(mErrorRaised, mS3ObjectParams);
        }
    }

    /**
     * Carries one request's data from uploadFile through every attempt; mPrefixKey holds the full
     * object key, not only the prefix.
     */
    class S3AsyncTaskParams {

        /**
         * Public Long variable containing requestId. *
         */
        public long mRequestId;

        /**
         * Public File variable containing input Image File. *
         */
        public File mInputFile = null;

        public String mBucketName = null;

        public String mFileMimeType = null;

        public String mFileExtension = null;

        public String mPrefixKey = null;

        /**
         * Public S3FileUploadListener variable containing listener.
         * *
         */
        public S3FileUploadListener mListener = null;

        S3AsyncTaskParams(long requestId, File inputFile, String mimeType,
                          String extension, String bucketName,
                          String prefixKey, S3FileUploadListener listener) {
            mRequestId = requestId;
            mInputFile = inputFile;
            mListener = listener;
            mBucketName = bucketName;
            mFileExtension = extension;
            mPrefixKey = prefixKey;
            mFileMimeType = mimeType;
        }
    }

    private void onUpload(boolean errorRaised, S3AsyncTaskParams objParams) {
        if (errorRaised) {
            if (mRequestToRetriesMap.containsKey(objParams.mRequestId)
                    && mRequestToRetriesMap.get(objParams.mRequestId) > 0) {
                int retryCount = mRequestToRetriesMap.get(objParams.mRequestId);
                // Retry
                retryCount--;

                mRequestToRetriesMap.remove(Long.valueOf(objParams.mRequestId));
                mRequestToRetriesMap.put(Long.valueOf(objParams.mRequestId),
                        Integer.valueOf(retryCount));

                internalUploadFile(objParams);
            } else {
                mRequestToRetriesMap.remove(Long.valueOf(objParams.mRequestId));
                objParams.mListener.onUploadFailure();
            }
        } else {
            mRequestToRetriesMap.remove(Long.valueOf(objParams.mRequestId));
            String fileURL = AMAZON_S3_US_EAST_1_ENDPOINT + "/"
                    + objParams.mBucketName + "/" + objParams.mPrefixKey;
            objParams.mListener.onSuccessFullyUploading(fileURL);

        }
    }

    /**
     * Reads the whole file into memory in a single array.
     */
    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            // The cast truncates large sizes. Comparing the result with the long rejects files of
            // 2^31 bytes or more.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            // The file is closed whether the read succeeds or throws.
            f.close();
        }
    }

    /**
     * Returns the 16-byte MD5 digest of the whole buffer, or null if any exception occurs.
     */
    private static byte[] computeMD5Hash(byte[] buffer) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(buffer, 0, buffer.length);
            return md.digest();
        } catch (Exception exception) {

        }
        return null;

    }

    /**
     * Signs the request in the AWS Signature Version 2 style. The string to sign is verb,
     * Content-MD5, Content-Type, Date, the x-amz headers and the resource. It is signed with
     * HMAC-SHA1 under the secret key and sent as "AWS access:signature". Returns false for status
     * 200, 201 or 202, and true for any other status or exception.
     */
    public static boolean putObject(String bucketName, String prefixKey,
                                    String mime, File imageFile) {
        boolean errorRaised = false;
        try {
            String md5ToByteToAppend = "";
            String CanonicalizedAmzHeaders;
            // Process the value
            CanonicalizedAmzHeaders = "x-amz-acl:public-read\n";
            // The whole key is URL-encoded, so a "/" in it becomes %2F. The signed resource and
            // the request URL both use this same string, so they match.
            String CanonicalizedResource = "/" + getBucketName() + "/" + URLEncoder.encode(prefixKey, "UTF-8");

            HttpPut httpPutRequest = new HttpPut(AMAZON_S3_US_EAST_1_ENDPOINT
                    + CanonicalizedResource);

            byte[] imageToByte = readFile(imageFile);
            byte[] image_MD5ToBytes = computeMD5Hash(imageToByte);
            md5ToByteToAppend = Base64.encodeToString(
                    image_MD5ToBytes, Base64.NO_WRAP);

            ByteArrayEntity requestEntity = new ByteArrayEntity(imageToByte);
            httpPutRequest.setEntity(requestEntity);
            httpPutRequest.setHeader("Content-Type", mime);
            httpPutRequest.setHeader("Content-MD5",
                    md5ToByteToAppend);
            // This header must equal the line in CanonicalizedAmzHeaders; otherwise the signature
            // S3 computes will differ.
            httpPutRequest.setHeader("x-amz-acl",
                    "public-read");
            httpPutRequest.setHeader("Host", "s3.amazonaws.com");
            // The trailing space plus the appended "GMT" give the weekday, day month year time GMT
            // form. Locale.US keeps the day and month names in English.
            SimpleDateFormat df = new SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dateString = df.format(new Date()) + "GMT";

            httpPutRequest.setHeader("Date", dateString);
            // Field order and newlines must match what S3 rebuilds. The amz header string already
            // ends with "\n", so the resource follows it with no separator.
            String StringToSign = String.format("%s\n%s\n%s\n%s\n%s%s", "PUT",
                    md5ToByteToAppend, mime, dateString,
                    CanonicalizedAmzHeaders, CanonicalizedResource);

            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec secret = new SecretKeySpec(
                    getSecretKey().getBytes("UTF-8"), mac.getAlgorithm());
            mac.init(secret);
            byte[] digest = mac.doFinal(StringToSign.getBytes("UTF-8"));
            String signature = Base64.encodeToString(digest, Base64.NO_WRAP);
            httpPutRequest.setHeader("Authorization",
                    String.format("AWS %s:%s", getAccessKey(), signature));

            HttpResponse response = new DefaultHttpClient()
                    .execute(httpPutRequest);
            // Only 200, 201 and 202 count as success; any other status is an error.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return errorRaised;
            } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                return errorRaised;
            } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_ACCEPTED) {
                return errorRaised;
            }

            return errorRaised = true;

        } catch (Exception exception) {
            return errorRaised = true;
        }
    }

}
