/*
 * Prints the launched screen as an indented tree on standard output. start resolves the launcher
 * class from the package's launch intent and builds and sets it up through Robolectric. It then
 * prints a header with the app name, the application class and the launcher, and walks the decor
 * view depth first through print.
 */
package com.fenrovan.spot;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command runs it. Starts the launcher activity from the manifest's
 * MAIN/LAUNCHER entry, as Android would, and prints each visible view with its id name and text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName throws if the manifest names a class that isn't on the test classpath, and
        // asSubclass throws ClassCastException if that class isn't an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println(app.getString(R.string.app_name) + " (" + app.getClass().getName() + "): " + launcher.getName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that isn't VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            // Ids created at runtime have no resource entry, so the lookup throws and the line
            // gets no name.
            try {
                line += " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                // a generated id, no name
            }
        }
        // Text views print their text and other views their content description; a null or empty
        // value prints nothing.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && text.length() > 0) {
            line += " \"" + text + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            // Each level down indents two more spaces.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
