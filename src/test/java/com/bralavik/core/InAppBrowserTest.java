/*
 * Checks the in-app browser. A link on the start page opens a second WebView in the external
 * placeholder, with a top toolbar whose buttons act on that page, and the back key either leaves
 * the browser or walks its history depending on how it was opened. Each test starts MainActivity
 * on screen 7001 through Pages.start and follows links through the host WebView shadow. Because
 * pages load asynchronously, the tests poll with runUntil until loads finish. requests counts
 * server hits by path, and shows and button read toolbar views by id.
 */
package com.bralavik.core;

import static com.bralavik.core.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.bralavik.app603239.MainActivity;
import com.bralavik.core.activityHelper.ABDrawables;
import com.bralavik.stubs.host.AppTestBase;
import com.bralavik.stubs.host.ShadowHostWebView;

import org.junit.Test;

/** J11: links open in the in-app browser (WebViewExternal) with the top toolbar. */
public class InAppBrowserTest extends AppTestBase {

    /**
     * Both pages sit on the builder's host; the last test contrasts them with a page from another
     * host.
     */
    private static final String PAGE1 = "http://builder.example/browser/page1.html";
    private static final String PAGE2 = "http://builder.example/browser/page2.html";

    private MainActivity activity;

    private View button(int id) {
        return activity.findViewById(id);
    }

    private boolean shows(int id) {
        return button(id).getVisibility() == View.VISIBLE;
    }

    private long requests(String url) {
        return server.requests().stream().filter(url.substring("http://builder.example".length())::equals).count();
    }

    private void back() {
        // Only a key-down event is sent, straight to the activity's onKeyDown.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void linkOpensInAppBrowserWhoseToolbarActsOnThePage() throws Exception {
        activity = start(server, 7001); // its browserToolbarMode is ALWAYS_SHOW
        // With the DARK theme, each toolbar button must show the drawable resource that
        // ABDrawables gives for its role.
        ABDrawables theme = new ABDrawables(ABDrawables.Theme.DARK);
        int[][] images = {{R.id.topToolbarBack, theme.getBackButton()}, {R.id.topToolbarForward, theme.getForwardButton()},
                {R.id.topToolbarCancel, theme.getStopButton()}, {R.id.topToolbarRefresh, theme.getRefreshButton()},
                {R.id.topToolbarFontDown, theme.getFontDownButton()}, {R.id.topToolbarFontUp, theme.getFontUpButton()}};
        for (int[] image : images) {
            Drawable drawable = ((ImageButton) button(image[0])).getDrawable();
            assertNotNull(drawable);
            assertEquals(image[1], shadowOf(drawable).getCreatedFromResId());
        }

        follow(wrapper(activity), PAGE1);
        WebView browser = browser(activity);
        // Opening the browser shows the external placeholder and hides the start page's
        // placeholder.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webViewPlaceholderExternal).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webViewPlaceholderInternal).getVisibility());
        assertTrue(shows(R.id.topToolbar));
        assertTrue(shows(R.id.topToolbarCancel) && !shows(R.id.topToolbarRefresh)); // loading
        // A browser just opened has no history, so back and forward are both disabled.
        assertFalse(button(R.id.topToolbarBack).isEnabled() || button(R.id.topToolbarForward).isEnabled());
        // Stopping the load swaps the cancel button for refresh.
        button(R.id.topToolbarCancel).performClick();
        assertTrue(shows(R.id.topToolbarRefresh) && !shows(R.id.topToolbarCancel));
        button(R.id.topToolbarRefresh).performClick();
        assertTrue(runUntil(() -> browser.getProgress() == 100, 5000));
        // Two requests: the first load and the reload started by refresh.
        assertEquals(2, requests(PAGE1));

        // Following a link inside the browser adds a history entry, which enables back.
        follow(browser, PAGE2);
        assertTrue(runUntil(() -> button(R.id.topToolbarBack).isEnabled(), 5000));
        assertFalse(button(R.id.topToolbarForward).isEnabled());
        button(R.id.topToolbarBack).performClick();
        // Going back to PAGE1 enables forward and, with no earlier entry, disables back.
        assertTrue(runUntil(() -> button(R.id.topToolbarForward).isEnabled(), 5000));
        assertFalse(button(R.id.topToolbarBack).isEnabled());
        assertEquals(PAGE1, browser.getUrl());
        button(R.id.topToolbarForward).performClick();
        assertTrue(runUntil(() -> button(R.id.topToolbarBack).isEnabled(), 5000));
        assertEquals(PAGE2, browser.getUrl());

        button(R.id.topToolbarFontUp).performClick();
        assertEquals(WebSettings.TextSize.LARGER, browser.getSettings().getTextSize());
        button(R.id.topToolbarFontDown).performClick();
        button(R.id.topToolbarFontDown).performClick();
        // Two clicks down from LARGER end on SMALLER.
        assertEquals(WebSettings.TextSize.SMALLER, browser.getSettings().getTextSize());
    }

    @Test
    public void backKeyLeavesTheBrowserAsItsBackModeSays() throws Exception {
        activity = start(server, 7001);
        // a link from the page: back hides the browser at once, whatever its history
        follow(wrapper(activity), PAGE1);
        // Waiting for the load means PAGE2 is followed from a page that has finished loading.
        assertTrue(runUntil(() -> browser(activity).getProgress() == 100, 5000));
        follow(browser(activity), PAGE2);
        assertTrue(runUntil(() -> browser(activity).canGoBack() && browser(activity).getProgress() == 100, 5000));
        back();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webViewPlaceholderInternal).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webViewPlaceholderExternal).getVisibility());

        // a screen showing an external URL whose page handles back: back walks the page's history,
        // then leaves the browser and goes back in the start page
        wrapper(activity).loadUrl("javascript:oGlobals.oAndroidApi.gotoChildScreen(603239,0)");
        // All three must hold together: screen 7002 is current, its external URL shows in the
        // browser, and that page has finished loading.
        assertTrue(runUntil(() -> "7002".equals(ShadowHostWebView.currentScreenId())
                && activity.findViewById(R.id.webViewPlaceholderExternal).getVisibility() == View.VISIBLE
                && browser(activity).getProgress() == 100, 5000));
        follow(browser(activity), PAGE2);
        assertTrue(runUntil(() -> browser(activity).canGoBack() && browser(activity).getProgress() == 100, 5000));
        back();
        // The first back walks the page's history to PAGE1 and leaves the browser visible.
        assertTrue(runUntil(() -> PAGE1.equals(browser(activity).getUrl()) && browser(activity).getProgress() == 100, 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webViewPlaceholderExternal).getVisibility());
        back();
        // The second back leaves the browser and returns the start page to screen 7001.
        assertTrue(runUntil(() -> "7001".equals(ShadowHostWebView.currentScreenId()), 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webViewPlaceholderInternal).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webViewPlaceholderExternal).getVisibility());
    }

    @Test
    public void onlyTheBuildersPagesReachTheAppThroughTheBrowser() throws Exception {
        activity = start(server, 7001);
        follow(wrapper(activity), PAGE1);
        WebView browser = browser(activity);
        assertTrue(runUntil(() -> browser.getProgress() == 100, 5000));
        // File access is off in the browser's settings.
        assertFalse(browser.getSettings().getAllowFileAccess());
        ((Html5JsInterface) shadowOf(browser).getJavascriptInterface("oABAndroidHTML5")).registerBackActionCallback("true");
        // A condition that is never true just lets queued work run for 100 ms, so the callback
        // registration takes effect before back is sent.
        runUntil(() -> false, 100);
        back(); // the builder's page handles back itself
        // Instead of hiding the browser, back runs the page's registered callback through a script
        // call.
        assertTrue(runUntil(() -> ShadowHostWebView.scriptCalls().contains("oABHtml5.callBackActionCallback()"), 1000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webViewPlaceholderExternal).getVisibility());

        follow(browser, "http://other.example/browser/page2.html");
        assertTrue(runUntil(() -> browser.getProgress() == 100, 5000));
        back(); // another site's page can't hold the user
        // Although a callback was registered on the builder's page, back hides the browser once
        // another host's page is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.webViewPlaceholderExternal).getVisibility());
    }
}
