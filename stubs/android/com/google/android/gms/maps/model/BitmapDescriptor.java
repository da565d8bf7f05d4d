// Stand-in for Google Maps Android API v2 (play-services-maps), not served here: a marker image (a hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }

    public float getHue() {
        return mHue;
    }
}
