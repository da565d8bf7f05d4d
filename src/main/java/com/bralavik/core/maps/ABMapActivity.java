/*
 * Shows a Google map with the points passed in the starting intent's extras and an azure marker
 * for the device's position, then returns to the caller the point whose info window was tapped.
 * onCreate sets up the layout and asks the fragment for the map asynchronously. onMapReady then
 * adds the markers, moves the camera and installs the click handler. Each marker added goes into
 * mMarkerPoints so that a click can be mapped back to its ABMapPoint. Location updates run between
 * onResume and onPause, and once the map is ready each update replaces the single own-location
 * marker.
 */
package com.bralavik.core.maps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;

import com.bralavik.core.R;
import com.bralavik.core.utilType.ABActivityBase;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.AppConfigurationSimple;
import com.bralavik.core.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Hashtable;

public class ABMapActivity extends ABActivityBase implements
   OnMapReadyCallback {
  /**
   * Extra key under which the result intent carries the ABMapPoint whose info window was clicked.
   */
  public static final String BUNDLE_CLICKED_POINT = "CLICKED_POINT";
  /**
   * Extra key for the ArrayList of ABMapPoint read in onMapReady; it must be present in the
   * starting intent, because the list is cloned directly.
   */
  public static final String BUNDLE_KEY_POINTS = "POINTS";
  /**
   * Extra key for the configuration parcelable read in onCreate and cast to
   * AppConfigurationSimple.
   */
  public static final String BUNDLE_KEY_APP_CONFIGURATION = "APP_CONFIGURATION";
  /**
   * Minimum time and distance between location updates, passed to requestLocationUpdates in
   * onResume.
   */
  private static final int MIN_LOCATION_UPDATE_INTERVAL_MS = 1000;
  private static final int MIN_LOCATION_UPDATE_DISTANCE_METERS = 10;
  /**
   * Null until onMapReady runs; the location listener checks it before drawing.
   */
  private GoogleMap mMap;
  private LocationManager mLocationManager;
  private ABLocationListener mLocationListener;
  private AppConfigurationBase mAppConfiguration;

  // key=mapMarker's value=abmappoint
  private Hashtable<Marker, ABMapPoint> mMarkerPoints = new Hashtable<Marker, ABMapPoint>();
  /**
   * The single own-location marker; showCurrentLocation removes it before adding the next one.
   */
  private Marker mCurrentLocationMarker = null;

  /**
   * Selects how addPoints styles a marker: MY_LOCATION gets an azure icon, MARKER keeps the
   * default icon.
   */
  private enum PointType {
    MY_LOCATION, MARKER
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    boolean gapiInstalled = false;
    // If the base onCreate throws NoClassDefFoundError, an error is shown and the activity
    // finishes without setting up the layout, map or location manager.
    try {
      super.onCreate(savedInstanceState);
      gapiInstalled = true;
    } catch (NoClassDefFoundError ex) {
      Utils.showError(this, R.string.mapGoogleApiNotInstalled);
      finish();
    }

    if (gapiInstalled) {
      Bundle extras = getIntent().getExtras();
      mAppConfiguration =
         (AppConfigurationSimple) extras
            .getParcelable(BUNDLE_KEY_APP_CONFIGURATION);

      setContentView(R.layout.map_activity);
      MapFragment mapFrag =
         (MapFragment) getFragmentManager().findFragmentById(
            R.id.fgMap);
      // The map arrives later in onMapReady, so no map work can happen here.
      mapFrag.getMapAsync(this);

      // go to GPS location updates
      mLocationListener = new ABLocationListener();
      // Updates are not requested here; onResume starts them and onPause stops them.
      mLocationManager =
         (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    // Starts the marker lookup empty, so clicks match only markers added to this map.
    mMarkerPoints = new Hashtable<Marker, ABMapPoint>();
    mMap = googleMap;
    mMap.getUiSettings().setZoomControlsEnabled(false);
    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

    // if location found, add icon to the map and store point
    ABMapPoint myPoint = getLastLocation();
    ArrayList<ABMapPoint> points =
       getIntent().getExtras().getParcelableArrayList(
          BUNDLE_KEY_POINTS);
    ArrayList<ABMapPoint> viewablePoints = new ArrayList<ABMapPoint>();
    // Camera fitting works on a copy, so adding the own position below does not turn it into a
    // MARKER point.
    viewablePoints = (ArrayList<ABMapPoint>) points.clone();
    addPoints(googleMap, points, PointType.MARKER);

    if (myPoint != null) {
      showCurrentLocation(googleMap, myPoint);
      // The own position joins the fit only when zero or one point was passed. With one point the
      // camera bounds both that point and the device. With two or more points, only the passed
      // points decide the view.
      if (viewablePoints.size() <= 1) {
        viewablePoints.add(myPoint);
      }
    }

    zoomAndCenterMapToFitPoints(googleMap, viewablePoints);

    // Tapping an info window ends the activity with RESULT_OK. The extras carry the clicked point
    // when its marker is in mMarkerPoints, which includes the own-location marker; otherwise they
    // are empty.
    googleMap
       .setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
         @Override
         public void onInfoWindowClick(Marker marker) {
           Bundle bundle = new Bundle();

           if(mMarkerPoints.containsKey(marker)){
             bundle.putParcelable(BUNDLE_CLICKED_POINT,
                mMarkerPoints.get(marker));
           }
           Intent i = new Intent();
           i.putExtras(bundle);
           setResult(Activity.RESULT_OK, i);
           logMsg("mapBubble clicked, going to close activity");
           finish();
         }
       });
  }

  @Override
  protected void onPause() {
    // Location updates stop whenever the activity leaves the foreground; onResume requests them
    // again.
    super.onPause();
    // stop receiving GPS coordinates
    mLocationManager.removeUpdates(mLocationListener);
  }

  @Override
  protected void onResume() {
    super.onResume();
    String bestProvider = getBestProvider();

    // getBestProvider returns null when no enabled provider matches, and then no updates are
    // requested.
    if (bestProvider != null)
      mLocationManager.requestLocationUpdates(bestProvider,
         MIN_LOCATION_UPDATE_INTERVAL_MS,
         MIN_LOCATION_UPDATE_DISTANCE_METERS, mLocationListener);
  }

  /**
   * Returns the own-location point built from the best provider's last known fix. It returns null
   * when there is no enabled provider or no fix.
   */
  private ABMapPoint getLastLocation() {
    ABMapPoint myMarker = null;
    String bestProvider = getBestProvider();
    if (bestProvider != null) {
      Location myLoc =
         mLocationManager.getLastKnownLocation(bestProvider);
      if (myLoc != null) {
        myMarker = getMyLocationABMarker(myLoc);
      }
    }
    return myMarker;
  }

  // helper method to create ABMapPoint object
  private ABMapPoint getMyLocationABMarker(Location myLoc) {
    return new ABMapPoint(myLoc, getResources().getString(
       R.string.mapMyLocationMarkerTitle), getResources()
       .getString(R.string.mapMyLocationMarkerContents));
  }

  /**
   * Chooses only among enabled providers, because the second argument is true, so the result can
   * be null.
   */
  private String getBestProvider() {
    Criteria criteria = new Criteria();

    // no power requirement, fine accuracy
    criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
    criteria.setAccuracy(Criteria.ACCURACY_FINE);

    return mLocationManager.getBestProvider(criteria, true);
  }

  private void showCurrentLocation(GoogleMap googleMap, ABMapPoint myPoint) {
    if (mCurrentLocationMarker != null) {
      logMsg("showCurrentLocation mCurrentLocationMarker is not null, trying to remove overaly");
      mCurrentLocationMarker.remove();
    }
    logMsg("showCurrentLocation. showing location");
    // add self location
    ArrayList<ABMapPoint> points = new ArrayList<ABMapPoint>();
    points.add(myPoint);
    // addPoints receives a one-element list, so element 0 is the new marker.
    mCurrentLocationMarker =
       addPoints(googleMap, points, PointType.MY_LOCATION).get(0);
  }

  // find min/max values for latitude and longitude and move camera so
  // that all points fit the screen
  public void zoomAndCenterMapToFitPoints(GoogleMap googleMap,
     ArrayList<ABMapPoint> points) {
    // Minimums start at the invalid values 91 and 181 and maximums at -91 and -181, all outside
    // the valid ranges, so the first point sets both bounds.
    double minLat = ABMapPoint.INVALID_LATITUDE;
    double maxLat = -91.0;

    double minLong = ABMapPoint.INVALID_LONGITUDE;
    double maxLong = -181.0;

    if (points.size() > 1) {
      for (int x = 0; x < points.size(); x++) {
        if (points.get(x).getLatLng().latitude < minLat)
          minLat = points.get(x).getLatLng().latitude;
        if (points.get(x).getLatLng().latitude > maxLat)
          maxLat = points.get(x).getLatLng().latitude;

        if (points.get(x).getLatLng().longitude < minLong)
          minLong = points.get(x).getLatLng().longitude;
        if (points.get(x).getLatLng().longitude > maxLong)
          maxLong = points.get(x).getLatLng().longitude;
      }
    }
    // Bounds are used only when the points span some latitude and some longitude. For example,
    // (10,20) and (12,25) give south-west (10,20) and north-east (12,25), with 64 dp padding.
    // Points that share a latitude or longitude, or an empty list, leave the camera where it is.
    if (points.size() > 1 && maxLat != minLat && maxLong != minLong) {
      // Configure the map viewpoint (set the bounds of the map canvas with
      // two lat/long points)
      LatLngBounds cameraViewpoint =
         new LatLngBounds(new LatLng(minLat, minLong), // south-west
                                                       // corner
            new LatLng(maxLat, maxLong)); // north-east corner

      googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
         cameraViewpoint,
         Utils.convertDpToPixels(ABMapActivity.this, 64)));
    } else if (points.size() == 1) {
      // A single point is centered at zoom level 10.
      googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
         points.get(0).getLatLng(), 10.0f));
    }
  }

  /**
   * Adds one marker per point in list order and records each in mMarkerPoints for click lookup.
   * The markers are returned in the same order as the points.
   */
  public ArrayList<Marker> addPoints(GoogleMap googleMap,
     ArrayList<ABMapPoint> points, PointType pointType) {
    ArrayList<Marker> returnMarkers = new ArrayList<Marker>();

    for (int x = 0; x < points.size(); x++) {
      MarkerOptions mo = points.get(x).getMarkerOptions();
      // Only the icon depends on the type; title and snippet come from the point itself.
      if (pointType == PointType.MY_LOCATION)
        mo.icon(BitmapDescriptorFactory
           .defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
      Marker currentMapMarker = googleMap.addMarker(mo);
      returnMarkers.add(currentMapMarker);

      mMarkerPoints.put(currentMapMarker, points.get(x));
    }

    return returnMarkers;

  }

  @Override
  protected String getLogTag() {
    return "ABMapActivity";
  }

  /**
   * Redraws the own-location marker on each update; updates that arrive before the map is ready
   * are dropped.
   */
  private class ABLocationListener implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
      logMsg("onLocationChanged triggered");

      if (mMap != null) {
        showCurrentLocation(mMap, getMyLocationABMarker(location));
      }

    }

    @Override
    public void onStatusChanged(String provider, int status,
       Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
  }

}
