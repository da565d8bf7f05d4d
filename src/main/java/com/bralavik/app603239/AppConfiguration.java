/*
 * Fixed settings for this app build: not a dev server, ready to submit, app id 603239, and push
 * delivered through the PARSE push method.
 */
package com.bralavik.app603239;

import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.corePush.AppConfigurationPushBase;

public class AppConfiguration extends AppConfigurationPushBase
{
	@Override
	public boolean isDevServer() {
		return false;
	}

	@Override
	public boolean isAppReadyToSubmit() {
		return true;
	}

	@Override
	public int getAppId() { return 603239; }

	@Override
	public AppConfigurationBase.PushMethod getPushMethod()
	{
		return AppConfigurationBase.PushMethod.PARSE;
	}

}
