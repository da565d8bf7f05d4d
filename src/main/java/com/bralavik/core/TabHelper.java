/*
 * Builds one action bar tab for each screen and sends a go-to-top-screen message to the UI handler
 * when the user picks a different tab. Each tab carries its ScreenDetails as its tag, which is
 * forwarded as msg.obj. setTabs raises a flag while it rebuilds, so selection callbacks fired
 * during the rebuild send nothing.
 */
package com.bralavik.core;

import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;

public class TabHelper implements ActionBar.TabListener {
    private ScreenDetails mCurrentTabScreenDetails;
    /**
     * Position of the selected tab, or -1 when there are no tabs.
     */
    private int mCurrentTabIndex = -1;
    private boolean mInitializingTabs = false;
    private AppActivityBase.BralaVikWrapperHandler mUiHandler;

    public TabHelper(AppActivityBase.BralaVikWrapperHandler uiHandler) {
        logMsg("TabHelper created");
        mUiHandler = uiHandler;
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        if (!mInitializingTabs) {
            logMsg("onTabSelected, mCurrentTabIndex=" + mCurrentTabIndex + ", tab.getPosition=" + tab.getPosition());
            // Selecting the tab already recorded as current sends no message.
            if (mCurrentTabIndex != tab.getPosition()) {
                logMsg("onTabSelected. tab is not the same as previous selected one, send message to handler");
                Message msg = new Message();
                msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_GOTO_TOP_SCREEN;
                msg.obj = tab.getTag();
                mUiHandler.sendMessage(msg);

                mCurrentTabIndex = tab.getPosition();
                mCurrentTabScreenDetails = (ScreenDetails) tab.getTag();
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {

    }

    public ScreenDetails getCurrentTabScreenDetails() {
        return mCurrentTabScreenDetails;
    }

    /**
     * Removes and re-adds every tab, then resets the current index to 0, or to -1 for an empty
     * list. Because the index is set to 0, a later click on the first tab does not navigate.
     */
    public void setTabs(ActionBar actionBar, ArrayList<ScreenDetails> arrScreens) {
        mInitializingTabs = true;
        actionBar.removeAllTabs();
        mCurrentTabScreenDetails = null;

        for (int i=0; i < arrScreens.size(); i++){
            final ScreenDetails item = arrScreens.get(i);
            ActionBar.Tab tab = actionBar.newTab();
            tab.setText(Utils.deAccent(item.tab_title));
            tab.setTag(item);
            tab.setTabListener(this);
            actionBar.addTab(tab);

            // Set current tab details to first screen details
            if (mCurrentTabScreenDetails == null) {
                mCurrentTabScreenDetails = item;
            }
        }

        if (arrScreens.size() > 0) {
            mCurrentTabIndex = 0;
        } else {
            mCurrentTabIndex = -1;
        }

        mInitializingTabs = false;
    }

    private void logMsg(String message) {
        Utils.logMsg("TabHelper", message, true);
    }
}
