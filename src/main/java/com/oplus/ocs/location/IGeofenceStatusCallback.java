package com.oplus.ocs.location;

/**
 * Told when the location service drops a geofence because it expired. LocationFenceClient wraps it
 * in GeofenceStatusStub, which drops the event when no callback was given.
 */
public interface IGeofenceStatusCallback {
    void onExpiredGeofence(String requestId);
}
