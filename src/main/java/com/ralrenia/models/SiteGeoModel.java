/*
 * Stores one latitude and longitude pair in degrees; a site's ordered list of these forms its
 * geofence ring.
 */
package com.ralrenia.models;

/**
 * One corner of a site's geofence.
 */
public class SiteGeoModel {

    private double lat;
    private double lon;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
