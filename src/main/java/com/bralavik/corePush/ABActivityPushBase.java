/*
 * Activity base that lazily builds one PushHelper per activity from the subclass's
 * getAppConfiguration and forwards onCreate and shared-preference changes to it after the
 * superclass has handled them.
 */
package com.bralavik.corePush;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.bralavik.core.utilType.ABActivityBase;
import com.bralavik.core.utilType.AppConfigurationBase;

public abstract class ABActivityPushBase extends ABActivityBase {

	private PushHelper mPushHelper = null;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getPushHelper().onActivityCreate(this);
	}

	protected abstract AppConfigurationBase getAppConfiguration();

	@Override
	protected void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		super.onSharedPreferenceChanged(prefs, key);
		
		getPushHelper().onSharedPreferenceChanged(this, prefs, key);
	}

	/**
	 * Synchronized so the helper is built once; the first call comes from onCreate, so
	 * getAppConfiguration must already work at that point.
	 */
	protected synchronized PushHelper getPushHelper() {
		if(mPushHelper == null) {
			mPushHelper = new PushHelper(this.getAppConfiguration());
		}
		return mPushHelper;
	}
}
