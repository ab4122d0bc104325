/*
 * Plain holder of a latitude and a longitude, both 0 until setCoordinatesByLatLon is called.
 */
package com.fenrovan.spot.models;

/**
 * A report's location.
 */
public class Location {
    private double latitude;
    private double longitude;

    public void setCoordinatesByLatLon(double lat, double lon) {
        latitude = lat;
        longitude = lon;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
