package com.bralavik.corePush;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.parse.ParseInstallation;
import com.urbanairship.push.PushManager;

/**
 * Applies the user's push on/off preference to the push provider picked by the app configuration,
 * when an activity is created and whenever the preference changes.
 */
public class PushHelper extends ABBase {
   /** Key of the push on/off preference in the default shared preferences; default true. */
   public static final String PREF_PUSH_ENABLED = "push_enabled";
   /** Field of the Parse installation that tells the push sender whether this install wants pushes. */
   public static final String PARSE_KEY_PUSH_ENABLED = "pushEnabled";

   private final AppConfigurationBase mAppConfiguration;

   /**
    * appConfiguration may be null, in which case the preference is never applied.
    */
   public PushHelper(AppConfigurationBase appConfiguration) {
      mAppConfiguration = appConfiguration;
   }

   public static boolean isPushEnabled(Context ctx) {
      // Push counts as on until the user switches it off, including before the preference has ever
      // been saved.
      return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF_PUSH_ENABLED, true);
   }

   public void onActivityCreate(Activity activity) {
      applyPushEnabled(isPushEnabled(activity));
   }

   public void onSharedPreferenceChanged(Activity activity, SharedPreferences prefs, String key) {
      // Other keys are ignored. The new value is read from the prefs that were passed in.
      if(PREF_PUSH_ENABLED.equals(key)) {
         applyPushEnabled(prefs.getBoolean(PREF_PUSH_ENABLED, true));
      }
   }

   private void applyPushEnabled(boolean enabled) {
      if(mAppConfiguration == null) {
         return;
      }
      AppConfigurationBase.PushMethod method = mAppConfiguration.getPushMethod();
      logMsg("applyPushEnabled " + enabled + ", " + method);
      // Any other push method, NONE included, leaves the provider untouched.
      if(method == AppConfigurationBase.PushMethod.URBAN_AIRSHIP) {
         if(enabled) {
            PushManager.enablePush();
         }else {
            PushManager.disablePush();
         }
      }else if(method == AppConfigurationBase.PushMethod.PARSE) {
         // A plain field rather than the "" channel: Parse cannot merge a subscribe after an
         // unsubscribe that is still unsaved (e.g. offline). The save runs in the background.
         ParseInstallation installation = ParseInstallation.getCurrentInstallation();
         installation.put(PARSE_KEY_PUSH_ENABLED, enabled);
         // The result of the save is not awaited, and a failure is not reported here.
         installation.saveInBackground();
      }
   }

   @Override
   protected String getLogTag() {
      return "PushHelper";
   }
}
