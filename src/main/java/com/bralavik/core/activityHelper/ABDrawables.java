/*
 * Maps a light or dark theme to drawable resource ids for toolbar and action icons: the theme is
 * fixed at construction, and every getter returns the plain resource under DARK and the matching
 * _light resource otherwise.
 */
package com.bralavik.core.activityHelper;

import com.bralavik.core.R;
import com.bralavik.core.utilType.ABBase;

public class ABDrawables extends ABBase {
    /**
     * Kept false so the base class logging stays off for this class.
     */
    private static final boolean DEBUG_LOGGING_ENABLED = false;

    private Theme mTheme;

    /**
     * A null theme falls back to DARK, so the getters never compare against null and return the
     * dark set in that case.
     */
    public ABDrawables(Theme theme) {
        mTheme = theme;

        if (mTheme == null) {
            mTheme = Theme.DARK;
        }

    }

    public int getMenuWithArrow() {
        return mTheme == Theme.DARK ? R.drawable.ic_menu_with_arrow : R.drawable.ic_menu_with_arrow_light;
    }

    public int getShare() {
        return mTheme == Theme.DARK ? R.drawable.ic_share : R.drawable.ic_share_light;
    }

    public int getMap() {
        return mTheme == Theme.DARK ? R.drawable.ic_map : R.drawable.ic_map_light;
    }

    public int getBackButton() {
        return mTheme == Theme.DARK ? R.drawable.back_button : R.drawable.back_button_light;
    }

    public int getFontDownButton() {
        return mTheme == Theme.DARK ? R.drawable.fontdown_button : R.drawable.fontdown_button_light;
    }


    public int getFontUpButton() {
        return mTheme == Theme.DARK ? R.drawable.fontup_button : R.drawable.fontup_button_light;
    }


    public int getForwardButton() {
        return mTheme == Theme.DARK ? R.drawable.forward_button : R.drawable.forward_button_light;
    }

    public int getRefreshButton() {
        return mTheme == Theme.DARK ? R.drawable.refresh_button : R.drawable.refresh_button_light;
    }

    public int getSettingsButton() {
        return mTheme == Theme.DARK ? R.drawable.ic_settings : R.drawable.ic_settings_light;
    }


    public int getStopButton() {
        return mTheme == Theme.DARK ? R.drawable.stop_button : R.drawable.stop_button_light;
    }

    public int getPerson() {
        return mTheme == Theme.DARK ? R.drawable.ic_action_person : R.drawable.ic_action_person_light;
    }

    @Override
    protected boolean isLoggingEnabled() {
        return DEBUG_LOGGING_ENABLED;
    }

    @Override
    protected String getLogTag() {
        return "ABDrawables";
    }

    /**
     * Only DARK is tested by the getters, so LIGHT and any added constant select the _light
     * drawables.
     */
    public enum Theme{ LIGHT, DARK };
}
