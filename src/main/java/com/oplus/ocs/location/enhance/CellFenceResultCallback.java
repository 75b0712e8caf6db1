/*
 * Defines a Binder callback that delivers one batch of cell fence results: a list of CellFence
 * objects, an int error code and a message. Stub is the receiving side and turns transaction code
 * 1 into a call to onResult. Proxy is the sending side and packs the same three values into a
 * Parcel. Both sides must use the same descriptor, code and field order.
 */
package com.oplus.ocs.location.enhance;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface CellFenceResultCallback extends IInterface {
    public static abstract class Stub extends Binder implements CellFenceResultCallback {
        public Stub() {
            // Registering this object under the descriptor lets a caller in the same process get
            // this object directly from its IBinder, without going through a Proxy.
            this.attachInterface(this, "com.oplus.ocs.location.enhance.CellFenceResultCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface("com.oplus.ocs.location.enhance.CellFenceResultCallback");
                // Values are read in the order Proxy writes them: typed list, then int, then
                // string. A list written as null comes back as null.
                this.onResult(data.createTypedArrayList(CellFence.CREATOR), data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            }
            // Answers the framework's descriptor query, which callers use to check which interface
            // this binder implements.
            if(code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.oplus.ocs.location.enhance.CellFenceResultCallback");
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static final class Proxy implements CellFenceResultCallback {
            private IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onResult(List fences, int errorCode, String message) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.ocs.location.enhance.CellFenceResultCallback");
                    data.writeTypedList(fences);
                    data.writeInt(errorCode);
                    data.writeString(message);
                    // Flags 0 makes the call synchronous, so the caller blocks until the
                    // receiver's onTransact returns. readException then rethrows any exception the
                    // receiver wrote into the reply.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    // the interface method declares no RemoteException
                    throw new IllegalStateException(e);
                } finally {
                    // Both parcels are returned to the pool whether the call succeeds or throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void onResult(List fences, int errorCode, String message);
}
