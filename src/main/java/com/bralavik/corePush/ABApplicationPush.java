/*
 * Application base that, after the superclass onCreate, starts the push provider named by the
 * subclass's configuration: Urban Airship or Parse. Each provider's receiver is given the main
 * activity class during startup. Any other push method, NONE included, stops startup with a
 * RuntimeException.
 */
package com.bralavik.corePush;

import com.bralavik.core.ABApplication;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.Utils;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

public abstract class ABApplicationPush extends ABApplication {
	@Override
	public void onCreate() {
	   logMsg("ABApplicationPush.onCreate()");
		super.onCreate();

		final AppConfigurationBase appConfig = this.getAppConfiguration();

      if(appConfig.getPushMethod() == AppConfigurationBase.PushMethod.URBAN_AIRSHIP) {
         final AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
         UAirship.takeOff(this, options);

         PushIntentReceiverUA.setMainActivity(this.getMainActivityClass());
         PushManager.shared().setIntentReceiver(PushIntentReceiverUA.class);
      }else if(appConfig.getPushMethod() == AppConfigurationBase.PushMethod.PARSE) {
         PushIntentReceiverParse.setMainActivity(this.getMainActivityClass());
         // Both Parse keys come from string resources; an empty value for either aborts startup
         // before Parse.initialize runs.
         if(Utils.isEmpty(this.getString(R.string.PARSE_APPLICATION_ID)) || Utils.isEmpty(this.getString(R.string.PARSE_CLIENT_KEY))) {
            throw new RuntimeException("You need to define PARSE_APPLICATION_ID OR PARSE_CLIENT_KEY in strings resources!");
         }
         Parse.initialize(this, this.getString(R.string.PARSE_APPLICATION_ID), this.getString(R.string.PARSE_CLIENT_KEY));
         // Registers this device's installation asynchronously; onCreate does not wait for it.
         ParseInstallation.getCurrentInstallation().saveInBackground();
      }else {
         throw new RuntimeException("Invalid Push method specified in AppConfig");
      }
	}

	/**
	 * Public access to the protected configuration for classes outside the hierarchy.
	 */
	public AppConfigurationBase getAppConfigurationPublic() {
		return this.getAppConfiguration();
	}

	protected abstract AppConfigurationBase getAppConfiguration();
}
