package com.bralavik.corePush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bralavik.core.ABApplication;
import com.parse.ParsePushBroadcastReceiver;

/**
 * Parse's push receiver (declared in the manifest): shows Parse's notification only while push is
 * switched on in Settings, and opens the app's main activity when it is tapped.
 */
public class PushIntentReceiverParse extends ParsePushBroadcastReceiver {
   /**
    * When set, this overrides the main activity class of the application.
    */
   private static Class sMainActivity = null;

   public static void setMainActivity(Class mainActivity) {
      sMainActivity = mainActivity;
   }

   @Override
   protected void onPushReceive(Context ctx, Intent intent) {
      // With push off, the notification is dropped, not queued for later.
      if(PushHelper.isPushEnabled(ctx)) {
         super.onPushReceive(ctx, intent);
      }
   }

   @SuppressWarnings("unchecked")
   @Override
   protected Class<? extends Activity> getActivity(Context ctx, Intent intent) {
      if(sMainActivity != null) {
         return sMainActivity;
      }
      // The application context must be an ABApplication, or this cast throws.
      return ((ABApplication) ctx.getApplicationContext()).getMainActivityClass();
   }
}
