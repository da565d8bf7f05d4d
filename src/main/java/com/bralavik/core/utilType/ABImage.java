package com.bralavik.core.utilType;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.core.utils.BitmapDownloader;
import com.bralavik.core.utils.DiskCacheIndex;
import com.bralavik.core.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * An image of the app: a drawable resource or a remote image URL (kept absolute). It shows itself
 * in an ImageView or hands out a Drawable, downloading remote images asynchronously, and it holds
 * the static bitmap helpers of the core. Only plain fields are parcelled, never the configuration.
 */
public class ABImage implements Parcelable {
    private static final String LOG_TAG = "ABImage";
    // Disk-cached images (CacheMethod.FILE) are kept for ten days, like the menu icons.
    private static final int CACHE_DURATION_SEC = 864000;
    private static final String DISK_CACHE_FOLDER = "abImage";

    // Memory cache for CacheMethod.MEMORY, measured in bytes like BitmapDownloader's cache.
    private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Row bytes times height is the bitmap's size in bytes, which matches the byte limit
            // of the cache. For example, a 100x100 ARGB_8888 bitmap counts 400 * 100 = 40,000.
            return value.getRowBytes() * value.getHeight();
        }
    };

    public enum CacheMethod {
        NONE, MEMORY, FILE
    }

    public interface OnGetDrawableCompleteListener {
        void onComplete(Drawable result, boolean success);
    }

    private interface OnBitmapLoadedListener {
        // bitmap is null on failure
        void onLoaded(Bitmap bitmap);
    }

    /**
     * 0 means no resource. A resource id wins over mUrl everywhere below.
     */
    private int mImageResourceId = 0;
    private String mUrl = null;
    private boolean mIsBralaVikPath = false;

    public ABImage() {
    }

    /**
     * @param isBralaVikPath true when url is a path on the BralaVik server; it is resolved here to a
     *                       full URL with Utils.getBralaVikUrl (full URLs stay unchanged)
     */
    public ABImage(String url, boolean isBralaVikPath, AppConfigurationBase appConfiguration) {
        mIsBralaVikPath = isBralaVikPath;
        // The path is resolved once, here, so every later load uses mUrl as it stands.
        mUrl = isBralaVikPath ? Utils.getBralaVikUrl(url, appConfiguration) : url;
    }

    public void setImageResourceId(int resId) {
        mImageResourceId = resId;
    }

    /**
     * A resource is shown at once; a URL is downloaded and set on the UI thread when it arrives.
     */
    public void populateImageView(final ImageView imageView, CacheMethod cacheMethod) {
        // With neither a resource nor a URL, the view is left unchanged.
        if (mImageResourceId != 0) {
            imageView.setImageResource(mImageResourceId);
        } else if (!Utils.isEmpty(mUrl)) {
            loadBitmap(imageView.getContext(), cacheMethod, new OnBitmapLoadedListener() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    // On failure the view keeps whatever image it already had.
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Calls onComplete on the UI thread; loadingIcon (may be null) shows while a URL downloads.
     */
    public void getDrawable(Context context, CacheMethod cacheMethod, final ProgressBar loadingIcon, final OnGetDrawableCompleteListener onComplete) {
        if (mImageResourceId != 0) {
            // This path and the empty-URL path call onComplete at once, before getDrawable
            // returns.
            onComplete.onComplete(ContextCompat.getDrawable(context, mImageResourceId), true);
        } else if (Utils.isEmpty(mUrl)) {
            onComplete.onComplete(null, false);
        } else {
            final Resources resources = context.getResources();
            if (loadingIcon != null) {
                loadingIcon.setVisibility(View.VISIBLE);
            }
            loadBitmap(context, cacheMethod, new OnBitmapLoadedListener() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    if (loadingIcon != null) {
                        loadingIcon.setVisibility(View.GONE);
                    }
                    // The loading icon is hidden on failure as well as on success.
                    onComplete.onComplete(bitmap == null ? null : new BitmapDrawable(resources, bitmap), bitmap != null);
                }
            });
        }
    }

    /**
     * Shows the image from the app's bundle file (bundle/app<appId>/<bundleFileName> in the data
     * directory), downloading it into that file first when it is not there yet.
     */
    public static void populateImageViewBundled(AppConfigurationBase appConfiguration, final ImageView imageView, String bundleFileName, ABImage image) {
        // A resource or an empty URL needs no bundle file. NONE means nothing is cached.
        if (image.mImageResourceId != 0 || Utils.isEmpty(image.mUrl)) {
            image.populateImageView(imageView, CacheMethod.NONE);
            return;
        }
        String bundleFile = ABFileUtils.getAbsoluteFile(imageView.getContext(),
                ABFileUtils.getBundleFile(bundleFileName, appConfiguration.getAppId()), ABFileUtils.FileStorage.DATA);
        loadFile(image.mUrl, bundleFile, new OnBitmapLoadedListener() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    private void loadBitmap(Context context, CacheMethod cacheMethod, final OnBitmapLoadedListener listener) {
        // The URL is captured here so that every callback below uses the URL this load started
        // with.
        final String url = mUrl;
        if (cacheMethod == CacheMethod.FILE) {
            final DiskCacheIndex diskCache = DiskCacheIndex.getCacheIndex(context, ABFileUtils.isExtStorageWritable()
                    ? ABFileUtils.FileStorage.EXT_CACHE : ABFileUtils.FileStorage.CACHE, DISK_CACHE_FOLDER);
            // The file name is derived from the URL, so the same URL always maps to the same cache
            // file.
            final String cacheFile = ABFileUtils.getCacheFileNameForUrl(url);
            // An expired file is removed first, because loadFile reuses any file that exists; a
            // fresh copy is downloaded instead.
            diskCache.deleteFileIfExpired(cacheFile);
            loadFile(url, diskCache.getAbsCacheFileName(cacheFile), new OnBitmapLoadedListener() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    if (bitmap != null) {
                        // Only a file that decoded gets its expiry recorded. A file that failed
                        // has already been deleted by loadFile.
                        diskCache.put(cacheFile, CACHE_DURATION_SEC);
                    }
                    listener.onLoaded(bitmap);
                }
            });
            return;
        }
        // NONE reaches this point too and does a plain download with no cache.
        final boolean useMemoryCache = cacheMethod == CacheMethod.MEMORY;
        if (useMemoryCache) {
            Bitmap cached = sMemoryCache.get(url);
            if (cached != null) {
                // A cache hit calls the listener synchronously, before loadBitmap returns.
                listener.onLoaded(cached);
                return;
            }
        }
        ABFileDownloader.getFileDownloader().downloadToBitmap(url, new ABFileDownloader.OnDownloadToBitmapCompleteListener() {
            @Override
            public void onComplete(boolean success, Bitmap bitmap, boolean cancelled, Hashtable<String, String> headerValues) {
                // Only successful downloads are cached. A failed download never enters
                // sMemoryCache.
                if (success && useMemoryCache) {
                    sMemoryCache.put(url, bitmap);
                }
                // Whenever success is false, including a cancelled download, the listener receives
                // null.
                listener.onLoaded(success ? bitmap : null);
            }
        });
    }

    /**
     * Decodes absFile, downloading url into it first when it does not exist.
     */
    private static void loadFile(String url, final String absFile, final OnBitmapLoadedListener listener) {
        ABFileDownloader.getFileDownloader().downloadUsingDiskCache(url, absFile, new ABFileDownloader.OnDownloadToDiskCompleteListener() {
            @Override
            public void onComplete(boolean success, String filePath, boolean cancelled) {
                // A failed download and a file that does not decode both end as null.
                Bitmap bitmap = success ? getBitmapFromFile(absFile) : null;
                if (bitmap == null) {
                    // A file that does not decode is removed, so the next call downloads it again.
                    ABFileUtils.deleteFile(absFile);
                }
                listener.onLoaded(bitmap);
            }
        });
    }

    public static String getRemoteImageUrl(String url, AppConfigurationBase appConfiguration) {
        return Utils.getBralaVikUrl(url, appConfiguration);
    }

    public static Bitmap getBitmapFromFile(String absFile) {
        return getBitmapFromInputStream(ABFileUtils.readFileContentsAsStream(absFile));
    }

    public static Bitmap getBitmapFromInputStream(BufferedInputStream in) {
        return getBitmapFromInputStream(in, null);
    }

    /**
     * Decodes and closes the stream; null when in is null, the data does not decode or the decode
     * was cancelled through options.requestCancelDecode().
     */
    public static Bitmap getBitmapFromInputStream(BufferedInputStream in, BitmapFactory.Options options) {
        if (in == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
            // A cancel requested during the decode throws away any partial result.
            if (options != null && options.mCancel) {
                bitmap = null;
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory returns null instead of crashing. BitmapDownloader is told
            // that memory is low.
            BitmapDownloader.setMemoryLow();
            Utils.logError(LOG_TAG, "getBitmapFromInputStream, OutOfMemoryError: " + e.getMessage());
        } finally {
            // The stream is closed in every case, including after an OutOfMemoryError.
            try {
                in.close();
            } catch (IOException ex) {
                Utils.logWarning(LOG_TAG, "getBitmapFromInputStream, could not close the stream: " + ex.getMessage());
            }
        }
        return bitmap;
    }

    /**
     * Scales bitmap to the given size in dp; a size of -1 (or 0) keeps that side's original pixels.
     */
    public static Bitmap resizeBitmap(Context context, Bitmap bitmap, int widthDp, int heightDp, boolean filter) {
        // The two sides scale independently, so the aspect ratio is not kept. For example, widthDp
        // 48 and heightDp -1 on a 2.0 density screen turn a 200x100 bitmap into 96x100.
        int width = widthDp > 0 ? Utils.convertDpToPixels(context, widthDp) : bitmap.getWidth();
        int height = heightDp > 0 ? Utils.convertDpToPixels(context, heightDp) : bitmap.getHeight();
        // When the size is already right, the same instance is returned rather than a copy.
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR.
        dest.writeInt(mImageResourceId);
        dest.writeString(mUrl);
        dest.writeInt(mIsBralaVikPath ? 1 : 0);
    }

    public static final Parcelable.Creator<ABImage> CREATOR = new Parcelable.Creator<ABImage>() {
        @Override
        public ABImage createFromParcel(Parcel in) {
            ABImage image = new ABImage();
            // The fields are read in exactly the order writeToParcel writes them.
            image.mImageResourceId = in.readInt();
            image.mUrl = in.readString();
            // The boolean travels as an int, where 1 means true.
            image.mIsBralaVikPath = in.readInt() == 1;
            return image;
        }

        @Override
        public ABImage[] newArray(int size) {
            return new ABImage[size];
        }
    };
}
