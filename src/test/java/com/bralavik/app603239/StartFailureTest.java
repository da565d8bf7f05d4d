/*
 * Starts MainActivity under failing conditions and checks which cached data the start falls back
 * on. The checks use server request counts, the current screen id and the views shown. setOnline
 * swaps the shadow connectivity manager's active network. Between starts the server's JSON data is
 * edited so that the version check or the start page fails. ShadowHostWebView.clear() between
 * starts resets the recorded screen and calls, so assertions see only the latest start. The last
 * two tests write the start page's cache file directly and set the failed-start counter in
 * preferences.
 */
package com.bralavik.app603239;

import static com.bralavik.app603239.StartTest.startAndShowFirstScreen;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bralavik.core.R;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.stubs.host.AppTestBase;
import com.bralavik.stubs.host.ShadowHostWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** J2: the start without a connection, with server failures, a page that never reports, repeated failed starts. */
public class StartFailureTest extends AppTestBase {

    /**
     * Online installs a connected Wi-Fi NetworkInfo; offline sets none, which stands for no
     * connection.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private long requestsOf(String path) {
        return server.requests().stream().filter(r -> r.startsWith(path)).count();
    }

    /**
     * Unlike Page.shows, this has no null check, so the id must exist in the layout.
     */
    private static boolean shows(MainActivity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    @Test
    public void offlineStartUsesTheCachedPageAndVersion() {
        startAndShowFirstScreen();
        setOnline(false);
        ShadowHostWebView.clear();
        startAndShowFirstScreen();
        // Both counts stay at 1, from the first start; the offline start issued no request and
        // used the cache.
        assertEquals(1, requestsOf("/simulator/get_app_ver.cfm"));
        assertEquals(1, requestsOf("/en/mobile_view/"));
        assertEquals("1001", ShadowHostWebView.currentScreenId());
    }

    @Test
    public void offlineWithNothingCachedShowsFailedViewAndRetryReloadsOnceOnline() {
        setOnline(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(runUntil(() -> shows(activity, R.id.webViewLoadingFailed), 20000));
        assertTrue(shows(activity, R.id.btnRetryload));
        assertEquals(activity.getString(R.string.noInternetConnectionTryAgain), ShadowToast.getTextOfLatestToast());
        // Nothing is fetched offline; the retry fetches the page exactly once after the app is
        // back online.
        assertEquals(0, requestsOf("/en/mobile_view/"));

        setOnline(true);
        activity.findViewById(R.id.btnRetryload).performClick();
        assertTrue(runUntil(() -> "1001".equals(ShadowHostWebView.currentScreenId()) && !shows(activity, R.id.webViewLoadingFailed), 20000));
        assertEquals(1, requestsOf("/en/mobile_view/"));
    }

    @Test
    public void failingVersionCheckKeepsTheSavedVersion() throws Exception {
        startAndShowFirstScreen();
        org.json.JSONObject apps = server.data().getJSONObject("apps");
        apps.put("unknown", apps.remove("603239")); // the server answers SUCCESS:false
        ShadowHostWebView.clear();
        startAndShowFirstScreen();
        assertEquals("1001", ShadowHostWebView.currentScreenId());
        server.setFailing(true); // and now HTTP 500
        ShadowHostWebView.clear();
        startAndShowFirstScreen();
        // Three version checks but still one page fetch: neither the SUCCESS:false answer nor the
        // HTTP 500 led to a new page fetch, and the cached page still shows 1001.
        assertEquals(3, requestsOf("/simulator/get_app_ver.cfm"));
        assertEquals(1, requestsOf("/en/mobile_view/"));
        assertEquals("1001", ShadowHostWebView.currentScreenId());
    }

    @Test
    public void newVersionWhosePageFailsUsesTheCachedPage() throws Exception {
        startAndShowFirstScreen();
        org.json.JSONObject app = server.data().getJSONObject("apps").getJSONObject("603239");
        // A new androidCalcVersion makes the next start fetch the page again, so there are 2
        // requests; that fetch fails, and the cached page is shown.
        app.getJSONObject("versions").put("androidCalcVersion", "43");
        app.remove("screens"); // the start page now answers HTTP 500
        ShadowHostWebView.clear();
        startAndShowFirstScreen();
        assertEquals(2, requestsOf("/en/mobile_view/"));
        assertEquals("1001", ShadowHostWebView.currentScreenId());
    }

    @Test
    public void pageThatNeverReportsShowsFailedViewAfter40s() throws Exception {
        MainActivity first = startAndShowFirstScreen();
        // ABFileUtils derives the cache file name from the start page URL; overwriting that file
        // gives a page whose script never reports back.
        String page = ABFileUtils.getCacheFileNameForUrl("http://builder.example/en/mobile_view/?AppId=603239&for_app=1&android_ver=111");
        Files.writeString(new File(first.getFilesDir(), page).toPath(), "<html><script>var GlobalScope = {};</script></html>");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two calls are expected because the first start's call is still recorded; no clear() runs
        // in this test.
        assertTrue(runUntil(() -> ShadowHostWebView.scriptCalls().stream().filter(c -> c.contains("setupForAppAndGotoFirstScreen")).count() == 2, 20000));
        assertFalse(shows(activity, R.id.webViewLoadingFailed));
        // Advances the looper clock by 41 s; until then the failed view stays hidden.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertTrue(shows(activity, R.id.webViewLoadingFailed));
        assertEquals(activity.getString(R.string.errorOcurredLoadingData), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreThanFiveFailedStartsReloadEverything() {
        MainActivity first = startAndShowFirstScreen();
        // With the counter at 5, the next start fetches the page again (2 requests) and sets the
        // counter back to 0.
        first.getSharedPreferences("appPreferences603239.pref", Context.MODE_PRIVATE).edit().putInt("failed_count", 5).commit();
        MainActivity activity = startAndShowFirstScreen();
        assertEquals(2, requestsOf("/en/mobile_view/"));
        assertEquals(0, activity.getSharedPreferences("appPreferences603239.pref", Context.MODE_PRIVATE).getInt("failed_count", -1));
    }
}
