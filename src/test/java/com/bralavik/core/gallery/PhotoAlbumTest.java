/*
 * Drives the photo album screens through Robolectric: a thumbnail grid opens a swipeable scroller
 * at the tapped photo, and the zoom icon opens a full-image viewer. Each activity is built from
 * the intent the previous one started, via next. The server's request log shows which image URLs
 * were fetched. The second test edits the server's screen data to turn the grid and summaries off,
 * makes downloads fail, and finally empties the photo list.
 */
package com.bralavik.core.gallery;

import static com.bralavik.core.Started.next;
import static com.bralavik.core.gallery.Album.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.bralavik.app603239.MainActivity;
import com.bralavik.core.R;
import com.bralavik.core.Started;
import com.bralavik.stubs.host.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/** J6: the photo album of a PHOTO_GRID listing. */
public class PhotoAlbumTest extends AppTestBase {

    @Test
    public void gridThenScrollerThenZoomableFullImage() {
        // setup runs create, start and resume, so the grid's cells are laid out before they are
        // counted.
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, openGrid()).setup().get();
        GridView cells = grid.findViewById(R.id.gridview);
        assertEquals("Photos", grid.getTitle());
        assertEquals(3, cells.getChildCount());
        // Thumbnails are requested as a square twice the larger thumbnail dimension; e.g. a width
        // of 100 px and a height of 80 px give iWidth=iHeight=200.
        int size = 2 * Math.max(grid.getResources().getDimensionPixelSize(R.dimen.image_grid_thumbnail_width),
                grid.getResources().getDimensionPixelSize(R.dimen.image_grid_thumbnail_height));
        // Waits up to 5000 ms for the third cell to show its image view.
        assertTrue(runUntil(() -> shows(cells.getChildAt(2), R.id.imageGridViewImageView), 5000));
        // The image path is URL-encoded in the query, so each slash appears as %2F.
        assertTrue(server.requests().contains("/getImage.cfm?iWidth=" + size + "&iHeight=" + size + "&image=%2Fimages%2Fphoto3.png&android_ver=111"));

        shadowOf(cells).performItemClick(1);
        // Building the scroller from the grid's started intent hands over the album and the tapped
        // position 1.
        ImageScrollerActivity scroller = Robolectric.buildActivity(ImageScrollerActivity.class, next(grid)).setup().get();
        assertEquals(1, ((ViewPager) scroller.findViewById(R.id.galleryPager)).getCurrentItem());
        View green = page(scroller, "Green");
        assertEquals("A green photo", text(green, R.id.imageScrollerViewPhotoTitle));
        assertTrue(shows(scroller.getWindow().getDecorView(), R.id.indicator));

        green.findViewById(R.id.imageZoomIcon).performClick();
        // An executor that drops tasks keeps the image download pending while the viewer is paused
        // and stopped.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the image is still loading when the user leaves
        ActivityController<ImageViewerActivity> left = Robolectric.buildActivity(ImageViewerActivity.class, next(scroller)).setup().pause().stop();
        // The default executor is restored before the looper is idled, so tasks queued after this
        // point run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        shadowOf(Looper.getMainLooper()).idle();
        ImageViewerActivity viewer = left.restart().resume().get(); // and comes back
        // Ends when the progress bar is hidden; the drawable and visibility checks then show that
        // a loaded image ended the wait.
        assertTrue(runUntil(() -> !shows(viewer.getWindow().getDecorView(), R.id.ImageViewerProgressBar), 5000));
        ImageViewTouch image = viewer.findViewById(R.id.imageViewerImageView);
        assertNotNull(image.getDrawable());
        assertEquals(View.VISIBLE, image.getVisibility());
        // The last request must be for photo2, the photo tapped in the grid.
        assertTrue(server.requests().get(server.requests().size() - 1).contains("image=%2Fimages%2Fphoto2.png"));
    }

    /** Grid off skips to the scroller at the first photo; without summaries "n of m" and no dots; a failed download; no photos. */
    @Test
    public void gridOffNoSummaryFailedDownloadAndEmptyAlbum() throws Exception {
        // Edits to this options object change what the server returns for screen 1003, and it is
        // later fed to the main page.
        JSONObject album = server.data().getJSONObject("screens").getJSONObject("1003").getJSONObject("options");
        album.getJSONObject("customParams").getJSONObject("photoAlbumAndroid").put("showGridView", false).put("showSummary", false);
        MainActivity main = Started.main();
        shadowOf(main).clickMenuItem(103);
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, next(main)).setup().get();
        // With the grid off, the grid activity finishes at once and starts the scroller at the
        // first photo.
        assertTrue(grid.isFinishing());
        ImageScrollerActivity scroller = Robolectric.buildActivity(ImageScrollerActivity.class, next(grid)).setup().get();
        assertEquals(0, ((ViewPager) scroller.findViewById(R.id.galleryPager)).getCurrentItem());
        // Without summaries the page is labelled "n of m" and the title view holds the photo's
        // name.
        View red = page(scroller, "1 of 3");
        assertEquals("Red", text(red, R.id.imageScrollerViewPhotoTitle));
        assertFalse(shows(scroller.getWindow().getDecorView(), R.id.indicator));

        server.setFailing(true);
        // With the server failing, the viewer must hide its progress bar, show the download error
        // toast and stay open.
        red.findViewById(R.id.imageScrollerViewImageView).performClick();
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, next(scroller)).setup().get();
        assertTrue(runUntil(() -> !shows(viewer.getWindow().getDecorView(), R.id.ImageViewerProgressBar), 5000));
        assertEquals(viewer.getString(R.string.imageViewerDownloadingImageError), ShadowToast.getTextOfLatestToast());
        assertFalse(viewer.isFinishing());
        server.setFailing(false);

        // The same options, now with an empty photos array, reach the main page as
        // listingScreenLoaded before the grid is opened again.
        Started.page(main, "listingScreenLoaded", album.put("photos", new JSONArray()).toString());
        Robolectric.buildActivity(ImageGridActivity.class, next(main)).setup();
        assertEquals("No photos to display", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
