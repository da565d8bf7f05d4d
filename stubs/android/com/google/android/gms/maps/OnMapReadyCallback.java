// Stand-in for Google Maps Android API v2 (play-services-maps), not served here: the map-ready callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
