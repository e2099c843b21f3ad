/*
 * A WebView that opens the video site's home page with JavaScript on and watches every resource
 * request the page makes. A request to a youtube.com host whose path starts with /watch has its
 * "v" query parameter passed to the listener as the chosen video id. Finished page loads and
 * main-frame load errors are also passed to the listener, and an error first blanks the view with
 * an empty document. Older Android versions reach the string-URL overloads of the WebViewClient
 * callbacks and newer ones reach the request-object overloads. SDK checks keep a single event from
 * being handled by both.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Youtube Search view
 */
public class YoutubeSearchView extends WebView {
    /**
     * Optional and possibly null until setListener is called, so every callback checks it before
     * use.
     */
    private YoutubeSearchViewListener listener;

    /**
     * Every constructor ends in init, so the view is set up the same way whether it is built in
     * code or inflated from XML.
     */
    public YoutubeSearchView(Context context) {
        super(context);
        init(context);
    }

    public YoutubeSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public YoutubeSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("NewApi")
    public YoutubeSearchView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    public YoutubeSearchView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor preview isInEditMode is true, so the WebView settings are not
        // touched there.
        if (!this.isInEditMode()) {
            getSettings().setJavaScriptEnabled(true);
        }
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Fires after every page that finishes loading, not only the first one.
                if (listener != null) {
                    listener.onLoaded();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // From API M the request-based overload below reports errors, so this older
                // overload acts only below M.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    showError();
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failed main document blanks the page; failed images, scripts and other
                // subresources are ignored.
                if (request.isForMainFrame()) {
                    showError();
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // WebView calls this off the UI thread, so onVideoSelected can run on that thread
                // too.
                handleVideoUrl(request.getUrl());
                // The URL is only inspected. The default result lets the request load as usual.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // From Lollipop the request overload above handles each URL, and this check keeps
                // a URL from being handled twice.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    handleVideoUrl(Uri.parse(url));
                }
                return super.shouldInterceptRequest(view, url);
            }
        });
    }

    private void handleVideoUrl(Uri uri) {
        String host = uri.getHost();
        String path = uri.getPath();
        // URIs without a host, such as data: ones, are passed over. The endsWith test also
        // matches hosts like m.youtube.com.
        if (host != null && host.endsWith("youtube.com") && path.startsWith("/watch")) {
            String videoId = uri.getQueryParameter("v");
            if (listener != null) {
                listener.onVideoSelected(videoId);
            }
        }
    }

    private void showError() {
        // Replaces whatever the WebView shows with an empty HTML document before telling the
        // listener.
        loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "UTF-8", null);
        if (listener != null) {
            listener.onError();
        }
    }

    public void loadYoutube() {
        // Only the start page is loaded here. Searching and picking a video then reach the
        // listener through handleVideoUrl.
        loadUrl("https://www.youtube.com");
    }

    public void setListener(YoutubeSearchViewListener listener) {
        this.listener = listener;
    }

    public interface YoutubeSearchViewListener {
        void onLoaded();

        void onError();

        void onVideoSelected(String videoId);
    }
}
