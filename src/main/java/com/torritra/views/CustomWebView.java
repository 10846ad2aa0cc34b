/*
 * Plays YouTube or Vimeo videos by loading an asset HTML player page into a WebView.
 * getVideoParamsOrNull maps a link to VideoParams. setVideoParams and then start fill the template
 * with the URL-encoded id and load it under the provider's base URL. Page scripts call back
 * through the "WebPlayer" bridge to show toasts or report completion to the OnCompletionListener.
 * A VideoExpander sizes the view and tracks full screen, and a chrome client drives an optional
 * progress bar.
 */
package com.torritra.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torritra.ui.VideoExpander;
import com.torritra.ui.VideoExpander.OnToggleFullScreenListener;
import com.torritra.ui.VideoExpander.OnTouchedHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class CustomWebView extends WebView implements OnToggleFullScreenListener, OnTouchedHandler {
	/**
	 * Null until setVideoParams is called; start and stopPlayback do nothing while it is null.
	 */
	private VideoParams mVideoParams;
	private VideoExpander mExpander;
	private ProgressBar mProgressBar;
	private OnCompletionListener mOnCompletionListener;
	private OnToggleFullScreenListener mOnToggleFullScreenListener;
	
	public CustomWebView(Context context) {
		super(context);
				
		initWebView(context);
	}
	
	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initWebView(context);
	}
	
	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initWebView(context);
	}

	public void setProgressBar(ProgressBar progressBar) {
		mProgressBar = progressBar;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(Context context) {
		// Skipped in edit mode, which leaves mExpander null; onMeasure repeats this check before
		// using it.
		if (!isInEditMode()) {
			mExpander = new VideoExpander(this, this, this);
	
			WebSettings settings = getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	
			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
	
			setWebChromeClient(new CustomWebChromeClient());
			setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return false;
				}
	
				public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
					// Any certificate error cancels that load instead of proceeding.
					sslErrorHandler.cancel();
				}
	
			});
	
			// Exposed to page scripts as window.WebPlayer; only the methods annotated with
			// @JavascriptInterface can be called.
			addJavascriptInterface(new PlayerJSInterface(this), "WebPlayer");
		}
	}

	@Override
	public void onTouched(MotionEvent event) {
		// Touches forwarded by the expander reach the stock WebView handling.
		super.onTouchEvent(event);
	}

	@Override
	public void onToggleFullScreen(boolean fullscreen) {
		if (mOnToggleFullScreenListener != null) {
			mOnToggleFullScreenListener.onToggleFullScreen(fullscreen);
		}		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!isInEditMode()) {
			int width  = getMeasuredWidth();
			int height = getMeasuredHeight();
	
			// The expander decides the final size from the size WebView measured.
			Rect rect = mExpander.getViewMeasure(width, height);
			
			setMeasuredDimension(rect.width(), rect.height());
		}
	}
	
	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletionListener = l;
	}
	
	public void setOnToggleFullScreenListener(OnToggleFullScreenListener l) {
		mOnToggleFullScreenListener = l;
	}
	
	public boolean isFullScreen() {
		return mExpander.isFullScreen();
	}
	
	public void toggleFullScreen() {
		mExpander.toggleFullScreen();
	}
	
	private class CustomWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			if (mProgressBar != null) {
				mProgressBar.setProgress(progress * 100);
				// The bar hides at 100 and is shown again for any lower value, so a new load
				// brings it back.
				if (progress == 100) {
					mProgressBar.setVisibility(View.INVISIBLE);
				}
				else if (!mProgressBar.isShown()) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	public void setVideoParams(VideoParams videoParams) {
		mVideoParams = videoParams;
	}

	public void start() {
		if (mVideoParams != null) {
			try {
				StringBuilder html = new StringBuilder();
				// Encoded so the id drops into a URL in the template; for example, a space becomes
				// '+'.
				String encodedVideoId = URLEncoder.encode(mVideoParams.videoId, "UTF-8");
				// The template is read from app assets by name, such as youtubeapi.html.
				BufferedReader br = new BufferedReader(new InputStreamReader(getResources().getAssets().open(mVideoParams.videoFile), "UTF-8"));
				for (String line; (line = br.readLine()) != null;) {
					if (line.indexOf("@VIDEO_ID@") > 0) {
						line = line.replace("@VIDEO_ID@", encodedVideoId);
					}
					// readLine strips line endings, so each line gets "\n" back.
					html.append(line).append("\n");
				}
				br.close();
				
				// The provider's site is the base URL, so relative URLs in the template resolve
				// against it.
				loadDataWithBaseURL(mVideoParams.baseUrl, html.toString(), "text/html", "utf-8", null);		
			} 
			catch (IOException e) {
			}
		}		
	}

	public void stopPlayback() {
		if (mVideoParams != null) {
			try {
				// Pauses through WebView.onPause looked up by reflection; every failure is
				// ignored.
				Class webView = Class.forName("android.webkit.WebView");
				Method onPause = webView.getMethod("onPause", (Class[]) null);
				onPause.invoke(this, (Object[]) null);
			}
			catch (ClassNotFoundException e) {}
			catch (NoSuchMethodException e) {}
			catch (InvocationTargetException e) {}
			catch (IllegalAccessException e) {}
			catch (Exception e) {}
		}
	}
	
	public int getCurrentPosition() {
		return 0;
	}

	public void seekTo(int msec) {
	}
	
	/**
	 * Keeps the owning view so that bridge calls can reach its context and completion listener.
	 */
	private static class PlayerJSInterface {
		private CustomWebView webView;

		public PlayerJSInterface(CustomWebView webView) {
			this.webView = webView;
		}

		@JavascriptInterface
		public void alert(String message) {
			if (message != null) {
				// Bridge methods run on a WebView thread rather than the UI thread, so the toast
				// is posted to the view's thread.
				webView.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(webView.getContext(), message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		@JavascriptInterface
		public void onCompletion() {
			if (webView.mOnCompletionListener != null) {
				// Runs on the bridge thread, and the listener receives null as its MediaPlayer.
				webView.mOnCompletionListener.onCompletion(null);
			}
		}
	}
	
	public static class VideoParams {
		public String baseUrl;
		public String videoId;
		public String videoFile;

		public VideoParams(String baseUrl, String videoId, String videoFile) {
			this.baseUrl = baseUrl;
			this.videoId = videoId;
			this.videoFile = videoFile;
		}
	}

	/**
	 * Tries YouTube first and falls back to Vimeo when no YouTube id is found. It returns null
	 * when neither matches or the link is malformed. For example, a youtu.be link with path
	 * /abc123 gives id abc123 with youtubeapi.html.
	 */
	public static VideoParams getVideoParamsOrNull(String link) {		
		try {
			String baseUrl = "http://www.youtube.com";
			String videoId = extractYoutubeId(link);
			String videoFile = "youtubeapi.html";
			if (videoId == null) {
				baseUrl = "http://www.vimeo.com";
				videoId = extractVimeoId(link);
				videoFile = "vimeoapi.html";
			}

			if (videoId != null) {
				return new VideoParams(baseUrl, videoId, videoFile);
			}
		} 
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	private static String extractYoutubeId(String url) throws MalformedURLException {
		String id = null;
		URL uri = new URL(url);
		String host = uri.getHost().toLowerCase(Locale.US);
		if (host.startsWith("www.")) {
			host = host.substring(4);
		}
		if (host.startsWith("youtube")) {
		    String query = uri.getQuery();
		    if (query != null) {
			    // For a query like "feature=share&v=xyz" the id is xyz; if v repeats, the last one
			    // wins, and a bare "v" with no value is ignored.
			    String[] params = query.split("&");
			    for (String param : params) {
			        String[] keyVal = param.split("=");
			        if (keyVal[0].equals("v") && keyVal.length > 1) {
			            id = keyVal[1];
			        }
		        }
		    }
		} 
		else if (host.startsWith("youtu.be")) {
			// For youtu.be hosts the id is the last path segment, so "/abc123" gives "abc123".
			id = uri.getPath();
			if (id != null && id.length() > 0) {
				id = id.substring(id.lastIndexOf("/") + 1);
			}
		}
		
		return id;
	}
	
	private static String extractVimeoId(String url) throws MalformedURLException {
		String id = null;
		URL uri = new URL(url);
		String host = uri.getHost().toLowerCase(Locale.US);
		if (host.startsWith("www.")) {
			host = host.substring(4);
		}
		if (host.startsWith("vimeo")) {
			// Again the last path segment, so a path of "/12345" yields "12345".
			id = uri.getPath();
			if (id != null && id.length() > 0) {
				id = id.substring(id.lastIndexOf("/") + 1);
			}
		}
		
		return id;
	}
}
