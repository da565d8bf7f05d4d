/*
 * Base application that, on creation, records the core version 111 and caches the main activity
 * class chosen by the subclass, both before the platform's own onCreate runs.
 */
package com.bralavik.core;

import android.app.Application;

import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.Utils;

public abstract class ABApplication extends Application {
   private static final int APP_VER = 111;
   public Class mActivityClass;

   @Override
   public void onCreate() {
      AppConfigurationBase.setAppCoreVersion(APP_VER);
      // The abstract method is called once here, and its result is kept in the public field.
      mActivityClass = getMainActivityClass();
      super.onCreate();
   }

   protected void logMsg(String msg) {
      Utils.logMsg("ABApplication", msg, true);

   }

   public abstract Class getMainActivityClass();

}
