/*
 * Wraps a WebView with JavaScript and DOM storage switched on, and passes four WebViewClient
 * callbacks on to one listener field: page start, first visible content, page finish, and a load
 * error of the page itself. The field is read each time a callback fires, so the listener may be
 * set, swapped or cleared at any moment without re-registering the client.
 */
package com.tapsdk.tapad.internal.ui.views.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page of an ad (landing, privacy, permission pages), telling its listener how its page loads.
 */
public class ADWebView extends WebView {

    public interface WebViewListener {
        void onPageStarted();

        void onPageFinished(String url);

        /** The page has drawn its first content. */
        void onPageProgress(String url);

        /** The page itself failed to load. */
        void onPageError(String url);
    }

    /**
     * Null is allowed and silences every report; WebViewDialog clears it before it destroys the
     * view, so no callback reaches a closed dialog's listener.
     */
    public WebViewListener listener;

    public ADWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null) listener.onPageStarted();
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (listener != null) listener.onPageProgress(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) listener.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors of sub-resources such as images or scripts are dropped here; only a
                // failure of the main frame reaches onPageError.
                if (request.isForMainFrame() && listener != null) {
                    listener.onPageError(request.getUrl().toString());
                }
            }
        });
    }
}
