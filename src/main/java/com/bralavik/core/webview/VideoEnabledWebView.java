package com.bralavik.core.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of pages whose HTML5 video goes full screen through VideoEnabledWebChromeClient
 * (WebViewHelper.initVideoWebView).
 */
public class VideoEnabledWebView extends WebView {
    /**
     * This adds nothing to WebView. The type marks the views that VideoEnabledWebChromeClient
     * serves.
     */
    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
