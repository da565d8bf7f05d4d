/*
 * Checks the map built from screen 5000's mapPoints. The main page receives the points as
 * listingScreenLoaded, a map menu item appears, and ABMapActivity shows a marker for each valid
 * point plus the user's location. Tapping an info window finishes the map with a result. The main
 * activity passes that result to its page as an onMapMarkerClick script call with the point's
 * index. Points missing a coordinate are dropped, and when none remain the menu item disappears.
 */
package com.bralavik.core.maps;

import static com.bralavik.core.Started.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.bralavik.app603239.MainActivity;
import com.bralavik.core.R;
import com.bralavik.stubs.host.AppTestBase;
import com.bralavik.stubs.host.ShadowHostWebView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

/** J8: the map of a screen's points (screen 5000: two places and one without a longitude). */
public class MapTest extends AppTestBase {

    /**
     * Menu item id under which the main activity offers the map once the screen has valid points.
     */
    private static final int MENU_MAP_ID = 5;
    private JSONObject sights;

    @Before
    public void grantLocation() throws Exception {
        // Granted before each test so the map can add the user's location without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The server's options for screen 5000; tests edit its mapPoints and feed it to the main
        // page.
        sights = server.data().getJSONObject("screens").getJSONObject("5000").getJSONObject("options");
    }

    @Test
    public void markersForThePointsAndMyLocationAndTheTappedOneGoesToThePage() {
        // A last known GPS fix makes the map add a "My location" marker.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.95);
        here.setLongitude(10.80);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainActivity main = main();
        page(main, "listingScreenLoaded", sights.toString());
        // The menu item appears only after the page data is processed, so the test waits for it.
        assertTrue(runUntil(() -> menu(main).findItem(MENU_MAP_ID) != null, 5000));

        shadowOf(main).clickMenuItem(MENU_MAP_ID);
        Intent mapIntent = next(main);
        ABMapActivity map = Robolectric.buildActivity(ABMapActivity.class, mapIntent).setup().get();
        GoogleMap googleMap = googleMap(map);
        List<Marker> markers = googleMap.getMarkers();
        // Markers follow the order of the valid points, with the user's location last.
        assertEquals(List.of("Castle: Open 9-17", "Museum: Free on Sundays", "My location: You are here"),
                markers.stream().map(m -> m.getTitle() + ": " + m.getSnippet()).collect(Collectors.toList()));
        LatLng camera = googleMap.getCameraTarget();
        assertEquals(59.91, camera.latitude, 1e-9);
        assertEquals(10.715, camera.longitude, 1e-9);

        // The info window of the second marker, Museum, must finish the map.
        googleMap.clickInfoWindow(markers.get(1));
        assertTrue(map.isFinishing());
        // Robolectric does not pass results between separately built activities, so the map's
        // result is handed to main by hand.
        shadowOf(main).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // The index sent to the page is 1, Museum's position among the markers.
        assertTrue(runUntil(() -> ShadowHostWebView.scriptCalls().contains("oGlobals.oAndroidApi.onMapMarkerClick(603239, 1)"), 5000));
    }

    /** Points missing a coordinate are dropped; none left, no map action; one point and no known location, centred on it. */
    @Test
    public void invalidPointsDroppedAndASinglePoint() throws Exception {
        MainActivity main = main();
        JSONArray points = sights.getJSONArray("mapPoints");
        // Keeps the first and third points; the third lacks a longitude, so only Castle remains.
        page(main, "listingScreenLoaded", sights.put("mapPoints", new JSONArray().put(points.get(0)).put(points.get(2))).toString());
        assertTrue(runUntil(() -> menu(main).findItem(MENU_MAP_ID) != null, 5000));
        shadowOf(main).clickMenuItem(MENU_MAP_ID);
        GoogleMap googleMap = googleMap(Robolectric.buildActivity(ABMapActivity.class, next(main)).setup().get());
        assertEquals(1, googleMap.getMarkers().size());
        assertEquals("Castle", googleMap.getMarkers().get(0).getTitle());
        // With one point and no last known location in this test, the camera is centred on that
        // point.
        assertEquals(59.90, googleMap.getCameraTarget().latitude, 1e-9);

        page(main, "listingScreenLoaded", sights.put("mapPoints", new JSONArray().put(points.get(2))).toString());
        assertTrue(runUntil(() -> menu(main).findItem(MENU_MAP_ID) == null, 5000));
    }

    private static GoogleMap googleMap(Activity map) {
        // The map arrives through a callback, so a one-element array carries it out of the lambda;
        // after 1000 ms null is returned.
        GoogleMap[] res = new GoogleMap[1];
        ((MapFragment) map.getFragmentManager().findFragmentById(R.id.fgMap)).getMapAsync(m -> res[0] = m);
        runUntil(() -> res[0] != null, 1000);
        return res[0];
    }
}
