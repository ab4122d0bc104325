/*
 * Formats an Address, or a coordinate pair, as one line of display text.
 */
package com.fenrovan.util;

import android.location.Address;

import java.util.Locale;

public class GeoUtils {

    /**
     * The address lines joined by ", ".
     */
    public static String addressToString(Address address) {
        StringBuilder text = new StringBuilder();
        // getMaxAddressLineIndex is -1 for an address with no lines, so the loop never runs and
        // the result is an empty string.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(address.getAddressLine(i));
        }
        return text.toString();
    }

    public static String coordsToString(double latitude, double longitude) {
        // Locale.US keeps the decimal separator a dot on any device; 53.5336, -113.5064 gives
        // "53.533600, -113.506400".
        return String.format(Locale.US, "%.6f, %.6f", latitude, longitude);
    }
}
