package com.torritra.imageloader;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torritra.jiujitsu.R;
import com.torritra.s3helper.S3Url;

/**
 * Loads the issue cover images for the store grid. It hands each image on to universal-image-loader
 * (initialised by StreamSDK.init); an S3 URL is fetched from the S3 setting, path-style.
 */
public class ImageFetcher {
	private final String mS3Endpoint;
	private final DisplayImageOptions mOptions;

	public ImageFetcher(Context context) {
		mS3Endpoint = context.getString(R.string.server_s3_endpoint);
		mOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.build();
	}

	/**
	 * Shows the image in the view, decoded for at most width x height pixels.
	 */
	public void loadImage(String url, ImageView imageView, int width, int height) {
		// universal-image-loader sizes the decoded bitmap by the view's maximum size.
		imageView.setMaxWidth(width);
		imageView.setMaxHeight(height);
		ImageLoader.getInstance().displayImage(getHttpUrl(url), imageView, mOptions);
	}

	/**
	 * @return the URL an S3 URL ("http://s3.amazonaws.com/bucket/key") is served from: the S3
	 *         setting followed by bucket and key; any other URL as it is
	 */
	private String getHttpUrl(String url) {
		if (url == null || !url.startsWith(S3Url.S3_URL_PREFIX)) {
			return url;
		}
		return mS3Endpoint + "/" + S3Url.makeBucket(url) + "/" + S3Url.makeKey(url);
	}
}
