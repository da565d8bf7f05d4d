/*
 * Drives ABDataProvider against the test server's data for app 603239. Each blocking helper (init,
 * menuScreens, children) starts an asynchronous call, then polls until its callback has filled a
 * holder. The tests then assert on the results and on how many server requests matched a given
 * substring. The server data is edited before a provider is made, so that screens take on hidden
 * flags, drilldown URLs, expiries or text ids. After each test, the static provider list and
 * database helper are reset so the next test begins empty.
 */
package com.bralavik.core.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import com.bralavik.app603239.AppConfiguration;
import com.bralavik.core.type.AppDetails;
import com.bralavik.core.type.ProtoComponent;
import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.utilType.AppConfigurationSimple;
import com.bralavik.stubs.host.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

/** L1: ABDataProvider, the core's public data call, on the server stand-in's app 603239. */
public class DataProviderTest extends AppTestBase {

    @After
    public void endProviders() throws Exception {
        // a new process: no providers, no open database
        java.lang.reflect.Field f = ABDataProvider.class.getDeclaredField("sCurrentABDataProviders");
        f.setAccessible(true);
        f.set(null, null);
        f = DbHelper.class.getDeclaredField("sDbHelper");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void initStoresAppAndServesScreensAndComponents() throws Exception {
        screenRow("1004").put("drilldown_url", "/more/list");
        ABDataProvider provider = ABDataProvider.getProvider(new AppConfiguration(), context());
        AppDetails app = init(provider);
        assertEquals("Demo app", app.title);
        ProtoComponent cell = provider.getProtoHelper().getProtoComponent("Default", "cell");
        assertEquals(1, cell.protoItems.size());

        ArrayList<ScreenDetails> menu = menuScreens(provider);
        assertEquals("[Welcome, News, Photos, More]", titles(menu));
        // The trailing "&" keeps this match to the app's own id, so the request for another screen
        // whose id starts with 603239 is not counted.
        assertEquals(1, requests("cAction=GET_SCREEN_CONTENT&screen_article_id=603239&"));
        // Index 3 is More, screen 1004, whose children are About and Contact.
        ArrayList<ScreenDetails> children = children(provider, menu.get(3));
        assertEquals("[About, Contact]", titles(children));
        assertEquals(1, requests("screen_article_id=1004&drilldown_url=%2Fmore%2Flist"));
        assertEquals("How to reach us", provider.getScreen(children.get(1).tblId).summary);
        // A direct read of the database shows the screen was stored, not only returned.
        assertEquals("More", new ScreenDatasource().getScreen(
                DbHelper.getDbHelper(context()).getWritableDatabase(), 603239, 1004).title);

        // a second start within the version check interval uses the stored app
        assertEquals("Demo app", init(provider).title);
        // Both counts staying at 1 show that the second init sent neither the app details request
        // nor the version request.
        assertEquals(1, requests("GET_APP_DETAILS"));
        assertEquals(1, requests("get_app_ver.cfm"));
    }

    @Test
    public void storedAppOfTheOtherServerIsReplaced() throws Exception {
        ABDataProvider live = ABDataProvider.getProvider(new AppConfiguration(), context());
        init(live);
        menuScreens(live);
        AppConfigurationSimple devConfig = new AppConfigurationSimple(new AppConfiguration(), context());
        // The dev flag makes this a provider for the other server, though it reuses the same
        // database.
        devConfig.setIsDevServer(true);
        ABDataProvider dev = ABDataProvider.getProvider(devConfig, context());

        AppDetails app = init(dev);
        assertNotNull("init reports failure", app);
        assertTrue(app.isDevServer());
        assertEquals(2, requests("GET_APP_DETAILS"));
        assertNotNull(dev.getProtoHelper().getProtoComponent("Default", "cell"));
        // the live app's screens went with it: the menu is downloaded again
        assertEquals(4, menuScreens(dev).size());
        // A second menu request shows the stored screens were dropped along with the live app.
        assertEquals(2, requests("screen_article_id=603239&"));
    }

    @Test
    public void childScreensComeFromTheStoreUntilTheyExpire() throws Exception {
        // stored to the second, so the store serves them for 4 to 5 seconds
        server.data().put("screenExpiresSec", 5);
        // another screen whose uid starts the same, with children of its own
        screenRow("1003").put("uid", "s100");
        server.data().getJSONObject("screens").getJSONObject("1003").put("children", new JSONArray("[1006]"));
        ABDataProvider provider = ABDataProvider.getProvider(new AppConfiguration(), context());
        init(provider);
        ArrayList<ScreenDetails> menu = menuScreens(provider);
        children(provider, menu.get(3));
        // Index 2 is Photos (1003); only its own child comes back, even though the two uids share
        // a start.
        assertEquals("[Contact]", titles(children(provider, menu.get(2))));
        assertEquals("[About, Contact]", titles(children(provider, menu.get(3))));
        // Two calls for 1004's children made one request, so the second call was served from the
        // store.
        assertEquals(1, requests("screen_article_id=1004"));
        // 5100 ms passes the 5-second expiry, so the next call must download again.
        Thread.sleep(5100);
        assertEquals("[About, Contact]", titles(children(provider, menu.get(3))));
        assertEquals(2, requests("screen_article_id=1004"));
    }

    @Test
    public void menuScreensKeepTheirHiddenFlagAndTextIds() throws Exception {
        screenRow("1002").put("custom_params", "{\"hideFromAndroid\":true}");
        // a screen id that is not a number: its screen is the app's
        screenRow("1003").put("a_id", "photos");
        ABDataProvider provider = ABDataProvider.getProvider(new AppConfiguration(), context());
        init(provider);
        ArrayList<ScreenDetails> menu = menuScreens(provider);
        assertTrue(menu.get(1).hideFromAndroid);
        assertFalse(menu.get(0).hideFromAndroid);
        // Because the text id cannot be a screen number, the screen is given the app's id.
        assertEquals(603239, menu.get(2).main_screen_id);
    }

    @Test
    public void storedDatesWrittenAndReadOnTwoThreadsStayRight() throws Exception {
        final boolean[] right = {true, true};
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            final int n = t;
            // The two dates are 40,000,000,000 ms apart, so each thread formats a different value.
            final Date date = new Date(1700000000000L + n * 40000000000L);
            final String text = ABDBUtils.getSqlDate(date);
            threads[n] = new Thread(() -> {
                try {
                    // A thread stops as soon as one round trip differs.
                    for (int i = 0; i < 20000 && right[n]; i++)
                        right[n] = text.equals(ABDBUtils.getSqlDate(date)) && date.equals(ABDBUtils.parseSqlDate(text));
                } catch (RuntimeException ex) {
                    // An exception inside a thread would not fail the test by itself, so it is
                    // turned into a false flag.
                    right[n] = false;
                }
            });
            threads[n].start();
        }
        for (Thread thread : threads)
            thread.join();
        assertTrue(right[0] && right[1]);
    }

    @Test
    public void serverFailureReportsFailure() {
        server.setFailing(true);
        assertNull(init(ABDataProvider.getProvider(new AppConfiguration(), context())));
    }

    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private JSONObject screenRow(String id) throws Exception {
        return server.data().getJSONObject("screens").getJSONObject(id).getJSONObject("screen");
    }

    private long requests(String part) {
        return server.requests().stream().filter(r -> r.contains(part)).count();
    }

    private static String titles(ArrayList<ScreenDetails> screens) {
        ArrayList<String> res = new ArrayList<>();
        for (ScreenDetails s : screens)
            res.add(s.title);
        return res.toString();
    }

    /**
     * Success and the app go in separate slots, so a failed init is still seen as finished: it
     * returns null rather than timing out.
     */
    private static AppDetails init(ABDataProvider provider) {
        final Object[] res = new Object[2];
        provider.init((success, app) -> {
            res[0] = success;
            res[1] = success ? app : null;
        }, false);
        assertTrue("init did not complete", runUntil(() -> res[0] != null, 10000));
        return (AppDetails) res[1];
    }

    /**
     * The list arrives through an Object slot, so it needs an unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<ScreenDetails> menuScreens(ABDataProvider provider) {
        final Object[] res = new Object[1];
        provider.getMenuScreens(false, screens -> res[0] = screens);
        assertTrue(runUntil(() -> res[0] != null, 10000));
        return (ArrayList<ScreenDetails>) res[0];
    }

    private static ArrayList<ScreenDetails> children(ABDataProvider provider, ScreenDetails parent) {
        final ArrayList<ScreenDetails> res = new ArrayList<>();
        final boolean[] done = new boolean[1];
        provider.getScreens(parent, false, (Cursor cursor, com.bralavik.core.type.ScreenMeta meta) -> {
            // Each cursor row becomes a ScreenDetails, and the cursor is closed once read; done is
            // set last, so a poll never sees a half-filled list.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                res.add(new ScreenDetails(cursor));
            cursor.close();
            done[0] = true;
        });
        assertTrue(runUntil(() -> done[0], 10000));
        return res;
    }
}
