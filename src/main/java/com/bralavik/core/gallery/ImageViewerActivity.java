/*
 * Downloads one image from the URL in the launching intent and shows it in a pinch-zoom view, with
 * a progress bar until the download finishes. The download task is kept so onStop can cancel it,
 * and onRestart starts it again when the image has not been shown yet. A missing URL shows an
 * error alert whose button finishes the activity.
 */
package com.bralavik.core.gallery;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.bralavik.core.R;
import com.bralavik.core.utilType.ABActivityBase;
import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.Utils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.Hashtable;

public class ImageViewerActivity extends ABActivityBase {
    public static final String BUNDLE_KEY_IMAGE_URL = "IMAGE_URL";
    public static final String BUNDLE_KEY_MAX_ZOOM = "MAX_ZOOM";
    private static final int DEFAULT_MAX_ZOOM = 4;

    private Activity mActivity;
	private ImageViewTouch mImageView;
	private ProgressBar mProgressBar;
	private ABFileDownloader.DownloadFileTask mDownloadTask;
	private int mMaxZoom = DEFAULT_MAX_ZOOM;
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        mActivity = this;
	    String imageUrl = null;
	    Bundle b = getIntent().getExtras();
	    if (b != null) {
	        imageUrl = b.getString(BUNDLE_KEY_IMAGE_URL);
	        mMaxZoom = b.getInt(BUNDLE_KEY_MAX_ZOOM, DEFAULT_MAX_ZOOM);
	    }
	    
	    // The window feature request has to come before setContentView, so it runs ahead of the
	    // layout being set.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.image_viewer_activity);
        
        if (imageUrl != null) {
            mProgressBar = (ProgressBar) findViewById(R.id.ImageViewerProgressBar);
            mImageView = (ImageViewTouch) findViewById(R.id.imageViewerImageView);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            showImage(imageUrl);        	
        } else {
	    	Utils.showErrorAlert(this, "No photo to display", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mActivity.finish();
				}
			});
        }
	}
        
    private void showImage(String imageUrl) {
    	ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();
    	mDownloadTask = fileDownloader.downloadToBitmap(
    			imageUrl, 
    			new ABFileDownloader.OnDownloadToBitmapCompleteListener() {
					public void onComplete(boolean success, Bitmap bitmap, boolean cancelled, Hashtable<String, String> headerValues) {			
						// Updates run only when isActive reports true.
						if (isActive()) {
							if (success) {
						    	mImageView.setImageBitmap(bitmap, null, ImageViewTouchBase.ZOOM_INVALID, ImageViewTouchBase.ZOOM_INVALID);						
							} else {
								Utils.showError(mActivity, getResources().getString(R.string.imageViewerDownloadingImageError));
							}						
							// Both outcomes reveal the view and hide the progress bar, so after a
							// failed download onRestart no longer retries.
							mImageView.setVisibility(View.VISIBLE);
							mProgressBar.setVisibility(View.GONE);
						}
					}
				}    	
    	);
    }
    
    @Override
    public void onStop() {
        super.onStop();
    	// The task is null when no URL was given, because showImage never ran.
    	if (mDownloadTask != null) {
    		mDownloadTask.abCancel();
    	}
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The download cancelled in onStop starts again while the image is not shown yet.
        if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
            showImage(getIntent().getExtras().getString(BUNDLE_KEY_IMAGE_URL));
        }
    }
    
	@Override
    protected String getLogTag() {
    	return "ImageViewerActivity";
    }
}
