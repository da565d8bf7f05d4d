package com.bralavik.app603239;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bralavik.core.R;
import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.stubs.host.AppTestBase;
import com.bralavik.stubs.host.ShadowHostWebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;

/** Plays the start page and the user on a started MainActivity (tests of the wrapper jobs). */
final class Page {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Page() {
    }

    /** An app of the builder with the options 603239 leaves off: screen titles, full reload, rotation. */
    public static class Configured extends MainActivity {
        /**
         * Set by onGetScreenContentResult; null until askScreenContent has run.
         */
        ArrayList<ScreenDetails> screenContent;

        @Override
        public AppConfigurationBase getAppConfiguration() {
            // Only these three options change; everything else comes from AppConfiguration.
            return new AppConfiguration() {
                @Override public boolean showScreenTitle() { return true; }
                @Override public boolean showFullRefreshOption() { return true; }
                @Override public boolean allowRotate() { return true; }
            };
        }

        /** As a builder app asks for the rows of the screen shown. */
        void askScreenContent() {
            // The result arrives through the main looper; idle runs it, so screenContent is set on
            // return.
            getScreenContent();
            idle();
        }

        @Override
        protected void onGetScreenContentResult(int id, ArrayList<ScreenDetails> screens) {
            screenContent = screens;
        }
    }

    /** Starts the activity and runs the looper until its first screen shows. */
    static <T extends MainActivity> ActivityController<T> start(Class<T> type) {
        // setup() takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        // The first screen counts as shown when the outer placeholder is visible and the loading
        // dialog has closed, within 30 s.
        assertTrue(AppTestBase.runUntil(() -> shows(controller.get(), R.id.webViewPlaceholderOuter)
                && !ShadowDialog.getLatestDialog().isShowing(), 30000));
        return controller;
    }

    static Configured startConfigured() {
        return start(Configured.class).get();
    }

    /** The start page's WebView. */
    static WebView wrapper(Activity a) {
        // The page is the first child of the internal placeholder.
        return (WebView) ((ViewGroup) a.findViewById(R.id.webViewPlaceholderInternal)).getChildAt(0);
    }

    /** The page calls window.iface.method(args) of the WebView. */
    static void calls(WebView view, String iface, String method, Object... args) {
        // The object the app registered under that interface name.
        Object target = shadowOf(view).getJavascriptInterface(iface);
        try {
            // Methods are matched by name and argument count only, so every overload with that
            // count is invoked.
            for (Method m : target.getClass().getMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    // Lets public methods declared in non-public classes be invoked.
                    m.setAccessible(true);
                    m.invoke(target, args);
                }
        } catch (ReflectiveOperationException ex) {
            // Reflection failures, including an exception thrown by the method, fail the test.
            throw new AssertionError(ex);
        }
        // Runs the work the call posted to the main thread.
        idle();
    }

    /** The page's own script (a tap on a row runs gotoChildScreen etc.), played by the host stand-in. */
    static void runs(Activity a, String js) {
        // A "javascript:" URL runs the script inside the loaded page.
        wrapper(a).loadUrl("javascript:" + js);
        idle();
    }

    /** The user picks a screen of the "Menu" sub-menu, then taps rows (child indexes) of the page; checks where it lands. */
    static void open(Activity a, int menuItemId, String screenId, int... rows) {
        pick(a, menuItemId);
        for (int row : rows)
            runs(a, "oGlobals.oAndroidApi.gotoChildScreen(603239," + row + ")");
        assertEquals(screenId, ShadowHostWebView.currentScreenId());
    }

    /** The user picks a menu item. */
    static void pick(Activity a, int itemId) {
        // Idle so the work the menu action posts has run before the caller checks.
        shadowOf(a).clickMenuItem(itemId);
        idle();
    }

    /** The user follows a link on the page shown in view. */
    static void follows(WebView view, String url) {
        ((ShadowHostWebView) Shadow.extract(view)).followLink(url);
    }

    static boolean called(String call) {
        // A substring match, so "updateWrapperSize(" matches a call with any arguments.
        return ShadowHostWebView.scriptCalls().stream().anyMatch(c -> c.contains(call));
    }

    static boolean shows(Activity a, int id) {
        View view = a.findViewById(id);
        // isShown is false when the view or any ancestor is hidden; an id missing from the layout
        // gives false.
        return view != null && view.isShown();
    }

    static Menu menu(Activity a) {
        return shadowOf(a).getOptionsMenu();
    }

    /** The back key pressed and released. */
    static void back(Activity a) {
        // Both down and up are sent, so handling on either event is exercised.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static void idle() {
        // Runs only tasks that are due now; delayed tasks need idleFor.
        shadowOf(getMainLooper()).idle();
    }
}
