/*
 * Carries a single int status across a binder. Proxy.onStatusChanged writes the interface token
 * and the int into pooled parcels and sends them synchronously as transaction 1. On the receiving
 * side, Stub.onTransact checks the token, reads the int back and calls the implementing
 * onStatusChanged. Both sides must agree on the token string and on writing exactly one int after
 * it.
 */
package com.oplus.ocs.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the location service reports a status change as an int. Only
 * transaction 1 is defined.
 */
public interface LocationListener2 extends IInterface {
    public static abstract class Stub extends Binder implements LocationListener2 {
        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface with the same
            // string returns it in-process instead of a proxy.
            this.attachInterface(this, "com.oplus.ocs.location.LocationListener2");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                // Throws SecurityException if the parcel does not begin with the token that Proxy
                // writes with writeInterfaceToken.
                data.enforceInterface("com.oplus.ocs.location.LocationListener2");
                this.onStatusChanged(data.readInt());
                reply.writeNoException();
                return true;
            }
            // Answers the framework's descriptor query; any other code falls through to Binder's
            // default handling.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.oplus.ocs.location.LocationListener2");
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static final class Proxy implements LocationListener2 {
            private IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onStatusChanged(int status) {
                // Both parcels come from a shared pool and are returned in finally, even when
                // transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.ocs.location.LocationListener2");
                    data.writeInt(status);
                    remote.transact(1, data, reply, 0);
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

    void onStatusChanged(int status);
}
