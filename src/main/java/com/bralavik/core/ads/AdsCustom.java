/*
 * Shows a house ad, an image that may carry a link, described by an XML feed whose address and tag
 * paths come from the screen options. The chain runs asynchronously. showAds sets the showing flag
 * and options, and initUi starts the feed download. parseXml and readFeed then pull out the image
 * and click URLs, downloadImage fetches the image through a disk cache, and showWebView renders it
 * as HTML in a WebView inside the placeholder. A failed download or parse calls hideAds, and
 * showWebView checks the flag again because the ads may have been hidden meanwhile.
 */
package com.bralavik.core.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bralavik.core.type.ScreenOptionsBase;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.core.utils.DiskCacheIndex;
import com.bralavik.core.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdsCustom extends AdsBase
{
	private static final boolean DEBUG_LOGGING_ENABLED = false;
	/**
	 * Thirty minutes in seconds (60 × 30 = 1800), recorded as the lifetime of each cached image.
	 */
	private static final int CACHE_DURATION_SEC = 60 * 30;
	private static final boolean FORCE_HIDE_ADS = false;

	private WebView mAdView;	
	
	private boolean mAdsShowing = false;
	private boolean mInitialized = false;
	/**
	 * Supplies the feed address, the tag paths, the ad height and whether the screen has custom
	 * ads; showAds must set it before initUi reads it.
	 */
	private com.bralavik.core.type.ScreenOptionsBase mScreenOptions = null;
	
	public AdsCustom(Activity activity, int adPlaceHolderResourceId, boolean inLiveMode, AppConfigurationBase appConfig)
	{
		super(activity, adPlaceHolderResourceId, inLiveMode, appConfig);
	}
	
	@Override
	public boolean isVisible()
	{
		return mAdsShowing;
	}
	
	public void showAds(ScreenOptionsBase screenOptions)
	{
		mAdsShowing = true;
		mScreenOptions = screenOptions;
		initUi();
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
		
		if (mScreenOptions.hasCustomAds())
		{
			getAdXml();
		}
		else
		{
			hideAds();
		}
	}
	
	private void getAdXml()
	{	
		if (mScreenOptions.hasCustomAds())
		{
			// download xml
			ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();
			// The listener runs once the download finishes: the feed text goes straight to
			// parseXml, and a failed download hides the ads.
			fileDownloader.downloadToString(mScreenOptions.customAdsXml, new ABFileDownloader.OnDownloadToStringCompleteListener()
			{
				@Override
				public void onComplete(boolean success, String fileContents, boolean cancelled, Hashtable<String, String> headerValues)
				{
					if (success)
					{
						parseXml(fileContents);
					}
					else
					{
						hideAds();
					}
				}
			});
		}
		else
		{
			hideAds();
		}
	}
	
	private void downloadImage(final CustomAd customAd)
	{
		// download ad image
		ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();
		String fileExtension = ABFileUtils.getFileExtension(customAd.imageUrl);
		// The cache name is derived from the image URL, so the same image maps to the same file
		// across calls.
		final String cacheFile = ABFileUtils.getCacheFileNameForUrl(customAd.imageUrl, fileExtension);
		
		final DiskCacheIndex diskCache = getCacheIndex(getActivity());
		
		// delete if expired
		diskCache.deleteFileIfExpired(cacheFile);
		
		// download if doesn't exist
		String absCacheFile = diskCache.getAbsCacheFileName(cacheFile);
		// The cache entry is recorded only after a successful download, which gives a freshly
		// fetched file a new 30-minute lifetime.
		fileDownloader.downloadUsingDiskCache(customAd.imageUrl, absCacheFile, new ABFileDownloader.OnDownloadToDiskCompleteListener()
		{
			@Override
			@SuppressLint("NewApi")
			public void onComplete(final boolean success, final String diskCacheFile, boolean cancelled)
			{
				// The cache index is written in the background, then onPostExecute runs on the
				// main thread, where the view may be touched; mSuccess carries the result between
				// the two.
				AsyncTask<String, String, String> saveToCacheAndShowWebView = new AsyncTask<String, String, String>()
				{
					boolean mSuccess = false;
					
					@Override
					protected String doInBackground(String... params) 
					{
						mSuccess = success;
						
						if (success)
						{
							diskCache.put(cacheFile, CACHE_DURATION_SEC);
						}
						
						return cacheFile;
					}
					
					@Override
					protected void onPostExecute(String result) 
					{
						if (mSuccess)
						{
							showWebView(diskCacheFile, customAd.url);
						}
						else
						{
							hideAds();
						}
					}
				};

				// From Honeycomb on, the task goes to the parallel thread pool instead of the
				// default serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					saveToCacheAndShowWebView.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					saveToCacheAndShowWebView.execute();
			}
		});
	}
	
	private void showWebView(String localFile, String clickUrl)
	{
		// The ads may have been hidden (a screen without ads) while the feed or image loaded.
		if (!mAdsShowing)
		{
			return;
		}
		
		// init
		ViewGroup layout = (ViewGroup) getActivity().findViewById(getPlaceHolderResourceId());
		
		if (mAdView == null)
		{
			// init
			mAdView = new WebView(getActivity());
			mAdView.getSettings().setAllowFileAccess(true);
			mAdView.setHorizontalScrollBarEnabled(false); 
			// swallow move events so the ad can't be scrolled
			mAdView.setOnTouchListener(new View.OnTouchListener() 
			{
				@Override
		        public boolean onTouch(View v, MotionEvent event)
		        {
		        	// Taps and all other events pass through, so the link still works.
		        	return (event.getAction() == MotionEvent.ACTION_MOVE); 
		        }
		    });
		}
		else
		{
			// existing, remove from previous parent
			if (mAdView.getParent() != null)
			{
				((ViewGroup) mAdView.getParent()).removeView(mAdView);
			}
		}
		
		// The ad spans the full width; its height is the options' value in dp, converted to pixels
		// for this screen.
		layout.addView(mAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDpToPixels(getActivity(), mScreenOptions.customAdsHeight)));
		
		// generate html to show
		String backgroundColorStr = String.format(Locale.US, "rgba(%d, %d, %d, %.3f)", Color.red(getBackgroundColor()), Color.green(getBackgroundColor()), Color.blue(getBackgroundColor()), Color.alpha(getBackgroundColor()) / 255f);
		
		// The color is written as CSS rgba, with alpha scaled to 0..1 and formatted in the US
		// locale so the decimal mark is a dot: opaque black gives rgba(0, 0, 0, 1.000), and alpha
		// 128 gives 0.502. Single quotes in the URLs become &#39; because the attributes are
		// single-quoted.
		String html = "<html><head><style>* {-webkit-tap-highlight-color: rgba(0, 0, 0, 0);}</style></head><body style='padding:0;margin:0;background-color:" + backgroundColorStr + ";'><center>";
		if (!Utils.isEmpty(clickUrl))
		{
			html += "<a href='" + clickUrl.replaceAll("'", "&#39;") + "' style='padding:0;margin:0'>";
		}
		html += "<img src='file://" + localFile.replaceAll("'", "&#39;") + "' style='padding:0;margin:0;' vspace='0' hspace='0'></img>";
		if (!Utils.isEmpty(clickUrl))
		{
			html += "</a>";
		}
		html += "</center></body></html>";
		
		// transparent background
		if (getBackgroundColor() == Color.TRANSPARENT)
		{
			// With a transparent color, the web view's own background is cleared and it draws in a
			// software layer, so what lies behind the placeholder shows through.
			mAdView.setBackgroundColor(Color.TRANSPARENT);
			mAdView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// show html
		mAdView.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
		mAdView.setVisibility(View.VISIBLE);
	}
	
	private void parseXml(String xml)
	{
		ByteArrayInputStream inStream = null;
		
		try
		{
			// The feed string is turned back into bytes with the platform charset and parsed as
			// UTF-8; nextTag moves to the root element that readFeed expects.
			inStream = new ByteArrayInputStream(xml.getBytes());
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inStream, "UTF-8");
			parser.nextTag();
			
			CustomAd ad = readFeed(parser);
			// Only an ad with an image URL goes on to the image download; otherwise nothing
			// further happens.
			if ((ad != null) && (ad.isValid()))
			{
				downloadImage(ad);
			}
		}
		catch (XmlPullParserException ex)
		{
			// Malformed XML or a read error hides the ads; the stream is closed in every case.
			logError("parseXml, XmlPullParserException. " + ex.getMessage());
			hideAds();
		}
		catch (IOException ex)
		{
			logError("parseXml, IOException. " + ex.getMessage());
			hideAds();
		}
		finally
		{
			if (inStream != null)
			{
				try 
				{
					inStream.close();
				} 
				catch (IOException ex)
				{
					logError("parseXml, IOException. " + ex.getMessage());
				}
			}
		}
	}

	/**
	 * One parsed ad: the image address, which is required, and the click address, which may be
	 * null.
	 */
	private static class CustomAd
	{
		public String imageUrl;
		public String url;
		
		public CustomAd (String imageUrl, String url)
		{
			this.imageUrl = imageUrl;
			this.url = url;
		}
		
		public boolean isValid()
		{
			return (!Utils.isEmpty(imageUrl));
		}
	}
	
    /**
     * A null namespace, since namespace processing is off, so tags and attributes are matched by
     * plain name.
     */
    private static final String ns = null;

    /**
     * Each tag path has four dot-separated parts: root element, child, grandchild and attribute,
     * e.g. feed.ad.img.src and feed.ad.link.href. The root must carry the image path's first name,
     * or require throws. Children named after either path's second part are entered, and their
     * children named after either third part are tested. For <feed><ad><img src='a'/><link
     * href='b'/></ad></feed>, img gives currentPath feed.ad.img, a prefix of the image path only,
     * so imageUrl becomes a; link then sets the click URL to b. A later match overwrites an
     * earlier one, and the result is null without an image URL.
     */
    private CustomAd readFeed(XmlPullParser parser) throws XmlPullParserException, IOException
    {
    	String imageUrl = null;
    	String imageClickUrl = null;
    	CustomAd ad = null;
    	
    	// The paths are split on literal dots; a path with other than four parts yields no ad.
    	String[] imgTagPath = mScreenOptions.customAdsXmlImageTag.split("\\.");
    	String[] urlTagPath = mScreenOptions.customAdsXmlUrlTag.split("\\.");
    	
    	// there are 4 items in path: 1) top level, 2) sub level, 3) image, 4) attribute
    	if ((imgTagPath.length != 4) || (urlTagPath.length != 4))
    	{
    		return null;
    	}
    	
    	parser.require(XmlPullParser.START_TAG, ns, imgTagPath[0]);
        String currentPath = imgTagPath[0];
    	
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            
            String name = parser.getName();
            
            if (name.equalsIgnoreCase(imgTagPath[1]) || name.equalsIgnoreCase(urlTagPath[1]))
            {
            	// Paths start afresh from each element's parent, so siblings are matched too.
            	String parentPath = imgTagPath[0] + "." + name;
            	
            	while (parser.next() != XmlPullParser.END_TAG)
            	{
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                    {
                        continue;
                    }
                    
                    name = parser.getName();
                    
                    if (name.equalsIgnoreCase(imgTagPath[2]) || name.equalsIgnoreCase(urlTagPath[2]))
                    {
                    	currentPath = parentPath + "." + name;
                    	
                    	// Element names match above ignoring case, but this prefix test uses the
                    	// names as they appear in the feed and is case-sensitive.
                    	if (mScreenOptions.customAdsXmlImageTag.startsWith(currentPath))
                    	{
                    		imageUrl = parser.getAttributeValue(ns, imgTagPath[3]);
                    	}
                    	
                    	if (mScreenOptions.customAdsXmlUrlTag.startsWith(currentPath))
                    	{
                    		imageClickUrl = parser.getAttributeValue(ns, urlTagPath[3]);
                    	}
                    	// Read to this element's end, so the loop goes on with its siblings: the
                    	// click URL may sit on another element than the image.
                    	skip(parser);
                    }
                    else
                    {
                    	skip(parser);
                    }
            	}
            }
            else
            {
                skip(parser);
            }
        }
        
        if (imageUrl != null)
        {
        	ad = new CustomAd(imageUrl, imageClickUrl);
        }
    	
        return ad;
    }
   
    /**
     * Consumes the element at the current start tag and all its descendants by counting depth,
     * leaving the parser on its end tag: for <a><b/></a>, depth goes 1, 2, 1, 0. Called on any
     * other event, it throws IllegalStateException.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        if (parser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }
        
        int depth = 1;
        while (depth != 0)
        {
            switch (parser.next())
            {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
     }
    
    /**
     * Uses external cache storage when it is writable and internal cache otherwise; the index is
     * named per app ID, so each app keeps a separate ad cache.
     */
    private DiskCacheIndex getCacheIndex(Activity activity)
    {
    	ABFileUtils.FileStorage fileStorage;
    	if (ABFileUtils.isExtStorageWritable())
    	{
    		fileStorage = ABFileUtils.FileStorage.EXT_CACHE;
    	}
    	else
    	{
    		fileStorage = ABFileUtils.FileStorage.CACHE;
    	}
    	
    	return DiskCacheIndex.getCacheIndex(activity, fileStorage, "customAds-" + getAppConfig().getAppId());
    }
	
	@Override
	protected String getLogTag()
	{
		return "AdCustom";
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
			// The view is detached from its parent before it is destroyed.
			if (mAdView.getParent() != null)
			{
				((ViewGroup) mAdView.getParent()).removeView(mAdView);
			}
			mAdView.destroy();
		}
	}

	/**
	 * The web view is left running across pause and resume; nothing is forwarded to it.
	 */
	@Override
	public void onPause()
	{
	}

	@Override
	public void onResume()
	{
	}
}
