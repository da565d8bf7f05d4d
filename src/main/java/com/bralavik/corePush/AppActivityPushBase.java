/*
 * Activity base with a push helper: it forwards onCreate and preference changes to a lazily built
 * PushHelper, routes settings to SettingsPushActivity and logs onResume and onNewIntent.
 */
package com.bralavik.corePush;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bralavik.core.AppActivityBase;
import com.bralavik.core.utilType.AppConfigurationBase;

public abstract class AppActivityPushBase extends AppActivityBase {

   private PushHelper mPushHelper = null;

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      this.getPushHelper().onActivityCreate(this);
   }

   @Override
   protected AppConfigurationBase getAppConfiguration() {
      // Unless a subclass overrides this, getPushHelper builds its PushHelper with a null
      // configuration.
      return null; // Return no App settings needed
   }

   @Override
   protected void onResume() {
      super.onResume();
      logMsg("onResume called");
   }

   @Override
   protected void onNewIntent(final Intent intent) {
      super.onNewIntent(intent);
      logMsg("onNewIntent called");
   }

   @Override
   protected Class getSettingsActivityClass() {
      return SettingsPushActivity.class;
   }

   @Override
   protected void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
      super.onSharedPreferenceChanged(prefs, key);

      this.getPushHelper().onSharedPreferenceChanged(this, prefs, key);
   }

   /**
    * Synchronized lazy creation gives one PushHelper per activity, first built during onCreate.
    */
   protected synchronized PushHelper getPushHelper() {
      if(mPushHelper == null) {
         mPushHelper = new PushHelper(this.getAppConfiguration());
      }
      return mPushHelper;
   }
}
