/*
 * Robolectric tests of content screens. The first drives one article through its share and map
 * menu items, then sends options that are not JSON and checks that the defaults return. The second
 * checks an article without share or map. It then opens child screens that show the in-app
 * browser, the system browser or a mail form, while the current screen stays 1005. Last, it checks
 * that a configured app with screen titles shows the screen's own title.
 */
package com.bralavik.app603239;

import static com.bralavik.app603239.Page.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.bralavik.core.R;
import com.bralavik.core.maps.ABMapActivity;
import com.bralavik.core.maps.ABMapPoint;
import com.bralavik.stubs.host.AppTestBase;
import com.bralavik.stubs.host.ShadowHostWebView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** J4: a content screen (screenContentLoaded): title, share, map, browser toolbar, external URL, native class. */
public class ContentScreenTest extends AppTestBase {

    /**
     * Reads the screen title from the action bar's custom view, which must be a TextView for the
     * cast to succeed.
     */
    private static String title(MainActivity a) {
        return ((TextView) a.getSupportActionBar().getCustomView()).getText().toString();
    }

    @Test
    public void articleOffersShareAndMapAndShowsTheBrowserToolbar() {
        // The controller is kept so the activity can be paused and resumed at the end of the test.
        ActivityController<MainActivity> started = start(MainActivity.class);
        MainActivity a = started.get();
        open(a, 104, "3001", 0, 0); // More, About, Article
        assertEquals(a.getString(R.string.app_label), title(a)); // 603239 shows no screen titles
        assertTrue(shows(a, R.id.topToolbar));

        // Item 3 is the share action: picking it starts a chooser that wraps an ACTION_SEND, with
        // the article's share link as text and its title as subject.
        assertNotNull(menu(a).findItem(3));
        pick(a, 3);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://builder.example/share/3001", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("An article", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Item 5 opens ABMapActivity with the article's points in the POINTS extra.
        assertNotNull(menu(a).findItem(5));
        pick(a, 5);
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(ABMapActivity.class.getName(), map.getComponent().getClassName());
        ArrayList<ABMapPoint> points = map.getParcelableArrayListExtra("POINTS");
        assertEquals(1, points.size()); // the point without a position is left out
        assertEquals("Harbour", points.get(0).getTitle());

        calls(wrapper(a), "Android", "screenContentLoaded", "<html>oops"); // options that are not JSON: the defaults
        // Options that are not JSON remove both menu items and leave the internal web view
        // placeholder showing.
        assertNull(menu(a).findItem(3));
        assertNull(menu(a).findItem(5));
        assertTrue(shows(a, R.id.webViewPlaceholderInternal));
        started.pause().resume(); // the user comes back to it
    }

    @Test
    public void mapNeedsValidPointsAndExternalUrlsOrNativeClassesReplaceTheContent() {
        MainActivity a = start(MainActivity.class).get();
        open(a, 104, "3002", 0, 1);
        // This article's options turn on neither map nor share, and the browser toolbar stays
        // hidden.
        assertNull(menu(a).findItem(5));
        assertNull(menu(a).findItem(3));
        assertFalse(shows(a, R.id.topToolbar));

        back(a);
        runs(a, "oGlobals.oAndroidApi.gotoChildScreen(603239,2)"); // Partner: the in-app browser
        // The in-app browser fetches the page from the test server; the wait allows up to five
        // seconds for that request.
        assertTrue(runUntil(() -> server.requests().contains("/wrapper/partner.html"), 5000));
        assertTrue(shows(a, R.id.webViewPlaceholderExternal));
        assertFalse(shows(a, R.id.webViewPlaceholderInternal));
        back(a); // closes the browser and steps back off the screen that opened it
        assertTrue(shows(a, R.id.webViewPlaceholderInternal));
        assertEquals("1005", ShadowHostWebView.currentScreenId());

        runs(a, "oGlobals.oAndroidApi.gotoChildScreen(603239,3)"); // Partner (browser): the system browser
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://builder.example/wrapper/partner.html"), view.getData());
        // Opening the system browser leaves the app on the same screen.
        assertEquals("1005", ShadowHostWebView.currentScreenId());

        runs(a, "oGlobals.oAndroidApi.gotoChildScreen(603239,4)"); // Write to us: a native mail form
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail form also keeps the current screen and does not bring up the external web view.
        assertEquals("1005", ShadowHostWebView.currentScreenId());
        assertFalse(shows(a, R.id.webViewPlaceholderExternal));

        // A second app configured to show titles gets the screen's own title instead of the app
        // label.
        Configured titled = startConfigured();
        open(titled, 104, "3001", 0, 0);
        assertEquals("Article", title(titled));
    }
}
