/*
 * Loads bitmaps by URL into ImageViews, keeping decoded bitmaps in a memory LruCache sized in
 * bytes and tracking each URL's state and waiting views in mIndex. The public populateImageView
 * records which URL each view should now show, then sets a cached bitmap at once, queues the view
 * behind a download already running, or starts one through downloadImage. A download first calls
 * markAsDownloading, and imageDownloaded later stores the bitmap, marks the entry FINISHED and
 * fills only the queued views whose latest requested URL is still that one. Most changes to the
 * shared maps happen under synchronized(this).
 */
package com.bralavik.core.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bralavik.core.R;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.ABURLRequest;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class BitmapDownloader extends ABBase {
	private static final boolean		DEBUG_LOGGING_ENABLED	= false;
	private static final boolean		NATIVE_MODE				= false;
	public boolean						allowFadeIn				= true;
	/**
	 * Keyed by URL; entries can be evicted independently of mIndex, so an index entry may be
	 * FINISHED while its bitmap is gone.
	 */
	private LruCache<String, Bitmap>	mCache;
	/**
	 * Static, so the count is shared by every instance; it goes up on each put here and down
	 * whenever LruCache reports a removal, which includes a put replacing an existing key.
	 */
	private static int					iObjectsInCache			= 0;
	/**
	 * Per-URL download status plus the views still waiting for that URL.
	 */
	private Hashtable<String, CacheDetails>			mIndex					= new Hashtable<String, CacheDetails>();
	/**
	 * Latest URL requested for each view; lets a finished download skip views that were reused for
	 * another URL in the meantime.
	 */
	private Hashtable<ImageView, String>			mViewsToPopulate		= new Hashtable<ImageView, String>();

	class ImageWithLoadingIcon {
		public ProgressBar	loadingIcon;
		public ImageView	imageView;

		public ImageWithLoadingIcon(ImageView imageView, ProgressBar loadingIcon) {
			this.imageView = imageView;
			this.loadingIcon = loadingIcon;
		}
	}

	protected enum CacheEntryStatus {
		DOWNLOADING, FINISHED, FAILED;
	}

	private static class CacheDetails {
		public CacheEntryStatus					status;
		public ArrayList<ImageWithLoadingIcon>	imageComponents	= new ArrayList<ImageWithLoadingIcon>();

		public CacheDetails() {
		}
	}

	public BitmapDownloader(int cacheSizeMb) {
		logWarning("Going to initialize LruCache with " + cacheSizeMb + " MB");
		// Maximum size is in bytes, e.g. 16 MB gives 16 * 1,048,576 = 16,777,216; an argument of
		// 2048 or more overflows int.
		mCache = new LruCache<String, Bitmap>(cacheSizeMb * (1024 * 1024)) {
			/**
			 * Measure item size in bytes rather than units which is more practical for a bitmap
			 * cache
			*/
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// A 100x100 ARGB_8888 bitmap has 400 row bytes, so it counts as 400 * 100 = 40,000
				// bytes.
				return value.getRowBytes() * value.getHeight();
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				iObjectsInCache--;
				super.entryRemoved(evicted, key, oldValue, newValue);
			}
		};
	}

	public static void setMemoryLow() {
	}

	/**
	 * The loading icon is optional; fade-in needs both the caller's flag and allowFadeIn.
	 */
	private void populateImageView(ImageView imageView, ProgressBar loadingIcon, Bitmap bitmap, boolean useFadeIn) {
		imageView.setImageBitmap(bitmap);
		if (loadingIcon != null)
			loadingIcon.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
		if (useFadeIn && allowFadeIn) {
			Animation fadeInAnimation = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.fadein_thumbnail_fast);
			imageView.startAnimation(fadeInAnimation);
		}
	}

	public void clearCache() {
		synchronized (this) {
			mCache.evictAll();
			// New maps replace the old ones, so a download still in flight finds no entry in
			// imageDownloaded and its result is dropped.
			mIndex = new Hashtable<String, CacheDetails>();
			mViewsToPopulate = new Hashtable<ImageView, String>();
		}
	}

	private void removeExistingImageViewFromCache(ImageView imageView) {
	}

	public void clearUnusedCache() {
		logMsg("clearUnusedCache");
		synchronized (this) {
			Enumeration<String> e = mIndex.keys();
			while (e.hasMoreElements()) {
				String sKey = e.nextElement();
				CacheDetails cachedDetails = mIndex.get(sKey);
				// Only entries with no waiting views and no view showing them are dropped; entries
				// still being downloaded for some view, or shown in one, are kept.
				if (cachedDetails.imageComponents.size() == 0 && !mViewsToPopulate.containsValue(sKey)) {
					//unused cache item, so remove
					Bitmap cachedBitmap = mCache.get(sKey);
					if (cachedBitmap != null) {
						// Recycling frees the pixel memory, which is why the check above keeps
						// bitmaps any view still expects.
						cachedBitmap.recycle();
					}
					mCache.remove(sKey);
					mIndex.remove(sKey);
					logMsg("clearUnusedCache().removed key: " + sKey);
				}
			}
		}
	}

	public void populateImageView(String sUrl, ImageView imageView, ProgressBar loadingIcon) {
		boolean downloadImage = true;
		synchronized (this) {
			removeExistingImageViewFromCache(imageView);
			// Recorded before anything else so that a later download for this view's previous URL
			// will not overwrite it.
			mViewsToPopulate.put(imageView, sUrl);
			CacheDetails cachedDetails = null;
			if (mIndex.containsKey(sUrl)) {
				cachedDetails = mIndex.get(sUrl);
			}
			if (cachedDetails == null) {
				downloadImage = true;
			}
			else if (cachedDetails.status == CacheEntryStatus.FINISHED) {
				// already downloaded, get bitmap from cache
				Bitmap bitmap = mCache.get(sUrl);
				if (bitmap != null) {
					downloadImage = false;
					// Cache hit is shown immediately and without fade-in.
					populateImageView(imageView, loadingIcon, bitmap, false);
				}
				else {
					// Index says FINISHED but LruCache evicted the bitmap, so it is fetched again.
					downloadImage = true;
				}
			}
			else if (cachedDetails.status == CacheEntryStatus.DOWNLOADING) {
				// currently downloading, so just add this imageview in the list
				downloadImage = false;
				cachedDetails.imageComponents.add(new ImageWithLoadingIcon(imageView, loadingIcon));
			}
			else if (cachedDetails.status == CacheEntryStatus.FAILED) {
				// A failed entry is retried; markAsDownloading reuses the entry and its waiting
				// list.
				downloadImage = true;
			}
		}
		// Started outside the lock; markAsDownloading takes the lock again itself.
		if (downloadImage) {
			downloadImage(sUrl, imageView, loadingIcon);
		}
	}

	//Add a new bitmap to the cache
	protected synchronized void addToCache(String sUrl, Bitmap bmp) {
		// A null bitmap still marks the URL FINISHED, so the next request finds no cached bitmap
		// and downloads it again.
		CacheDetails cacheDetails = mIndex.get(sUrl);
		if (cacheDetails == null) {
			cacheDetails = new CacheDetails();
		}
		cacheDetails.status = CacheEntryStatus.FINISHED;

		mIndex.put(sUrl, cacheDetails);
		if (bmp != null) {
			mCache.put(sUrl, bmp);
			iObjectsInCache++;
		}
	}

	/**
	 * Must run before the fetch begins, so concurrent requests for the same URL see DOWNLOADING
	 * and queue instead of starting a second download.
	 */
	protected void markAsDownloading(ABURLRequest urlRequest, ImageView imageView, ProgressBar loadingIcon) {
		synchronized (this) {
			CacheDetails cacheDetails = mIndex.get(urlRequest.getUrl());
			if (cacheDetails == null) {
				cacheDetails = new CacheDetails();
			}

			cacheDetails.status = CacheEntryStatus.DOWNLOADING;
			cacheDetails.imageComponents.add(new ImageWithLoadingIcon(imageView, loadingIcon));
			// Keeps any existing entry for this URL, so views still waiting after a failed
			// download are populated by this one too.
			mIndex.put(urlRequest.getUrl(), cacheDetails);
		}
	}

	public boolean exists(String sUrl) {
		// TODO implement this
		return true;
	}

	@SuppressWarnings("static-access")
	protected void downloadImage(final String sUrl, final ImageView imageView, final ProgressBar loadingIcon) {
		this.downloadImage(new ABURLRequest(sUrl), imageView, loadingIcon);
	}

	protected void downloadImage(final ABURLRequest urlRequest, final ImageView imageView, final ProgressBar loadingIcon) {
		markAsDownloading(urlRequest, imageView, loadingIcon);

		ABFileDownloader fDownloader = ABFileDownloader.getFileDownloader();
		fDownloader.downloadToBitmap(urlRequest, new ABFileDownloader.OnDownloadToBitmapCompleteListener() {

			@Override
			public void onComplete(boolean success, Bitmap bitmap, boolean cancelled, Hashtable<String, String> headerValues) {
				// The cancelled flag and headers are not used; only success decides the outcome.
				imageDownloaded(success, urlRequest, bitmap);
			}
		});
	}

	//will do 2 things, add the found bitmap to cache and set in the imageviews
	protected void imageDownloaded(boolean success, ABURLRequest urlRequest, Bitmap bitmap) {
		// If the entry was removed by clearCache meanwhile, nothing is cached or shown.
		CacheDetails cachedDetails = mIndex.get(urlRequest.getUrl());
		if (cachedDetails != null) {
			if (success) {
				// Views are collected under the lock and populated after it is released.
				ArrayList<ImageWithLoadingIcon> actions = new ArrayList<BitmapDownloader.ImageWithLoadingIcon>();
				synchronized (this) {
					mCache.put(urlRequest.getUrl(), bitmap);
					iObjectsInCache++;
					cachedDetails.status = CacheEntryStatus.FINISHED;
					int j;
					// Walking backwards lets remove(j) run without shifting entries not yet
					// visited; with 3 entries j goes 2, 1, 0 and the list ends empty.
					for (j = cachedDetails.imageComponents.size() - 1; j >= 0; j--) {
						ImageView cachedImageView = cachedDetails.imageComponents.get(j).imageView;
						// A view now showing another URL is skipped but still dropped from the
						// waiting list.
						if (mViewsToPopulate.get(cachedImageView).equals(urlRequest.getUrl())) {
							actions.add(new ImageWithLoadingIcon(cachedImageView, cachedDetails.imageComponents.get(j).loadingIcon));
						}
						cachedDetails.imageComponents.remove(j);
					}
				}
				for (int i = 0; i < actions.size(); i++)
					populateImageView(actions.get(i).imageView, actions.get(i).loadingIcon, bitmap, true);
			}
			else {
				// Waiting views stay queued; the next download of this URL will populate them.
				cachedDetails.status = CacheEntryStatus.FAILED;
			}
		}
	}

	public void populateRecycledImages() {
	}

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}

	@Override
	protected String getLogTag() {
		return "BitmapDownloader";
	}
}
