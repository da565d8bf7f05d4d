package com.bralavik.corePush;

import android.app.Fragment;
import android.preference.CheckBoxPreference;

import com.bralavik.core.SettingsActivity;
import com.bralavik.core.SettingsFragment;
import com.bralavik.core.utilType.AppConfigurationBase;

/**
 * Settings screen of push apps: the core settings plus a push notifications switch, shown when
 * the app has a push method.
 */
public class SettingsPushActivity extends SettingsActivity {

   @Override
   protected Fragment getPreferencesFragment() {
      return new SettingsPushFragment();
   }

   public static class SettingsPushFragment extends SettingsFragment {
      @Override
      protected void postAddingCorePreferences() {
         // With no push method, no switch is added and push stays at its default of on.
         if(getAppConfig().getPushMethod() != AppConfigurationBase.PushMethod.NONE) {
            // The change reaches PushHelper through the activities' shared preference listeners.
            CheckBoxPreference pushPref = new CheckBoxPreference(getActivity());
            // The key must equal PREF_PUSH_ENABLED, because PushHelper and both receivers read
            // exactly that key.
            pushPref.setKey(PushHelper.PREF_PUSH_ENABLED);
            pushPref.setTitle(R.string.pushNotifications);
            // True matches the default in isPushEnabled, so the switch and the push state agree
            // before the first change.
            pushPref.setDefaultValue(true);
            getPreferenceScreen().addPreference(pushPref);
         }
      }
   }
}
