/*
 * Hosts the photo detail fragment and a button that opens EditLocationActivity for a result. All
 * three request codes arrive in onActivityResult. Photo results are passed on to the fragment, and
 * a location result shows its address, or its coordinates, on the location button. The fragment in
 * turn reports its value back through detailValueChanged, which keeps it in photo.
 */
package com.fenrovan.spot.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.fragments.details.DetailFragment;
import com.fenrovan.spot.fragments.details.PhotoDetailFragment;
import com.fenrovan.spot.models.DetailDefinition;
import com.fenrovan.util.GeoUtils;
import com.google.android.gms.maps.model.LatLng;

/**
 * Launcher: a report's photo detail and its location. The photo results that PhotoDetailFragment
 * starts from this activity come back here and go on to the fragment.
 */
public class MainActivity extends AppCompatActivity implements DetailFragment.Host {
    /**
     * Request code for location editing; it must differ from the fragment's TAKE_PHOTO and
     * SELECT_PHOTO, since all three are told apart in onActivityResult.
     */
    public static final int EDIT_LOCATION = 1;
    private static final String PHOTO_DETAIL = "photoDetail";

    PhotoDetailFragment photoDetail;
    Object photo;
    /**
     * The point passed as the next edit's start, as {latitude, longitude}; each returned result
     * replaces it.
     */
    double[] coordinates;
    private Button locationButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On first start, commitNow attaches the fragment at once so photoDetail is usable right
        // away. After recreation the fragment manager has already restored it, so it is looked up
        // by tag rather than added a second time.
        if (savedInstanceState == null) {
            photoDetail = PhotoDetailFragment.newInstance(new DetailDefinition());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.photo_detail, photoDetail, PHOTO_DETAIL).commitNow();
        } else {
            photoDetail = (PhotoDetailFragment) getSupportFragmentManager().findFragmentByTag(PHOTO_DETAIL);
        }

        // Every create starts from the city's default point.
        LatLng start = Spot.instance.getDefaultLocation();
        coordinates = new double[]{start.latitude, start.longitude};

        locationButton = findViewById(R.id.location_button);
        locationButton.setOnClickListener(v -> startActivityForResult(
                new Intent(this, EditLocationActivity.class)
                        .putExtra(EditLocationActivity.STARTING_COORDINATES, coordinates),
                EDIT_LOCATION));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == PhotoDetailFragment.TAKE_PHOTO) {
            // The camera writes to the URI it was given, so its result may carry no data.
            photoDetail.photoTaken(data == null ? null : data.getData());
        } else if (requestCode == PhotoDetailFragment.SELECT_PHOTO) {
            photoDetail.photoSelected(data.getData());
        } else if (requestCode == EDIT_LOCATION) {
            coordinates = data.getDoubleArrayExtra(EditLocationActivity.RESULT_COORDINATES);
            String address = data.getStringExtra(EditLocationActivity.RESULT_ADDRESS);
            // Without an address the button shows the coordinates; for example {53.6, -113.4}
            // shows as "53.600000, -113.400000".
            locationButton.setText(address != null ? address : GeoUtils.coordsToString(coordinates[0], coordinates[1]));
        }
    }

    @Override
    public void detailValueChanged(DetailFragment detail, Object value) {
        photo = value;
    }
}
