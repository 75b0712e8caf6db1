/*
 * Reports whether the app holds fine or coarse location permission; either one is enough.
 */
package com.oplus.ocs.location;

import android.content.Context;
import android.content.pm.PackageManager;

abstract class LocationPermissionHelper {
    public static boolean hasLocationPermission(Context context) {
        return hasPermission(context, "android.permission.ACCESS_FINE_LOCATION") || hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
    }

    private static boolean hasPermission(Context context, String permission) {
        // A null context yields false instead of throwing, so a missing context reads as "no
        // permission".
        return context != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
