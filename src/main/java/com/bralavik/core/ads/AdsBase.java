/*
 * Holds what every ad provider here needs, all fixed by the constructor: the activity, the ID of
 * the placeholder view the ad is added to, whether requests run in live mode, and the app
 * configuration. Subclasses supply showing, hiding and the lifecycle hooks.
 */
package com.bralavik.core.ads;

import android.app.Activity;
import android.graphics.Color;

import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.AppConfigurationBase;

public abstract class AdsBase extends ABBase
{
	/**
	 * Defaults to opaque black; AdsCustom paints it behind its ad image.
	 */
	private int mBackgroundColor = Color.BLACK;
	private Activity mActivity;
	private int mAdPlaceHolderResourceId;
	private boolean mInLiveMode;
	private AppConfigurationBase mAppConfig;
	
	public AdsBase(Activity activity, int adPlaceHolderResourceId, boolean inLiveMode, AppConfigurationBase appConfig)
	{
		mActivity = activity;
		mAdPlaceHolderResourceId = adPlaceHolderResourceId;
		mInLiveMode = inLiveMode;
		mAppConfig = appConfig;
	}
	
	public abstract boolean isVisible();
	public abstract void initUi();
	public abstract void hideAds();
	
	public abstract void onDestroy();
	public abstract void onPause();
	public abstract void onResume();
	
	protected int getBackgroundColor() 
	{
		return mBackgroundColor;
	}
	
	public void setBackgroundColor(int backgroundColor) 
	{
		this.mBackgroundColor = backgroundColor;
	}
	
	protected boolean inLiveMode()
	{
		return mInLiveMode;
	}
	
	protected Activity getActivity()
	{
		return mActivity; 
	}
	
	protected AppConfigurationBase getAppConfig()
	{
		return mAppConfig;
	}
	
	protected int getPlaceHolderResourceId()
	{
		return mAdPlaceHolderResourceId;
	}
}
