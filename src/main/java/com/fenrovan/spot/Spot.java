/*
 * Application subclass that, on create, publishes itself and two shared singletons through static
 * fields that the rest of the app reads. These fields stay null until onCreate has run, and tests
 * may assign reportResource after it.
 */
package com.fenrovan.spot;

import android.app.Application;

import com.fenrovan.models.resources.ReportResource;
import com.fenrovan.spot.models.Service;
import com.google.android.gms.maps.model.LatLng;

/**
 * The application. Its settings (server address, geocoder flag, the city's default point) come
 * from res/values/settings.xml.
 */
public class Spot extends Application {
    public static Spot instance;
    public static Service service;
    public static ReportResource reportResource;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        service = new Service(getResources().getBoolean(R.bool.use_spot_geocoder));
        reportResource = new ReportResource(getString(R.string.spot_server_url));
    }

    /**
     * The city's default point, where location editing starts when no point is given.
     */
    public LatLng getDefaultLocation() {
        // Parses the two string settings on every call; a value that isn't a number throws
        // NumberFormatException.
        return new LatLng(Double.parseDouble(getString(R.string.default_latitude)),
                Double.parseDouble(getString(R.string.default_longitude)));
    }
}
