/*
 * Checks the app's start as Robolectric builds it from the manifest: the application object, the
 * splash and loading dialog right after create, and the state once the first screen shows.
 * startAndShowFirstScreen runs the full setup and then the looper until the outer placeholder is
 * visible and the latest dialog is closed. The other test classes use it to start the app again
 * over state left by earlier starts. The second test reads the server's request log, the cache
 * files, the recorded script calls, the preferences and the options menu.
 */
package com.bralavik.app603239;

import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Menu;
import android.view.View;

import com.bralavik.core.R;
import com.bralavik.stubs.host.AppTestBase;
import com.bralavik.stubs.host.ShadowHostWebView;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** The app's start: MainApplication and MainActivity as Robolectric creates them from the manifest. */
public class StartTest extends AppTestBase {

    @Test
    public void startShowsSplashAndLoadingDialog() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertNotNull(ParseInstallation.getCurrentInstallation());
        // Only create() runs, so the state before loading is seen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgSplashImage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webViewPlaceholderOuter).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startShowsTheFirstScreenAndItsMenu() {
        MainActivity activity = startAndShowFirstScreen();
        // The first request goes to android_empty.cfm, ahead of the version and page requests.
        assertTrue(server.requests().get(0).startsWith("/android_empty.cfm"));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/simulator/get_app_ver.cfm?app_id=603239")));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/en/mobile_view/?AppId=603239")));
        // Counts the files whose names are at least 20 lower-case hex characters, the cache files
        // of page and version; exactly 2.
        assertEquals(2, new File(activity.getFilesDir(), "").list((d, n) -> n.matches("[0-9a-f]{20,}")).length); // page and version cached
        assertEquals("1001", ShadowHostWebView.currentScreenId());
        assertTrue(ShadowHostWebView.scriptCalls().stream().anyMatch(c -> c.contains("setupForAppAndGotoFirstScreen(603239")));
        assertEquals(View.GONE, activity.findViewById(R.id.imgSplashImage).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The default -1 would mean the counter was never written; a good start leaves it at 0.
        assertEquals(0, activity.getSharedPreferences("appPreferences603239.pref", Context.MODE_PRIVATE).getInt("failed_count", -1));
        Menu menu = shadowOf(activity).getOptionsMenu();
        Menu screens = null;
        // Keeps the first menu item with a sub-menu, the screens sub-menu; the null check stops
        // later ones from replacing it.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).hasSubMenu() && screens == null)
                screens = menu.getItem(i).getSubMenu();
        assertEquals(4, screens.size());
        assertEquals("Home", screens.getItem(0).getTitle().toString().trim());
        assertEquals("Photos", screens.getItem(2).getTitle().toString().trim());
    }

    /** Starts MainActivity and runs the looper until the first screen shows. */
    public static MainActivity startAndShowFirstScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 30 s, and the assertion fails if the first screen doesn't show by then.
        assertTrue(runUntil(() -> activity.findViewById(R.id.webViewPlaceholderOuter).getVisibility() == View.VISIBLE
                && !ShadowDialog.getLatestDialog().isShowing(), 30000));
        return activity;
    }
}
