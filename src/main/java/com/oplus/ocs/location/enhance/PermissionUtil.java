/*
 * Checks whether the app holds fine or coarse location permission. Holding either one is enough.
 */
package com.oplus.ocs.location.enhance;

import android.Manifest;
import android.content.Context;

abstract class PermissionUtil {

    public static boolean hasLocationPermission(Context context) {
        if (checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean checkPermission(Context context, String permission) {
        // A null context counts as not granted. Zero is PackageManager.PERMISSION_GRANTED.
        if (context == null
                || context.checkSelfPermission(permission) != 0) {
            return false;
        }
        return true;
    }
}
