/*
 * Carries geofence results across Binder. A holder of the remote IBinder wraps it in Proxy, whose
 * onResult flattens the arguments into a Parcel and sends transaction 1. The receiving process
 * subclasses Stub, whose onTransact rebuilds them and calls its own onResult. Both sides must
 * agree on the interface token and on the field order.
 */
package com.oplus.ocs.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder callback that delivers a list of geofences with a status code and the request id. Only
 * transaction 1 is defined.
 */
public interface GeofenceResultCallback extends IInterface {
    public static abstract class Stub extends Binder implements GeofenceResultCallback {
        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface can return it
            // within the same process. The string must match the token that Proxy writes and
            // onTransact enforces.
            this.attachInterface(this, "com.oplus.ocs.location.GeofenceResultCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                // A token other than this descriptor makes enforceInterface throw
                // SecurityException before any argument is read.
                data.enforceInterface("com.oplus.ocs.location.GeofenceResultCallback");
                // Read in the order Proxy writes: the Geofence list, the code, the request id.
                this.onResult(data.createTypedArrayList(Geofence.CREATOR), data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.oplus.ocs.location.GeofenceResultCallback");
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static final class Proxy implements GeofenceResultCallback {
            private IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onResult(List fences, int statusCode, String requestId) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.ocs.location.GeofenceResultCallback");
                    data.writeTypedList(fences);
                    data.writeInt(statusCode);
                    data.writeString(requestId);
                    // Flags 0 make this a blocking two-way call. It returns only after the Stub's
                    // onTransact has run and written its reply.
                    remote.transact(1, data, reply, 0);
                    // Rethrows here any exception that the receiving side recorded in the reply in
                    // place of writeNoException.
                    reply.readException();
                } catch (RemoteException e) {
                    // the interface method declares no RemoteException
                    throw new IllegalStateException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void onResult(List fences, int statusCode, String requestId);
}
