package com.oplus.ocs.location;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.oplus.ocs.base.task.Task;
import com.oplus.ocs.base.task.TaskImpl;

import java.util.List;

/**
 * App-facing client for geofences, the geofence counterpart of NetFencingClient: bad input is
 * reported on the returned Task rather than thrown, adding and removing need a location
 * permission, and the service is called only when the holder reports ready.
 */
public class GeofencingClient {
    private final Context mContext;
    private final FencingServiceHolder mServiceHolder;

    GeofencingClient(Context context) {
        // Keeps only the application context. A null context throws here.
        this.mContext = context.getApplicationContext();
        this.mServiceHolder = FencingClientFactory.getClient(this.mContext);
    }

    public Task addGeofences(GeofencingRequest request, PendingIntent pendingIntent, IGeofenceStatusCallback statusCallback) {
        TaskImpl task = new TaskImpl();
        Log.d("GeofencingClient", "addGeofences, pkgname=" + mContext.getPackageName());
        // Permission first, then null input, then readiness, as in NetFencingClientImpl.
        if (!LocationPermissionHelper.hasLocationPermission(mContext)) {
            task.setException(new SecurityException("The lack of location permission"));
        } else if (request == null || pendingIntent == null) {
            task.setException(new IllegalArgumentException("Input is null"));
        } else if (mServiceHolder.isServiceReady(task)) {
            mServiceHolder.service.addGeofences(request, pendingIntent, statusCallback, task);
        }
        return task;
    }

    /**
     * The value arrives through the task only; see LocationFenceClient.getFenceCount.
     */
    public Task getGeofenceCapacity() {
        Log.d("GeofencingClient", "getGeofenceCapacity");
        TaskImpl task = new TaskImpl();
        if (mServiceHolder.isServiceReady(task)) {
            mServiceHolder.service.getFenceCount(task);
        }
        return task;
    }

    /**
     * Synchronous: the service is asked without a task, so an unbound service gives an empty list
     * and nothing is retried.
     */
    public List<String> getGeofenceIds() {
        Log.d("GeofencingClient", "getGeofenceIds");
        return mServiceHolder.service.getFenceIds(null);
    }

    public Task removeGeofences(List<String> requestIds) {
        TaskImpl task = new TaskImpl();
        Log.d("GeofencingClient", "removeGeofences: geofenceRequestIds=" + requestIds + ",pkgname=" + mContext.getPackageName());
        if (!LocationPermissionHelper.hasLocationPermission(mContext)) {
            task.setException(new SecurityException("The lack of location permission"));
            return task;
        }
        if (requestIds == null) {
            task.setException(new IllegalArgumentException("Input is null"));
            return task;
        }
        if (mServiceHolder.isServiceReady(task)) {
            mServiceHolder.service.removeGeofences(requestIds, task);
        }
        return task;
    }

    public Task setResultCallback(IGeofenceResultCallback resultCallback) {
        TaskImpl task = new TaskImpl();
        Log.d("GeofencingClient", "setGeofenceListener: resultCallback=".concat(String.valueOf(resultCallback)));
        // Only a null callback is rejected. Registering needs no location permission.
        if (resultCallback == null) {
            task.setException(new IllegalArgumentException("resultCallback is null"));
            return task;
        }
        if (mServiceHolder.isServiceReady(task)) {
            mServiceHolder.service.setGeofenceResultCallback(resultCallback, task);
        }
        return task;
    }
}
