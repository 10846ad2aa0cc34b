/*
 * Callback contract for an S3 upload: success with URL, or failure.
 */
package com.zalnolin.mazsdk;

interface S3FileUploadListener {

    void onSuccessFullyUploading(String s3Url);
    void onUploadFailure();
}
