package com.oplus.ocs.location;

import com.oplus.ocs.base.common.constant.CommonStatusCodes;

/**
 * Abstract and static-only. It maps geofence status codes to fixed label strings, on the same
 * numbering as CellFenceStatusCodes and WifiFenceStatusCodes.
 */
public abstract class GeofenceStatusCodes extends CommonStatusCodes {
    public static String getStatusCodeString(int statusCode) {
        if (statusCode == 1000) {
            return "GEOFENCE_NOT_AVAILABLE";
        }
        if (statusCode == 1001) {
            return "GEOFENCE_TOO_MANY_GEOFENCES";
        }
        if (statusCode == 1002) {
            return "GEOFENCE_TOO_MANY_PENDING_INTENTS";
        }
        if (statusCode == 1004) {
            return "GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION";
        }
        if (statusCode == 1005) {
            return "GEOFENCE_REQUEST_TOO_FREQUENT";
        }
        if (statusCode == 1007) {
            return "GEOFENCE_NO_ACCESS";
        }
        // 1003, 1006 and every other code; spelled UNKNOW like the other two tables.
        return "GEOFENCE_STATUS_UNKNOW";
    }
}
