/*
 * Hosts a settings screen: it reads the app configuration from the launching intent and puts the
 * preferences fragment in place as the main content. Subclasses can swap the fragment or its
 * parent view through the two protected hooks, and fragments reach the configuration through
 * getAppConfig.
 */
package com.bralavik.core;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import com.bralavik.core.utilType.ABActivityBase;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.AppConfigurationSimple;

public class SettingsActivity extends ABActivityBase {
    public static final String BUNDLE_KEY_APP_CONFIGURATION = "APP_CONFIGURATION";

    private AppConfigurationBase mAppConfiguration = null;

    @Override
    protected String getLogTag() {
        return "ABActivityBase";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home arrow is handled in onOptionsItemSelected by finishing the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Display the fragment as the main content.
        AppConfigurationSimple appConfiguration = getIntent().getExtras().getParcelable(SettingsActivity.BUNDLE_KEY_APP_CONFIGURATION);
        mAppConfiguration = appConfiguration;

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment preferencesFragment = getPreferencesFragment();

        // replace rather than add, so the fragment takes the place of anything already in the
        // parent view.
        fragmentTransaction.replace(getFragmentParentViewId(), preferencesFragment);
        fragmentTransaction.commit();
    }

    protected int getFragmentParentViewId() {
        return android.R.id.content;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes on home, but still passes the item to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    protected Fragment getPreferencesFragment() {
        return new SettingsFragment();
    }

    protected AppConfigurationBase getAppConfig() {
        return mAppConfiguration;
    }
}
