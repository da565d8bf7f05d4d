/*
 * Checks ad placement: an AdMob banner on screens that carry ads, and with AdType.CUSTOM an image
 * ad built from an XML feed. RecordingAdView intercepts pause, resume and destroy on the ad base
 * class, logs them in the static CALLS list and forwards them to the real methods.
 * CustomAdsActivity swaps the configuration for one with custom ads. Tests start an activity with
 * the private start, change screens through the menu or through pageShows, which calls the page's
 * Android bridge, and inspect the last child of the ad placeholder. requests counts server hits by
 * path prefix to show what was cached.
 */
package com.bralavik.core.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bralavik.app603239.AppConfiguration;
import com.bralavik.app603239.MainActivity;
import com.bralavik.core.R;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.stubs.host.AppTestBase;
import com.bralavik.stubs.host.ShadowHostWebView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J17: the AdMob banner (play-services-ads 8.4.0) and, with AdType.CUSTOM, the image ad from an XML feed. */
@Config(instrumentedPackages = "com.google.android.gms.ads", shadows = AdsTest.RecordingAdView.class)
public class AdsTest extends AppTestBase {

    /** Records the lifecycle calls that reach the real AdView, then makes them. */
    @Implements(className = "com.google.android.gms.ads.BaseAdView")
    public static class RecordingAdView extends ShadowViewGroup {
        /**
         * Static, so entries outlive one activity and one test; start clears the list.
         */
        static final List<String> CALLS = new ArrayList<>();
        @RealObject
        ViewGroup real;

        @Implementation
        public void pause() {
            CALLS.add("pause");
            // A @Direct reflector call runs the real method rather than this shadow, so the call
            // is recorded once and does not loop back here.
            reflector(Real.class, real).pause();
        }

        @Implementation
        public void resume() {
            CALLS.add("resume");
            reflector(Real.class, real).resume();
        }

        @Implementation
        public void destroy() {
            CALLS.add("destroy");
            reflector(Real.class, real).destroy();
        }

        @ForType(className = "com.google.android.gms.ads.BaseAdView")
        interface Real {
            @Direct void pause();

            @Direct void resume();

            @Direct void destroy();
        }
    }

    /** App 603239 with custom ads: a test configuration. */
    public static class CustomAdsActivity extends MainActivity {
        @Override
        public AppConfigurationBase getAppConfiguration() {
            // The anonymous subclass keeps every other setting of AppConfiguration and changes
            // only the ad type.
            return new AppConfiguration() {
                @Override
                public AdType getAdType() {
                    return AdType.CUSTOM;
                }
            };
        }
    }

    private ActivityController<? extends MainActivity> controller;
    private MainActivity activity;

    /** Starts the activity, with topScreen added to the app's top-level screens when given, until the first screen shows. */
    private void start(Class<? extends MainActivity> activityClass, String topScreen) throws Exception {
        // Without this clear, calls from an earlier test would remain in the static list.
        RecordingAdView.CALLS.clear();
        // Adding the screen to the app's top-level screens makes it appear in the menu; null
        // leaves the list as it is.
        if (topScreen != null)
            server.data().getJSONObject("apps").getJSONObject("603239").getJSONArray("screens").put(Integer.parseInt(topScreen));
        // The controller is kept so a test can drive pause, resume, stop and destroy later.
        controller = Robolectric.buildActivity(activityClass).setup();
        activity = controller.get();
        assertTrue(runUntil(() -> activity.findViewById(R.id.webViewPlaceholderOuter).getVisibility() == View.VISIBLE
                && !ShadowDialog.getLatestDialog().isShowing(), 30000));
    }

    /** Picks the screen from the "Menu" sub-menu. */
    private void menu(String title, String screenId) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem picked = null;
        // Only sub-menu items are searched, titles are trimmed, and the first match wins; if none
        // matches, null is passed on.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).hasSubMenu())
                for (int j = 0; j < menu.getItem(i).getSubMenu().size(); j++)
                    if (picked == null && menu.getItem(i).getSubMenu().getItem(j).getTitle().toString().trim().equals(title))
                        picked = menu.getItem(i).getSubMenu().getItem(j);
        activity.onOptionsItemSelected(picked);
        assertTrue(runUntil(() -> screenId.equals(ShadowHostWebView.currentScreenId()), 10000));
    }

    /** The page reports that it shows a content screen with these options. */
    private void pageShows(JSONObject options) throws Exception {
        WebView page = (WebView) ((ViewGroup) activity.findViewById(R.id.webViewPlaceholderInternal)).getChildAt(0);
        Object android = shadowOf(page).getJavascriptInterface("Android");
        Method screenContentLoaded = android.getClass().getMethod("screenContentLoaded", String.class);
        screenContentLoaded.setAccessible(true);
        // The method is found by name with one String parameter, and setAccessible lets it be
        // called even if the bridge's class is not public.
        screenContentLoaded.invoke(android, options.toString());
    }

    private JSONObject options(String screenId) throws Exception {
        // Parsing from the string makes a copy, so a test's edits never change the server data.
        return new JSONObject(server.data().getJSONObject("screens").getJSONObject(screenId).getJSONObject("options").toString());
    }

    private View ad() {
        ViewGroup placeholder = activity.findViewById(R.id.adPlaceholder);
        // The last child is the current ad; null when the placeholder is empty.
        return placeholder.getChildCount() == 0 ? null : placeholder.getChildAt(placeholder.getChildCount() - 1);
    }

    private boolean adShows() {
        return ad() != null && ad().getVisibility() == View.VISIBLE;
    }

    private String adHtml() {
        return shadowOf((WebView) ad()).getLastLoadDataWithBaseURL().data;
    }

    private long requests(String path) {
        // Prefix matching counts a path even when it carries a query string.
        return server.requests().stream().filter(r -> r.startsWith(path)).count();
    }

    @Test
    public void admobBannerShowsOnScreensWithAdsAndFollowsTheActivity() throws Exception {
        start(MainActivity.class, "8002");
        assertNull(ad()); // Welcome has no ads
        menu("Sponsored", "8002");
        assertTrue(runUntil(this::adShows, 5000));
        AdView banner = (AdView) ad();
        assertEquals("ca-app-pub-3940256099942544/6300978111", banner.getAdUnitId());
        assertEquals(AdSize.BANNER, banner.getAdSize());

        shadowOf(activity).clickMenuItem(android.R.id.home); // back to Welcome
        // Leaving the screen hides the banner rather than removing it.
        assertTrue(runUntil(() -> banner.getVisibility() == View.GONE, 5000));
        menu("Sponsored", "8002");
        assertTrue(runUntil(this::adShows, 5000));
        assertSame(banner, ad());
        // Coming back reuses the same view, and the placeholder still holds only that one child.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.adPlaceholder)).getChildCount());

        controller.pause().resume();
        controller.pause().stop().destroy();
        // Stop is not shadowed, so the two pauses, one resume and one destroy are the only
        // entries.
        assertEquals(List.of("pause", "resume", "pause", "destroy"), RecordingAdView.CALLS);
    }

    @Test
    public void customAdShowsTheFeedImageLinkedToItsClickUrl() throws Exception {
        start(CustomAdsActivity.class, "8003");
        menu("Deals", "8003"); // imageTag feed.ad.image.src, urlTag feed.ad.link.href
        assertTrue(runUntil(this::adShows, 10000));
        assertTrue(ad() instanceof WebView);
        assertEquals(1, requests("/ads/feed.xml"));
        // The feed and its image are each fetched once.
        assertEquals(1, requests("/ads/banner.png"));
        String html = adHtml();
        assertTrue(html, html.contains("<a href='http://builder.example/ads/offer.html'"));
        // The captured group is the local file path of the downloaded image.
        Matcher image = Pattern.compile("<img src='file://([^']+)'").matcher(html);
        assertTrue(html, image.find());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/ads/banner.png").toPath()),
                Files.readAllBytes(new File(image.group(1)).toPath()));
        // 50 dp scaled by screen density, for example 50 px at density 1.0 or 100 px at 2.0.
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), ad().getLayoutParams().height);
    }

    @Test
    public void customAdFeedCacheAndHiding() throws Exception {
        start(CustomAdsActivity.class, null);
        JSONObject deals = options("8003");
        deals.getJSONObject("customAdsAndroid").put("urlTag", "feed.ad.image.href"); // click URL on the image element
        pageShows(deals);
        // With urlTag moved to the image element, the link is that element's href.
        assertTrue(runUntil(() -> adShows() && adHtml().contains("<a href='http://builder.example/ads/image-offer.html'"), 10000));

        JSONObject failing = options("8003");
        failing.getJSONObject("customAdsAndroid").put("feedURL", "http://builder.example/ads/missing.xml");
        pageShows(failing); // a feed that fails hides the ad
        assertTrue(runUntil(() -> !adShows(), 10000));

        pageShows(options("8003"));
        pageShows(options("1001")); // the next screen has no ads: the image arriving after it stays hidden
        assertFalse(runUntil(this::adShows, 2000));
        // Two feed fetches, from the first and the last 8003 screen; "/ads/missing.xml" does not
        // start with "/ads/feed.xml", so it is not counted.
        assertEquals(2, requests("/ads/feed.xml"));
        assertEquals(1, requests("/ads/banner.png")); // cached
    }
}
