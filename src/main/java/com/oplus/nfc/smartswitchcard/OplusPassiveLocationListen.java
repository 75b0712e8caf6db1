/*
 * Listens to the platform's passive location provider and forwards every non-null fix to
 * OplusLocationManager.updatePassiveLocationInfo, together with the wall-clock time in
 * milliseconds at which it arrived. registerPassiveLocationUpdate and
 * unregisterPassiveLocationUpdate share the mIsPassiveListenerRegistered flag. That flag makes a
 * second register a no-op and makes unregister do nothing until a register has succeeded. Both
 * methods fetch the LocationManager again if the constructor got null.
 */
package com.oplus.nfc.smartswitchcard;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.Log;

public class OplusPassiveLocationListen {
    private static final String EXTRA_CURRENT_LOC = "current_loc";
    private static final String TAG = "OplusPassiveLocationListen";
    protected Handler mHandler = null;
    private boolean mIsPassiveListenerRegistered = false;
    private String mLastLocality = "";
    /**
     * The status and provider callbacks only log; onLocationChanged is the only callback that
     * passes data on to mLocMgr.
     */
    private LocationListener mLocationPassiveListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            android.telecom.Log.i(TAG, "LocationListener onStatusChanged", new Object[0]);
        }

        @Override
        public void onProviderEnabled(String provider) {
            android.telecom.Log.i(TAG, "LocationListener onProviderEnabled", new Object[0]);
        }

        @Override
        public void onProviderDisabled(String provider) {
            android.telecom.Log.i(TAG, "LocationListener onProviderDisabled", new Object[0]);
        }

        @Override
        public void onLocationChanged(Location location) {
            android.telecom.Log.i(TAG, "get passive location", new Object[0]);
            // Null fixes are dropped. The timestamp comes from System.currentTimeMillis, the time
            // of delivery, not from the Location object.
            if (location != null) {
                long currentTime = System.currentTimeMillis();
                OplusPassiveLocationListen.this.mLocMgr.updatePassiveLocationInfo(location, currentTime);
            }
        }
    };
    private LocationManager mLocationManager;
    private OplusLocationManager mLocMgr;
    private Context context;

    /**
     * Keeps the context so that both register and unregister can call getSystemService again if
     * this lookup returned null.
     */
    public OplusPassiveLocationListen(Context context, OplusLocationManager mLocMan) {
        this.mLocMgr = mLocMan;
        this.context = context;
        this.mLocationManager = (LocationManager) context.getSystemService("location");
    }

    public void registerPassiveLocationUpdate() {
        android.telecom.Log.d(TAG, "registerPassiveLocationUpdate", new Object[0]);
        // Registering twice would be skipped here, so repeated calls are harmless while the flag
        // is true.
        if (!this.mIsPassiveListenerRegistered) {
            if (this.mLocationManager == null) {
                this.mLocationManager = (LocationManager) this.context.getSystemService("location");
            }
            if (this.mLocationManager == null) {
                android.telecom.Log.d(TAG, "registerPassiveLocationUpdate LocationManager is null", new Object[0]);
                return;
            }
            // IllegalArgumentException and SecurityException from the provider check or the
            // request are only logged. Because the flag is set after the request returns, a failed
            // attempt leaves it false and a later call tries again.
            try {
                if (this.mLocationManager.isProviderEnabled("passive")) {
                    android.telecom.Log.d(TAG, "registerPassiveLocationUpdate PASSIVE_PROVIDER isProviderEnabled.", new Object[0]);
                    // A minimum time of 0 ms and a minimum distance of 0 m ask for every fix the
                    // passive provider produces, with no throttling.
                    registerListener("passive", 0, 0.0f, this.mLocationPassiveListener);
                } else {
                    android.telecom.Log.d(TAG, "registerPassiveLocationUpdate. PASSIVE_PROVIDER = false", new Object[0]);
                }
            } catch (IllegalArgumentException e) {
                android.telecom.Log.d(TAG, "registerPassiveLocationUpdate got IllegalArgumentException", new Object[0]);
            } catch (SecurityException e2) {
                android.telecom.Log.d(TAG, "registerPassiveLocationUpdate got SecurityException", new Object[0]);
            }
        }
    }

    public void unregisterPassiveLocationUpdate() {
        android.telecom.Log.d(TAG, "unregisterPassiveLocationUpdate", new Object[0]);
        // Only removes updates when this object has registered, so an unregister before any
        // register is a no-op.
        if (this.mIsPassiveListenerRegistered) {
            if (this.mLocationManager == null) {
                android.telecom.Log.d(TAG, "unregisterPassiveLocationUpdate, mLocationManager is null and getSystemService again.", new Object[0]);
                this.mLocationManager = (LocationManager) this.context.getSystemService("location");
            }
            if (this.mLocationManager != null) {
                try {
                    unregisterListener(this.mLocationPassiveListener);
                } catch (IllegalArgumentException e) {
                    android.telecom.Log.d(TAG, "unregisterPassiveLocationUpdate got IllegalArgumentException", new Object[0]);
                }
            }
        }
    }

    private void registerListener(String provider, long minTimeMs, float minDistanceM, LocationListener locationListener) {
        this.mLocationManager.requestLocationUpdates(provider, minTimeMs, minDistanceM, locationListener);
        // Set only after requestLocationUpdates returns normally, so the flag reflects a
        // registration that actually took effect.
        this.mIsPassiveListenerRegistered = true;
    }

    private void unregisterListener(LocationListener locationListener) {
        this.mLocationManager.removeUpdates(locationListener);
        // Cleared after removeUpdates returns. If that call throws, the flag stays true and the
        // next unregister retries.
        this.mIsPassiveListenerRegistered = false;
    }
}
