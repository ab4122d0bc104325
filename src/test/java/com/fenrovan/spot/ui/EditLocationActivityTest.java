/*
 * Robolectric tests that drive EditLocationActivity against the stub server and a shadowed device
 * geocoder. Each test opens the activity with starting and current points as intent extras. It
 * then waits, by draining the main looper, until the search field shows the expected text, and for
 * results presses the toolbar's OK item and reads the returned intent. The shadow's address and
 * hit lists are static and would carry over between tests, so they are emptied before each one.
 * The expectations fix the lookup order: server first, device geocoder next, coordinates last.
 */
package com.fenrovan.spot.ui;

import static com.fenrovan.spot.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.appcompat.widget.Toolbar;

import com.fenrovan.models.resources.ReportResource;
import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.TestSupport;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Needs the stub Spot server that stubs/with-server.sh starts; its addresses are in
 * stubs/spot-server/addresses.csv.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceGeocoder.class)
public class EditLocationActivityTest {
    /**
     * Points are {latitude, longitude}; CITY_HALL matches the default point from settings that
     * MainActivityTest also expects.
     */
    static final double[] CITY_HALL = {53.5444, -113.4909};
    static final double[] ROGERS_PLACE = {53.5469, -113.4979};
    static final double[] LEGISLATURE = {53.5336, -113.5064};
    /**
     * A point the stub server has no address for.
     */
    static final double[] NO_ADDRESS = {53.6, -113.4};

    @Before
    public void clearDeviceGeocoder() {
        ShadowDeviceGeocoder.addresses.clear();
        ShadowDeviceGeocoder.hits.clear();
    }

    /**
     * Either point may be null, and the activity then reads that extra back as null.
     */
    private EditLocationActivity open(double[] starting, double[] current) {
        Intent intent = new Intent(Intent.ACTION_EDIT)
                .putExtra(EditLocationActivity.STARTING_COORDINATES, starting)
                .putExtra(EditLocationActivity.CURRENT_COORDINATES, current);
        return Robolectric.buildActivity(EditLocationActivity.class, intent).setup().get();
    }

    /**
     * The "title" is the search field's text, where each finished lookup puts its result.
     */
    private static void waitForTitle(EditLocationActivity activity, String title) throws InterruptedException {
        AutoCompleteTextView search = activity.findViewById(R.id.autoCompleteTextView);
        waitFor(() -> title.equals(search.getText().toString()));
    }

    private static Address address(double[] point, String... lines) {
        Address address = new Address(Locale.US);
        address.setLatitude(point[0]);
        address.setLongitude(point[1]);
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        return address;
    }

    /**
     * Finds the item by its title "OK" and performs it. It then requires the activity to be
     * finishing with RESULT_OK before returning the result intent.
     */
    private static Intent pressOk(EditLocationActivity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if ("OK".equals(menu.getItem(i).getTitle().toString())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void opensWithTheServersAddressForThePoint() throws Exception {
        EditLocationActivity activity = open(LEGISLATURE, null);
        assertEquals("Set Location", activity.getSupportActionBar().getTitle());
        waitForTitle(activity, "10800 97 Avenue NW, Edmonton");

        // With no starting point the activity opens at the default point, CITY_HALL, and not at
        // the current point it was given.
        waitForTitle(open(null, ROGERS_PLACE), "1 Sir Winston Churchill Square NW, Edmonton");
    }

    @Test
    public void pointTheServerHasNoAddressForTakesTheDevicesAddress() throws Exception {
        // The device geocoder is only consulted here because the server has no address for this
        // point.
        ShadowDeviceGeocoder.addresses.add(address(NO_ADDRESS, "1 Device Road", "Edmonton"));

        waitForTitle(open(NO_ADDRESS, null), "1 Device Road, Edmonton");
    }

    @Test
    public void unreachableServerAndNoDeviceAddressShowTheCoordinates() throws Exception {
        // Replaces the shared resource with one whose port refuses connections. With no device
        // address either, the field falls back to the coordinates, formatted as
        // GeoUtils.coordsToString does.
        Spot.reportResource = new ReportResource(TestSupport.closedServerUrl());

        waitForTitle(open(LEGISLATURE, null), "53.533600, -113.506400");
    }

    @Test
    public void searchListsTheDevicesHitsAroundThePointAndPickingOneMovesThere() throws Exception {
        ShadowDeviceGeocoder.hits.add(address(CITY_HALL, "1 Sir Winston Churchill Square"));
        EditLocationActivity activity = open(LEGISLATURE, null);
        waitForTitle(activity, "10800 97 Avenue NW, Edmonton");

        AutoCompleteTextView search = activity.findViewById(R.id.autoCompleteTextView);
        // The search itself runs on a worker thread and leaves the list to the UI thread.
        Method filtering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        filtering.setAccessible(true);
        filtering.invoke(((Filterable) search.getAdapter()).getFilter(), "Churchill");
        // performFiltering only computes results; nothing reaches the adapter until publishResults
        // runs on the UI thread, so the count is still 0.
        assertEquals(0, search.getAdapter().getCount());

        shadowOf(activity).setCurrentFocus(search);
        // Setting the text starts the adapter's real filter, and waitFor drains the main looper
        // until its single hit is published.
        search.setText("Churchill");
        waitFor(() -> search.getAdapter().getCount() == 1);
        assertEquals("1 Sir Winston Churchill Square", search.getAdapter().getItem(0));
        // About 29.7 km north and 12.3 km east of the point, and as far south and west.
        double[] box = ShadowDeviceGeocoder.searchBox;
        // Worked: 0.267 degrees of latitude at about 111 km each is 29.7 km. At latitude 53.53 a
        // degree of longitude is about 66 km, so 0.186 degrees is 12.3 km. The 0.002 tolerance
        // absorbs rounding.
        assertEquals(0.267, LEGISLATURE[0] - box[0], 0.002);
        assertEquals(0.186, LEGISLATURE[1] - box[1], 0.002);
        assertEquals(0.267, box[2] - LEGISLATURE[0], 0.002);
        assertEquals(0.186, box[3] - LEGISLATURE[1], 0.002);

        // Picking position 0 moves the point to that hit and starts a new lookup; OK then returns
        // the hit's coordinates exactly, with delta 0.
        activity.onItemClick(null, null, 0, 0);
        waitForTitle(activity, "1 Sir Winston Churchill Square NW, Edmonton");
        assertArrayEquals(CITY_HALL, pressOk(activity).getDoubleArrayExtra(EditLocationActivity.RESULT_COORDINATES), 0);
    }

    @Test
    public void menuJumpsToTheCurrentPointAndTheCityAndOkReturnsThePoint() throws Exception {
        EditLocationActivity activity = open(LEGISLATURE, ROGERS_PLACE);
        waitForTitle(activity, "10800 97 Avenue NW, Edmonton");

        // The current-location item jumps to CURRENT_COORDINATES and the city item to the default
        // point, and each jump is followed by an address lookup.
        shadowOf(activity).clickMenuItem(R.id.menu_item_current_location);
        waitForTitle(activity, "10220 104 Avenue NW, Edmonton");
        shadowOf(activity).clickMenuItem(R.id.menu_item_city);
        waitForTitle(activity, "1 Sir Winston Churchill Square NW, Edmonton");

        // OK returns both the last point and the address looked up for it.
        Intent result = pressOk(activity);
        assertArrayEquals(CITY_HALL, result.getDoubleArrayExtra(EditLocationActivity.RESULT_COORDINATES), 0);
        assertEquals("1 Sir Winston Churchill Square NW, Edmonton", result.getStringExtra(EditLocationActivity.RESULT_ADDRESS));

        EditLocationActivity other = open(LEGISLATURE, null);
        // The up button, android.R.id.home, finishes the activity.
        shadowOf(other).clickMenuItem(android.R.id.home);
        assertTrue(other.isFinishing());
    }

    @Test
    public void cameraChangeMakesItsTargetThePoint() throws Exception {
        EditLocationActivity activity = open(LEGISLATURE, null);
        waitForTitle(activity, "10800 97 Avenue NW, Edmonton");

        // Calls onCameraChange directly, as the map would after a pan; the camera target becomes
        // the point and its address is looked up.
        activity.onCameraChange(new CameraPosition(new LatLng(ROGERS_PLACE[0], ROGERS_PLACE[1]), 18, 0, 0));
        waitForTitle(activity, "10220 104 Avenue NW, Edmonton");
        Intent result = pressOk(activity);
        assertArrayEquals(ROGERS_PLACE, result.getDoubleArrayExtra(EditLocationActivity.RESULT_COORDINATES), 0);
        assertEquals("10220 104 Avenue NW, Edmonton", result.getStringExtra(EditLocationActivity.RESULT_ADDRESS));

        // OK before the new point's lookup ends carries no address rather than the old one.
        EditLocationActivity other = open(LEGISLATURE, null);
        waitForTitle(other, "10800 97 Avenue NW, Edmonton");
        other.onCameraChange(new CameraPosition(new LatLng(NO_ADDRESS[0], NO_ADDRESS[1]), 18, 0, 0));
        // There is no waitFor before OK, so the lookup for NO_ADDRESS is still pending while the
        // coordinates are already the new point.
        result = pressOk(other);
        assertArrayEquals(NO_ADDRESS, result.getDoubleArrayExtra(EditLocationActivity.RESULT_COORDINATES), 0);
        assertNull(result.getStringExtra(EditLocationActivity.RESULT_ADDRESS));
    }
}
