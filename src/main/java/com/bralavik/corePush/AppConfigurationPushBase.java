/*
 * Defaults for push-enabled apps: the settings menu is shown and the push method is NONE, which
 * ABApplicationPush rejects unless a subclass overrides it.
 */
package com.bralavik.corePush;

import com.bralavik.core.utilType.AppConfigurationBase;

public abstract class AppConfigurationPushBase extends AppConfigurationBase {

	@Override
	public boolean showSettingsMenu() {
		return true;
	}

	@Override
	public PushMethod getPushMethod() {
		return PushMethod.NONE;
	}
}
