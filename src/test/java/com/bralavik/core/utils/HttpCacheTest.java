/*
 * Tests BitmapDownloaderHttpCache's disk cache against server paths whose replies carry different
 * caching headers. Each show call uses a new downloader with an empty memory cache, so a second
 * display comes either from disk or from the network, and the server's request count tells which.
 * Cache files sit in the imageHttpCache-603239 DiskCacheIndex, in external cache storage when it
 * is writable and internal cache otherwise. Each file is named from the full URL, and its
 * last-modified time gives its age.
 */
package com.bralavik.core.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bralavik.app603239.AppConfiguration;
import com.bralavik.stubs.host.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.security.MessageDigest;
import java.util.HexFormat;

/** L3: BitmapDownloaderHttpCache keeps images on disk as long as the server's headers allow. */
public class HttpCacheTest extends AppTestBase {

    /**
     * The cache file name is derived from the full URL, host included.
     */
    private static final String HOST = "http://builder.example";

    @Test
    public void imageIsDownloadedOnceAndServedFromDisk() {
        ProgressBar loading = new ProgressBar(context());
        ImageView view = show("/httpcache/image.png", loading); // Cache-Control: max-age=3600
        // The progress bar passed in is hidden once the image is shown.
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
        // another downloader (an empty memory cache) reads the file from disk
        show("/httpcache/image.png", null);
        assertEquals(1, requests("/httpcache/image.png"));
    }

    @Test
    public void diskLifetimeFollowsMaxAgeOrExpires() {
        show("/httpcache/expiring.png", null); // Expires: in an hour
        show("/httpcache/expiring.png", null);
        // A future Expires keeps the file like max-age does: two displays, one request.
        assertEquals(1, requests("/httpcache/expiring.png"));
        show("/httpcache/nocache.png", null); // Cache-Control: max-age=0
        show("/httpcache/nocache.png", null);
        // max-age=0 allows no reuse, so each display downloads again.
        assertEquals(2, requests("/httpcache/nocache.png"));
        // an hour later the file has expired and is downloaded again
        show("/httpcache/image.png", null);
        File file = new File(DiskCacheIndex.getCacheIndex(context(), ABFileUtils.isExtStorageWritable()
                ? ABFileUtils.FileStorage.EXT_CACHE : ABFileUtils.FileStorage.CACHE, "imageHttpCache-603239")
                .getAbsCacheFileName(ABFileUtils.getCacheFileNameForUrl(HOST + "/httpcache/image.png")));
        // Back-dating the file by 3601 s puts it one second past its 3600 s max-age, so the next
        // display must download.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 3601 * 1000L));
        show("/httpcache/image.png", null);
        assertEquals(2, requests("/httpcache/image.png"));
    }

    @Test
    public void cacheFileIsNamedByTheUrlsMd5AndTheIndexIsClosed() throws Exception {
        show("/images/splash.png", null); // Cache-Control: max-age=86400; its MD5 has bytes below 16
        // HexFormat writes each byte as two lowercase digits, so the expected name keeps the
        // leading zero of any byte below 16.
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest((HOST + "/images/splash.png").getBytes()));
        assertTrue(new File(DiskCacheIndex.getCacheIndex(context(), ABFileUtils.isExtStorageWritable()
                ? ABFileUtils.FileStorage.EXT_CACHE : ABFileUtils.FileStorage.CACHE, "imageHttpCache-603239")
                .getAbsCacheFileName(md5)).exists());
        // Lists the process's open file descriptors under /proc; none may still refer to the index
        // file.
        for (File fd : new File("/proc/self/fd").listFiles()) // the index saved by put() is closed
            assertFalse(fd.getCanonicalPath().endsWith("cacheIndex.db"));
    }

    @Test
    public void clearingUnusedCacheKeepsTheImagesShown() {
        BitmapDownloaderHttpCache downloader = new BitmapDownloaderHttpCache(context(), 4, new AppConfiguration());
        ImageView view = new ImageView(context());
        downloader.populateImageView(HOST + "/httpcache/image.png", view, null);
        assertTrue(runUntil(() -> view.getDrawable() != null, 10000));
        downloader.clearUnusedCache();
        // clearUnusedCache must not recycle a bitmap that a view is still displaying.
        assertFalse(((BitmapDrawable) view.getDrawable()).getBitmap().isRecycled());
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Populates a new ImageView through a new downloader and waits for the image. */
    private static ImageView show(String path, ProgressBar loading) {
        ImageView view = new ImageView(context());
        new BitmapDownloaderHttpCache(context(), 4, new AppConfiguration()).populateImageView(HOST + path, view, loading);
        assertTrue("no image for " + path, runUntil(() -> view.getDrawable() != null, 10000));
        return view;
    }

    private long requests(String path) {
        // Counts exact path matches only.
        return server.requests().stream().filter(path::equals).count();
    }
}
