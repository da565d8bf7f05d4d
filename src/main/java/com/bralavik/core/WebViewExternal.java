/*
 * Hosts one WebView, created on first use, that shows external web pages inside a placeholder
 * supplied by the host activity, with a loading dialog tracking progress. initUI builds and
 * configures the view once and reattaches that same view on later calls. loadUrl starts a fresh
 * navigation and flags history for clearing; the client's onPageFinished completes this when the
 * matching URL finishes. Each navigation goes first to the helper's custom-URL handling, then to
 * document downloads, and only otherwise to the WebView itself. Load errors are sent to the UI
 * handler and shown to the user, and most public methods do nothing until initUI has run.
 */
package com.bralavik.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.Utils;
import com.bralavik.core.webview.TopToolbar;

public class WebViewExternal extends WebViewBase {
	
	private Activity mActivity;
	private WebView mWebView;
	private LoadingDialog mLoadingDialog;
	private AppActivityBase.BralaVikWrapperHandler mUiHandler; 
	private Html5JsInterface mHtml5JsInterface;
	private BralaVikHelper mBralaVikHelper;
	private TopToolbar mTopToolbar;
	private AppConfigurationBase mAppConfiguration;
	
	/**
	 * Set by loadUrl and consumed once in onPageFinished, when the page whose URL equals
	 * mLoadingUrl finishes, so the previous site's back entries are dropped after the new page is
	 * in history.
	 */
	private boolean mClearHistory = false;
	
	/**
	 * Last URL seen starting or redirecting; onPageFinished hides the dialog only when the
	 * finished URL equals it, so a finish for any other URL leaves the dialog up.
	 */
	private String mLoadingUrl;
	
	private static final boolean DEBUG_LOGGING_ENABLED=true;
	
	/**
	 * Passed to the helper as the expiration age of downloaded documents: 3600 seconds is one
	 * hour.
	 */
	private static final int EXTERNAL_FILES_EXPIRATION_AGE= 3600; //in seconds
	/**
	 * Read by the touch listener on every event; false makes it swallow ACTION_MOVE.
	 */
	private boolean mVerticalScrollEnabled=true; 
	/**
	 * goBackIfValid navigates back only while this is true, and loadUrl resets it to false on each
	 * new load.
	 */
	private boolean mWrapperHandlesBack = false;
	
	/**
	 * Only stores collaborators; the WebView does not exist yet, so isInitialized stays false
	 * until initUI runs. The interface object built here is the one later exposed to pages.
	 */
	public WebViewExternal (Activity activity, 
							LoadingDialog loadingDialog, 
							AppActivityBase.BralaVikWrapperHandler uiHandler,
							AppConfigurationBase appConfiguration,
							BralaVikHelper bralaVikHelper) {
		mActivity=activity;
		mLoadingDialog=loadingDialog;
		mUiHandler=uiHandler;
		mHtml5JsInterface=new Html5JsInterface(mActivity, uiHandler);
		mBralaVikHelper=bralaVikHelper;
		mAppConfiguration=appConfiguration;
	}
	
	/**
	 * Configures the view only on the first call; later calls reuse it, so the loaded page and its
	 * history survive a move to another placeholder.
	 */
	@SuppressLint("SetJavaScriptEnabled") 
	protected void initUI (ViewGroup webViewPlaceHolder) 
	{
			
		logMsg("initUI called");		
				
		if (mWebView==null) 
		{			
			logMsg("webView created");
			mWebView=new WebView(mActivity);
			mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mWebView.getSettings().setSupportZoom(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setSavePassword(false);
			mWebView.setHorizontalScrollBarEnabled(true); 
			mWebView.setVerticalScrollBarEnabled(true);
			mWebView.getSettings().setLoadsImagesAutomatically(true);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setDomStorageEnabled(true);
			// Database path is built from the package name under /data/data.
			mWebView.getSettings().setDatabasePath("/data/data/" + mActivity.getPackageName() + "/databases/");			
			String appCachePath = mActivity.getApplicationContext().getCacheDir().getAbsolutePath();
			mWebView.getSettings().setAppCachePath(appCachePath);
			mWebView.getSettings().setAllowFileAccess( false );
			mWebView.getSettings().setAppCacheEnabled(true);		
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			// 1024*1024*16 = 16,777,216 bytes (16 MiB); onReachedMaxAppCacheSize can grant more.
			mWebView.getSettings().setAppCacheMaxSize(1024*1024*16);	
			// Page scripts reach mHtml5JsInterface through the global object oABAndroidHTML5.
			mWebView.addJavascriptInterface(mHtml5JsInterface,"oABAndroidHTML5");		
			
			// Offline at creation, pages come only from cache; loadUrl picks the cache mode again
			// on every load.
			if ( !Utils.isConnected(mActivity)) {
	    		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
	    	}
						
	        mWebView.setWebChromeClient(new WebChromeClient() {
		        	
			// Acts only when the activity is an AppActivityBase: the callback is stored there so
			// its result handling for WEBVIEW_FILECHOOSER_RESULTCODE can deliver the chosen file.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) 
			{		        
		        // file picker chooser, with an extra option to take a photo
		        if (mActivity instanceof AppActivityBase)
		        {
		        	((AppActivityBase)mActivity).setWebViewFilePickerUploadMsg(uploadMsg);
		        	
			        Intent galleryIntent=new Intent();
			        galleryIntent.setType("image/*");
			        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
			        
			        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);	        
			        
			        String title=mActivity.getResources().getString(R.string.webViewFilePickerTitle);			        
			        Intent chooser=Intent.createChooser(galleryIntent,title);
	
			        // The camera intent is added as an extra choice only above Gingerbread; on
			        // older devices the chooser offers the gallery alone.
			        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{imageCaptureIntent});
			        } 	
			        
			        mActivity.startActivityForResult(chooser, AppActivityBase.WEBVIEW_FILECHOOSER_RESULTCODE);
		        }
			}
		    
		    // acceptType is ignored, so every picker asks for images.
		    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		    	openFileChooser(uploadMsg);
		    }        		        
		    		        
			// acceptType and capture are both ignored in favour of the image picker.
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
    				String acceptType, String capture) {
				openFileChooser(uploadMsg);
			}		

			// WebViews from API 21 call this instead of openFileChooser; the picked file goes back as an array
			@Override
			public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				openFileChooser(new ValueCallback<Uri>() {
					@Override
					public void onReceiveValue(Uri value) {
						// Wraps the single Uri in a one-element array; a null value, as on cancel,
						// is passed on as null.
						filePathCallback.onReceiveValue(value == null ? null : new Uri[]{value});
					}
				});
				// Returning true claims the request, so the callback above is what answers the
				// page.
				return true;
			}
					
			@Override
			public void onProgressChanged(android.webkit.WebView view,
						int progress)
			{			    		
				// WebView reports progress from 0 to 100.
				mLoadingDialog.updateProgressDialog(progress);			    		
			}
				
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
		        logMsg("OnConsoleMessage: " + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
		        // Returning true marks the message as handled after it is logged here.
		        return true;
		    }
			
			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded, 
					long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				// Doubles the space asked for: needing 4 MB grants an 8 MB quota.
				quotaUpdater.updateQuota(2 * spaceNeeded);
			}
		});
		
			mWebView.setWebViewClient(new WebViewClient()
			{
					
				private final int PAGE_STARTED = 1;
				private final int PAGE_REDIRECTED = 2;
				// Last event seen, PAGE_STARTED or PAGE_REDIRECTED (0 before any); onReceivedError
				// hides the dialog only after a start.
				private int webViewPreviousState;

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {	
										
					boolean result=true;				
	
					logMsg("shouldOverrideUrlLoading:" + urlNewString);	
					
					if (mBralaVikHelper.handleCustomUrl(urlNewString, mAppConfiguration, mLoadingDialog) || downloadExternalFile(urlNewString)) 
					{
							// the event was handled above, so it's "true", and no more action is required				    	
							// or it was a content URL to be downloaded, so it's "true", and no more action is required
				    } else {
				    	// let WebView handle the redirection as usual
				    	
				    	mLoadingUrl=urlNewString;
				    	webViewPreviousState = PAGE_REDIRECTED;
				    	
				    	mLoadingDialog.showProgressDialogWithProgress(true, new DialogInterface.OnCancelListener() 
				    	{
		    	    		@Override
		    				public void onCancel(DialogInterface dialog) {
		    	    			logMsg("onCancel.1");
		    	    			mLoadingDialog.hideProgressDialog();
		    				}
	    			    });
	    			    
				    	result=false;
				    }	       	
					
					return result;
				}
	    			
	        	@Override
	        	public void onPageStarted(WebView view, String url, Bitmap favicon) {	
	    			logMsg("onPageStarted:" + url);
	    			
	    			// Stored again here because a redirect may start a URL other than the one
	    			// recorded in shouldOverrideUrlLoading.
	    			mLoadingUrl=url;
	
	    	    	mLoadingDialog.showProgressDialogWithProgress(true, new DialogInterface.OnCancelListener() 
	    	    	{
		    	    		@Override
		    				public void onCancel(DialogInterface dialog) {
		    	    			logMsg("onCancel.2");
		    	    			mLoadingDialog.hideProgressDialog();		    	    			
		    	    			// toggle visibility to force a redraw of the page
		    	    			mWebView.setVisibility(View.GONE);	
		    	    			mWebView.setVisibility(View.VISIBLE);		    	    			    	    		
		    				}
	    			    });
	    	    	
	    			    // set current webViewState 
	    			    webViewPreviousState = PAGE_STARTED;
	
	    			    // Refreshes the toolbar on start as on finish, so its buttons follow the
	    			    // view's current state.
	    			    if (mTopToolbar!=null)
	    			    {
	    			    	mTopToolbar.updateVisibility();
	    			    	mTopToolbar.updateButtonsState(mWebView);
	    			    }
	    			    
	    			    super.onPageStarted(view, url, favicon);
	    			    
	           	}
	        	
				@Override
				public void onPageFinished(WebView view, String url) {
	    			    logMsg("onPageFinished:" + url);
	
	    			    // Only the finish of the URL being loaded clears history and hides the
	    			    // dialog.
	    			    if (mLoadingUrl != null && mLoadingUrl.equals(url))
	    			    {
		    			    if (mClearHistory)
		    			    {
		    			    	logMsg("clearing history");
		    			    	mWebView.clearHistory();
		    			    	mClearHistory = false;
		    			    }	 
		    			    
		    			    mLoadingDialog.hideProgressDialog();
		    			    
		    			    // toggle visibility to force a redraw of the page
	    	    			mWebView.setVisibility(View.GONE);	
	    	    			mWebView.setVisibility(View.VISIBLE);
		    	    }
	    			    
	    			    if (mTopToolbar!=null)
	    			    {
		    			    mTopToolbar.updateVisibility();
		    			    mTopToolbar.updateButtonsState(mWebView);
	    			    }
				}
	    	                
				@Override
	    	    public void onReceivedError(WebView view, int errorCode, String description,
	    	                    String failingUrl) {
	    	    	logWarning("onReceivedError"); 
	    	    	logWarning("webview.onReceivedError, errorCode=" + errorCode + ",description=" + description + ",failingUrl=" + failingUrl);		    	    	
	    	        // an error has ocurred loading the page
	    	        // hide  ProgressBar (it might be visible at this point)    	
	    	    	if (webViewPreviousState == PAGE_STARTED) 
	    	    	{
	    	    		 mLoadingDialog.hideProgressDialog();
	    	    	}
	    	    	
	    	    	// Empties the view's cache, disk files included, before reporting the failure.
	    	    	mWebView.clearCache(true);
	    	    	// The host handler receives MSG_WEB_VIEW_EXTERNAL_ERROR with the failing URL
	    	    	// as obj.
	    	    	Message msg = new Message();
	    	    	msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_WEB_VIEW_EXTERNAL_ERROR;
	    	    	msg.obj = failingUrl;
	    	    	mUiHandler.sendMessage(msg);	    	        
	    	        
	    	    	// updates ButtonsState
	    	    	if (mTopToolbar!=null)
	    	    	{
	    	    		mTopToolbar.updateButtonsState(mWebView);
	    	    	}
	    	        // alert the user of error
	    	    	Utils.showError(mActivity, R.string.errorOcurredLoadingData);
	    	    }
	    	       
			});	 
	        
			// While scrolling is disabled, move events are consumed so dragging does not scroll
			// the page; every other event returns false and reaches the WebView.
			mWebView.setOnTouchListener(new View.OnTouchListener() {
	
	                @Override
	                public boolean onTouch(View v, MotionEvent event) {
	                    if(!mVerticalScrollEnabled){
	                        if(event.getAction() == MotionEvent.ACTION_MOVE){
	                            return true;
	                        }
	                    }
	                    return false;
	                }
	        });
		}	
		
		// A View can have only one parent, so the view is removed from its old one before addView.
		if (mWebView.getParent()!=null) 
		{
			logMsg("initUI: getParent is not null, removing from the previous view");
			((ViewGroup)mWebView.getParent()).removeView(mWebView);
		}
		
		webViewPlaceHolder.addView(mWebView);	
	}
	
	public void enableVerticalScroll(boolean verticalScroll){
		mVerticalScrollEnabled = verticalScroll;
	}
	
	/**
	 * Ignored unless the view exists and the current page's host matches the builder domain. Only
	 * "scrollEnabled" is recognised, in any case; Boolean.valueOf is true only for "true",
	 * ignoring case, so any other value, null included, turns scrolling off.
	 */
	public void setWebViewOption(String option, String value){
		if (!this.isInitialized() || !isBuilderPage()){
			return;
		}
		if(option.equalsIgnoreCase("scrollEnabled")){
			boolean isScrollEnabled = Boolean.valueOf(value);
			enableVerticalScroll(isScrollEnabled);
		}
	}
	
	@Override
	public void executeJs(String js)
	{
		// Runs the script by loading a javascript: URL, so no result comes back; before initUI it
		// does nothing.
		if (mWebView!=null) 
		{
			mWebView.loadUrl("javascript:"+js);
		}
	}
	
	public void callHtml5BackCallback() {
		if (!this.isInitialized()) {
			return;
		}
		// Calls into the page's own global oABHtml5 object.
		executeJs("oABHtml5.callBackActionCallback()");
	}
	
	public void attachToolbar(TopToolbar topToolbar) 
	{
		// Before initUI the toolbar is neither attached nor stored; otherwise it is kept for the
		// client callbacks until detachFromPlaceholder.
		if (mWebView!=null) 
		{
    		topToolbar.attachToWebView(mWebView, true);
    		mTopToolbar=topToolbar;
		}
	}
	
	/**
	 * Requires initUI first, since mWebView is used directly. History is cleared now and flagged
	 * again, so it is also cleared after the new page finishes.
	 */
	protected void loadUrl(String url)
	{		
		if ( !Utils.isConnected(mActivity)) {
    		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
    	} else {
    		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);;
    	}
    	mWebView.clearView();
    	mWebView.clearHistory();
    	mClearHistory = true;
    	mWrapperHandlesBack=false;
		
		logMsg("going to set textsize");
		// reset the text size to normal
		mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
			    		    	
		String newUrl=url.replaceAll("_bralavik_os_", "android");
		// 100 means a 100% starting scale.
		mWebView.setInitialScale(100);
		enableVerticalScroll(true);
		mWebView.loadUrl(newUrl);	
	}
			
	/**
	 * Returns true only when it actually went back; false tells the caller to handle back itself.
	 */
	public boolean goBackIfValid() 
	{	
		boolean handled=false;
		
		if (isInitialized() && mWrapperHandlesBack && mWebView.canGoBack()) 
		{			
			mWebView.goBack();
			handled=true;
		}
		
        return handled;    
	}
	
	private boolean handleExternalUrlFile(String url, String fileType, String fileMimeType)
	{
		boolean downloaded = false;
		if (url!= null && url.toLowerCase().endsWith("." + fileType))
		{
			downloaded = true;
			mBralaVikHelper.showExternalFile(url, fileType, fileMimeType, EXTERNAL_FILES_EXPIRATION_AGE);
		} 
		return downloaded;
	}
	
	// Check if it's a downloadable file, and if so let the helper show it
	private boolean downloadExternalFile(String url)
	{
		boolean downloaded = false;
		if (url!= null && url.toLowerCase().endsWith(".pdf"))
		{
			mBralaVikHelper.showPdf(url, EXTERNAL_FILES_EXPIRATION_AGE);
			downloaded = true;
		} 
		if (!downloaded)
		{
			downloaded = handleExternalUrlFile(url, "ppt", "application/vnd.ms-powerpoint");
		}
		if (!downloaded)
		{
			downloaded = handleExternalUrlFile(url, "pps", "application/vnd.ms-powerpoint");
		}
		if (!downloaded)
		{
			downloaded = handleExternalUrlFile(url, "xls", "application/vnd.ms-excel");
		}
		if (!downloaded)
		{
			downloaded = handleExternalUrlFile(url, "xlt", "application/vnd.ms-excel");
		}
		if (!downloaded)
		{
			downloaded = handleExternalUrlFile(url, "doc", "application/msword");
		}
		if (!downloaded)
		{
			downloaded = handleExternalUrlFile(url, "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		}
		return downloaded;
	}

	protected boolean isInitialized() {
		return (mWebView!=null);
	}

	// Any site may open here: the page's calls through oABAndroidHTML5 count only on the builder's pages
	protected boolean isBuilderPage() {
		String url = isInitialized() ? mWebView.getUrl() : null;
		// Compares only hosts, ignoring case; a URL with no host, such as "about:blank", gives
		// null and fails the comparison.
		return url != null && Uri.parse(mAppConfiguration.getBralaVikDomain()).getHost().equalsIgnoreCase(Uri.parse(url).getHost());
	}

	protected boolean isAttached() 
	{
		// True only when the view exists and currently sits in a parent.
		return (mWebView!=null && mWebView.getParent()!=null);
	}
	
	public void enableZoom(boolean enable)
	{
		if (this.isInitialized())
		{
			// Zoom support and the built-in controls are switched together.
			mWebView.getSettings().setSupportZoom(enable);
			mWebView.getSettings().setBuiltInZoomControls(enable);
		}
	}
	public void setWrapperHandlesBack(boolean enabled)
	{
		mWrapperHandlesBack=enabled;
	}

	protected void detachFromPlaceholder(ViewGroup webViewPlaceHolder) {
		// Removes the view and detaches the toolbar, dropping its reference so later callbacks
		// skip it; the WebView itself is kept for reuse by initUI.
		if (this.isInitialized())
		{
			logMsg("hide() going to detach webview");
			webViewPlaceHolder.removeView(mWebView);
			if (mTopToolbar!=null) {
				mTopToolbar.dettachFromWebView(mWebView);
				mTopToolbar=null;
			}
		}
	}
	
	protected void show() {
		logMsg("show.begin");
		
		if (this.isInitialized())
		{
			// Changes visibility only; nothing happens before initUI.
			mWebView.setVisibility(View.VISIBLE);
		}
	}
	
	protected void hide() {
		if (this.isInitialized())
		{
			logMsg("hide() going to hide webview");
			// GONE also frees the view's layout space; the page stays loaded.
			mWebView.setVisibility(View.GONE);
		}	
	}
	
	@Override
	protected String getLogTag() {
		return "WebViewExternal";
	}

	@Override
	protected boolean isLoggingEnabled() {
		// Always true, since DEBUG_LOGGING_ENABLED is a constant.
		return DEBUG_LOGGING_ENABLED;
	}
}
