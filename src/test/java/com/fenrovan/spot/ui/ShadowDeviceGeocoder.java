/*
 * Stands in for Android's Geocoder under Robolectric, so tests decide what address lookups return.
 * Both lookups ignore the query text, coordinates and result limit. The static lists and searchBox
 * are shared by every Geocoder instance and outlive a single test, so each test must refill or
 * clear them.
 */
package com.fenrovan.spot.ui;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The device geocoder for the tests: answers from lists the test fills, and keeps the last search
 * box that it was asked for (south-west latitude and longitude, then north-east).
 */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
    static List<Address> addresses = new ArrayList<>();
    static List<Address> hits = new ArrayList<>();
    static double[] searchBox;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // The test's list itself is returned rather than a copy, so a caller that edits the result
        // also edits what later lookups get.
        return addresses;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
        // Overwritten on every name search, so only the latest box survives; it stays null until
        // the first one.
        searchBox = new double[]{lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude};
        return hits;
    }
}
