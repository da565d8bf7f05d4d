/*
 * Tests of listing screens. An HTML5 listing's options add two tag menu items, a map item and a
 * mail button, and options that are not JSON fall back to a bare listing. Photo grids start
 * ImageGridActivity with either the album's options or the defaults.
 */
package com.bralavik.app603239;

import static com.bralavik.app603239.Page.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bralavik.core.R;
import com.bralavik.core.gallery.ImageDetails;
import com.bralavik.core.gallery.ImageGridActivity;
import com.bralavik.stubs.host.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;

/** J5: a listing screen (listingScreenLoaded): HTML5 with tags, map and buttons, or a photo grid. */
public class ListingScreenTest extends AppTestBase {

    @Test
    public void html5ListingSetsTagsMapAndButtons() {
        MainActivity a = start(MainActivity.class).get();
        open(a, 104, "3006", 0, 5); // More, About, Places
        // Button item 301 appears only after its icon has downloaded, so the test waits up to ten
        // seconds before reading the other items.
        assertTrue(runUntil(() -> menu(a).findItem(301) != null, 10000)); // the button's icon arrived
        assertEquals("favourite", menu(a).findItem(201).getTitle());
        assertEquals("later", menu(a).findItem(202).getTitle());
        // For this listing the map item 5 is on and the share item 3 is off.
        assertNotNull(menu(a).findItem(5));
        assertNull(menu(a).findItem(3));
        // Picking the button starts a mail intent addressed as the listing's options say.
        pick(a, 301);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertArrayEquals(new String[]{"places@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        calls(wrapper(a), "Android", "listingScreenLoaded", "{not json"); // the defaults: an HTML5 listing with nothing on
        assertNull(menu(a).findItem(201));
        assertNull(menu(a).findItem(5));
        assertTrue(shows(a, R.id.webViewPlaceholderInternal));
    }

    @Test
    public void photoGridStartsTheAlbumWithItsOptionsOrDefaults() {
        MainActivity a = start(MainActivity.class).get();
        open(a, 103, "1003");
        Intent grid = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals("Photos", grid.getStringExtra("TITLE"));
        assertEquals("1003", grid.getStringExtra("SCREEN_ID"));
        assertEquals(3, grid.getParcelableArrayListExtra("IMAGES").size());
        assertTrue(grid.getBooleanExtra("SHOW_GRID_VIEW", false));
        assertTrue(grid.getBooleanExtra("SHOW_SUMMARY", false));
        assertTrue(grid.getStringExtra("CUSTOM_PARAMS").contains("\"voting\""));
        // After the grid starts, the wrapper is told to go back, which shows up as a
        // goBackIfValid() call.
        assertTrue(called("goBackIfValid()"));

        open(a, 104, "1005", 0, 6); // Snapshots (no album options, one photo without url); the wrapper steps back to About
        grid = shadowOf(a).getNextStartedActivity();
        ArrayList<ImageDetails> images = grid.getParcelableArrayListExtra("IMAGES");
        // The photo without a url is left out, so only one image is passed to the grid.
        assertEquals(1, images.size());
        assertTrue(grid.getBooleanExtra("SHOW_GRID_VIEW", false));
        // Without album options the summary is off and no custom params are sent, while the grid
        // view stays on.
        assertFalse(grid.getBooleanExtra("SHOW_SUMMARY", true));
        assertNull(grid.getStringExtra("CUSTOM_PARAMS"));
    }
}
