/*
 * Defines a Binder callback that carries a single status string for Wi-Fi fences. Stub receives
 * transaction code 1, checks the descriptor and calls onStatus. Proxy wraps a remote IBinder and
 * sends the string with the same descriptor and code. Any other code goes to Binder's default
 * handling.
 */
package com.oplus.ocs.location.enhance;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface WifiFenceStatusCallback extends IInterface {
    public static abstract class Stub extends Binder implements WifiFenceStatusCallback {
        public Stub() {
            // Attaching the descriptor lets a caller in the same process get this object directly,
            // without a Proxy.
            this.attachInterface(this, "com.oplus.ocs.location.enhance.WifiFenceStatusCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Returns the descriptor for the framework's interface query before any call is
            // dispatched.
            if (IBinder.INTERFACE_TRANSACTION == code) {
                reply.writeString("com.oplus.ocs.location.enhance.WifiFenceStatusCallback");
                return true;
            }

            if (code == 1) {
                data.enforceInterface("com.oplus.ocs.location.enhance.WifiFenceStatusCallback");
                // The string may arrive as null if Proxy was given null, so implementations must
                // handle it.
                this.onStatus(data.readString());
                reply.writeNoException();
                return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        public static final class Proxy implements WifiFenceStatusCallback {

            private IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onStatus(String status) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.ocs.location.enhance.WifiFenceStatusCallback");
                    data.writeString(status);
                    // The call is synchronous, so the sender waits until the receiver has
                    // processed the status.
                    remote.transact(1, data, reply, 0);
                    // Rethrows any exception the receiver recorded in the reply.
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

    void onStatus(String status);
}
