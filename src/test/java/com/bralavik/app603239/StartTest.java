package com.bralavik.app603239;

import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.view.View;

import com.bralavik.core.R;
import com.bralavik.stubs.host.AppTestBase;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's start: MainApplication and MainActivity as Robolectric creates them from the manifest. */
public class StartTest extends AppTestBase {

    @Test
    public void startShowsSplashAndLoadingDialog() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertNotNull(ParseInstallation.getCurrentInstallation());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgSplashImage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webViewPlaceholderOuter).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
