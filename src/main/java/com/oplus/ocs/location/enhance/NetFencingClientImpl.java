/*
 * Gives apps asynchronous calls for registering cell fences and Wi-Fi fences with a fencing
 * service. The constructor gets a shared FencingServiceHolder from FencingClientFactory and
 * attaches two listeners that only log whether connecting to the service succeeded or failed. Each
 * add method returns a Task at once. First it checks for location permission, then for a null
 * request or receiver, and only then passes the work to the service, which completes the same Task
 * later.
 */
package com.oplus.ocs.location.enhance;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.oplus.ocs.base.common.ConnectionResult;
import com.oplus.ocs.base.common.api.OnConnectionFailedListener;
import com.oplus.ocs.base.common.api.OnConnectionSucceedListener;
import com.oplus.ocs.base.task.Task;
import com.oplus.ocs.base.task.TaskImpl;
import com.oplus.ocs.location.FencingClientFactory;
import com.oplus.ocs.location.FencingServiceHolder;

public final class NetFencingClientImpl {

    final Context context;
    /**
     * Holds the client returned by FencingClientFactory. Both add methods use its readiness check
     * and its service.
     */
    final FencingServiceHolder serviceHolder;

    public NetFencingClientImpl(Context context) {
        this.context = context;
        // The casts are needed because the listener-registration calls return a base client type.
        // Each call returns the client again, so registering both listeners yields the holder
        // stored here.
        this.serviceHolder = (FencingServiceHolder) ((FencingServiceHolder) FencingClientFactory.getClient(context)
                .addOnConnectionSucceedListener(new OnConnectionSucceedListener() {
                    @Override
                    public void onConnectionSucceed() {
                        Log.d("NetFencingClientImpl",
                                "NetFencingClientImpl onConnectionSucceed, authentication success.");
                    }
                }))
                 .addOnConnectionFailedListener(

                        new OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {
                                Log.d("NetFencingClientImpl", "NetFencingClientImpl authentication fail, "
                                        + "errorCode: " + connectionResult.getErrorCode()
                                        + ", errorMessage: " + connectionResult.getErrorMessage());
                            }
                        });
    }

    /**
     * The status callback is not checked for null, so it may be omitted. The request and the
     * receiver are required.
     */
    protected final Task addCellFences(final CellFencingRequest request, final PendingIntent receiver,
                                       final ICellFenceStatusCallback iCellFenceStatusCallback) {
        TaskImpl taskImpl = new TaskImpl();
        Log.d("NetFencingClientImpl", "addCellFences, pkgname=" + context.getPackageName());
        // Permission is checked before the inputs. A caller without location permission gets a
        // SecurityException even if it also passed null.
        if (!PermissionUtil.hasLocationPermission(context)) {
            taskImpl.setException(new SecurityException("The lack of location permission"));
        } else if (request == null || receiver == null) {
            taskImpl.setException(new IllegalArgumentException("Input is null"));
        } else {
            FencingServiceHolder localhead = serviceHolder;
            // When isServiceReady returns false, the service is not called and the task is
            // returned as is.
            if(localhead.isServiceReady(taskImpl)) {
                // The same taskImpl is passed down, so the service's result or failure reaches the
                // Task the caller already holds.
                localhead.service.addCellFences(request, receiver, iCellFenceStatusCallback, taskImpl);
            }
        }
        return taskImpl;
    }

    /**
     * Uses the same order of checks as addCellFences: permission, then null inputs, then service
     * readiness.
     */
    protected final Task addWifiFences(final WifiFencingRequest request, final PendingIntent receiver,
                                       final IWifiFenceStatusCallback callback) {
        TaskImpl taskImpl = new TaskImpl();
        Log.d("NetFencingClientImpl", "addWifiFences, pkgname=" + context.getPackageName());
        if (!PermissionUtil.hasLocationPermission(context)) {
            taskImpl.setException(new SecurityException("The lack of location permission"));
        } else if (request == null || receiver == null) {
            taskImpl.setException(new IllegalArgumentException("Input is null"));
        } else {
            FencingServiceHolder localhead= serviceHolder;
            if(localhead.isServiceReady(taskImpl)) {
                // The Wi-Fi callback is passed on as given and may be null.
                localhead.service.addWifiFences(request, receiver, callback,taskImpl);
            }
        }
        return taskImpl;
    }


}
