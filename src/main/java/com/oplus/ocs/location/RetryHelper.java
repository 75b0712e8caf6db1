/*
 * Turns each delayed retry message into one call on a Callback. The handler runs on the looper of
 * the thread that built this helper, and dispatch uses msg.what to pick the operation. It then
 * unpacks msg.obj, which is a TaskRetry whose payload is cast to the shape that code expects.
 * Whoever posts the message must pair each what code with the matching payload: a holder, a List,
 * a result callback, or nothing. The holder classes are inner rather than static nested classes,
 * so they can only be created through a RetryHelper instance.
 */
package com.oplus.ocs.location;

import android.app.PendingIntent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.oplus.ocs.base.task.TaskImpl;
import com.oplus.ocs.location.enhance.CellFencingRequest;
import com.oplus.ocs.location.enhance.ICellFenceResultCallback;
import com.oplus.ocs.location.enhance.ICellFenceStatusCallback;
import com.oplus.ocs.location.enhance.IWifiFenceResultCallback;
import com.oplus.ocs.location.enhance.IWifiFenceStatusCallback;
import com.oplus.ocs.location.enhance.WifiFencingRequest;

import java.util.List;

/**
 * Holds the delayed retries that LocationFenceClient posts while its service is unbound or auth
 * has not passed. Each retry message carries a TaskRetry (the original arguments and the task);
 * when it comes due the matching Callback method runs it once.
 */
final class RetryHelper {
    /**
     * The delay before the single retry, in milliseconds; long enough for the bind started by the
     * failed attempt to connect.
     */
    static Long retryDelay = 2000L;

    /**
     * Bound to the looper of the thread that initialised the client, which is why the callers make
     * sure that thread has one.
     */
    final Handler handler;
    /**
     * Receives every dispatched retry; it is set once in the constructor and never changes.
     */
    private final Callback callback;

    RetryHelper(Callback callback) {
        this.callback = callback;
        // The anonymous subclass sends every message delivered on this looper to dispatch, so
        // messages posted through handler with a delay arrive here when they come due.
        this.handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj must be a TaskRetry, or the cast throws ClassCastException on the looper
                // thread.
                dispatch(msg.what, (TaskRetry) msg.obj);
            }
        };
    }

    /**
     * The codes are the ones LocationFenceClient posts.
     */
    private void dispatch(int what, TaskRetry retry) {
        Log.v("LocationMsgRetryUtil", "handle retry " + what);
        // The task goes to the callback so the retried operation settles the same Task the caller
        // already holds.
        TaskImpl task = retry.task;
        switch (what) {
            // Codes 11, 16 and 29 take no arguments, so only the task is passed on and any payload
            // is ignored.
            case 11:
                callback.retryGetGeofenceCapacity(task);
                break;
            case 12: {
                // Codes 12, 18 and 24 carry a holder with the request, the receiving PendingIntent
                // and the status callback, which are unpacked here into three separate arguments.
                GeofenceRetry args = (GeofenceRetry) retry.payload;
                callback.retryAddGeofences(args.request, args.intent, args.callback, task);
                break;
            }
            case 14:
                // Codes 14, 20 and 26 carry the ids to remove as a raw List, and the element type
                // is not checked here.
                callback.retryRemoveGeofencesList((List) retry.payload, task);
                break;
            case 15:
                // Codes 15, 21 and 27 carry the result callback itself as the payload.
                callback.retrySetGeofenceResultCallback((IGeofenceResultCallback) retry.payload, task);
                break;
            case 16:
                callback.retryGetGeofenceIds(task);
                break;
            case 18: {
                WifiFenceRetry args = (WifiFenceRetry) retry.payload;
                callback.retryAddWifiFences(args.request, args.intent, args.callback, task);
                break;
            }
            case 20:
                callback.retryRemoveWifiFencesList((List) retry.payload, task);
                break;
            case 21:
                callback.retrySetWifiFenceResultCallback((IWifiFenceResultCallback) retry.payload, task);
                break;
            case 23: {
                WifiScanRetry args = (WifiScanRetry) retry.payload;
                // Code 23 carries both ints in a WifiScanRetry, passed on in order: interval, then
                // duration.
                callback.retrySetWifiScanInterval(args.interval, args.duration, task);
                break;
            }
            case 24: {
                CellFenceRetry args = (CellFenceRetry) retry.payload;
                callback.retryAddCellFences(args.request, args.intent, args.callback, task);
                break;
            }
            case 26:
                callback.retryRemoveCellFencesList((List) retry.payload, task);
                break;
            case 27:
                callback.retrySetCellFenceResultCallback((ICellFenceResultCallback) retry.payload, task);
                break;
            case 29:
                callback.retryGetIdFenceCapacity(task);
                break;
            default:
                // An unknown code is only logged and no callback runs, so the task in that message
                // is not settled by this helper.
                Log.e("LocationMsgRetryUtil", "unknown retry " + what);
                break;
        }
    }

    /**
     * The operations a retry can run; RetryCallbackAdapter implements them on LocationFenceClient.
     */
    interface Callback {
        void retryAddCellFences(CellFencingRequest request, PendingIntent intent, ICellFenceStatusCallback callback, TaskImpl task);

        void retryAddGeofences(GeofencingRequest request, PendingIntent intent, IGeofenceStatusCallback callback, TaskImpl task);

        void retryAddWifiFences(WifiFencingRequest request, PendingIntent intent, IWifiFenceStatusCallback callback, TaskImpl task);

        void retryGetCellFenceIds(TaskImpl task);

        void retryGetGeofenceCapacity(TaskImpl task);

        void retryGetGeofenceIds(TaskImpl task);

        void retryGetIdFenceCapacity(TaskImpl task);

        void retryGetWifiFenceIds(TaskImpl task);

        void retryRemoveCellFencesByIntent(PendingIntent intent, TaskImpl task);

        void retryRemoveCellFencesList(List list, TaskImpl task);

        void retryRemoveGeofencesByIntent(PendingIntent intent, TaskImpl task);

        void retryRemoveGeofencesList(List list, TaskImpl task);

        void retryRemoveWifiFencesByIntent(PendingIntent intent, TaskImpl task);

        void retryRemoveWifiFencesList(List list, TaskImpl task);

        void retrySetCellFenceResultCallback(ICellFenceResultCallback callback, TaskImpl task);

        void retrySetGeofenceResultCallback(IGeofenceResultCallback callback, TaskImpl task);

        void retrySetWifiFenceResultCallback(IWifiFenceResultCallback callback, TaskImpl task);

        void retrySetWifiScanInterval(int interval, int duration, TaskImpl task);
    }

    /**
     * One queued retry: the operation's arguments (null, a list, a callback or one of the holders
     * below) and the task it settles.
     */
    final class TaskRetry {
        /**
         * Its type depends on the what code of the message it travels in, and dispatch casts it to
         * match.
         */
        final Object payload;
        final TaskImpl task;

        TaskRetry(Object payload, TaskImpl task) {
            this.payload = payload;
            this.task = task;
        }
    }

    /**
     * Holds the arguments of a geofence add retry (code 12) unchanged until dispatch runs it.
     */
    final class GeofenceRetry {
        final GeofencingRequest request;
        final PendingIntent intent;
        final IGeofenceStatusCallback callback;

        GeofenceRetry(GeofencingRequest request, PendingIntent intent, IGeofenceStatusCallback callback) {
            this.request = request;
            this.intent = intent;
            this.callback = callback;
        }
    }

    /**
     * Holds the arguments of a cell fence add retry (code 24) unchanged until dispatch runs it.
     */
    final class CellFenceRetry {
        final CellFencingRequest request;
        final PendingIntent intent;
        final ICellFenceStatusCallback callback;

        CellFenceRetry(CellFencingRequest request, PendingIntent intent, ICellFenceStatusCallback callback) {
            this.request = request;
            this.intent = intent;
            this.callback = callback;
        }
    }

    /**
     * Holds the arguments of a Wi-Fi fence add retry (code 18) unchanged until dispatch runs it.
     */
    final class WifiFenceRetry {
        final WifiFencingRequest request;
        final PendingIntent intent;
        final IWifiFenceStatusCallback callback;

        WifiFenceRetry(WifiFencingRequest request, PendingIntent intent, IWifiFenceStatusCallback callback) {
            this.request = request;
            this.intent = intent;
            this.callback = callback;
        }
    }

    /**
     * Holds the arguments of a Wi-Fi scan interval retry (code 23); both are primitive ints, so
     * there is no null case.
     */
    final class WifiScanRetry {
        final int interval;
        final int duration;

        WifiScanRetry(int interval, int duration) {
            this.interval = interval;
            this.duration = duration;
        }
    }
}
