/*
 * Follows links on a page, or passes URLs straight to BralaVikHelper.handleCustomUrl, and checks
 * the intents started through the shadow activity. install registers a fake app's activity and
 * intent filter in the shadow package manager so that intents resolve. The first test starts
 * MainActivity through Pages with dial, SMS, browser and store handlers installed. It checks mail,
 * phone, SMS, browser, market and video links, and that none of them used the in-app browser. The
 * second test uses a plain Activity with activity checks on and the mail app's filter cleared,
 * which tells URLs the helper declines apart from URLs it takes but cannot open.
 */
package com.bralavik.core;

import static com.bralavik.core.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralavik.app603239.AppConfiguration;
import com.bralavik.app603239.MainActivity;
import com.bralavik.core.activities.VideoActivity;
import com.bralavik.stubs.host.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J13: the builder's custom links (BralaVikHelper.handleCustomUrl) open other apps. */
public class CustomLinksTest extends AppTestBase {

    /**
     * Each test sets this before calling install or started, since both go through its package
     * manager and shadow.
     */
    private Activity activity;

    /** Installs an app whose activity name handles action for the schemes (or, without schemes, the category). */
    private void install(String name, String action, String... schemes) {
        ComponentName app = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Without schemes the filter is a launchable MAIN/LAUNCHER entry; with schemes it needs
        // CATEGORY_DEFAULT, because implicit intents match only filters with that category.
        filter.addCategory(schemes.length == 0 ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes)
            filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * Takes the next started intent from the shadow, so each call uses up one intent; it returns
     * null when no intent is left.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertView(String url) {
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void pageLinksOpenMailPhoneSmsBrowserMarketAndVideo() throws Exception {
        MainActivity main = start(server, 1001);
        activity = main;
        install("dialer", Intent.ACTION_DIAL, "tel");
        install("messages", Intent.ACTION_SENDTO, "sms");
        install("browser", Intent.ACTION_VIEW, "http", "https");
        install("store", Intent.ACTION_VIEW, "market");

        follow(wrapper(main), "mailto:info@example.com?subject=Hi&body=Hello");
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
        // In the custom mailto form, "=" inside the body is kept: body=x=y gives the text x=y.
        follow(wrapper(main), "tt://custom/mailto:a@b.example&body=x=y");
        mail = started();
        assertArrayEquals(new String[]{"a@b.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("x=y", mail.getStringExtra(Intent.EXTRA_TEXT));

        follow(wrapper(main), "tel:5551234");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        follow(wrapper(main), "sms:5556;body=hello");
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:5556", sms.getDataString());
        // The ;body part becomes the sms_body extra, and the data keeps only sms:5556.
        assertEquals("hello", sms.getStringExtra("sms_body"));

        follow(wrapper(main), "targetblank://http://x.example/a");
        assertView("http://x.example/a");
        follow(wrapper(main), "tt://custom/http://x.example/b");
        assertView("http://x.example/b");
        follow(wrapper(main), "tt://customUrl/https://x.example/c");
        assertView("https://x.example/c");
        follow(wrapper(main), "tt://custom/startAppOrMarket/com.example.game");
        assertView("market://details?id=com.example.game");
        follow(wrapper(main), "rtsp://v.example/live");
        Intent video = started();
        // An rtsp link goes to VideoActivity, with the URL in an extra.
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("rtsp://v.example/live", video.getStringExtra(VideoActivity.INTENT_KEY_VIDEO_URL));

        assertNull(browser(main)); // none of them opened the in-app browser
        // Every link started exactly one intent, and all of them were taken above.
        assertNull(started());
    }

    @Test
    public void installedAppsUnknownLinksAndMissingHandlers() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).checkActivities(true); // starting an intent no app takes throws, as on a device
        // MAIL_APP comes from Pages; clearing its Compose filter leaves no mail handler.
        shadowOf(activity.getPackageManager()).clearIntentFilterForActivity(new ComponentName(MAIL_APP, MAIL_APP + ".Compose"));
        BralaVikHelper helper = new BralaVikHelper(activity, new AppConfiguration());
        for (String url : new String[]{"tt://custom/unknown/x", "http://x.example/", "tt://custom/launchMultiApp/abc/", "tt://custom/mailto:"})
            assertFalse(url, helper.handleCustomUrl(url));
        // no mail, phone, messages, browser or store app: the link is taken, nothing opens
        for (String url : new String[]{"mailto:a@b.example", "tel:5551234", "sms:5556;body=hi", "tt://custom/http://x.example/", "tt://custom/startAppOrMarket/com.example.game"})
            assertTrue(url, helper.handleCustomUrl(url));
        // These are all taken with true, yet with no handler installed no intent was started.
        assertNull(started());

        // No schemes means a launcher filter, so startAppOrMarket now starts the game's own
        // activity.
        install("game", Intent.ACTION_MAIN);
        assertTrue(helper.handleCustomUrl("tt://custom/startAppOrMarket/com.example.game"));
        assertEquals("com.example.game", started().getComponent().getPackageName());
        installMailApp();
        assertTrue(helper.handleCustomUrl("tt://custom/mailto:a@b.example?subject=S&body=x=y"));
        Intent mail = started();
        assertEquals("S", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("x=y", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
