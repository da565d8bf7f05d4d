package com.bralavik.core;

import static com.bralavik.stubs.host.AppTestBase.runUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bralavik.app603239.MainActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;

/** MainActivity started on its first screen, and the start page's calls into it (tests of the listing jobs). */
public final class Started {

    private Started() {
    }

    /** The app started and showing its first screen with the "Menu" sub-menu. */
    public static MainActivity main() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Item 101 appears only once the first screen has built its menu.
        assertTrue("no first screen", runUntil(() -> menu(a) != null && menu(a).findItem(101) != null, 30000));
        return a;
    }

    public static Menu menu(Activity a) {
        return shadowOf(a).getOptionsMenu();
    }

    /** The start page calls window.Android.method(arg), as when it shows a screen. */
    public static void page(Activity a, String method, String arg) {
        WebView wrapper = (WebView) ((ViewGroup) a.findViewById(R.id.webViewPlaceholderInternal)).getChildAt(0);
        Object android = shadowOf(wrapper).getJavascriptInterface("Android");
        try {
            // getMethod finds only public methods taking one String.
            Method m = android.getClass().getMethod(method, String.class);
            // Needed when the interface's class itself is not public; otherwise invoke throws.
            m.setAccessible(true);
            m.invoke(android, arg);
        } catch (ReflectiveOperationException ex) {
            // A missing or failing method fails the test instead of being skipped.
            throw new AssertionError(ex);
        }
    }

    /** The next activity the app starts (waits for it). */
    public static Intent next(Activity a) {
        // peek waits without consuming, so the get below returns the same intent.
        assertTrue("nothing started", runUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
        return shadowOf(a).getNextStartedActivity();
    }
}
