/*
 * Turns a list of tags into toolbar menu items with downloaded icons and toggles a tag on or off
 * for the web view when its item is clicked. setTags starts two icon downloads per tag and counts
 * them in mImagesPendingDownload. Until all of them have finished, tagsReady is false,
 * populateMenuItems adds no items and onOptionsItemSelected handles no clicks. populateMenuItems
 * records the first menu item id, and onOptionsItemSelected uses it to map a clicked id back to an
 * index in mTags. Selected tags live in ToolbarOptions.selectedTags as a comma separated string
 * that the click handler edits.
 */
package com.bralavik.core.dataAccess;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MenuItem;

import com.bralavik.core.R;
import com.bralavik.core.WebViewWrapper;
import com.bralavik.core.type.TagDetails;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.ToolbarOptions;
import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.core.utils.DiskCacheIndex;
import com.bralavik.core.utils.Utils;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Takes care of downloading and presenting menu items for article tags.
 */
public class TagHelper extends ABBase {

	private static final boolean DEBUG_LOGGING_ENABLED = false;
	/**
	 * Ten days is 864,000 seconds. This value is given to the disk cache index each time an icon
	 * is stored.
	 */
	private static final int CACHE_DURATION_SEC = 10 * 24 * 60 * 60; // Cache for 10 days

	private AppConfigurationBase mAppConfiguration;
	private ArrayList<TagDetails> mTags;
	/**
	 * Menu id of the item for mTags index 0. While it is -1, before populateMenuItems has run,
	 * onOptionsItemSelected returns false.
	 */
	private int mCurrentItemIdStartIndex = -1;
	private int mImagesPendingDownload = 0;	

	public TagHelper(AppConfigurationBase appConfiguration){
		mTags = new ArrayList<TagDetails>();
		mAppConfiguration = appConfiguration;
	}

	public void setTags(Activity activity, ArrayList<TagDetails> tags){
		if (tags != null) {
			for(int i=0; i<tags.size(); i++){			
				// Each call raises the pending count by one before its download starts, so n tags
				// give 2n pending downloads.
				downloadImage(activity, tags.get(i).selectedImage, tags.get(i), true);
				downloadImage(activity, tags.get(i).unselectedImage, tags.get(i), false);
			}
		}
		// Downloads already started write their drawables straight into the same TagDetails
		// objects that are kept here.
		mTags = tags != null ? tags : new ArrayList<TagDetails>();
	}

	public boolean onOptionsItemSelected(int itemId, WebViewWrapper webView, ToolbarOptions toolbarOptions){
		boolean handled = false;
		// With a start index of 100 and three tags, ids 100 to 102 are handled, and id 101 maps to
		// mTags index 1.
		if(tagsReady() && mTags.size() > 0 && mCurrentItemIdStartIndex >= 0 && itemId >= mCurrentItemIdStartIndex && itemId < mCurrentItemIdStartIndex + mTags.size()){
			int clickedItemIndex = itemId - mCurrentItemIdStartIndex;
			TagDetails tag = mTags.get(clickedItemIndex);
			handled = true;
			if(toolbarOptions.selectedTags == null){
				toolbarOptions.selectedTags = "";
			}
			if(listContainsTag(toolbarOptions.selectedTags, tag.tag)){
				// It is already tagged - so remove it from tagged list.
				String [] arrSelectedTags = toolbarOptions.selectedTags.split(",");
				String selectedTags = "";
				// Walking backwards rebuilds the list in reverse order: removing "b" from "a,b,c"
				// leaves "c,a".
				for(int i = arrSelectedTags.length-1; i>=0; i--){
					if(!arrSelectedTags[i].equalsIgnoreCase(tag.tag)){
						if(selectedTags != ""){
							selectedTags += ",";
						}
						selectedTags += arrSelectedTags[i];
					}
				}
				toolbarOptions.selectedTags = selectedTags;
				webView.onUntagItem(mAppConfiguration.getAppId(), tag.tag);
			}
			else{
				webView.onTagItem(mAppConfiguration.getAppId(), tag.tag, tag.selectedTagGroup);
				// Appending "x" to an empty list gives "x", and appending it to "a" gives "a,x".
				if(!Utils.isEmpty(toolbarOptions.selectedTags)){
					toolbarOptions.selectedTags += ",";
				}
				toolbarOptions.selectedTags += tag.tag;
			}
		}
		return handled;
	}

	private boolean listContainsTag(String tagList, String tag){
		boolean contains = false;
		if(!Utils.isEmpty(tagList) && !Utils.isEmpty(tag)){
			// Matches whole entries and ignores case, so "News" is found in "sport,news" but "new"
			// is not. Entries are not trimmed, so an entry written as " news", with a leading
			// space, does not match "news".
			List<String> lstTagList = Arrays.asList(tagList.toLowerCase().split(","));
			contains = lstTagList.contains(tag.toLowerCase());	
		}
		return contains;
	}

	/**
	 * Adds a menu item for every known tag that is listed in the available tags.
	 * 
	 * @param menu
	 * @param itemIdStartIndex
	 * @param availableTags comma separated tag names
	 * @param availableTagGroups pipe separated tag groups
	 * @param selectedTags comma separated selected tag names
	 */
	public void populateMenuItems(Menu menu, int itemIdStartIndex, String availableTags, String availableTagGroups, String selectedTags){
		// Stored before the readiness check, so it is set even when no items are added.
		mCurrentItemIdStartIndex = itemIdStartIndex;			
		if(tagsReady() && !Utils.isEmpty(availableTags)){
			// Step 1: Create lists of available tags, tag groups and selected tags
			List<String> listAvailableTags = Arrays.asList(availableTags.toLowerCase().split(","));
			List<String> listAvailableTagGroups = Arrays.asList(availableTagGroups.split("\\|"));
			List<String> listSelectedTags = null;
			if(selectedTags != null && !Utils.isEmpty(selectedTags)){
				listSelectedTags = Arrays.asList(selectedTags.toLowerCase().split(","));
			}
			// Step 2: Add every known tag that is available to the menu
			for(int i=0; i<mTags.size(); i++){
				String tag = mTags.get(i).tag.toLowerCase();
				// Cleared for every tag, so a tag absent from this availableTags keeps no group
				// from an earlier call.
				mTags.get(i).selectedTagGroup = null;				
				if(listAvailableTags.contains(tag)){
					String tagGroup = null;
					// Groups are matched by the tag's index in mTags. With groups "g1|g2" and
					// three tags, the tag at index 2 gets null.
					if(listAvailableTagGroups.size() > i){
						tagGroup = listAvailableTagGroups.get(i);
					}
					mTags.get(i).selectedTagGroup = tagGroup;
					boolean selected = (listSelectedTags != null && listSelectedTags.contains(tag)) ? true : false;
					// The id itemIdStartIndex + i falls in the range that onOptionsItemSelected
					// checks, and it maps back to the same index i.
					MenuItem mi = menu.add(Menu.NONE, itemIdStartIndex + i, Menu.NONE, mTags.get(i).tag);
					if(selected){
						mi.setIcon(mTags.get(i).selectedImageDrawable);
					}
					else{
						mi.setIcon(mTags.get(i).unselectedImageDrawable);
					}
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
			}
		}
	}
	
	public boolean tagsReady(){
		return mImagesPendingDownload == 0;
	}

	public void clearCachedData(Activity activity) 
	{
		DiskCacheIndex diskCache = getCacheIndex(activity);
		diskCache.clearAll();
	}

	private DiskCacheIndex getCacheIndex(Activity activity){
		ABFileUtils.FileStorage fileStorage;
		// Uses the external cache when it is writable and the internal cache otherwise. The index
		// name includes the app id, so each app has its own tag icon cache.
		if (ABFileUtils.isExtStorageWritable())
			fileStorage = ABFileUtils.FileStorage.EXT_CACHE;
		else
			fileStorage = ABFileUtils.FileStorage.CACHE;
        return DiskCacheIndex.getCacheIndex(activity, fileStorage, "tags-" + mAppConfiguration.getAppId());
	}

	private void downloadImage(final Activity activity, String siteImage, final TagDetails tag, final boolean isSelectedImage){
		mImagesPendingDownload++;
		String fileExtension = ABFileUtils.getFileExtension(siteImage);
		// Asks for the icon scaled to 24 dp in both width and height, with the size converted to
		// pixels for this device.
		String remoteImageUrl = Utils.getBralaVikUrl("/getImage.cfm?image="+ Utils.encodeURLParam(siteImage) + "&iWidth=" + Utils.convertDpToPixels(activity, 24) + "&iHeight=" + Utils.convertDpToPixels(activity, 24), mAppConfiguration);
		final String cacheFile = ABFileUtils.getCacheFileNameForUrl(remoteImageUrl, fileExtension);
		final ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();
        final DiskCacheIndex diskCache = getCacheIndex(activity);
        // An expired copy is removed before the download call.
        diskCache.deleteFileIfExpired(cacheFile);
        String absCacheFile = diskCache.getAbsCacheFileName(cacheFile);
        fileDownloader.downloadUsingDiskCache(remoteImageUrl, absCacheFile, new ABFileDownloader.OnDownloadToDiskCompleteListener() {
			@Override
			public void onComplete(boolean success, String diskCacheFile, boolean cancelled) {
				// Decremented first, on success or failure alike, so the readiness check below
				// already counts this download as done.
				mImagesPendingDownload--;
				if (success) {
					// Store the file in disk cache folder
					diskCache.put(cacheFile, CACHE_DURATION_SEC);
					BufferedInputStream fileContents = ABFileUtils.readFileContentsAsStream(diskCacheFile);
					Bitmap bmp = ABImage.getBitmapFromInputStream(fileContents);
					if(bmp != null){
						if(isSelectedImage) {
							tag.selectedImageDrawable = new BitmapDrawable(activity.getResources(), bmp);
						}
						else {
							tag.unselectedImageDrawable = new BitmapDrawable(activity.getResources(), bmp);
						}
					}
				}
				else if(!cancelled){					
					// A cancelled download shows no error.
					Utils.showError(activity, R.string.download_file_error);
				}
				// populateMenuItems adds no tags while icons are pending, so the menu is rebuilt once the last one is in
				if(tagsReady()){
					activity.invalidateOptionsMenu();
				}
			}
		});		
	}

	@Override
	protected String getLogTag() {
		return "TagHelper";
	}

	/**
	 * @return whether logging should be enabled in this particular class.
	 */
	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}
}
