// Stand-in for the Urban Airship client library (com.urbanairship), not served here: the push
// configuration, which the real library reads from assets/airshipconfig.properties.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
    public static AirshipConfigOptions loadDefaultOptions(Context ctx) {
        // Ignores ctx and reads no file, so every option keeps its default.
        return new AirshipConfigOptions();
    }
}
