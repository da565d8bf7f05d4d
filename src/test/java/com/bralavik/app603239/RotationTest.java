/*
 * Rotates a started MainActivity by adding the landscape qualifier and sending a configuration
 * change through its ActivityController, then checks what survives. The first test plays audio
 * from a page link so the strip is up; the media info is registered first. It expects the same
 * activity with a new layout that still holds the same page WebView, the toolbar and the strip,
 * and no new start-page fetch. The second test shows a custom full-screen view and expects the
 * layout to stay as it is until that view is hidden.
 */
package com.bralavik.app603239;

import static com.bralavik.app603239.Page.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.bralavik.core.R;
import com.bralavik.stubs.host.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J22: a rotation keeps the loaded pages, the toolbar and the audio strip; a page's view shown full screen. */
public class RotationTest extends AppTestBase {

    /**
     * "+land" adds landscape to the current qualifiers; configurationChange delivers it to the
     * live activity, and idle runs whatever that posts.
     */
    private static void rotate(ActivityController<MainActivity> c) {
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        idle();
    }

    @Test
    public void rotationRebuildsTheLayoutAroundThePageToolbarAndAudioStrip() {
        // The shadow media player plays only data sources registered with it; this one lasts
        // 205000 ms and has no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://builder.example/audio/song.mp3?android_ver=111"),
                new ShadowMediaPlayer.MediaInfo(205000, 0));
        ActivityController<MainActivity> c = start(MainActivity.class);
        MainActivity a = c.get();
        open(a, 104, "3001", 0, 0); // Article: the browser toolbar always shows
        WebView page = wrapper(a);
        follows(page, "tt://custom/playAudio/0/%2Faudio%2Fsong.mp3/Song");
        assertTrue(runUntil(() -> shows(a, R.id.mediaPlayerStripPause), 5000));
        View layout = a.findViewById(R.id.outerLayout);

        rotate(c);
        // Same instance, so the activity handles the change itself instead of being recreated.
        assertSame(a, c.get());
        // The layout itself is inflated again.
        assertNotSame(layout, a.findViewById(R.id.outerLayout));
        // The page WebView is moved into the new layout rather than loaded again; the start page
        // is still requested only once.
        assertSame(page, wrapper(a));
        assertTrue(shows(a, R.id.webViewPlaceholderOuter) && shows(a, R.id.webViewPlaceholderInternal));
        assertTrue(shows(a, R.id.topToolbar));
        assertTrue(shows(a, R.id.mediaPlayerStripPause));
        assertTrue(called("updateWrapperSize("));
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("/en/mobile_view/")).count());

        a.findViewById(R.id.mediaPlayerStripPause).performClick(); // the user ends the audio
        a.findViewById(R.id.mediaPlayerStripClose).performClick();
    }

    @Test
    public void pageViewShownFullScreenStaysOverARotationUntilHidden() {
        ActivityController<MainActivity> c = start(MainActivity.class);
        MainActivity a = c.get();
        WebChromeClient chrome = shadowOf(wrapper(a)).getWebChromeClient();
        View video = new View(a);
        int[] hidden = {0};
        // The hide callback counts its calls; showing the view attaches it to the window's decor
        // view.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(a.getWindow().getDecorView(), video.getParent());

        View layout = a.findViewById(R.id.outerLayout);
        rotate(c);
        // The layout is the same object, so nothing was inflated while the full-screen view was
        // up.
        assertSame(layout, a.findViewById(R.id.outerLayout)); // nothing rebuilt under the full-screen view
        assertSame(a.getWindow().getDecorView(), video.getParent());

        chrome.onHideCustomView();
        idle();
        assertNull(video.getParent());
        assertEquals(1, hidden[0]);
        // Once the view is hidden, the requested orientation is portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
    }
}
