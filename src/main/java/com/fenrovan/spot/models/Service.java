/*
 * Immutable per-city setting that Spot.onCreate builds once; it holds only the geocoder choice,
 * fixed at construction.
 */
package com.fenrovan.spot.models;

/**
 * How this city's service is set up.
 */
public class Service {
    private final boolean useSpotGeocoder;

    public Service(boolean useSpotGeocoder) {
        this.useSpotGeocoder = useSpotGeocoder;
    }

    /**
     * True when addresses are looked up on the Spot server first, the device geocoder being the
     * fallback.
     */
    public boolean useSpotGeocoder() {
        return useSpotGeocoder;
    }
}
