/*
 * Runs an Android activity that hosts a web-based app: a background task fetches the start page, a
 * WebViewWrapper is built from its HTML, and a mode field decides whether the wrapper, an in-app
 * external web view or a failure panel is visible. Web views and helpers report back by posting
 * messages to BralaVikWrapperHandler, which calls private handlers here on the main thread. Those
 * handlers move a status field from NOT_STARTED through STARTED to FINISHED or FAILED, and most
 * user actions do nothing until it reads FINISHED. Screen-loaded messages turn each screen's
 * options into ToolbarOptions, which drive the action bar menu, top toolbar, ads and custom screen
 * buttons. A launch counter in shared preferences is raised in onCreate and cleared on the first
 * render, so a run of failed starts leads to a cache wipe.
 */
package com.bralavik.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralavik.core.activityHelper.ABDrawables;
import com.bralavik.core.activityHelper.CustomScreenButtons;
import com.bralavik.core.ads.AdsAdmob;
import com.bralavik.core.ads.AdsBase;
import com.bralavik.core.ads.AdsCustom;
import com.bralavik.core.audioPlayer.ABAudioPlayer;
import com.bralavik.core.dataAccess.TagHelper;
import com.bralavik.core.gallery.ImageGridActivity;
import com.bralavik.core.maps.ABMapActivity;
import com.bralavik.core.maps.ABMapPoint;
import com.bralavik.core.type.ContentScreenOptions;
import com.bralavik.core.type.ListingScreenOptions;
import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.type.ScreenOptionsBase;
import com.bralavik.core.type.TagDetails;
import com.bralavik.core.utilType.ABActivityBase;
import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.ABKeyValue;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.AppConfigurationSimple;
import com.bralavik.core.utilType.ToolbarOptions;
import com.bralavik.core.utils.Utils;
import com.bralavik.core.webview.TopToolbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Base activity whose view references, web views and helpers live in instance fields;
 * onConfigurationChanged re-inflates the layout and reattaches the existing web views instead of
 * building new ones.
 */
public abstract class AppActivityBase extends ABActivityBase {
	/**
	 * Returned by isLoggingEnabled; separate from the configuration flags that onCreate hands to
	 * Utils.
	 */
	private static final boolean DEBUG_LOGGING_ENABLED = true;
	
	/**
	 * Fixed menu item ids use 1 to 8, while items filled in by helpers get their own ranges
	 * starting at 101, 201 and 301, so onOptionsItemSelected can offer an id to each helper before
	 * checking these.
	 */
	private static final int MENU_FULL_RELOAD_ID = 1;
	private static final int MENU_RELOAD_ID = 2;
	private static final int MENU_SHARE_ID = 3;
	private static final int MENU_SETTINGS_ID = 4;
	private static final int MENU_MAP_ID = 5;
	private static final int MENU_CLEAR_WEBVIEW_LOCAL_STORAGE_ID = 6;
	private static final int MENU_CONTEXT_MENU_ID = 7;
	private static final int MENU_ACTION_BAR_MENU_ID = 8;
	private static final int MENU_MENU_ITEMS_START_ID = 101;
	private static final int MENU_TAG_ITEMS_START_ID = 201;
	private static final int MENU_CUSTOM_SCREEN_BUTTONS_START_ID = 301;
	/**
	 * Preference key for the number of launches that have not yet reached a rendered start page.
	 */
	private static final String PREF_KEY_FAILED_COUNT = "failed_count";
	/**
	 * Delay between a page-finished event and the check for a completed render; onPageLoadFinished
	 * turns 40 into 40000 ms.
	 */
	private static final int CHECK_IF_LOAD_SUCCESS_TIME_SEC = 40;
	/**
	 * A stored count above this makes onCreate begin with a full reload; with 5, the count reaches
	 * 6 on the sixth launch in a row without a render, and that launch wipes the cache.
	 */
	private static final int FAIL_COUNT_NO_FOR_CACHE_RESET = 5;
	
	/**
	 * Called first in onCreate; the result is kept in mAppConfiguration and handed to every helper
	 * built there.
	 */
	protected abstract AppConfigurationBase getAppConfiguration();
	
	/**
	 * Request code that onActivityResult matches to hand a picked file's Uri to the pending web
	 * view file chooser callback.
	 */
	public static final int WEBVIEW_FILECHOOSER_RESULTCODE = 101;
	/**
	 * Request code for the map activity opened from the map menu item; its result carries the
	 * clicked point.
	 */
	private static final int ACTIVITY_MAP = 1;
	
	/**
	 * Name of the preferences file holding the launch counter, built in onCreate from the app id,
	 * e.g. app id 7 gives appPreferences7.pref; it must be set before increaseFailCount or
	 * resetFailCount run.
	 */
	private static String mAppPreferencesFile;
	
	/**
	 * Main-thread handler used only for the delayed redraw runnables; its queue is emptied in
	 * onStop and before each new batch is posted.
	 */
	private Handler mDelayedHandler;
	/**
	 * NOT_STARTED until the first page-load start, then STARTED; the first render makes it
	 * FINISHED, while an error or the 40-second check makes it FAILED.
	 */
	private enum WebWrapperStatus {NOT_STARTED, STARTED, FINISHED, FAILED};	
	/**
	 * Decides what the back key does once the external view has no history of its own left.
	 */
	private enum ExternalWebViewBackMode {EXIT_APP, HIDE_EXTERNAL_VIEW, HIDE_EXTERNAL_VIEW_AND_GOBACK_IN_WEBVIEW};
	/**
	 * Which placeholder is visible; setWebWrapperMode applies a value to the views and stores it.
	 */
	private enum WebWrapperMode {NONE, WRAPPER, EXTERNAL, FAILED};
	/**
	 * Selects whether top-level screens appear as action bar tabs or as items in a menu submenu.
	 */
	private enum NavigationMode {ACTION_BAR_TABS, ACTION_ITEM_BTN};
	/**
	 * Dispatches events from web views and helpers to the activity on the looper of the thread
	 * that built it, the main thread since onCreate creates it. It holds the activity only weakly,
	 * so messages still queued, such as the delayed load check, are ignored once the activity has
	 * been collected.
	 */
	public static class BralaVikWrapperHandler extends Handler {
		/**
		 * Keys into the HashMap carried in obj by MSG_PAGE_RENDER_FINISHED.
		 */
		public static final String MSG_PARAM_TAGS = "TAGS";
		public static final String MSG_PARAM_SCREENS = "SCREENS";
		/**
		 * Values of arg1 for MSG_ON_GET_CURRENT_POSITION_FINISH; any arg1 other than
		 * MSG_RESULT_SUCCESS is treated as failure.
		 */
		public static final int MSG_RESULT_SUCCESS = 1;
		public static final int MSG_RESULT_FAIL = 0;
		public static final int MSG_ARG_NEEDS_WEBVIEW_GOBACK = 1;
			
		/**
		 * Message codes; each case in handleMessage casts obj or reads arg1 to the type it expects
		 * for that code.
		 */
		public static final int MSG_PAGE_LOAD_STARTED = 1;
		public static final int MSG_PAGE_LOAD_FINISHED = 2;
		public static final int MSG_PAGE_LOAD_PROGRESS_CHANGE = 3;
		public static final int MSG_PAGE_LOAD_ERROR = 4;
		public static final int MSG_PAGE_RENDER_FINISHED = 5;
		public static final int MSG_PAGE_JS_ALERT = 6;
		
		public static final int MSG_GOTO_TOP_SCREEN = 7;
		public static final int MSG_CONTENT_SCREEN_LOADED = 8;
		public static final int MSG_LISTING_SCREEN_LOADED = 9;
		public static final int MSG_WEB_VIEW_EXTERNAL_ERROR = 10;
		public static final int MSG_EXECUTE_ADHOC_JS = 11;
		public static final int MSG_SHOW_CUSTOM_WRAPPER = 12;
		public static final int MSG_HIDE_CUSTOM_WRAPPER = 13;
		public static final int MSG_ON_START_LOADING_SCREEN = 14;
		public static final int MSG_ON_GET_CURRENT_POSITION_START = 15;
		public static final int MSG_ON_GET_CURRENT_POSITION_FINISH = 16;
		public static final int MSG_INVALIDATE_OPTIONS_MENU = 17;
		public static final int MSG_ON_FIRST_SCREEN_SHOWN_RESULT = 18;
		public static final int MSG_HTML5_REGISTER_BACK_CALLBACK = 19;
		public static final int MSG_HTML5_SET_WEBVIEW_OPTION = 20;
		public static final int MSG_HTML_RESIZE_IFRAME= 21;
		public static final int MSG_ON_GET_SCREEN_CONTENT_RESULT= 22;
		
		/**
		 * MSG_CHECK_IF_LOADING_SUCCEEDED is posted by onPageLoadFinished with a delay rather than
		 * sent by a web view.
		 */
		public static final int MSG_CHECK_IF_LOADING_SUCCEEDED = 100;
		public static final int MSG_SHOW_ERROR_MSG_AND_HIDE_LOADING = 101;
		
		private WeakReference<AppActivityBase> mActivity;
		BralaVikWrapperHandler(AppActivityBase activity) {mActivity = new WeakReference<AppActivityBase>(activity);}
		@Override
		  public void handleMessage(Message msg)
		  {
			// Null once the activity has been collected; the message then skips dispatch and goes
			// straight to the base handler.
			AppActivityBase activity = mActivity.get();
			if(activity!=null){
				switch (msg.what) {
					case MSG_PAGE_LOAD_STARTED:
						activity.onPageLoadStarted((String) msg.obj);
						break;
					case MSG_PAGE_LOAD_FINISHED:
						activity.onPageLoadFinished((String) msg.obj);
						break;
					case MSG_PAGE_LOAD_PROGRESS_CHANGE:
						activity.onPageLoadProgressChange(msg.arg1);
						break;
					case MSG_PAGE_LOAD_ERROR:
						activity.onPageLoadError((String) msg.obj);
						break;
					case MSG_SHOW_ERROR_MSG_AND_HIDE_LOADING:
						activity.logMsg("uiHandler.MSG_SHOW_ERROR_MSG_AND_HIDE_LOADING called");
						// The error text is shown only when a loading dialog exists and obj holds
						// a message.
						if(activity.mLoadingDialog != null){
							activity.mLoadingDialog.hideProgressDialog();
							if (msg.obj != null){
								Utils.showError(activity.mCurrentActivity, (String) msg.obj);
							}
						}				
						break;
					case MSG_ON_START_LOADING_SCREEN:
						activity.onStartLoadingScreen();
						break;
					case MSG_WEB_VIEW_EXTERNAL_ERROR:
						activity.onPageLoadError((String) msg.obj);
						break;
					case MSG_PAGE_JS_ALERT:
						activity.onPageJsAlert((String) msg.obj);
						break;
					case MSG_ON_GET_CURRENT_POSITION_START:
						activity.onGetCurrentPositionStart();
						break;
					case MSG_ON_GET_CURRENT_POSITION_FINISH:
						// Any arg1 other than MSG_RESULT_SUCCESS reports failure, which shows an
						// error.
						if (msg.arg1 == MSG_RESULT_SUCCESS){
							activity.onGetCurrentPositionFinish(true);
						}else{
							activity.onGetCurrentPositionFinish(false);
						}
						break;
					case MSG_PAGE_RENDER_FINISHED:
						// obj must be a HashMap whose values under MSG_PARAM_SCREENS and
						// MSG_PARAM_TAGS are the screen and tag lists; the casts are unchecked.
						@SuppressWarnings("unchecked")
						HashMap<String, Object> params = (HashMap<String, Object>)msg.obj;
						activity.onPageRenderFinished((ArrayList<ScreenDetails>)params.get(MSG_PARAM_SCREENS), 
								(ArrayList<TagDetails>)params.get(MSG_PARAM_TAGS));
						break;
					case MSG_ON_GET_SCREEN_CONTENT_RESULT:
						activity.onGetScreenContentResult(msg.arg1,(ArrayList<ScreenDetails>)msg.obj );
						break;						
					case MSG_GOTO_TOP_SCREEN:
						activity.gotoTopScreen((ScreenDetails) msg.obj);
						break;
					case MSG_CONTENT_SCREEN_LOADED:		
						activity.onContentScreenLoaded((ContentScreenOptions) msg.obj);
						break;
					case MSG_LISTING_SCREEN_LOADED:
						activity.onListingScreenLoaded((ListingScreenOptions) msg.obj);
						break;
					case MSG_EXECUTE_ADHOC_JS:
						// obj carries the script text, which runs in the wrapper's web view.
						activity.mWebViewWrapper.executeJs((String) msg.obj);
						break;	
					// Saves the current requested orientation so MSG_HIDE_CUSTOM_WRAPPER can
					// restore it; arg1 is the orientation to use while the view covers the window,
					// applied only when rotation is allowed.
					case MSG_SHOW_CUSTOM_WRAPPER:
						activity.logMsg("MSG_SHOW_CUSTOM_WRAPPER.1");
						activity.mOriginalOrientation = activity.mCurrentActivity.getRequestedOrientation();
						if(activity.mAppConfiguration.allowRotate()){
							activity.mCurrentActivity.setRequestedOrientation(msg.arg1);
						}						
						activity.showViewAsFullscreen((View)msg.obj);						
						break;
					// Removes the view given in obj from the window and restores the orientation
					// saved by the show case.
					case MSG_HIDE_CUSTOM_WRAPPER:
						activity.logMsg("MSG_HIDE_CUSTOM_WRAPPER.1");
						activity.hideFullScreenView((View)msg.obj);
						if(activity.mAppConfiguration.allowRotate()){
							activity.mCurrentActivity.setRequestedOrientation(activity.mOriginalOrientation);
						}
						activity.logMsg("MSG_HIDE_CUSTOM_WRAPPER.finish");
						break;
					case MSG_CHECK_IF_LOADING_SUCCEEDED: 
						activity.checkIfLoadingSucceeded();
						break;
					case MSG_INVALIDATE_OPTIONS_MENU: 
						activity.invalidateOptionsMenu();
						break;
					case MSG_ON_FIRST_SCREEN_SHOWN_RESULT: 
						// obj must be a non-null Boolean, since the cast is unboxed for the call.
						activity.onFirstScreenShownResult((Boolean)msg.obj);
						break;
					case MSG_HTML5_REGISTER_BACK_CALLBACK:
						activity.html5RegisterBackCallback((Boolean)msg.obj);
						break;								
					case MSG_HTML5_SET_WEBVIEW_OPTION:
						activity.html5SetWebViewOption((ABKeyValue)msg.obj);
						break;	
					case MSG_HTML_RESIZE_IFRAME:
						activity.resizeIframe();
						break;						

				}
			}
		    // Runs after the dispatch, whether or not the activity was still reachable.
		    super.handleMessage(msg);
		  }
		};
	/**
	 * Shared with the wrapper, external view, top toolbar, menu helper and custom buttons, which
	 * all report back through it.
	 */
	private BralaVikWrapperHandler mUiHandler;

	/**
	 * Created in LoadStartPageTask.onPostExecute, so it is null until the start page has been
	 * fetched; each full reload replaces it.
	 */
	private WebViewWrapper mWebViewWrapper;
	private MenuHelper mMenuHelper;
	/**
	 * One progress dialog shared with the helpers and web views; many handlers here show, update
	 * or hide it.
	 */
	private LoadingDialog mLoadingDialog;
	private TabHelper mTabHelper;
	/**
	 * Set by whoever opens the external view: HIDE_EXTERNAL_VIEW for links,
	 * HIDE_EXTERNAL_VIEW_AND_GOBACK_IN_WEBVIEW for content screens with an external URL.
	 */
	private ExternalWebViewBackMode mExternalWebViewBackMode = ExternalWebViewBackMode.EXIT_APP;
	
	private Activity mCurrentActivity;
	/**
	 * Start-page status; isWebWrapperLoaded tests it for FINISHED before most actions touch the
	 * wrapper.
	 */
	private WebWrapperStatus mWebWrapperStatus = WebWrapperStatus.NOT_STARTED;
	/**
	 * Pending file chooser callback; onActivityResult answers it once and then clears it.
	 */
	private ValueCallback<Uri> mWebViewFilePickerUploadMessage;
	/**
	 * Created lazily the first time gotoExternalUrl falls through to the in-app external view,
	 * then reused.
	 */
	private WebViewExternal mWebViewExternal;
	private WebWrapperMode mWebWrapperMode = WebWrapperMode.NONE;
    private TopToolbar mTopToolbar;
    private final static NavigationMode NAVIGATION_MODE = NavigationMode.ACTION_ITEM_BTN;
	
	//Set when a listing screen is loaded, used as cache expiration age for external files
	private int mCurrentListingCacheExpirationAge = 0;
    
    private BralaVikHelper mBralaVikHelper;
    private CustomScreenButtons mCustomScreenButtons;
    
	private View mCustomView = null;
	/**
	 * Options of the last loaded screen, read by invalidateWebViewsIfRequired for
	 * forceDelayedRedraw; link overrides set it to null through onScreenLoaded.
	 */
	private ScreenOptionsBase mCurrentScreenOptions = null;
	private AppConfigurationBase mAppConfiguration;
	/**
	 * Requested orientation saved before a full-screen custom view is shown, restored when it is
	 * hidden.
	 */
	private int mOriginalOrientation;
	/**
	 * True while a location lookup runs, so onPageRenderFinished leaves the lookup's progress
	 * dialog open.
	 */
	private boolean mGettingCurrentPosition = false;
	/**
	 * Source for onCreateOptionsMenu; replaced per screen by setToolbarOptions, which rebuilds the
	 * menu.
	 */
	private ToolbarOptions mToolbarOptions;
	/**
	 * Kept so fullReload can refuse to start another load while this one is still running.
	 */
	private LoadStartPageTask mCurrentLoadStartPageTask;
	/**
	 * Set by the page through MSG_HTML5_REGISTER_BACK_CALLBACK and cleared on every page-load
	 * start, so a registration lasts only for the current page.
	 */
	private boolean mHtml5BackCallbackRegistered = false;
	private AdsBase mAds;
	private ABAudioPlayer mAudioPlayer;
	/**
	 * Text title in the action bar; null when an app title image is shown instead.
	 */
	private TextView mActionBarTitleView;
	private TagHelper mTagHelper;
	
	private Menu mCurrentMenu;
	private ABDrawables mABDrawables;
	
	 /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Must come first, since the logging flags, ads, helpers and preference file name all read
    	// the configuration.
    	mAppConfiguration = getAppConfiguration();
    	
    	// Set default values for preferences
    	PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    	
    	Utils.setDebugLoggingEnable(mAppConfiguration.isLoggingEnabled());
    	Utils.setErrorLoggingEnable(mAppConfiguration.isLoggingEnabled());
    	Utils.setWarningLoggingEnable(mAppConfiguration.isLoggingEnabled());
    	mDelayedHandler = new Handler();
    	
    	mToolbarOptions = new ToolbarOptions();
        
        super.onCreate(savedInstanceState);
		
        setContentView(R.layout.main);
        // The action bar stays hidden behind the splash image until setWebViewVisibility(true)
        // shows it on the first render.
        getSupportActionBar().hide();
        
        if(NAVIGATION_MODE == NavigationMode.ACTION_BAR_TABS){
    		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    	}
        
        mCurrentActivity = this;        
        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.showProgressDialogWithProgress(130);
        // Order matters here: the handler, the helper from getBralaVikHelper and the drawables
        // must exist before the toolbar, custom buttons and menu helper that take them as
        // constructor arguments.
        mUiHandler = new BralaVikWrapperHandler(this);
        mBralaVikHelper = getBralaVikHelper();
        mABDrawables = getABDrawables();
        // The ad implementation chosen here is the one showHideAds later casts mAds to, based on
        // the same ad type check.
        if(mAppConfiguration.getAdType() == AppConfigurationBase.AdType.CUSTOM){
        	mAds = new AdsCustom(this, R.id.adPlaceholder, mAppConfiguration.serveLiveAds(), mAppConfiguration);
        }
        else{
        	mAds = new AdsAdmob(this, R.id.adPlaceholder, mAppConfiguration.serveLiveAds(), mAppConfiguration);
        }
        mAudioPlayer = new ABAudioPlayer();
        // The player puts its view into outerLayout; onConfigurationChanged detaches and
        // reattaches it when the layout is replaced.
        mAudioPlayer.attachAudioPlayer((FrameLayout) findViewById(R.id.outerLayout));
        mBralaVikHelper.setAudioPlayer(mAudioPlayer);
        mTagHelper = new TagHelper(mAppConfiguration);
        mTopToolbar = new TopToolbar(this, mAppConfiguration, mUiHandler, mABDrawables);
        mCustomScreenButtons = new CustomScreenButtons(mUiHandler, this, mAppConfiguration, mBralaVikHelper, mLoadingDialog);
        if(NAVIGATION_MODE == NavigationMode.ACTION_ITEM_BTN){
        	// The menu helper posts MSG_GOTO_TOP_SCREEN when an item is picked and
        	// MSG_INVALIDATE_OPTIONS_MENU when its items change.
        	mMenuHelper = new MenuHelper(mUiHandler, mAppConfiguration, BralaVikWrapperHandler.MSG_GOTO_TOP_SCREEN, BralaVikWrapperHandler.MSG_INVALIDATE_OPTIONS_MENU);
        }
        
        // Must be set before increaseFailCount reads the file.
        mAppPreferencesFile = "appPreferences" + mAppConfiguration.getAppId() + ".pref";
        // Counted before loading starts, and only onPageRenderFinished resets it, so a crash or
        // failure anywhere before the first render leaves this increment stored.
        int failedCount = increaseFailCount();
        if(failedCount > 1){
        	logWarning("OnCreate. The previous " + (failedCount - 1) + " attempts to start the application were not successfull");
        }
        boolean clearCacheForStart = false;
        // For example a stored 5 becomes 6 here, which exceeds FAIL_COUNT_NO_FOR_CACHE_RESET, so
        // this start wipes the cache.
        if(failedCount > FAIL_COUNT_NO_FOR_CACHE_RESET){
        	logWarning("OnCreate. failed to start for " + (failedCount - 1) + " times, going to wipe complete cache");
        	clearCacheForStart = true;
        }
        
        // initUi binds views that beforeStartLoading and the later callbacks use.
        initUi();
        beforeStartLoading();
        
        // Copied into a final local so the anonymous listener below can read it.
        final boolean performFullReload = clearCacheForStart;
        // Web view setup runs first; only when it succeeds is the start-page task launched with
        // the start URL and the cache-wipe decision, otherwise the loading dialog just closes.
        new InitializeWebViews().initialize(this, mAppConfiguration, clearCacheForStart, new InitializeWebViews.WebViewInitializationFinishedListener() {
			
			public void webViewInitializationFinished(boolean initializedSuccessfully) {
				logMsg("webViewInitializationFinished");
				if(initializedSuccessfully){
					mLoadingDialog.updateProgressDialog(10);
					mCurrentLoadStartPageTask = new LoadStartPageTask(performFullReload);
	                mCurrentLoadStartPageTask.execute(mBralaVikHelper.getStartPageUrl());	
				}
				else{
					mLoadingDialog.hideProgressDialog();
				}
				
			}
		});
	}
	
	/**
	 * Reads, adds one and commits synchronously, so the count is on disk even if the app dies
	 * right after; with no stored value it starts from 0 and the first launch returns 1.
	 */
	private int increaseFailCount(){
		SharedPreferences appPreferences = getSharedPreferences(mAppPreferencesFile, Context.MODE_PRIVATE);
		int failedCount = appPreferences.getInt(PREF_KEY_FAILED_COUNT, 0);
		failedCount += 1;
		SharedPreferences.Editor prefEditor = appPreferences.edit();
		prefEditor.putInt(PREF_KEY_FAILED_COUNT, failedCount);
		prefEditor.commit();
		return failedCount;
	}
	
	/**
	 * Called once the first page renders, ending the run of failed launches.
	 */
	private void resetFailCount(){
		SharedPreferences.Editor prefEditor = getSharedPreferences(mAppPreferencesFile, Context.MODE_PRIVATE).edit();
		prefEditor.putInt(PREF_KEY_FAILED_COUNT, 0);
		prefEditor.commit();
	}
	
	/**
	 * The result arrives later as MSG_ON_GET_SCREEN_CONTENT_RESULT and is passed to
	 * onGetScreenContentResult; nothing happens before the wrapper exists.
	 */
	protected void getScreenContent() {
        if (mWebViewWrapper != null) {
            mWebViewWrapper.getScreenContentAsync();
        }
    }
	
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		logError("On low memory called");
	}
	/**
	 * This method is called right before loading the web wrapper.
	 */
	protected void beforeStartLoading(){
		
	}
	
	/**
	 * Hook for subclasses; receives the id and screen list from MSG_ON_GET_SCREEN_CONTENT_RESULT.
	 */
	protected void onGetScreenContentResult(int id,ArrayList<ScreenDetails> screens) { }
	
	/**
	 * Builds an ImageView that fills the action bar's custom view area and scales the image to fit
	 * inside it.
	 */
	protected ImageView getTitleBarImageView(){
		
		ImageView image = new ImageView(this);
        android.support.v7.app.ActionBar.LayoutParams lp = new android.support.v7.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        image.setLayoutParams(lp);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return image;
	}
	
	/**
	 * Binds the retry buttons and the action bar to views of the current layout. Called from
	 * onCreate and again after onConfigurationChanged re-inflates R.layout.main, because view
	 * references taken from the old layout no longer apply.
	 */
	private void initUi(){
		
		//Retry button when main page doesn't fully load
		Button btnRetry = (Button) findViewById(R.id.btnRetryload);
		Button btnWebViewRetry = (Button) findViewById(R.id.btnWebViewRetryload);
		
		View.OnClickListener retryListener = new View.OnClickListener(){
			public void onClick(View view){
				logMsg("initUi, btnRetry onclicklistener called");
				 fullReload();
			}
		};
		//retry button should do a full reload if the page didn't laod 
		btnRetry.setOnClickListener(retryListener);
		
		View.OnClickListener webViewRetryListener = new View.OnClickListener(){
			public void onClick(View view){
				logMsg("initUi, btnWebViewRetry onclicklistener called");
				normalReload();
			}
		};
		//retry button should do a normal reload if a webview page didn't laod 
		btnWebViewRetry.setOnClickListener(webViewRetryListener);
		
		ActionBar actionBar;
        actionBar = getSupportActionBar();
        
    	// An app title image replaces the text title; mActionBarTitleView is then null, so
    	// setCurrentTitle does nothing.
    	ABImage actionBarImage = mAppConfiguration.getAppTitleImage();
    	actionBar.setBackgroundDrawable(new ColorDrawable(mAppConfiguration.getAppTitleBgColor(this)));
        if(actionBarImage != null){
        	ImageView image = getTitleBarImageView();            	
        	actionBarImage.populateImageView(image, ABImage.CacheMethod.FILE);
            actionBar.setCustomView(image);
            mActionBarTitleView = null;
        }
        else{        	
	    	mActionBarTitleView = new TextView(this); 
	        mActionBarTitleView.setTextAppearance(this, R.style.Widget_Styled_ActionBar_Title);
	        mActionBarTitleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        mActionBarTitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	        mActionBarTitleView.setText(mAppConfiguration.getAppTitle(this));
	        mActionBarTitleView.setTextColor(mAppConfiguration.getAppTitleColor(this));
	        mActionBarTitleView.setSingleLine();
	        mActionBarTitleView.setEllipsize(TextUtils.TruncateAt.END);
	        actionBar.setCustomView(mActionBarTitleView);
        }
        
        actionBar.setDisplayShowHomeEnabled(mAppConfiguration.showActionBarIcon());
        if(mAppConfiguration.showActionBarIcon()){
        	getSupportActionBar().setIcon(R.drawable.action_bar_icon_resized);
        }
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        
        mTopToolbar.initUi();
        mAds.initUi();
        // Without rotation permission the screen stays portrait; setWebWrapperMode changes
        // orientation only when rotation is allowed.
        if(!mAppConfiguration.allowRotate()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }        
	}
	
	/**
	 * Ignored when the action bar shows a title image instead of text.
	 */
	protected void setCurrentTitle(String val){
		if(mActionBarTitleView != null){
			mActionBarTitleView.setText(val);
		}
	}
	/**
	 * Factory that subclasses can override; onCreate calls it once, after mAppConfiguration is
	 * set.
	 */
	protected BralaVikHelper getBralaVikHelper()
	{
		return new BralaVikHelper(this, mAppConfiguration);
	}
	protected ABDrawables getCurrentABDrawables(){
		return mABDrawables;
	}
	/**
	 * Factory for the theme's drawables, called once in onCreate; getCurrentABDrawables returns
	 * the stored instance.
	 */
	protected ABDrawables getABDrawables(){		
		return new ABDrawables(mAppConfiguration.getTheme());
	}
	public AppConfigurationBase getCurrentAppConfiguration(){
		return mAppConfiguration;
	}
	
	/**
	 * Full refresh method, we clear the cache and load the complete page
	 */
	private void fullReload(){
		if(Utils.isConnected(this)){		
			// Only starts when the previous start-page task has finished, so a second tap during
			// loading is ignored. Resetting status and mode lets the new page go through the same
			// STARTED to FINISHED path as the first launch.
			if(mCurrentLoadStartPageTask.getStatus() == AsyncTask.Status.FINISHED){				
				mLoadingDialog.showProgressDialogWithProgress();
				mWebWrapperStatus = WebWrapperStatus.NOT_STARTED;
				setWebWrapperMode(WebWrapperMode.NONE);
                mCurrentLoadStartPageTask = new LoadStartPageTask(true);
                mCurrentLoadStartPageTask.execute(mBralaVikHelper.getStartPageUrl());
	        }              
		}else{
			Toast.makeText(mCurrentActivity, R.string.noInternetConnectionTryAgain, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Reloads the current screen inside the existing wrapper, only after the start page has
	 * rendered; the screen passed is the active tab or the active menu item depending on
	 * NAVIGATION_MODE.
	 */
	private void normalReload(){
		if(isWebWrapperLoaded()){
			if(Utils.isConnected(mCurrentActivity)){
				if(NAVIGATION_MODE == NavigationMode.ACTION_BAR_TABS){
					mWebViewWrapper.reload(mTabHelper.getCurrentTabScreenDetails());
				}
				else if(NAVIGATION_MODE == NavigationMode.ACTION_ITEM_BTN){
					mWebViewWrapper.reload(mMenuHelper.getCurrentItemDetails());
				}
			}else{
				Toast.makeText(mCurrentActivity, R.string.noInternetConnectionTryAgain, Toast.LENGTH_LONG).show();
			}
		}
		else{
			logMsg("normalReload, not reloading, isWebWrapperLoaded returned false");
		}	
	}
	private boolean isWebWrapperLoaded(){
		return (mWebWrapperStatus == WebWrapperStatus.FINISHED);
	}
	
	/**
	 * Runs 40 seconds after a page-finished event. If no render has set FINISHED by then, the
	 * start counts as failed; a status already FINISHED or FAILED makes this a no-op.
	 */
	protected void checkIfLoadingSucceeded(){
		if(mWebWrapperStatus == WebWrapperStatus.STARTED){
			//if web wrapper is still loading for a significant period of time
			//this means that loading the web wrapper failed
			mWebWrapperStatus = WebWrapperStatus.FAILED;
			onWebViewLoadFailed();
		}
	}
	
	protected void hideLoadingDialogIfShown(){
		
	}
	
	/**
	 * Picks the toast by connectivity, then shows the failure panel with its full-reload retry
	 * button.
	 */
	private void onWebViewLoadFailed(){
		mLoadingDialog.hideProgressDialog();
		if(!Utils.isConnected(mCurrentActivity)){						
			Toast.makeText(mCurrentActivity, R.string.noInternetConnectionTryAgain, Toast.LENGTH_LONG).show();			
		}
		else{
			Toast.makeText(mCurrentActivity, R.string.errorOcurredLoadingData, Toast.LENGTH_LONG).show();			
		}
		setWebWrapperMode(WebWrapperMode.FAILED);
	}
	
	private boolean isWebViewVisible(){
		View webViewPlaceHolder = findViewById(R.id.webViewPlaceholderOuter);
		return (webViewPlaceHolder.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Swaps the splash image and the web view placeholder and shows or hides the action bar with
	 * them; each branch acts only when the visibility actually changes.
	 */
	private void setWebViewVisibility(boolean visible){
		View webViewPlaceHolder = findViewById(R.id.webViewPlaceholderOuter);
		boolean webViewVisible = isWebViewVisible();
		boolean splashImgVisibe = findViewById(R.id.imgSplashImage).getVisibility() == View.VISIBLE;
		logMsg("setWebViewVisibility visible=" + visible + ", webViewVisible=" + webViewVisible + ", splashImgVisible=" + splashImgVisibe);
		if(visible){
			if(!webViewVisible){
				findViewById(R.id.imgSplashImage).setVisibility(View.GONE);
				webViewPlaceHolder.setVisibility(View.VISIBLE);  
				getSupportActionBar().show();
			}
		}
		else{
			if(webViewVisible){
				webViewPlaceHolder.setVisibility(View.GONE);
				findViewById(R.id.imgSplashImage).setVisibility(View.VISIBLE);
				getSupportActionBar().hide();
			}
		}
	}
	private void setWebWrapperMode(WebWrapperMode webWrapperMode){
		setWebWrapperMode(webWrapperMode, false);
	}
	/**
	 * By default the update will be done only if web wrapper mode changed as a result of this method call
	 * @param webWrapperMode
	 * @param updateIfCurrent if true the wrapper mode is set even if mWebWrapperMode is already equal to updated mode, 
	 * 		this is used because on device rotation the view that was shown must still be shown even if the mode didn't change
	 */
	private void setWebWrapperMode(WebWrapperMode webWrapperMode, boolean updateIfCurrent){
		logMsg("settingWebWrapperMode to " + webWrapperMode);
		// Setting the same mode again is skipped unless updateIfCurrent asks for it.
		if(mWebWrapperMode == webWrapperMode && !updateIfCurrent){
			logMsg("setWebWrapperMode, not updating because webwrapper mode didn't change: " + webWrapperMode);
		}
		else{
			// Each branch hides all three panels and then shows the one for the new mode, so at
			// most one is visible. NONE and FAILED lock portrait and detach the top toolbar, while
			// WRAPPER and EXTERNAL allow sensor rotation and attach the toolbar to their view;
			// orientation changes only when rotation is allowed.
			if(webWrapperMode == WebWrapperMode.NONE){
				if(mAppConfiguration.allowRotate()){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				logMsg("setWebWrapperMode().changing visibility to none");
				findViewById(R.id.webViewLoadingFailed).setVisibility(View.GONE);
				findViewById(R.id.webViewPlaceholderExternal).setVisibility(View.GONE);
				findViewById(R.id.webViewPlaceholderInternal).setVisibility(View.GONE);
				mAds.hideAds();
				mTopToolbar.dettachFromWebView();
			}
			else if(webWrapperMode == WebWrapperMode.WRAPPER){
				if(mAppConfiguration.allowRotate()){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
				logMsg("setWebWrapperMode().changing visibility to WRAPPER");
				findViewById(R.id.webViewLoadingFailed).setVisibility(View.GONE);
				findViewById(R.id.webViewPlaceholderExternal).setVisibility(View.GONE);
				findViewById(R.id.webViewPlaceholderInternal).setVisibility(View.GONE);
				// Hidden and shown again within the same call, so after this branch only the
				// internal placeholder is visible.
				findViewById(R.id.webViewPlaceholderInternal).setVisibility(View.VISIBLE);
				if(mWebViewWrapper != null){
					mWebViewWrapper.attachToolbar(mTopToolbar);
				}
			}
			else if(webWrapperMode == WebWrapperMode.EXTERNAL){
				if(mAppConfiguration.allowRotate()){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
				logMsg("setWebWrapperMode().changing visibility to external");
				findViewById(R.id.webViewLoadingFailed).setVisibility(View.GONE);
				findViewById(R.id.webViewPlaceholderExternal).setVisibility(View.GONE);
				findViewById(R.id.webViewPlaceholderInternal).setVisibility(View.GONE);
				findViewById(R.id.webViewPlaceholderExternal).setVisibility(View.VISIBLE);
				if(mWebViewExternal != null){
					mWebViewExternal.attachToolbar(mTopToolbar);
				}
			}else if(webWrapperMode == WebWrapperMode.FAILED){
				if(mAppConfiguration.allowRotate()){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				logMsg("setWebWrapperMode().changing visibility to failed");
				findViewById(R.id.webViewLoadingFailed).setVisibility(View.GONE);
				findViewById(R.id.webViewPlaceholderInternal).setVisibility(View.GONE);
				findViewById(R.id.webViewPlaceholderExternal).setVisibility(View.GONE);
				findViewById(R.id.webViewLoadingFailed).setVisibility(View.VISIBLE);
				Button btnRetry = (Button) findViewById(R.id.btnRetryload);
				btnRetry.setVisibility(View.VISIBLE);
				mTopToolbar.dettachFromWebView();
			}
			// Stored after the views change; onConfigurationChanged reapplies this mode to the new
			// layout.
			mWebWrapperMode = webWrapperMode;
		}
	}
	
	/**
	 * invalidateOptionsMenu makes the system call onCreateOptionsMenu again, which reads the new
	 * options.
	 */
	private void setToolbarOptions(ToolbarOptions toolbarOptions){
		mToolbarOptions = toolbarOptions;
		invalidateOptionsMenu();
	}
	
	/**
	 * False until the start page has rendered, so rotation before that always rebuilds the layout.
	 */
	private boolean isCustomPluginViewShown(){
		boolean shown = false;
		if(isWebWrapperLoaded()){
			shown = mWebViewWrapper.isCustomPluginViewShown();
		}
		return shown;
	}
	
	/**
	 * Places the view above the whole window by adding it to the decor view, cast to FrameLayout;
	 * hideFullScreenView removes the same instance.
	 */
	public void showViewAsFullscreen(View view){
		logMsg("showViewAsFullscreen.1");
		FrameLayout base = (FrameLayout) mCurrentActivity.getWindow().getDecorView();
		base.addView(view, new FrameLayout.LayoutParams(
		         FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		base.setVisibility(View.VISIBLE);
	}
	public void hideFullScreenView(View view){
		logMsg("hideFullScreenView.1");
		FrameLayout base = (FrameLayout) mCurrentActivity.getWindow().getDecorView();
		base.removeView(view);
	}
	
	/**
	 * Rebuilds the layout for the new configuration but keeps the existing web view objects. It
	 * records what was visible and attached, detaches the web views and audio player from the old
	 * views, inflates R.layout.main again, runs initUi, and reattaches everything to the new
	 * placeholders.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		logMsg("onConfigurationChanged called");
		
		// While a plugin view fills the screen, the layout is not rebuilt and only the base class
		// handles the change.
		if(!isCustomPluginViewShown()){
			// State is read before setContentView, because afterwards these lookups would see the
			// fresh layout's views.
			boolean webViewVisible = isWebViewVisible();
			boolean webViewExternalIsAttached = mWebViewExternal != null && mWebViewExternal.isAttached();
			boolean webViewIsAttached = mWebViewWrapper != null && mWebViewWrapper.isAttached();
			
			boolean topToolbarShown = mTopToolbar != null && mTopToolbar.isShown();
	    
		    if(webViewIsAttached){
		    	logMsg("detaching mWebViewWrapper");
		    	// Each web view is detached from the old placeholder before the layout is
		    	// replaced, so it can later be added to the new one.
		    	mWebViewWrapper.detachFromPlaceholder((ViewGroup) findViewById(R.id.webViewPlaceholderInternal));
		    }
		    if(webViewExternalIsAttached){
		    	logMsg("detaching mWebViewExternal");
		    	mWebViewExternal.detachFromPlaceholder((ViewGroup) findViewById(R.id.webViewPlaceholderExternal));
		    }
		    if(NAVIGATION_MODE == NavigationMode.ACTION_BAR_TABS){
		    	getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		    }
		    if(mAudioPlayer != null){
		    	mAudioPlayer.detachAudioPlayer();
		    }
		    super.onConfigurationChanged(newConfig);    
		    
		    setContentView(R.layout.main);
		    if(NAVIGATION_MODE == NavigationMode.ACTION_BAR_TABS){
		        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		    }
		    
			initUi();

			// Restores the splash or web view choice that was visible before the layout was
			// replaced.
			setWebViewVisibility(webViewVisible);
			if(webViewIsAttached){
				logMsg("calling initUi, hopefully will attach the webview back");
				mWebViewWrapper.initUI((ViewGroup) findViewById(R.id.webViewPlaceholderInternal));
				mWebViewWrapper.updateWrapperSize();
			}
			if(webViewExternalIsAttached){
				mWebViewExternal.initUI((ViewGroup) findViewById(R.id.webViewPlaceholderExternal));
			}
			// updateIfCurrent is true because the mode has not changed, yet the new layout's
			// placeholders need their visibility set again.
			setWebWrapperMode(mWebWrapperMode, true);
			// The toolbar's state is restored only if it was shown before; otherwise it is hidden
			// explicitly on the new layout.
			if(topToolbarShown){
				mTopToolbar.updateVisibility();
				mTopToolbar.updateButtonsState();
			}
			else{
				mTopToolbar.hide();
			}
			
			if(mAudioPlayer != null){
		    	mAudioPlayer.attachAudioPlayer((FrameLayout) findViewById(R.id.outerLayout));
		    }
		}
		else{
			super.onConfigurationChanged(newConfig);
			logMsg("Custom Plugin view is shown, don't do anything for now");
		}		
	}
	
	/**
	 * The answer arrives as MSG_ON_FIRST_SCREEN_SHOWN_RESULT and goes to onFirstScreenShownResult;
	 * before the start page renders nothing is asked.
	 */
	protected void isFirstScreenShownAsync(){
		if(isWebWrapperLoaded()){
			mWebViewWrapper.isFirstScreenShownAsync();
		} 
	}
	
	protected void onFirstScreenShownResult(boolean  firstScreenShown){}
	
	/**
	 * Reports true before the start page has rendered, which lets the back key fall through to the
	 * default handler.
	 */
	protected boolean isFirstTabShown(){
		boolean isFirstTabShown = true;
		if(isWebWrapperLoaded()){
			isFirstTabShown = mMenuHelper.isFirstTabShown();
		}		
		return isFirstTabShown;
	}
	/**
	 * Moves the wrapper to its first screen and marks the first menu item active so the two stay
	 * in step.
	 */
	protected void gotoFirstScreen(){
		if(isWebWrapperLoaded()){
			mWebViewWrapper.gotoFirstScreen();
			mMenuHelper.setFirstTabAsActive();
		}
	}
	/**
	 * Once the start page has rendered, back is tried in order. In external mode: a registered
	 * HTML5 callback on a builder page, the external view's history, the stored back mode, then
	 * the first screen. In wrapper mode: the HTML5 callback, the wrapper's history, then the first
	 * screen. Only when all decline does the Activity default run.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && isWebWrapperLoaded()) {
			if(mWebWrapperMode == WebWrapperMode.EXTERNAL){
            	logMsg("onKeyDown.back.0");
            	if(mHtml5BackCallbackRegistered && mWebViewExternal.isBuilderPage()){
            		mWebViewExternal.callHtml5BackCallback();
            	}
            	else if(mWebViewExternal.goBackIfValid()){
            		logMsg("onKeyDown, back handled by external web view");
            	}
            	else if(mExternalWebViewBackMode == ExternalWebViewBackMode.HIDE_EXTERNAL_VIEW){
                	logMsg("onKeyDown.back.1");
                	// EXIT_APP matches neither hide branch, so a later back from the external view
                	// falls through to the first-screen check and then the default handler.
                	mExternalWebViewBackMode = ExternalWebViewBackMode.EXIT_APP;
                	setWebWrapperMode(WebWrapperMode.WRAPPER);
                }else if(mExternalWebViewBackMode == ExternalWebViewBackMode.HIDE_EXTERNAL_VIEW_AND_GOBACK_IN_WEBVIEW){
                	logMsg("onKeyDown.back.2");
                	// Leaves the external view only when the wrapper has a page to return to;
                	// otherwise the external view stays and back moves to the first screen or
                	// reaches the default handler.
                	if(mWebViewWrapper.canGoBack()){
                		mExternalWebViewBackMode = ExternalWebViewBackMode.EXIT_APP;
                    	setWebWrapperMode(WebWrapperMode.WRAPPER);
                		mWebViewWrapper.goBack();
                	}
                	else if(!isFirstTabShown()){
                		gotoFirstScreen();
                	}
                	else{
                		result = super.onKeyDown(keyCode, event);
                	}
                }
            	else if(!isFirstTabShown()){
            		gotoFirstScreen();
            	}
            	else{
            		result = super.onKeyDown(keyCode, event);
            	}
            }
            else if(mHtml5BackCallbackRegistered){
            	mWebViewWrapper.callHtml5BackCallback();
            }
            else if(mWebViewWrapper.goBack()){        	            	
            }
            else if(!isFirstTabShown()){
            	gotoFirstScreen();
            }
            else{
            	result = super.onKeyDown(keyCode, event);
            }
        }
        else
        {
        	result = super.onKeyDown(keyCode, event);
        }
        return result;
    }	
	
	@Override
	public void onDestroy(){
		mAds.onDestroy();
		super.onDestroy();
	}
	
	/**
	 * Order value given to every item this class adds; a subclass can override it to change where
	 * these items sit next to its own.
	 */
	protected int getOptionsMenuStartOder(){
		return 0;
	}
	
	/**
	 * Rebuilt from mToolbarOptions each time the menu is invalidated, so its actions follow the
	 * options last set by setToolbarOptions. The custom screen buttons, tag helper and menu helper
	 * add items in their own id ranges.
	 */
	@SuppressLint("NewApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		int startOrder = getOptionsMenuStartOder();
		mCurrentMenu = menu;
    	boolean result = super.onCreateOptionsMenu(menu);
    	
    	mCustomScreenButtons.populateMenuItems(menu, MENU_CUSTOM_SCREEN_BUTTONS_START_ID);    	
    	
    	if(mToolbarOptions.enableTagging){
    		mTagHelper.populateMenuItems(menu, MENU_TAG_ITEMS_START_ID, mToolbarOptions.availableTags, mToolbarOptions.availableTagGroups, mToolbarOptions.selectedTags);
    	}
    	
    	if(mToolbarOptions.showShareAction){
    		menu.add(Menu.NONE, MENU_SHARE_ID, startOrder, R.string.share).setIcon(mABDrawables.getShare()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	}
    	
    	// The map action appears only when enabled and at least one point is present.
    	if(mToolbarOptions.showMapAction && mToolbarOptions.mapPoints != null && mToolbarOptions.mapPoints.size() > 0){
    		menu.add(Menu.NONE, MENU_MAP_ID, startOrder, R.string.mapActionTitle).setIcon(mABDrawables.getMap()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 	    	
    	}
    	
    	if(mAppConfiguration.showFullRefreshOption()){
    		menu.add(Menu.NONE, MENU_FULL_RELOAD_ID, startOrder, R.string.fullReload).setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    		menu.add(Menu.NONE, MENU_CLEAR_WEBVIEW_LOCAL_STORAGE_ID, startOrder, "Clear webview local storage")
        		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    	}
    	
    	if(mAppConfiguration.showReloadOnActionBar()){
    		menu.add(Menu.NONE, MENU_RELOAD_ID, startOrder, R.string.reload).setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	}else{
    		menu.add(Menu.NONE, MENU_RELOAD_ID, startOrder, R.string.reload).setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    	}
    	
    	// The menu helper fills a submenu shown as an action button; if it adds nothing, the empty
    	// submenu is removed instead of leaving a blank button.
    	if(NAVIGATION_MODE == NavigationMode.ACTION_ITEM_BTN){
    		SubMenu menuBtn = menu.addSubMenu(Menu.NONE, MENU_ACTION_BAR_MENU_ID, startOrder, R.string.menu);
    		mMenuHelper.populateSubMenuItems(menuBtn, MENU_MENU_ITEMS_START_ID);
    		if(menuBtn.size() > 0){
    			menuBtn.getItem().setIcon(mABDrawables.getMenuWithArrow()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		}else{
    			//If the sub menu didn't inherit any items then 
    			//we remove the actionbar menu
    			menu.removeItem(menuBtn.getItem().getItemId());
    		}
    	}
    	
    	if(mAppConfiguration.showSettingsMenu()){
    		menu.add(Menu.NONE, MENU_SETTINGS_ID, startOrder, R.string.settings).setIcon(R.drawable.ic_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    	}
    	
    	
    	// Before Honeycomb a hardware menu key is assumed, from Honeycomb up to Ice Cream Sandwich
    	// it is assumed absent, and newer versions ask ViewConfiguration; with a key, a second
    	// submenu holding the navigation items goes to the overflow.
    	Boolean hasPermanentMenuKey = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
    	} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		hasPermanentMenuKey = false;
    	}
    	
    	if(hasPermanentMenuKey){	    	
	    	SubMenu menuBtn = menu.addSubMenu(Menu.NONE ,MENU_CONTEXT_MENU_ID,startOrder, R.string.menu);
			menuBtn.setIcon(R.drawable.ic_menu);
			menuBtn.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    	if(NAVIGATION_MODE == NavigationMode.ACTION_ITEM_BTN){
	    		mMenuHelper.populateSubMenuItems(menuBtn, MENU_MENU_ITEMS_START_ID);
	    	}
    	}   	
    	
    	return result;
    }

	/**
	 * Offers the id to the menu helper first, then to the tag helper once the start page has
	 * rendered, then to the custom screen buttons, and only then checks the fixed ids. A menu
	 * helper match returns at once, while a tag or custom button match still calls the base
	 * implementation and returns its result.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	int itemId = item.getItemId();
    	boolean handled = false;
    	
    	if(NAVIGATION_MODE == NavigationMode.ACTION_ITEM_BTN){
    		handled = mMenuHelper.onOptionsItemSelected(itemId);
    		if(handled){
    			return result;
    		}
    	}
    	
    	if(!handled && isWebWrapperLoaded()){
	    	handled = mTagHelper.onOptionsItemSelected(itemId, mWebViewWrapper, mToolbarOptions);
	    	if(handled){
	    		// Tag changes can alter which tag items apply, so the menu is rebuilt from
	    		// mToolbarOptions.
	    		invalidateOptionsMenu();
	    	}
    	}
    	
    	if(!handled){
    		handled = mCustomScreenButtons.onOptionsItemSelected(itemId);
    	}
    	
    	if(!handled){
	        switch (itemId) {
		        // A full reload from the menu runs only after the start page has rendered; before
		        // that the retry button on the failure panel is the way in.
		        case MENU_FULL_RELOAD_ID:
		        	if(isWebWrapperLoaded()){
			        	fullReload();
		        	}
		        	else{
		        		logMsg("Full refresh, web wrapper is not loaded");
		        	}
		            break;
		        case MENU_RELOAD_ID:
		        	normalReload();
		            break;
		        case MENU_SHARE_ID:
		        	if(isWebWrapperLoaded()){
				        // Sends the current screen's share title and URL as plain text through a
				        // chooser.
				        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mToolbarOptions.shareTitle);
				        sharingIntent.putExtra(Intent.EXTRA_TEXT, mToolbarOptions.shareUrl);
				        sharingIntent.setType("text/plain");
				        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));	
		        	}
			       	
		            break;
		        case MENU_SETTINGS_ID:
		        	// The configuration goes as an AppConfigurationSimple extra; the target class
		        	// comes from getSettingsActivityClass.
		        	Intent settingsActivity = new Intent(this, getSettingsActivityClass());
		        	settingsActivity.putExtra("APP_CONFIGURATION", new AppConfigurationSimple(mAppConfiguration, this));
		        	startActivity(settingsActivity);
			        break;
		        // Closes the dialog before finishing so it is not left attached to the closing
		        // activity.
		        case android.R.id.home:
		        	mLoadingDialog.hideProgressDialog();
					finish();
			        break;
		        case MENU_MAP_ID:
		        	// The map activity gets the configuration and the current screen's points; its
		        	// result returns to onActivityResult under ACTIVITY_MAP.
		        	Intent mapActivity = new Intent(this, ABMapActivity.class);
		        	mapActivity.putExtra("APP_CONFIGURATION", new AppConfigurationSimple(mAppConfiguration, this));
		        	mapActivity.putExtra("POINTS", mToolbarOptions.mapPoints);
		        	startActivityForResult(mapActivity, ACTIVITY_MAP);
		        	break;
				// Runs localStorage.clear() in the wrapper's page and then lets the base
				// implementation see the item as well.
				case MENU_CLEAR_WEBVIEW_LOCAL_STORAGE_ID:
		        	if(isWebWrapperLoaded()){
			        	mWebViewWrapper.executeJs("localStorage.clear()");
		        	}
		        	result = super.onOptionsItemSelected(item);
			        break;
				default:
					result = super.onOptionsItemSelected(item);				
	        }
    	}
    	else{
    		result = super.onOptionsItemSelected(item);
    	}
    	return result;
    }
	
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// For the map, a clicked point with a tag is forwarded to the wrapper with the app id,
    	// while a null intent, extras or point is only logged. For the file chooser, the pending
    	// callback gets the picked Uri, or null when the result is not OK or carries no data, and
    	// is then cleared so it is answered once.
    	super.onActivityResult(requestCode, resultCode, data);
    	logMsg("onActivityResult, called");
    	if (requestCode == ACTIVITY_MAP) {
    		if(data != null){
    			Bundle extras = data.getExtras();
    			
    			if(extras != null){
	    			ABMapPoint clickedPoint = extras.getParcelable("CLICKED_POINT");
	    			
	    			if(clickedPoint != null){
	    				logMsg("onActivityResult,ACT_RESULT_MARKER_CLICKED, clicked point tag:" + clickedPoint.getTag());
	    				if(clickedPoint.getTag() != null){
	    					mWebViewWrapper.onMapMarkerClick(mAppConfiguration.getAppId(), clickedPoint.getTag());
	    				}
	    			}
	    			else{
	    				logMsg("onActivityResult,ACT_RESULT_MARKER_CLICKED, clicked point is null");
	    			}    		    	
    			}
    			else{
    				logMsg("onActivityResult,ACT_RESULT_MARKER_CLICKED, intent extras are null");
    			}
    		}
    	}
    	else if(requestCode == WEBVIEW_FILECHOOSER_RESULTCODE){
    		if(mWebViewFilePickerUploadMessage != null){
    			Uri result = null;
    			if(data != null && resultCode == RESULT_OK){
    				result = data.getData();
    			}
    			mWebViewFilePickerUploadMessage.onReceiveValue(result);
    			mWebViewFilePickerUploadMessage = null;
    		}
    	}
    }
    /**
     * Replaces any earlier pending callback; onActivityResult answers whichever one is stored.
     */
    public void setWebViewFilePickerUploadMsg(ValueCallback<Uri> msg){
    	mWebViewFilePickerUploadMessage = msg;
    }
    /**
     * Subclasses can return their own settings screen; the menu handler starts it with the
     * configuration extra.
     */
    protected Class getSettingsActivityClass() {
    	return SettingsActivity.class;
	}

	/**
	 * Passes the id as its decimal string, e.g. 12 becomes "12".
	 */
	protected void gotoTopScreen(int screenId) {		
    	mWebViewWrapper.gotoTopScreen("" + screenId);
    }
	/**
	 * Reached through MSG_GOTO_TOP_SCREEN, which the menu helper posts when an item is picked.
	 */
	private void gotoTopScreen(ScreenDetails screenDetails) {		
    	logMsg("gotoScreen. going to screen id: " + screenDetails.screenId);
    	mWebViewWrapper.gotoTopScreen(screenDetails.screenId);
    }
    /**
     * Returns true when url ends in the given extension; the wrapper then steps back one page if
     * openInBralaVikBrowser is set, and the file goes to the helper with the current listing's
     * cache age.
     */
    private boolean handleExternalUrlFile(String url, boolean openInBralaVikBrowser, String extension, String mimeType){
    	boolean handled = false;
    	// The URL is matched at its end only, dot and extension, without regard to case. A null URL
    	// is never handled here.
    	if(url != null && url.toLowerCase(Locale.US).endsWith("." + extension)){
    		handled = true;
    		if(openInBralaVikBrowser && mWebViewWrapper.canGoBack()){
    			mWebViewWrapper.goBack();
    		}
    		mBralaVikHelper.showExternalFile(url, extension, mimeType, mCurrentListingCacheExpirationAge);
    	}
    	return handled;
    }
    /**
     * When openInBralaVikBrowser is true, the file cases step the wrapper back one page first, and
     * the system browser case goes back or, when that fails away from the first screen, jumps to
     * the first screen.
     */
    private void gotoExternalUrl(String url, boolean openInBralaVikBrowser, boolean newBrowser){
    	// Extensions are tried in a fixed order: pdf first, then office files, each with its dot.
    	// Any URL that no file handler takes either goes to the system browser when newBrowser is
    	// set, or to the external web view.
    	boolean handled = false;
    	// For example a URL ending in Report.PDF lowercases to a .pdf ending and goes to showPdf.
    	if(url != null && url.toLowerCase(Locale.US).endsWith(".pdf")){
    		if(openInBralaVikBrowser && mWebViewWrapper.canGoBack()){
    			mWebViewWrapper.goBack();
    		}
    		mBralaVikHelper.showPdf(url, mCurrentListingCacheExpirationAge);
	    	handled = true;
    	}
    	if(!handled){
    		handled = handleExternalUrlFile(url, openInBralaVikBrowser, "ppt", "application/vnd.ms-powerpoint");
    	}
    	if(!handled){
    		handled = handleExternalUrlFile(url, openInBralaVikBrowser, "pps", "application/vnd.ms-powerpoint");
    	}
    	if(!handled){
    		handled = handleExternalUrlFile(url, openInBralaVikBrowser, "xls", "application/vnd.ms-excel");
    	}
    	if(!handled){
    		handled = handleExternalUrlFile(url, openInBralaVikBrowser, "xlt", "application/vnd.ms-excel");
    	}
    	if(!handled){
    		handled = handleExternalUrlFile(url, openInBralaVikBrowser, "doc", "application/msword");
    	}
    	if(!handled){
    		handled = handleExternalUrlFile(url, openInBralaVikBrowser, "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    	}
    	if(!handled){
    		if(newBrowser){
    			if(openInBralaVikBrowser){
	    			// goBack(true) returning false means the wrapper took no back step, so the
	    			// first screen is shown instead unless it already is.
	    			if(!mWebViewWrapper.goBack(true) && !isFirstTabShown()){
	    				gotoFirstScreen();
	    			}
    			}
    			handled = true;
    			Intent i = new Intent(Intent.ACTION_VIEW);
    			i.setData(Uri.parse(url));
    			startActivity(i);
    		}
    	}
    	if(!handled){
	    	// Created and attached to its placeholder only once; later URLs reuse the same view.
	    	if(mWebViewExternal == null){
				mWebViewExternal = new WebViewExternal(this, mLoadingDialog, mUiHandler, mAppConfiguration, mBralaVikHelper);
		        mWebViewExternal.initUI((ViewGroup) findViewById(R.id.webViewPlaceholderExternal));
	    	}
	        mWebViewExternal.loadUrl(url);
	        // Shows the external placeholder and attaches the top toolbar to the external view.
	        setWebWrapperMode(WebWrapperMode.EXTERNAL);        
    	}
    }
    private void html5RegisterBackCallback(boolean register){
    	mHtml5BackCallbackRegistered = register;
    }
    /**
     * Only the wrapper has the internal iframe, so nothing happens in other modes.
     */
    private void resizeIframe(){
    	if(mWebWrapperMode == WebWrapperMode.WRAPPER && mWebViewWrapper != null){
    		mWebViewWrapper.resizeInternalIframe();
    	}
    }
    /**
     * Applies the key and value to whichever web view is shown; the option is ignored in NONE or
     * FAILED mode.
     */
    protected void html5SetWebViewOption(ABKeyValue keyValue){
    	if(mWebWrapperMode == WebWrapperMode.WRAPPER){
    		if(mWebViewWrapper != null){
    			mWebViewWrapper.setWebViewOption(keyValue.key, keyValue.value);
    		}
    	}
    	else if(mWebWrapperMode == WebWrapperMode.EXTERNAL){
    		if(mWebViewExternal != null){
    			mWebViewExternal.setWebViewOption(keyValue.key, keyValue.value);
    		}
    	}
    }
    /**
     * Every page start clears the HTML5 back registration. Before the first render it also marks
     * the start page STARTED and reopens the progress dialog while the activity is active.
     */
    private void onPageLoadStarted(String url){
    	logMsg("onPageLoadStarted");
    	mHtml5BackCallbackRegistered = false;
    	if(mWebWrapperStatus != WebWrapperStatus.FINISHED){
    		mWebWrapperStatus = WebWrapperStatus.STARTED;
    		if(isActive()){
    			mLoadingDialog.showProgressDialogWithProgress();
    		}
    	}	
    }
    
    /**
     * Progress moves the dialog only during the start-page load, offset from the 20 set in
     * onPostExecute, so a reported 50 shows as 70.
     */
    private void onPageLoadProgressChange(int progress){
    	if(mWebWrapperStatus == WebWrapperStatus.STARTED){
    		mLoadingDialog.updateProgressDialog(20 + progress);
    	}
	}
    /**
     * Each page finish before the first render schedules a check 40 seconds later; several
     * finishes schedule several checks, and each does nothing once the status has left STARTED.
     */
    private void onPageLoadFinished(String url){
    	logMsg("onPageLoadFinished");
    	if(mWebWrapperStatus != WebWrapperStatus.FINISHED){
    		Message msg = new Message();
			msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_CHECK_IF_LOADING_SUCCEEDED;
			mUiHandler.sendMessageDelayed(msg,CHECK_IF_LOAD_SUCCESS_TIME_SEC * 1000);	    		
    	}
    }
    /**
     * Hook for subclasses, called once per start, after the first render has set up navigation and
     * reset the fail counter.
     */
    protected void onFinishedLoading(){}
    
    /**
     * Hook for subclasses, called right after a new wrapper is built and before it is attached to
     * the placeholder.
     */
    protected void onWebViewWrapperCreated(){}
    
    /**
     * Runs for every render. The first one while STARTED completes startup: it marks FINISHED,
     * installs tags and navigation items, reveals the web view, enters wrapper mode if no mode was
     * set, clears the launch counter and calls onFinishedLoading. Later renders only close the
     * dialog and reschedule redraws.
     */
    protected void onPageRenderFinished(ArrayList<ScreenDetails> screens, ArrayList<TagDetails> tags){
    	logMsg("onPageRenderFinished");
    	// The dialog stays open while a location lookup runs, and is not touched while the
    	// activity is inactive.
    	if(!mGettingCurrentPosition && isActive()){
    		mLoadingDialog.hideProgressDialog();
    	}
		
    	if(mWebWrapperStatus == WebWrapperStatus.STARTED){
	    	mWebWrapperStatus = WebWrapperStatus.FINISHED;
	    	mTagHelper.setTags(this, tags);
	    	if(NAVIGATION_MODE == NavigationMode.ACTION_BAR_TABS){
		    	if(mTabHelper == null){
		    		mTabHelper = new TabHelper(mUiHandler);		    		
		    	}
		    	mTabHelper.setTabs(getSupportActionBar(), screens);
	    	}
	    	else if(NAVIGATION_MODE == NavigationMode.ACTION_ITEM_BTN){
	    		mMenuHelper.setItems(this, screens);
	    		invalidateOptionsMenu();
	    	}
	    	setWebViewVisibility(true);
	    	// A mode already set by an earlier screen-loaded message is kept.
	    	if(mWebWrapperMode == WebWrapperMode.NONE){
	    		setWebWrapperMode(WebWrapperMode.WRAPPER);
	    	}
	    	resetFailCount();
	    	onFinishedLoading();
    	}
    	invalidateWebViewsIfRequired();
    }
    
    /**
     * Cancels pending redraws, then, if the current screen asks for forceDelayedRedraw, posts
     * eleven invalidations at 0, 500, 1000 and so on up to 5000 ms. Each runnable checks again
     * that the start page is still loaded. Called after each render and on resume.
     */
    private void invalidateWebViewsIfRequired(){
    	if(isWebWrapperLoaded()){
    		mDelayedHandler.removeCallbacksAndMessages(null);

			if(mCurrentScreenOptions != null && mCurrentScreenOptions.forceDelayedRedraw == true){
		    	for(int i = 0; i <= 5000; i += 500){
		    		mDelayedHandler.postDelayed(new Runnable(){
		    			public void run(){
		    				if(isWebWrapperLoaded()){
		    					mWebViewWrapper.invalidateView();
		    				}
				    	}
			    	},i);
		    	}
	    	}
    	}	
    }
    
    /**
     * During startup an error fails the whole start. After a successful start it only swaps to the
     * failure panel. Before any load started, only the dialog is closed.
     * MSG_WEB_VIEW_EXTERNAL_ERROR also ends up here.
     */
    private void onPageLoadError(String url){
    	logMsg("onPageLoadError, url:" + url);
    	mLoadingDialog.hideProgressDialog();
    	if(mWebWrapperStatus == WebWrapperStatus.STARTED){
	    	mWebWrapperStatus = WebWrapperStatus.FAILED;
	    	onWebViewLoadFailed();
    	}
    	else if(isWebWrapperLoaded()){
    		setWebWrapperMode(WebWrapperMode.FAILED);
    	}
    }
    
    /**
     * Alerts from the page appear as long toasts, only once the start page has rendered.
     */
    private void onPageJsAlert(String message){
    	if(isWebWrapperLoaded()){
    		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    	}
    }
    /**
     * Shows the plain dialog for screen changes after startup, and only while the activity is
     * active.
     */
    private void onStartLoadingScreen(){
    	if(isWebWrapperLoaded() && isActive()){
    		mLoadingDialog.showProgressDialog();
    	}    	
    }
    
    /**
     * Turns a content screen's options into toolbar options. A bralavik class that the helper
     * handles takes over and the wrapper steps back; otherwise an external URL replaces the
     * content, with back set to leave the external view and step back in the wrapper. Sharing,
     * tagging, map, buttons, audio, ads and title are applied whichever branch ran, then
     * onScreenLoaded installs the result.
     */
    private void onContentScreenLoaded(ContentScreenOptions contentScreenOptions){
    	// Wrapper mode is set first, so gotoExternalUrl can still switch to EXTERNAL below.
    	setWebWrapperMode(WebWrapperMode.WRAPPER);
    	
    	ToolbarOptions toolbarOptions = new ToolbarOptions();
    	toolbarOptions.topToolbarMode = contentScreenOptions.browserToolbarMode;
    	toolbarOptions.enableZoom = contentScreenOptions.enableZoom;
    	
    	if(!Utils.isEmpty(contentScreenOptions.bralavikClass) && mBralaVikHelper.handleCustomUrl(contentScreenOptions.bralavikClass)){
    		if(!mWebViewWrapper.goBack(true) && !isFirstTabShown()){
				gotoFirstScreen();
			}
    	}    	
    	//In case there is an external URL, we want to open that URL instead of displaying the content, even if there is content
    	else if(contentScreenOptions.showExternalUrl()){
    		mExternalWebViewBackMode = ExternalWebViewBackMode.HIDE_EXTERNAL_VIEW_AND_GOBACK_IN_WEBVIEW;
    		gotoExternalUrl(contentScreenOptions.externalUrlToShowInsteadOfContent, true, contentScreenOptions.openInExternalBrowser);			
    	}
    	
		if(contentScreenOptions.enableSharing){
			toolbarOptions.showShareAction = true;
			toolbarOptions.shareUrl = contentScreenOptions.shareUrl;
			toolbarOptions.shareTitle = contentScreenOptions.shareTitle;
		}
		
    	if(contentScreenOptions.enableTagging){
    		toolbarOptions.enableTagging = true;
    		toolbarOptions.availableTags = contentScreenOptions.availableTags;
    		toolbarOptions.availableTagGroups = contentScreenOptions.availableTagGroups;
    		toolbarOptions.selectedTags = contentScreenOptions.selectedTags;
    	}
    	toolbarOptions.showMapAction = contentScreenOptions.enableMap;
    	toolbarOptions.mapPoints = contentScreenOptions.mapPoints;
    	toolbarOptions.customScreenButtons = contentScreenOptions.getCustomElements(ScreenOptionsBase.CustomElementType.SCREEN_BUTTON);
    	
    	if(contentScreenOptions.startPlayingAudio){
    		mBralaVikHelper.playAudio(contentScreenOptions.isStream, Utils.getBralaVikUrl(contentScreenOptions.audioUrl, mAppConfiguration), contentScreenOptions.title);
    	}
    	showHideAds(contentScreenOptions);
    	
    	if(mAppConfiguration.showScreenTitle() && !Utils.isEmpty(contentScreenOptions.title)){
    		setCurrentTitle(contentScreenOptions.title);
    	}
    	// True only when gotoExternalUrl opened the in-app external view, which is then non-null.
    	if(mWebWrapperMode == WebWrapperMode.EXTERNAL){
    		mWebViewExternal.setWrapperHandlesBack(contentScreenOptions.wrapperHandlesBack);
    	}
    	onScreenLoaded(toolbarOptions, contentScreenOptions);
    }
    
    /**
     * Stores the listing's cache age for later external files even when the screen is then handled
     * elsewhere. HTML5 listings stay in the wrapper with the top toolbar hidden, photo grids step
     * the wrapper back and open ImageGridActivity, and other types only set the cache age.
     */
    private void onListingScreenLoaded(ListingScreenOptions listingScreenOptions){
    	mCurrentListingCacheExpirationAge = listingScreenOptions.cacheExpirationAge;
    	if(!Utils.isEmpty(listingScreenOptions.bralavikClass) && mBralaVikHelper.handleCustomUrl(listingScreenOptions.bralavikClass)){
    		if(!mWebViewWrapper.goBack(true) && !isFirstTabShown()){
				gotoFirstScreen();
			}
    	}    	
    	else if(listingScreenOptions.screenType == ListingScreenOptions.ScreenType.HTML5){
	    	ToolbarOptions toolbarOptions = new ToolbarOptions();
	    	setWebWrapperMode(WebWrapperMode.WRAPPER);
	    	toolbarOptions.showMapAction = listingScreenOptions.enableMap;
	    	toolbarOptions.mapPoints = listingScreenOptions.mapPoints;
	    	showHideAds(listingScreenOptions);
	    	if(listingScreenOptions.enableTagging){
	    		toolbarOptions.enableTagging = true;
	    		toolbarOptions.availableTags = listingScreenOptions.availableTags;
	    		toolbarOptions.availableTagGroups = listingScreenOptions.availableTagGroups;
	    		toolbarOptions.selectedTags = listingScreenOptions.selectedTags;
	    	}
	    	
	    	if(mAppConfiguration.showScreenTitle() && !Utils.isEmpty(listingScreenOptions.title)){
	    		setCurrentTitle(listingScreenOptions.title);
	    	}
	    	toolbarOptions.topToolbarMode = ToolbarOptions.TopToolbarMode.NEVER_SHOW;
	    	toolbarOptions.customScreenButtons = listingScreenOptions.getCustomElements(ScreenOptionsBase.CustomElementType.SCREEN_BUTTON);
	    	
	    	onScreenLoaded(toolbarOptions, listingScreenOptions);
    	}
    	else if(listingScreenOptions.screenType == ListingScreenOptions.ScreenType.PHOTO_GRID){
    		mWebViewWrapper.goBack(true);
    		boolean showGridView = true;
    		boolean showSummary = false;
    		if(listingScreenOptions.customParams != null){
	    		// Defaults are grid shown and summary hidden, unless customParams holds a
	    		// photoAlbumAndroid object that overrides them.
	    		JSONObject jPhotoAlbumParams = Utils.getJsonObjectVal(listingScreenOptions.customParams, "photoAlbumAndroid");
	    		if(jPhotoAlbumParams != null){
		    		showGridView = Utils.getJsonBooleanVal(jPhotoAlbumParams, "showGridView", true);
		    		showSummary = Utils.getJsonBooleanVal(jPhotoAlbumParams, "showSummary", false);
	    		}
    		}
    		Intent intent = new Intent(this, ImageGridActivity.class);
    		intent.putExtra("APP_CONFIGURATION", new AppConfigurationSimple(mAppConfiguration, this));
    		intent.putExtra("TITLE", listingScreenOptions.title);
    		intent.putExtra("IMAGES", listingScreenOptions.photos);
    		intent.putExtra("SHOW_GRID_VIEW", showGridView);
    		intent.putExtra("SHOW_SUMMARY", showSummary);
    		// Custom params go as JSON text, or null when absent.
    		intent.putExtra("CUSTOM_PARAMS", listingScreenOptions.customParams != null ? listingScreenOptions.customParams.toString() : null);
    		intent.putExtra("SCREEN_ID", listingScreenOptions.screenId);
    		startActivity(intent);    		  		
    	}
    }
    
    /**
     * The casts match onCreate, which builds AdsCustom exactly when the ad type is CUSTOM and
     * AdsAdmob otherwise.
     */
    protected void showHideAds(ScreenOptionsBase screenOptions){
    	if(screenOptions.enableAds){
    		if(mAppConfiguration.getAdType() == AppConfigurationBase.AdType.CUSTOM){
            	((AdsCustom)mAds).showAds(screenOptions);
            }
    		else{
    			((AdsAdmob)mAds).showAds(screenOptions.admobCode);
    		}
    	}
    	else{
    		mAds.hideAds();
    	}

    }
    
    /**
     * The single place where a screen change installs toolbar options: it rebuilds the menu, sets
     * the top toolbar mode, updates custom buttons and sets up the visible web view. screenOptions
     * may be null, as for link overrides, which stops forced redraws.
     */
    protected void onScreenLoaded(ToolbarOptions toolbarOptions, ScreenOptionsBase screenOptions){
    	logMsg("onScreenLoaded called");
    	setToolbarOptions(toolbarOptions);
    	mTopToolbar.setMode(toolbarOptions.topToolbarMode);
    	mTopToolbar.updateVisibility();
    	
    	mCustomScreenButtons.setScreenButtons(toolbarOptions.customScreenButtons);
    	if(mWebWrapperMode == WebWrapperMode.WRAPPER){
			if(mWebViewWrapper != null){
	        	mWebViewWrapper.initDisplay();
	        	mWebViewWrapper.enableZoom(toolbarOptions.enableZoom);
			}
    	}
    	else if(mWebWrapperMode == WebWrapperMode.EXTERNAL){
    		if(mWebViewExternal != null){
    			mWebViewExternal.enableZoom(toolbarOptions.enableZoom);
    		}
    	}
    	mCurrentScreenOptions = screenOptions;
    }
    /**
     * Returns null in NONE and FAILED modes, where no web view is shown.
     */
    protected WebViewBase getCurrentWebView(){
    	WebViewBase webView = null;
    	if(mWebWrapperMode == WebWrapperMode.WRAPPER){
    		webView = mWebViewWrapper;
    	}
    	else if(mWebWrapperMode == WebWrapperMode.EXTERNAL){
    		webView = mWebViewExternal;
    	}
    	return webView;
    }
    protected WebViewWrapper getWebViewWrapper(){
    	return mWebViewWrapper;
    }
    /**
     * Marks the lookup so onPageRenderFinished keeps this dialog open until the lookup ends.
     */
    private void onGetCurrentPositionStart(){
    	logMsg("onGetCurrentPositionStart()");
    	mGettingCurrentPosition = true;
    	mLoadingDialog.showProgressDialog(getResources().getString(R.string.gettingCurrentLocation));
    }
    
    /**
     * On success the dialog stays open; onPageRenderFinished closes it once
     * mGettingCurrentPosition is false.
     */
    private void onGetCurrentPositionFinish(boolean success){
    	mGettingCurrentPosition = false;
    	logMsg("onGetCurrentPositionFinish() success: " + success);

    	if(!success){
	    	mLoadingDialog.hideProgressDialog();
	    	Utils.showError(this, getResources().getString(R.string.unableToRetrieveLocation));
    	}    	
    }
    protected LoadingDialog getCurrentLoadingDialog(){
    	return mLoadingDialog;
    }
    
    //---------------------------------------WEB VIEW FULL SCREEN/CUSTOM WRAPPER
    public void showCustomWrapper(View view, int new_orientation){
    	logMsg("MSG_SHOW_CUSTOM_WRAPPER.1");
    	// Saves the requested orientation for the hide path, as in the MSG_SHOW_CUSTOM_WRAPPER
    	// case, then applies the new one only when rotation is allowed.
    	mOriginalOrientation = mCurrentActivity.getRequestedOrientation();
    	if(mAppConfiguration.allowRotate()){
			mCurrentActivity.setRequestedOrientation(new_orientation);
		}						
		showViewAsFullscreen(view);	
    }
    /**
     * Does nothing until appendCustomView has stored a view; mCustomView is not cleared here.
     */
    protected void removeCustomView(){
    	if(mCustomView != null){
    		ViewGroup webViewPlaceHolder = (ViewGroup) findViewById(R.id.webViewPlaceholderOuter);
        	webViewPlaceHolder.invalidate();
    		webViewPlaceHolder.removeView(mCustomView);
    	}
    	
    }
    protected void showCustomView(){
    	if(mCustomView != null){
    		mCustomView.setVisibility(View.VISIBLE);
    	}
    }
    protected void hideCustomView(){
    	if(mCustomView != null){
    		mCustomView.setVisibility(View.GONE);
    	}
    }
    /**
     * Uses setBackgroundDrawable below Jelly Bean, where setBackground is not available; a null
     * background leaves the current one in place.
     */
    @SuppressLint("NewApi")
	protected void setOuterLayoutBackground(Drawable background){
    	if(background != null){    		
	    	View outerLayout = findViewById(R.id.outerLayout);
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	    		outerLayout.setBackgroundDrawable(background);
	        }
	        else{
	        	outerLayout.setBackground(background);
	        }
    	}
    }
    /**
     * Shrinks the placeholder to 10 pixels high and restores full size 100 ms later, forcing the
     * placeholder through two layout passes.
     */
    protected void hideAndShowWebViewPlaceHolder(){
    	final ViewGroup webViewPlaceHolder = (ViewGroup) findViewById(R.id.webViewPlaceholderOuter);
    	webViewPlaceHolder.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 10));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
        	public void run(){
        		webViewPlaceHolder.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        	}
        }, 100);
    }
    /**
     * Adds the view to the outer placeholder at full size, records it as mCustomView and starts it
     * hidden until showCustomView; it always returns true.
     */
    protected boolean appendCustomView(View view){
    	boolean success = true;
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    	lp.gravity = Gravity.TOP;
    	ViewGroup webViewPlaceHolder = (ViewGroup) findViewById(R.id.webViewPlaceholderOuter);
		webViewPlaceHolder.addView(view, lp);
		mCustomView = view;
		hideCustomView();
		return success;
    }
    
    /**
     * Decides per URL whether the wrapper's web view loads it. Before the start page has rendered
     * nothing is intercepted. After that, an androidextlink: prefix is stripped, the helper may
     * handle the URL as a custom one, and any other URL opens through gotoExternalUrl with back
     * set to hide the external view.
     */
    private WebViewWrapper.OverrideUrlLoadingListener getOverrideUrlLoadingListener(){
    	return new WebViewWrapper.OverrideUrlLoadingListener() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
				boolean result = true;
				boolean loadExternalUrl = true;
				String url = urlNewString;
				logMsg("shouldOverrideUrlLoading");
				if(mWebWrapperStatus == WebWrapperStatus.FINISHED){
					// The prefix is matched case-insensitively at index 0, e.g. ANDROIDEXTLINK:x
					// leaves x once the prefix length is cut off.
					if(url.toLowerCase(Locale.US).indexOf("androidextlink:") == 0){
						logMsg("External link detected");
						url = url.substring("androidextlink:".length());
					}
					if(mBralaVikHelper.handleCustomUrl(url, mAppConfiguration, mLoadingDialog)){
						loadExternalUrl = false;
						result = false;
					}
					if(loadExternalUrl){
						mExternalWebViewBackMode = ExternalWebViewBackMode.HIDE_EXTERNAL_VIEW;
						gotoExternalUrl(url, false, false);
						result = false;
						// Reapplies the current toolbar options to the newly shown view, passing
						// null screen options.
						onScreenLoaded(mToolbarOptions, null);
					}				
				}		
				// Before the first render result stays true, so false is returned; after it result
				// is always false, so true is returned, which in the shouldOverrideUrlLoading
				// convention means the URL was taken over.
				return !result;
			}
		};
    }
    
    //---------------------------------------/WEB VIEW FULL SCREEN/CUSTOM WRAPPER
    @Override
    public void onStop()
    {
       // Stops the audio player's activity handling, closes the dialog and cancels pending
       // redraws; onResume schedules them again.
       super.onStop();
       if(mAudioPlayer != null){
    	   mAudioPlayer.onActivityStop();
       }

       if(mLoadingDialog != null){
    	   mLoadingDialog.hideProgressDialog();
       }
       mDelayedHandler.removeCallbacksAndMessages(null);
    }
    
    @Override
	protected void onResume() {
		// Resumes audio, reschedules forced redraws for the current screen and resumes ads.
		super.onResume();
		logMsg("OnResume called");
		mAudioPlayer.onActivityResume();
		invalidateWebViewsIfRequired();
		mAds.onResume();
	}
    
	@Override
	protected void onPause() {
		mAds.onPause();
		super.onPause();
	}

    /**
     * Fetches the start page off the main thread, then on the main thread builds a new
     * WebViewWrapper from the returned HTML and attaches it to the internal placeholder; that
     * wrapper's page events then drive the status field.
     */
    private class LoadStartPageTask extends AsyncTask<String, Integer, BralaVikHelper.StartPageAppResult> {
    	private boolean mPerformFullReload = false;
    	public LoadStartPageTask(boolean performFullReload){
    		mPerformFullReload = performFullReload;
    	}
        protected BralaVikHelper.StartPageAppResult doInBackground(String... urls) {
        	// Only the first URL passed to execute is used.
        	logMsg("Starting loading:" + urls[0]);
            mLoadingDialog.updateProgressDialog(12);           
            return mBralaVikHelper.getStartPage(urls[0], mPerformFullReload);
        }
        @Override
		protected void onCancelled(BralaVikHelper.StartPageAppResult result){
        	logMsg("LoadStartPageTask: onCancelled");
			mLoadingDialog.hideProgressDialog();
        }
        protected void onPostExecute(BralaVikHelper.StartPageAppResult result) {
            // A null or invalid result counts as a failed start and shows the failure panel.
            if(result == null || !result.isValid()){
            	logError("LoadStartPageTask: onPostExecute. Failed, unable to get start HTML");
            	onWebViewLoadFailed();
            }
            else{
            	logMsg("LoadStartPageTask: onPostExecute finished successfully");
            	mLoadingDialog.updateProgressDialog(20);
            	// A changed app version clears the cached tag and menu data so they are built
            	// again from the new version.
            	if(result.versionChanged){
            		logMsg("onPostExecute, version changed, going to clear tag cache files");
            		mTagHelper.clearCachedData(mCurrentActivity);
            		mMenuHelper.clearCachedData(mCurrentActivity);
            	}
            	// After a full reload the new wrapper replaces the old one, whose WebView leaves the placeholder
            	if(mWebViewWrapper != null){
            		mWebViewWrapper.detachFromPlaceholder((ViewGroup) findViewById(R.id.webViewPlaceholderInternal));
            	}
            	// The full-reload flag goes to the wrapper as well as to getStartPage.
            	mWebViewWrapper = new WebViewWrapper(mCurrentActivity, mBralaVikHelper, mLoadingDialog, mAppConfiguration, result.startPageHtml, mUiHandler, result.appVersion.serverJsonResponse, getOverrideUrlLoadingListener(), mPerformFullReload);
            	// Subclasses see the new wrapper before it is attached to the placeholder.
            	onWebViewWrapperCreated();
                mWebViewWrapper.initUI((ViewGroup) findViewById(R.id.webViewPlaceholderInternal));       
            }
        }
    }
	
	/**
	 * Tag used for this class's log output.
	 */
	@Override
	protected String getLogTag() {
		return "AppActivityBase";
	}
	/**
	 * Returns the fixed class constant, independent of the configuration's logging flag.
	 */
	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}
}
