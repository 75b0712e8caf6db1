/*
 * Callback handed to RetryHelper in LocationFenceClient.initialize; each method replays one
 * deferred request against the client and completes the task that came with it. Each method checks
 * only that the service proxy is held, then calls the client's package-private throwing method. It
 * sets the task's result (null for commands, the list or a boxed int for queries) or the
 * RemoteException. If the proxy is still missing, the task fails with IllegalStateException and
 * nothing here posts another retry. The auth flag is not consulted on this path.
 */
package com.oplus.ocs.location;

import android.app.PendingIntent;
import android.os.RemoteException;
import android.util.Log;

import com.oplus.ocs.base.task.TaskImpl;
import com.oplus.ocs.location.enhance.CellFencingRequest;
import com.oplus.ocs.location.enhance.ICellFenceResultCallback;
import com.oplus.ocs.location.enhance.ICellFenceStatusCallback;
import com.oplus.ocs.location.enhance.IWifiFenceResultCallback;
import com.oplus.ocs.location.enhance.IWifiFenceStatusCallback;
import com.oplus.ocs.location.enhance.WifiFencingRequest;

import java.util.ArrayList;
import java.util.List;

final class RetryCallbackAdapter
    implements RetryHelper.Callback
{

    /**
     * The client whose package-private methods do the remote work; its isLocationServiceAvailable
     * also restarts the bind when the proxy is missing.
     */
    final LocationFenceClient outer;

    RetryCallbackAdapter(LocationFenceClient locationfenceclient)
    {
        outer = locationfenceclient;
    }

    /**
     * Replays the original request, intent and status callback; addCellFences creates a fresh
     * CellFenceStatusStub for this attempt.
     */
    @Override
    public final void retryAddCellFences(CellFencingRequest cellfencingrequest, PendingIntent pendingintent, ICellFenceStatusCallback icellfencestatuscallback, TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "addCellFences Internal retry");
        // A false result starts another bind as a side effect, but this method never reposts the
        // request, so this is the task's last attempt from here.
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                outer.addCellFences(cellfencingrequest, pendingintent, icellfencestatuscallback);
                taskimpl.setResult(null);
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "addCellFences Internal RemoteException ");
                taskimpl.setException(remoteexception);
            }
        } else
        {
            // The task fails with a plain IllegalStateException rather than a RemoteException, so
            // callers can tell a service that never connected from a remote call that threw.
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "addCellFences Internal retry fail ");
        }
    }

    /**
     * Same pattern for geofences: the original arguments go to addGeofences, which wraps the
     * status callback in a new GeofenceStatusStub.
     */
    @Override
    public final void retryAddGeofences(GeofencingRequest geofencingrequest, PendingIntent pendingintent, IGeofenceStatusCallback igeofencestatuscallback, TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "addGeofences Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                outer.addGeofences(geofencingrequest, pendingintent, igeofencestatuscallback);
                taskimpl.setResult(null);
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "addGeofences Internal RemoteException ");
                taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "addGeofences Internal retry fail ");
        }
    }

    /**
     * Same pattern for Wi-Fi fences, going through addWifiFences and its WifiFenceStatusStub.
     */
    @Override
    public final void retryAddWifiFences(WifiFencingRequest wififencingrequest, PendingIntent pendingintent, IWifiFenceStatusCallback iwififencestatuscallback, TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "addWifiFences Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                outer.addWifiFences(wififencingrequest, pendingintent, iwififencestatuscallback);
                taskimpl.setResult(null);
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "addWifiFences Internal RemoteException ");
                taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "addWifiFences Internal retry fail ");
        }
    }

    /**
     * Delivers the copied cell id list from getActiveRequests as the task result.
     */
    @Override
    public final void retryGetCellFenceIds(TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "getCellFenceIds Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                ArrayList arraylist = outer.getCellFenceIds();
                // The query retries check the task for null on the success and RemoteException
                // paths, but the unavailable branch calls setException directly, so a task must be
                // present whenever the proxy may still be missing.
                if (taskimpl != null)
                    taskimpl.setResult(arraylist);
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "getCellFenceIds Internal RemoteException ");
                if (taskimpl != null)
                    taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "getCellFenceIds Internal retry fail ");
        }
    }

    /**
     * The capacity comes from the service's getStatusCode and is boxed before delivery; for
     * example, a reply of 5 arrives at the task as Integer 5.
     */
    @Override
    public final void retryGetGeofenceCapacity(TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "getGeofenceCapacity Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                int i = outer.getGeofenceCapacity();
                if (taskimpl != null)
                    taskimpl.setResult(Integer.valueOf(i));
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "getGeofenceCapacity Internal RemoteException ");
                if (taskimpl != null)
                    taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "getGeofenceCapacity Internal retry fail ");
        }
    }

    /**
     * Completes the task that getFenceIds posted with message code 16, this time with the list
     * from getProviderNames.
     */
    @Override
    public final void retryGetGeofenceIds(TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "getGeofenceIds Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                ArrayList arraylist = outer.getGeofenceIds();
                if (taskimpl != null)
                    taskimpl.setResult(arraylist);
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "getGeofenceIds Internal RemoteException ");
                if (taskimpl != null)
                    taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "getGeofenceIds Internal retry fail ");
        }
    }

    /**
     * Delivers getErrorCode's answer boxed as an Integer, matching what the direct path in
     * getIdFenceCapacity(TaskImpl) sets.
     */
    @Override
    public final void retryGetIdFenceCapacity(TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "getIdFenceCapacity Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                int i = outer.getIdFenceCapacity();
                if (taskimpl != null)
                    taskimpl.setResult(Integer.valueOf(i));
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "getIdFenceCapacity Internal RemoteException ");
                if (taskimpl != null)
                    taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "getIdFenceCapacity Internal retry fail ");
        }
    }

    /**
     * Reads the Wi-Fi id list via getFenceIds; within these files this is the only caller of the
     * client's getWifiFenceIds.
     */
    @Override
    public final void retryGetWifiFenceIds(TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "getWifiFenceIds Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                ArrayList arraylist = outer.getWifiFenceIds();
                if (taskimpl != null)
                    taskimpl.setResult(arraylist);
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "getWifiFenceIds Internal RemoteException ");
                if (taskimpl != null)
                    taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "getWifiFenceIds Internal retry fail ");
        }
    }

    /**
     * Removes cell fences by intent, which reaches the service's pausePendingRequests with a null
     * id list.
     */
    @Override
    public final void retryRemoveCellFencesByIntent(PendingIntent pendingintent, TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "removeCellFences PendingIntent Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                outer.removeCellFencesByIntent(pendingintent);
                taskimpl.setResult(null);
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "removeCellFences PendingIntent Internal RemoteException ");
                taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "removeCellFences PendingIntent Internal retry fail ");
        }
    }

    /**
     * Removes cell fences by id list through pausePendingRequests, with a null intent.
     */
    @Override
    public final void retryRemoveCellFencesList(List list, TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "removeCellFences List Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                outer.removeCellFences(list);
                taskimpl.setResult(null);
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "removeCellFences List Internal RemoteException ");
                taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "removeCellFences List Internal retry fail ");
        }
    }

    /**
     * Removes geofences by intent through startPendingRequests, the same remote method the list
     * variant uses with swapped selectors.
     */
    @Override
    public final void retryRemoveGeofencesByIntent(PendingIntent pendingintent, TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "removeGeofences PendingIntent Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                outer.removeGeofencesByIntent(pendingintent);
                taskimpl.setResult(null);
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "removeGeofences PendingIntent Internal RemoteException ");
                taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "removeGeofences PendingIntent Internal retry fail ");
        }
    }

    /**
     * Replays geofence removal by id list, the operation that removeGeofences(List, TaskImpl)
     * posts with message code 14.
     */
    @Override
    public final void retryRemoveGeofencesList(List list, TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "removeGeofences List Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                outer.removeGeofences(list);
                taskimpl.setResult(null);
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "removeGeofences List Internal RemoteException ");
                taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "removeGeofences List Internal retry fail ");
        }
    }

    /**
     * Uses the intent overload removeWifiFences(PendingIntent), which calls stopPendingRequests
     * with a null id list.
     */
    @Override
    public final void retryRemoveWifiFencesByIntent(PendingIntent pendingintent, TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "removeWifiFences PendingIntent Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                outer.removeWifiFences(pendingintent);
                taskimpl.setResult(null);
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "removeWifiFences PendingIntent Internal RemoteException ");
                taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "removeWifiFences PendingIntent Internal retry fail ");
        }
    }

    /**
     * Uses removeWifiFencesList, the list counterpart of the Wi-Fi intent removal.
     */
    @Override
    public final void retryRemoveWifiFencesList(List list, TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "removeWifiFences List Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                outer.removeWifiFencesList(list);
                taskimpl.setResult(null);
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "removeWifiFences List Internal RemoteException ");
                taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "removeWifiFences List Internal retry fail ");
        }
    }

    /**
     * Registers a fresh forwarding stub with the service on this attempt; the earlier failed
     * attempt registered nothing.
     */
    @Override
    public final void retrySetCellFenceResultCallback(ICellFenceResultCallback icellfenceresultcallback, TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "setCellFenceResultCallback Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                outer.setCellFenceResultCallback(icellfenceresultcallback);
                taskimpl.setResult(null);
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "setCellFenceResultCallback Internal RemoteException ");
                taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "setCellFenceResultCallback Internal retry fail ");
        }
    }

    /**
     * Same as the cell variant: a new Stub forwarding to the given geofence result callback is
     * registered on success.
     */
    @Override
    public final void retrySetGeofenceResultCallback(IGeofenceResultCallback igeofenceresultcallback, TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "setGeofenceResultCallback Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                outer.setGeofenceResultCallback(igeofenceresultcallback);
                taskimpl.setResult(null);
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "setGeofenceResultCallback Internal RemoteException ");
                taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "setGeofenceResultCallback Internal retry fail ");
        }
    }

    /**
     * Registers a new forwarding stub for Wi-Fi fence results, then completes the task with null.
     */
    @Override
    public final void retrySetWifiFenceResultCallback(IWifiFenceResultCallback iwififenceresultcallback, TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "setWifiFenceResultCallback Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                outer.setWifiFenceResultCallback(iwififenceresultcallback);
                taskimpl.setResult(null);
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "setWifiFenceResultCallback Internal RemoteException ");
                taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "setWifiFenceResultCallback Internal retry fail ");
        }
    }

    /**
     * i is the scan interval and j the duration, passed in the same order to the client's
     * setWifiScanInterval.
     */
    @Override
    public final void retrySetWifiScanInterval(int i, int j, TaskImpl taskimpl)
    {
        Log.d("LocationSdk", "setWifiScanInterval Internal retry");
        if (outer.isLocationServiceAvailable())
        {
            try
            {
                outer.setWifiScanInterval(i, j);
                taskimpl.setResult(null);
            }
            catch (RemoteException remoteexception)
            {
                Log.e("LocationSdk", "setWifiScanInterval Internal RemoteException ");
                taskimpl.setException(remoteexception);
            }
        } else
        {
            taskimpl.setException(new IllegalStateException("ocs service is unavailable"));
            Log.e("LocationSdk", "setWifiScanInterval Internal retry fail ");
        }
    }
}
