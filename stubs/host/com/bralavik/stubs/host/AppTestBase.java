package com.bralavik.stubs.host;

// Shared base of the Robolectric tests: each test is one "process" of the app, with the server
// stand-in as the builder server (through the JVM proxy) and Parse's process-wide state ended after it.

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.bralavik.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;

    /** The package of the mail app that the device has, as phones do. */
    public static final String MAIL_APP = "com.example.mail";

    public static void installMailApp() throws Exception {
        ComponentName mail = new ComponentName(MAIL_APP, MAIL_APP + ".Compose");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("message/rfc822");
        pm.addIntentFilterForActivity(mail, filter);
    }

    @Before
    public void startProcess() throws Exception {
        installMailApp();
        ShadowHostWebView.clear();
        server = StandInServer.start(0);
        StandInServer.useAsProxy(server);
    }

    @After
    public void endProcess() throws Exception {
        // downloads still running end in this test, not in the next test's looper
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        runUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 10000);
        if (server != null)
            server.stop();
        // Parse 1.10.3 refuses a second initialize in the same JVM
        Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
        // and its controllers, which keep e.g. the current installation (as Parse.destroy() does)
        Class<?> corePlugins = Class.forName("com.parse.ParseCorePlugins");
        Method instance = corePlugins.getMethod("getInstance"), coreReset = corePlugins.getDeclaredMethod("reset");
        instance.setAccessible(true);
        coreReset.setAccessible(true);
        coreReset.invoke(instance.invoke(null));
    }

    /** Runs the main looper (with short real sleeps for worker threads) until done holds, at most timeoutMs. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                return false;
            }
        }
    }
}
