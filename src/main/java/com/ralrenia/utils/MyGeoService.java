/*
 * Runs as a started service. It first loads the device site's geofence corners from the cached
 * sync data into the shared AppController list, then subscribes to GPS updates. Each fix updates
 * the shared latitude and longitude and recomputes insideSite against that list. The geofence is
 * reloaded every time the service is started, and updates stop only in onDestroy.
 */
package com.ralrenia.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ralrenia.AppController;
import com.ralrenia.models.SiteGeoModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Follows the device's location: each fix goes into AppController.lat/lon and is checked against
 * the geofence of the device's site (ROLL5_SITE_ID), whose points come from SYNC_DATA.
 */
public class MyGeoService extends Service implements LocationListener {

    /**
     * Hints passed to LocationManager: at least 10 s between fixes and at least 10 m of movement.
     */
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;
    private LocationManager locationManager;
    /**
     * Result of the last geofence check; false until the first fix arrives.
     */
    boolean insideSite;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Loading before the request means the first fix is already checked against this site's
        // corners.
        loadGeofence();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without location permission or a GPS provider, the error is only logged and the service
        // keeps running with no fixes.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e("MyGeoService", "no location updates: " + e.getMessage());
        }
        // Asks the system to restart the service after killing it. The restart calls
        // onStartCommand again, which reloads the geofence and requests updates again.
        return START_STICKY;
    }

    private void loadGeofence() {
        PreferenceUtil preferenceUtil = new PreferenceUtil(this);
        // An unset site id reads as "", which never equals a site id's digits, so the list stays
        // empty.
        String deviceSiteId = preferenceUtil.GetPreferences("ROLL5_SITE_ID");
        List<SiteGeoModel> geoList = AppController.getInstance().geoList;
        // Clearing first keeps a restart from appending the same corners twice.
        geoList.clear();
        try {
            // An unset SYNC_DATA reads as "", which JSONObject rejects with a JSONException, so
            // the list stays empty. A value of "{}" parses but has no sites array, so the loop
            // never runs.
            JSONArray sites = new JSONObject(preferenceUtil.GetPreferences("SYNC_DATA")).optJSONArray("sites");
            for (int i = 0; sites != null && i < sites.length(); i++) {
                JSONObject site = sites.getJSONObject(i);
                // For example, site id 1 becomes "1" and matches ROLL5_SITE_ID "1"; a missing id
                // reads as 0. There is no break, so two sites with the same id would both add
                // their corners.
                if (String.valueOf(site.optInt("id")).equals(deviceSiteId)) {
                    JSONArray geo = site.optJSONArray("geo");
                    for (int j = 0; geo != null && j < geo.length(); j++) {
                        SiteGeoModel point = new SiteGeoModel();
                        // A missing lat or lon becomes NaN. A geo entry that is not an object
                        // throws, keeping only the corners added before it.
                        point.setLat(geo.getJSONObject(j).optDouble("lat"));
                        point.setLon(geo.getJSONObject(j).optDouble("lon"));
                        geoList.add(point);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Other code reads the latest fix from these shared fields.
        AppController.getInstance().lat = location.getLatitude();
        AppController.getInstance().lon = location.getLongitude();
        // The check runs against the same AppController list that loadGeofence filled.
        insideSite = ViewUtil.checkIfLocationInPolygon(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // locationManager is still null if the service is destroyed without ever being started.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so clients can only start the service with an Intent.
        return null;
    }
}
