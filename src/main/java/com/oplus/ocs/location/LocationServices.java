package com.oplus.ocs.location;

import android.content.Context;

import com.oplus.ocs.location.enhance.NetFencingClient;

/**
 * Entry point of the location-fence client library: a client for geofences and one for cell and
 * Wi-Fi fences. Both go through the shared FencingServiceHolder, which must first be made on a
 * thread with a looper.
 */
public class LocationServices {
    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }

    public static NetFencingClient getNetFencingClient(Context context) {
        return new NetFencingClient(context);
    }
}
