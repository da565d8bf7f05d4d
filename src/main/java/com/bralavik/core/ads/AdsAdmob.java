/*
 * Shows a banner ad inside a placeholder view of the activity, using the Google Mobile Ads AdView.
 * showAds stores the ad unit code and sets the showing flag, then initUi builds the view and its
 * request. The view and request are built once; later calls only move that same view into the
 * placeholder, and hideAds just hides it. The activity's pause, resume and destroy calls are
 * passed on to the view.
 */
package com.bralavik.core.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdsAdmob extends AdsBase
{
	private static final boolean DEBUG_LOGGING_ENABLED = false;
	private static final boolean FORCE_HIDE_ADS = false;

	private AdView mAdView;	
	private String mAdmobCode = "";
	private String [] mAdmobTestDevices = { "36ED86C691793C8240968410DB4E359D", "5703E6AA35AE3E64EA3A733EF0FAA611", "950E174DE1CF28E38D1E54D48D14EB76"};
	
	/**
	 * Set by showAds and cleared by hideAds; initUi does nothing while it is false.
	 */
	private boolean mAdsShowing = false;
	/**
	 * Once true, the view and its unit code are fixed, so a later showAds with another code still
	 * shows the first unit.
	 */
	private boolean mInitialized = false;
	
	public AdsAdmob(Activity activity, int adPlaceHolderResourceId, boolean inLiveMode, AppConfigurationBase appConfig)
	{
		super(activity, adPlaceHolderResourceId, inLiveMode, appConfig);
	}
	
	@Override
	public boolean isVisible()
	{
		return mAdsShowing;
	}
	
	public void showAds(String admobCode)
	{
		if (!Utils.isEmpty(admobCode))
		{
			// The flag must be set before initUi, which returns early otherwise; an empty code
			// leaves everything unchanged.
			mAdsShowing = true;
			mAdmobCode = admobCode;
			initUi();
			mAdView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void hideAds()
	{
		mAdsShowing = false;
		
		if (mAdView != null)
		{
			mAdView.setVisibility(View.GONE);
		}
	}

	@Override
	public void initUi()
	{
		if (!mAdsShowing)
		{
			return;
		}
		
		// init
		ViewGroup layout = (ViewGroup) getActivity().findViewById(getPlaceHolderResourceId());
		
		if (!mInitialized)
		{	
			
			AdRequest adRequest;
			// Outside live mode, the emulator and every listed device ID are registered as test
			// devices.
			if (!inLiveMode())
			{
				// test mode
				com.google.android.gms.ads.AdRequest.Builder reqBuilder = new AdRequest.Builder();
				reqBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
				
				for (int i = 0; i < mAdmobTestDevices.length; i++)
				{
					reqBuilder.addTestDevice(mAdmobTestDevices[i]);
				}
				
				adRequest = reqBuilder.build();
			}
			else
			{
				// live
				adRequest = new AdRequest.Builder().build();
			}

			// The view is created only once, but the placeholder is looked up again on every call,
			// so a later call attaches the view to whatever layout is now on screen.
			mAdView = new AdView(getActivity());
			
			mAdView.setAdUnitId(mAdmobCode);
			mAdView.setAdSize(AdSize.BANNER);
			mAdView.setAdListener(getAdListener());
			
			// add to UI
			layout.addView(mAdView);
			mAdView.loadAd(adRequest);
			
			// mark as initialized
			mInitialized = true;
		}
		else
		{
			// already initialized, just making it visible in UI
			
			// remove from existing parent
			if (mAdView.getParent() != null)
			{
				((ViewGroup) mAdView.getParent()).removeView(mAdView);
			}
			
			// add to UI
			layout.addView(mAdView);
		}
	}
	
	/**
	 * Only the loaded event does anything of its own, writing a debug log line; every other
	 * callback defers to the base listener.
	 */
	private AdListener getAdListener()
	{
		return new AdListener()
		{
			@Override
			public void onAdClosed() 
			{
				super.onAdClosed();
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) 
			{
				super.onAdFailedToLoad(errorCode);
			}
			
			@Override
			public void onAdLeftApplication() 
			{
				super.onAdLeftApplication();
			}

			@Override
			public void onAdOpened() 
			{
				super.onAdOpened();
			}

			@Override
			public void onAdLoaded()
			{
				logMsg("ad loaded");
				super.onAdLoaded();
			}
		};
	}
	
	@Override
	protected String getLogTag()
	{
		return "Ads";
	}
	
	@Override
	protected boolean isLoggingEnabled()
	{
		return DEBUG_LOGGING_ENABLED;
	}

	@Override
	public void onDestroy()
	{
		if (mAdView != null)
		{
			mAdView.destroy();
		}
	}

	@Override
	public void onPause()
	{
		if (mAdView != null)
		{
			mAdView.pause();
		}
	}

	@Override
	public void onResume()
	{
		if (mAdView != null)
		{
			mAdView.resume();
		}
	}
}
