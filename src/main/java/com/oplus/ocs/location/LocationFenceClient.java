/*
 * Client side of a bound location service that adds, removes and queries geofences, cell fences
 * and Wi-Fi fences for the calling package. initialize stores the context and package name, sets
 * the OS-version gate, starts the bind and builds the RetryHelper around a RetryCallbackAdapter;
 * onServiceConnected later fills locationService. Each public task method calls the service
 * directly when locationService is set and the auth flag holds, then completes the TaskImpl with a
 * result or the RemoteException. Otherwise it posts a delayed message carrying a TaskRetry to
 * retryHelper's handler. The package-private throwing methods make one remote call each, and the
 * retry adapter calls them too.
 */
package com.oplus.ocs.location;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.oplus.ocs.base.common.AuthResult;
import com.oplus.ocs.base.task.TaskImpl;
import com.oplus.ocs.location.enhance.CellFenceResultCallback;
import com.oplus.ocs.location.enhance.CellFenceStatusCallback;
import com.oplus.ocs.location.enhance.CellFencingRequest;
import com.oplus.ocs.location.enhance.ICellFenceResultCallback;
import com.oplus.ocs.location.enhance.ICellFenceStatusCallback;
import com.oplus.ocs.location.enhance.IWifiFenceResultCallback;
import com.oplus.ocs.location.enhance.IWifiFenceStatusCallback;
import com.oplus.ocs.location.enhance.ScpLocCallback;
import com.oplus.ocs.location.enhance.WifiFenceResultCallback;
import com.oplus.ocs.location.enhance.WifiFenceStatusCallback;
import com.oplus.ocs.location.enhance.WifiFencingRequest;
import com.oplus.os.OplusBuild;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LocationFenceClient extends FencingService
{
    private final Map callbackMap = new HashMap();
    /**
     * One connection object is reused for every bind attempt, so the repeated binds started by
     * isLocationServiceAvailable all register the same ServiceConnection.
     */
    private final ServiceConnection serviceConnection = new LocationServiceConnection((byte) 0);
    private Context context = null;
    /**
     * Starts true, so calls go through before any auth result arrives; handleAuthResult overwrites
     * it.
     */
    private boolean authPassed = true;
    /**
     * Set from the context in initialize and passed as the caller identity with every remote call.
     */
    private String packageName = null;
    private RetryHelper.Callback retryCallback = null;
    /**
     * Null until initialize; every retry path dereferences it, so initialize must run before any
     * public call can fall back to a retry.
     */
    private RetryHelper retryHelper = null;
    /**
     * Gate for binding: stays false unless initialize reads an OS version above 25, and while it
     * is false bindLocationService does nothing.
     */
    private boolean osVersionOk = false;
    /**
     * Binder proxy set by onServiceConnected and cleared by onServiceDisconnected; while it is
     * null every public call takes the retry path instead of the direct one.
     */
    OcsLocationRequest locationService;
    /**
     * Read by IodStatusStub when it reports a status change.
     */
    Set iodStatusCallbacks = new HashSet();
    private IodStatusStub iodStatusListener;

    LocationFenceClient()
    {
        locationService = null;
        iodStatusListener = null;
    }

    /**
     * Binds by an explicit action plus a target package, so only that package can satisfy the
     * intent. The proxy does not come back from this call; it arrives later through
     * onServiceConnected.
     */
    private void bindLocationService()
    {
        if (isOsVersionAvailable())
        {
            Log.d("LocationSdk", "bindService!!!");
            // context is null until initialize sets it, so this method must not run earlier.
            Intent intent = new Intent("com.oplus.location.OcsLocationService");
            intent.setPackage("com.oplus.location");
            // A false return means no connection callback will follow for this attempt.
            if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE))
                Log.e("LocationSdk", "bindService return failure");
        }
    }

    private boolean isOsVersionAvailable()
    {
        if (!osVersionOk)
            Log.e("LocationSdk", (new StringBuilder("OSVersionAvailable Check Error: ")).append(osVersionOk).toString());
        return osVersionOk;
    }

    /**
     * Removes by intent: it sends the intent with a null id list, while removeGeofences sends a
     * null intent with the id list, so the service gets one selector per call. It dereferences
     * locationService, so callers check availability first.
     */
    final void removeGeofencesByIntent(PendingIntent pendingIntent)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> removeGeofences: ")).append(pendingIntent).toString());
        locationService.startPendingRequests(pendingIntent, null, packageName);
    }

    /**
     * Wraps the app's status callback in a GeofenceStatusStub so the service can call back across
     * the binder; a null app callback is allowed because the stub checks for it.
     */
    final void addGeofences(GeofencingRequest geofencingRequest, PendingIntent pendingIntent, IGeofenceStatusCallback statusCallback)
        throws RemoteException
    {
        GeofenceStatusStub statusStub = new GeofenceStatusStub(statusCallback);
        Log.d("LocationSdk", (new StringBuilder(" -> addGeofences: ")).append(geofencingRequest).append(", ").append(packageName).toString());
        locationService.addGeofence(geofencingRequest, pendingIntent, packageName, statusStub);
    }

    /**
     * Example: with locationService null, isLocationServiceAvailable starts a bind and returns
     * false, so this posts a message with code 12 to run after RetryHelper.retryDelay
     * milliseconds, and the task stays pending until the retry completes it. A held proxy with the
     * auth flag false takes the same retry path.
     */
    @Override
    protected final void addGeofences(GeofencingRequest geofencingRequest, PendingIntent pendingIntent, IGeofenceStatusCallback statusCallback, TaskImpl task)
    {
        // The availability check runs first, so it may start a bind even when the auth check then
        // fails.
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                addGeofences(geofencingRequest, pendingIntent, statusCallback);
                task.setResult(null);
                return;
            } catch (RemoteException e) {
                Log.e("LocationSdk", "addGeofences Internal RemoteException ");
                task.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "addGeofences failure, retrying...");

        android.os.Message message;

        RetryHelper.TaskRetry taskRetry;

        Long delay;

        RetryHelper.GeofenceRetry geofenceRetry;

        // retryDelay is a static field on RetryHelper, read at each call, so all operations share
        // one delay value.
        delay = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("addGeofences delay ")).append(delay).append("ms").toString());
        // Message.obtain takes a pooled message; what names the operation and obj carries its
        // arguments together with the task.
        message = Message.obtain();
        message.what = 12;

        // Bound to retryHelper as its outer instance. It keeps the request, intent and status
        // callback until the delayed message is handled.
        geofenceRetry = retryHelper.new GeofenceRetry(geofencingRequest, pendingIntent, statusCallback);

        // TaskRetry pairs the argument holder with the task so that whoever handles the message
        // can complete the same task the caller holds.
        taskRetry = retryHelper.new TaskRetry(geofenceRetry, task);
        message.obj = taskRetry;


        // The caller gets nothing back from this path; the outcome reaches it only through the
        // task once the handler runs.
        retryHelper.handler.sendMessageDelayed(message, delay);

        return;
    }

    /**
     * Registers a new Stub on each call, whose onResult logs and forwards the list, status code
     * and request string to resultCallback unchanged. The anonymous class captures resultCallback,
     * so it must stay usable for as long as the service may call back.
     */
    final void setGeofenceResultCallback(IGeofenceResultCallback resultCallback)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> setGeofenceResultCallback: ")).append(resultCallback).toString());
        locationService.registerGeofenceResultCallback(new GeofenceResultCallback.Stub(){
            @Override
            public final void onResult(List list, int statusCode, String requestIntent)
            {
                Log.d("LocationSdk", (new StringBuilder(" <- onGeofencingResult: ")).append(list.toString()).append(",").append(statusCode).append(",").append(requestIntent).toString());
                resultCallback.onResult(list, statusCode, requestIntent);
            }
        }, packageName);
    }

    @Override
    protected final void setGeofenceResultCallback(IGeofenceResultCallback resultCallback, TaskImpl task)
    {
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                setGeofenceResultCallback(resultCallback);
                task.setResult(null);
                return;
            } catch (RemoteException e) {
                Log.e("LocationSdk", "setGeofenceResultCallback Internal RemoteException ");
                task.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "setGeofenceResultCallback failure, retrying...");

        android.os.Message message;

        RetryHelper.TaskRetry taskRetry;

        Long delay;

        delay = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("setGeofenceResultCallback delay ")).append(delay).append("ms").toString());
        message = Message.obtain();
        message.what = 15;

        // With a single argument, obj carries the callback itself rather than a holder class.
        taskRetry = retryHelper.new TaskRetry(resultCallback, task);
        message.obj = taskRetry;
        retryHelper.handler.sendMessageDelayed(message, delay);
        return;
    }

    final void addCellFences(CellFencingRequest cellFencingRequest, PendingIntent pendingIntent, ICellFenceStatusCallback statusCallback)
        throws RemoteException
    {
        // Same wrapping as for geofences: the stub turns the service's status string into an
        // onExpiredCellFence call.
        CellFenceStatusStub statusStub = new CellFenceStatusStub(statusCallback);
        Log.d("LocationSdk", (new StringBuilder(" -> addCellFences: ")).append(cellFencingRequest).append(", ").append(packageName).toString());
        locationService.addCellFence(cellFencingRequest, pendingIntent, packageName, statusStub);
    }

    @Override
    public final void addCellFences(CellFencingRequest cellFencingRequest, PendingIntent pendingIntent, ICellFenceStatusCallback statusCallback, TaskImpl task)
    {
        // Same flow as addGeofences, with message code 24 and a CellFenceRetry holding the three
        // arguments.
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                addCellFences(cellFencingRequest, pendingIntent, statusCallback);
                task.setResult(null);
                return;
            } catch (RemoteException e) {
                e.printStackTrace();
                task.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "addCellFences failure, retrying...");

        android.os.Message message;

        RetryHelper.TaskRetry taskRetry;

        Long delay;

        RetryHelper.CellFenceRetry cellFenceRetry;

        delay = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("addCellFences delay ")).append(delay).append("ms").toString());
        message = Message.obtain();
        message.what = 24;

        cellFenceRetry = retryHelper.new CellFenceRetry(cellFencingRequest, pendingIntent, statusCallback);

        taskRetry = retryHelper.new TaskRetry(cellFenceRetry, task);
        message.obj = taskRetry;
        retryHelper.handler.sendMessageDelayed(message, delay);

        return;
    }

    final void setCellFenceResultCallback(ICellFenceResultCallback resultCallback)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> setCellFenceResultCallback: ")).append(resultCallback).toString());
        // As for geofences, a fresh Stub is registered each time and forwards results unchanged to
        // resultCallback.
        locationService.registerCellFenceResultCallback(new CellFenceResultCallback.Stub(){
            @Override
            public final void onResult(List list, int statusCode, String requestId)
            {
                Log.d("LocationSdk", (new StringBuilder(" <- onCellFencingResult: ")).append(list.toString()).append(",").append(statusCode).append(",").append(requestId).toString());
                resultCallback.onResult(list, statusCode, requestId);
            }
        }, packageName);
    }

    @Override
    public final void setCellFenceResultCallback(ICellFenceResultCallback resultCallback, TaskImpl task)
    {
        // Retries use message code 27 and carry the bare callback as the argument.
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                setCellFenceResultCallback(resultCallback);
                task.setResult(null);
                return;
            } catch (RemoteException e) {
                Log.e("LocationSdk", "setCellFenceResultCallback Internal RemoteException ");
                task.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "setCellFenceResultCallback failure, retrying...");

        android.os.Message message;

        RetryHelper.TaskRetry taskRetry;

        Long delay;

        delay = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("setCellFenceResultCallback delay ")).append(delay).append("ms").toString());
        message = Message.obtain();
        message.what = 27;

        taskRetry = retryHelper.new TaskRetry(resultCallback, task);
        message.obj = taskRetry;
        retryHelper.handler.sendMessageDelayed(message, delay);
        return;
    }

    final void setWifiFenceResultCallback(IWifiFenceResultCallback resultCallback)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> setWifiFenceResultCallback: ")).append(resultCallback).toString());
        // A fresh stub is registered per call; results pass through it to resultCallback.
        locationService.registerWifiFenceResultCallback(new WifiFenceResultCallback.Stub(){
            @Override
            public final void onResult(List list, int statusCode, String requestId)
            {
                Log.d("LocationSdk", (new StringBuilder(" <- onWifiFencingResult: ")).append(list.toString()).append(",").append(statusCode).append(",").append(requestId).toString());
                resultCallback.onResult(list, statusCode, requestId);
            }
        }, packageName);
    }

    @Override
    public final void setWifiFenceResultCallback(IWifiFenceResultCallback resultCallback, TaskImpl task)
    {
        // Retries use message code 21 and carry the bare callback as the argument.
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                setWifiFenceResultCallback(resultCallback);
                task.setResult(null);
                return;
            } catch (RemoteException e) {
                e.printStackTrace();
                task.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "setWifiFenceResultCallback failure, retrying...");

        android.os.Message message;

        RetryHelper.TaskRetry taskRetry;

        Long delay;

        delay = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("setWifiFenceResultCallback delay ")).append(delay).append("ms").toString());
        message = Message.obtain();
        message.what = 21;

        taskRetry = retryHelper.new TaskRetry(resultCallback, task);
        message.obj = taskRetry;
        retryHelper.handler.sendMessageDelayed(message, delay);

        return;
    }

    final void addWifiFences(WifiFencingRequest wifiFencingRequest, PendingIntent pendingIntent, IWifiFenceStatusCallback statusCallback)
        throws RemoteException
    {
        // The stub maps the service's status string onto onExpiredWifiFence for the app callback.
        WifiFenceStatusStub statusStub = new WifiFenceStatusStub(statusCallback);
        Log.d("LocationSdk", (new StringBuilder(" -> addWifiFences: ")).append(wifiFencingRequest).append(", ").append(packageName).toString());
        locationService.addWifiFence(wifiFencingRequest, pendingIntent, packageName, statusStub);
    }

    @Override
    public final void addWifiFences(WifiFencingRequest wifiFencingRequest, PendingIntent pendingIntent, IWifiFenceStatusCallback statusCallback, TaskImpl task)
    {
        // Same flow as addGeofences, with message code 18 and a WifiFenceRetry holding the
        // request, intent and callback.
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                addWifiFences(wifiFencingRequest, pendingIntent, statusCallback);
                task.setResult(null);
                return;
            } catch (RemoteException e) {
                Log.e("LocationSdk", "addWifiFences Internal RemoteException ");
                task.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "addWifiFences failure, retrying...");

        android.os.Message message;

        RetryHelper.TaskRetry taskRetry;

        Long delay;

        RetryHelper.WifiFenceRetry wifiFenceRetry;

        delay = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("addWifiFences delay ")).append(delay).append("ms").toString());
        message = Message.obtain();
        message.what = 18;

        wifiFenceRetry = retryHelper.new WifiFenceRetry(wifiFencingRequest, pendingIntent, statusCallback);

        taskRetry = retryHelper.new TaskRetry(wifiFenceRetry, task);
        message.obj = taskRetry;
        retryHelper.handler.sendMessageDelayed(message, delay);

        return;
    }

    /**
     * Calls the same remote method as removeGeofencesByIntent with the two selector arguments
     * swapped.
     */
    final void removeGeofences(List fenceIds)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> removeGeofences: ")).append(fenceIds).toString());
        locationService.startPendingRequests(null, fenceIds, packageName);
    }

    @Override
    protected final void removeGeofences(List fenceIds, TaskImpl task)
    {
        // On retry the id list itself becomes the argument, with message code 14.
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                removeGeofences(fenceIds);
                task.setResult(null);
                return;
            } catch (RemoteException e) {
                Log.e("LocationSdk", "removeGeofences Internal RemoteException ");
                task.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "removeGeofences failure, retrying...");

        android.os.Message message;

        RetryHelper.TaskRetry taskRetry;

        Long delay;

        delay = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("removeGeofences delay ")).append(delay).append("ms").toString());
        message = Message.obtain();
        message.what = 14;

        taskRetry = retryHelper.new TaskRetry(fenceIds, task);
        message.obj = taskRetry;
        retryHelper.handler.sendMessageDelayed(message, delay);

        return;
    }

    /**
     * Has a side effect: each false result also starts a new bind, subject to the OS-version gate,
     * so repeated calls while disconnected repeat the bind request. It returns true whenever a
     * proxy is held, without asking the remote process anything.
     */
    final boolean isLocationServiceAvailable()
    {
        if (locationService == null)
        {
            Log.e("LocationSdk", "LocationService not Available");
            bindLocationService();
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Passes interval and duration to the service as given; no range check is made here.
     */
    final void setWifiScanInterval(int interval, int duration)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> setWifiScanInterval: interval: ")).append(interval).append(", duration: ").append(duration).toString());
        locationService.setIntValues(interval, duration, packageName);
    }

    @Override
    public final void setWifiScanInterval(int interval, int duration, TaskImpl task)
    {
        // On retry both ints go into a WifiScanRetry, with message code 23.
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                setWifiScanInterval(interval,duration);
                task.setResult(null);
                return;
            } catch (RemoteException e) {
                e.printStackTrace();
                task.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "setWifiScanInterval failure, retrying...");

        android.os.Message message;

        RetryHelper.TaskRetry taskRetry;

        Long delay;

        RetryHelper.WifiScanRetry wifiScanRetry;

        delay = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("setWifiScanInterval delay ")).append(delay).append("ms").toString());
        message = Message.obtain();
        message.what = 23;

        wifiScanRetry = retryHelper.new WifiScanRetry(interval, duration);

        taskRetry = retryHelper.new TaskRetry(wifiScanRetry, task);
        message.obj = taskRetry;
        retryHelper.handler.sendMessageDelayed(message, delay);

        return;
    }

    /**
     * Wi-Fi removal uses stopPendingRequests, with the intent as the selector and a null id list.
     */
    final void removeWifiFences(PendingIntent pendingIntent)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> removeWifiFences: ")).append(pendingIntent).toString());
        locationService.stopPendingRequests(pendingIntent, null, packageName);
    }

    /**
     * Cell removal uses pausePendingRequests, with the id list as the selector and a null intent.
     */
    final void removeCellFences(List fenceIds)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> removeCellFences: ")).append(fenceIds).toString());
        locationService.pausePendingRequests(null, fenceIds, packageName);
    }

    @Override
    public final void removeWifiFences(List fenceIds, TaskImpl task)
    {
        // The list overload goes through removeWifiFencesList, not the intent-based
        // removeWifiFences; the retry carries the list with message code 20.
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                removeWifiFencesList(fenceIds);
                task.setResult(null);
                return;
            } catch (RemoteException e) {
                e.printStackTrace();
                task.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "removeWifiFences failure, retrying...");

        android.os.Message message;

        RetryHelper.TaskRetry taskRetry;

        Long delay;

        delay = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("removeWifiFences delay ")).append(delay).append("ms").toString());
        message = Message.obtain();
        message.what = 20;

        taskRetry = retryHelper.new TaskRetry(fenceIds, task);
        message.obj = taskRetry;
        retryHelper.handler.sendMessageDelayed(message, delay);

        return;
    }

    /**
     * Logs an error on every call while the flag is false.
     */
    final boolean isAuthPassed()
    {
        if (!authPassed)
            Log.e("LocationSdk", (new StringBuilder("Auth Check Error: ")).append(authPassed).toString());
        return authPassed;
    }

    /**
     * Three outcomes: an empty string when no proxy is held (a bind is started as a side effect),
     * the fixed prefix joined with the service's queryString reply, or null when the remote call
     * throws. The auth flag is passed to the service as an argument and is not checked here, so
     * the query runs even when auth failed.
     */
    final String getSdkVersion()
    {
        if (!isLocationServiceAvailable())
            return "";
        try
        {
            return (new StringBuilder()).append("1.0.6:").append(locationService.queryString(isAuthPassed(), packageName)).toString();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns whatever the service's getErrorCode answers for this package, without conversion.
     */
    final int getIdFenceCapacity()
        throws RemoteException
    {
        Log.d("LocationSdk", " -> getIdFenceCapacity");
        return locationService.getErrorCode(packageName);
    }

    /**
     * task may be null for a synchronous caller. In that case the list is returned directly.
     * When the service is unavailable, nothing is posted and an empty list comes back. With a
     * task, a retried result arrives only through the task; the returned list is then empty.
     */
    @Override
    public final List getFenceIds(TaskImpl task)
    {
        List ids = new ArrayList();
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                ids = getGeofenceIds();
                if ((task != null)) {
                    task.setResult(ids);
                    return ids;
                }
                return ids;
            } catch (RemoteException e) {
                // ids still holds the empty list here, because the assignment never completed.
                e.printStackTrace();
                if ((task != null)){
                    task.setException(e);
                    return ids;
                }
            }
            return ids;
        }
        // Without a task a retried result would have nowhere to go, so nothing is posted.
        if ((task != null)){
            Log.d("LocationSdk", "getGeofenceIds failure, retrying...");

            android.os.Message message;

            RetryHelper.TaskRetry taskRetry;

            Long delay;

            delay = RetryHelper.retryDelay;
            Log.v("LocationMsgRetryUtil", (new StringBuilder("getGeofenceIds delay ")).append(delay).append("ms").toString());
            message = Message.obtain();
            message.what = 16;

            // The argument slot is null because the lookup needs only packageName, which the
            // client already holds.
            taskRetry = retryHelper.new TaskRetry(null, task);
            message.obj = taskRetry;
            retryHelper.handler.sendMessageDelayed(message, delay);
        }
        return ids;
    }

    final void removeCellFencesByIntent(PendingIntent pendingIntent)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> removeCellFences: ")).append(pendingIntent).toString());
        // Same remote method as removeCellFences with the selectors swapped: intent given, id list
        // null.
        locationService.pausePendingRequests(pendingIntent, null, packageName);
    }

    /**
     * Returns 0 whenever the call is retried or the remote call throws. The real value is
     * delivered only through task.
     */
    @Override
    public final int getIdFenceCapacity(TaskImpl task)
    {
        int capacity = 0;
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                capacity = getIdFenceCapacity();
                task.setResult(capacity);
                return capacity;
            } catch (RemoteException e) {
                Log.e("LocationSdk", "getIdFenceCapacity Internal RemoteException ");
                task.setException(e);
            }
            return capacity;
        }
        Log.d("LocationSdk", "getIdFenceCapacity failure, retrying...");

        android.os.Message message;

        RetryHelper.TaskRetry taskRetry;

        Long delay;

        delay = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("getIdFenceCapacity delay ")).append(delay).append("ms").toString());
        message = Message.obtain();
        message.what = 29;

        taskRetry = retryHelper.new TaskRetry(null, task);
        message.obj = taskRetry;
        retryHelper.handler.sendMessageDelayed(message, delay);

        return 0;
    }

    final void removeWifiFencesList(List fenceIds)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> removeWifiFences: ")).append(fenceIds).toString());
        // Same remote method as removeWifiFences(PendingIntent) with the selectors swapped: intent
        // null, id list given.
        locationService.stopPendingRequests(null, fenceIds, packageName);
    }

    @Override
    public final void removeCellFences(List fenceIds, TaskImpl task)
    {
        // On retry the id list is the argument, with message code 26.
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                removeCellFences(fenceIds);
                task.setResult(null);
                return;
            } catch (RemoteException e) {
                Log.e("LocationSdk", "removeCellFences Internal RemoteException ");
                task.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "removeCellFences failure, retrying...");

        android.os.Message message;

        RetryHelper.TaskRetry taskRetry;

        Long delay;

        delay = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("removeCellFences delay ")).append(delay).append("ms").toString());
        message = Message.obtain();
        message.what = 26;

        taskRetry = retryHelper.new TaskRetry(fenceIds, task);
        message.obj = taskRetry;
        retryHelper.handler.sendMessageDelayed(message, delay);

        return;
    }

    /**
     * Reports getGeofenceCapacity, which is the service's getStatusCode for the package. Returns
     * that value on the direct path and 0 when retrying or when the call throws. Unlike
     * getFenceIds, task is used without a null check, so it must be non-null.
     */
    @Override
    public final int getFenceCount(TaskImpl task)
    {
        int capacity = 0;
        if (isLocationServiceAvailable() && isAuthPassed())
            try
            {
                capacity = getGeofenceCapacity();
                task.setResult(capacity);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
                task.setException(e);
            }
        else
        {
            Log.d("LocationSdk", "getGeofenceCapacity failure, retrying...");

            android.os.Message message;

            RetryHelper.TaskRetry taskRetry;

            Long delay;

            delay = RetryHelper.retryDelay;
            Log.v("LocationMsgRetryUtil", (new StringBuilder("getGeofenceCapacity delay ")).append(delay).append("ms").toString());
            message = Message.obtain();
            message.what = 11;

            taskRetry = retryHelper.new TaskRetry(null, task);
            message.obj = taskRetry;
            retryHelper.handler.sendMessageDelayed(message, delay);
        }
        return capacity;
    }

    /**
     * Copies the service's list into a new ArrayList, so the caller receives a list separate from
     * the one the proxy returned.
     */
    final ArrayList getGeofenceIds()
        throws RemoteException
    {
        ArrayList ids = new ArrayList();
        Log.d("LocationSdk", " -> getGeofenceIds");
        ids.addAll(locationService.getProviderNames(packageName));
        return ids;
    }

    final int getGeofenceCapacity()
        throws RemoteException
    {
        Log.d("LocationSdk", " -> getGeofenceCapacity");
        return locationService.getStatusCode(packageName);
    }

    /**
     * Reads the service's getFenceIds for the package; within these files only the retry adapter
     * calls it.
     */
    final ArrayList getWifiFenceIds()
        throws RemoteException
    {
        ArrayList ids = new ArrayList();
        Log.d("LocationSdk", " -> getWifiFenceIds");
        ids.addAll(locationService.getFenceIds(packageName));
        return ids;
    }

    /**
     * Reads the service's getActiveRequests for the package; within these files only the retry
     * adapter calls it.
     */
    final ArrayList getCellFenceIds()
        throws RemoteException
    {
        ArrayList ids = new ArrayList();
        Log.d("LocationSdk", " -> getCellFenceIds");
        ids.addAll(locationService.getActiveRequests(packageName));
        return ids;
    }

    /**
     * Order matters: osVersionOk must be decided before bindLocationService, which checks it, and
     * the retry helper is built last. Resetting osVersionOk to false first means a version lookup
     * that throws leaves the gate closed.
     */
    @Override
    protected final void initialize(Context appContext)
    {
        Log.d("LocationSdk", "initialize");
        context = appContext;
        packageName = appContext.getPackageName();
        osVersionOk = false;
        try
        {
            int osVersion = OplusBuild.getOplusOSVERSION();
            // Example: a reported version of 26 opens the gate, while 25 keeps it closed and
            // blocks every bind.
            if (osVersion > 25)
                osVersionOk = true;
            Log.d("LocationSdk", (new StringBuilder("checkOSVersionAvailable, Version= ")).append(osVersion).toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        bindLocationService();
        Log.d("LocationSdk", (new StringBuilder("packagename=")).append(packageName).toString());
        retryCallback = new RetryCallbackAdapter(this);
        retryHelper = new RetryHelper(retryCallback);
    }

    /**
     * Only error code 1001 sets the flag; any other code clears it, and after that the public
     * methods skip the direct call and take the retry path.
     */
    @Override
    protected final void handleAuthResult(AuthResult authresult)
    {
        boolean flag;
        if (authresult.getErrrorCode() == 1001)
            flag = true;
        else
            flag = false;
        authPassed = flag;
        Log.d("LocationSdk", (new StringBuilder("mAuthCheckFlag=")).append(authPassed).toString());
        if (!authPassed)
            Log.e("LocationSdk", (new StringBuilder("Auth Check Error with code -> ")).append(authresult.getErrrorCode()).toString());
    }

    final class CellFenceLocationStub extends ScpLocCallback.Stub {
        @Override
        public final void onLocationChanged(Location location) {
        }
    }

    /**
     * Adapts the service's generic onStatus(String) to the app's onExpiredCellFence, passing the
     * string through unchanged; a null app callback turns the event into a no-op.
     */
    final class CellFenceStatusStub extends CellFenceStatusCallback.Stub {
        private final ICellFenceStatusCallback callback;

        CellFenceStatusStub(ICellFenceStatusCallback statusCallback) {
            callback = statusCallback;
        }

        @Override
        public final void onStatus(String status) {
            if(callback != null) {
                callback.onExpiredCellFence(status);
            }
        }
    }


    /**
     * Forwards the expired request id to the app callback when one was given; otherwise it drops
     * the event.
     */
    final class GeofenceStatusStub extends GeofenceStatusCallback.Stub {
        private final IGeofenceStatusCallback callback;

        GeofenceStatusStub(IGeofenceStatusCallback statusCallback) {
            callback = statusCallback;
        }

        @Override
        public final void onExpiredGeofence(String requestId) {
            if (callback != null) {
                callback.onExpiredGeofence(requestId);
            }
            return;
        }
    }

    /**
     * Adapts onStatus to onExpiredWifiFence, with the same null handling as the cell variant.
     */
    final class WifiFenceStatusStub extends WifiFenceStatusCallback.Stub {
        private final IWifiFenceStatusCallback callback;

        WifiFenceStatusStub(IWifiFenceStatusCallback statusCallback) {
            callback = statusCallback;
        }

        @Override
        public final void onStatus(String status) {
            if (callback != null) {
                callback.onExpiredWifiFence(status);
            }
            return;
        }
    }

    final class IodStatusStub extends LocationListener2.Stub {

        @Override
        public final void onStatusChanged(int status) {
            Log.d("LocationSdk", (new StringBuilder()).append("onStatusChanged change to ").append(status).append(" ,now mIodStatusCallbacks size ").append(iodStatusCallbacks.size()).toString());
            Iterator iterator = iodStatusCallbacks.iterator();
            if (iterator.hasNext()) {
                // registered entries have no callback type left to dispatch to
                iterator.next();
                throw null;
            }
        }
    }

    final class LocationServiceConnection implements ServiceConnection {

        private LocationServiceConnection() {
        }

        LocationServiceConnection(byte unused) {
            this();
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("LocationSdk", "location service connected");
            // asInterface turns the raw binder into the proxy; once it is assigned, the next
            // availability check passes and direct calls resume.
            locationService = com.oplus.ocs.location.OcsLocationRequest.Stub.asInterface(service);
            // getSdkVersion makes a remote call at once, so this log line shows whether the fresh
            // proxy answers.
            Log.d("LocationSdk", (new StringBuilder()).append("version ").append(getSdkVersion()).toString());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Log.d("LocationSdk", "location service disconnected");
            // Clearing the proxy makes the next availability check start a new bind.
            locationService = null;
        }
    }

    /**
     * Receives location events and only logs them; this class forwards no location data anywhere.
     * Most handlers log only while the auth flag is set.
     */
    final class LocationUpdateListener extends LocationCallback.Stub {

        @Override
        public final void onLocationChanged(final Location location) {
            if (isAuthPassed()){
                Log.d("LocationSdk", " <- onLocationChanged");
            }
        }

        @Override
        public final void onLocationAvailability(final LocationAvailability availability) {
            // The arrival line is logged whatever the auth flag says; only the detail line is
            // gated.
            Log.d("LocationSdk", " <- onLocationAvailability ");
            if (isAuthPassed()){
                Log.d("LocationSdk", (new StringBuilder()).append(" onLocationAvailability: ").append(availability.toString()).toString());
            }
        }

        @Override
        public final void onLocationResult(final LocationResult locationResult) {
            if (isAuthPassed()){
                Log.d("LocationSdk", (new StringBuilder()).append(" <- onLocationResult: ").append(locationResult.toString()).toString());
            }
        }

        @Override
        public final void onLocationListChanged(final List locations) {
            if (isAuthPassed()){
                Log.d("LocationSdk", " <- onLocationChanged");
            }
        }
    }

}
