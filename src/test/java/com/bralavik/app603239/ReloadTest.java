/*
 * Drives the reload menu items and both retry buttons of MainActivity, and checks each by the
 * script calls ShadowHostWebView records and the start-page requests on the test server. The first
 * test uses the plain app, where items 1 and 6 are absent. It reloads the current screen with item
 * 2 and with the page-failure retry, then fetches the start page again with the other retry. The
 * second test uses Configured, which offers full reload and storage clearing, and then goes
 * offline to show that both reloads only show a toast.
 */
package com.bralavik.app603239;

import static com.bralavik.app603239.Page.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.bralavik.core.R;
import com.bralavik.stubs.host.AppTestBase;
import com.bralavik.stubs.host.ShadowHostWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J20: Reload, Full reload and "Clear webview local storage" menu items; the two retry buttons. */
public class ReloadTest extends AppTestBase {

    /**
     * One start-page request after a start; each full restart of the page adds one.
     */
    private long startPageRequests() {
        return server.requests().stream().filter(r -> r.startsWith("/en/mobile_view/")).count();
    }

    /**
     * Counts the reload script calls for screen 1002; each reload of that screen adds one.
     */
    private static long reloads() {
        return ShadowHostWebView.scriptCalls().stream().filter(c -> c.contains("reloadAppAndGotoScreen(603239,1002)")).count();
    }

    @Test
    public void reloadReloadsTheCurrentScreenAndRetryButtonsReloadAfterAFailure() {
        MainActivity a = start(MainActivity.class).get();
        assertNull(menu(a).findItem(1)); // no full reload in an app ready to submit
        assertNull(menu(a).findItem(6));
        open(a, 102, "1002");
        // Item 2 reruns reloadAppAndGotoScreen for the current screen 1002 without fetching the
        // start page.
        pick(a, 2);
        assertEquals(1, reloads());
        assertEquals("1002", ShadowHostWebView.currentScreenId());

        calls(wrapper(a), "Android", "loadFailed");
        assertTrue(shows(a, R.id.webViewLoadingFailed));
        // btnWebViewRetryload reloads the current screen in place: a second reload call, and the
        // failed view is hidden again.
        a.findViewById(R.id.btnWebViewRetryload).performClick();
        idle();
        assertEquals(2, reloads());
        assertTrue(shows(a, R.id.webViewPlaceholderInternal));
        assertFalse(shows(a, R.id.webViewLoadingFailed));

        calls(wrapper(a), "Android", "loadFailed");
        a.findViewById(R.id.btnRetryload).performClick();
        // btnRetryload fetches the start page again: the count goes from 1 to 2 and the app lands
        // on the first screen 1001.
        assertTrue(runUntil(() -> startPageRequests() == 2 && shows(a, R.id.webViewPlaceholderInternal), 20000));
        assertEquals("1001", ShadowHostWebView.currentScreenId());
    }

    @Test
    public void fullReloadAndClearStorageWhenOfferedNothingOffline() {
        Configured a = startConfigured();
        pick(a, 6);
        assertTrue(called("localStorage.clear()"));
        pick(a, 1);
        assertTrue(runUntil(() -> startPageRequests() == 2 && shows(a, R.id.webViewPlaceholderInternal), 20000));
        assertEquals("1001", ShadowHostWebView.currentScreenId());
        // Exactly one WebView is left in the placeholder after the full reload.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.webViewPlaceholderInternal)).getChildCount()); // the old page left

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        int calls = ShadowHostWebView.scriptCalls().size();
        pick(a, 2);
        assertEquals(a.getString(R.string.noInternetConnectionTryAgain), ShadowToast.getTextOfLatestToast());
        pick(a, 1);
        // Both picks only show a toast: no new script call and no new start-page request.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(calls, ShadowHostWebView.scriptCalls().size());
        assertEquals(2, startPageRequests());
    }
}
