/*
 * Handles broadcasts from the push library. It logs every action, and when a notification is
 * opened it starts the main activity as a new task. That activity comes from setMainActivity if
 * one was set, otherwise from the ABApplication.
 */
package com.bralavik.corePush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralavik.core.ABApplication;
import com.bralavik.core.utils.Utils;
import com.urbanairship.push.PushManager;

/**
 * Urban Airship's intent receiver: a tapped notification opens the app's main activity; other
 * push events are only logged.
 */
public class PushIntentReceiverUA extends BroadcastReceiver {
   private static Class sMainActivity = null;

   public static void setMainActivity(Class mainActivity) {
      sMainActivity = mainActivity;
   }

   @Override
   public void onReceive(Context ctx, Intent intent) {
      Utils.logMsg("PushIntentReceiverUA", "onReceive " + intent.getAction(), true);
      if(PushManager.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
         // A class given to setMainActivity takes priority; otherwise the application context must
         // be an ABApplication for the cast to work.
         Class main = (sMainActivity != null) ? sMainActivity : ((ABApplication) ctx.getApplicationContext()).getMainActivityClass();
         Intent launch = new Intent(ctx, main);
         // A receiver's context is not an activity, so Android needs NEW_TASK to start one from
         // it.
         launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         ctx.startActivity(launch);
      }
   }
}
