/*
 * Checks how WebViewHelper prepares a WebView. initWebView enables JavaScript and installs a
 * WebViewClient and a WebChromeClient that drive a loading indicator, either a LoadingDialog or a
 * plain View. The client callbacks are called directly to trace how page starts, progress, link
 * overrides and errors change the indicator's visibility. initVideoWebView also swaps the normal
 * layout for a video layout when the page shows a custom view, sets the window full screen, and
 * reports each switch through InitWebViewCallbacks.
 */
package com.bralavik.core.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.bralavik.app603239.AppConfiguration;
import com.bralavik.core.BralaVikHelper;
import com.bralavik.core.LoadingDialog;
import com.bralavik.stubs.host.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** L2: WebViewHelper sets up another app's WebView: loading indicator, links, full-screen video. */
public class WebViewHelperTest extends AppTestBase {

    /**
     * A bare activity for each test instance; it hosts the views and records started activities.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AppConfiguration config = new AppConfiguration();

    @Test
    public void initWebViewShowsTheLoadingDialogWhileThePageLoads() {
        WebView webView = new WebView(activity);
        // Passing a LoadingDialog makes the dialog the loading indicator.
        WebViewHelper.getWebViewHelper().initWebView(activity, webView, new LoadingDialog(activity),
                new BralaVikHelper(activity, config), config);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        webView.loadUrl("http://builder.example/android_empty.cfm");
        // Done when the latest dialog is a ProgressDialog that is no longer showing, i.e. shown
        // for the load and then dismissed.
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertTrue(server.requests().contains("/android_empty.cfm"));
    }

    @Test
    public void loadingViewFollowsStartsRedirectsProgressAndErrors() {
        WebView webView = new WebView(activity);
        View loading = new View(activity);
        WebViewHelper.getWebViewHelper().initWebView(activity, webView, loading, new BralaVikHelper(activity, config), config);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        String page = "http://builder.example/page.html";

        // A main-frame start shows the view.
        client.onPageStarted(webView, page, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // A finish for a URL other than the started page leaves the view shown; only progress 100
        // hides it.
        client.onPageFinished(webView, "http://builder.example/frame.html"); // a subframe
        chrome.onProgressChanged(webView, 50);
        assertEquals(View.VISIBLE, loading.getVisibility());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, loading.getVisibility());

        // a link the page follows shows the view; one the app handles itself is not loaded
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://builder.example/next.html"));
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "down", "http://builder.example/next.html");
        assertEquals(View.VISIBLE, loading.getVisibility()); // after a redirect the next start decides
        // The failed load is reported with the errorOcurredLoadingData toast.
        assertEquals(activity.getString(com.bralavik.core.R.string.errorOcurredLoadingData), ShadowToast.getTextOfLatestToast());
        client.onPageStarted(webView, page, null);
        // An error for the page last started hides the view.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "down", page);
        assertEquals(View.GONE, loading.getVisibility());
        // true means the app handles the link: it is not loaded, and an activity is started for
        // it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@builder.example"));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fullScreenVideoSwapsTheLayoutsAndBack() {
        VideoEnabledWebView webView = new VideoEnabledWebView(activity);
        FrameLayout normal = new FrameLayout(activity), videoLayout = new FrameLayout(activity);
        View videoLoading = new View(activity);
        // Records, in order, each flag passed to onToggleFullscreen.
        final ArrayList<Boolean> toggles = new ArrayList<>();
        WebViewHelper.getWebViewHelper().initVideoWebView(activity, webView, null, new BralaVikHelper(activity, config), config,
                normal, videoLayout, videoLoading, new WebViewHelper.InitWebViewCallbacks() {
                    public void onToggleFullscreen(boolean fullscreen) {
                        toggles.add(fullscreen);
                    }

                    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                        // null leaves every request to the WebView's own loading.
                        return null;
                    }
                });
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        // Counts hide-callback calls: index 0 for the accepted video, 1 for the refused view.
        final int[] hidden = new int[2];

        // Showing hides the normal layout as INVISIBLE, puts the video into the video layout,
        // shows the video loading view and sets FLAG_FULLSCREEN.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertEquals(View.INVISIBLE, normal.getVisibility());
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertSame(video, videoLayout.getChildAt(0));
        assertEquals(View.VISIBLE, videoLoading.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++); // a second one is refused
        // The refused view's callback has been called once, so its caller can drop it.
        assertEquals(1, hidden[1]);

        // Hiding reverses each step: the video is removed, its callback is called once, the normal
        // layout returns and the full-screen flag is cleared.
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, normal.getVisibility());
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(1, hidden[0]);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
        // One switch on, then one off.
        assertEquals("[true, false]", toggles.toString());
    }
}
