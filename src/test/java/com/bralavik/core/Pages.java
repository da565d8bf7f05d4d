package com.bralavik.core;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bralavik.app603239.MainActivity;
import com.bralavik.stubs.host.AppTestBase;
import com.bralavik.stubs.host.ShadowHostWebView;
import com.bralavik.stubs.server.StandInServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** Starts app 603239 and reaches its web views the way a user does. */
final class Pages {

    private Pages() {
    }

    /** Makes screenId (of the server data) the app's first screen (listing it when it is not), starts MainActivity and waits until that screen shows. */
    static MainActivity start(StandInServer server, int screenId) throws Exception {
        JSONObject app = server.data().getJSONObject("apps").getJSONObject("603239");
        // Word boundaries stop a partial match: 700 is not found in [7003], so it would be added.
        if (!app.getJSONArray("screens").toString().matches(".*\\b" + screenId + "\\b.*"))
            app.getJSONArray("screens").put(screenId);
        // Edits the server's data in place, so it affects every later request in the same test.
        app.put("firstScreenId", screenId);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ready once the outer placeholder shows and the loading dialog is gone, within 30 s.
        assertTrue(AppTestBase.runUntil(() -> activity.findViewById(R.id.webViewPlaceholderOuter).getVisibility() == View.VISIBLE
                && !ShadowDialog.getLatestDialog().isShowing(), 30000));
        return activity;
    }

    /** The start page's WebView. */
    static WebView wrapper(Activity activity) {
        // The page's WebView is the placeholder's first child. The browser placeholder follows the
        // same rule.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.webViewPlaceholderInternal)).getChildAt(0);
    }

    /** The in-app browser's WebView, or null. */
    static WebView browser(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.webViewPlaceholderExternal)).getChildAt(0);
    }

    /** The user follows a link on the page shown in view. */
    static void follow(WebView view, String url) {
        ((ShadowHostWebView) Shadow.extract(view)).followLink(url);
    }
}
