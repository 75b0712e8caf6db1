/*
 * Public entry point for cell and Wi-Fi fences. Each call is built on a NetFencingClientImpl,
 * which holds the app context and a FencingServiceHolder. The add calls are delegated whole to the
 * impl. The other calls are written out here: create a TaskImpl, log, check inputs and sometimes
 * location permission, and set an exception on the task for the first failure. Otherwise they ask
 * serviceHolder.isServiceReady(task) and, only when it returns true, forward the same task to the
 * FencingService operation. The task is returned in every case, so errors reach the caller through
 * the task, not through thrown exceptions.
 */
package com.oplus.ocs.location.enhance;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.oplus.ocs.base.task.Task;
import com.oplus.ocs.base.task.TaskImpl;
import com.oplus.ocs.location.FencingServiceHolder;

import java.util.List;

public class NetFencingClient {
    private final Context mContext;
    private NetFencingClientImpl mNetFencingClientImpl;

    /**
     * Keeps only the application context, so the client does not hold on to a passed-in Activity;
     * a null context throws here.
     */
    public NetFencingClient(Context context) {
        this.mContext = context.getApplicationContext();
        this.mNetFencingClientImpl = new NetFencingClientImpl(this.mContext);
    }

    public Task addCellFences(CellFencingRequest cellFencingRequest, PendingIntent pendingIntent, ICellFenceStatusCallback iCellFenceStatusCallback) {
        return this.mNetFencingClientImpl.addCellFences(cellFencingRequest, pendingIntent, iCellFenceStatusCallback);
    }

    public Task addWifiFences(WifiFencingRequest wifiFencingRequest, PendingIntent pendingIntent, IWifiFenceStatusCallback iWifiFenceStatusCallback) {
        return this.mNetFencingClientImpl.addWifiFences(wifiFencingRequest, pendingIntent, iWifiFenceStatusCallback);
    }

    /**
     * Unlike the remove calls, this path does no permission check before asking the service.
     */
    public Task getIdFenceCapacity() {
        NetFencingClientImpl mNetFencingClientImpl = this.mNetFencingClientImpl;
        Log.d("NetFencingClientImpl", "getIdFenceCapacity");
        TaskImpl task = new TaskImpl();
        FencingServiceHolder serviceHolder = mNetFencingClientImpl.serviceHolder;
        // When isServiceReady returns false nothing more is done here and the task is returned as
        // left by that check.
        if (serviceHolder.isServiceReady(task)) {
            serviceHolder.service.getIdFenceCapacity(task);
        }
        return task;
    }

    /**
     * Checks run in a fixed order: permission first, then a null list, then service readiness.
     * Without permission, even a null list reports SecurityException, not
     * IllegalArgumentException.
     */
    public Task removeCellFences(List list) {
        NetFencingClientImpl mNetFencingClientImpl = this.mNetFencingClientImpl;
        TaskImpl task = new TaskImpl();
        Log.d("NetFencingClientImpl",
                "removeCellFences: cellFenceRequestIds=" + list + ",pkgname=" + mNetFencingClientImpl.context.getPackageName());
        // The permission check comes from PermissionUtil, not from LocationPermissionHelper.
        if (!PermissionUtil.hasLocationPermission(mNetFencingClientImpl.context)) {
            task.setException(new SecurityException("The lack of location permission"));
            return task;
        }
        // Only null is rejected; an empty list is passed on to the service unchanged.
        if (list == null) {
            task.setException(new IllegalArgumentException("Input is null"));
            return task;
        }
        FencingServiceHolder serviceHolder = mNetFencingClientImpl.serviceHolder;
        if (serviceHolder.isServiceReady(task)) {
            serviceHolder.service.removeCellFences(list, task);
        }
        return task;
    }

    /**
     * Same order as removeCellFences: permission, then null list, then service readiness.
     */
    public Task removeWifiFences(List list) {
        NetFencingClientImpl mNetFencingClientImpl = this.mNetFencingClientImpl;
        TaskImpl task = new TaskImpl();
        Log.d("NetFencingClientImpl",
                "removeWifiFences: wifiFenceRequestIds=" + list + ",pkgname=" + mNetFencingClientImpl.context.getPackageName());
        if (!PermissionUtil.hasLocationPermission(mNetFencingClientImpl.context)) {
            task.setException(new SecurityException("The lack of location permission"));
            return task;
        }
        if (list == null) {
            task.setException(new IllegalArgumentException("Input is null"));
            return task;
        }
        FencingServiceHolder serviceHolder = mNetFencingClientImpl.serviceHolder;
        if (serviceHolder.isServiceReady(task)) {
            serviceHolder.service.removeWifiFences(list, task);
        }
        return task;
    }

    /**
     * Overloaded on the callback type; a null argument must be cast to pick an overload, and
     * either way the task fails with IllegalArgumentException.
     */
    public Task setResultCallback(ICellFenceResultCallback iCellFenceResultCallback) {
        NetFencingClientImpl mNetFencingClientImpl = this.mNetFencingClientImpl;
        TaskImpl task = new TaskImpl();
        // The log text says "setCellFenceListener" although the method is setResultCallback, which
        // matters when searching logs.
        Log.d("NetFencingClientImpl", "setCellFenceListener: resultCallback=".concat(String.valueOf(iCellFenceResultCallback)));
        if (iCellFenceResultCallback == null) {
            task.setException(new IllegalArgumentException("resultCallback is null"));
            return task;
        }
        FencingServiceHolder serviceHolder = mNetFencingClientImpl.serviceHolder;
        if (serviceHolder.isServiceReady(task)) {
            serviceHolder.service.setCellFenceResultCallback(iCellFenceResultCallback, task);
        }
        return task;
    }

    /**
     * Unlike the remove calls, neither result-callback overload checks location permission.
     */
    public Task setResultCallback(IWifiFenceResultCallback iWifiFenceResultCallback) {
        NetFencingClientImpl mNetFencingClientImpl = this.mNetFencingClientImpl;
        TaskImpl task = new TaskImpl();
        Log.d("NetFencingClientImpl", "setWifiFenceListener: resultCallback=".concat(String.valueOf(iWifiFenceResultCallback)));
        if (iWifiFenceResultCallback == null) {
            task.setException(new IllegalArgumentException("resultCallback is null"));
            return task;
        }
        FencingServiceHolder serviceHolder = mNetFencingClientImpl.serviceHolder;
        if (serviceHolder.isServiceReady(task)) {
            serviceHolder.service.setWifiFenceResultCallback(iWifiFenceResultCallback, task);
        }
        return task;
    }

    /**
     * Both values must be zero or more. Example: (0, 0) is forwarded, while (-1, 10) or (10, -1)
     * fails the task with IllegalArgumentException; no upper bound is checked here.
     */
    public Task setWifiScanInterval(int interval, int duration) {
        NetFencingClientImpl mNetFencingClientImpl = this.mNetFencingClientImpl;
        TaskImpl task = new TaskImpl();
        Log.d("NetFencingClientImpl", "setWifiScanInterval: interval = " + interval + ", duration = " + duration);
        if (interval >= 0 && duration >= 0) {
            FencingServiceHolder serviceHolder = mNetFencingClientImpl.serviceHolder;
            if (serviceHolder.isServiceReady(task)) {
                serviceHolder.service.setWifiScanInterval(interval, duration, task);
            }
            return task;
        }
        task.setException(new IllegalArgumentException("wifi scan interval or duration are not allowed to be less than 0"));
        return task;
    }
}
