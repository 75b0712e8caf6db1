/*
 * Defines a Binder callback that sends one Location update, which may be null, from a Proxy on one
 * side to a Stub on the other, using transaction code 1. The null case is encoded with a leading
 * int marker, so both sides must keep the same layout: marker first, then the Location fields if
 * present. Both sides use the descriptor string shown here, not the interface's own name, and they
 * must keep matching it.
 */
package com.oplus.ocs.location.enhance;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ScpLocCallback extends IInterface {
    public static abstract class Stub extends Binder implements ScpLocCallback {

        public Stub() {
            this.attachInterface(this, "com.oplus.ocs.location.enhance.IScpLocCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface("com.oplus.ocs.location.enhance.IScpLocCallback");
                // A marker of 0 means Proxy sent null, so no Location fields follow. Any other
                // value means a Location was written after the marker.
                this.onLocationChanged(data.readInt() != 0 ? Location.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                return true;
            }
            // Answers the framework's descriptor query with the same string used by
            // attachInterface and enforceInterface.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.oplus.ocs.location.enhance.IScpLocCallback");
                return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        public static final class Proxy implements ScpLocCallback {

            private IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onLocationChanged(Location location) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.ocs.location.enhance.IScpLocCallback");
                    // Writes 1 and then the Location fields, or only 0 for null, which matches the
                    // check in Stub.onTransact.
                    if (location != null) {
                        data.writeInt(1);
                        location.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The call is synchronous, so a slow onLocationChanged on the receiving side
                    // blocks this caller.
                    remote.transact(1, data, reply, 0);
                    // Rethrows any exception the receiving side wrote into the reply before it
                    // returned.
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

    void onLocationChanged(Location location);
}
