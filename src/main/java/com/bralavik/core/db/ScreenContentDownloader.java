/*
 * Fetches a screen's content from the server and passes the parsed screens to a listener. A cache
 * age in seconds is read from a response header. Without a connection the listener is called at
 * once with null and 0. Otherwise the download runs through ABFileDownloader and the listener is
 * called from its completion callback. A null listener is allowed on every path.
 */
package com.bralavik.core.db;

import android.content.Context;

import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.ABParsedJsonResult;
import com.bralavik.core.utilType.ABURLRequest;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

public class ScreenContentDownloader extends ABBase
{
	private static final boolean DEBUG_LOGGING_ENABLED = true;

	public ScreenContentDownloader()
	{

	}

	public interface OnCompleteListener
	{
		void onComplete(ArrayList<ScreenDetails> screens, int cacheAgeSec);
	}

	public void download(final Context context, AppConfigurationBase appConfig, ScreenContentRequest request, final OnCompleteListener onCompleteListener)
	{
		if (Utils.isConnected(context) == true)
		{
			ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();

			String url = getUrl(appConfig, request);
			ABURLRequest abUrlrequest = new ABURLRequest(url);
			// Asks the downloader to return this header, since its value becomes the cache age.
			abUrlrequest.addHeaderToReturn("NqExpires-Sec");
			fileDownloader.downloadToString(abUrlrequest, new ABFileDownloader.OnDownloadToStringCompleteListener()
			{
				@Override
				public void onComplete(boolean success, String fileContents, boolean cancelled, Hashtable<String, String> headerValues)
				{
					// A successful download always reaches the listener, even when screens stay
					// null because the body was null or the result failed to parse; the header's
					// cache age is still passed.
					if (success == true)
					{
						int cacheAgeSec = 0;
						// The header is looked up by exact key in the Hashtable, so it is 0 when
						// missing.
						if(headerValues.containsKey("NqExpires-Sec") == true)
						{
							cacheAgeSec = Utils.getInteger(headerValues.get("NqExpires-Sec"));
						}

						ArrayList<ScreenDetails> screens = null;
						if (fileContents != null)
						{
							ABParsedJsonResult jsResult = Utils.parseBralavikResultJson(fileContents);
							if (jsResult.isSuccess() == true)
							{
								screens = ScreenDetails.parseScreensJson(jsResult.getData());
							}
							else
							{
								logError("[download] Error while parsing json result: " + jsResult.getUserMsg());
							}
						}
						else
						{
							logError("[download.downloadUsingDiskCache] there was a network connection problem while trying to retrieve latest app version");
						}

						if(onCompleteListener != null)
						{
							onCompleteListener.onComplete(screens, cacheAgeSec);
						}
					}
					else
					{
						// A failed download gives null screens and a cache age of 0.
						if(onCompleteListener != null)
						{
							onCompleteListener.onComplete(null, 0);
						}
					}
				}
			});
		}
		else
		{
			if(onCompleteListener != null)
			{
				onCompleteListener.onComplete(null, 0);
			}
			logMsg("[download] Not connected to internet");
		}
	}

	/**
	 * Screen 42 with no drill-down gives
	 * "/device.cfm?cAction=GET_SCREEN_CONTENT&screen_article_id=42". A non-empty drillDownUrl is
	 * URL-encoded and added as drilldown_url. The relative path is then passed to
	 * Utils.getBralaVikUrl with the app configuration.
	 */
	private String getUrl(AppConfigurationBase appConfig, ScreenContentRequest request)
	{
		String url = "/device.cfm?cAction=GET_SCREEN_CONTENT&screen_article_id=" + request.screenId;
		if(Utils.isEmpty(request.drillDownUrl) == false)
		{
			url += "&drilldown_url=" + Utils.encodeURLParam(request.drillDownUrl);
		}
		return Utils.getBralaVikUrl(url, appConfig);
	}

	@Override
	protected String getLogTag()
	{
		return "ScreenContentDownloader";
	}

	@Override
	protected boolean isLoggingEnabled()
	{
		return DEBUG_LOGGING_ENABLED;
	}
}
