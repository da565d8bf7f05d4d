/*
 * Main activity that supplies a new AppConfiguration and manages the toolbar's up button. After
 * each screen loads, it asks asynchronously whether the first screen is showing. The answer
 * arrives in onFirstScreenShownResult, which shows the up arrow only when away from the first
 * screen. Tapping that arrow returns to the first screen instead of running the default handling.
 */
package com.bralavik.app603239;

import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.bralavik.core.type.ScreenOptionsBase;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.ToolbarOptions;
import com.bralavik.corePush.AppActivityPushBase;

public class MainActivity extends AppActivityPushBase
{

    @Override
    public AppConfigurationBase getAppConfiguration()
    {
        return new AppConfiguration();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home:
                handled = true;
                gotoFirstScreen();
                break;
        }

        // Only the home item is consumed here; any other item falls through to the base class.
        return handled ? true : super.onOptionsItemSelected(item);

    }

    @Override
    protected void onScreenLoaded(ToolbarOptions toolbarOptions, ScreenOptionsBase screenOptions) {
        super.onScreenLoaded(toolbarOptions, screenOptions);
        // The answer comes back later through onFirstScreenShownResult, not as a return value
        // here.
        isFirstScreenShownAsync();
    }

    @Override
    protected void onFirstScreenShownResult(boolean firstScreenShown) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(!firstScreenShown);
        actionBar.setHomeButtonEnabled(!firstScreenShown);
    }

}
