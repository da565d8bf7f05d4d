/*
 * Configures a WebView for zoomable, JavaScript-enabled pages with DOM storage and an app cache,
 * then installs a chrome client and a view client and returns both in an InitWebViewResult. Each
 * shorter overload calls the eleven-argument initWebView and passes null or false for the options
 * it leaves out. The view client asks BralaVikHelper whether the app handles a URL itself. It
 * shows a LoadingDialog or a plain loading View while a page loads and hides it when the tracked
 * URL finishes, while the chrome client feeds load progress to the same indicator. The video
 * variant uses a VideoEnabledWebChromeClient that switches the Activity window into and out of
 * fullscreen.
 */
package com.bralavik.core.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralavik.core.BralaVikHelper;
import com.bralavik.core.LoadingDialog;
import com.bralavik.core.R;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.Utils;

public class WebViewHelper extends ABBase {
   /**
    * Carries the two clients that initWebView installed on the WebView; both fields are assigned
    * before it returns, so a caller always gets non-null clients.
    */
   public static class InitWebViewResult {
      public WebChromeClient webChromeClient = null;
      public WebViewClient webViewClient = null;
   }

   /**
    * Caller hooks: onToggleFullscreen runs after the window flags have changed, and
    * shouldInterceptRequest replaces the default interception for every request whenever a
    * callbacks object is passed.
    */
   public interface InitWebViewCallbacks {
      public void onToggleFullscreen(boolean fullscreen);
      public WebResourceResponse shouldInterceptRequest(WebView view, String url);
   }

   /**
    * Lazily created shared instance, read and written only inside the synchronized
    * getWebViewHelper.
    */
   private static WebViewHelper sWebViewHelper = null;
   private static final boolean DEBUG_LOGGING_ENABLED = true;

   /**
    * Simplest setup: no loading indicator, no video support, no callbacks.
    */
   public InitWebViewResult initWebView(final Context activity, final WebView webview,
         final BralaVikHelper bralaVikHelper, final AppConfigurationBase appConfiguration) {
      return initWebView(activity, webview, null, null, bralaVikHelper, appConfiguration, false, null, null, null, null);
   }

   public InitWebViewResult initWebView(final Context activity, final WebView webview,
         final LoadingDialog loadingDialog, final BralaVikHelper bralaVikHelper, final AppConfigurationBase appConfiguration) {
      return initWebView(activity, webview, loadingDialog, null, bralaVikHelper, appConfiguration, false, null, null, null, null);
   }

   /**
    * Setup with a plain View that is shown when a load starts and hidden at 100% progress, on page
    * finish or on error.
    */
   public InitWebViewResult initWebView(final Context activity, final WebView webview,
         final View loadingView, final BralaVikHelper bralaVikHelper, final AppConfigurationBase appConfiguration) {
      return initWebView(activity, webview, null, loadingView, bralaVikHelper, appConfiguration, false, null, null, null, null);
   }

   /**
    * Video setup: the full overload casts webview to VideoEnabledWebView and, on fullscreen
    * toggles, activity to Activity, so both must be of those types; initWebViewCallbacks must be
    * non-null because the toggle handler calls it without a check.
    */
   public InitWebViewResult initVideoWebView(final Context activity, final WebView webview,
         final View loadingView, final BralaVikHelper bralaVikHelper, final AppConfigurationBase appConfiguration,
         final View nonVideoLayout, final ViewGroup videoLayout, final View videoLoading, final InitWebViewCallbacks initWebViewCallbacks) {
      return initWebView(activity, webview, null, loadingView, bralaVikHelper, appConfiguration, true, nonVideoLayout, videoLayout, videoLoading, initWebViewCallbacks);
   }

   /**
    * Shared progress handler for both chrome clients. When both indicators are given, only the
    * dialog gets updates and the view is never hidden here. A view is hidden only at exactly 100,
    * so progress 80 leaves it visible and 100 hides it; with neither indicator this does nothing.
    */
   private void onWebChromeClientProgressChanged(final LoadingDialog loadingDialog,
         final View loadingView, final WebView view, final int progress) {
      if(loadingDialog != null) {
         loadingDialog.updateProgressDialog(progress);
      }else {
         if(loadingView != null && progress == 100) {
            loadingView.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Setup with both indicator kinds; wherever both are non-null, the dialog is used and the view
    * ignored.
    */
   public InitWebViewResult initWebView(final Context activity, final WebView webview,
          final LoadingDialog loadingDialog, final View loadingView, final BralaVikHelper bralaVikHelper, final AppConfigurationBase appConfiguration) {
       return initWebView(activity, webview, loadingDialog, loadingView, bralaVikHelper, appConfiguration, false, null, null, null, null);
   }

   /**
    * Applies settings, builds the chrome client for the chosen mode and then the view client,
    * installing each on webview before returning them. activity, webview and bralaVikHelper must
    * be non-null; the indicators and, outside video mode, the video arguments may be null.
    */
   @SuppressLint("SetJavaScriptEnabled")
   public InitWebViewResult initWebView(final Context activity, final WebView webview,
         final LoadingDialog loadingDialog, final View loadingView, final BralaVikHelper bralaVikHelper, final AppConfigurationBase appConfiguration,
         final boolean useVideoWebView, final View nonVideoLayout, final ViewGroup videoLayout, final View videoLoading, final InitWebViewCallbacks initWebViewCallbacks) {
      final InitWebViewResult result = new InitWebViewResult();

      // Setup the webview properties
      webview.getSettings().setSupportZoom(true);
      // Wide viewport plus overview mode lays the page out at its own width and then zooms out to
      // fit the screen; the zoom settings let the user zoom back in.
      webview.getSettings().setLoadWithOverviewMode(true);
      webview.getSettings().setUseWideViewPort(true);
      webview.getSettings().setBuiltInZoomControls(true);
      webview.getSettings().setSavePassword(false);
      webview.getSettings().setPluginState(WebSettings.PluginState.ON);
      webview.setHorizontalScrollBarEnabled(true);
      webview.setVerticalScrollBarEnabled(true);
      webview.getSettings().setLoadsImagesAutomatically(true);

      // Enable Javascript and cache
      webview.getSettings().setJavaScriptEnabled(true);

      webview.getSettings().setDomStorageEnabled(true);
      // Database and cache paths come from the application context, so they are the same whichever
      // Activity calls this.
      final String databasePath = activity.getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
      webview.getSettings().setDatabasePath(databasePath);
      final String appCachePath = activity.getApplicationContext().getCacheDir().getAbsolutePath();
      webview.getSettings().setAppCachePath(appCachePath);
      webview.getSettings().setAllowFileAccess(true);
      webview.getSettings().setAppCacheEnabled(true);
      webview.getSettings().setPluginState(WebSettings.PluginState.ON);
      // Initial cap is 16 × 1024 × 1024 = 16,777,216 bytes; onReachedMaxAppCacheSize raises it
      // when pages need more.
      webview.getSettings().setAppCacheMaxSize(1024 * 1024 * 16); // 16MB

      // Handle offline
      if (!Utils.isConnected(activity)) {
         // load offline
         webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
      }

      // Plain chrome client when video support is off; the video branch overrides the same three
      // methods in the same way.
      if(!useVideoWebView) {
         result.webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int progress) {
               onWebChromeClientProgressChanged(loadingDialog, loadingView, view, progress);
            }

            @Override
            public boolean onConsoleMessage(final ConsoleMessage cm) {
               logMsg("OnConsoleMessage: " + cm.message() + " -- From line "
                       + cm.lineNumber() + " of "
                       + cm.sourceId() );
               // Returning true marks the message as handled, so WebView skips its own default
               // console logging.
               return true;
            }

            // Bigger app cache space
            @Override
            public void onReachedMaxAppCacheSize(final long spaceNeeded, final long totalUsedQuota,
                                                 final WebStorage.QuotaUpdater quotaUpdater)
            {
               // Grants twice the space asked for, e.g. spaceNeeded of 20 MB yields a 40 MB quota;
               // totalUsedQuota is not consulted.
               quotaUpdater.updateQuota(2 * spaceNeeded);
            }
         };
      }else {
         result.webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, videoLoading, (VideoEnabledWebView)webview) {
            @Override
            public void onProgressChanged(final WebView view, final int progress) {
               onWebChromeClientProgressChanged(loadingDialog, loadingView, view, progress);
            }

            @Override
            public boolean onConsoleMessage(final ConsoleMessage cm) {
               logMsg("OnConsoleMessage: " + cm.message() + " -- From line "
                       + cm.lineNumber() + " of "
                       + cm.sourceId() );
               return true;
            }

            // Bigger app cache space
            @Override
            public void onReachedMaxAppCacheSize(final long spaceNeeded, final long totalUsedQuota,
                                                 final WebStorage.QuotaUpdater quotaUpdater)
            {
               quotaUpdater.updateQuota(2 * spaceNeeded);
            }
         };

         ((VideoEnabledWebChromeClient)result.webChromeClient).setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
               // OR-ing hides the status bar and keeps the screen on while leaving every other
               // window flag as it was; the change takes effect only once the attributes are
               // passed back to setAttributes.
               if (fullscreen) {
                  WindowManager.LayoutParams attrs = ((Activity)activity).getWindow().getAttributes();
                  attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                  attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                  ((Activity)activity).getWindow().setAttributes(attrs);
                  // setSystemUiVisibility needs API 14, hence the version check; LOW_PROFILE dims
                  // the system bars.
                  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                     ((Activity)activity).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                  }
               } else {
                  WindowManager.LayoutParams attrs = ((Activity)activity).getWindow().getAttributes();
                  // Clears exactly the two flags set on entry with AND-NOT and leaves the rest
                  // untouched.
                  attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                  attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                  ((Activity)activity).getWindow().setAttributes(attrs);
                  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                     ((Activity)activity).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                  }
               }

               initWebViewCallbacks.onToggleFullscreen(fullscreen);
            }
         });
      }
      webview.setWebChromeClient(result.webChromeClient);

      // Javascript WebViewClient - to show a loading progress bar
      result.webViewClient = new WebViewClient() {
         // URL whose onPageFinished closes the indicator; set when shouldOverrideUrlLoading lets a
         // URL through and again on every onPageStarted.
         private String mLoadingUrl;
         // Remembers whether the last event was a page start or a redirect, so errors only hide the loader after a page start
         private int webViewPreviousState;
         private final int PAGE_STARTED = 0x1;
         private final int PAGE_REDIRECTED = 0x2;

         @Override
         public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            logMsg("onLoadResource:" + url);
         }

         // Overrides the String-url form of shouldInterceptRequest. With callbacks their result is
         // used as is, and a null return lets WebView load the request normally; without callbacks
         // the default applies.
         public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return initWebViewCallbacks != null ? initWebViewCallbacks.shouldInterceptRequest(view, url) : super.shouldInterceptRequest(view, url);
         }

         @Override
         public boolean shouldOverrideUrlLoading(WebView view, final String urlNewString) {
            logMsg("shouldOverrideUrlLoading:" + urlNewString);
            
            // Handle if we want to allow the url or not
            boolean ret = false;
            // A true result makes this method return true, so WebView does not load the URL and
            // neither tracking state nor the indicator changes. A false result lets WebView load
            // it and shows the indicator at once, before onPageStarted.
            final boolean skipUrl = bralaVikHelper.handleCustomUrl(urlNewString, appConfiguration, loadingDialog);
            if (!skipUrl) {
               mLoadingUrl = urlNewString;
               // Until the next onPageStarted, an error reported for this load leaves the
               // indicator showing.
               webViewPreviousState = PAGE_REDIRECTED;

               if (loadingDialog != null) {
                  loadingDialog.showProgressDialogWithProgress(true, new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(final DialogInterface dialog) {
                        logMsg("onCancel.1");
                        loadingDialog.hideProgressDialog();
                        webview.stopLoading();
                     }
                  });
               }else {
                  if(loadingView != null) {
                     loadingView.setVisibility(View.VISIBLE);
                  }
               }
            }else {
               ret = true;
            }

            return ret;
         }

         @Override
         public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            logMsg("onPageStarted:" + url);
            // Page start overwrites the tracked URL, e.g. a redirect from URL A to URL B moves
            // tracking to B, so the finish of A no longer hides the indicator.
            mLoadingUrl = url;
            if (loadingDialog != null) {
               loadingDialog.showProgressDialogWithProgress(true, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(final DialogInterface dialog) {
                     logMsg("onCancel.2");
                     loadingDialog.hideProgressDialog();
                     webview.stopLoading();

                     // Force a redraw of the webview
                     webview.setVisibility(View.GONE);
                     webview.setVisibility(View.VISIBLE);
                  }
               });
            }else {
               if(loadingView != null) {
                  loadingView.setVisibility(View.VISIBLE);
               }
            }
            // Set after the indicator is shown, so a later onReceivedError for this page hides it.
            webViewPreviousState = PAGE_STARTED;
            super.onPageStarted(view, url, favicon);
         }

         @Override
         public void onPageFinished(final WebView view, final String url) {
            logMsg("onPageFinished:" + url);

            // Only the finish of the tracked URL hides the indicator and repairs the redraw; a
            // finish for any other URL, or before any URL was tracked, when mLoadingUrl is null,
            // does nothing.
            if ((mLoadingUrl != null) && mLoadingUrl.equals(url)) {
               if (loadingDialog != null) {
                  loadingDialog.hideProgressDialog();
               }else {
                  if(loadingView != null) {
                     loadingView.setVisibility(View.GONE);
                  }
               }

               // Repair some redraw issues
               webview.setVisibility(View.GONE);
               webview.setVisibility(View.VISIBLE);
            }
         }

         @Override
         public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            logWarning("onReceivedError");
            logWarning("webview.onReceivedError, errorCode=" + errorCode + ",description=" + description + ",failingUrl=" + failingUrl);
            if (webViewPreviousState == PAGE_STARTED) {
               // Handle the error
               if (loadingDialog != null) {
                  loadingDialog.hideProgressDialog();
               }else {
                  if(loadingView != null) {
                     loadingView.setVisibility(View.GONE);
                  }
               }
            }

            // Runs for every error whatever the state: clearCache(true) also deletes cached files
            // on disk, and then the error message is shown.
            webview.clearCache(true);
            Utils.showError(activity, R.string.errorOcurredLoadingData);
         }
      };
      webview.setWebViewClient(result.webViewClient);

      return result;
   }

   /**
    * Returns the one shared instance, creating it on the first call; synchronized so two threads
    * making that first call cannot create two.
    */
   public static synchronized WebViewHelper getWebViewHelper() {
      if (sWebViewHelper == null) {
         sWebViewHelper = new WebViewHelper();
      }
      return sWebViewHelper;
   }

   @Override
   protected boolean isLoggingEnabled() {
      return WebViewHelper.DEBUG_LOGGING_ENABLED;
   }

   @Override
   protected String getLogTag() {
      return "WebViewHelper";
   }
}
