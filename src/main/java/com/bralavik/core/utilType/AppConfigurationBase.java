package com.bralavik.core.utilType;

import android.content.Context;

import com.bralavik.core.R;
import com.bralavik.core.activityHelper.ABDrawables;

/**
 * App-wide settings. Subclasses must give the submit flag, server choice and app ID; the rest have
 * defaults.
 */
public abstract class AppConfigurationBase {

    /**
     * Shared static value across all configurations, 0 until setAppCoreVersion is called.
     */
    private static int mAppCoreVersion = 0;

    public static void setAppCoreVersion(int version) {
        mAppCoreVersion = version;
    }

    public static int getAppCoreVersion() {
        return mAppCoreVersion;
    }

    /**
     * Flag that lets us know if the app is ready for submission
     *
     * @return
     */
    public abstract boolean isAppReadyToSubmit();

    /**
     * Flag that lets us know if we are on the dev server vs the live server
     *
     * @return
     */
    public abstract boolean isDevServer();

    /**
     * App Baker app ID, set in descendant
     *
     * @return
     */
    public abstract int getAppId();

    /**
     * Returns if we should allow logging, not available on submitted builds
     *
     * @return
     */
    public boolean isLoggingEnabled() {
        return !isAppReadyToSubmit();
    }

    /**
     * Should we view live ads
     *
     * @return
     */
    public boolean serveLiveAds() {
        return isAppReadyToSubmit();
    }

    /**
     * Allow metric tracking page views
     *
     * @return
     */
    public boolean allowPageTrack() {
        return isAppReadyToSubmit();
    }

    /**
     * Allow Forcing a full refresh in the menu bar
     *
     * @return
     */
    public boolean showFullRefreshOption() {
        return !isAppReadyToSubmit();
    }

    /**
     * Getter for the app title shown in the action bar
     *
     * @return
     */
    public String getAppTitle(Context context) {
        return context.getString(R.string.app_label);
    }

    /**
     * Getter for title color in the action bar
     *
     * @param context
     * @return
     */
    public int getAppTitleColor(Context context) {
        return context.getResources().getColor(R.color.actionBarText);
    }

    /**
     * Getter for title background color in the action bar
     *
     * @param context
     * @return
     */
    public int getAppTitleBgColor(Context context) {
        return context.getResources().getColor(R.color.actionBarBackground);
    }

    /**
     * Getter for splash screen
     */
    public ABImage getAppSplashScreen() {
        ABImage value = new ABImage();
        value.setImageResourceId(R.drawable.splash);
        return value;
    }

    /**
     * Getter for whether the settings menu is shown
     *
     * @return
     */
    public boolean showSettingsMenu() {
        return false;
    }

    /**
     * Getter for to show the screens title
     *
     * @return
     */
    public boolean showScreenTitle() {
        return false;
    }

    /**
     * Getter for if we should serve unpublished data (for testing)
     *
     * @return
     */
    public boolean serveUnpublishedData() {
        return false;
    }

    /**
     * Getter for App Baker guest user id
     *
     * @return
     */
    public int getABGuestUserId() {
        return -1;
    }

    /**
     * Getter for App Baker guest user login
     *
     * @return
     */
    public String getABGuestUserLogin() {
        return "";
    }

    /**
     * A getter for the App Icon
     *
     * @return
     */
    public ABImage getAppIcon() {
        ABImage value = new ABImage();
        value.setImageResourceId(R.drawable.icon);
        return value;
    }

    /**
     * A getter for the action bar title image
     *
     * @return
     */
    public ABImage getAppTitleImage() {
        return null;
    }

    /**
     * Whether to show the action bar icon
     *
     * @return
     */
    public boolean showActionBarIcon() {
        return true;
    }

    /**
     * Allow the app to rotate
     *
     * @return
     */
    public boolean allowRotate() {
        return false;
    }

    public enum AdType {ADMOB, CUSTOM}

    /**
     * Get the ad type we should be using, AdMob is the default
     *
     * @return
     */
    public AdType getAdType() {
        return AdType.ADMOB;
    }

    /**
     * Get the theme
     *
     * @return
     */
    public ABDrawables.Theme getTheme() {
        return ABDrawables.Theme.DARK;
    }

    /**
     * Getter for if we show a reload button on the actionbar
     *
     * @return
     */
    public boolean showReloadOnActionBar() {
        return false;
    }

    /**
     * Same as getBralaVikDomain but we default ssl to false
     */
    public String getBralaVikDomain() {
        return getBralaVikDomain(false);
    }

    /**
     * Should we disable hardware acceleration?
     */
    public boolean disableHwAcceleration() {
        return false;
    }

    /**
     * This function returns the domain based on our notion of dev/live
     *
     * @return
     */
    public String getBralaVikDomain(boolean useSSL) {
        String strBralaVikDomain = "http://";
        if (useSSL)
            strBralaVikDomain = "https://";

        if (isDevServer()) {
            strBralaVikDomain += "dev.builder.example";
        } else {
            strBralaVikDomain += "builder.example";
        }

        return strBralaVikDomain;
    }

    /**
     * Return the google maps api key from the string resources file (value is not encrypted here)
     *
     * @return
     */
    public String getGoogleMapsApiKey(Context context) {
        return context.getResources().getString(R.string.googleMapsApiKey);
    }

    public enum PushMethod {NONE, URBAN_AIRSHIP, PARSE}

    /**
     * Getter for push method being used by the app
     *
     * @return
     */
    public PushMethod getPushMethod() {
        return PushMethod.NONE;
    }
}
