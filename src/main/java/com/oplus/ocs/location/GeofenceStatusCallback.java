/*
 * Sends a geofence-expired notice across Binder. Proxy.onExpiredGeofence writes the token and the
 * request id and makes transaction 1. Stub.onTransact in the receiving process checks the token,
 * reads the id back and calls its own onExpiredGeofence. Stub answers asBinder with itself, and
 * Proxy with the remote binder it wraps.
 */
package com.oplus.ocs.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the location service reports an expired geofence by request id.
 * Only transaction 1 is defined.
 */
public interface GeofenceStatusCallback extends IInterface {
    public static abstract class Stub extends Binder implements GeofenceStatusCallback {
        public Stub() {
            // Must equal the token written by Proxy and enforced in onTransact.
            this.attachInterface(this, "com.oplus.ocs.location.GeofenceStatusCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface("com.oplus.ocs.location.GeofenceStatusCallback");
                // The id is the only payload, so a null id written by Proxy arrives here as null.
                this.onExpiredGeofence(data.readString());
                reply.writeNoException();
                return true;
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                // INTERFACE_TRANSACTION is the system's descriptor query. Answering with the same
                // string lets a caller confirm what this binder implements.
                reply.writeString("com.oplus.ocs.location.GeofenceStatusCallback");
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static final class Proxy implements GeofenceStatusCallback {
            private IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onExpiredGeofence(String requestId) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.ocs.location.GeofenceStatusCallback");
                    data.writeString(requestId);
                    // Flags 0 make this a blocking call. An exception raised on the receiving side
                    // is rethrown by readException on the next line.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    // the interface method declares no RemoteException
                    throw new IllegalStateException(e);
                } finally {
                    // Recycling in finally returns both pooled parcels on success and on failure
                    // alike. Neither parcel may be used afterwards.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void onExpiredGeofence(String requestId);
}
