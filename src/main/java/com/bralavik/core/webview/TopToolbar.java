/*
 * Drives a toolbar above a web view with back, forward, stop, refresh and two text-size buttons.
 * The expected order is to construct it, call initUi once the activity layout contains the
 * toolbar, call attachToWebView to choose the target, then call updateVisibility to apply the
 * mode. It is shown for ALWAYS_SHOW, or for SHOW_IF_HISTORY while the web view can go back, and is
 * hidden otherwise. Click handlers act on whichever web view is attached at click time, and a
 * text-size change posts a resize message to the UI handler.
 */
package com.bralavik.core.webview;

import android.app.Activity;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.bralavik.core.AppActivityBase;
import com.bralavik.core.R;
import com.bralavik.core.activityHelper.ABDrawables;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.ToolbarOptions;

public class TopToolbar extends ABBase{
	private WebView mWebView = null;
	private View mToolbarView = null;
	/**
	 * Mirrors the last effective show or hide; it stays false while mToolbarView is null.
	 */
	private boolean mVisible = false;
	/**
	 * The NEVER_SHOW default keeps the toolbar hidden until setMode and updateVisibility run.
	 */
	private ToolbarOptions.TopToolbarMode mMode = ToolbarOptions.TopToolbarMode.NEVER_SHOW;
	private boolean mShowNavigationButtons = false;
	private Activity mActivity = null;
	private AppConfigurationBase mAppConfiguration;
	private AppActivityBase.BralaVikWrapperHandler mUiHandler;
	private ABDrawables mABDrawables;
	
	public TopToolbar(Activity activityContext, AppConfigurationBase appConfiguration, AppActivityBase.BralaVikWrapperHandler uiHandler, ABDrawables abDrawables){
		this.mActivity = activityContext;
		this.mAppConfiguration = appConfiguration;
		this.mUiHandler = uiHandler;
		this.mABDrawables = abDrawables;
		// mToolbarView is still null here, so this call only logs; real hiding waits for
		// updateVisibility after initUi.
		hide();
	}
	
	public void setMode(ToolbarOptions.TopToolbarMode newMode){
		logMsg("setMode, mode=" + newMode);
		// Visibility is not changed here; updateVisibility must run to apply the new mode.
		mMode = newMode;
	}
	
	public boolean isShown() {
		return (mToolbarView != null && mVisible);
	}
	
	private void show(){
		if (mToolbarView != null){
			mToolbarView.setVisibility(View.VISIBLE);
			mVisible = true;
			// Button state is refreshed after mVisible is set, because updateButtonsState does
			// nothing while it is false.
			updateButtonsState(mWebView);
		}else
			logMsg("show(), mToolbarView is null, cannot be shown");
	}
	
	public void updateVisibility(){
		logMsg("show called");
		// The mode and canGoBack are read only here, so SHOW_IF_HISTORY follows navigation only
		// when this is called again after it.
		if (toolbarCanBeShown()){
			show();
		}else{
			hide();
		}
	}
	
	private boolean toolbarCanBeShown() {
		// Stays false if either view is missing or the mode is anything other than the two
		// checked, e.g. NEVER_SHOW.
		boolean canBeShown = false;
		if (mToolbarView != null && mWebView != null){
			if (mMode == ToolbarOptions.TopToolbarMode.ALWAYS_SHOW){
				canBeShown = true;
			}else if (mMode == ToolbarOptions.TopToolbarMode.SHOW_IF_HISTORY && mWebView != null && mWebView.canGoBack()){
				canBeShown = true;
			}	
		}
		return canBeShown;
	}
	public void hide(){
		logMsg("hide called");
		if (mToolbarView != null){
			mToolbarView.setVisibility(View.GONE);
			mVisible = false;
		}else{
			logMsg("hide(), mToolbarView is null, cannot hide it");
		}
	}
	
	public void updateButtonsState(){
		updateButtonsState(mWebView);
	}
	
	/**
	 * State is only updated while this view is visible and attached to the given web view.
	 */
	public void updateButtonsState(WebView requestWebView) {
		// The identity check means calls carrying a web view that is no longer attached leave the
		// buttons untouched.
		if (mVisible && isAttachedToWebView(requestWebView)){
			ImageButton btnBack = (ImageButton) mActivity.findViewById(R.id.topToolbarBack);
			ImageButton btnForward = (ImageButton) mActivity.findViewById(R.id.topToolbarForward);
			ImageButton btnCancel = (ImageButton) mActivity.findViewById(R.id.topToolbarCancel);
			ImageButton btnRefresh = (ImageButton) mActivity.findViewById(R.id.topToolbarRefresh);
			if (mShowNavigationButtons){ 
				btnBack.setVisibility(View.VISIBLE);
				btnForward.setVisibility(View.VISIBLE);
				btnBack.setEnabled(requestWebView.canGoBack());
				btnForward.setEnabled(requestWebView.canGoForward());
				// Progress below 100 counts as loading: stop is shown and refresh hidden. At
				// exactly 100 this is reversed.
				if (requestWebView.getProgress() != 100) {
					btnCancel.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.GONE);
				} else {
					btnCancel.setVisibility(View.GONE);
					btnRefresh.setVisibility(View.VISIBLE);
				}
			} else {
				btnBack.setVisibility(View.GONE);
				btnForward.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				btnRefresh.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Only records the target and button preference; visibility and button state wait for
	 * updateVisibility or updateButtonsState.
	 */
	public void attachToWebView(WebView webView, boolean showNavigationBackForwardButtons){
		mWebView = webView;
		mShowNavigationButtons = showNavigationBackForwardButtons;
	}
	
	public void dettachFromWebView(WebView webView){
		// Detaches only if the given view is the attached one, so tearing down an older web view
		// cannot detach a newer one.
		if (mWebView != null && mWebView == webView)
			dettachFromWebView();
	}
	
	public void dettachFromWebView(){
		mWebView = null;
	}
	
	private boolean isAttachedToWebView(WebView requestWebView){
		boolean isAttached = false;
		if (mToolbarView != null && mWebView != null && mWebView == requestWebView){
			isAttached = true;
		}
		return isAttached;
	}
	
	public void initUi(){
		// Requires the activity content to already include R.id.topToolbar; before this, show and
		// hide only log. Visibility is not set here.
		mToolbarView = mActivity.findViewById(R.id.topToolbar);
		mToolbarView.setBackgroundColor(mAppConfiguration.getAppTitleBgColor(mActivity));
		ImageButton btnBack = (ImageButton) mActivity.findViewById(R.id.topToolbarBack);
		ImageButton btnForward = (ImageButton) mActivity.findViewById(R.id.topToolbarForward);
		ImageButton btnCancel = (ImageButton) mActivity.findViewById(R.id.topToolbarCancel);
		ImageButton btnRefresh = (ImageButton) mActivity.findViewById(R.id.topToolbarRefresh);
		ImageButton btnFontDown = (ImageButton) mActivity.findViewById(R.id.topToolbarFontDown);
		ImageButton btnFontUp = (ImageButton) mActivity.findViewById(R.id.topToolbarFontUp);
		btnBack.setImageResource(mABDrawables.getBackButton());
		btnForward.setImageResource(mABDrawables.getForwardButton());
		btnCancel.setImageResource(mABDrawables.getStopButton());
		btnRefresh.setImageResource(mABDrawables.getRefreshButton());
		btnFontDown.setImageResource(mABDrawables.getFontDownButton());
		btnFontUp.setImageResource(mABDrawables.getFontUpButton());
		
		setClickHandlers();
	}
	
	private void setClickHandlers(){
		ImageButton btnBack = (ImageButton) mActivity.findViewById(R.id.topToolbarBack);
		View btnForward = mActivity.findViewById(R.id.topToolbarForward);
		View btnCancel = mActivity.findViewById(R.id.topToolbarCancel);
		View btnRefresh = mActivity.findViewById(R.id.topToolbarRefresh);
		View btnFontDown = mActivity.findViewById(R.id.topToolbarFontDown);
		View btnFontUp = mActivity.findViewById(R.id.topToolbarFontUp);
		
		btnBack.setOnClickListener(onBackBtnClick());
		btnForward.setOnClickListener(onForwardBtnClick());
		btnCancel.setOnClickListener(onCancelBtnClick());
		btnRefresh.setOnClickListener(onRefreshBtnClick());
		btnFontDown.setOnClickListener(onFontDownBtnClick());
		btnFontUp.setOnClickListener(onFontUpBtnClick());
	}
	
	private View.OnClickListener onBackBtnClick(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mWebView is read at click time, so after a detach the button does nothing.
				if (mWebView != null) {
					if (mWebView.canGoBack()) {
						mWebView.goBack();
					}
				}
			}
		};
	}
	
	private View.OnClickListener onForwardBtnClick(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView != null) {
					if (mWebView.canGoForward()) {
						mWebView.goForward();
					}
				}
			}
		};
	}
	
	private View.OnClickListener onCancelBtnClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView != null){
					mWebView.stopLoading();
					// Redraws at once so the stop and refresh buttons match the state after
					// stopping.
					updateButtonsState(mWebView);
				}
			}
		};
	}
	
	private View.OnClickListener onRefreshBtnClick(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView != null){
					mWebView.reload();
				}
			}
		};
	}
	
	private View.OnClickListener onFontDownBtnClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView != null){
					WebSettings.TextSize textSize = mWebView.getSettings().getTextSize();
					WebSettings.TextSize newTextSize = textSize; 
					// Steps one size down: for example, NORMAL becomes SMALLER, and SMALLEST stays
					// unchanged, so the check below skips the update.
					switch(textSize){
						case LARGEST:
							newTextSize = WebSettings.TextSize.LARGER; break;
						case LARGER:
							newTextSize = WebSettings.TextSize.NORMAL; break;
						case NORMAL:
							newTextSize = WebSettings.TextSize.SMALLER; break;
						case SMALLER:
							newTextSize = WebSettings.TextSize.SMALLEST; break;
						case SMALLEST:
							break;
					}
					// The setting and the resize message happen only when the size actually moved;
					// a new Message is built for each send.
					if (textSize != newTextSize){
						mWebView.getSettings().setTextSize(newTextSize);
						Message msg = new Message();
						// text size changed message for the ui handler
						msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_HTML_RESIZE_IFRAME;
						mUiHandler.sendMessage(msg);
					}
				}
			}
		};
	}
	
	private View.OnClickListener onFontUpBtnClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logMsg("onFontUpBtnClick");
				if (mWebView != null){
					logMsg("mWebView is not null");
					WebSettings.TextSize textSize = mWebView.getSettings().getTextSize();
					WebSettings.TextSize newTextSize = textSize; 
					// The mirror of the font-down ladder: for example, NORMAL becomes LARGER, and
					// LARGEST stays unchanged.
					switch(textSize){
						case LARGER:
							newTextSize = WebSettings.TextSize.LARGEST; break;
						case NORMAL:
							newTextSize = WebSettings.TextSize.LARGER; break;
						case SMALLER:
							newTextSize = WebSettings.TextSize.NORMAL; break;
						case SMALLEST:
							newTextSize = WebSettings.TextSize.SMALLER; break;
						case LARGEST:
							break;
					}
					if (textSize != newTextSize){
						logMsg("onFontUpBtnClick, going to change textsize:" + newTextSize);
						mWebView.getSettings().setTextSize(newTextSize);
						Message msg = new Message();
						// text size changed message for the ui handler
						msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_HTML_RESIZE_IFRAME;
						mUiHandler.sendMessage(msg);
					}
				}
			}
		};
	}
	
	/**
	 * A compile-time false here silences logMsg output for this class.
	 */
	final private static boolean DEBUG_LOGGING_ENABLED = false;
	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}
	protected String getLogTag() {
		return "TopToolbar";
	}
}
