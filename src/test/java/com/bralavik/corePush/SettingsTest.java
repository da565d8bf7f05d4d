/*
 * Drives the app's settings screen under Robolectric. The first test finds the Settings menu item
 * by its title, checks the activity the item starts and the configuration it carries, and builds
 * that activity. It then reads the preference fragment and taps the push checkbox through the
 * fragment's ListView, so the change lands in both the stored preference and the Parse
 * installation. The second test stores the push flag as false before MainActivity is created, so
 * start-up must copy it to the installation. It then opens the settings screen with a default
 * configuration and expects no push checkbox.
 */
package com.bralavik.corePush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;

import com.bralavik.app603239.MainActivity;
import com.bralavik.core.SettingsActivity;
import com.bralavik.core.Started;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.AppConfigurationSimple;
import com.bralavik.stubs.host.AppTestBase;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J18: the Settings menu item opens SettingsPushActivity: app info, and the push switch that reaches PushHelper. */
public class SettingsTest extends AppTestBase {

    @Test
    public void settingsMenuShowsAppInfoAndAPushSwitchThatReachesParse() {
        MainActivity main = Started.main();
        // Push starts enabled, so the later tap has a visible effect to assert.
        assertTrue(ParseInstallation.getCurrentInstallation().getBoolean(PushHelper.PARSE_KEY_PUSH_ENABLED));
        Menu menu = Started.menu(main);
        // The value -1 stays only if no item has the title "Settings". Otherwise the loop keeps
        // the id of the last item that matches.
        int settingsId = -1;
        for (int i = 0; i < menu.size(); i++)
            if ("Settings".equals(String.valueOf(menu.getItem(i).getTitle())))
                settingsId = menu.getItem(i).getItemId();
        assertTrue(shadowOf(main).clickMenuItem(settingsId));
        Intent started = Started.next(main);
        assertEquals(SettingsPushActivity.class.getName(), started.getComponent().getClassName());
        AppConfigurationSimple config = started.getParcelableExtra(SettingsActivity.BUNDLE_KEY_APP_CONFIGURATION);
        assertEquals(AppConfigurationBase.PushMethod.PARSE, config.getPushMethod());

        // setup() runs the lifecycle through resume, but the fragment's list is only filled once
        // the main looper runs.
        SettingsPushActivity settings = Robolectric.buildActivity(SettingsPushActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the fragment binds its list
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("App info", fragment.findPreference("cat_app_info").getTitle());
        assertEquals("App 603239", fragment.findPreference("app_version").getTitle());
        assertEquals("v1.0", fragment.findPreference("app_version").getSummary());
        CheckBoxPreference push = (CheckBoxPreference) fragment.findPreference(PushHelper.PREF_PUSH_ENABLED);
        assertEquals("Push notifications", push.getTitle());
        assertTrue(push.isChecked());

        // the user taps the switch: the change reaches PushHelper through MainActivity's listener
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The checkbox is found in the adapter by identity, because category rows come before it.
        // Clicking its row is what toggles a CheckBoxPreference.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == push)
                list.performItemClick(null, i, i);
        assertFalse(push.isChecked());
        // The stored flag and the installation both must flip, which shows the listener wrote
        // through and not only the checkbox.
        assertFalse(PushHelper.isPushEnabled(settings));
        assertFalse(ParseInstallation.getCurrentInstallation().getBoolean(PushHelper.PARSE_KEY_PUSH_ENABLED));

        // android.R.id.home is the action bar's up button, and the activity must finish on it.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void storedSwitchIsAppliedAtStartAndNoSwitchWithoutPushMethod() {
        // commit() writes synchronously, so the value is stored before MainActivity is created and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PushHelper.PREF_PUSH_ENABLED, false).commit();
        Robolectric.buildActivity(MainActivity.class).create();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        assertFalse(installation.getBoolean(PushHelper.PARSE_KEY_PUSH_ENABLED));
        // has() tells a stored false apart from a key never set, for which getBoolean also gives
        // false.
        assertTrue(installation.has(PushHelper.PARSE_KEY_PUSH_ENABLED));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsPushActivity.class)
                .putExtra(SettingsActivity.BUNDLE_KEY_APP_CONFIGURATION, new AppConfigurationSimple()); // push method NONE
        SettingsPushActivity settings = Robolectric.buildActivity(SettingsPushActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(fragment.findPreference("app_version"));
        // Without a push method the switch is left out, while the app info still shows.
        assertNull(fragment.findPreference(PushHelper.PREF_PUSH_ENABLED));
    }
}
