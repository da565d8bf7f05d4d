// Stand-in for Google Maps Android API v2 (play-services-maps), not served here: a map that keeps its
// markers, map type, camera and info-window listener; clickInfoWindow plays a user's tap on a bubble.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private int mMapType = MAP_TYPE_NORMAL;
    private CameraUpdate mCamera = null;
    private OnInfoWindowClickListener mInfoWindowClickListener = null;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    /** Called by Marker.remove(). */
    public void removeMarker(Marker marker) {
        mMarkers.remove(marker);
    }

    /**
     * getMarkers and clickInfoWindow exist only here; the library offers neither.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    /**
     * Records the move at once and draws nothing; the library animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        mCamera = update;
    }

    /** Where the camera was last moved: the target, or the centre of the bounds; null before any move. */
    public LatLng getCameraTarget() {
        if (mCamera == null) {
            return null;
        }
        return mCamera.bounds != null ? mCamera.bounds.getCenter() : mCamera.target;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    /** Plays a user's tap on the marker's info window. */
    public void clickInfoWindow(Marker marker) {
        if (mInfoWindowClickListener != null) {
            mInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
