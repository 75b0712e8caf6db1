package com.oplus.ocs.location;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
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

/**
 * Forwards geofence, Wi-Fi fence and cell fence calls to a bound location service over Binder.
 * Each task-based operation has the same shape. If the service is bound and auth has passed, the
 * call runs now and settles the task. Otherwise one delayed retry message is posted, carrying the
 * original arguments and the task.
 */
final class LocationFenceClient extends FencingService
{
    private final Map callbackMap = new HashMap();
    private final ServiceConnection serviceConnection = new LocationServiceConnection((byte) 0);
    private Context context = null;
    /**
     * Starts true, so calls made before handleAuthResult arrives are not held back. After a result
     * arrives, only code 1001 keeps it true.
     */
    private boolean authPassed = true;
    private String packageName = null;
    private RetryHelper.Callback retryCallback = null;
    private RetryHelper retryHelper = null;
    /**
     * Stays false until initialize reads an OS version above 25. While it is false,
     * bindLocationService never binds.
     */
    private boolean osVersionOk = false;
    /**
     * Written only by LocationServiceConnection. Null means unbound, and every availability check
     * reads this field.
     */
    OcsLocationRequest locationService;
    Set iodStatusCallbacks = new HashSet();
    private IodStatusStub iodStatusListener;

    /**
     * Nothing here is usable until initialize supplies the context and builds the retry helper.
     */
    LocationFenceClient()
    {
        locationService = null;
        iodStatusListener = null;
    }

    /**
     * Binding is asynchronous. locationService stays null until onServiceConnected runs, and calls
     * made in the meantime take the retry path.
     */
    private void bindLocationService()
    {
        if (isOsVersionAvailable())
        {
            Log.d("LocationSdk", "bindService!!!");
            Intent intent = new Intent("com.oplus.location.OcsLocationService");
            intent.setPackage("com.oplus.location");
            // Flag 1 is Context.BIND_AUTO_CREATE. A false return means no connection callback will
            // follow for this attempt.
            if (!context.bindService(intent, serviceConnection, 1))
                Log.e("LocationSdk", "bindService return failure");
        }
    }

    /**
     * Logs on every failed check, so each call made while the version is unsupported adds an error
     * line.
     */
    private boolean isOsVersionAvailable()
    {
        if (!osVersionOk)
            Log.e("LocationSdk", (new StringBuilder("OSVersionAvailable Check Error: ")).append(osVersionOk).toString());
        return osVersionOk;
    }

    /**
     * Removes by intent: the intent is passed and the id list is null. removeGeofences(List) uses
     * the same remote method with the argument layout swapped.
     */
    final void removeGeofencesByIntent(PendingIntent pendingIntent)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> removeGeofences: ")).append(pendingIntent).toString());
        locationService.startPendingRequests(pendingIntent, null, packageName);
    }

    final void addGeofences(GeofencingRequest geofencingrequest, PendingIntent pendingintent, IGeofenceStatusCallback igeofencestatuscallback)
        throws RemoteException
    {
        // Wrapped so expiry events reach the caller's callback. A null callback is accepted, and
        // those events are then dropped.
        GeofenceStatusStub geofencestatusstub = new GeofenceStatusStub(igeofencestatuscallback);
        Log.d("LocationSdk", (new StringBuilder(" -> addGeofences: ")).append(geofencingrequest).append(", ").append(packageName).toString());
        locationService.addGeofence(geofencingrequest, pendingintent, packageName, geofencestatusstub);
    }

    @Override
    protected final void addGeofences(GeofencingRequest geofencingrequest, PendingIntent pendingintent, IGeofenceStatusCallback igeofencestatuscallback, TaskImpl taskimpl)
    {
        // Both checks run before locationService is touched. isLocationServiceAvailable also
        // starts a bind when the service is unbound.
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                addGeofences(geofencingrequest, pendingintent, igeofencestatuscallback);
                // A null result means only that the remote call returned without a
                // RemoteException.
                taskimpl.setResult(null);
                return;
            } catch (RemoteException e) {
                Log.e("LocationSdk", "addGeofences Internal RemoteException ");
                taskimpl.setException(e);
            }
            return;
        }
        // Reached when the service is unbound or auth has not passed. The call is posted once,
        // RetryHelper.retryDelay milliseconds later, and the task stays pending until that retry
        // runs.
        Log.d("LocationSdk", "addGeofences failure, retrying...");
        RetryHelper retryhelper = retryHelper;

        android.os.Message message;

        RetryHelper.TaskRetry taskretry;

        Long long1;

        RetryHelper.GeofenceRetry georetry;

        long1 = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("addGeofences delay ")).append(long1).append("ms").toString());
        message = Message.obtain();
        // what 12 tags an addGeofences retry. Every operation in this class uses its own code (11,
        // 12, 14, 15, 16, 18, 20, 21, 23, 24, 26, 27, 29), so a new operation needs a code not
        // already taken.
        message.what = 12;

        // Bound to retryhelper as its outer instance. It keeps the request, intent and status
        // callback until the delayed message is handled.
        georetry = retryhelper. new GeofenceRetry(geofencingrequest, pendingintent, igeofencestatuscallback);

        taskretry = retryhelper. new TaskRetry(georetry, taskimpl);
        message.obj = taskretry;


        Handler handler;

        handler = retryhelper.handler;

        handler.sendMessageDelayed(message, long1.longValue());

        return;
    }

    final void setGeofenceResultCallback(IGeofenceResultCallback igeofenceresultcallback)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> setGeofenceResultCallback: ")).append(igeofenceresultcallback).toString());
        // Each call registers a new forwarding stub. The service holds the stub, and the caller's
        // callback is reached only through it.
        locationService.registerGeofenceResultCallback(new GeofenceResultCallback.Stub(){
            @Override
            public final void onResult(List list, int statusCode, String requestIntent)
            {
                Log.d("LocationSdk", (new StringBuilder(" <- onGeofencingResult: ")).append(list.toString()).append(",").append(statusCode).append(",").append(requestIntent).toString());
                igeofenceresultcallback.onResult(list, statusCode, requestIntent);
            }
        }, packageName);
    }

    @Override
    protected final void setGeofenceResultCallback(IGeofenceResultCallback igeofenceresultcallback, TaskImpl taskimpl)
    {
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                setGeofenceResultCallback(igeofenceresultcallback);
                taskimpl.setResult(null);
                return;
            } catch (RemoteException e) {
                Log.e("LocationSdk", "setGeofenceResultCallback Internal RemoteException ");
                taskimpl.setException(e);
            }
            return;
        }
        // Same retry shape as addGeofences, but only the callback is carried; there is no request
        // object.
        Log.d("LocationSdk", "setGeofenceResultCallback failure, retrying...");
        RetryHelper retryhelper = retryHelper;

        android.os.Message message;

        RetryHelper.TaskRetry taskretry;

        Long long1;

        long1 = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("setGeofenceResultCallback delay ")).append(long1).append("ms").toString());
        message = Message.obtain();
        // what 15 tags a setGeofenceResultCallback retry.
        message.what = 15;

        taskretry = retryhelper. new TaskRetry(igeofenceresultcallback, taskimpl);
        message.obj = taskretry;
        Handler handler;

        handler = retryhelper.handler;

        handler.sendMessageDelayed(message, long1.longValue());
        return;
    }

    final void addCellFences(CellFencingRequest cellfencingrequest, PendingIntent pendingIntent, ICellFenceStatusCallback icellfencestatuscallback)
        throws RemoteException
    {
        // The status callback may be null; CellFenceStatusStub then drops expiry events.
        CellFenceStatusStub cellfencestatusstub = new CellFenceStatusStub(icellfencestatuscallback);
        Log.d("LocationSdk", (new StringBuilder(" -> addCellFences: ")).append(cellfencingrequest).append(", ").append(packageName).toString());
        locationService.addCellFence(cellfencingrequest, pendingIntent, packageName, cellfencestatusstub);
    }

    @Override
    public final void addCellFences(CellFencingRequest cellfencingrequest, PendingIntent pendingintent, ICellFenceStatusCallback icellfencestatuscallback, TaskImpl taskimpl)
    {
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                addCellFences(cellfencingrequest, pendingintent, icellfencestatuscallback);
                taskimpl.setResult(null);
                return;
            } catch (RemoteException e) {
                e.printStackTrace();
                taskimpl.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "addCellFences failure, retrying...");
        RetryHelper retryhelper = retryHelper;

        android.os.Message message;

        RetryHelper.TaskRetry taskretry;

        Long long1;

        RetryHelper.CellFenceRetry cellfenceretry;

        long1 = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("addCellFences delay ")).append(long1).append("ms").toString());
        message = Message.obtain();
        // what 24 tags an addCellFences retry.
        message.what = 24;

        cellfenceretry = retryhelper. new CellFenceRetry(cellfencingrequest, pendingintent, icellfencestatuscallback);

        taskretry = retryhelper. new TaskRetry(cellfenceretry, taskimpl);
        message.obj = taskretry;
        Handler handler;

        handler = retryhelper.handler;

        handler.sendMessageDelayed(message, long1.longValue());

        return;
    }

    final void setCellFenceResultCallback(ICellFenceResultCallback icellfenceresultcallback)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> setCellFenceResultCallback: ")).append(icellfenceresultcallback).toString());
        // As with geofences, a fresh stub is registered per call and forwards every result to the
        // caller's callback.
        locationService.registerCellFenceResultCallback(new CellFenceResultCallback.Stub(){
            @Override
            public final void onResult(List list, int statusCode, String requestId)
            {
                Log.d("LocationSdk", (new StringBuilder(" <- onCellFencingResult: ")).append(list.toString()).append(",").append(statusCode).append(",").append(requestId).toString());
                icellfenceresultcallback.onResult(list, statusCode, requestId);
            }
        }, packageName);
    }

    @Override
    public final void setCellFenceResultCallback(ICellFenceResultCallback icellfenceresultcallback, TaskImpl taskimpl)
    {
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                setCellFenceResultCallback(icellfenceresultcallback);
                taskimpl.setResult(null);
                return;
            } catch (RemoteException e) {
                Log.e("LocationSdk", "setCellFenceResultCallback Internal RemoteException ");
                taskimpl.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "setCellFenceResultCallback failure, retrying...");
        RetryHelper retryhelper = retryHelper;

        android.os.Message message;

        RetryHelper.TaskRetry taskretry;

        Long long1;

        long1 = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("setCellFenceResultCallback delay ")).append(long1).append("ms").toString());
        message = Message.obtain();
        // what 27 tags a setCellFenceResultCallback retry.
        message.what = 27;

        taskretry = retryhelper. new TaskRetry(icellfenceresultcallback, taskimpl);
        message.obj = taskretry;
        Handler handler;

        handler = retryhelper.handler;

        handler.sendMessageDelayed(message, long1.longValue());
        return;
    }

    final void setWifiFenceResultCallback(IWifiFenceResultCallback iwififenceresultcallback)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> setWifiFenceResultCallback: ")).append(iwififenceresultcallback).toString());
        // A fresh stub is registered per call; results pass through it to
        // iwififenceresultcallback.
        locationService.registerWifiFenceResultCallback(new WifiFenceResultCallback.Stub(){
            @Override
            public final void onResult(List list, int statusCode, String requestId)
            {
                Log.d("LocationSdk", (new StringBuilder(" <- onWifiFencingResult: ")).append(list.toString()).append(",").append(statusCode).append(",").append(requestId).toString());
                iwififenceresultcallback.onResult(list, statusCode, requestId);
            }
        }, packageName);
    }

    @Override
    public final void setWifiFenceResultCallback(IWifiFenceResultCallback iwififenceresultcallback, TaskImpl taskimpl)
    {
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                setWifiFenceResultCallback(iwififenceresultcallback);
                taskimpl.setResult(null);
                return;
            } catch (RemoteException e) {
                e.printStackTrace();
                taskimpl.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "setWifiFenceResultCallback failure, retrying...");
        RetryHelper retryhelper = retryHelper;

        android.os.Message message;

        RetryHelper.TaskRetry taskretry;

        Long long1;

        long1 = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("setWifiFenceResultCallback delay ")).append(long1).append("ms").toString());
        message = Message.obtain();
        // what 21 tags a setWifiFenceResultCallback retry.
        message.what = 21;

        taskretry = retryhelper. new TaskRetry(iwififenceresultcallback, taskimpl);
        message.obj = taskretry;
        Handler handler;

        handler = retryhelper.handler;

        handler.sendMessageDelayed(message, long1.longValue());

        return;
    }

    final void addWifiFences(WifiFencingRequest wififencingrequest, PendingIntent pendingIntent, IWifiFenceStatusCallback iwififencestatuscallback)
        throws RemoteException
    {
        WifiFenceStatusStub wififencestatusstub = new WifiFenceStatusStub(iwififencestatuscallback);
        Log.d("LocationSdk", (new StringBuilder(" -> addWifiFences: ")).append(wififencingrequest).append(", ").append(packageName).toString());
        locationService.addWifiFence(wififencingrequest, pendingIntent, packageName, wififencestatusstub);
    }

    @Override
    public final void addWifiFences(WifiFencingRequest wififencingrequest, PendingIntent pendingintent, IWifiFenceStatusCallback iwififencestatuscallback, TaskImpl taskimpl)
    {
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                addWifiFences(wififencingrequest, pendingintent, iwififencestatuscallback);
                taskimpl.setResult(null);
                return;
            } catch (RemoteException e) {
                Log.e("LocationSdk", "addWifiFences Internal RemoteException ");
                taskimpl.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "addWifiFences failure, retrying...");
        RetryHelper retryhelper = retryHelper;

        android.os.Message message;

        RetryHelper.TaskRetry taskretry;

        Long long1;

        RetryHelper.WifiFenceRetry wififenceretry;

        long1 = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("addWifiFences delay ")).append(long1).append("ms").toString());
        message = Message.obtain();
        // what 18 tags an addWifiFences retry.
        message.what = 18;

        wififenceretry = retryhelper. new WifiFenceRetry(wififencingrequest, pendingintent, iwififencestatuscallback);

        taskretry = retryhelper. new TaskRetry(wififenceretry, taskimpl);
        message.obj = taskretry;
        Handler handler;

        handler = retryhelper.handler;

        handler.sendMessageDelayed(message, long1.longValue());

        return;
    }

    final void removeGeofences(List list)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> removeGeofences: ")).append(list).toString());
        // Removes by id list with a null intent, the reverse of removeGeofencesByIntent's argument
        // layout.
        locationService.startPendingRequests(null, list, packageName);
    }

    @Override
    protected final void removeGeofences(List list, TaskImpl taskimpl)
    {
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                removeGeofences(list);
                taskimpl.setResult(null);
                return;
            } catch (RemoteException e) {
                Log.e("LocationSdk", "removeGeofences Internal RemoteException ");
                taskimpl.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "removeGeofences failure, retrying...");
        RetryHelper retryhelper = retryHelper;

        android.os.Message message;

        RetryHelper.TaskRetry taskretry;

        Long long1;

        long1 = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("removeGeofences delay ")).append(long1).append("ms").toString());
        message = Message.obtain();
        // what 14 tags a removeGeofences list retry; the list itself is carried as the payload.
        message.what = 14;

        taskretry = retryhelper. new TaskRetry(list, taskimpl);
        message.obj = taskretry;
        Handler handler;

        handler = retryhelper.handler;

        handler.sendMessageDelayed(message, long1.longValue());

        return;
    }

    /**
     * When unbound, this starts a new bind attempt (still subject to the OS version gate) and
     * returns false for the current call either way.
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

    final void setWifiScanInterval(int i, int j)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> setWifiScanInterval: interval: ")).append(i).append(", duration: ").append(j).toString());
        // i is logged as the interval and j as the duration, in that order.
        locationService.setIntValues(i, j, packageName);
    }

    @Override
    public final void setWifiScanInterval(int i, int j, TaskImpl taskimpl)
    {
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                setWifiScanInterval(i,j);
                taskimpl.setResult(null);
                return;
            } catch (RemoteException e) {
                e.printStackTrace();
                taskimpl.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "setWifiScanInterval failure, retrying...");
        RetryHelper retryhelper = retryHelper;

        android.os.Message message;

        RetryHelper.TaskRetry taskretry;

        Long long1;

        RetryHelper.WifiScanRetry wififenceretry;

        long1 = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("setWifiScanInterval delay ")).append(long1).append("ms").toString());
        message = Message.obtain();
        message.what = 23;

        // Both ints are stored so the retry replays the same interval and duration.
        wififenceretry = retryhelper. new WifiScanRetry(i, j);

        taskretry = retryhelper. new TaskRetry(wififenceretry, taskimpl);
        message.obj = taskretry;
        Handler handler;

        handler = retryhelper.handler;

        handler.sendMessageDelayed(message, long1.longValue());

        return;
    }

    final void removeWifiFences(PendingIntent pendingIntent)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> removeWifiFences: ")).append(pendingIntent).toString());
        // Wi-Fi fences removed by intent: intent set, list null.
        locationService.stopPendingRequests(pendingIntent, null, packageName);
    }

    final void removeCellFences(List list)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> removeCellFences: ")).append(list).toString());
        // Cell fences removed by list: intent null, list set.
        locationService.pausePendingRequests(null, list, packageName);
    }

    @Override
    public final void removeWifiFences(List list, TaskImpl taskimpl)
    {
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                // The list overload is named removeWifiFencesList, because removeWifiFences
                // already takes a PendingIntent.
                removeWifiFencesList(list);
                taskimpl.setResult(null);
                return;
            } catch (RemoteException e) {
                e.printStackTrace();
                taskimpl.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "removeWifiFences failure, retrying...");
        RetryHelper retryhelper = retryHelper;

        android.os.Message message;

        RetryHelper.TaskRetry taskretry;

        Long long1;

        long1 = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("removeWifiFences delay ")).append(long1).append("ms").toString());
        message = Message.obtain();
        message.what = 20;

        taskretry = retryhelper. new TaskRetry(list, taskimpl);
        message.obj = taskretry;
        Handler handler;

        handler = retryhelper.handler;

        handler.sendMessageDelayed(message, long1.longValue());

        return;
    }

    final boolean isAuthPassed()
    {
        if (!authPassed)
            Log.e("LocationSdk", (new StringBuilder("Auth Check Error: ")).append(authPassed).toString());
        return authPassed;
    }

    /**
     * Returns "" when unbound and null when the remote query throws. Otherwise it returns "1.0.6:"
     * followed by the service's string.
     */
    final String getSdkVersion()
    {
        if (!isLocationServiceAvailable())
            return "";
        try
        {
            com.oplus.ocs.location.OcsLocationRequest ocslocationrequest = locationService;
            // The auth flag is sent to the service as an argument, so this query is made whatever
            // its value.
            return (new StringBuilder()).append("1.0.6:").append(ocslocationrequest.queryString(isAuthPassed(), packageName)).toString();
        }
        catch (RemoteException remoteexception)
        {
            remoteexception.printStackTrace();
        }
        return null;
    }

    final int getIdFenceCapacity()
        throws RemoteException
    {
        Log.d("LocationSdk", " -> getIdFenceCapacity");
        return locationService.getErrorCode(packageName);
    }

    /**
     * taskimpl may be null for a synchronous caller. In that case the list is returned directly.
     * When the service is unavailable, nothing is posted and an empty list comes back. With a
     * task, a retried result arrives only through the task; the returned list is then empty.
     */
    @Override
    public final List getFenceIds(TaskImpl taskimpl)
    {
        Object obj = new ArrayList();
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                obj = getGeofenceIds();
                if ((taskimpl != null)) {
                    taskimpl.setResult(obj);
                    return ((List) obj);
                }
                return ((List) obj);
            } catch (RemoteException e) {
                // obj still holds the empty list here, because the assignment never completed.
                e.printStackTrace();
                if ((taskimpl != null)){
                    taskimpl.setException(e);
                    return ((List) obj);
                }
            }
            return ((List) obj);
        }
        if ((taskimpl != null)){
            Log.d("LocationSdk", "getGeofenceIds failure, retrying...");
            RetryHelper retryhelper = retryHelper;

            android.os.Message message;

            RetryHelper.TaskRetry taskretry;

            Long long1;

            long1 = RetryHelper.retryDelay;
            Log.v("LocationMsgRetryUtil", (new StringBuilder("getGeofenceIds delay ")).append(long1).append("ms").toString());
            message = Message.obtain();
            // what 16 tags a geofence-id retry. There are no arguments, so the payload is null.
            message.what = 16;

            taskretry = retryhelper. new TaskRetry(null, taskimpl);
            message.obj = taskretry;
            Handler handler;

            handler = retryhelper.handler;

            handler.sendMessageDelayed(message, long1.longValue());
        }
        return ((List) (obj));
    }

    final void removeCellFencesByIntent(PendingIntent pendingIntent)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> removeCellFences: ")).append(pendingIntent).toString());
        locationService.pausePendingRequests(pendingIntent, null, packageName);
    }

    /**
     * Returns 0 whenever the call is retried or the remote call throws. The real value is
     * delivered only through taskimpl.
     */
    @Override
    public final int getIdFenceCapacity(TaskImpl taskimpl)
    {
        int j = 0;
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                j = getIdFenceCapacity();
                taskimpl.setResult(Integer.valueOf(j));
                return j;
            } catch (RemoteException e) {
                Log.e("LocationSdk", "getIdFenceCapacity Internal RemoteException ");
                taskimpl.setException(e);
            }
            return j;
        }
        Log.d("LocationSdk", "getIdFenceCapacity failure, retrying...");
        RetryHelper retryhelper = retryHelper;

        android.os.Message message;

        RetryHelper.TaskRetry taskretry;

        Long long1;

        long1 = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("getIdFenceCapacity delay ")).append(long1).append("ms").toString());
        message = Message.obtain();
        // what 29 tags an id-fence-capacity retry.
        message.what = 29;

        taskretry = retryhelper. new TaskRetry(null, taskimpl);
        message.obj = taskretry;
        Handler handler;

        handler = retryhelper.handler;

        handler.sendMessageDelayed(message, long1.longValue());

        return 0;
    }

    final void removeWifiFencesList(List list)
        throws RemoteException
    {
        Log.d("LocationSdk", (new StringBuilder(" -> removeWifiFences: ")).append(list).toString());
        locationService.stopPendingRequests(null, list, packageName);
    }

    @Override
    public final void removeCellFences(List list, TaskImpl taskimpl)
    {
        if (isLocationServiceAvailable() && isAuthPassed()) {
            try {
                removeCellFences(list);
                taskimpl.setResult(null);
                return;
            } catch (RemoteException e) {
                Log.e("LocationSdk", "removeCellFences Internal RemoteException ");
                taskimpl.setException(e);
            }
            return;
        }
        Log.d("LocationSdk", "removeCellFences failure, retrying...");
        RetryHelper retryhelper = retryHelper;

        android.os.Message message;

        RetryHelper.TaskRetry taskretry;

        Long long1;

        long1 = RetryHelper.retryDelay;
        Log.v("LocationMsgRetryUtil", (new StringBuilder("removeCellFences delay ")).append(long1).append("ms").toString());
        message = Message.obtain();
        message.what = 26;

        taskretry = retryhelper. new TaskRetry(list, taskimpl);
        message.obj = taskretry;
        Handler handler;

        handler = retryhelper.handler;

        handler.sendMessageDelayed(message, long1.longValue());

        return;
    }

    /**
     * Reads getGeofenceCapacity. As with getIdFenceCapacity, 0 is returned on the retry and
     * exception paths, and the task carries the real value.
     */
    @Override
    public final int getFenceCount(TaskImpl taskimpl)
    {
        int i = 0;
        if (isLocationServiceAvailable() && isAuthPassed())
            try
            {
                i = getGeofenceCapacity();
                taskimpl.setResult(Integer.valueOf(i));
            }
            catch (RemoteException remoteexception)
            {
                remoteexception.printStackTrace();
                taskimpl.setException(remoteexception);
            }
        else
        {
            Log.d("LocationSdk", "getGeofenceCapacity failure, retrying...");
            RetryHelper retryhelper = retryHelper;

            android.os.Message message;

            RetryHelper.TaskRetry taskretry;

            Long long1;

            long1 = RetryHelper.retryDelay;
            Log.v("LocationMsgRetryUtil", (new StringBuilder("getGeofenceCapacity delay ")).append(long1).append("ms").toString());
            message = Message.obtain();
            // what 11 tags a geofence-capacity retry.
            message.what = 11;

            taskretry = retryhelper. new TaskRetry(null, taskimpl);
            message.obj = taskretry;
            Handler handler;

            handler = retryhelper.handler;

            handler.sendMessageDelayed(message, long1.longValue());
        }
        return i;
    }

    /**
     * The ids are copied into a new ArrayList, so the caller's list does not share structure with
     * the one the stub returned.
     */
    final ArrayList getGeofenceIds()
        throws RemoteException
    {
        ArrayList arraylist = new ArrayList();
        Log.d("LocationSdk", " -> getGeofenceIds");
        arraylist.addAll(locationService.getProviderNames(packageName));
        return arraylist;
    }

    final int getGeofenceCapacity()
        throws RemoteException
    {
        Log.d("LocationSdk", " -> getGeofenceCapacity");
        return locationService.getStatusCode(packageName);
    }

    final ArrayList getWifiFenceIds()
        throws RemoteException
    {
        ArrayList arraylist = new ArrayList();
        Log.d("LocationSdk", " -> getWifiFenceIds");
        arraylist.addAll(locationService.getFenceIds(packageName));
        return arraylist;
    }

    final ArrayList getCellFenceIds()
        throws RemoteException
    {
        ArrayList arraylist = new ArrayList();
        Log.d("LocationSdk", " -> getCellFenceIds");
        arraylist.addAll(locationService.getActiveRequests(packageName));
        return arraylist;
    }

    /**
     * Order matters. context and packageName are set first because bindLocationService uses
     * context and every remote call passes packageName. The retry helper exists only after this
     * method returns.
     */
    @Override
    protected final void initialize(Context context1)
    {
        Log.d("LocationSdk", "initialize");
        context = context1;
        packageName = context1.getPackageName();
        // Reset before the check, so a failed version read, or a second initialize, leaves binding
        // disabled.
        osVersionOk = false;
        try
        {
            int i = OplusBuild.getOplusOSVERSION();
            // Only versions strictly above 25 enable binding; 25 itself is rejected.
            if (i > 25)
                osVersionOk = true;
            Log.d("LocationSdk", (new StringBuilder("checkOSVersionAvailable, Version= ")).append(String.valueOf(i)).toString());
        }
        catch (Exception exception)
        {
            // An exception from the version query leaves osVersionOk false, and initialization
            // continues without a bind.
            exception.printStackTrace();
        }
        bindLocationService();
        Log.d("LocationSdk", (new StringBuilder("packagename=")).append(packageName).toString());
        // Task-based calls that cannot run immediately post their retries through this helper's
        // handler.
        retryCallback = new RetryCallbackAdapter(this);
        retryHelper = new RetryHelper(retryCallback);
    }

    @Override
    protected final void handleAuthResult(AuthResult authresult)
    {
        boolean flag;
        // Only 1001 passes. Any other code sends every later task-based call to the retry path
        // until a passing result arrives.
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
     * Turns the service's generic onStatus into onExpiredCellFence. With a null callback the event
     * is dropped.
     */
    final class CellFenceStatusStub extends CellFenceStatusCallback.Stub {
        private final ICellFenceStatusCallback callback;

        CellFenceStatusStub(ICellFenceStatusCallback icellfencestatuscallback) {
            callback = icellfencestatuscallback;
        }

        @Override
        public final void onStatus(String status) {
            if(callback != null) {
                callback.onExpiredCellFence(status);
            }
        }
    }


    /**
     * Forwards geofence expiry to the caller. A null callback drops the event.
     */
    final class GeofenceStatusStub extends GeofenceStatusCallback.Stub {
        private final IGeofenceStatusCallback callback;

        GeofenceStatusStub(IGeofenceStatusCallback istatus) {
            callback = istatus;
        }

        @Override
        public final void onExpiredGeofence(String s) {
            if (callback != null) {
                callback.onExpiredGeofence(s);
            }
            return;
        }
    }

    /**
     * Turns onStatus into onExpiredWifiFence. A null callback drops the event.
     */
    final class WifiFenceStatusStub extends WifiFenceStatusCallback.Stub {
        private final IWifiFenceStatusCallback callback;

        WifiFenceStatusStub(IWifiFenceStatusCallback iwifistatus) {
            callback = iwifistatus;
        }

        @Override
        public final void onStatus(String s) {
            if (callback != null) {
                callback.onExpiredWifiFence(s);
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

    /**
     * The only writer of locationService. After a disconnect, the next availability check starts a
     * rebind.
     */
    final class LocationServiceConnection implements ServiceConnection {

        private LocationServiceConnection() {
        }

        LocationServiceConnection(byte unused) {
            this();
        }

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            Log.d("LocationSdk", "location service connected");
            locationService = com.oplus.ocs.location.OcsLocationRequest.Stub.asInterface(ibinder);
            // getSdkVersion sees the newly assigned locationService, so the logged version comes
            // from the service just connected.
            Log.d("LocationSdk", (new StringBuilder()).append("version ").append(getSdkVersion()).toString());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            Log.d("LocationSdk", "location service disconnected");
            // From here on every operation takes the retry path until a later connect sets the
            // field again.
            locationService = null;
        }
    }

    /**
     * Only logs the incoming events; each log line is written only while auth has passed, and
     * nothing is forwarded.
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
