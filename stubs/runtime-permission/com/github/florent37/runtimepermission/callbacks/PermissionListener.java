/*
 * Stand-in for the com.github.florent37 runtime-permission library, which no registry here
 * serves: only what this app calls, written from its callers. Compiled into the app (pom.xml).
 */
package com.github.florent37.runtimepermission.callbacks;

import com.github.florent37.runtimepermission.RuntimePermission;

import java.util.List;

public interface PermissionListener {
    void onAccepted(RuntimePermission request, List<String> accepted);

    void onDenied(RuntimePermission request, List<String> denied, List<String> foreverDenied);
}
