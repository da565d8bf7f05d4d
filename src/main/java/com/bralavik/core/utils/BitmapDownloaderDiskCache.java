package com.bralavik.core.utils;

import android.app.Activity;

import com.bralavik.core.R;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.AppConfigurationBase;

import java.util.ArrayList;

public class BitmapDownloaderDiskCache extends ABBase {
	public interface OnDownloadCompleteListener {
		public void onComplete(int downloadTaskId, boolean success, ArrayList<String> imageFiles, boolean cancelled);
	}

	/**
	 * isValid requires a URL, and when performResize is set, a positive width and height in dp.
	 */
	public class DownloadImageInfo {
		private boolean isValid() {
			boolean valid = false;
			if (!Utils.isEmpty(imageUrl)) {
				if (performResize == false) {
					valid = true;
				}
				else {
					//resize
					if (resizeWidthDp > 0 && resizeHeightDp > 0) {
						valid = true;
					}
				}
			}
			return valid;
		}

		public String	imageUrl;
		//set to true to have the server resize the image to the given dp size
		public boolean	performResize	= false;
		public int		resizeWidthDp	= -1;
		public int		resizeHeightDp	= -1;

		public DownloadImageInfo() {
		}
	}

	/**
	 * Zero or less means successful downloads are not recorded in the disk cache index.
	 */
	private int							mCacheDurationSec			= 0;
	private int							mImagesPendingDownload		= 0;
	private OnDownloadCompleteListener	mOnComplete					= null;
	//contains disk cache files in the right index
	private ArrayList<String>			mCompletedImages			= null;
	private Activity					mActivity;
	private String						mDiskCachePrefix;
	private AppConfigurationBase		mAppConfiguration;
	private boolean						mDownloading				= false;
	private static final boolean		DEBUG_LOGGING_ENABLED		= false;

	/**
	 * 
	 * @param diskCachePrefix string to differentiate disk caches of different types
	 */
	public BitmapDownloaderDiskCache(String diskCachePrefix, Activity activity, AppConfigurationBase appConfig, int cacheDurationSec) {
		mDiskCachePrefix = diskCachePrefix;
		mAppConfiguration = appConfig;
		mActivity = activity;
		mCacheDurationSec = cacheDurationSec;
	}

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
		// The app id in the name keeps caches of different apps and prefixes apart.
		DiskCacheIndex diskCache = DiskCacheIndex.getCacheIndex(mActivity, fileStorage, mDiskCachePrefix + "-" + mAppConfiguration.getAppId());
		return diskCache;
	}

	public void downloadImages(final int downloadTaskId, ArrayList<DownloadImageInfo> images, final OnDownloadCompleteListener onComplete) {
		/**
		 * download logic
		 * 1) delete the cache files if they have expired
		 * 2) download remote files to cache folder if they don't exist
		 */
		if (mDownloading == false) {
			mDownloading = true;
			// The counter is set before any download starts so early completions cannot bring it
			// to zero too soon. With an empty list nothing is started, so the batch ends here.
			mImagesPendingDownload = images.size();
			mOnComplete = onComplete;
			mCompletedImages = new ArrayList<String>();
			for (int i = 0; i < images.size(); i++) {
				mCompletedImages.add(null);
				downloadImage(downloadTaskId, images.get(i), i);
			}
			if (images.size() == 0) {
				mDownloading = false;
				onComplete.onComplete(downloadTaskId, true, new ArrayList<String>(), false);
			}
		}
		else {
			logError("downloadImages, cannot start downlodimages() because a previous downloadImages is already running");
		}
	}

	private void downloadImage(int downloadTaskId, DownloadImageInfo image, int imagePos) {
		String ext = ABFileUtils.getFileExtension(image.imageUrl);
		String remoteImageUrl;
		if (image.performResize) {
			//convert density independent pixels to pixels if needed
			remoteImageUrl = Utils.getBralaVikUrl("/getImage.cfm?image=" + Utils.encodeURLParam(image.imageUrl) + "&iWidth="
					+ Utils.convertDpToPixels(mActivity, image.resizeWidthDp) + "&iHeight="
					+ Utils.convertDpToPixels(mActivity, image.resizeHeightDp), mAppConfiguration);
		}
		else {
			remoteImageUrl = Utils.getBralaVikUrl(image.imageUrl, mAppConfiguration);
		}

		final String cacheFile = ABFileUtils.getCacheFileNameForUrl(remoteImageUrl, ext);

		final ABFileDownloader fDownloader = ABFileDownloader.getFileDownloader();
		DiskCacheIndex diskCache = getCacheIndex();

		// An expired file is removed first so the downloader fetches it again instead of reusing
		// stale content.
		diskCache.deleteFileIfExpired(cacheFile);

		String notifyFileName = diskCache.getAbsCacheFileName(cacheFile);
		fDownloader.downloadUsingDiskCache(remoteImageUrl, notifyFileName, new ABFileDownloader.OnDownloadToDiskCompleteListener() {
			@Override
			public void onComplete(boolean success, String downloadedTo, boolean cancelled) {
				mImagesPendingDownload--;
				if (success) {
					if (mCacheDurationSec > 0) {
						diskCache.put(cacheFile, mCacheDurationSec);
					}
					mCompletedImages.set(imagePos, downloadedTo);
				}
				else {
					mCompletedImages.set(imagePos, null);
					if (!cancelled) {
						Utils.showError(mActivity, R.string.download_file_error);
					}
				}
				if (mImagesPendingDownload == 0) {
					// The batch always reports success; failures show up only as null entries. A
					// copy of the list is passed so the next batch can replace the field.
					// The batch is over before the listener runs, so it can start the next one.
					mDownloading = false;
					mOnComplete.onComplete(downloadTaskId, true, new ArrayList<String>(mCompletedImages), false);
				}
			}
		});
	}

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}

	@Override
	protected String getLogTag() {
		return "BitmapDownloaderDiskCache";
	}
}
