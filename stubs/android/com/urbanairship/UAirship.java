// Stand-in for the Urban Airship client library (com.urbanairship), not served here: the library's
// start. It keeps the application it was started with; there is no network.
package com.urbanairship;

import android.app.Application;

public class UAirship {
    private static Application sApplication = null;

    public static void takeOff(Application application, AirshipConfigOptions options) {
        // options is ignored here; the library configures push from it.
        sApplication = application;
    }

    public static Application getApplication() {
        return sApplication;
    }
}
