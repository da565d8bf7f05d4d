/*
 * Checks navigation in a started MainActivity through the screens sub-menu, Home, the action bar's
 * up arrow and the back key, using Page's helpers to pick items, tap rows and press back. Each
 * step is checked against the script calls and the current screen id that ShadowHostWebView
 * records. The first test clears MenuHelper's cache twice to stand for a fresh process, so the
 * count of icon requests on the test server shows whether the icons came from the network or from
 * disk.
 */
package com.bralavik.app603239;

import static com.bralavik.app603239.Page.*;
import static org.junit.Assert.*;

import android.support.v7.app.ActionBar;
import android.view.Menu;

import com.bralavik.core.MenuHelper;
import com.bralavik.stubs.host.AppTestBase;
import com.bralavik.stubs.host.ShadowHostWebView;

import org.junit.Test;

/** J3: the "Menu" sub-menu of top screens with their icons, Home, the up arrow and the back key. */
public class NavigateTest extends AppTestBase {

    /**
     * True when the display options include DISPLAY_HOME_AS_UP; the mask ignores any other options
     * set with it.
     */
    private static boolean upArrow(MainActivity a) {
        return (a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /**
     * Counts the tab icon requests: paths that start with the menu image prefix and end with
     * itype=tab.
     */
    private long iconRequests() {
        return server.requests().stream().filter(r -> r.startsWith("/getImage.cfm?image=%2Fimages%2Fmenu_") && r.endsWith("&itype=tab")).count();
    }

    @Test
    public void menuScreensHomeAndUpArrow() {
        MenuHelper.clearCache(); // a new process: no icon in memory
        MainActivity a = start(MainActivity.class).get();
        // Icons load asynchronously, so this waits up to 10 s for the fourth entry (index 3) of
        // item 8's sub-menu before the loop checks every entry.
        assertTrue(runUntil(() -> menu(a).findItem(8).getSubMenu().getItem(3).getIcon() != null, 10000));
        Menu screens = menu(a).findItem(8).getSubMenu();
        for (int i = 0; i < screens.size(); i++)
            assertNotNull(screens.getItem(i).getIcon());
        // Four entries and four requests, so each icon was fetched once.
        assertEquals(4, iconRequests());
        assertFalse(upArrow(a));

        open(a, 102, "1002");
        assertTrue(called("gotoTabScreen(603239, 1002)"));
        assertTrue(called("isFirstScreenShownAsync(603239)"));
        assertTrue(upArrow(a));
        pick(a, android.R.id.home);
        assertTrue(called("gotoFirstScreen(603239)"));
        assertEquals("1001", ShadowHostWebView.currentScreenId());
        assertFalse(upArrow(a));
        assertFalse(a.isFinishing());

        MenuHelper.clearCache(); // started again in a new process: the icons come from the disk cache
        MainActivity again = start(MainActivity.class).get();
        assertTrue(runUntil(() -> menu(again).findItem(8).getSubMenu().getItem(3).getIcon() != null, 10000));
        // The count is still four after the second start, so no icon was fetched from the server
        // again.
        assertEquals(4, iconRequests());
    }

    @Test
    public void backKeyTriesPageCallbackHistoryFirstTabThenLeaves() {
        MainActivity a = start(MainActivity.class).get();
        open(a, 104, "1005", 0); // More, then its row About
        // While a back callback is registered, back goes to the page's callback and the screen
        // stays 1005.
        calls(wrapper(a), "oABAndroidHTML5", "registerBackActionCallback", "true");
        back(a);
        assertTrue(called("oABHtml5.callBackActionCallback()"));
        assertEquals("1005", ShadowHostWebView.currentScreenId());

        calls(wrapper(a), "oABAndroidHTML5", "registerBackActionCallback", "false");
        back(a);
        // With the callback off, back steps through history: goBackIfValid returns to 1004, the
        // next back goes to the first tab 1001, and only a back on the first screen finishes the
        // activity.
        assertTrue(called("goBackIfValid()"));
        assertEquals("1004", ShadowHostWebView.currentScreenId());
        back(a);
        assertEquals("1001", ShadowHostWebView.currentScreenId());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }
}
