/*
 * Shows a grid of thumbnails for the images passed in the launching Intent's extras and opens
 * ImageScrollerActivity at the tapped position. onCreate reads the configuration, image list,
 * title and display flags from the extras, then either fills the grid, skips straight to the
 * scroller when the grid is turned off, or shows an error and finishes when there are no images.
 * ImageAdapter asks a server endpoint for each thumbnail, sized to a square twice the cell size,
 * and loads it through a BitmapDownloader whose cache onLowMemory clears. The thumbnail dimensions
 * must be read before the adapter is built, because its constructor derives its request size from
 * them.
 */
package com.bralavik.core.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bralavik.core.R;
import com.bralavik.core.utilType.ABActivityBase;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.AppConfigurationSimple;
import com.bralavik.core.utils.BitmapDownloader;
import com.bralavik.core.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ImageGridActivity extends ABActivityBase {

	private Activity mActivity;
	public static final String BUNDLE_KEY_APP_CONFIGURATION = "APP_CONFIGURATION";
	public static final String BUNDLE_KEY_IMAGES = "IMAGES";
	public static final String BUNDLE_KEY_TITLE = "TITLE";
	public static final String BUNDLE_KEY_SHOW_GRID_VIEW = "SHOW_GRID_VIEW";
	public static final String BUNDLE_KEY_SHOW_SUMMARY = "SHOW_SUMMARY";
	public static final String BUNDLE_KEY_CUSTOM_PARAMS = "CUSTOM_PARAMS";
	public static final String BUNDLE_KEY_SCREEN_ID = "SCREEN_ID";
	private int mThumbnailWidth;
	private int mThumbnailHeight;
	private AppConfigurationBase mAppConfiguration;
	private ImageAdapter mImageAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
        Bundle bundle = getIntent().getExtras();
		// The configuration extra must be an AppConfigurationSimple; any other Parcelable type
		// fails this cast.
		mAppConfiguration = (AppConfigurationSimple) bundle.getParcelable(BUNDLE_KEY_APP_CONFIGURATION);
		
		final ArrayList<ImageDetails> images = bundle.getParcelableArrayList(BUNDLE_KEY_IMAGES);
		final String screenTitle = bundle.getString(BUNDLE_KEY_TITLE);
		setTitle(screenTitle);
		boolean showGridView = bundle.getBoolean(BUNDLE_KEY_SHOW_GRID_VIEW);
		final boolean showSummary = bundle.getBoolean(BUNDLE_KEY_SHOW_SUMMARY, false);
		final String customParams = bundle.getString(BUNDLE_KEY_CUSTOM_PARAMS);
		final String screenId = bundle.getString(BUNDLE_KEY_SCREEN_ID);

		setContentView(R.layout.image_grid_activity);

		mThumbnailWidth = getResources().getDimensionPixelSize(R.dimen.image_grid_thumbnail_width);
		mThumbnailHeight = getResources().getDimensionPixelSize(R.dimen.image_grid_thumbnail_height);
		if (images != null && images.size() > 0) {
			GridView gridview = (GridView) findViewById(R.id.gridview);
			mImageAdapter = new ImageAdapter(this, images);
			gridview.setAdapter(mImageAdapter);

			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				  startImageScrollerView(images, position, showSummary, customParams, screenId);
				}
			});
			
			// With the grid turned off, this activity is finished so it is not returned to, and
			// the scroller opens at the first image.
			if (!showGridView) {
			  mActivity.finish();
			  startImageScrollerView(images, 0, showSummary, customParams, screenId);
			}

		} 
		else {
		  Utils.showErrorAlert(this, "No photos to display", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mActivity.finish();
				}
			});
		}
	}

	private void startImageScrollerView(ArrayList<ImageDetails> images, int position, boolean showSummary, String customParams, String screenId) {
	  Intent intent = new Intent(mActivity, ImageScrollerActivity.class);
      // Passes a new AppConfigurationSimple built from the current configuration and this activity
      // rather than the field itself.
      intent.putExtra(BUNDLE_KEY_APP_CONFIGURATION, new AppConfigurationSimple(mAppConfiguration, mActivity));
      intent.putExtra(BUNDLE_KEY_IMAGES, images);
      // The scroller reads the starting index under this key.
      intent.putExtra(ImageScrollerActivity.BUNDLE_KEY_START_IMAGE_POS, position);
      intent.putExtra(BUNDLE_KEY_SHOW_SUMMARY, showSummary);
      intent.putExtra(BUNDLE_KEY_CUSTOM_PARAMS, customParams);
      intent.putExtra(BUNDLE_KEY_SCREEN_ID, screenId);
      startActivity(intent);
	}
	/**
	 * Called when the Android OS is low on memory.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// The adapter only exists when images were supplied, so it can be null here.
		if (mImageAdapter != null) {
			mImageAdapter.clearCache();
		}
	}

	@Override
	protected String getLogTag() {
		return "ImageGridActivity";
	}

	/**
	 * Inner, non-static class because it reads the outer thumbnail sizes, configuration, layout
	 * inflater and logWarning.
	 */
	public class ImageAdapter extends BaseAdapter {
		private ArrayList<ImageDetails> mImages;
		private BitmapDownloader mBitmapDownloader;
		private Context mContext;
		private int mMaxThumbnailWidth;
		private int mMaxThumbnailHeight;
		
		public ImageAdapter(Context c, ArrayList<ImageDetails> images) {
			this.mContext = c;
			mImages = images;
			
			//set bit map downloader for 1/4 of the available memory
			int cacheSize = Utils.getAvailableMemory(c)/4;
			mBitmapDownloader = new BitmapDownloader(cacheSize);
			
			//get the max thumbnail width & height. Image thumbnail are max 2 times big
			mMaxThumbnailWidth = mThumbnailWidth *2;
			mMaxThumbnailHeight = mThumbnailHeight *2;
			
			//if height is bigger than width, make the width = height
			if(mMaxThumbnailHeight > mMaxThumbnailWidth) {
				mMaxThumbnailWidth = mMaxThumbnailHeight;
			} else {
				//make height = width
				mMaxThumbnailHeight = mMaxThumbnailWidth;
			}
		}
		
		public void clearCache() {
			mBitmapDownloader.clearCache();
		}
		
		public int getCount() {
			return mImages.size();
		}

		public Object getItem(int position) {
			return mImages.get(position);
		}

		public long getItemId(int position) {
			// Ids are just positions, matching getItem's indexing into the list.
			return position;
		}
		
		private String getImageUrl(String imageUrl) {
			String newImageUrl = null;
			try {
				// For a 300 max size this builds "/getImage.cfm?iWidth=300&iHeight=300&image="
				// plus the UTF-8 percent-encoded original URL, so any ? or & inside it cannot
				// split the query; Utils.getBralaVikUrl resolves the path against the
				// configuration.
				newImageUrl = Utils.getBralaVikUrl("/getImage.cfm?iWidth=" + mMaxThumbnailWidth + "&iHeight=" + mMaxThumbnailHeight + "&image=" + URLEncoder.encode(imageUrl, "UTF-8"), mAppConfiguration);
			} catch (UnsupportedEncodingException e) {
			  // Falls through with null, which makes getView skip the download and leave the
			  // progress bar showing.
			  logWarning("ImageAdapter.getImageUrl, UnsupportedEncodingException error while encoding image url for image:" + imageUrl);
			}

			return newImageUrl;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			String imageUrl = getImageUrl(mImages.get(position).getUrl());
			View placeHolder = getLayoutInflater().inflate(R.layout.image_grid_image, null);
			// The cell is laid out at the thumbnail size even though the requested image is up to
			// twice as large in each direction.
			placeHolder.setLayoutParams(new AbsListView.LayoutParams(mThumbnailWidth, mThumbnailHeight));
			ImageView imageView = (ImageView) placeHolder.findViewById(R.id.imageGridViewImageView);
			ProgressBar loadingIcon = (ProgressBar) placeHolder.findViewById(R.id.imageGridViewProgressBar);
			
			// The image starts hidden with the progress bar visible; both views are handed to
			// populateImageView, which receives the URL to load into them.
			imageView.setVisibility(View.GONE);
			loadingIcon.setVisibility(View.VISIBLE);
			
			if(imageUrl!=null) {
				mBitmapDownloader.populateImageView(imageUrl, imageView, loadingIcon);
			}
            return placeHolder;
		}
	}

}
