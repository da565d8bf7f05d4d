/*
 * Stores every setting of AppConfigurationBase as a plain field, so a configuration can be
 * captured once and passed between Android components as a Parcelable. An instance is filled in
 * one of three ways: by copying any AppConfigurationBase through its getters, through the setters
 * below, or by reading a Parcel written by writeToParcel. Each overridden getter returns its
 * stored field directly instead of deriving it, so flags that the base class computes from
 * isAppReadyToSubmit stay as they were captured or set. The Parcel constructor and writeToParcel
 * share one fixed field order, and the two must be kept in step.
 */
package com.bralavik.core.utilType;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.bralavik.core.activityHelper.ABDrawables;
import com.bralavik.core.utils.Utils;

public class AppConfigurationSimple extends AppConfigurationBase implements Parcelable {

    private boolean mIsAppReadyToSubmit;
    private boolean mIsDevServer;
    private int mAppId;
    /**
     * Stored on its own. Changing mIsAppReadyToSubmit later does not change this flag or the three
     * that follow. In the base class, logging and the full-refresh option are the negation of
     * isAppReadyToSubmit, and live ads and page tracking equal it.
     */
    private boolean mIsLoggingEnabled;
    private boolean mServeLiveAds;
    private boolean mAllowPageTrack;
    private boolean mShowFullRefreshOption;
    private String mAppTitle;
    private boolean mShowSettingsMenu;
    private int mAppTitleColor;
    private int mAppTitleBgColor;
    private ABImage mSplashScreen;
    private boolean mShowScreenTitle;
    private boolean mServeUnpublishedData;
    /**
     * A no-argument instance leaves this at 0 and the login null, whereas the base class defaults
     * are -1 and an empty string.
     */
    private int mABGuestUserId;
    private String mABGuestUserLogin;
    private ABImage mAppIcon;
    private ABImage mAppTitleImage;
    /**
     * These initializers match the base class defaults, so a no-argument instance agrees with
     * AppConfigurationBase for these fields.
     */
    private boolean mShowActionBarIcon = true;
    private boolean mAllowRotate = false;
    private ABDrawables.Theme mTheme = ABDrawables.Theme.DARK;
    private AdType mAdType = AdType.ADMOB;
    private PushMethod mPushMethod = PushMethod.NONE;
    private boolean mShowReloadOnActionBar = false;
    private boolean mDisableHwAcceleration = false;

    /**
     * Fields without an initializer start as false, 0 or null until a setter is called.
     */
    public AppConfigurationSimple() {
    }

    /**
     * For copying an instance of inherited description
     */
    public AppConfigurationSimple(AppConfigurationBase appConfiguration, Context context) {
        // Each value is read once through the source's getters, so subclass overrides are captured
        // as they stand now; later changes to the source are not seen.
        mIsAppReadyToSubmit = appConfiguration.isAppReadyToSubmit();
        mIsDevServer = appConfiguration.isDevServer();
        mAppId = appConfiguration.getAppId();
        mIsLoggingEnabled = appConfiguration.isLoggingEnabled();
        mServeLiveAds = appConfiguration.serveLiveAds();
        mAllowPageTrack = appConfiguration.allowPageTrack();
        mShowFullRefreshOption = appConfiguration.showFullRefreshOption();
        // Title and both colours are resolved through the given context here; the overrides below
        // ignore their context argument and return the stored value.
        mAppTitle = appConfiguration.getAppTitle(context);
        mShowSettingsMenu = appConfiguration.showSettingsMenu();
        mAppTitleColor = appConfiguration.getAppTitleColor(context);
        mAppTitleBgColor = appConfiguration.getAppTitleBgColor(context);
        mSplashScreen = appConfiguration.getAppSplashScreen();
        mShowScreenTitle = appConfiguration.showScreenTitle();
        mServeUnpublishedData = appConfiguration.serveUnpublishedData();
        mABGuestUserId = appConfiguration.getABGuestUserId();
        mABGuestUserLogin = appConfiguration.getABGuestUserLogin();
        mAppIcon = appConfiguration.getAppIcon();
        mAppTitleImage = appConfiguration.getAppTitleImage();
        mShowActionBarIcon = appConfiguration.showActionBarIcon();
        mAllowRotate = appConfiguration.allowRotate();
        mTheme = appConfiguration.getTheme();
        mAdType = appConfiguration.getAdType();
        mShowReloadOnActionBar = appConfiguration.showReloadOnActionBar();
        mDisableHwAcceleration = appConfiguration.disableHwAcceleration();
        mPushMethod = appConfiguration.getPushMethod();
    }

    public AppConfigurationSimple(Parcel parcel) {
        // Reads must follow writeToParcel's order exactly. Each boolean is one byte, where 1 means
        // true and any other value false. Adding or moving a field on only one side shifts every
        // later read.
        mIsAppReadyToSubmit = parcel.readByte() == 1;
        mIsDevServer = parcel.readByte() == 1;
        mAppId = parcel.readInt();
        mIsLoggingEnabled = parcel.readByte() == 1;
        mServeLiveAds = parcel.readByte() == 1;
        mAllowPageTrack = parcel.readByte() == 1;
        mShowFullRefreshOption = parcel.readByte() == 1;
        mAppTitle = parcel.readString();
        mShowSettingsMenu = parcel.readByte() == 1;
        mAppTitleColor = parcel.readInt();
        mAppTitleBgColor = parcel.readInt();
        // Images are read with ABImage's class loader so the parcel can rebuild that type.
        mSplashScreen = parcel.readParcelable(ABImage.class.getClassLoader());
        mShowScreenTitle = parcel.readByte() == 1;
        mServeUnpublishedData = parcel.readByte() == 1;
        mABGuestUserId = parcel.readInt();
        mABGuestUserLogin = parcel.readString();
        mAppIcon = parcel.readParcelable(ABImage.class.getClassLoader());
        mAppTitleImage = parcel.readParcelable(ABImage.class.getClassLoader());
        mShowActionBarIcon = parcel.readByte() == 1;
        mAllowRotate = parcel.readByte() == 1;
        //Theme can be deprecated without erroring out
        try {
            mTheme = ABDrawables.Theme.valueOf(parcel.readString());
        } catch (IllegalArgumentException ex) {
            mTheme = ABDrawables.Theme.DARK;
        }
        // Enums travel as their constant names. A name with no matching constant makes valueOf
        // throw IllegalArgumentException and the default is used, so a theme name no longer in
        // ABDrawables.Theme reads back as DARK; ad type falls back to ADMOB and push method to
        // NONE. The string is consumed either way, so later reads stay aligned.
        try {
            mAdType = AdType.valueOf(parcel.readString());
        } catch (IllegalArgumentException ex) {
            mAdType = AdType.ADMOB;
        }
        mShowReloadOnActionBar = parcel.readByte() == 1;
        mDisableHwAcceleration = parcel.readByte() == 1;
        try {
            mPushMethod = PushMethod.valueOf(parcel.readString());
        } catch (IllegalArgumentException ex) {
            mPushMethod = PushMethod.NONE;
        }
    }

    public void setIsAppReadyToSubmit(boolean value) {
        mIsAppReadyToSubmit = value;
    }

    @Override
    public boolean isAppReadyToSubmit() {
        return mIsAppReadyToSubmit;
    }

    public void setIsDevServer(boolean value) {
        mIsDevServer = value;
    }

    @Override
    public boolean isDevServer() {
        return mIsDevServer;
    }

    public void setAppId(int value) {
        mAppId = value;
    }

    @Override
    public int getAppId() {
        return mAppId;
    }

    public void setIsLoggingEnabled(boolean value) {
        mIsLoggingEnabled = value;
    }

    @Override
    public boolean isLoggingEnabled() {
        return mIsLoggingEnabled;
    }

    public void setServeLiveAds(boolean value) {
        mServeLiveAds = value;
    }

    @Override
    public boolean serveLiveAds() {
        return mServeLiveAds;
    }

    public void setAllowPageTracks(boolean value) {
        mAllowPageTrack = value;
    }

    @Override
    public boolean allowPageTrack() {
        return mAllowPageTrack;
    }

    public void setShowFullRefreshOption(boolean value) {
        mShowFullRefreshOption = value;
    }

    @Override
    public boolean showFullRefreshOption() {
        return mShowFullRefreshOption;
    }

    public void setAppTitle(String value) {
        mAppTitle = value;
    }

    @Override
    public String getAppTitle(Context context) {
        return mAppTitle;
    }

    public void setShowSettingsMenu(boolean value) {
        mShowSettingsMenu = value;
    }

    @Override
    public boolean showSettingsMenu() {
        return mShowSettingsMenu;
    }

    /**
     * Only a string that Utils.isColor accepts is parsed; anything else leaves the current colour
     * unchanged. For example, Color.parseColor turns "#FF0000" into 0xFFFF0000, since a six-digit
     * value gets full alpha.
     */
    public void setAppTitleColor(String value) {
        if (Utils.isColor(value)) {
            setAppTitleColor(Color.parseColor(value));
        }
    }

    public void setAppTitleColor(int value) {
        mAppTitleColor = value;
    }

    @Override
    public int getAppTitleColor(Context context) {
        return mAppTitleColor;
    }

    /**
     * Same rule as setAppTitleColor(String): a rejected string leaves the background colour as it
     * was.
     */
    public void setAppTitleBgColor(String value) {
        if (Utils.isColor(value)) {
            setAppTitleBgColor(Color.parseColor(value));
        }
    }

    public void setAppTitleBgColor(int value) {
        mAppTitleBgColor = value;
    }

    @Override
    public int getAppTitleBgColor(Context context) {
        return mAppTitleBgColor;
    }

    public void setAppSplashScreen(ABImage value) {
        mSplashScreen = value;
    }

    @Override
    public ABImage getAppSplashScreen() {
        return mSplashScreen;
    }

    public void setShowScreentTitle(boolean value) {
        mShowScreenTitle = value;
    }

    @Override
    public boolean showScreenTitle() {
        return mShowScreenTitle;
    }

    public void setServeUnpublishedData(boolean value) {
        mServeUnpublishedData = value;
    }

    @Override
    public boolean serveUnpublishedData() {
        return mServeUnpublishedData;
    }

    public void setABGuestUserId(int value) {
        mABGuestUserId = value;
    }

    @Override
    public int getABGuestUserId() {
        return mABGuestUserId;
    }

    public void setABGuestUserLogin(String value) {
        mABGuestUserLogin = value;
    }

    @Override
    public String getABGuestUserLogin() {
        return mABGuestUserLogin;
    }

    public void setAppIcon(ABImage value) {
        mAppIcon = value;
    }

    @Override
    public ABImage getAppIcon() {
        return mAppIcon;
    }

    public void setAppTitleImage(ABImage value) {
        mAppTitleImage = value;
    }

    @Override
    public ABImage getAppTitleImage() {
        return mAppTitleImage;
    }

    public void setShowActionBarIcon(boolean value) {
        mShowActionBarIcon = value;
    }

    @Override
    public boolean showActionBarIcon() {
        return mShowActionBarIcon;
    }

    public void setAllowRotate(boolean value) {
        mAllowRotate = value;
    }

    @Override
    public boolean allowRotate() {
        return mAllowRotate;
    }

    public void setTheme(ABDrawables.Theme theme) {
        mTheme = theme;
    }

    @Override
    public ABDrawables.Theme getTheme() {
        return mTheme;
    }

    /**
     * There is no setter for the ad type or push method; their values come only from the field
     * defaults, the copying constructor or a Parcel.
     */
    @Override
    public AdType getAdType() {
        return mAdType;
    }

    @Override
    public PushMethod getPushMethod() {
        return mPushMethod;
    }

    public void setShowReloadOnActionBar(boolean value) {
        mShowReloadOnActionBar = value;
    }

    @Override
    public boolean showReloadOnActionBar() {
        return mShowReloadOnActionBar;
    }

    /**
     * The value is stored as the disable flag, so passing true makes disableHwAcceleration return
     * true.
     */
    public void setHwAcceleration(boolean value) {
        mDisableHwAcceleration = value;
    }

    @Override
    public boolean disableHwAcceleration() {
        return mDisableHwAcceleration;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the read order of the Parcel constructor: booleans become a single byte
        // of 1 or 0, and enums become their constant names.
        dest.writeByte((byte) (mIsAppReadyToSubmit ? 1 : 0));
        dest.writeByte((byte) (mIsDevServer ? 1 : 0));
        dest.writeInt(mAppId);
        dest.writeByte((byte) (mIsLoggingEnabled ? 1 : 0));
        dest.writeByte((byte) (mServeLiveAds ? 1 : 0));
        dest.writeByte((byte) (mAllowPageTrack ? 1 : 0));
        dest.writeByte((byte) (mShowFullRefreshOption ? 1 : 0));
        dest.writeString(mAppTitle);
        dest.writeByte((byte) (mShowSettingsMenu ? 1 : 0));
        dest.writeInt(mAppTitleColor);
        dest.writeInt(mAppTitleBgColor);
        // A null image, such as the base class's default title image, is written as null and read
        // back as null.
        dest.writeParcelable(mSplashScreen, 0);
        dest.writeByte((byte) (mShowScreenTitle ? 1 : 0));
        dest.writeByte((byte) (mServeUnpublishedData ? 1 : 0));
        dest.writeInt(mABGuestUserId);
        dest.writeString(mABGuestUserLogin);
        dest.writeParcelable(mAppIcon, 0);
        dest.writeParcelable(mAppTitleImage, 0);
        dest.writeByte((byte) (mShowActionBarIcon ? 1 : 0));
        dest.writeByte((byte) (mAllowRotate ? 1 : 0));
        dest.writeString(mTheme.name());
        dest.writeString(mAdType.name());
        dest.writeByte((byte) (mShowReloadOnActionBar ? 1 : 0));
        dest.writeByte((byte) (mDisableHwAcceleration ? 1 : 0));
        dest.writeString(mPushMethod.name());
    }

    /**
     * Android uses this creator to rebuild instances, and arrays of them, when the class is
     * unparcelled; createFromParcel hands the Parcel to the reading constructor.
     */
    public static final Parcelable.Creator<AppConfigurationSimple> CREATOR = new Parcelable.Creator<AppConfigurationSimple>() {
        @Override
        public AppConfigurationSimple createFromParcel(Parcel parcel) {
            return new AppConfigurationSimple(parcel);
        }

        @Override
        public AppConfigurationSimple[] newArray(int size) {
            return new AppConfigurationSimple[size];
        }
    };
}
