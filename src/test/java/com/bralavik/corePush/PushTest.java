/*
 * Tests push set-up and delivery. With the default configuration, Parse is initialised at start
 * with the app's id and key. A Parse RECEIVE broadcast then produces a notification whose open
 * intent, handed to the registered receivers, starts MainActivity through a task stack.
 * PREF_PUSH_ENABLED set to false in the default preferences suppresses the notification. A nested
 * application subclass switches the push method to Urban Airship, and the third test checks that
 * library's take-off, its intent receiver, and how PushHelper forwards the preference switch to
 * PushManager.
 */
package com.bralavik.corePush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserHandle;
import android.preference.PreferenceManager;

import com.bralavik.app603239.AppConfiguration;
import com.bralavik.app603239.MainActivity;
import com.bralavik.app603239.MainApplication;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.stubs.host.AppTestBase;
import com.parse.ParseInstallation;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J19: Parse set up at start, a Parse push shows a notification that opens MainActivity; the Urban Airship path. */
public class PushTest extends AppTestBase {

    @Test
    public void parsePushShowsANotificationThatOpensMainActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ParsePlugins and its methods are reached by reflection; get() is static, hence the null
        // target.
        Class<?> plugins = Class.forName("com.parse.ParsePlugins");
        Object parse = method(plugins, "get").invoke(null);
        assertEquals(app.getString(R.string.PARSE_APPLICATION_ID), method(plugins, "applicationId").invoke(parse));
        assertEquals(app.getString(R.string.PARSE_CLIENT_KEY), method(plugins, "clientKey").invoke(parse));
        assertEquals(app.getPackageName(), ParseInstallation.getCurrentInstallation().getString("appIdentifier")); // filled by the save

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // push() limits the broadcast to the app's package, so only the app's receivers get it.
        app.sendBroadcast(push(app));
        // If no notification appears within 2 s, get(0) below fails.
        runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 2000);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("News", shadowOf(shown).getContentTitle());
        assertEquals("Hello there", shadowOf(shown).getContentText());

        // the user taps it: Parse's OPEN broadcast reaches the receiver, which opens the task through
        // TaskStackBuilder (Context.startActivitiesAsUser, which Robolectric does not record, so a device context records it)
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        List<Intent> started = new ArrayList<>();
        // Records the intents instead of starting them; 0 is the success code.
        Context device = new ContextWrapper(app) {
            @Override
            public int startActivitiesAsUser(Intent[] intents, Bundle options, UserHandle user) {
                started.addAll(Arrays.asList(intents));
                return 0;
            }
        };
        // Each receiver registered for the open intent gets it with the recording context.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(open))
            receiver.onReceive(device, open);
        // Exactly one intent is started in total, for MainActivity.
        assertEquals(1, started.size());
        assertEquals(MainActivity.class.getName(), started.get(0).getComponent().getClassName());
    }

    @Test
    public void noNotificationWhilePushIsSwitchedOff() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the receiver sees push switched off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PushHelper.PREF_PUSH_ENABLED, false).commit();
        app.sendBroadcast(push(app));
        // Idling the main looper delivers the broadcast before the notifications are checked.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    @Config(application = UrbanAirshipApplication.class)
    public void urbanAirshipTakesOffAndItsOpenedNotificationStartsMainActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, UAirship.getApplication());
        assertEquals(PushIntentReceiverUA.class, PushManager.shared().getIntentReceiver());

        BroadcastReceiver receiver = (BroadcastReceiver) PushManager.shared().getIntentReceiver().newInstance();
        // A received push alone starts no activity.
        receiver.onReceive(app, new Intent("com.urbanairship.push.PUSH_RECEIVED"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Opening the notification starts MainActivity with FLAG_ACTIVITY_NEW_TASK, required when
        // starting from a non-activity context.
        receiver.onReceive(app, new Intent(PushManager.ACTION_NOTIFICATION_OPENED));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // the Settings switch reaches Urban Airship through PushHelper
        PushHelper helper = new PushHelper(((MainApplication) app).getAppConfigurationPublic());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean(PushHelper.PREF_PUSH_ENABLED, false).commit();
        // The listener is called by hand after each commit; PushManager must follow the stored
        // value.
        helper.onSharedPreferenceChanged(null, prefs, PushHelper.PREF_PUSH_ENABLED);
        assertFalse(PushManager.isPushEnabled());
        prefs.edit().putBoolean(PushHelper.PREF_PUSH_ENABLED, true).commit();
        helper.onSharedPreferenceChanged(null, prefs, PushHelper.PREF_PUSH_ENABLED);
        assertTrue(PushManager.isPushEnabled());
    }

    /** App 603239 with a configuration whose push method is Urban Airship. */
    public static class UrbanAirshipApplication extends MainApplication {
        @Override
        protected AppConfigurationBase getAppConfiguration() {
            // Only getPushMethod is overridden; every other setting comes from AppConfiguration.
            return new AppConfiguration() {
                @Override
                public PushMethod getPushMethod() {
                    return PushMethod.URBAN_AIRSHIP;
                }
            };
        }
    }

    private static Intent push(Context ctx) {
        // The JSON in com.parse.Data supplies the notification's title and text.
        return new Intent("com.parse.push.intent.RECEIVE").setPackage(ctx.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"Hello there\",\"title\":\"News\"}");
    }

    private static Method method(Class<?> cls, String name) throws NoSuchMethodException {
        // getDeclaredMethod finds non-public methods declared on the class itself; setAccessible
        // lets invoke call them.
        Method m = cls.getDeclaredMethod(name);
        m.setAccessible(true);
        return m;
    }
}
