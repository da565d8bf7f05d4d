/*
 * Hosts the app's HTML5 front end in an Android WebView and connects it to the native activity in
 * both directions. initUI builds and configures the WebView once, loads the start page under the
 * app domain, and on every call moves the view into the placeholder it is given. Native code
 * drives the page by loading javascript: URLs that call oGlobals.oAndroidApi. WebView events, and
 * calls the page makes through the "Android" interface, become Messages for the activity's UI
 * handler; screen-option JSON is parsed into ScreenOptionsBase subclasses before posting. Several
 * paths share state: a delayed error message is scheduled on console errors and cancelled on
 * success, along with the back-navigation flag, pending cache clears and queued init JavaScript.
 */
package com.bralavik.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralavik.core.gallery.ImageDetails;
import com.bralavik.core.maps.ABMapPoint;
import com.bralavik.core.type.ContentScreenOptions;
import com.bralavik.core.type.ListingScreenOptions;
import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.type.ScreenOptionsBase;
import com.bralavik.core.type.TagDetails;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.Utils;
import com.bralavik.core.webview.TopToolbar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewWrapper extends WebViewBase {

    /**
     * Returned from isLoggingEnabled, so the logMsg, logWarning and logError calls throughout
     * depend on this constant.
     */
    private static final boolean DEBUG_LOGGING_ENABLED = true;
    /**
     * Multiplied by 1000 when scheduling, giving a 10,000 ms window after a console error. If
     * loadSuccess, listingScreenLoaded or screenContentLoaded arrives within it, the pending error
     * message is removed before it is shown.
     */
    private static final int CHECK_IF_LOAD_SUCCESS_AFTER_JS_ERROR_TIME_SEC = 10;

    /**
     * Stays null until the first initUI call. isInitialized, executeJs and most helpers test it;
     * goBack, gotoFirstScreen, gotoTopScreen, reload and reloadFull dereference it directly, so
     * they need initUI to have run.
     */
    WebView mWebView; //must be accessible from external classes for the wrapper application
    Activity mActivity;
    LoadingDialog mLoadingDialog;
    /**
     * Holds the URLs reported by onPageStarted. onPageFinished removes a matching entry, so the
     * starts and finishes of the main frame stay paired and finishes for URLs never started can be
     * recognised and skipped.
     */
    private ArrayList<String> mLoadingUrls;
    /**
     * Written only from the page through JSInterface.setCanGoBack and reset to false at each page
     * start. canGoBack reports it without asking the WebView's own history.
     */
    private boolean mWebViewCanGoBack = false;
    /**
     * Loaded once by loadDataWithBaseURL in initUI; it is not reloaded when initUI is called again
     * for an existing WebView.
     */
    private String mStartPageHtml;
    private String mAppVersionJson = "";
    /**
     * Set by the constructor for a full reload, or by clearFullCache when no WebView exists yet.
     * initUI consumes it once the WebView has been built.
     */
    private boolean mClearFullCachePending = false;
    /**
     * Set when a deferred full cache clear runs in initUI. The first onPageFinished that follows a
     * page start then clears localStorage again and resets the flag.
     */
    private boolean mClearDataStoragePending = false;
    /**
     * Static, so it is shared by every instance in the process: only the first WebView built ever
     * gets setAppCachePath, and later ones skip it.
     */
    private static boolean mAppCachePathSet = false;
    /**
     * Read by the touch listener; when false, move events are consumed so the page cannot be
     * dragged.
     */
    private boolean mVerticalScrollEnabled = true;
    /**
     * JavaScript queued while the WebView does not exist. loadSuccess prepends it, followed by a
     * semicolon, to the setup call it sends to the page.
     */
    private String mAddlInitJs = null;

    private AppActivityBase.BralaVikWrapperHandler mUiHandler;
    private JSInterface mJsInterface;
    private Html5JsInterface mHtml5JsInterface;
    /**
     * Non-null while a full-screen custom view supplied by the WebChromeClient is shown.
     * isCustomPluginViewShown and goBack rely on it.
     */
    private View mCustomPluginView;
    private OverrideUrlLoadingListener mOverrideUrlLoadingListener;

    private AppConfigurationBase mAppConfiguration;
    private BralaVikHelper mBralaVikHelper;

    /**
     * Only stores the collaborators and creates the two JavaScript bridge objects. No WebView is
     * built here, so the wrapper can be created before any view hierarchy exists.
     */
    public WebViewWrapper(Activity activity, BralaVikHelper bralaVikHelper, LoadingDialog loadingDialog, AppConfigurationBase appConfiguration, String startPageHtml,
                          AppActivityBase.BralaVikWrapperHandler uiHandler, String appVersionJson, OverrideUrlLoadingListener overrideUrlLoadingListener, boolean performFullReload) {
        this.mActivity = activity;
        this.mLoadingDialog = loadingDialog;
        this.mStartPageHtml = startPageHtml;
        this.mUiHandler = uiHandler;
        this.mJsInterface = new JSInterface(this.mActivity);
        this.mHtml5JsInterface = new Html5JsInterface(this.mActivity, uiHandler);
        this.mOverrideUrlLoadingListener = overrideUrlLoadingListener;
        this.mAppVersionJson = appVersionJson;
        this.mAppConfiguration = appConfiguration;
        this.mBralaVikHelper = bralaVikHelper;
        this.mLoadingUrls = new ArrayList<>();
        // A full reload is not done now. The flag defers a cache and storage wipe until initUI has
        // a WebView to clear.
        if (performFullReload) {
            this.mClearFullCachePending = true;
        }
    }

    /**
     * Build the Webview UI
     * Build the Webview UI adding a WebClient, WebChromeClient, JavascriptInterface
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void initUI(ViewGroup webViewPlaceHolder) {
        logMsg("initUI called");
        // All configuration, the client callbacks and the start-page load happen only the first
        // time. Later calls skip straight to re-parenting the existing view, which keeps its page
        // and JavaScript state.
        if (mWebView == null) { // First time
            logMsg("webView created");
            mWebView = new WebView(mActivity);
            //use a software layer when hardware acceleration is disabled in the configuration
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mAppConfiguration.disableHwAcceleration())
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            mWebView.getSettings().setSupportZoom(false);
            mWebView.getSettings().setBuiltInZoomControls(false);
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            mWebView.setScrollbarFadingEnabled(true);
            mWebView.getSettings().setLoadsImagesAutomatically(true);
            mWebView.getSettings().setSavePassword(false);

            //disable long click
            mWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    logMsg("onLongClick called");
                    return true; //disable long click on the Webview.
                }
            });

            //enable Javascript, add the JavaScriptInterface
            mWebView.getSettings().setJavaScriptEnabled(true);
            // The page reaches these objects as window.Android and window.oABAndroidHTML5; the
            // probe script in onPageFinished calls Android.loadFailed and Android.loadSuccess by
            // these names.
            mWebView.addJavascriptInterface(mJsInterface, "Android");
            mWebView.addJavascriptInterface(mHtml5JsInterface, "oABAndroidHTML5");

            //setup the database paths
            String dbPath = Global.getWebViewDBPath(mActivity, mAppConfiguration);
            // DOM storage must be on for the localStorage.clear() calls made by clearFullCache,
            // reloadFull and onPageFinished to have anything to act on.
            mWebView.getSettings().setDomStorageEnabled(true);
            logMsg("Set DatabasePath to:" + dbPath);
            mWebView.getSettings().setDatabasePath(dbPath);
            mWebView.getSettings().setDatabaseEnabled(true);

            //setup the AppCache path
            String appCachePath = Global.getWebViewAppCachePath(mActivity, mAppConfiguration);
            logMsg("Set appCachePath to:" + appCachePath);
            // The static flag means the app-cache path is set at most once per process. A WebView
            // built later, for example by another wrapper instance, uses whatever path was set
            // first.
            if (!mAppCachePathSet) {
                mWebView.getSettings().setAppCachePath(appCachePath);
                mAppCachePathSet = true;
            } else {
                logMsg("AppCache already set, skip it");
            }

            mWebView.getSettings().setAllowFileAccess(true);
            //activate AppCache
            mWebView.getSettings().setAppCacheEnabled(true);
            //activate Plugins (Flash)
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            //increase the AppCache max size to 16MB
            mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 2 * 8);

            //use only the cache when there is no connection
            if (!Utils.isConnected(mActivity))
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);

            // Routes page-level browser events back to the native side: geolocation prompts, load
            // progress, console errors, storage quota requests, alerts and full-screen custom
            // views.
            mWebView.setWebChromeClient(new WebChromeClient() {
                // Kept so onHideCustomView can tell the WebView that the custom view is gone; it
                // is set together with mCustomPluginView.
                private CustomViewCallback mCustomViewCallback;

                @Override
                public void onGeolocationPermissionsShowPrompt(String origin,
                                                               GeolocationPermissions.Callback callback) {
                    // Grants location access only when the origin's host matches the app domain's
                    // host, and passes retain=false, so the decision is made again on every
                    // request instead of being remembered.
                    callback.invoke(origin, isAppDomainOrigin(origin), false);
                }

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    onPageLoadProgressChange(progress);
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    String sError;
                    // Only ERROR-level messages schedule the delayed user-facing error. Warnings,
                    // logs and debug output are just logged.
                    if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        sError = "[onConsoleMessage] " + cm.message() + ", level:" + cm.messageLevel() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId();
                        logError(sError);
                        // show errorOcurredLoadingData after CHECK_IF_LOAD_SUCCESS_AFTER_JS_ERROR so that
                        // if the loadSuccessCallBack is got before the msg will be never sent
                        Message msg = new Message();
                        msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_SHOW_ERROR_MSG_AND_HIDE_LOADING;
                        msg.obj = mActivity.getResources().getString(R.string.errorOcurredLoadingData);
                        // Each error schedules its own message, so several errors queue several. A
                        // single removeMessages call with this what-code in a success callback
                        // cancels all of them at once.
                        mUiHandler.sendMessageDelayed(msg, 1000 * CHECK_IF_LOAD_SUCCESS_AFTER_JS_ERROR_TIME_SEC);
                    } else {
                        sError = "[onConsoleMessage] " + cm.message() + ", level:" + cm.messageLevel();
                        logWarning(sError);
                    }
                    // Returning true marks the message as handled, so the WebView does not also
                    // print it to its default log.
                    return true;
                }

                @Override
                public void onReachedMaxAppCacheSize(long spaceNeeded,
                                                     long totalUsedQuota,
                                                     WebStorage.QuotaUpdater quotaUpdater) {
                    logWarning("[onReachedMaxAppCacheSize] called");
                    // Grants twice the requested amount. For example, a request needing 3 MB
                    // raises the quota to 6 MB, leaving headroom before the next request.
                    quotaUpdater.updateQuota(spaceNeeded * 2);
                }

                @Override
                public void onExceededDatabaseQuota(String url,
                                                    String databaseIdentifier,
                                                    long currentQuota,
                                                    long estimatedSize,
                                                    long totalUsedQuota,
                                                    WebStorage.QuotaUpdater quotaUpdater) {
                    logWarning("[onExceededDatabaseQuota] called, currentQuota=" + currentQuota + ", estimatedSize=" + estimatedSize + ", totalUsedQuota=" + totalUsedQuota);
                    // Raises the quota to twice the estimate only when that exceeds the current
                    // quota. With currentQuota 5 MB and estimatedSize 4 MB, 5 < 8 gives 8 MB; with
                    // an estimate of 0 or 2 MB the quota stays at 5 MB.
                    if ((estimatedSize > 0) && (currentQuota < (estimatedSize * 2L)))
                        quotaUpdater.updateQuota(estimatedSize * 2L);
                    else
                        quotaUpdater.updateQuota(currentQuota);
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    // The alert text is posted to the UI handler, and result.confirm() then
                    // releases the page's alert call at once, without showing a WebView dialog.
                    onPageJsAlert(message);
                    result.confirm();
                    return true;
                }

                @Override
                public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                    // This calls the framework's two-argument form directly, so it does not
                    // re-enter the two-argument override below. Below ICE_CREAM_SANDWICH the view
                    // is never recorded, which leaves isCustomPluginViewShown false.
                    super.onShowCustomView(view, callback);
                    logMsg("onShowCustomView.1");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        logMsg("onShowCustomView.2");
                        mCustomPluginView = view;
                        mCustomViewCallback = callback;
                        ((AppActivityBase) mActivity).showCustomWrapper(view, requestedOrientation);
                    }
                }

                // WebViews from API 19 call this form only (the one above served plugins); the orientation stays
                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    onShowCustomView(view, mActivity.getRequestedOrientation(), callback);
                }

                @Override
                public void onHideCustomView() {
                    // The null check makes a repeated hide request harmless: after the first one
                    // clears mCustomPluginView, later calls do nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mCustomPluginView != null)
                    {
                        logMsg("onHideCustomView.1");
                        Message msg = new Message();
                        msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_HIDE_CUSTOM_WRAPPER;
                        msg.obj = mCustomPluginView;
                        // Removing the view is handed to the UI handler as a message carrying the
                        // view. The field is then cleared so goBack stops treating a custom view
                        // as shown.
                        mUiHandler.sendMessage(msg);
                        mCustomPluginView = null;
                        mCustomViewCallback.onCustomViewHidden();
                    }
                }
            });

            // Handles navigation and load lifecycle: it pairs page starts with finishes, runs the
            // JavaScript probe that decides between load success and failure, and forwards errors
            // to the UI handler.
            mWebView.setWebViewClient(new WebViewClient() {

                // Add "Loading Screen" to distinguish between listing screen and container screen
                //loading screen = 1 / loadingPage = 2
                private final int PAGE_STARTED = 1;
                // Records which of the two events came last, PAGE_STARTED or PAGE_REDIRECTED; it
                // is 0 before either has happened. onPageFinished runs its follow-up scripts only
                // when the last event was a page start.
                private int webViewPreviousState;
                private final int PAGE_REDIRECTED = 2;

                @Override
                public void onLoadResource(WebView view, String url) {
                    logMsg("onLoadResource url:" + url);
                    // URLs the helper recognises as YouTube videos are handed to it for native
                    // playback, and the WebView's current load is stopped.
                    if (mBralaVikHelper.isYoutubeVideo(url)) {
                        mBralaVikHelper.playYoutubeVideo(url);
                        view.stopLoading();
                    } else {
                        super.onLoadResource(view, url);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                    // Any navigation the WebView asks about marks the state as redirected,
                    // whatever the listener decides. The next onPageFinished therefore skips the
                    // probe unless onPageStarted runs first and resets it.
                    webViewPreviousState = PAGE_REDIRECTED;
                    logMsg("shouldOverrideUrlLoading:" + urlNewString);
                    return mOverrideUrlLoadingListener.shouldOverrideUrlLoading(view, urlNewString);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    logMsg("onPageStarted, " + url);
                    // The start is posted to the UI handler (which also resets the back flag)
                    // before the state and the URL list are updated.
                    onPageLoadStarted(url);
                    super.onPageStarted(view, url, favicon);
                    webViewPreviousState = PAGE_STARTED;
                    // Empty URLs are never recorded. Their finish events then bypass the skip test
                    // in onPageFinished, because that test requires a non-empty URL.
                    if (!Utils.isEmpty(url))
                        mLoadingUrls.add(url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    logMsg("onPageFinished, " + url);
                    // A null URL becomes an empty string. The one-character strip then leaves it
                    // unchanged, since only strings longer than one character are shortened.
                    String sUrl = Utils.getEmptyOnNull(url);
                    String sUrlWithoutLastChar = sUrl;

                    // strip the last character (if more than 1) so that a URL with a trailing slash also matches
                    if (sUrlWithoutLastChar.length() > 1)
                        sUrlWithoutLastChar = sUrlWithoutLastChar.substring(0, sUrlWithoutLastChar.length() - 1);

                    // temporary fix for 4.4 kitkat that is calling onPageFinished multiple times (one for each frame)
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && !Utils.isEmpty(sUrl) && !mLoadingUrls.contains(sUrl) && !mLoadingUrls.contains(sUrlWithoutLastChar)) {
                        logWarning("onPageFinished, Skipping URL " + url + ", temporary fix for 4.4 kitkat that is calling onPageFinished multiple times (one for each frame)");
                    } else {
                        // since onPageStarted/onPageFinished are raised multiple times we need to make sure we have
                        // the same number of raises; hence we need to remove the loaded url from arrayList
                        if (!Utils.isEmpty(sUrl)) {
                            // Removes one entry, trying the exact URL first and then the stripped
                            // form. For example, if onPageStarted recorded "…/app" and the finish
                            // reports "…/app/", the exact form is missing and the stripped form
                            // matches.
                            if (!mLoadingUrls.remove(sUrl))
                                mLoadingUrls.remove(sUrlWithoutLastChar);
                        }

                        // Every finish that is not skipped is reported to the UI handler,
                        // including finishes that follow a redirect.
                        onPageLoadFinished(url);
                        //load the oAndroidApi only on the loading screen and not on
                        //page redirect
                        if (webViewPreviousState == PAGE_STARTED) {
                            // The deferred storage wipe from initUI runs here, before the probe,
                            // so the page being tested sees an empty localStorage.
                            if (mClearDataStoragePending) {
                                mClearDataStoragePending = false;
                                mWebView.loadUrl("javascript:localStorage.clear()");
                                logMsg("onPageFinished(). Going to clear local Storage");
                            }
                            logMsg("onPageFinished.1");

                            // Probes whether the page defined GlobalScope. Any exception from the
                            // lookup counts as failure, and the outcome comes back through the
                            // JSInterface as loadFailed or loadSuccess.
                            mWebView.loadUrl("javascript:var bLoadingSuccess=false; try{if (GlobalScope != null){bLoadingSuccess=true}} catch(ex){} if (!bLoadingSuccess){Android.loadFailed();} else {Android.loadSuccess();}");
                            logMsg("onPageFinished.2");
                        } // if
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    logMsg("onReceivedError");
                    logMsg("webview.onReceivedError, errorCode=" + errorCode + ",description=" + description + ",failingUrl=" + failingUrl);
                    // Only the failing URL reaches the UI handler; the code and description are
                    // logged just above.
                    onPageLoadError(errorCode, description, failingUrl);
                }
            });

            //vertical scroll manager
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_MOVE is swallowed. Down and up events still reach the WebView,
                    // so taps and clicks keep working while scrolling is blocked.
                    if (!mVerticalScrollEnabled) {
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            return true;
                        }
                    }
                    //must return false to let the webview the control to update
                    //the LongClick listener
                    return false;
                }

            });

            // clearFullCache runs here because mWebView now exists. The pending storage flag makes
            // onPageFinished clear localStorage a second time once the start page has loaded.
            if (mClearFullCachePending) {
                mClearFullCachePending = false;
                mClearDataStoragePending = true;
                this.clearFullCache();
            }

            logMsg("Going to load data with base url");

            //load the start page html with the app domain as base URL
            mWebView.loadDataWithBaseURL(mAppConfiguration.getBralaVikDomain(), mStartPageHtml, "text/html", "UTF-8", null);
        }

        // A View can have only one parent, and addView throws if it already has one. Detaching
        // from the previous placeholder first lets the same WebView move between layouts.
        if (mWebView.getParent() != null) {
            logMsg("initUI: getParent is not null, removing from the previous view");
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }

        logMsg("initUI: adding the webview to the placeholder");
        webViewPlaceHolder.addView(mWebView);
    }

    /**
     * Compares hosts only, ignoring letter case, scheme and port. A null origin, a null app domain
     * or an app domain with no parsable host all give false.
     */
    private boolean isAppDomainOrigin(String origin) {
        String appDomain = mAppConfiguration.getBralaVikDomain();
        if (origin == null || appDomain == null)
            return false;
        String appHost = Uri.parse(appDomain).getHost();
        String originHost = Uri.parse(origin).getHost();
        return appHost != null && appHost.equalsIgnoreCase(originHost);
    }

    /**
     * Check the possibility to return back to the previous page
     *
     * @return true if can returns
     */
    protected boolean canGoBack() {
        // Reflects only what the page last reported through setCanGoBack; page starts reset it to
        // false.
        return mWebViewCanGoBack;
    }

    /**
     * Go back to the previous page
     *
     * @return true if the webView can go back false otherwise
     */
    protected boolean goBack() {
        return goBack(false);
    }

    /**
     * When a custom view is shown, WebView history is used. Otherwise navigation is delegated to
     * the page's goBackIfValid. forceGoBack sends that script even when the page has reported it
     * cannot go back.
     */
    protected boolean goBack(boolean forceGoBack) {
        boolean bHandled = false;
        //if plugin view is shown, we handle the go back
        if (isCustomPluginViewShown()) {
            mWebView.goBack();
            bHandled = true;

        } else if (this.canGoBack() || forceGoBack) {
            // The result is the page's own flag, not forceGoBack. A forced call on a page that
            // reported false still runs the script and shows the progress dialog, but returns
            // false.
            bHandled = canGoBack();
            // show the loading dialog
            mLoadingDialog.showProgressDialog();
            // The loading dialog shown just above is not hidden here; that depends on what the
            // page does next.
            mWebView.loadUrl("javascript:oGlobals.oAndroidApi.goBackIfValid()");
        }

        return bHandled;
    }

    /**
     * Overwrites any earlier value, so only the most recent script queued before initialization is
     * prepended in loadSuccess.
     */
    public void setAddlInitJs(String addlInitJs) {
        this.mAddlInitJs = addlInitJs;
    }

    public void enableZoom(boolean bEnable) {
    } //no action for now

    /**
     * Does nothing before initUI instead of queuing the call.
     */
    public void callHtml5BackCallback() {
        if (isInitialized()) {
            executeJs("oABHtml5.callBackActionCallback()");
        }
    }

    public void setAddlScreenUrlParams(ArrayList<AddlScreenUrl> screens) {
        setAddlScreenUrlParams(screens, null);
    }

    /**
     * Builds a JSON array of {screenId, drillDownUrl, addlUrl} objects and passes it to the page
     * now, or queues it through setAddlInitJs if the WebView does not exist yet.
     */
    public void setAddlScreenUrlParams(ArrayList<AddlScreenUrl> screens, String reloadScreenId) {
        //construct the JSON to pass to javascript layer
        String jsLine;
        JSONArray jDataToPass = new JSONArray();
        for (int i = 0; i < screens.size(); i++) {
            JSONObject jObject = new JSONObject();
            // An entry whose put fails is logged and left out of the array, because
            // jDataToPass.put comes after the three field puts.
            try {

                jObject.put("screenId", screens.get(i).screenId);
                jObject.put("drillDownUrl", screens.get(i).drillDownUrl);
                jObject.put("addlUrl", screens.get(i).addlUrlParams);
                jDataToPass.put(jObject);
            } catch (JSONException ex) {
                logError("setAddlScreenUrlParams().Error while constructing json ex:" + ex);
            }

        }

        // reloadScreenId is placed into the call unquoted, so the page receives it as a bare
        // expression, for example a number, not as a string.
        if (reloadScreenId != null) {
            jsLine = "oGlobals.oAndroidApi.setAddlScreenUrlParams(" + mAppConfiguration.getAppId() + ", " + jDataToPass.toString() + ", " + reloadScreenId + ")";
        } else {
            jsLine = "oGlobals.oAndroidApi.setAddlScreenUrlParams(" + mAppConfiguration.getAppId() + ", " + jDataToPass.toString() + ")";
        }

        // When queued, the call replaces any earlier queued script and runs as part of the script
        // loadSuccess sends.
        if (isInitialized()) {
            executeJs(jsLine);
        } else {
            setAddlInitJs(jsLine);
        }

    }

    /**
     * Passes the current screen width (in dp) to the javascript layer.
     */
    public void updateWrapperSize() {
        // Measures the display width in pixels, converts it to dp with Utils.convertPixelsToDp,
        // truncates the result to an int and sends it to the page. loadSuccess repeats the same
        // measurement for its setup call.
        int widthDp;
        int widthPx = 0;
        WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        widthPx = windowManager.getDefaultDisplay().getWidth(); // deprecated

        widthDp = (int) Utils.convertPixelsToDp(mActivity, widthPx);
        executeJs("oGlobals.oAndroidApi.updateWrapperSize(" + widthDp + ")");
    }

    /**
     * Asks the javascript layer to resize its internal iframe
     */
    @SuppressWarnings("unused")
    public void resizeInternalIframe() {
        executeJs("oGlobals.oAndroidApi.resizeInternalIframe()");
    }

    /**
     * On tag button click handling
     */
    public void onTagItem(int appId, String tag, String tagGroup) {
        // The tag strings are escaped and wrapped in single quotes, so quotes inside a tag cannot
        // end the JavaScript string literal early; appId is written as a plain number.
        executeJs("oGlobals.oAndroidApi.onTagButtonClick(" + appId + ", '" + Utils.escapeJavascript(tag) + "', '" + Utils.escapeJavascript(tagGroup) + "')");
    }

    /**
     * On untag button click handling
     */
    public void onUntagItem(int appId, String tag) {
        executeJs("oGlobals.oAndroidApi.onUntagButtonClick(" + appId + ", '" + Utils.escapeJavascript(tag) + "')");
    }

    /**
     * Resets the text size to NORMAL and turns vertical scrolling back on. It does nothing before
     * initUI.
     */
    public void initDisplay() {
        if (mWebView != null) {
            logMsg("going to set textsize");
            mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
            logMsg("finished setting textsize");
            this.enableVerticalScroll(true);
        }
    }

    public void enableVerticalScroll(boolean enabled) {
        mVerticalScrollEnabled = enabled;
    }

    protected void onMapMarkerClick(int appId, String markerClickIndex) {
        // markerClickIndex is inserted unquoted, so the page receives the marker tag as an
        // expression.
        executeJs("oGlobals.oAndroidApi.onMapMarkerClick(" + appId + ", " + markerClickIndex + ")");
    }

    protected void getScreenContentAsync() {
        executeJs("oGlobals.oAndroidApi.getScreenContentAsync()");
    }

    protected void isFirstScreenShownAsync() {
        // The answer comes back asynchronously through JSInterface.OnisFirstScreenShownResult, not
        // as a return value.
        executeJs("oGlobals.oAndroidApi.isFirstScreenShownAsync(" + mAppConfiguration.getAppId() + ")");
    }

    /**
     * Shows the progress dialog first. The page call is made directly through loadUrl, so it needs
     * an initialized WebView.
     */
    protected void gotoFirstScreen() {
        // show the loading dialog
        mLoadingDialog.showProgressDialog();
        mWebView.loadUrl("javascript:oGlobals.oAndroidApi.gotoFirstScreen(" + mAppConfiguration.getAppId() + ");");
    }

    protected void gotoTopScreen(String screenId) {
        mLoadingDialog.showProgressDialog();
        // screenId is inserted unquoted into the gotoTabScreen call.
        mWebView.loadUrl("javascript:oGlobals.oAndroidApi.gotoTabScreen(" + mAppConfiguration.getAppId() + ", " + screenId + ");");
    }

    protected void clearFullCache() {
        clearFullCache(true);
    }

    /**
     * With a WebView: switches the cache mode back to LOAD_DEFAULT (initUI may have set
     * LOAD_CACHE_ONLY offline), clears localStorage and wipes the HTTP cache including disk files.
     * Without one, it only records the request for initUI. The clearLocalStorage argument is not
     * read.
     */
    protected void clearFullCache(boolean clearLocalStorage) {
        logMsg("clearFullCache called");
        if (mWebView != null) {
            logMsg("clearFullCache, mWebview is not null, going to clear cache");
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            mWebView.loadUrl("javascript:localStorage.clear()");
            mWebView.clearCache(true);
        } else {
            //delayed full cache clear
            mClearFullCachePending = true;
        }
    }

    /**
     * Performs the same cache and storage wipe as clearFullCache, then reloads the current page
     * with a determinate progress dialog. It needs an initialized WebView.
     */
    protected void reloadFull() {
        logMsg("reloadFull called");
        // show the loading dialog
        mLoadingDialog.showProgressDialogWithProgress();
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.loadUrl("javascript:localStorage.clear()");
        mWebView.clearCache(true);
        mWebView.reload();
    }

    protected void setAllowPageTrack(boolean allowPageTrack) {
        // The Java boolean is written as the JavaScript literal true or false.
        executeJs("oGlobals.oAndroidApi.setAllowPageTrack(" + allowPageTrack + ")");
    }

    /**
     * Execute the "Goto Screen"
     */
    public void gotoChildScreen(int appId, String iChildScreenIndex) {

        // iChildScreenIndex is inserted unquoted after the numeric appId.
        executeJs("oGlobals.oAndroidApi.gotoChildScreen(" + appId + "," + iChildScreenIndex + ")");
    }

    public void updateRoyalSliders() {
        executeJs("oGlobals.oAndroidApi.resizeRoyalSliders()");
    }

    /**
     * Execute the javascript
     */
    @Override
    public void executeJs(String js) {
        logMsg("excuteJs. going to execute: " + js);
        // Does nothing before initUI. Each call runs as a javascript: URL in the current page, so
        // the page's global objects must already exist for the call to take effect.
        if (mWebView != null)
            mWebView.loadUrl("javascript:" + js);
    }

    /**
     * Reload the webview application and go to screenId screen
     */
    protected void reload(ScreenDetails screenDetails) {
        // show the loading dialog
        mLoadingDialog.showProgressDialog();
        // A null screenDetails reloads the app and goes to its first screen; otherwise screenId is
        // inserted unquoted.
        if (screenDetails != null)
            mWebView.loadUrl("javascript:oGlobals.oAndroidApi.reloadAppAndGotoScreen(" + mAppConfiguration.getAppId() + "," + screenDetails.screenId + ")");
        else
            mWebView.loadUrl("javascript:oGlobals.oAndroidApi.reloadAppAndGotoFirstScreen(" + mAppConfiguration.getAppId() + ")");

    }

    /**
     * True only between onShowCustomView on ICE_CREAM_SANDWICH or later and the matching
     * onHideCustomView.
     */
    protected boolean isCustomPluginViewShown() {
        return (mCustomPluginView != null);
    }

    protected boolean isInitialized() {
        return mWebView != null;
    }

    /**
     * Differs from isInitialized in also requiring that the view currently sits in a parent, which
     * detachFromPlaceholder or a new initUI call changes.
     */
    protected boolean isAttached() {
        return mWebView != null && mWebView.getParent() != null;
    }

    /**
     * Leaves mWebView intact, so a later initUI can re-attach it with its page state kept.
     */
    protected void detachFromPlaceholder(ViewGroup webViewPlaceHolder) {
        webViewPlaceHolder.removeView(mWebView);

    }

    protected void show() {
        if (isInitialized()) {
            this.mWebView.setVisibility(View.VISIBLE);
        }
    }

    protected void hide() {
        if (isInitialized()) {
            this.mWebView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the fields shared by listing and content screens into the object passed in and returns
     * that same object. screenContentLoaded therefore casts the result back to
     * ContentScreenOptions.
     */
    private ScreenOptionsBase parseScreenCommonJson(JSONObject jData, ScreenOptionsBase screenOptions) {
        ScreenOptionsBase result = screenOptions;
        result.screenId = Utils.getJsonStringVal(jData, "screenId");
        result.drillDownUrl = Utils.getJsonStringVal(jData, "drillDownUrl");
        result.title = Utils.getJsonStringVal(jData, "title");
        result.enableAds = Utils.getJsonBooleanVal(jData, "enableAds");
        result.admobCode = Utils.getJsonStringVal(jData, "admobCode");
        result.enableMap = Utils.getJsonBooleanVal(jData, "enableMap");
        result.bralavikClass = Utils.getJsonStringVal(jData, "bralavikClassAndroid");
        result.customParams = Utils.getJsonObjectVal(jData, "customParams");
        // A map is kept enabled only if at least one valid point is parsed. An absent array, a
        // missing maps library or points that are all invalid turn it off.
        if (result.enableMap) {
            result.mapPoints = parseMapPointsJson(Utils.getJsonArrayVal(jData, "mapPoints"));
            if (result.mapPoints.size() == 0)
                result.enableMap = false;
        }
        //Tagging:
        result.requiresAuthentication = Utils.getJsonBooleanVal(jData, "requiresAuthentication");
        result.enableTagging = Utils.getJsonBooleanVal(jData, "enableTagging");
        // Tag fields are read only when tagging is enabled, and missing values become empty
        // strings. When tagging is off they keep whatever the options object started with.
        if (result.enableTagging) {
            result.availableTags = Utils.getJsonStringVal(jData, "availableTags");
            result.availableTagGroups = Utils.getJsonStringVal(jData, "availableTagGroups");
            result.selectedTags = Utils.getJsonStringVal(jData, "selectedTags");
            if (result.availableTags == null)
                result.availableTags = "";
            if (result.availableTagGroups == null)
                result.availableTagGroups = "";
            if (result.selectedTags == null)
                result.selectedTags = "";
        }
        // other
        if (result.customParams != null) {
            // forceDelayedRedraw is read from customParams, not from the top-level JSON, and is
            // false when there are no customParams.
            result.forceDelayedRedraw = Utils.getJsonBooleanVal(result.customParams, "forceDelayedRedrawAndroid");
        } else {
            result.forceDelayedRedraw = false;
        }

        // set actions
        result.setActionsFromJson(Utils.getJsonObjectVal(jData, "actions"));
        // set custom elements
        result.setCustomElementsFromJson(Utils.getJsonArrayVal(jData, "customElements"));
        // set custom ads
        result.setCustomAdsFromJson(Utils.getJsonObjectVal(jData, "customAdsAndroid"));

        // The action, custom-element and custom-ad setters above receive whatever the Utils
        // getters return for missing keys; how they treat that is up to ScreenOptionsBase.
        return result;
    }

    private ArrayList<ImageDetails> parsePhotosJson(JSONArray jPhotos) {
        return parsePhotosJson(jPhotos, 0);
    }

    /**
     * A maxPhotos of 0 or less means no limit. For example, 10 entries with maxPhotos 4 parse only
     * the first 4, and invalid photos among those 4 are dropped without being replaced.
     */
    private ArrayList<ImageDetails> parsePhotosJson(JSONArray jPhotos, int maxPhotos) {
        ArrayList<ImageDetails> photos = new ArrayList<>();
        ImageDetails photo;
        JSONObject jPhoto;
        int photoCount = (jPhotos != null) ? jPhotos.length() : 0;
        if (maxPhotos > 0 && maxPhotos < photoCount)
            photoCount = maxPhotos;
        if ((jPhotos != null) && (photoCount > 0)) {
            for (int i = 0; i < photoCount; i++) {
                try {
                    jPhoto = jPhotos.getJSONObject(i);
                } catch (JSONException ex) {
                    jPhoto = null;
                    logError("[parsePhotosJson]. An exception occurred while decoding Photo json exception: " + ex.getMessage());
                }
                if (jPhoto != null) {
                    photo = new ImageDetails();
                    photo.setUrl(Utils.getJsonStringVal(jPhoto, "url"));
                    photo.setTitle(Utils.getJsonStringVal(jPhoto, "title"));
                    photo.setSummary(Utils.getJsonStringVal(jPhoto, "summary"));
                    photo.setCustomParams(Utils.getJsonStringVal(jPhoto, "custom_params"));
                    // Photos failing ImageDetails.isValid are left out, so the returned list can
                    // be shorter than the count processed; it is never null.
                    if (photo.isValid())
                        photos.add(photo);
                }

            }
        }
        return photos;
    }

    private ArrayList<ABMapPoint> parseMapPointsJson(JSONArray jMapPoints) {
        ArrayList<ABMapPoint> mapPoints = new ArrayList<>();
        ABMapPoint mapPoint;
        JSONObject jMapPoint;
        // Returns an empty list when the maps library is unavailable, which then disables the map
        // in parseScreenCommonJson.
        if ((jMapPoints != null) && (jMapPoints.length() > 0) && Utils.googleMapsLibraryAvailable()) {
            for (int i = 0; i < jMapPoints.length(); i++) {
                try {
                    jMapPoint = jMapPoints.getJSONObject(i);
                } catch (JSONException ex) {
                    jMapPoint = null;
                    logError("[parseMapPointsJson]. An exception occurred while decoding MAP json exception: " + ex.getMessage());
                }
                if (jMapPoint != null) {
                    mapPoint = new ABMapPoint();
                    mapPoint.setTag(Utils.getJsonStringVal(jMapPoint, "markerClickIndex"));
                    mapPoint.setTitle(Utils.getJsonStringVal(jMapPoint, "title"));
                    mapPoint.setDescription(Utils.getJsonStringVal(jMapPoint, "contents"));
                    // A missing coordinate (getJsonDoubleVal would give 0.0) becomes the invalid value, just
                    // outside the valid ranges, so isValid rejects the point.
                    mapPoint.setLatLng(jMapPoint.isNull("latitude") ? ABMapPoint.INVALID_LATITUDE : Utils.getJsonDoubleVal(jMapPoint, "latitude", ABMapPoint.INVALID_LATITUDE),
                            jMapPoint.isNull("longitude") ? ABMapPoint.INVALID_LONGITUDE : Utils.getJsonDoubleVal(jMapPoint, "longitude", ABMapPoint.INVALID_LONGITUDE));
                    // Only points passing ABMapPoint.isValid are kept; for example, a point with a
                    // missing latitude is dropped.
                    if (mapPoint.isValid())
                        mapPoints.add(mapPoint);
                }
            }
        }
        return mapPoints;
    }

    /**
     * Does nothing before initUI; the toolbar is attached with false as its second argument.
     */
    public void attachToolbar(TopToolbar topToolbar) {
        if (mWebView != null)
            topToolbar.attachToWebView(mWebView, false);
    }

    public void invalidateView() {
        if (isInitialized()) {
            logMsg("invalidating webview");
            mWebView.invalidate();
        }
    }

    /**
     * Only the "scrollEnabled" option, matched ignoring case, is recognised; any other option name
     * is ignored.
     */
    protected void setWebViewOption(String sOption, String sValue) {
        if (isInitialized()) {
            if (sOption.equalsIgnoreCase("scrollEnabled")) {
                // Boolean.valueOf gives true only for "true" in any letter case; null or any other
                // text disables scrolling.
                boolean isEnabled = Boolean.valueOf(sValue);
                this.enableVerticalScroll(isEnabled);
            }

        }
    }

    private void onPageLoadStarted(String url) {
        logMsg("onPageLoadStarted");
        // Clearing the flag on every start means the back button stays unavailable until the new
        // page reports its state through setCanGoBack.
        mWebViewCanGoBack = false;

        Message msg = new Message();
        msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_PAGE_LOAD_STARTED;
        msg.obj = url;
        mUiHandler.sendMessage(msg);

    }

    /**
     * The WebView's progress value (0 to 100) travels in arg1 so the handler can update the
     * loading dialog.
     */
    private void onPageLoadProgressChange(int progress) {
        Message msg = new Message();
        msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_PAGE_LOAD_PROGRESS_CHANGE;
        msg.arg1 = progress;
        mUiHandler.sendMessage(msg);
    }

    /**
     * Posted for every finish event that onPageFinished does not skip, including finishes after
     * redirects.
     */
    private void onPageLoadFinished(String url) {
        logMsg("onPageLoadFinished");

        Message msg = new Message();
        msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_PAGE_LOAD_FINISHED;
        msg.obj = url;
        mUiHandler.sendMessage(msg);
    }

    private void onPageRenderingFinished(String screensJson, String tagsJson) {
        logMsg("onPageLoadFinished");

        Message msg = new Message();
        msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_PAGE_RENDER_FINISHED;
        HashMap<String, Object> params = new HashMap<>();
        // Both JSON strings are parsed before posting. Because this runs from the JavaScript
        // bridge, the parsing happens on the bridge thread rather than on the UI thread.
        params.put(AppActivityBase.BralaVikWrapperHandler.MSG_PARAM_SCREENS, ScreenDetails.parseScreensJson(screensJson));
        params.put(AppActivityBase.BralaVikWrapperHandler.MSG_PARAM_TAGS, TagDetails.parseTagsJson(tagsJson));
        msg.obj = params;
        mUiHandler.sendMessage(msg);
    }

    private void onPageLoadError(int errorCode, String description, String failingUrl) {
        logMsg("onPageLoadError");

        Message msg = new Message();
        msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_PAGE_LOAD_ERROR;
        // Only the failing URL is carried; loadFailed passes an empty string, so the handler sees
        // "" for probe failures.
        msg.obj = failingUrl;
        mUiHandler.sendMessage(msg);
    }

    /**
     * Forwards the alert text from onJsAlert to the UI handler, which decides how to show it.
     */
    private void onPageJsAlert(String message) {
        logMsg("onPageJsAlert");

        Message msg = new Message();
        msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_PAGE_JS_ALERT;
        msg.obj = message;
        mUiHandler.sendMessage(msg);
    }

    @Override
    protected String getLogTag() {
        return "WebViewWrapper";
    }

    @Override
    protected boolean isLoggingEnabled() {
        return DEBUG_LOGGING_ENABLED;
    }

    /**
     * Holds one entry for setAddlScreenUrlParams.
     */
    public class AddlScreenUrl {
        String screenId;
        String drillDownUrl;
        String addlUrlParams;

        public AddlScreenUrl(String screenId, String drillDownUrl, String addlUrlParams) {
            this.screenId = screenId;
            this.drillDownUrl = drillDownUrl;
            this.addlUrlParams = addlUrlParams;
            // Nulls become empty strings so every object built from an entry has string values for
            // all three keys.
            if (this.screenId == null)
                this.screenId = "";
            if (this.drillDownUrl == null)
                this.drillDownUrl = "";
            if (this.addlUrlParams == null)
                this.addlUrlParams = "";
        }
    }

    /**
     * Decides for each navigation whether the WebView loads the URL itself; the WebViewClient
     * returns the listener's answer unchanged.
     */
    public interface OverrideUrlLoadingListener {
        boolean shouldOverrideUrlLoading(WebView view, String urlNewString);
    }

    /* An instance of this class will be registered as a JavaScript interface */
    final class JSInterface {
        /**
         * Registered under the name "Android". Its annotated methods are called from page
         * JavaScript on a background thread, so each one reports to the activity by posting a
         * Message to mUiHandler instead of touching views.
         */
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        JSInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void OnGetScreenContentResult(int screenId, String screensJson) {
            // The screen id travels in arg1 and the parsed screens list in obj; this answers
            // getScreenContentAsync.
            Message msg = new Message();
            msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_ON_GET_SCREEN_CONTENT_RESULT;
            msg.arg1 = screenId;
            msg.obj = ScreenDetails.parseScreensJson(screensJson);
            mUiHandler.sendMessage(msg);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void OnisFirstScreenShownResult(String isFistScreenShown) {
            Message msg = new Message();
            msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_ON_FIRST_SCREEN_SHOWN_RESULT;
            // The page passes the flag as a string; only "true", in any letter case, becomes
            // Boolean.TRUE.
            msg.obj = Boolean.valueOf(isFistScreenShown);
            mUiHandler.sendMessage(msg);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void onScreenLoadingFinished(String screensJson, String tagsJson) {
            logMsg("onScreenLoadingFinished");
            onPageRenderingFinished(screensJson, tagsJson);
        }

        /**
         * JavaScript code will call this method when the loading process has failed
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void loadFailed() {
            // Reached from the GlobalScope probe in onPageFinished. It is reported like a WebView
            // load error with an empty URL.
            logMsg("loadFailed");
            onPageLoadError(0, "", "");
        }

        /**
         * JavaScript code will call this method after the loading process has been successfully finished
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void loadSuccess() {
            // Reached from the probe when GlobalScope exists. It cancels the pending console-error
            // message, then builds the setup script: any queued init JavaScript, the wrapper width
            // in dp, and setupForAppAndGotoFirstScreen.
            logMsg("loadSuccess");
            //stop the JS onError timer
            mUiHandler.removeMessages(AppActivityBase.BralaVikWrapperHandler.MSG_SHOW_ERROR_MSG_AND_HIDE_LOADING);
            // Uses the same width calculation as updateWrapperSize so the page's first layout uses
            // the current display width in dp.
            int widthDp;
            int widthPx = 0;
            WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
            widthPx = windowManager.getDefaultDisplay().getWidth(); // deprecated
            widthDp = (int) Utils.convertPixelsToDp(mActivity, widthPx);
            logMsg("loadSuccess, widthPx=" + widthPx + ", widthDp= " + widthDp);

            // The script starts with the javascript: scheme because the handler receives a
            // complete URL-style string, not the bare code that executeJs expects.
            String jsLine = "javascript:";
            if (mAddlInitJs != null)
                jsLine += mAddlInitJs + ";";
            // The version JSON goes into a single-quoted JavaScript string, so quotes are escaped
            // and newlines become spaces. For example, it's becomes it\'s. appId and
            // allowPageTrack are written as plain literals.
            jsLine += "oGlobals.oAndroidApi.setWrapperWidth(" + widthDp + ");" +
                    "oGlobals.oAndroidApi.setupForAppAndGotoFirstScreen(" + mAppConfiguration.getAppId() + ", '" + mAppVersionJson.replace("'", "\\'").replace("\n", " ") + "', " + mAppConfiguration.allowPageTrack() + " )";
            logMsg(jsLine);
            Message msg = new Message();
            // This code runs on the bridge thread, so the script is posted for the UI handler to
            // run instead of calling the WebView directly.
            msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_EXECUTE_ADHOC_JS;
            msg.obj = jsLine;
            mUiHandler.sendMessage(msg);
        }

        /**
         * JavaScript code will call this method to tell whether back navigation is possible
         *
         * @param canGoBack true if should enable back button false otherwise
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setCanGoBack(boolean canGoBack) {
            // Called by the page after its own navigation; canGoBack and goBack read the stored
            // value.
            logMsg("setCanGoBack =" + canGoBack);
            mWebViewCanGoBack = canGoBack;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setCanGoBackStr(String canGoBack) {
            // String form of setCanGoBack: "true", in any letter case, enables back navigation,
            // and any other value disables it.
            setCanGoBack(Boolean.valueOf(canGoBack));
        }

        @JavascriptInterface
        @SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted"})
        public boolean hasInternetConnection() {
            // Lets the page check connectivity synchronously; the result comes from
            // Utils.isConnected with the activity context.
            return Utils.isConnected(mContext);
        }

        @JavascriptInterface
        public void showLoadingDialog() {
        }

        @JavascriptInterface
        public void hideLoadingDialog() {
        }

        @JavascriptInterface
        public void setPopupMenuState(boolean popupMenuOpen) {
        }

        @JavascriptInterface
        public void setPopupMenuStateStr(String popupMenuOpen) {
            // Converts the string with Boolean.valueOf and forwards it to the boolean overload.
            setPopupMenuState(Boolean.valueOf(popupMenuOpen));
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void listingScreenLoaded(String screenListingOptionsJson) {
            // A loaded listing screen counts as a successful load, so any pending console-error
            // message is cancelled first.
            mUiHandler.removeMessages(AppActivityBase.BralaVikWrapperHandler.MSG_SHOW_ERROR_MSG_AND_HIDE_LOADING);
            logMsg("listingScreenLoaded:" + screenListingOptionsJson);
            ListingScreenOptions listingScreenOptions = new ListingScreenOptions();
            // HTML5 is the default type. If the JSON cannot be parsed, the options are still
            // posted with this type and no other fields set.
            listingScreenOptions.screenType = ListingScreenOptions.ScreenType.HTML5;

            JSONObject jListingScreenOptions;
            try {
                jListingScreenOptions = new JSONObject(screenListingOptionsJson);
            } catch (JSONException ex) {
                jListingScreenOptions = null;
                logError("[screenListingLoaded]. An exception occurred while decoding json exception: " + ex.getMessage() + ". JSON= " + screenListingOptionsJson);
            }
            if (jListingScreenOptions != null) {
                boolean showPhotoGrid = Utils.getJsonBooleanVal(jListingScreenOptions, "showPhotoGrid");
                parseScreenCommonJson(jListingScreenOptions, listingScreenOptions);

                // rpp defaults to 0 when absent; cacheExpirationAge uses the Utils getter's own
                // default.
                listingScreenOptions.rpp = Utils.getJsonIntVal(jListingScreenOptions, "rpp", 0);
                listingScreenOptions.cacheExpirationAge = Utils.getJsonIntVal(jListingScreenOptions, "cacheExpirationAge");
                // A photo grid changes the screen type and parses every photo, with no limit on
                // the count.
                if (showPhotoGrid) {
                    listingScreenOptions.screenType = ListingScreenOptions.ScreenType.PHOTO_GRID;
                    listingScreenOptions.photos = parsePhotosJson(Utils.getJsonArrayVal(jListingScreenOptions, "photos"));
                }
            }

            Message msg = new Message();
            msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_LISTING_SCREEN_LOADED;
            msg.obj = listingScreenOptions;
            mUiHandler.sendMessage(msg);
        }

        @JavascriptInterface
        @SuppressWarnings({"unused", "ConstantConditions"})
        public void screenContentLoaded(String contentScreenOptionsJson) {
            logMsg("screenContentLoaded:" + contentScreenOptionsJson);
            //stop the JS onError timer
            mUiHandler.removeMessages(AppActivityBase.BralaVikWrapperHandler.MSG_SHOW_ERROR_MSG_AND_HIDE_LOADING);
            ContentScreenOptions contentScreenOptions = new ContentScreenOptions();
            JSONObject jContentScreenOptions;
            try {
                jContentScreenOptions = new JSONObject(contentScreenOptionsJson);
            } catch (JSONException ex) {
                jContentScreenOptions = null;
                logError("[screenContentLoaded]. An exception occurred while decoding json exception: " + ex.getMessage() + ". JSON= " + contentScreenOptionsJson);
            }
            if (jContentScreenOptions != null) {

                // parseScreenCommonJson returns the object it was given, so this cast always
                // succeeds; the content-specific fields are then added.
                contentScreenOptions = (ContentScreenOptions) parseScreenCommonJson(jContentScreenOptions, contentScreenOptions);
                contentScreenOptions.enableSharing = Utils.getJsonBooleanVal(jContentScreenOptions, "enableSharing");
                contentScreenOptions.enableZoom = Utils.getJsonBooleanVal(jContentScreenOptions, "enableZoom");
                contentScreenOptions.shareUrl = Utils.getJsonStringVal(jContentScreenOptions, "shareUrl");
                contentScreenOptions.shareTitle = Utils.getJsonStringVal(jContentScreenOptions, "shareTitle");
                contentScreenOptions.externalUrlToShowInsteadOfContent = Utils.getJsonStringVal(jContentScreenOptions, "externalUrlToShowInsteadOfContent");
                contentScreenOptions.openInExternalBrowser = Utils.getJsonBooleanVal(jContentScreenOptions, "openInExternalBrowser");
                contentScreenOptions.audioUrl = Utils.getJsonStringVal(jContentScreenOptions, "audioUrl");
                contentScreenOptions.startPlayingAudio = Utils.getJsonBooleanVal(jContentScreenOptions, "startPlayingAudio");
                contentScreenOptions.isStream = Utils.getJsonBooleanVal(jContentScreenOptions, "isStream");
                contentScreenOptions.setBrowserToolbarMode(Utils.getJsonStringVal(jContentScreenOptions, "browserToolbarMode"));

                // wrapperHandlesBack is read from customParams.webViewOptions and keeps its
                // default value when either object is missing.
                if (contentScreenOptions.customParams != null) {
                    JSONObject webViewOptions = Utils.getJsonObjectVal(contentScreenOptions.customParams, "webViewOptions");
                    if (webViewOptions != null) {
                        contentScreenOptions.wrapperHandlesBack = Utils.getJsonBooleanVal(webViewOptions, "wrapperHandlesBack");
                    }
                }

                // Whitespace-only audio URLs count as missing; for example "  " disables autoplay.
                if (contentScreenOptions.startPlayingAudio && (contentScreenOptions.audioUrl == null || contentScreenOptions.audioUrl.trim().equals("")))
                    //override the "startPlayingAudio" if audioUrl does not exist
                    contentScreenOptions.startPlayingAudio = false;
            }

            // Posted even when the JSON failed to parse, so the handler can receive a
            // ContentScreenOptions with only default values.
            Message msg = new Message();
            msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_CONTENT_SCREEN_LOADED;
            msg.obj = contentScreenOptions;
            mUiHandler.sendMessage(msg);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void onStartLoadingScreen() {

            // Carries no payload: the what-code alone tells the handler that the page has started
            // loading a screen.
            Message msg = new Message();
            msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_ON_START_LOADING_SCREEN;
            mUiHandler.sendMessage(msg);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void onGetCurrentPositionStart() {
            // Paired with onGetCurrentPositionFinish, letting the native side show and then clear
            // a location-lookup state.
            Message msg = new Message();
            msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_ON_GET_CURRENT_POSITION_START;
            mUiHandler.sendMessage(msg);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void onGetCurrentPositionFinish(boolean success) {

            // Each call posts one message, so the handler sees exactly one finish per call,
            // whatever the outcome.
            Message msg = new Message();
            msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_ON_GET_CURRENT_POSITION_FINISH;
            // The success flag is sent as arg1: MSG_RESULT_SUCCESS or MSG_RESULT_FAIL.
            if (success)
                msg.arg1 = AppActivityBase.BralaVikWrapperHandler.MSG_RESULT_SUCCESS;
            else
                msg.arg1 = AppActivityBase.BralaVikWrapperHandler.MSG_RESULT_FAIL;
            mUiHandler.sendMessage(msg);
        }
    }
}
