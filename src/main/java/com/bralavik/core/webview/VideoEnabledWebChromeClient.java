package com.bralavik.core.webview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video: the custom view the WebView hands over goes into videoLayout
 * while nonVideoLayout is hidden, and the callback hears about each change. onProgressChanged,
 * onConsoleMessage and onReachedMaxAppCacheSize stay as in WebChromeClient, for callers to override.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View mNonVideoLayout;
    private final ViewGroup mVideoLayout;
    private final View mVideoLoading;
    private View mCustomView = null;
    private CustomViewCallback mCustomViewCallback = null;
    private ToggledFullscreenCallback mToggledFullscreenCallback = null;

    /**
     * @param nonVideoLayout the layout hidden while the video is full screen (holds webView)
     * @param videoLayout    the layout the video view is added to
     * @param videoLoading   a loading view shown with the video, may be null
     * @param webView        the WebView whose page plays the video
     */
    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View videoLoading, VideoEnabledWebView webView) {
        mNonVideoLayout = nonVideoLayout;
        mVideoLayout = videoLayout;
        mVideoLoading = videoLoading;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        mToggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A non-null mCustomView means full screen is on. Only one custom view is shown at a time.
        if (mCustomView != null) {
            // Already full screen: refuse the second view.
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        // INVISIBLE rather than GONE, so nonVideoLayout and the WebView inside it keep their
        // layout size.
        mNonVideoLayout.setVisibility(View.INVISIBLE);
        // Added last, so the video is drawn over a loading view kept inside videoLayout.
        mVideoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoLayout.setVisibility(View.VISIBLE);
        if (mVideoLoading != null) {
            mVideoLoading.setVisibility(View.VISIBLE);
        }
        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        // A hide call without a matching show, or a second hide, does nothing.
        if (mCustomView == null) {
            return;
        }
        mVideoLayout.removeView(mCustomView);
        mVideoLayout.setVisibility(View.INVISIBLE);
        if (mVideoLoading != null) {
            mVideoLoading.setVisibility(View.GONE);
        }
        mNonVideoLayout.setVisibility(View.VISIBLE);
        // The fields are cleared before onCustomViewHidden runs, so an onHideCustomView that call
        // triggers returns early.
        CustomViewCallback callback = mCustomViewCallback;
        mCustomView = null;
        mCustomViewCallback = null;
        callback.onCustomViewHidden();
        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(false);
        }
    }
}
