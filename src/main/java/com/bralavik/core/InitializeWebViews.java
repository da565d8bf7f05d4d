/*
 * Primes WebView storage by loading one page in a hidden temporary WebView, then reports the
 * outcome to a listener. initialize skips the work and reports success at once when the app-cache
 * file named by Global exists and is non-empty, unless forced. Otherwise it deletes any old cache
 * file, points a new WebView's app cache and database at the Global paths, and enables JavaScript,
 * DOM storage and databases. It then loads the initialization URL. The listener gets true when the
 * page finishes and false on a load error. The listener and configuration live in fields the
 * callbacks read, so a second call replaces them.
 */
package com.bralavik.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.ABFileUtils;

import java.io.File;

public class InitializeWebViews extends ABBase
{
	private WebViewInitializationFinishedListener mWebViewInitializationFinishedListener;
	private AppConfigurationBase mAppConfiguration; 

	/**
	 * A file that exists but is empty counts as invalid, so initialization runs again.
	 */
	private boolean webViewFilesAreValid(Context activity)
	{
		boolean filesAreValid = false;
		
		// This code is a hack, we don't know the name of the cache file, so we will 
		// have to use the knowledge of android internals to resolve the file name.		
		logMsg("Checking folder : " + Global.getWebViewAppCachePath(activity, mAppConfiguration) + File.separator + Global.getWebViewAppCacheFileName(activity));

		// Global.getWebViewAppCachePath also creates the directory as a side effect.
		File cacheFile = new File(Global.getWebViewAppCachePath(activity, mAppConfiguration), Global.getWebViewAppCacheFileName(activity));
		if(cacheFile.exists() && cacheFile.length() > 0) {			
			filesAreValid = true;
		}
		
		return filesAreValid;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void initialize(final Context activity, AppConfigurationBase appConfiguration, boolean forceInitialize, WebViewInitializationFinishedListener webViewInitializationFinishedListener)
	{
		// Stored before branching, because both the immediate path and the WebView callbacks
		// notify it.
		mWebViewInitializationFinishedListener = webViewInitializationFinishedListener;
	
		mAppConfiguration = appConfiguration;
		
		// Don't do anything if we think the files are valid
		if(forceInitialize == true || webViewFilesAreValid(activity) != true)
		{
			if(forceInitialize == true)
				logWarning("WebView files are NOT valid, going to perform initialization, forceInitialize=true");
			else
				logWarning("WebView files are NOT valid, going to perform initialization, forceInitialize=false");
			
			// Create a temporary web view
			WebView tmpWebView = new WebView(activity);
	        
	        // Set the app Cache path
	        String appCachePath = Global.getWebViewAppCachePath(activity, appConfiguration);
	        
	        // Delete the previously cached file
			String appCacheFile = appCachePath + File.separator + Global.getWebViewAppCacheFileName(activity);
			// After deletion, webViewFilesAreValid reports true only once a new non-empty file
			// appears at this path.
			if(ABFileUtils.fileExists(appCacheFile))
			{
				logWarning("Deleting file:" + appCacheFile);
				ABFileUtils.deleteFile(appCacheFile); 
			}
	        
	        // The app cache must use the same directory that webViewFilesAreValid checks;
	        // otherwise every start would repeat initialization.
	        tmpWebView.getSettings().setAppCachePath(appCachePath);	        
	        tmpWebView.getSettings().setAppCacheEnabled(true);
	        
	        tmpWebView.getSettings().setDomStorageEnabled(true);
	        	    
	        // Set the database path
	        String dbPath = Global.getWebViewDBPath(activity, appConfiguration);
	        logWarning("Setting dbPath to:" + dbPath);
	        // The database path is the external cache or internal data storage, as Global chooses.
	        tmpWebView.getSettings().setDatabasePath(dbPath);

	        tmpWebView.getSettings().setDatabaseEnabled(true);
	        tmpWebView.getSettings().setJavaScriptEnabled(true);
	        		
	        tmpWebView.setWebChromeClient(new WebChromeClient() {
			    @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
			    	// The page's console output is logged through this class, and returning true
			    	// tells WebView the message was handled.
			    	InitializeWebViews.this.logMsg("onConsoleMessage: " + cm.message() + " -- From line "
			                         + cm.lineNumber() + " of "
			                         + cm.sourceId() );
			        return true;
			    }			    
			});
			
	        tmpWebView.setWebViewClient(new WebViewClient() {
	            @Override
	            public void onPageFinished(WebView view, String url) { 
	              logMsg("onPageFinished:" + url);	              
	              // Success is reported first, and then the temporary WebView is destroyed.
	              mWebViewInitializationFinishedListener.webViewInitializationFinished(true);
	              // the temporary web view has done its work
	              view.destroy();
	             }

	      		@Override
	            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	            {
	      			logError("Unable to initialize webview failingUrl=" + failingUrl  + ", errorCode=" + errorCode + ", description=" + description);
	      			mWebViewInitializationFinishedListener.webViewInitializationFinished(false);	
	            }
	        });
	
	        logMsg("Going to load URL :" + Global.getWebViewInitializationUrl(appConfiguration));
	        // Loading is asynchronous, so on this branch initialize returns before the listener is
	        // called.
	        tmpWebView.loadUrl(Global.getWebViewInitializationUrl(appConfiguration));        
		}
		else
		{
			logMsg("WebView files are valid, no initialization needed");
			// On this branch the listener is called synchronously, before initialize returns.
			mWebViewInitializationFinishedListener.webViewInitializationFinished(true);	
		}
	}
	
	
	/**
	 * Receives true on a valid cache or a finished page load, and false on a load error.
	 */
	public interface WebViewInitializationFinishedListener
	{
		 void webViewInitializationFinished(boolean bSuccess);
	}
	
	@Override
	protected String getLogTag() {
		return "InitializeWebViews";
	}


	/**
	 * Returned by isLoggingEnabled below, which turns this class's debug messages off.
	 */
	private static final boolean DEBUG_LOGGING_ENABLED = false;

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}

}
