package com.oplus.ocs.location;

import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 * Read-only view of a geofence broadcast, the geofence counterpart of CellFencingEvent. It is
 * built only through fromIntent.
 */
public class GeofencingEvent {
    private final int mErrorCode;
    private final int mGeofenceTransition;
    private final List<Geofence> mTriggeringGeofences;

    private GeofencingEvent(int errorCode, int geofenceTransition, List<Geofence> triggeringGeofences) {
        this.mErrorCode = errorCode;
        this.mGeofenceTransition = geofenceTransition;
        this.mTriggeringGeofences = triggeringGeofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        // A missing error code or transition reads as -1.
        int errorCode = intent.getIntExtra("com.oplus.ocs.location.extra.geofence_error_code", -1);
        // The transition key is the one CellFencingEvent and WifiFencingEvent read too.
        int transition = intent.getIntExtra("com.oplus.ocs.location.extra.transition", -1);
        // A missing list comes back null, and getTriggeringGeofences returns that null unchanged.
        List<Geofence> geofences = intent.getParcelableArrayListExtra("com.oplus.ocs.location.extra.geofence_list", Geofence.class);
        Log.d("GeofencingEvent", "fromIntent: errorCode=" + errorCode + " ,transition=" + transition
                + " ,geofences=" + geofences);
        return new GeofencingEvent(errorCode, transition, geofences);
    }

    public int getErrorCode() {
        return this.mErrorCode;
    }

    public int getGeofenceTransition() {
        return this.mGeofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return this.mTriggeringGeofences;
    }
}
