/*
 * Keeps the list of visible screens for an options submenu, fetches their icons and tells the
 * calling activity's Handler when to navigate or redraw the menu. setItems filters the screens and
 * counts the icons still missing; icons are taken from a static cache or downloaded through a disk
 * cache, then decoded off the UI thread. The count goes down as each icon finishes, and one
 * invalidate message is sent when it reaches zero. populateSubMenuItems gives the items
 * consecutive ids from a base id, and onOptionsItemSelected turns a clicked id back into a list
 * index for gotoMenuSceen.
 */
package com.bralavik.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.bralavik.core.activityHelper.ABDrawables;
import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.core.utils.DiskCacheIndex;
import com.bralavik.core.utils.Utils;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class encapsulates core mobile-app options menu apis.
 * 1. It can remove/load menu items based on screen details.
 * 2. It responsible for handling option menu item click.
 * 3. It will send message to UI thread to render page based on users selection.
 */
public class MenuHelper extends ABBase {
    /**
     * Target size handed to ABImage.resizeBitmap for each downloaded icon, which the server is
     * asked to send at 64x64.
     */
    private final static int ICON_WIDTH_DP = 24;
    private final static int ICON_HEIGHT_DP = 24;

    /**
     * Lifetime stored with each downloaded icon through diskCache.put; downloadImage deletes an
     * expired file before fetching.
     */
    private final static int CACHE_DURATION_SEC = 864000;       // 10 days
    private final static boolean DEBUG_LOGGING_ENABLED = false;

    /**
     * Shared by every MenuHelper instance and keyed by the screen's own iconUrl, so a later
     * setItems call reuses decoded icons without downloading. It is written from background
     * threads, which the Hashtable's synchronized methods allow.
     */
    private static Hashtable<String, Drawable> sImageCache = null;

    private AppConfigurationBase mAppConfiguration;
    /**
     * Index into mItems of the shown screen, or -1 when there are no items.
     */
    private int mCurrentItemIndex = -1;
    private ScreenDetails mCurrentItemDetails;
    private ArrayList<ScreenDetails> mItems;
    private Handler mUiHandler;            // handler of calling activity.
    private boolean mInitializing = false;


    // helper to generate Item id. Item id starts withs id corresponding to first menu item.

    private int mCurrentItemIdStartIndex = -1;

    // Number of menu icons still being downloaded.
    private int mImagesPendingDownload = 0;

    //Message id of the message that will be sent to UI thread on option item click.
    private int mHandlerMsgOnClick = 0;
    /**
     * Message what sent with no obj once every pending icon has ended.
     */
    private int mHandlerMsgOnInvalidate = 0;

    public MenuHelper(Handler uiHandler, AppConfigurationBase appConfiguration, int handlerMsgOnClick, int handlerMsgOnInvalidate) {
        logMsg("MenuHelper created");
        mUiHandler = uiHandler;
        mItems = new ArrayList<>();
        mAppConfiguration = appConfiguration;

        mHandlerMsgOnClick = handlerMsgOnClick;
        mHandlerMsgOnInvalidate = handlerMsgOnInvalidate;

        if (sImageCache == null) {
            sImageCache = new Hashtable<>();
        }
    }

    @Override
    protected boolean isLoggingEnabled() {
        return DEBUG_LOGGING_ENABLED;
    }

    @Override
    protected String getLogTag() {
        return "MenuHelper";
    }


    public ScreenDetails getCurrentItemDetails() {
        return mCurrentItemDetails;
    }

    /**
     * Item ids run from baseItemId upward in list order; for example, base 100 with three items
     * gives ids 100, 101 and 102. Icons are set only after every download has ended, so a partly
     * loaded menu shows titles only.
     */
    public void populateSubMenuItems(SubMenu subMenu, int baseItemId) {
        mCurrentItemIdStartIndex = baseItemId;

        for (int i=0; i < mItems.size(); i++) {
            MenuItem mi = subMenu.add(Menu.NONE, mCurrentItemIdStartIndex + i, Menu.NONE, mItems.get(i).tab_title + " ");
            if (iconsReady() && mItems.get(i).icon != null) {
                mi.setIcon(mItems.get(i).icon);
            }
        }
    }


    /**
     * An empty list also counts as showing the first tab.
     */
    public boolean isFirstTabShown() {
        return mItems.size() == 0 || mCurrentItemIndex == 0;
    }


    public void setFirstTabAsActive() {
        if (mItems.size() > 0) {
            mCurrentItemIndex = 0;
            mCurrentItemDetails = mItems.get(0);
        }
    }

    /*
     * @return         First screen object
     * */
    public ScreenDetails getFirstScreen() {
        ScreenDetails first = null;
        if (mItems.size() > 0) {
            first = mItems.get(0);
        }
        return first;
    }

    /**
     * Does nothing when the list is empty, because gotoMenuSceen checks the index against the
     * size.
     */
    public void gotoFirstScreen() {
        this.gotoMenuSceen(0);
    }

    /**
     * Sends the screen as msg.obj and then records it as current; an index at or past the end
     * sends nothing and leaves the state unchanged.
     */
    private void gotoMenuSceen(int itemIndex) {
        if (itemIndex < mItems.size()) {
            Message msg = new Message();
            msg.what = mHandlerMsgOnClick;
            msg.obj = mItems.get(itemIndex);
            mUiHandler.sendMessage(msg);

            mCurrentItemIndex = itemIndex;
            mCurrentItemDetails = mItems.get(itemIndex);
        }
    }
    /**
     * Clicks are ignored while setItems is rebuilding the list. Otherwise the id is mapped back by
     * subtraction: with base 100, id 102 gives index 2. Ids outside the range return false, so the
     * caller can handle them itself.
     */
    public boolean onOptionsItemSelected(int itemId) {
        boolean handled = false;

        if (!mInitializing) {
            if (mCurrentItemIdStartIndex >=0) {

            }

            if (itemId >= mCurrentItemIdStartIndex && itemId < mCurrentItemIdStartIndex + mItems.size()) {
                // Item ids are consecutive, starting at mCurrentItemIdStartIndex for the first item.
                int newItemIndex = itemId - mCurrentItemIdStartIndex;

                logMsg("onOptionsItemSelected, mCurrentIndex=" + mCurrentItemIndex + ", newIndex " + newItemIndex);

                logMsg("onOptionsItemSelected. item is not the same as previous selected one, send message to handler");
                gotoMenuSceen(newItemIndex);
                handled = true;
            }
        }
        return handled;
    }
    /*
     * This method is responsible for dynamically adding menu items into action bar
     * */
    public void setItems(Activity activity, ArrayList<ScreenDetails> arrScreens) {
        // Guards onOptionsItemSelected while mItems and the current index are out of step.
        mInitializing = true;

        mItems.clear();
        mCurrentItemDetails = null;
        mCurrentItemIdStartIndex = -1;

        mImagesPendingDownload = 0;
        // A new list object gives this call an identity that downloadImage captures, so callbacks
        // from downloads started by an earlier call can tell they are stale.
        mItems = new ArrayList<>();

        // First figure out how many images to download, so we can do proper handling of menu
        for (int i = 0; i < arrScreens.size(); i++) {
            ScreenDetails item = arrScreens.get(i);
            if (!item.hideFromAndroid) {
                if (!Utils.isEmpty(item.iconUrl)) {
                    mImagesPendingDownload++;
                }

                // Set current item to first screen details
                if (mCurrentItemDetails == null) {
                    mCurrentItemDetails = item;
                }
            }
        }

        // Hidden screens are left out of mItems, so menu indexes count visible screens only.
        for (int i = 0; i < arrScreens.size(); i++){
            final ScreenDetails item = arrScreens.get(i);
            if (!item.hideFromAndroid) {
                mItems.add(item);

                if (!Utils.isEmpty(item.iconUrl)) {
                    if (sImageCache.containsKey(item.iconUrl)) {
                        item.icon = sImageCache.get(item.iconUrl);
                        mImagesPendingDownload--;
                    } else {
                        downloadImage(activity, item.iconUrl, item);
                    }
                }
            }
        }

        if (mItems.size() > 0) {
            mCurrentItemIndex = 0;
        } else {
            mCurrentItemIndex = -1;
        }

        mInitializing = false;

        // When nothing needs downloading, the redraw is requested here; otherwise the last
        // onPostExecute sends it.
        if (mImagesPendingDownload == 0) {
            Message msg = new Message();
            msg.what = mHandlerMsgOnInvalidate;
            mUiHandler.sendMessage(msg);
        }
    }


    public boolean iconsReady() {
        return mImagesPendingDownload == 0;
    }
    /**
     * Clears only this app id's icon index, because getCacheIndex names the index after the app
     * id. The static in-memory cache is cleared separately by clearCache.
     */
    public void clearCachedData(Activity activity) {
        DiskCacheIndex diskCache = getCacheIndex(activity);
        diskCache.clearAll();
    }

    private DiskCacheIndex getCacheIndex(Activity activity) {
        // Uses the external cache directory when external storage is writable, and the internal
        // cache otherwise.
        ABFileUtils.FileStorage fileStorage = ABFileUtils.isExtStorageWritable() ? ABFileUtils.FileStorage.EXT_CACHE : ABFileUtils.FileStorage.CACHE;
        return DiskCacheIndex.getCacheIndex(activity, fileStorage, "menuicons-" + mAppConfiguration.getAppId());
    }
    /**
     * The cache file name is derived from the full remote URL, so the dark-theme variant is stored
     * apart from the other. The captured items list lets the callback detect that setItems has run
     * again.
     */
    private void downloadImage(final Activity activity, final String imageUrl, final ScreenDetails screen) {
        String fileExtension = ABFileUtils.getFileExtension(imageUrl);
        String remoteImageUrl = Utils.getBralaVikUrl("/getImage.cfm?image=" + Utils.encodeURLParam(imageUrl) + "&iWidth=64&iHeight=64", mAppConfiguration);

        if (mAppConfiguration.getTheme() == ABDrawables.Theme.DARK) {
            remoteImageUrl += "&itype=tab";
        }

        // Expiry is checked before the download is requested, against the duration stored by an
        // earlier diskCache.put.
        final String cacheFile = ABFileUtils.getCacheFileNameForUrl(remoteImageUrl, fileExtension);
        final ArrayList<ScreenDetails> items = mItems;

        ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();
        final DiskCacheIndex diskCache = getCacheIndex(activity);
        diskCache.deleteFileIfExpired(cacheFile);

        String absCacheFile = diskCache.getAbsCacheFileName(cacheFile);

        fileDownloader.downloadUsingDiskCache(remoteImageUrl, absCacheFile,

                new ABFileDownloader.OnDownloadToDiskCompleteListener() {
                    @Override
                    public void onComplete(final boolean success, final String diskCacheFile, final boolean cancelled) {
                        // Reading, decoding and resizing the file happen in doInBackground. The
                        // pending count, the error toast and the handler message are handled in
                        // onPostExecute, on the UI thread.
                        AsyncTask<String, String, Boolean> processBitmap = new AsyncTask<String, String, Boolean>() {
                            @Override
                            protected Boolean doInBackground(String... strings) {
                                // A failed decode or resize leaves screen.icon unset and caches
                                // nothing, but the count still goes down in onPostExecute.
                                if (success) {
                                    diskCache.put(cacheFile, CACHE_DURATION_SEC);
                                    BufferedInputStream fileContents = ABFileUtils.readFileContentsAsStream(diskCacheFile);
                                    Bitmap bmp = ABImage.getBitmapFromInputStream(fileContents);

                                    if (bmp != null) {
                                        bmp = ABImage.resizeBitmap(activity, bmp, ICON_WIDTH_DP, ICON_HEIGHT_DP, false);
                                    }
                                    if (bmp != null) {
                                        screen.icon = new BitmapDrawable(activity.getResources(), bmp);
                                        sImageCache.put(imageUrl, screen.icon);
                                    }
                                }

                                return true;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // Failed and cancelled downloads also lower the count, so the menu
                                // is still invalidated once all have ended; a download of an
                                // earlier setItems call leaves the current count alone.
                                if (items != mItems) return;
                                mImagesPendingDownload--;
                                if (!success && !cancelled) {
                                    Utils.showError(activity, R.string.download_file_error);
                                }
                                logMsg("onPostExecute mImagesPendingDownload=" + mImagesPendingDownload);
                                if (mImagesPendingDownload == 0) {
                                    Message msg = new Message();
                                    msg.what = mHandlerMsgOnInvalidate;
                                    mUiHandler.sendMessage(msg);
                                }

                            }
                        };
                        // From Honeycomb on, plain execute() runs tasks one after another, so the
                        // thread pool lets several icons decode at the same time.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            processBitmap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            processBitmap.execute();
                        }
                    }
                });
    }

    /**
     * Replaces the map instead of clearing it. It does nothing if no MenuHelper has been created
     * yet.
     */
    public static synchronized void clearCache() {
        if (sImageCache != null) {
            sImageCache = new Hashtable<>();
        }
    }
}
