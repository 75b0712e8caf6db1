/*
 * Defines a Binder callback that delivers one batch of Wi-Fi fence results: a list of WifiFence
 * objects, an int error code and a message. Stub receives transaction code 1 and calls onResult.
 * Proxy wraps a remote IBinder and writes the same three values in the same order. This layout
 * matches CellFenceResultCallback, but the descriptor and fence type differ, so the two callbacks
 * are not interchangeable.
 */
package com.oplus.ocs.location.enhance;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface WifiFenceResultCallback extends IInterface {
    public static abstract class Stub extends Binder implements WifiFenceResultCallback {
        public Stub() {
            // Attaching the descriptor lets a caller in the same process get this object directly
            // from its IBinder.
            this.attachInterface(this, "com.oplus.ocs.location.enhance.WifiFenceResultCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is handled before code 1. Because the two codes differ, the
            // order of these checks does not change the result.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.oplus.ocs.location.enhance.WifiFenceResultCallback");
                return true;
            }
            if (code == 1) {
                data.enforceInterface("com.oplus.ocs.location.enhance.WifiFenceResultCallback");
                // The read order matches Proxy.onResult: typed list, then int, then string. A list
                // written as null is read back as null.
                this.onResult(data.createTypedArrayList(WifiFence.CREATOR), data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static final class Proxy implements WifiFenceResultCallback {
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
                    data.writeInterfaceToken("com.oplus.ocs.location.enhance.WifiFenceResultCallback");
                    data.writeTypedList(fences);
                    data.writeInt(errorCode);
                    data.writeString(message);
                    // Flags 0 waits for the receiver's onTransact to finish, so this call blocks
                    // the caller.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    // the interface method declares no RemoteException
                    throw new IllegalStateException(e);
                } finally {
                    // The parcels are recycled in finally so they return to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void onResult(List fences, int errorCode, String message);
}
