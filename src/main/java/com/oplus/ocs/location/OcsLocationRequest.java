/*
 * Marshals sixteen service calls into numbered binder transactions. A caller gets an
 * OcsLocationRequest from Stub.asInterface. When the binder is remote, each Proxy method writes
 * the token, then its arguments in declaration order, sends one synchronous transaction, and reads
 * any exception and then the result from the reply. Stub.onTransact on the service side reverses
 * that: it checks the token, reads the arguments in the same order, calls the abstract method and
 * writes no-exception followed by the result. Proxy write order, Stub read order and the
 * transaction numbers form one wire contract, so a change on one side must be matched on the other
 * and in the service.
 */
package com.oplus.ocs.location;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.ocs.location.enhance.CellFenceResultCallback;
import com.oplus.ocs.location.enhance.CellFenceStatusCallback;
import com.oplus.ocs.location.enhance.CellFencingRequest;
import com.oplus.ocs.location.enhance.WifiFenceResultCallback;
import com.oplus.ocs.location.enhance.WifiFenceStatusCallback;
import com.oplus.ocs.location.enhance.WifiFencingRequest;

import java.util.List;
import java.util.function.Function;

/**
 * Binder interface of the location service (package com.oplus.location, action
 * com.oplus.location.OcsLocationService) that LocationFenceClient binds. The service is another
 * program; this is only its interface, in the shape AIDL generates: Stub for the service side,
 * Proxy for callers in other processes. Every call names the calling package. A parcelable
 * argument is preceded by a 1/0 presence flag, and callbacks travel as binders.
 */
public interface OcsLocationRequest extends IInterface {
    public static abstract class Stub extends Binder implements OcsLocationRequest {
        /**
         * Written first in every request parcel and checked by enforceInterface. It is also the
         * key under which the Stub registers itself for queryLocalInterface, so it must match the
         * service's string exactly.
         */
        private static final String DESCRIPTOR = "com.oplus.ocs.location.OcsLocationRequest";
        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1, so addGeofence is 1 and queryString
         * is 16. The numbers name the calls on the wire and must stay in step with the service;
         * renumbering or inserting one would send every later call to a different method.
         */
        static final int TRANSACTION_addGeofence = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_registerGeofenceResultCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_startPendingRequests = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getProviderNames = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getStatusCode = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_addWifiFence = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_registerWifiFenceResultCallback = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_stopPendingRequests = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getFenceIds = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setIntValues = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_addCellFence = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_registerCellFenceResultCallback = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_pausePendingRequests = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getActiveRequests = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getErrorCode = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_queryString = IBinder.FIRST_CALL_TRANSACTION + 15;

        public Stub() {
            // Lets asInterface in the same process find this object by DESCRIPTOR and call it
            // directly, with no parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, otherwise a Proxy over it.
         */
        public static OcsLocationRequest asInterface(IBinder binder) {
            // Proxy::new is passed as the factory, so the same helper also serves the callback
            // interfaces read in onTransact.
            return asLocalOrProxy(binder, DESCRIPTOR, OcsLocationRequest.class, Proxy::new);
        }

        /**
         * Returns null for a null binder, the local object when one of the requested type is
         * registered under the descriptor, and otherwise a new proxy wrapping the binder.
         */
        private static <T> T asLocalOrProxy(IBinder binder, String descriptor, Class<T> type, Function<IBinder, T> proxy) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(descriptor);
            // isInstance is false for a null local, so a binder from another process, where
            // queryLocalInterface yields null, takes the proxy path. An object registered under
            // the descriptor with an unrelated type takes it too.
            if (type.isInstance(local)) {
                return type.cast(local);
            }
            return proxy.apply(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Handled before the switch because the framework's descriptor query carries no
            // interface token and so must not reach enforceInterface.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                // Reads in Proxy.addGeofence's write order: flag and request, flag and
                // PendingIntent, package name, callback binder. Reading out of order would misread
                // every later field.
                case TRANSACTION_addGeofence: {
                    // Throws SecurityException when the token is absent or different, so a parcel
                    // built for another interface is rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // A flag of 0 means the caller passed null; any nonzero flag means a body
                    // follows. Example: Proxy writes 1 and then the request fields, so this reads
                    // 1 and rebuilds the request through CREATOR.
                    GeofencingRequest request = data.readInt() != 0 ? GeofencingRequest.CREATOR.createFromParcel(data) : null;
                    PendingIntent intent = data.readInt() != 0 ? PendingIntent.CREATOR.createFromParcel(data) : null;
                    String packageName = data.readString();
                    // A null binder gives a null callback. A callback object in this same process
                    // is used directly; otherwise, calls on it travel back across the binder to
                    // the caller.
                    GeofenceStatusCallback callback = asLocalOrProxy(data.readStrongBinder(), "com.oplus.ocs.location.GeofenceStatusCallback", GeofenceStatusCallback.class, GeofenceStatusCallback.Stub.Proxy::new);
                    // If the implementation throws, control leaves before writeNoException, and
                    // the binder framework records the exception in the reply for Proxy's
                    // readException to rethrow.
                    addGeofence(request, intent, packageName, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerGeofenceResultCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // Here the callback binder comes before the package name, the reverse of the
                    // add calls, mirroring Proxy.registerGeofenceResultCallback.
                    GeofenceResultCallback callback = asLocalOrProxy(data.readStrongBinder(), "com.oplus.ocs.location.GeofenceResultCallback", GeofenceResultCallback.class, GeofenceResultCallback.Stub.Proxy::new);
                    String packageName = data.readString();
                    registerGeofenceResultCallback(callback, packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startPendingRequests: {
                    data.enforceInterface(DESCRIPTOR);
                    PendingIntent intent = data.readInt() != 0 ? PendingIntent.CREATOR.createFromParcel(data) : null;
                    // createStringArrayList returns null when the caller wrote a null list (stored
                    // as count -1), so null reaches the implementation as null rather than as an
                    // empty list.
                    List<String> requestIds = data.createStringArrayList();
                    String packageName = data.readString();
                    startPendingRequests(intent, requestIds, packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getProviderNames: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    List<String> result = getProviderNames(packageName);
                    // Must come before the result, because Proxy calls readException first and
                    // only then reads the list.
                    reply.writeNoException();
                    // A null result is written as count -1 and read back by the Proxy as null.
                    reply.writeStringList(result);
                    return true;
                }
                case TRANSACTION_getStatusCode: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int result = getStatusCode(packageName);
                    reply.writeNoException();
                    // Written after writeNoException, in the position Proxy.getStatusCode reads
                    // it.
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_addWifiFence: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same layout as addGeofence; only the CREATOR differs, and it must be the one
                    // for the type Proxy wrote, since the body has no type tag.
                    WifiFencingRequest request = data.readInt() != 0 ? WifiFencingRequest.CREATOR.createFromParcel(data) : null;
                    PendingIntent intent = data.readInt() != 0 ? PendingIntent.CREATOR.createFromParcel(data) : null;
                    String packageName = data.readString();
                    WifiFenceStatusCallback callback = asLocalOrProxy(data.readStrongBinder(), "com.oplus.ocs.location.enhance.WifiFenceStatusCallback", WifiFenceStatusCallback.class, WifiFenceStatusCallback.Stub.Proxy::new);
                    addWifiFence(request, intent, packageName, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerWifiFenceResultCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    WifiFenceResultCallback callback = asLocalOrProxy(data.readStrongBinder(), "com.oplus.ocs.location.enhance.WifiFenceResultCallback", WifiFenceResultCallback.class, WifiFenceResultCallback.Stub.Proxy::new);
                    String packageName = data.readString();
                    registerWifiFenceResultCallback(callback, packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopPendingRequests: {
                    data.enforceInterface(DESCRIPTOR);
                    PendingIntent intent = data.readInt() != 0 ? PendingIntent.CREATOR.createFromParcel(data) : null;
                    // Same null-versus-empty rule for the ids as in startPendingRequests.
                    List<String> requestIds = data.createStringArrayList();
                    String packageName = data.readString();
                    stopPendingRequests(intent, requestIds, packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getFenceIds: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    List<String> result = getFenceIds(packageName);
                    reply.writeNoException();
                    reply.writeStringList(result);
                    return true;
                }
                case TRANSACTION_setIntValues: {
                    data.enforceInterface(DESCRIPTOR);
                    // Both values are plain ints, so swapping the read or write order on either
                    // side would silently exchange interval and duration instead of failing.
                    int interval = data.readInt();
                    int duration = data.readInt();
                    String packageName = data.readString();
                    setIntValues(interval, duration, packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addCellFence: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same flag-then-body rule as the Wi-Fi and geofence requests, read with
                    // CellFencingRequest's CREATOR.
                    CellFencingRequest request = data.readInt() != 0 ? CellFencingRequest.CREATOR.createFromParcel(data) : null;
                    PendingIntent intent = data.readInt() != 0 ? PendingIntent.CREATOR.createFromParcel(data) : null;
                    String packageName = data.readString();
                    CellFenceStatusCallback callback = asLocalOrProxy(data.readStrongBinder(), "com.oplus.ocs.location.enhance.CellFenceStatusCallback", CellFenceStatusCallback.class, CellFenceStatusCallback.Stub.Proxy::new);
                    addCellFence(request, intent, packageName, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCellFenceResultCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    CellFenceResultCallback callback = asLocalOrProxy(data.readStrongBinder(), "com.oplus.ocs.location.enhance.CellFenceResultCallback", CellFenceResultCallback.class, CellFenceResultCallback.Stub.Proxy::new);
                    String packageName = data.readString();
                    registerCellFenceResultCallback(callback, packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pausePendingRequests: {
                    data.enforceInterface(DESCRIPTOR);
                    PendingIntent intent = data.readInt() != 0 ? PendingIntent.CREATOR.createFromParcel(data) : null;
                    List<String> requestIds = data.createStringArrayList();
                    String packageName = data.readString();
                    pausePendingRequests(intent, requestIds, packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getActiveRequests: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    List<String> result = getActiveRequests(packageName);
                    reply.writeNoException();
                    reply.writeStringList(result);
                    return true;
                }
                case TRANSACTION_getErrorCode: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    // The int sits right after the no-exception header, where Proxy.getErrorCode
                    // reads it.
                    int result = getErrorCode(packageName);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_queryString: {
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int: Proxy writes 1 for true and 0 for false, and
                    // any nonzero value reads as true.
                    boolean authPassed = data.readInt() != 0;
                    String packageName = data.readString();
                    String result = queryString(authPassed, packageName);
                    reply.writeNoException();
                    // A null string from the implementation is written as null and read back by
                    // the Proxy as null.
                    reply.writeString(result);
                    return true;
                }
                default:
                    // Other codes, including framework-reserved ones, go to Binder's default
                    // handling, which returns false for any code it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static final class Proxy implements OcsLocationRequest {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Writes the 1/0 presence flag that Stub reads with readInt() != 0, and the body only
             * when present; flags 0 marks a plain argument, not a return value. Example: a null
             * PendingIntent costs one int, 0, and Stub passes null on.
             */
            private static void writeParcelable(Parcel data, android.os.Parcelable value) {
                if (value != null) {
                    data.writeInt(1);
                    value.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            @Override
            public void addGeofence(GeofencingRequest request, PendingIntent intent, String packageName, GeofenceStatusCallback callback) throws RemoteException {
                // Parcels come from a shared pool and go back in finally, whether transact
                // succeeds or throws; neither may be used after recycle.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(data, request);
                    writeParcelable(data, intent);
                    data.writeString(packageName);
                    // A null callback is sent as a null binder, which Stub turns back into a null
                    // callback.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 makes the call synchronous: the thread blocks until the service has
                    // run the method and filled reply. A dead service surfaces as a
                    // RemoteException that propagates to the caller.
                    remote.transact(TRANSACTION_addGeofence, data, reply, 0);
                    // Rethrows an exception the service side recorded in the reply; without this,
                    // a service-side failure would look like success.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerGeofenceResultCallback(GeofenceResultCallback callback, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The binder goes before the package name here, matching Stub's read order for
                    // this transaction.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_registerGeofenceResultCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startPendingRequests(PendingIntent intent, List<String> requestIds, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(data, intent);
                    // A null list is written as count -1 and arrives at Stub as null, so null and
                    // empty stay distinct across the call.
                    data.writeStringList(requestIds);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_startPendingRequests, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getProviderNames(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_getProviderNames, data, reply, 0);
                    reply.readException();
                    // The list is built before finally recycles reply, because a return expression
                    // is evaluated ahead of the finally block.
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getStatusCode(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_getStatusCode, data, reply, 0);
                    reply.readException();
                    // readException runs first because the reply opens with the header Stub wrote
                    // through writeNoException; the int follows it.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addWifiFence(WifiFencingRequest request, PendingIntent intent, String packageName, WifiFenceStatusCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Both presence flags and bodies come first, matching the reads in Stub's
                    // TRANSACTION_addWifiFence case.
                    writeParcelable(data, request);
                    writeParcelable(data, intent);
                    data.writeString(packageName);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_addWifiFence, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerWifiFenceResultCallback(WifiFenceResultCallback callback, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_registerWifiFenceResultCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopPendingRequests(PendingIntent intent, List<String> requestIds, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(data, intent);
                    // Null ids are written as count -1, which Stub reads back as null.
                    data.writeStringList(requestIds);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_stopPendingRequests, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getFenceIds(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_getFenceIds, data, reply, 0);
                    reply.readException();
                    // Built from reply before finally recycles it; a null list written by the
                    // service comes back as null.
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setIntValues(int interval, int duration, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // interval must be written before duration to match Stub's reads.
                    data.writeInt(interval);
                    data.writeInt(duration);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_setIntValues, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addCellFence(CellFencingRequest request, PendingIntent intent, String packageName, CellFenceStatusCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same flag-and-body layout as the Wi-Fi and geofence adds, read back by Stub
                    // with CellFencingRequest's CREATOR.
                    writeParcelable(data, request);
                    writeParcelable(data, intent);
                    data.writeString(packageName);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_addCellFence, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCellFenceResultCallback(CellFenceResultCallback callback, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The callback binder precedes the package name, as Stub reads it for this
                    // transaction.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_registerCellFenceResultCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pausePendingRequests(PendingIntent intent, List<String> requestIds, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(data, intent);
                    // Null ids are written as count -1 and reach Stub as null.
                    data.writeStringList(requestIds);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_pausePendingRequests, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getActiveRequests(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_getActiveRequests, data, reply, 0);
                    reply.readException();
                    // Read before recycling in finally; a null list from the service returns as
                    // null.
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getErrorCode(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_getErrorCode, data, reply, 0);
                    reply.readException();
                    // Read right after the exception header, in the position Stub wrote it.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String queryString(boolean authPassed, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Encodes the boolean as 1 or 0; Stub decodes it with readInt() != 0.
                    data.writeInt(authPassed ? 1 : 0);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_queryString, data, reply, 0);
                    reply.readException();
                    // Read before finally recycles reply; a null string written by the service
                    // comes back as null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Adds the request's geofences for the package; expiries come back through the callback.
     */
    void addGeofence(GeofencingRequest request, PendingIntent intent, String packageName, GeofenceStatusCallback callback) throws RemoteException;

    /**
     * Registers the package's geofence result callback.
     */
    void registerGeofenceResultCallback(GeofenceResultCallback callback, String packageName) throws RemoteException;

    /**
     * Removes the package's geofences, by intent (ids null) or by ids (intent null).
     */
    void startPendingRequests(PendingIntent intent, List<String> requestIds, String packageName) throws RemoteException;

    /**
     * The package's geofence ids.
     */
    List<String> getProviderNames(String packageName) throws RemoteException;

    /**
     * The geofence capacity; bit value 2 marks low-power geofence support.
     */
    int getStatusCode(String packageName) throws RemoteException;

    /**
     * Adds the request's Wi-Fi fences for the package; expiries come back through the callback.
     */
    void addWifiFence(WifiFencingRequest request, PendingIntent intent, String packageName, WifiFenceStatusCallback callback) throws RemoteException;

    /**
     * Registers the package's Wi-Fi fence result callback.
     */
    void registerWifiFenceResultCallback(WifiFenceResultCallback callback, String packageName) throws RemoteException;

    /**
     * Removes the package's Wi-Fi fences, by intent (ids null) or by ids (intent null).
     */
    void stopPendingRequests(PendingIntent intent, List<String> requestIds, String packageName) throws RemoteException;

    /**
     * The package's Wi-Fi fence ids.
     */
    List<String> getFenceIds(String packageName) throws RemoteException;

    /**
     * Sets the Wi-Fi scan interval and duration for the package.
     */
    void setIntValues(int interval, int duration, String packageName) throws RemoteException;

    /**
     * Adds the request's cell fences for the package; expiries come back through the callback.
     */
    void addCellFence(CellFencingRequest request, PendingIntent intent, String packageName, CellFenceStatusCallback callback) throws RemoteException;

    /**
     * Registers the package's cell fence result callback.
     */
    void registerCellFenceResultCallback(CellFenceResultCallback callback, String packageName) throws RemoteException;

    /**
     * Removes the package's cell fences, by intent (ids null) or by ids (intent null).
     */
    void pausePendingRequests(PendingIntent intent, List<String> requestIds, String packageName) throws RemoteException;

    /**
     * The package's cell fence ids.
     */
    List<String> getActiveRequests(String packageName) throws RemoteException;

    /**
     * The id (Wi-Fi and cell) fence capacity; bit values 1 and 2 mark low-power Wi-Fi and cell
     * fence support.
     */
    int getErrorCode(String packageName) throws RemoteException;

    /**
     * The service's version text; the caller's auth result is passed along.
     */
    String queryString(boolean authPassed, String packageName) throws RemoteException;
}
