/*
 * Adds a disk cache governed by HTTP caching headers on top of the memory-cached downloader. Each
 * download runs as an AsyncTask whose background step reuses an unexpired file from the
 * DiskCacheIndex, or otherwise fetches synchronously, saves the body to disk when Cache-Control
 * max-age or Expires gives a positive lifetime, and decodes the bitmap. onPostExecute then hands
 * the result to imageDownloaded on the UI thread. The disk index is named "imageHttpCache-" plus
 * the app id and uses external cache storage when it is writable, internal cache storage
 * otherwise.
 */
package com.bralavik.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.ABURLRequest;
import com.bralavik.core.utilType.AppConfigurationBase;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class BitmapDownloaderHttpCache extends BitmapDownloader {
	private static final boolean	DEBUG_LOGGING_ENABLED		= true;
	private Context		mContext;
	private AppConfigurationBase	mAppConfig;
	private DiskCacheIndex mDiskCache;
	private static final boolean RESAMPLE_IMAGES = false;
	
	public BitmapDownloaderHttpCache(Context context, AppConfigurationBase appConfig) {
		// Passes a quarter of the value from Utils.getAvailableMemory as the megabyte size for the
		// memory cache.
		this(context, Utils.getAvailableMemory(context)/4, appConfig);
	}
	
	public BitmapDownloaderHttpCache(Context context, int iCacheSizeMegaBytes, AppConfigurationBase appConfig) {
		super(iCacheSizeMegaBytes);
		mContext = context;
		mAppConfig = appConfig;
		// Resolved once here, so the storage location is fixed by whether external storage was
		// writable at construction.
		mDiskCache = getCacheIndex();
	}

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}

	@Override
	protected String getLogTag() {
		return "BitmapDownloaderHttpCache";
	}

	@Override
	protected void downloadImage(final ABURLRequest urlRequest, final ImageView imageView, final ProgressBar loadingIcon) {
		// Marked before the task is queued so other requests for the same URL wait on this
		// download.
		markAsDownloading(urlRequest, imageView, loadingIcon);

		// on API 11+ run downloads in parallel on the thread pool
		AsyncTask<String, Integer, Boolean> downloadTask = new AsyncTask<String, Integer, Boolean>() {
			// Results travel to onPostExecute through these fields rather than the task's return
			// value.
			private Bitmap	mBitmap		= null;
			private boolean mSuccess	= false;

			@Override
			protected Boolean doInBackground(String... params) {
				boolean download = true;
				String cacheFile = ABFileUtils.getCacheFileNameForUrl(urlRequest.getUrl());
				// Removing an expired file first means fileExists below only finds files still
				// within their lifetime.
				mDiskCache.deleteFileIfExpired(cacheFile);
				String absCacheFile = mDiskCache.getAbsCacheFileName(cacheFile);

				if (ABFileUtils.fileExists(absCacheFile)) {
					Bitmap bitmap = ABImage.getBitmapFromFile(absCacheFile);
					if (bitmap != null) {
						mBitmap = bitmap;
						mSuccess = true;
						download = false;
					}
					else {
						// An undecodable cached file falls through to a fresh download, which
						// overwrites it if the response is cacheable.
						logError("Invalid cache file :" + absCacheFile + ", url:" + urlRequest.getUrl());
						mSuccess = false;
						download = true;
					}
				}

				if (download) {
					// Asks the downloader to return these headers so getMaxAgeFromHeaders can read
					// them.
					urlRequest.addHeaderToReturn("expires");
					urlRequest.addHeaderToReturn("Cache-Control");
					ABFileDownloader.DownloadedFile downloadedFile = ABFileDownloader.getFileDownloader().downloadFileSync(urlRequest);
					// A missing body leaves mSuccess false and mBitmap null.
					if (downloadedFile.fileContents != null) {
						//save the file to disk
						int maxAge = getMaxAgeFromHeaders(downloadedFile.headerValues);
						// A zero or negative lifetime skips the disk write, but the bitmap is
						// still decoded.
						if (maxAge > 0) {
							//stored in cache
							downloadedFile.fileContents.mark(8*1024*1024);
							boolean success = ABFileUtils.saveToFile(absCacheFile, downloadedFile.fileContents);
							if (success) {
								mDiskCache.put(cacheFile, maxAge);
							}
							try{
								downloadedFile.fileContents.reset();
							}catch(IOException ex){
								logWarning("downloadImage.onPostExecute failed to reset stream Error:" + ex.getMessage());
							}
						}
						// On a failed reset, decoding reads whatever the stream holds at this
						// point.
						mBitmap = ABImage.getBitmapFromInputStream(downloadedFile.fileContents);
						mSuccess = mBitmap == null ? false : true;
						if (!mSuccess) {
							logError("Error decoding bitmap, url:" + urlRequest.getUrl());
						}
						try{
							downloadedFile.fileContents.close();
						}catch(IOException ex){
							logWarning("downloadImage.onPostExecute failed to close stream Error:" + ex.getMessage());
						}
					}
				}
				// Always true; the real outcome is carried in mSuccess.
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				imageDownloaded(mSuccess, urlRequest, mBitmap);
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On API 11 and later, downloads run in parallel on the shared thread pool.
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			downloadTask.execute();
		}
	}

	/**
	 * Returns the cache lifetime in seconds, or 0 when no headers are given. Cache-Control wins,
	 * and Expires is read only when Cache-Control is empty.
	 */
	private int getMaxAgeFromHeaders(Hashtable<String, String> headerValues) {
		int maxAge = 0;
		if (headerValues != null) {
			/**
			 * possible headers:
			 * 
			 * 1) Cache-Control, max-age=900000
			 * 2) Cache-Control, private, max-age=0, no-cache, no-store, must-revalidate
			 */
			String cacheControlVal = headerValues.get("Cache-Control");
			if (!Utils.isEmpty(cacheControlVal)) {
				String[] directives = cacheControlVal.trim().split(",");
				for (int i = 0; i < directives.length; i++) {
					String[] directiveParts = directives[i].split("=");
					// "max-age=900000" yields 900000; "private, max-age=0, no-cache" yields 0, so
					// the file is not cached. If several max-age directives appear, the last one
					// counts.
					if (directiveParts.length == 2 && directiveParts[0].trim().equalsIgnoreCase("max-age") && Utils.isInteger(directiveParts[1])) {
						maxAge = Utils.getInteger(directiveParts[1]);
					}
				}
			}
			else {
				//try expires header
				String expiresVal = headerValues.get("expires");
				if (!Utils.isEmpty(expiresVal)) {
					try {
						Date expires = DateUtils.parseDate(expiresVal);
						Date now = new Date();
						// Seconds until the Expires date, e.g. one hour ahead gives 3600; a past
						// date gives a negative value, so nothing is stored.
						maxAge = (int) ((expires.getTime() - now.getTime()) / 1000);
					}
					catch (DateParseException e) {
						//ignore it if expires is not a valid date
					}
				}
			}
		}
		return maxAge;
	}

	/**
	 * Clears the disk index only; the memory cache is untouched.
	 */
	public void clearCachedData() {
		DiskCacheIndex diskCache = getCacheIndex();
		diskCache.clearAll();
	}

	private DiskCacheIndex getCacheIndex() {
		ABFileUtils.FileStorage fileStorage;
		if (ABFileUtils.isExtStorageWritable()) {
			fileStorage = ABFileUtils.FileStorage.EXT_CACHE;
		}
		else {
			fileStorage = ABFileUtils.FileStorage.CACHE;
		}
		DiskCacheIndex diskCache = DiskCacheIndex.getCacheIndex(mContext, fileStorage, "imageHttpCache-" + mAppConfig.getAppId());
		return diskCache;
	}
}
