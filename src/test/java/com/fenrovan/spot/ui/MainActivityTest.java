/*
 * Checks the launcher against the manifest, and the round trip between MainActivity's location
 * button and EditLocationActivity. Robolectric captures the started intents and delivers results
 * back through onActivityResult.
 */
package com.fenrovan.spot.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ca.sellarix.edmonton311.Edmonton311;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsWithTheManifestsApplication() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's MAIN/LAUNCHER entry must resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The running Application must be the manifest's application class, and Spot.onCreate must
        // have stored that same object in Spot.instance.
        assertTrue(app instanceof Edmonton311);
        assertSame(app, Spot.instance);
        // isShown requires the view and all of its ancestors to be visible and attached.
        assertTrue(activity.findViewById(R.id.photo_button).isShown());
        assertTrue(activity.findViewById(R.id.location_button).isShown());
    }

    @Test
    public void locationButtonEditsThePointAndShowsWhatComesBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button location = activity.findViewById(R.id.location_button);

        location.performClick();
        // Nothing is actually started; the shadow records the intent and its request code so the
        // test can answer it.
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditLocationActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The first edit starts from the default point in settings.
        assertArrayEquals(new double[]{53.5444, -113.4909},
                edit.intent.getDoubleArrayExtra(EditLocationActivity.STARTING_COORDINATES), 0);

        // receiveResult routes the result to onActivityResult with the request code recorded for
        // this intent, which MainActivity matches to EDIT_LOCATION.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent()
                .putExtra(EditLocationActivity.RESULT_COORDINATES, new double[]{53.5336, -113.5064})
                .putExtra(EditLocationActivity.RESULT_ADDRESS, "10800 97 Avenue NW, Edmonton"));
        assertEquals("10800 97 Avenue NW, Edmonton", location.getText().toString());

        location.performClick();
        edit = shadowOf(activity).getNextStartedActivityForResult();
        // The second edit starts from the point the first one returned, which shows that
        // coordinates was replaced.
        assertArrayEquals(new double[]{53.5336, -113.5064},
                edit.intent.getDoubleArrayExtra(EditLocationActivity.STARTING_COORDINATES), 0);
        // With no address extra, the button falls back to coordinates with six decimals.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent()
                .putExtra(EditLocationActivity.RESULT_COORDINATES, new double[]{53.6, -113.4}));
        assertEquals("53.600000, -113.400000", location.getText().toString());
    }
}
