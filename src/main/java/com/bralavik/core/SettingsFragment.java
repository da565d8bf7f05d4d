/*
 * Builds the preference screen from R.xml.preferences and fills the app-info entries with the
 * label and version. Subclasses can add preferences before or after the core ones through the two
 * empty hooks.
 */
package com.bralavik.core;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.Utils;

public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preAddingCorePreferences();

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        String versionNumber = Utils.getAppVersion(getActivity());
        String appTitle = getString(R.string.app_label);
        // The XML must define the keys cat_app_info and app_version, because the results of
        // findPreference are used without a null check.
        findPreference("cat_app_info").setTitle(getString(R.string.app_info));
        findPreference("app_version").setTitle(appTitle);
        findPreference("app_version").setSummary("v" + versionNumber);

        postAddingCorePreferences();

    }

    protected void preAddingCorePreferences() {
    }
    protected void postAddingCorePreferences() {
    }

    /**
     * Works only when the host activity is a SettingsActivity, because of the cast.
     */
    protected AppConfigurationBase getAppConfig() {
        SettingsActivity activity = (SettingsActivity) getActivity();
        return activity.getAppConfig();
    }

}
