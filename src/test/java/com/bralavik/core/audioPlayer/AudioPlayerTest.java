package com.bralavik.core.audioPlayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralavik.app603239.MainActivity;
import com.bralavik.core.AppActivityBase;
import com.bralavik.core.R;
import com.bralavik.stubs.host.AppTestBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** J16: songs (MediaPlayer) and streams (AAC player stand-in) in the player strip, with the ongoing notification. */
public class AudioPlayerTest extends AppTestBase {

    private static final String SONG_LINK = "tt://custom/playAudio/0/%2Faudio%2Fsong.mp3/My%20song";
    private static final String STREAM_LINK = "tt://custom/playAudio/1/%2Faudio%2Fstream.aac/Radio";
    private static final String VIDEO_LINK = "rtsp://builder.example/video.mp4";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView page;

    /**
     * Runs before and after each test, so a player left by a test that failed midway is released
     * before the next one starts.
     */
    @Before
    @After
    public void endAudio() throws Exception {
        // the player is static: a device would start each test in a new process
        Field player = ABAudioPlayer.class.getDeclaredField("sABMediaPlayer");
        player.setAccessible(true);
        // Release comes before the field is cleared; clearing first would leave the old player
        // running.
        if (player.get(null) != null)
            ((ABMediaPlayerBase) player.get(null)).release();
        player.set(null, null);
    }

    /** Starts MainActivity (with firstScreen as the app's first screen when given) until the first screen shows. */
    private void start(String firstScreen) throws Exception {
        // ShadowMediaPlayer rejects a data source with no media info. This registers the song's
        // full URL at 205000 ms (03:25) with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://builder.example/audio/song.mp3?android_ver=111"),
                new ShadowMediaPlayer.MediaInfo(205000, 0));
        if (firstScreen != null) {
            JSONObject app = server.data().getJSONObject("apps").getJSONObject("603239");
            // The id goes into firstScreenId and is also appended to the app's screens, so the app
            // opens on that screen.
            app.put("firstScreenId", Integer.parseInt(firstScreen)).getJSONArray("screens").put(Integer.parseInt(firstScreen));
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits until the page placeholder shows and the loading dialog is closed, with up to 30 s
        // allowed.
        assertTrue(runUntil(() -> activity.findViewById(R.id.webViewPlaceholderOuter).getVisibility() == View.VISIBLE
                && !ShadowDialog.getLatestDialog().isShowing(), 30000));
        page = (WebView) ((ViewGroup) activity.findViewById(R.id.webViewPlaceholderInternal)).getChildAt(0);
    }

    /** A tap on a link of the page, as the WebView reports it. */
    private void tap(String url) {
        // Goes straight to the WebViewClient, so the player sees the link as it would on a real
        // tap.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shows(int id) {
        return view(id) != null && view(id).getVisibility() == View.VISIBLE;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static long streamPlayers() {
        // A stream player runs on a thread named "AACPlayer". Once that thread ends, it drops out
        // of this count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("AACPlayer") && t.isAlive()).count();
    }

    @Test
    public void songLinkPlaysInTheStripWithAnOngoingNotification() throws Exception {
        start(null);
        tap(SONG_LINK);
        assertTrue(runUntil(() -> shows(R.id.mediaPlayerStripPause), 5000));
        assertEquals("My song", text(R.id.mediaPlayerStripSongName));
        // The duration comes from the registered 205000 ms: 205 s is 3 min 25 s.
        assertEquals("03:25", text(R.id.mediaPlayerStripDuration));
        assertEquals("00:00", text(R.id.mediaPlayerStripElapsed));
        assertFalse(shows(R.id.mediaPlayerStripPlay));
        assertEquals(1, notifications().size());
        Notification playing = notifications().get(0);
        assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification brings the user back to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());

        view(R.id.mediaPlayerStripPause).performClick();
        // A paused song keeps no notification, and a later play brings it back.
        assertTrue(notifications().isEmpty());
        assertTrue(shows(R.id.mediaPlayerStripPlay) && shows(R.id.mediaPlayerStripClose));
        view(R.id.mediaPlayerStripClose).performClick();
        // The strip is removed on the main looper after the close, so its views are gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(view(R.id.mediaPlayerStripSongName));
    }

    @Test
    public void songControlsSeekCollapseAndPlayInTheBackgroundUntilAVideoStarts() throws Exception {
        start(null);
        tap(SONG_LINK);
        assertTrue(runUntil(() -> shows(R.id.mediaPlayerStripPause), 5000));
        SeekBar seekBar = (SeekBar) view(R.id.mediaPlayerStripProgress);
        // The seek bar's range is the song's duration in ms.
        assertEquals(205000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true); // a drag
        shadowOf(getMainLooper()).idle(); // seek complete: the times are read from the player again
        assertEquals("01:05", text(R.id.mediaPlayerStripElapsed));
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar); // a touch that leaves the thumb
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)); // the times go on
        assertNotEquals("01:05", text(R.id.mediaPlayerStripElapsed));
        view(R.id.mediaPlayerStripPause).performClick();
        view(R.id.mediaPlayerStripPlay).performClick();
        assertTrue(shows(R.id.mediaPlayerStripPause));
        assertEquals(1, notifications().size());

        view(R.id.mediaPlayerStripToggle).performClick(); // collapse: only the toggle stays
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shows(R.id.mediaPlayerStripComponentsContainer));
        view(R.id.mediaPlayerStripToggle).performClick();
        assertTrue(shows(R.id.mediaPlayerStripComponentsContainer));

        // Only the activity stops here, and the notification outlives it.
        controller.pause().stop(); // the user leaves the app: the song plays on
        assertEquals(1, notifications().size());
        controller.start().resume();
        assertTrue(shows(R.id.mediaPlayerStripPause));

        tap(VIDEO_LINK);
        assertTrue(notifications().isEmpty());
        // A video stops the song and takes its notification along.
        assertEquals("com.bralavik.core.activities.VideoActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Mend: a song that ends while the screen is detached from the player (as in a rotation) takes its notification along. */
    @Test
    public void songEndingWhileDetachedTakesItsNotification() throws Exception {
        start(null);
        tap(SONG_LINK);
        assertTrue(runUntil(() -> notifications().size() == 1, 5000));
        Field player = AppActivityBase.class.getDeclaredField("mAudioPlayer");
        player.setAccessible(true);
        ((ABAudioPlayer) player.get(activity)).detachAudioPlayer();
        // Moving the looper's clock past 205 s lets the player report the song's end.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(4)); // past the song's 03:25
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void contentScreenStartsAStreamAndAFailingStreamShowsTheError() throws Exception {
        start("8001"); // startPlayingAudio, isStream, /audio/stream.aac
        // the notification shows on the player's thread, the strip's name once the UI thread has run
        assertTrue(runUntil(() -> notifications().size() == 1 && text(R.id.mediaPlayerStripSongName).equals("Radio"), 5000));
        assertNull(view(R.id.mediaPlayerStripProgress)); // a stream has no seek bar or times
        assertTrue(shows(R.id.mediaPlayerStripPause));
        assertTrue(server.requests().contains("/audio/stream.aac?android_ver=111"));

        tap("tt://custom/playAudio/1/%2Faudio%2Fmissing.aac/Gone");
        // A stream that fails puts the error text in place of the name.
        assertTrue(runUntil(() -> text(R.id.mediaPlayerStripSongName).equals("Error while playing"), 5000));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void streamStoppedWhileStillConnectingEndsItsPlayer() throws Exception {
        start(null);
        tap(STREAM_LINK);
        tap("tt://custom/playAudio/1/%2Faudio%2Fstream.aac/Other"); // a new stream replaces it while connecting
        tap(VIDEO_LINK); // a video stops the new one while connecting
        // Both players end even though neither finished connecting.
        assertTrue(runUntil(() -> streamPlayers() == 0, 3000));

        tap(STREAM_LINK);
        controller.pause().stop(); // the user leaves during "Preparing..."
        assertTrue(runUntil(() -> streamPlayers() == 0, 3000));
    }
}
