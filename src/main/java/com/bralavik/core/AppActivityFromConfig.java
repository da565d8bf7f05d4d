/*
 * Activity whose AppConfigurationSimple arrives as a parcelable in the launching intent's extras,
 * along with a disk-cache flag. onCreate reads both before the base onCreate runs, so the
 * configuration is ready for getAppConfiguration and the base callbacks. The splash image comes
 * either from the bundled disk cache under the name splash.img or from the memory cache. It is
 * drawn both when loading starts and again on each configuration change. The title comes from the
 * configuration, the up button is enabled, and the app icon, when present, is loaded as the
 * toolbar logo.
 */
package com.bralavik.core;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.ImageView;

import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.AppConfigurationSimple;

// Activity which takes its configuration from the intent extras.
public class AppActivityFromConfig extends AppActivityBase
{
	/**
	 * Extras keys that the launching intent must use for the configuration and the cache flag.
	 */
	public static String BUNDLE_KEY_APP_CONFIG = "APP_CONFIGURATION";
	public static String BUNDLE_KEY_USE_DISK_CACHE = "USE_DISK_CACHE";
	
	// Session Data
	private AppConfigurationBase mAppConfiguration;
	/**
	 * True selects ABImage.populateImageViewBundled for the splash image; false selects the
	 * in-memory cache.
	 */
	private boolean mUseDiskCache;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Reloads the splash image after rotation or a similar change, using the same logic as
		// beforeStartLoading.
		ImageView splashScreen = (ImageView)findViewById(R.id.imgSplashImageView);
		if(mAppConfiguration.getAppSplashScreen() != null) {
			if (mUseDiskCache)
				ABImage.populateImageViewBundled(mAppConfiguration, splashScreen,
						"splash.img", mAppConfiguration.getAppSplashScreen());
			else
				mAppConfiguration.getAppSplashScreen().populateImageView(splashScreen, ABImage.CacheMethod.MEMORY);
		}
	}		
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Read the parcelable configuration from the intent extras
		Bundle bundle = getIntent().getExtras();
		AppConfigurationSimple appConfiguration = bundle.getParcelable(BUNDLE_KEY_APP_CONFIG);
		// Bundle.getBoolean yields false when the key is absent, which selects memory caching.
		mUseDiskCache = bundle.getBoolean(BUNDLE_KEY_USE_DISK_CACHE);

		// Both fields are assigned before the base onCreate, which may query getAppConfiguration.
		mAppConfiguration = appConfiguration;

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void beforeStartLoading() {
		ImageView splashScreen = (ImageView)findViewById(R.id.imgSplashImageView);
		if(mAppConfiguration.getAppSplashScreen() != null) {
			if (mUseDiskCache)
				ABImage.populateImageViewBundled(mAppConfiguration, splashScreen,
						"splash.img", mAppConfiguration.getAppSplashScreen());
			else
				mAppConfiguration.getAppSplashScreen().populateImageView(splashScreen, ABImage.CacheMethod.MEMORY);
		}

		logMsg("Setting activity title to: " + mAppConfiguration.getAppTitle(this));
		setTitle(mAppConfiguration.getAppTitle(this));

		final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

		if(mAppConfiguration.getAppIcon() != null) {
            // The icon is fetched without caching, and the logo is set only when loading succeeds;
            // on failure the toolbar is left unchanged.
            mAppConfiguration.getAppIcon().getDrawable(this, ABImage.CacheMethod.NONE, null, new ABImage.OnGetDrawableCompleteListener() {
                @Override
                public void onComplete(Drawable result, boolean success) {
                    if(success)
                        actionBar.setLogo(result);
                }
            });
        }
	}

	@Override
	public AppConfigurationBase getAppConfiguration() 
	{
		return mAppConfiguration;
	}

	@Override
	protected String getLogTag() {
		return "AppActivityFromConfig";
	}

}
