package com.oplus.ocs.location;

import java.util.List;

/**
 * Registered through GeofencingClient.setResultCallback. The service reports each geofence
 * request's outcome with the fences concerned, a status code (GeofenceStatusCodes) and the request
 * id.
 */
public interface IGeofenceResultCallback {
    void onResult(List<Geofence> geofences, int code, String requestId);
}
