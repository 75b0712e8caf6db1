/*
 * Declares the operations a location fencing backend must provide: setup with a context, handling
 * of an authorization result, and adding, removing, counting and listing geofences, cell fences
 * and Wi-Fi fences. Every operation takes a TaskImpl. In NetFencingClient the caller creates that
 * task, hands it to one of these methods only after the holder reports the service ready, and then
 * returns the same task to its own caller. The class keeps no state of its own; each backend
 * subclass supplies the behaviour.
 */
package com.oplus.ocs.location;

import android.app.PendingIntent;
import android.content.Context;

import com.oplus.ocs.base.common.AuthResult;
import com.oplus.ocs.base.task.TaskImpl;
import com.oplus.ocs.location.enhance.CellFencingRequest;
import com.oplus.ocs.location.enhance.ICellFenceResultCallback;
import com.oplus.ocs.location.enhance.ICellFenceStatusCallback;
import com.oplus.ocs.location.enhance.IWifiFenceResultCallback;
import com.oplus.ocs.location.enhance.IWifiFenceStatusCallback;
import com.oplus.ocs.location.enhance.WifiFencingRequest;

import java.util.List;

public abstract class FencingService {
    /**
     * The package-private constructor means subclasses can only be declared in this package.
     */
    FencingService() {}

    abstract void initialize(Context context);

    abstract void handleAuthResult(AuthResult authResult);

    /**
     * Receives the caller's PendingIntent and status callback along with the request and the task
     * for this call.
     */
    abstract void addGeofences(GeofencingRequest geofencingRequest, PendingIntent pendingIntent, IGeofenceStatusCallback iGeofenceStatusCallback, TaskImpl task);

    abstract void setGeofenceResultCallback(IGeofenceResultCallback iGeofenceResultCallback, TaskImpl task);

    public abstract void addCellFences(CellFencingRequest cellFencingRequest, PendingIntent pendingIntent, ICellFenceStatusCallback iCellFenceStatusCallback, TaskImpl task);

    public abstract void setCellFenceResultCallback(ICellFenceResultCallback iCellFenceResultCallback, TaskImpl task);

    public abstract void setWifiFenceResultCallback(IWifiFenceResultCallback iWifiFenceResultCallback, TaskImpl task);

    public abstract void addWifiFences(WifiFencingRequest wifiFencingRequest, PendingIntent pendingIntent, IWifiFenceStatusCallback iWifiFenceStatusCallback, TaskImpl task);

    /**
     * The list is raw, so nothing here checks the type of its elements; the NetFencingClient
     * callers only reject a null list before forwarding.
     */
    abstract void removeGeofences(List list, TaskImpl task);

    public abstract void setWifiScanInterval(int interval, int duration, TaskImpl task);

    public abstract void removeWifiFences(List list, TaskImpl task);

    /**
     * Returns a List directly and also takes a task, so a caller has two places a result could
     * arrive.
     */
    abstract List getFenceIds(TaskImpl task);

    public abstract void removeCellFences(List list, TaskImpl task);

    abstract int getFenceCount(TaskImpl task);

    public abstract int getIdFenceCapacity(TaskImpl task);
}
