// Stand-in for Google Maps Android API v2 (play-services-maps), not served here: marker images.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_AZURE = 210.0f;

    private BitmapDescriptorFactory() {
    }

    /**
     * Works at any time, unlike the library's factory, which fails before the Maps SDK is
     * initialised.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
