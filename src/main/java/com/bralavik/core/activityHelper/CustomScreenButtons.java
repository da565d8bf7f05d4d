/*
 * Turns server-described custom buttons into options-menu items with downloaded icons and routes
 * their clicks to custom URL handling. setScreenButtons stores the button list, downloads each
 * button's customIcon through a disk cache and, once done, posts an invalidate-menu message to the
 * UI handler; populateMenuItems then adds items with ids counted from a caller-given start index.
 * onOptionsItemSelected maps a clicked id back to its button with that same start index, and
 * mCustomElementsReady gates both until the current download round finishes.
 */
package com.bralavik.core.activityHelper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.bralavik.core.AppActivityBase;
import com.bralavik.core.BralaVikHelper;
import com.bralavik.core.LoadingDialog;
import com.bralavik.core.type.ScreenOptionsBase;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.core.utils.BitmapDownloaderDiskCache;
import com.bralavik.core.utils.Utils;

import java.io.BufferedInputStream;
import java.util.ArrayList;

public class CustomScreenButtons extends ABBase {
    private static final boolean DEBUG_LOGGING_ENABLED = true;
    private static final int CACHE_DURATION_SEC = 86400 * 10;  //10 days;
    /**
     * Downloads and caches button icons under the "custom-screen-buttons" name, passing
     * CACHE_DURATION_SEC as the cache lifetime.
     */
    private BitmapDownloaderDiskCache mBitmapDownloader;
    private ArrayList<ScreenOptionsBase.CustomElement> mCustomScreenButtons = null;
    /**
     * Local file paths aligned index by index with mCustomScreenButtons; null entries mark buttons
     * without an icon.
     */
    private ArrayList<String> mDownloadedImageFiles;
    private boolean mCustomElementsReady = false;
    private Activity mActivity;
    private BralaVikHelper mBralaVikHelper;
    private AppConfigurationBase mAppConfiguration;
    private LoadingDialog mLoadingDialog;
    /**
     * Incremented by every setScreenButtons call so a download finishing after a newer list was
     * set can be recognised and ignored.
     */
    private int mDownloadTaskId = 0;

    /**
     * Item id of the first custom button in the last populated menu; onOptionsItemSelected
     * subtracts it to find the button index.
     */
    private int mCurrentItemIdStartIndex;

    private AppActivityBase.BralaVikWrapperHandler mUiHandler;

    public CustomScreenButtons(AppActivityBase.BralaVikWrapperHandler uiHandler, Activity activity, AppConfigurationBase appConfig
            , BralaVikHelper bralaVikHelper, LoadingDialog loadingDialog) {
        mUiHandler = uiHandler;

        mBitmapDownloader = new BitmapDownloaderDiskCache("custom-screen-buttons", activity, appConfig, CACHE_DURATION_SEC);
        mActivity = activity;
        mBralaVikHelper = bralaVikHelper;
        mAppConfiguration = appConfig;
        mLoadingDialog = loadingDialog;
    }

    /**
     * Only buttons whose icon file was downloaded get a menu item, so a list with no icons adds
     * nothing; an item whose file fails to decode is still added, titled but without an icon.
     */
    public void populateMenuItems(Menu menu, int itemIdStartIndex) {
        mCurrentItemIdStartIndex = itemIdStartIndex;
        if (mCustomElementsReady && mCustomScreenButtons != null) {
            for (int i = 0; i < mCustomScreenButtons.size(); i++) {
                if (mDownloadedImageFiles != null && mDownloadedImageFiles.size() > i &&
                        !Utils.isEmpty(mDownloadedImageFiles.get(i))) {
                    BufferedInputStream fileContents = ABFileUtils.readFileContentsAsStream(mDownloadedImageFiles.get(i));
                    Bitmap bmp = ABImage.getBitmapFromInputStream(fileContents);
                    if (bmp != null) {
                        bmp = ABImage.resizeBitmap(mActivity, bmp, mCustomScreenButtons.get(i).widthDp,
                                mCustomScreenButtons.get(i).heightDp, false);
                    }

                    // The item id is the start index plus the button's position, e.g. start 100
                    // gives ids 100, 101, 102 for three buttons, which onOptionsItemSelected
                    // reverses.
                    MenuItem mi = menu.add(Menu.NONE, itemIdStartIndex + i, Menu.NONE,
                            mCustomScreenButtons.get(i).title);

                    if (bmp != null) {
                        mi.setIcon(new BitmapDrawable(mActivity.getResources(), bmp));
                    }

                    MenuItemCompat.setShowAsAction(mi,
                            MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
                }
            }
        }
    }

    public boolean onOptionsItemSelected(int itemId) {
        boolean handled = false;

        // Accepts only ids in [start, start + size): with start 100 and three buttons, id 102 maps
        // to index 2 and id 103 falls through with false.
        if (mCustomElementsReady &&
                mCustomScreenButtons != null && mCustomScreenButtons.size() > 0 &&
                mCurrentItemIdStartIndex >= 0 && itemId >= mCurrentItemIdStartIndex &&
                itemId < (mCurrentItemIdStartIndex + mCustomScreenButtons.size())) {
            int clickedItemIndex = itemId - mCurrentItemIdStartIndex;

            ScreenOptionsBase.CustomElement customElement = mCustomScreenButtons.get(clickedItemIndex);
            logMsg("customElement pos " + clickedItemIndex + " clicked");

            if (!Utils.isEmpty(customElement.action.ttUrl)) {
                mBralaVikHelper.handleCustomUrl(customElement.action.ttUrl, mAppConfiguration,
                        mLoadingDialog, customElement.action.actionJson);
            }

            // Returns true even when the button has no ttUrl, so the click still counts as
            // handled.
            handled = true;
        }

        return handled;
    }

    public void setScreenButtons(ArrayList<ScreenOptionsBase.CustomElement> customScreenButtons) {
        // Starting a new round here lets onComplete drop results of an older round, e.g. round 1
        // finishing after round 2 began.
        mDownloadTaskId += 1;
        mCustomElementsReady = false;
        mCustomScreenButtons = customScreenButtons;
        // The files of the previous buttons do not belong to these.
        mDownloadedImageFiles = null;
        ArrayList<BitmapDownloaderDiskCache.DownloadImageInfo> imagesToDownload = new ArrayList<BitmapDownloaderDiskCache.DownloadImageInfo>();

        for (int i = 0; i < customScreenButtons.size(); i++) {
            if (!Utils.isEmpty(customScreenButtons.get(i).customIcon)) {
                BitmapDownloaderDiskCache.DownloadImageInfo image = mBitmapDownloader.new DownloadImageInfo();
                image.imageUrl = customScreenButtons.get(i).customIcon;
                image.performResize = true;
                image.resizeWidthDp = customScreenButtons.get(i).widthDp;
                image.resizeHeightDp = customScreenButtons.get(i).heightDp;

                imagesToDownload.add(image);
            }
        }

        if (imagesToDownload.size() > 0) {
            mBitmapDownloader.downloadImages(mDownloadTaskId, imagesToDownload, new BitmapDownloaderDiskCache.OnDownloadCompleteListener() {
                @Override
                public void onComplete(int downloadTaskId, boolean success, ArrayList<String> downloadedFiles, boolean cancelled) {
                    // A failed or stale download leaves mCustomElementsReady false, so the menu
                    // shows no custom items for this list until a later setScreenButtons call.
                    if (downloadTaskId == mDownloadTaskId && success) {
                        // downloadedFiles holds only the buttons with an icon: put each file at its button's position
                        mDownloadedImageFiles = new ArrayList<String>();
                        for (int i = 0, file = 0; i < customScreenButtons.size(); i++)
                            mDownloadedImageFiles.add(Utils.isEmpty(customScreenButtons.get(i).customIcon) ? null : downloadedFiles.get(file++));
                        mCustomElementsReady = true;
                        notifyMenuInvalidate();
                    }
                }
            });
        } else { //if no files to download, set the ready flag and notify
            mCustomElementsReady = true;
            notifyMenuInvalidate();
        }
    }

    private void notifyMenuInvalidate() {
        Message msg = new Message();
        // asks the UI handler to invalidate the options menu
        msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_INVALIDATE_OPTIONS_MENU;
        mUiHandler.sendMessage(msg);
    }

    @Override
    protected String getLogTag() {
        return "CustomScreenButtons";
    }

    @Override
    protected boolean isLoggingEnabled() {
        return DEBUG_LOGGING_ENABLED;
    }
}
