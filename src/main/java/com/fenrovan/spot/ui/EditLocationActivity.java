/*
 * Lets the user pick a point on a map and returns it, with its address when one was found, to the
 * activity that started it. The map starts at coordinates passed in the intent extras, or at the
 * app default when they are absent. The point moves when the camera moves, when the marker is
 * dragged, when an autocomplete address suggestion is picked, or when a menu item jumps to the
 * default city or the current location. Each move updates adjustedCoords and starts a reverse
 * lookup, through either the service geocoder or the on-device Geocoder, which sets
 * adjustedAddress and the text field. The autocomplete filter also reads adjustedCoords to bound
 * its search, and the OK item returns adjustedCoords and adjustedAddress as the result.
 */
package com.fenrovan.spot.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fenrovan.models.resources.RESTException;
import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotLogger;
import com.fenrovan.util.GeoUtils;
import com.fenrovan.util.MenuUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class EditLocationActivity extends AppCompatActivity
    implements GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraChangeListener, AdapterView.OnItemClickListener {

    public static final String TAG = "EditLocationActivity";
    /**
     * Intent extra holding a double[] of {latitude, longitude} for the initial map centre; when it
     * is absent, onCreate uses the app's default location.
     */
    public static final String STARTING_COORDINATES = "com.fenrovan.spot.STARTING_COORDINATES";
    /**
     * Intent extra holding a double[] of {latitude, longitude} for the device position, used by
     * the current-location menu item; it falls back to the default location in the same way.
     */
    public static final String CURRENT_COORDINATES = "com.fenrovan.spot.CURRENT_COORDINATES";
    /**
     * Result extra set by the OK item as a double[] of {latitude, longitude}.
     */
    public static final String RESULT_COORDINATES = "com.fenrovan.spot.RESULT_COORDINATES";
    /**
     * Result extra holding the address text, added only when a lookup has set adjustedAddress for
     * the chosen point.
     */
    public static final String RESULT_ADDRESS = "com.fenrovan.spot.RESULT_ADDRESS";
    private static final String AUTOCOMPLETE_TAG = "EditLocationAutocmplt";

    /**
     * Zoom level used whenever the camera is centred on a chosen point; the city menu item moves
     * without changing the zoom.
     */
    public static final int DEFAULT_ZOOM = 18;

    ActionBar actionBar;

    GoogleMap map;

    /**
     * Centre for the first camera move in setUpMap; picking an autocomplete hit also replaces it.
     */
    LatLng startingCoords;
    LatLng currentCoords;
    /**
     * The point returned on OK, and the centre of the autocomplete search box; a null value makes
     * OK return RESULT_CANCELED.
     */
    LatLng adjustedCoords = null;
    /**
     * Address text for adjustedCoords, set by the lookup tasks and cleared by most moves so that
     * an old address is not returned for a new point.
     */
    String adjustedAddress = null;
    Marker marker;

    //-----------------------------------------------------------------------------
    // Autocomplete
    //-----------------------------------------------------------------------------

    private GeocoderAutocompleteAdapter autocompleteAdapter;
    /**
     * The same view serves as the address search field and as the status line that shows hints and
     * lookup results.
     */
    private AutoCompleteTextView titleText;


    private static final String MARKER_SNIPPET = "Drag map to adjust location";
    private static final String MARKER_TITLE = "Set Location";

    //-----------------------------------------------------------------------------
    // Lifecycle management
    //-----------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_location);
        Toolbar toolbar = findViewById(R.id.my_toolbar);

        toolbar.setLogo(R.drawable.branding_logo);
        toolbar.setLogoDescription(R.string.app_name);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(MARKER_TITLE);

        titleText = findViewById(R.id.autoCompleteTextView);
        // Goes through setTitleText so that showing the hint does not start a geocoder search.
        setTitleText(MARKER_SNIPPET);
        titleText.setTextColor(Color.WHITE);
        titleText.setLines(1);
        // Clears the field on tap so the user can type a search at once.
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear out text so the user can input a new title.
                setTitleText("");
            }
        });

        // The coordinate arrays are read straight from these extras.
        Bundle extras = getIntent().getExtras();

        double[] startingArray = extras.getDoubleArray(STARTING_COORDINATES);
        if (startingArray == null) {
            startingCoords = Spot.instance.getDefaultLocation();
        } else {
            // Index 0 is latitude and index 1 longitude, so {37.77, -122.42} becomes LatLng(37.77,
            // -122.42).
            startingCoords = new LatLng(startingArray[0], startingArray[1]);
        }
        // Starting from the initial point means that pressing OK without moving returns that
        // point.
        adjustedCoords = startingCoords;

        double[] currentArray = extras.getDoubleArray(CURRENT_COORDINATES);
        if (currentArray == null) {
            currentCoords = Spot.instance.getDefaultLocation();
        } else {
            currentCoords = new LatLng(currentArray[0], currentArray[1]);
        }

        // The map arrives asynchronously; the camera is centred only when onMapReady runs
        // setUpMap.
        setUpMapIfNeeded();

        // Set up autocomplete adapter.
        AutoCompleteTextView autoCompView = findViewById(R.id.autoCompleteTextView);
        // The adapter keeps its own list of Address hits and builds rows from them; the activity
        // is the click listener so that a picked row moves the map.
        autocompleteAdapter = new GeocoderAutocompleteAdapter(this, R.layout.list_item);
        autoCompView.setAdapter(autocompleteAdapter);
        autoCompView.setOnItemClickListener(this);
        autoCompView.setLines(1);

        // Get the base address
        if (Spot.service.useSpotGeocoder()) {
            // The first lookup fills the field with the address of the starting point;
            // Spot.service chooses which geocoder is used.
            new SpotReverseGeocodeTask().execute(adjustedCoords);
        } else {
            new ReverseGeocodeTask().execute(adjustedCoords);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // position indexes the adapter's latest result list; the method gives null when that list
        // is shorter or has been cleared.
        Address address = autocompleteAdapter.getAddress(position);
        if (address == null) {
            // Address doesn't exist.
            return;
        }

        // Both fields take the hit's coordinates; this path does not clear adjustedAddress, and
        // the lookup below replaces it when it succeeds.
        startingCoords = new LatLng(address.getLatitude(), address.getLongitude());
        adjustedCoords = new LatLng(address.getLatitude(), address.getLongitude());

        if (marker != null) {
            marker.setPosition(startingCoords);
        }
        if (map != null) {
            // Zooms to DEFAULT_ZOOM around the chosen address.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(startingCoords, DEFAULT_ZOOM));
        }

        if (Spot.service.useSpotGeocoder()) {
            new SpotReverseGeocodeTask().execute(adjustedCoords);
        } else {
            new ReverseGeocodeTask().execute(adjustedCoords);
        }

        // Close the keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the window token of the view that has focus.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }


    private void setTitleText(String text) {
        // From API 17, setText(text, false) sets the text without filtering, so status messages do
        // not start a geocoder search; older versions use plain setText.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            titleText.setText(text, false);
        } else {
            titleText.setText(text);
        }
    }

    //-----------------------------------------------------------------------------
    // Action bar
    //-----------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_map_reports, menu);

        // OK is added in code next to the inflated menu and is always shown on the action bar.
        menu.add("OK")
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent reply = new Intent();

                    // For example, a point of (40.0, -75.0) with address "Main St" gives RESULT_OK
                    // with {40.0, -75.0} and "Main St"; with no point the result is
                    // RESULT_CANCELED and there is no intent.
                    if (adjustedCoords != null) {
                        reply.putExtra(RESULT_COORDINATES, new double[]{adjustedCoords.latitude, adjustedCoords.longitude});
                        if (adjustedAddress != null) {
                            reply.putExtra(RESULT_ADDRESS, adjustedAddress);
                        }
                        setResult(RESULT_OK, reply);
                    } else {
                        setResult(RESULT_CANCELED, null);
                    }
                    finish();
                    return true;
                }
            })
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Applies one text colour across the menu.
        MenuUtil.setMenuTextColor(menu, getResources().getColor(R.color.spot_options_menu_text_color));

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without calling setResult, so the caller receives RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        else if (item.getItemId() == R.id.menu_item_city) {
            // Jumps to the app default location; newLatLng keeps the current zoom.
            adjustedCoords = Spot.instance.getDefaultLocation();
            if (marker != null)
                marker.setPosition(adjustedCoords);
            if (map != null)
                map.moveCamera(CameraUpdateFactory.newLatLng(adjustedCoords));

            adjustedAddress = null;
            if (Spot.service.useSpotGeocoder()) {
                new SpotReverseGeocodeTask().execute(adjustedCoords);
            } else {
                new ReverseGeocodeTask().execute(adjustedCoords);
            }
        }

        else if (item.getItemId() == R.id.menu_item_current_location) {
            // The device position passed in by the caller takes priority over a live query.
            if (currentCoords != null) {
                adjustedCoords = new LatLng(currentCoords.latitude, currentCoords.longitude);
            } else {
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                lm.getAllProviders();
                lm.getProviders(true);
                LatLng fallbackCoords;
                // The fallback chain is the current point, then the starting point, then the last
                // known fix of the best enabled provider, which replaces both when one exists.
                if (adjustedCoords != null) {
                    fallbackCoords = new LatLng(adjustedCoords.latitude, adjustedCoords.longitude);
                } else {
                    fallbackCoords = new LatLng(startingCoords.latitude, startingCoords.longitude);
                }
                // With an empty Criteria and enabledOnly set to true, getBestProvider gives null
                // when no provider is enabled, and the fallback coordinates then stay as they are.
                String provider = lm.getBestProvider(criteria, true);
                if (provider != null) {
                    Location location = lm.getLastKnownLocation(provider);
                    if (location != null) {
                        fallbackCoords = new LatLng(location.getLatitude(), location.getLongitude());
                        Log.v(TAG, "Setting default coordinates to last fix.");
                    }
                }
                adjustedCoords = new LatLng(fallbackCoords.latitude, fallbackCoords.longitude);
            }
            if (marker != null)
                marker.setPosition(this.startingCoords);
            if (map != null)
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(adjustedCoords, DEFAULT_ZOOM));

            // The old address is cleared before the lookup for the new point starts.
            adjustedAddress = null;
            if (Spot.service.useSpotGeocoder()) {
                new SpotReverseGeocodeTask().execute(adjustedCoords);
            } else {
                new ReverseGeocodeTask().execute(adjustedCoords);
            }
        }

        return true;
    }


    //-----------------------------------------------------------------------------
    // Maps methods
    //-----------------------------------------------------------------------------

    /**
     * Sets up the map if it is possible to do so (i.e., the Google Play services APK is correctly installed) and the
     * map has not already been instantiated.. This will ensure that we only ever call {@link #setUpMap()} once when
     * {@link #map} is not null.
     *
     * If it isn't installed {@link SupportMapFragment} (and {@link com.google.android.gms.maps.MapView
     * MapView}) will show a prompt for the user to install/update the Google Play services APK on their device.
     *
     * A user can return to this Activity after following the prompt and correctly installing/updating/enabling the
     * Google Play services. Since the Activity may not have been completely destroyed during this process (it is likely
     * that it would only be stopped or paused), {@link #onCreate(Bundle)} may not be invoked again when the user
     * returns to this Activity. Instead, {@link #onResume} will be called.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (map == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment supportMapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
            // Stores the map first, because setUpMap reads the field instead of taking a
            // parameter.
            supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    EditLocationActivity.this.map = map;
                    // Check if we were successful in obtaining the map.
                    if (map != null) {
                        setUpMap();
                    }
                }
            });
        }
    }

    /**
     * This is where we can add markers or lines, add listeners or move the camera.
     *
     * This should only be called once and when we are sure that {@link #map} is not null.
     */
    private void setUpMap() {
        // The first view is centred on startingCoords, which is either the caller's point or the
        // default.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(startingCoords, DEFAULT_ZOOM));

        // Enable my location if permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The my-location layer is turned on only if fine location permission is already
            // granted; no permission is requested here.
            map.setMyLocationEnabled(true);
        }

        // Drag/Drop event handling.
        map.setOnMarkerDragListener(this);
        // The camera listener drives panning: each camera change makes the map centre the new
        // point.
        map.setOnCameraChangeListener(this);
    }

    //-----------------------------------------------------------------------------
    // Drag & Drop for the marker and map
    //-----------------------------------------------------------------------------

    @Override
    public void onMarkerDragStart(Marker marker) {
        // Drag start and drag movement only change the status text; the point changes when the
        // drag ends.
        setTitleText("Drag the pin to the desired location.");
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        SpotLogger.i(TAG, "Location set: " + marker.getPosition());
        setTitleText("Location updated.");
        // Takes the marker's dropped position as the point and starts a lookup for it.
        this.adjustedCoords = marker.getPosition();
        adjustedAddress = null;

        if (Spot.service.useSpotGeocoder()) {
            new SpotReverseGeocodeTask().execute(adjustedCoords);
        } else {
            new ReverseGeocodeTask().execute(adjustedCoords);
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        setTitleText("Drop the pin at the desired location.");
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        SpotLogger.i(TAG, "Location set: " + cameraPosition.target.toString());
        // Each camera change starts its own lookup task for the new centre.
        adjustedCoords = cameraPosition.target;
        // The old address no longer belongs to the point; the lookup below sets the new one.
        adjustedAddress = null;

        if (Spot.service.useSpotGeocoder()) {
            new SpotReverseGeocodeTask().execute(adjustedCoords);
        } else {
            new ReverseGeocodeTask().execute(adjustedCoords);
        }
    }


    /**
     * Handles address autocomplete in a search text view. The search is bounded by a box reaching about 20 miles
     * north-east and south-west of the current map center.
     */
    class GeocoderAutocompleteAdapter extends ArrayAdapter implements Filterable {

        /**
         * 20 miles × 1609.344 m ≈ 32186.9 m. The two bearings differ by 180°, so the corners lie
         * opposite each other across the centre. At 22.5° the offset is about 29.7 km north and
         * 12.3 km east, which gives a box of roughly 59.5 km north to south by 24.6 km east to
         * west.
         */
        private static final double TWENTY_MILES_IN_METERS = 32186.9;
        private static final double BEARING_SOUTH_WEST = 202.5;
        private static final double BEARING_NORTH_EAST = 22.5;

        /**
         * Replaced only in publishResults; null means that no suggestions are shown.
         */
        private List<Address> resultList;

        public GeocoderAutocompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            // The count comes from resultList and not from ArrayAdapter's own item storage, which
            // stays empty.
            return resultList == null ? 0 : resultList.size();
        }

        @Override
        public String getItem(int index) {
            Address address = getAddress(index);
            if (address != null) {
                // The first address line becomes the suggestion text.
                return address.getAddressLine(0);
            }
            return null;
        }

        /**
         * Returns null when the list is null or the index is at or beyond its size.
         */
        public Address getAddress(int index) {
            // Return the autocomplete hit.
            if (resultList != null && resultList.size() > index) {
                return resultList.get(index);
            }
            return null;
        }

        @Override
        public Filter getFilter() {
            // The Geocoder in the filter is built from the application context.
            final Context appContext = getApplicationContext();

            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();

                    // Get the list of address hits asynchronously.
                    if (constraint != null) {
                        Geocoder geocoder = new Geocoder(appContext);
                        try {
                            // The search box is centred on the currently adjusted point and not on
                            // anything typed.
                            LatLng latlng = new LatLng(adjustedCoords.latitude, adjustedCoords.longitude);
                            // Calculate northeast and southwest limits.
                            LatLng ne = SphericalUtil.computeOffset(latlng, TWENTY_MILES_IN_METERS,
                                BEARING_NORTH_EAST);
                            LatLng sw = SphericalUtil.computeOffset(latlng, TWENTY_MILES_IN_METERS,
                                BEARING_SOUTH_WEST);
                            // Asks for at most 10 matches within the box, given as lower-left
                            // latitude and longitude followed by upper-right latitude and
                            // longitude.
                            List<Address> addresses = geocoder.getFromLocationName(
                                constraint.toString(),
                                10,
                                sw.latitude,
                                sw.longitude,
                                ne.latitude,
                                ne.longitude
                            );

                            // Assign the data to the filter results
                            filterResults.values = addresses;
                            filterResults.count = addresses.size();

                        } catch (IOException e) {
                            // A geocoder I/O failure yields zero results, so publishResults closes
                            // the suggestion list.
                            filterResults.values = null;
                            filterResults.count = 0;
                        }

                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The list changes only here, on the UI thread, as the adapter is notified.
                    // With zero results the adapter is invalidated, which closes the suggestion
                    // list instead of showing stale rows.
                    if (results != null && results.count > 0) {
                        // values holds the List<Address> set in performFiltering.
                        resultList = (List<Address>) results.values;
                        notifyDataSetChanged();
                    } else {
                        resultList = null;
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }
    }

    /**
     * Looks up the address through the app's report resource on a worker thread, and hands empty
     * or failed results to the on-device geocoder.
     */
    class SpotReverseGeocodeTask extends AsyncTask<LatLng, Void, String> {
        /**
         * A new task is created for every lookup, so this model object serves one request.
         */
        final com.fenrovan.spot.models.Location locationToReverseGeocode = new com.fenrovan.spot.models.Location();

        @Override
        protected String doInBackground(LatLng...positions) {
            String address = null;

            SpotLogger.i(TAG, String.format(
                "Looking up address for lat=%f / lng=%f",
                positions[0].latitude,
                positions[0].longitude
            ));
            try {
                // The model takes the coordinates in latitude, longitude order.
                locationToReverseGeocode.setCoordinatesByLatLon(positions[0].latitude, positions[0].longitude);
                address = Spot.reportResource.getAddressForLocation(locationToReverseGeocode);
                SpotLogger.i(TAG, String.format(
                    "Location (lat=%f / lng=%f) reverse geocoded in edit location to [%s]",
                    positions[0].latitude,
                    positions[0].longitude,
                    (address == null) ? "EMPTY" : address)
                );
            } catch (SocketTimeoutException socketTimeout) {
                // Each failure is logged by type and leaves address null, which sends
                // onPostExecute to the on-device fallback.
                SpotLogger.e(TAG, "Failed to reverse geocode in edit location (Socket Timeout)", socketTimeout);
            } catch (HttpHostConnectException hostConnect) {
                SpotLogger.e(TAG, "Failed to reverse geocode in edit location (Host Connect Exception)", hostConnect);
            } catch (RESTException rest) {
                SpotLogger.e(TAG, "Failed to reverse geocode in edit location (REST Exception)", rest);
            } catch (Exception e) {
                SpotLogger.e(TAG, "Failed to reverse geocode in edit location (Exception)", e);
            }

            return address;
        }

        @Override
        protected void onPostExecute(String address) {
            Log.d("SpotRvrsGeoTsk/EditLoc", "Got reverse geo code address " + address);
            // Only a non-empty string other than "INVALID", in any case, is accepted; "invalid" or
            // "" starts ReverseGeocodeTask with the current adjustedCoords, which may have moved
            // since the lookup began.
            if (address != null && address.length() > 0 && address.compareToIgnoreCase("INVALID") != 0) {
                // The address is stored only alongside a point, so OK never returns an address
                // without coordinates.
                if (adjustedCoords != null) {
                    adjustedAddress = address;
                }
                setTitleText(address);
            } else {
                // Fall back to the on-device geocoder
                new ReverseGeocodeTask().execute(adjustedCoords);
            }
        }
    }

    /**
     * Uses the platform Geocoder on a worker thread and formats the result through GeoUtils.
     */
    class ReverseGeocodeTask extends AsyncTask<LatLng, Void, String> {

        @Override
        protected String doInBackground(LatLng...positions) {
            try {
                Geocoder geocoder = new Geocoder(EditLocationActivity.this);
                // Asks for a single result; Geocoder throws IllegalArgumentException for a
                // latitude outside -90..90 or a longitude outside -180..180.
                List<Address> result = geocoder.getFromLocation(positions[0].latitude, positions[0].longitude, 1);
                if (result.size() > 0) {
                    return GeoUtils.addressToString(result.get(0));
                }
                else {
                    // When no address is found, formatted coordinates are returned, so the field
                    // still shows a readable position.
                    return GeoUtils.coordsToString(positions[0].latitude, positions[0].longitude);
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Reverse geo failed (IllegalArgumentException): " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "Reverse geo failed (IOException): " + e.getMessage());
            }
            // Failures return null, which leaves the field and adjustedAddress as they were.
            return null;
        }

        @Override
        protected void onPostExecute(String address) {
            Log.d("ReverseGeoTsk/EditLoc", "Got reverse geo code address " + address);
            // Unlike the service task, there is no further fallback here.
            if (address != null && address.length() > 0) {
                if (adjustedCoords != null) {
                    adjustedAddress = address;
                }
                setTitleText(address);
            }
        }
    }

}
