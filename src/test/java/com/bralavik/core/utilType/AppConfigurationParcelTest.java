/*
 * Writes an AppConfigurationSimple with a splash ABImage and no title image to a Parcel, reads it
 * back through CREATOR, and checks the app id and both images. Re-marshalling the copy and
 * comparing the bytes with the first write catches any field written but not read, or read in
 * another order.
 */
package com.bralavik.core.utilType;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.bralavik.app603239.AppConfiguration;

import com.bralavik.stubs.host.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The configuration travels to other activities as an Intent extra, its images with it. */
public class AppConfigurationParcelTest extends AppTestBase {

    @Test
    public void configurationWithItsImagesSurvivesAParcel() {
        AppConfigurationSimple cfg = new AppConfigurationSimple(new AppConfiguration(), RuntimeEnvironment.getApplication());
        cfg.setAppSplashScreen(new ABImage("/images/splash.png", true, cfg));
        byte[] first = marshall(cfg);

        Parcel p = Parcel.obtain();
        p.unmarshall(first, 0, first.length);
        // unmarshall leaves the position at the end of the data, so reading must start again at
        // offset 0.
        p.setDataPosition(0);
        AppConfigurationSimple copy = AppConfigurationSimple.CREATOR.createFromParcel(p);
        p.recycle();

        assertEquals(603239, copy.getAppId());
        assertNotNull(copy.getAppSplashScreen());
        assertNull(copy.getAppTitleImage());
        assertArrayEquals(first, marshall(copy));
    }

    private static byte[] marshall(AppConfigurationSimple cfg) {
        Parcel p = Parcel.obtain();
        cfg.writeToParcel(p, 0);
        byte[] bytes = p.marshall();
        p.recycle();
        return bytes;
    }
}
