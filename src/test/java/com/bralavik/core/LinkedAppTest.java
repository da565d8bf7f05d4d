/*
 * Checks launchMultiApp links. MainActivity fetches the linked app's details from the server
 * behind a progress dialog, then starts AppActivityFromConfig with an AppConfigurationSimple in
 * the intent. The first test builds that activity from the captured intent and checks its screen,
 * title, colours, splash and icon against the linked app's server data. The second checks that an
 * unknown app id yields a toast and starts nothing.
 */
package com.bralavik.core;

import static com.bralavik.core.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralavik.app603239.MainActivity;
import com.bralavik.core.utilType.AppConfigurationSimple;
import com.bralavik.stubs.host.AppTestBase;
import com.bralavik.stubs.host.ShadowHostWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** J14: a launchMultiApp link opens a linked app of the builder in AppActivityFromConfig. */
public class LinkedAppTest extends AppTestBase {

    @Test
    public void linkOpensTheLinkedAppWithItsTitleColoursSplashAndIcon() throws Exception {
        MainActivity main = start(server, 1001);
        follow(wrapper(main), "tt://custom/launchMultiApp/603240/");
        // The dialog is up right after the link is followed, before the details arrive.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent[] started = new Intent[1];
        assertTrue(runUntil(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null, 5000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The details request goes to device.cfm with GET_APP_DETAILS and the linked app's id.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/device.cfm?") && r.contains("GET_APP_DETAILS") && r.contains("603240")));
        assertEquals(AppActivityFromConfig.class.getName(), started[0].getComponent().getClassName());
        AppConfigurationSimple config = started[0].getParcelableExtra(AppActivityFromConfig.BUNDLE_KEY_APP_CONFIG);
        assertEquals(603240, config.getAppId());
        config.setHwAcceleration(true); // the caller's configuration turns hardware acceleration off
        // Putting the edited configuration back makes the activity built next read the changed
        // flag.
        started[0].putExtra(AppActivityFromConfig.BUNDLE_KEY_APP_CONFIG, config);

        // The linked activity is built here from the recorded intent, and setup drives it through
        // create, start and resume.
        AppActivityFromConfig linked = Robolectric.buildActivity(AppActivityFromConfig.class, started[0]).setup().get();
        assertTrue(runUntil(() -> linked.findViewById(R.id.webViewPlaceholderOuter).getVisibility() == View.VISIBLE
                && "2001".equals(ShadowHostWebView.currentScreenId()), 30000));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/en/mobile_view/?AppId=603240")));
        // The layer type follows the caller's setting, not the flag set above.
        assertEquals(View.LAYER_TYPE_SOFTWARE, wrapper(linked).getLayerType());
        ActionBar bar = linked.getSupportActionBar();
        TextView title = (TextView) bar.getCustomView();
        assertEquals("Linked app", title.getText().toString());
        assertEquals(Color.parseColor("#000000"), title.getCurrentTextColor());
        // Title colour and toolbar background both come from the linked app's data.
        assertEquals(Color.parseColor("#66CC99"), ((ColorDrawable) linked.findViewById(R.id.topToolbar).getBackground()).getColor());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The splash is stored under a folder named for the linked app's id.
        assertTrue(new File(linked.getFilesDir(), "bundle/app603240/splash.img").isFile());
        ImageView splash = linked.findViewById(R.id.imgSplashImageView);
        assertEquals(150, splash.getDrawable().getIntrinsicWidth()); // splash_linked.png, not the app's own splash
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("icon_linked.png")));
    }

    @Test
    public void unknownAppShowsCouldNotLoadApp() throws Exception {
        MainActivity main = start(server, 1001);
        // 999999 has no app in the server data, so the details request fails.
        follow(wrapper(main), "tt://custom/launchMultiApp/999999/");
        assertTrue(runUntil(() -> main.getString(R.string.couldNotLoadApp).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(shadowOf(main).getNextStartedActivity());
        // The progress dialog is dismissed on failure too.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
