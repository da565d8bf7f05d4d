/*
 * Shows a swipeable pager of remote images passed in the launching intent, each page with title
 * text, an optional zoom icon and an optional star rating. onCreate reads the extras and the
 * custom JSON params into VotingParams and the zoom flag, then builds an ImageAdapter that
 * inflates one page per position, fetches a screen-sized rendition through BitmapDownloader and
 * opens ImageViewerActivity when the image is tapped. Votes are posted by submitVote and recorded
 * in SharedPreferences keyed by the app id. showRatingBar reads those records to lock a page's
 * rating for a day after voting. mVotingPref is created only when voting is enabled, and
 * submitVote and the preference reads in showRatingBar are reached only in that case.
 */
package com.bralavik.core.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bralavik.core.LoadingDialog;
import com.bralavik.core.R;
import com.bralavik.core.utilType.ABActivityBase;
import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.ABParsedJsonResult;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.AppConfigurationSimple;
import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.BitmapDownloader;
import com.bralavik.core.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONObject;

public class ImageScrollerActivity extends ABActivityBase {
	public static final String BUNDLE_KEY_APP_CONFIGURATION = "APP_CONFIGURATION";
	public static final String BUNDLE_KEY_IMAGES = "IMAGES";
	public static final String BUNDLE_KEY_START_IMAGE_POS = "START_IMAGE_POS";
	public static final String BUNDLE_KEY_SCREEN_ID = "SCREEN_ID";
    public static final String BUNDLE_KEY_SHOW_SUMMARY = "SHOW_SUMMARY";
    public static final String BUNDLE_KEY_CUSTOM_PARAMS = "CUSTOM_PARAMS";
	
	/**
	 * showRatingBar compares the age of a stored vote with this: a vote 23 hours old keeps the bar
	 * disabled and shows the user's stars, while one 25 hours old allows voting again.
	 */
	private static final long MILLIS_PER_DAY = 86400000; // 24*60*60*1000 = 1 day 
    private Activity mActivity;
	private ImageAdapter mImageAdapter;
	private AppConfigurationBase mAppConfiguration;
	private boolean mShowSummary;
	private String mScreenId;
	private LoadingDialog mLoadingDialog = null;
	private VotingParams mVotingParams;
	/**
	 * Stays null unless voting is enabled and there is at least one image.
	 */
	private SharedPreferences mVotingPref = null;
	private boolean mShowZoomIcon = false;
	
	/**
	 * Holds the "voting" object from the custom params; with no custom params or no "voting" key
	 * it stays disabled with zero stars.
	 */
	private class VotingParams {
		private boolean mEnabled;
		public int maxStars;
		private boolean mConfirmVoteBeforePost;
		public String confirmationAlert;
		public String thankYouAlert;
		
		public VotingParams(JSONObject jCustomParams) {
			this.mEnabled = false;
			this.maxStars = 0;
			this.mConfirmVoteBeforePost = false;
			
		    if (jCustomParams != null) {
			    JSONObject jVotingParams = Utils.getJsonObjectVal(jCustomParams, "voting");
			    if (jVotingParams != null) {
					mEnabled = Utils.getJsonBooleanVal(jVotingParams, "enable");
					maxStars = Utils.getJsonIntVal(jVotingParams, "maxStars");
					mConfirmVoteBeforePost = Utils.getJsonBooleanVal(jVotingParams, "confirmVoteBeforePost");
					confirmationAlert = Utils.getJsonStringVal(jVotingParams, "confirmationAlert");
					thankYouAlert = Utils.getJsonStringVal(jVotingParams, "thankYouAlert");
			    }
		    }
		}

		/**
		 * Asks for confirmation only when the flag is set and there is alert text to show.
		 */
		public boolean showConfirmVoteAlert() {
			return this.mConfirmVoteBeforePost && !Utils.isEmpty(this.confirmationAlert);
		}

		/**
		 * Voting needs the flag, a positive star count and a thank-you text; for example,
		 * "enable": true with maxStars 0 still counts as disabled.
		 */
		public boolean isEnabled() {
			return this.mEnabled && maxStars > 0 && !Utils.isEmpty(this.thankYouAlert); 
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		
	    // get extras
	    Bundle b = getIntent().getExtras();
	    // The extra must be an AppConfigurationSimple, since the cast fails for any other
	    // parcelable type.
	    mAppConfiguration = (AppConfigurationSimple) b.getParcelable(BUNDLE_KEY_APP_CONFIGURATION);
	    ArrayList<ImageDetails> images = b.getParcelableArrayList(BUNDLE_KEY_IMAGES);
	    mShowSummary= b.getBoolean(BUNDLE_KEY_SHOW_SUMMARY, false);
        // The custom params arrive as a JSON string; when parsing yields null, both the zoom flag
        // and VotingParams keep their defaults.
        JSONObject jCustomParams = Utils.getJsonObjectVal(b.getString(BUNDLE_KEY_CUSTOM_PARAMS));

        if (jCustomParams != null) {
        	JSONObject jAlbumParams = Utils.getJsonObjectVal(jCustomParams, "photoAlbumAndroid");
        	if (jAlbumParams != null) {
        		mShowZoomIcon = Utils.getJsonBooleanVal(jAlbumParams, "showZoomIcon");
	        }
        }
        mVotingParams = new VotingParams(jCustomParams);
		mScreenId = b.getString(BUNDLE_KEY_SCREEN_ID);
		
	    this.setContentView(R.layout.image_scroller_activity);
	    // -1 means no requested start page; values outside the list are ignored below.
	    int startImagePos = -1;
	    if (b.containsKey(BUNDLE_KEY_START_IMAGE_POS)) {
	    	startImagePos = b.getInt(BUNDLE_KEY_START_IMAGE_POS);
	    }
	    
        // A missing or empty image list shows an error alert, and dismissing it finishes the
        // activity.
        if (images != null && images.size() > 0) {
            if (mVotingParams.isEnabled()) {
	            // One preference file per app id keeps the vote records of different apps apart.
	            String prefFile = "votes-" + mAppConfiguration.getAppId();
	            mVotingPref = getSharedPreferences(prefFile, Context.MODE_PRIVATE);
            }
				
	        ViewPager gallery = (ViewPager) findViewById(R.id.galleryPager);
	        mImageAdapter = new ImageAdapter(this, images);
			gallery.setAdapter(mImageAdapter);
			
		    // With 5 images, a start position of 5 is ignored and the pager stays on the first
		    // page.
		    if (startImagePos >= 0 && startImagePos < images.size()) {
		    	gallery.setCurrentItem(startImagePos);
		    }
			
		    CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
			// When summaries are shown, the dot indicator replaces the "n of m" header that pages
			// otherwise display.
			if (mShowSummary) {
				indicator.setViewPager(gallery);
				indicator.setVisibility(ViewGroup.VISIBLE);
			} else {
				indicator.setVisibility(ViewGroup.GONE);			
			}

	    } else {
	    	Utils.showErrorAlert(this, "No photos to display", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mActivity.finish();
				}
			});
	    }
    }
	
	@Override
    public void onLowMemory() {
		super.onLowMemory();
		// The adapter is null when there were no images to show.
		if (mImageAdapter != null) {
			mImageAdapter.clearCache();
		}
    }

	/**
	 * One dialog instance is created lazily and reused for every vote.
	 */
	private void showLoadingDialog() {
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(mActivity);
		}
		mLoadingDialog.showProgressDialog();
	}
	
	private void hideLoadingDialog() {
		if (mLoadingDialog != null) {
			mLoadingDialog.hideProgressDialog();
		}
	}

	@Override
    protected String getLogTag() {
    	return "ImageScrollerActivity";
    }

    
	/**
	 * Supplies one inflated page per image to the ViewPager, sharing a single bitmap cache across
	 * pages.
	 */
	public class ImageAdapter extends PagerAdapter {
	    private ArrayList<ImageDetails> mImages;
	    private Context mContext;
	    private BitmapDownloader mBitmapDownloader;
	    private int mMaxThumbnailWidth;
	    private int mMaxThumbnailHeight;

	    public ImageAdapter(Context c, ArrayList<ImageDetails> images) {
	    	mContext = c;
	    	mImages = images;
		    // Gives the bitmap cache a quarter of the figure reported by getAvailableMemory.
		    int cacheSize = Utils.getAvailableMemory(c)/4;
	        mBitmapDownloader = new BitmapDownloader(cacheSize);
	        
            // Set the max thumbnail width/height to the width/height of the screen, so we make the 
            // thumbnail as big as possible.
            mMaxThumbnailWidth = Utils.getScreenWidth((Activity)mContext);
            mMaxThumbnailHeight = Utils.getScreenHeight((Activity)mContext);
            // rotation is handled dynamically by android, so we just want to make sure thumbnail width/height are set to max of the two
            if (mMaxThumbnailHeight > mMaxThumbnailWidth) {
            	// A 720x1280 screen gives 1280x1280, so the same requested rendition fits both
            	// orientations.
            	mMaxThumbnailWidth = mMaxThumbnailHeight;
            } else {
            	mMaxThumbnailHeight = mMaxThumbnailWidth;
            }
	    }
	    
	    public void clearCache() {
	    	mBitmapDownloader.clearCache();
	    }
	    
	    @Override
	    public int getCount() {
	        return mImages.size();
	    }
	    
	    private String getImageUrl(String imageUrl) {
			// Requests a server-scaled copy limited to the square size computed in the
			// constructor, passing the image's own URL as an encoded parameter.
			return Utils.getBralaVikUrl("/getImage.cfm?iWidth=" + mMaxThumbnailWidth + "&iHeight=" + mMaxThumbnailHeight + "&image=" + Utils.encodeURLParam(imageUrl), mAppConfiguration);
	    }

	    /**
	     * Posts one vote, blocks the bar and shows a loading dialog while the request runs, then
	     * either records the vote locally or resets the bar so the user can retry.
	     */
	    private void submitVote(RatingBar ratingBar, String ratingId, double rating) {
	    	String deviceId = Utils.getDeviceUnqId(mContext);
    		// The check value hashes the rating id, rating and device id between fixed strings;
    		// the rating is a double, so three stars appears as "3.0" both here and in the query.
    		String cd = Utils.md5("SECRET_PLACEHOLDER-" + ratingId + rating + deviceId + "-SECRET_PLACEHOLDER");
    		String url = Utils.getBralaVikUrl("/device.cfm?cAction=RATING&app_article_id=" + mAppConfiguration.getAppId() + "&ratingid=" + ratingId + "&rating=" + rating + "&udid=" + Utils.encodeURLParam(deviceId) + "&cd=" + Utils.encodeURLParam(cd), mAppConfiguration);
	    	ABFileDownloader fd = ABFileDownloader.getFileDownloader();
	    	showLoadingDialog();
	    	// Disabling the bar before the request starts stops a second vote from being sent
	    	// while the first is in flight.
	    	ratingBar.setEnabled(false);
			fd.downloadToString(url, new ABFileDownloader.OnDownloadToStringCompleteListener() {
				public void onComplete(boolean success, String fileContents, boolean cancelled, Hashtable<String, String> headerValues) {
					hideLoadingDialog();
					if (success) {
						ABParsedJsonResult result = Utils.parseBralavikResultJson(fileContents);
						// The stored date and the rating (truncated to int) are what showRatingBar
						// reads to lock the bar for a day.
						if (result.isSuccess()) {
				    		SharedPreferences.Editor edit = mVotingPref.edit();
				            edit.putLong("vote-" + ratingId + "-date", (new Date()).getTime());
				            edit.putInt("vote-" + ratingId + "-rating", (int)rating);
				            edit.commit();
				            ratingBar.setEnabled(false);
							Utils.showInfo(mContext, mVotingParams.thankYouAlert);
						} else {
							Utils.showErrorAlert(mContext, result.getUserMsg());
							// Clearing the stars and re-enabling the bar lets the user try again;
							// this setRating call is not from the user, so it does not post
							// another vote.
							ratingBar.setRating(0);
							ratingBar.setEnabled(true);
						}						
					} else {							
						Utils.showErrorAlert(mContext, "There was an error sending the vote to the server");
						ratingBar.setRating(0);
						ratingBar.setEnabled(true);
					}
				}
			});	    		    	
	    }
	    
	    /**
	     * Shows the star bar for one page when voting is enabled and the image carries a rating
	     * id, otherwise hides the whole rating area.
	     */
	    private void showRatingBar(View placeHolder, ImageDetails imageDetails) {
    	    ViewGroup ratingBarOuter = (ViewGroup) placeHolder.findViewById(R.id.ratingBarOuter);

    	    if (mVotingParams.isEnabled()) {
		    	double currentRating = 0;
		    	String ratingId = null;
    	    	// The image's own custom params carry "rating", shown as the current value, and
    	    	// "ratingId", which keys the vote; without a ratingId the rating area is hidden.
    	    	if (!Utils.isEmpty(imageDetails.getCustomParams())) {
			    	JSONObject jImgCustomParams = Utils.getJsonObjectVal(imageDetails.getCustomParams());
			    	if (jImgCustomParams != null) {
			    		currentRating = Utils.getJsonDoubleVal(jImgCustomParams, "rating");
			    		ratingId = Utils.getJsonStringVal(jImgCustomParams, "ratingId");
			    	}
    	    	}
    	    	
		    	if (!Utils.isEmpty(ratingId)) {
		            long userVoteDt = mVotingPref.getLong("vote-" + ratingId + "-date", 0); 
		            boolean canVote = true;
		            int userRating = 0;
		            // A stored date of 0 means this device has no recorded vote for the id.
		            if (userVoteDt > 0) {
		            	long now = (new Date()).getTime();
		            	if (now - userVoteDt < MILLIS_PER_DAY) {
		            		canVote = false;
		                    userRating = mVotingPref.getInt("vote-" + ratingId + "-rating", 0);
		            		// A stored rating outside the current star range shows as zero; for
		            		// example, 5 stored when maxStars is now 3 becomes 0.
		            		if (userRating < 0 || userRating > mVotingParams.maxStars) {
		            			userRating = 0;
		            		}		            		
		            	}
		            }
		    	    
		            RatingBar ratingBar = (RatingBar) placeHolder.findViewById(R.id.ratingBar);
		    	    TextView tvRatingVal = (TextView) placeHolder.findViewById(R.id.tvRatingBarVal);
		    	    
		    	    ratingBar.setVisibility(View.VISIBLE);
		    	    ratingBar.setNumStars(mVotingParams.maxStars);
		    	    ratingBar.setStepSize(1);
		    	    ratingBar.setRating(userRating);
		    	    ratingBar.setEnabled(canVote);
		    	    
		    	    // Shows the value from the image params as text, for example "4.5".
		    	    tvRatingVal.setText("" + currentRating);
		    	    
		    	    final String ratingIdForPost = ratingId; // have to create a final var for use in the anonymous onRatingChange function
		    	    ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
		    	    	public void onRatingChanged(final RatingBar ratingBar, float rating, boolean fromUser) {
		    	    	    // Only user changes post or confirm a vote, so the programmatic resets
		    	    	    // to zero elsewhere never trigger one.
		    	    	    if (fromUser && mVotingParams.showConfirmVoteAlert()) {
		    	    	    	// "%@" in the alert text becomes the rounded star count; "Vote %@
		    	    	    	// stars?" with a rating of 3.0 reads "Vote 3 stars?".
		    	    	    	Utils.showAlert(mContext, "Confirmation?", mVotingParams.confirmationAlert.replace("%@", "" + Math.round(rating)), true, 
		    	    	    			new DialogInterface.OnClickListener() {
			    					        public void onClick(DialogInterface dialog, int which) {
			    					            switch (which) {
			    					            case DialogInterface.BUTTON_POSITIVE:
			    					            	submitVote(ratingBar, ratingIdForPost, rating);
			    				        		    break;

			    					            case DialogInterface.BUTTON_NEGATIVE:
			    				        		    // Declining clears the stars but leaves the bar
			    				        		    // enabled for another try.
			    				        		    ratingBar.setRating(0);
			    				        		    break;
			    					            }
			    					        }
			    				    	});
		    	    	    } else if (fromUser) {
		    	    	    	submitVote(ratingBar, ratingIdForPost, rating);
		    	    	    }
		    	    	}		    	    	
		    	    });
		    	    
		    	    
		    	} else {
					ratingBarOuter.setVisibility(View.GONE);
		    	}
    	    } else {
    	    	ratingBarOuter.setVisibility(View.GONE);
    	    }
	    }
	    
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        // Built once per page and captured by the click listener below.
	        final String imageUrl = getImageUrl(mImages.get(position).getUrl());
			// Inflated without a parent, so full-size layout params are set explicitly before it
			// is added to the pager.
			View placeHolder = getLayoutInflater().inflate(R.layout.image_scroller_image, null);
			placeHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			ImageView imageView = (ImageView) placeHolder.findViewById(R.id.imageScrollerViewImageView);
			ProgressBar loadingIcon = (ProgressBar) placeHolder.findViewById(R.id.imageScrollerViewProgressBar);
			TextView headerTextView = (TextView) placeHolder.findViewById(R.id.imageScrollerViewHeaderText);
			TextView photoTitleView = (TextView) placeHolder.findViewById(R.id.imageScrollerViewPhotoTitle);
			ImageView zoomIcon = (ImageView) placeHolder.findViewById(R.id.imageZoomIcon);
			
			imageView.setVisibility(View.GONE);
			if (mShowZoomIcon) {
				zoomIcon.setVisibility(View.VISIBLE);
			} else {
				zoomIcon.setVisibility(View.GONE);
			}
			loadingIcon.setVisibility(View.VISIBLE);
			// Summary mode shows title and summary; otherwise the header reads position+1, the
			// "of" string resource and the count, so the first of five images shows "1", the
			// resource text and "5".
			if (mShowSummary) {
				headerTextView.setText(mImages.get(position).getTitle());
				if (mImages.get(position).getSummary() != null) {
					photoTitleView.setText(mImages.get(position).getSummary());
				} else {
					photoTitleView.setText("");
				}
			} else {
				headerTextView.setText(position+1 + " " + getResources().getString(R.string.imageScrollerTitleOf) + " " + mImages.size());
				photoTitleView.setText(mImages.get(position).getTitle());
			}

			showRatingBar(placeHolder, mImages.get(position));
			
			if (imageUrl != null) {
				mBitmapDownloader.populateImageView(imageUrl, imageView, loadingIcon);
			}
	            
			((ViewPager) container).addView(placeHolder);
			
        	View.OnClickListener onClick = new View.OnClickListener() {
    	        public void onClick(View v) {
    	        	// Turns the scaled URL into a remote image URL and opens it in the full-screen
    	        	// zoom viewer.
    	        	String remoteImageUrl = ABImage.getRemoteImageUrl(imageUrl, mAppConfiguration);
    	        	Intent intent = new Intent(mActivity, ImageViewerActivity.class);
    	        	intent.putExtra(ImageViewerActivity.BUNDLE_KEY_IMAGE_URL, remoteImageUrl);
    	        	startActivity(intent);	
    	        }
    	    };        	
    	    
			
    	    imageView.setOnClickListener(onClick);	
    	    if (mShowZoomIcon) {
    	    	zoomIcon.setOnClickListener(onClick);
    	    }
    	    
			return placeHolder;
	    }
	    
		/**
		 * Assumes the inflated page root is a LinearLayout, as isViewFromObject does too.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {		
			((ViewPager) container).removeView((LinearLayout)object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((LinearLayout) object);
		}
	}

}
