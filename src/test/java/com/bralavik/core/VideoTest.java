/*
 * Checks playVideo links. The first test follows a link, builds VideoActivity from the intent it
 * starts, and checks the player's URI and start state, and that the spinner hides once the
 * prepared listener fires. The second drives the error listener and the missing-URL case directly.
 * It then calls BralaVikHelper.handleCustomUrl on a bare Activity to check YouTube routing, with
 * and without a vnd.youtube handler installed.
 */
package com.bralavik.core;

import static com.bralavik.core.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.VideoView;

import com.bralavik.app603239.AppConfiguration;
import com.bralavik.app603239.MainActivity;
import com.bralavik.core.activities.VideoActivity;
import com.bralavik.stubs.host.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

/** J15: playVideo links play in VideoActivity; YouTube videos go to the YouTube app or the browser. */
public class VideoTest extends AppTestBase {

    private static final String CLIP = "http://builder.example/video/clip.mp4";

    @Test
    public void videoLinkPlaysInVideoActivityUntilPrepared() throws Exception {
        MainActivity main = start(server, 1001);
        // Everything after "playVideo/" is the video URL the player receives.
        follow(wrapper(main), "tt://custom/playVideo/" + CLIP);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoVideoView));
        assertEquals(CLIP, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(View.VISIBLE, video.findViewById(R.id.videoProgress).getVisibility());
        // Nothing prepares media here, so the prepared callback is invoked by hand with no player.
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, video.findViewById(R.id.videoProgress).getVisibility());
    }

    @Test
    public void playerErrorMissingUrlAndYouTube() {
        Intent intent = new Intent().putExtra(VideoActivity.INTENT_KEY_VIDEO_URL, CLIP);
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // Returning true marks the error as handled.
        assertTrue(shadowOf((VideoView) video.findViewById(R.id.videoVideoView)).getOnErrorListener().onError(null, 1, 0));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(video.getString(R.string.videos_cannot_be_played), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The alert's positive button finishes the activity.
        assertTrue(video.isFinishing());
        VideoActivity noUrl = Robolectric.buildActivity(VideoActivity.class).setup().get();
        // Without the URL extra, the activity shows this alert and sets no video URI.
        assertEquals("Video url not passed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf((VideoView) noUrl.findViewById(R.id.videoVideoView)).getVideoURIString());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BralaVikHelper helper = new BralaVikHelper(activity, new AppConfiguration());
        // With no vnd.youtube handler installed, the watch URL is started unchanged.
        assertTrue(helper.handleCustomUrl("tt://custom/playVideo/http://www.youtube.com/watch?v=abc123"));
        assertEquals("http://www.youtube.com/watch?v=abc123", shadowOf(activity).getNextStartedActivity().getDataString());
        ComponentName youtube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.Watch");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("vnd.youtube");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(youtube);
        // A view activity for the vnd.youtube scheme stands for an installed YouTube app.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(youtube, filter);
        assertTrue(helper.handleCustomUrl("tt://custom/playVideo/http://youtube.com/watch?v=abc123"));
        assertEquals("vnd.youtube:abc123", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
