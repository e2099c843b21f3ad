/*
 * A WebView that browses the SoundCloud site and reports which track the user starts. Every
 * resource request passes through handleRequestUrl, which changes nothing for the page but pulls
 * the track id from stream requests and hands it to the listener. Load errors swap in an empty
 * page and call onError. loadHome starts browsing, and events that arrive with no listener set are
 * dropped.
 */
package com.dorrodex.jabit.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SoundCloudSearchView extends WebView {
	private SoundCloudSearchViewListener listener;

	public SoundCloudSearchView(Context context) {
		super(context);
		configure(context);
	}

	public SoundCloudSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure(context);
	}

	public SoundCloudSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		configure(context);
	}

	@SuppressLint("NewApi")
	public SoundCloudSearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		configure(context);
	}

	public SoundCloudSearchView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
		super(context, attrs, defStyleAttr, privateBrowsing);
		configure(context);
	}

	private void configure(Context context) {
		// Layout previews skip the WebSettings calls.
		if (!isInEditMode()) {
			getSettings().setLoadsImagesAutomatically(true);
			getSettings().setAppCacheEnabled(true);
			// Uses cached copies when present, even expired ones, and the network otherwise.
			getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			getSettings().setJavaScriptEnabled(true);
			getSettings().setDomStorageEnabled(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				getSettings().setAllowUniversalAccessFromFileURLs(true);
			}
		}

		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// On Marshmallow and later, the newer overload below handles errors. Its default
				// implementation also calls this one for main-frame errors, so the check prevents
				// a second showError.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					showError();
				}
			}

			@Override
			@TargetApi(Build.VERSION_CODES.M)
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				// Only main-frame failures blank the page; a failing sub-resource such as an image
				// is ignored.
				if (request.isForMainFrame()) {
					showError();
				}
			}

			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// This hook runs off the UI thread, so the listener is called there too. Returning
				// super leaves the request unchanged.
				handleRequestUrl(request.getUrl());
				return super.shouldInterceptRequest(view, request);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// From Lollipop on, the request-based overload above reaches this one through its
				// default implementation, so handling it here as well would report each track
				// twice.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					handleRequestUrl(Uri.parse(url));
				}
				return super.shouldInterceptRequest(view, url);
			}
		});
	}

	private void showError() {
		// Replaces whatever page or error page was showing with an empty document.
		loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "UTF-8", null);
		if (listener != null) {
			listener.onError();
		}
	}

	private void handleRequestUrl(Uri url) {
		String host = url.getHost();
		String path = url.getPath();
		// Any host ending in soundcloud.com matches, subdomains included.
		if (host != null && host.endsWith("soundcloud.com")) {
			if (path.contains("/tracks/") && path.endsWith("/streams")) {
				// Example: path /tracks/123/streams gives 0+8=8, where 8 is the length of
				// "/tracks/". The next slash is at 11, so trackId is 123.
				int trackIdIndex = path.indexOf("/tracks/") + 8;
				int trackIdEndIndex = path.indexOf('/', trackIdIndex);
				String trackId = path.substring(trackIdIndex, trackIdEndIndex);
				if (listener != null) {
					listener.onTrackSelected(trackId);
				}
			}
		}
	}

	public void loadHome() {
		loadUrl("https://www.soundcloud.com");
	}

	public void setListener(SoundCloudSearchViewListener listener) {
		this.listener = listener;
	}

	public interface SoundCloudSearchViewListener {
		void onTrackSelected(String mediaId);

		void onError();
	}
}
