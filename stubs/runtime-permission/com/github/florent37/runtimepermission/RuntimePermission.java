/*
 * Stand-in for the com.github.florent37 runtime-permission library, which no registry here
 * serves: only what this app calls, written from its callers. Compiled into the app (pom.xml).
 * It checks each permission, asks Android for the missing ones through the activity's result
 * registry, and answers from the real result.
 */
package com.github.florent37.runtimepermission;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.github.florent37.runtimepermission.callbacks.PermissionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RuntimePermission {
    private static int nextKey = 0;

    private final FragmentActivity activity;
    private final String[] permissions;
    private ActivityResultLauncher<String[]> launcher;

    private RuntimePermission(FragmentActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public static RuntimePermission askPermission(FragmentActivity activity, String... permissions) {
        return new RuntimePermission(activity, permissions);
    }

    /**
     * onAccepted when all are granted; else onDenied, a refused permission being forever denied
     * where Android will not ask for it again.
     */
    public void ask(PermissionListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onAccepted(this, Arrays.asList(permissions));
            return;
        }
        launcher = activity.getActivityResultRegistry().register("runtime-permission-" + nextKey++,
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    launcher.unregister();
                    answer(listener, result);
                });
        launcher.launch(missing.toArray(new String[0]));
    }

    private void answer(PermissionListener listener, Map<String, Boolean> result) {
        List<String> accepted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        List<String> foreverDenied = new ArrayList<>();
        for (String permission : permissions) {
            if (!result.containsKey(permission) || result.get(permission)) {
                accepted.add(permission);
            } else if (activity.shouldShowRequestPermissionRationale(permission)) {
                denied.add(permission);
            } else {
                foreverDenied.add(permission);
            }
        }
        if (denied.isEmpty() && foreverDenied.isEmpty()) {
            listener.onAccepted(this, accepted);
        } else {
            listener.onDenied(this, denied, foreverDenied);
        }
    }

    /**
     * Opens this app's screen in the system settings.
     */
    public void goToSettings() {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
