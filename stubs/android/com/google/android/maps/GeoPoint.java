// Stand-in for the device's Google Maps library (com.google.android.maps), not served here:
// Utils.googleMapsLibraryAvailable() only looks this class up by name.
package com.google.android.maps;

/**
 * Empty, unlike the library's GeoPoint, which holds a position.
 */
public class GeoPoint {
}
