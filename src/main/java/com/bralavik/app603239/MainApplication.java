/*
 * Application class that points the framework at MainActivity and lazily builds one
 * AppConfiguration shared by all callers.
 */
package com.bralavik.app603239;

import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.corePush.ABApplicationPush;

public class MainApplication extends ABApplicationPush {
    private AppConfiguration mAppConfig = null;

    @Override
    public Class getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    protected AppConfigurationBase getAppConfiguration()
    {
        // Locking on this instance makes concurrent first calls create a single configuration;
        // later calls reuse it.
        synchronized(this) {
            if (mAppConfig == null)
                mAppConfig = new AppConfiguration();
        }

        return mAppConfig;
    }
}
