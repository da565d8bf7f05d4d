/*
 * Full-screen video player screen: onCreate reads a video URL from the launching intent's extras
 * and, when it is non-blank, startVideo hands it to the layout's VideoView with a progress view
 * shown until the player is prepared. A missing or blank URL, or any playback error, shows an
 * error alert whose button finishes the activity, so the screen does not stay open without a
 * playable video. mActivity holds the activity for the anonymous dialog listeners, where this
 * refers to the listener.
 */
package com.bralavik.core.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bralavik.core.R;
import com.bralavik.core.utilType.ABActivityBase;
import com.bralavik.core.utils.Utils;

public class VideoActivity extends ABActivityBase {
    /**
     * Intent extra key under which callers must put the video URL string.
     */
    public static final String INTENT_KEY_VIDEO_URL = "VIDEO_URL";

    View mProgress;
    private Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        mActivity = this;

        Bundle extras = getIntent().getExtras();
        String url = null;
        if (extras != null) {
            if (extras.containsKey(INTENT_KEY_VIDEO_URL)) {
                url = extras.getString(INTENT_KEY_VIDEO_URL);
            }
        }


        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_activity);

        // Trimming makes a whitespace-only URL such as "  " take the error branch, just like a
        // missing one.
        if (url != null && !url.trim().equals("")) {
            startVideo(url);
        } else {
            Utils.showErrorAlert(this, "Video url not passed",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            mActivity.finish();
                        }
                    });
        }
    }

    private void startVideo(String url) {
        // Low-profile mode dims the system bars; the flag needs API 11, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        VideoView videoView = (VideoView) findViewById(R.id.videoVideoView);
        mProgress = findViewById(R.id.videoProgress);
        mProgress.setVisibility(View.VISIBLE);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mProgress.setVisibility(View.GONE);
            }
        });
        // Returning true marks the error as handled, so VideoView shows no default error dialog
        // besides this alert.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Utils.showErrorAlert(mActivity,
                        R.string.videos_cannot_be_played,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                mActivity.finish();
                            }
                        });

                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(url));
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        videoView.start();
    }

    @Override
    protected String getLogTag() {
        return "VideoActivity";
    }
}
