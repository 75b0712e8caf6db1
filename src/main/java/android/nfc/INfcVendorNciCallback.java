/*
 * Binder interface that delivers vendor NCI responses and notifications, each as a gid, an oid and
 * a byte payload. A caller holding a remote binder gets a Proxy from Stub.asInterface. The Proxy
 * writes the three arguments in a fixed order and sends them as one-way transactions. On the
 * receiving side, Stub.onTransact reads them back in the same order and calls the implementation.
 * Responses travel as transaction code 1 and notifications as code 2, and both sides must agree on
 * these codes and on the argument order; Default supplies empty bodies.
 */
package android.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INfcVendorNciCallback extends IInterface {
    String DESCRIPTOR = "android.nfc.INfcVendorNciCallback";

    void onVendorNotificationReceived(int gid, int oid, byte[] payload) throws RemoteException;

    void onVendorResponseReceived(int gid, int oid, byte[] payload) throws RemoteException;

    public static abstract class Stub extends Binder implements INfcVendorNciCallback {
        /**
         * Transaction codes shared by onTransact and Proxy; responses use 1 and notifications use
         * 2, which is not the order in which the methods are declared.
         */
        static final int TRANSACTION_onVendorNotificationReceived = 2;
        static final int TRANSACTION_onVendorResponseReceived = 1;

        public Stub() {
            attachInterface(this, INfcVendorNciCallback.DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder lives in this process and implements the
         * interface, otherwise wraps the binder in a Proxy; a null binder yields null.
         */
        public static INfcVendorNciCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(INfcVendorNciCallback.DESCRIPTOR);
            if (iin == null || !(iin instanceof INfcVendorNciCallback)) {
                return new Proxy(obj);
            }
            return (INfcVendorNciCallback) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = INfcVendorNciCallback.DESCRIPTOR;
            // Only codes in the user transaction range are checked for the interface token, so a
            // parcel written for another interface fails here before any argument is read.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(descriptor);
            }
            // A request for the interface descriptor is answered by writing DESCRIPTOR into the
            // reply.
            if (code == 1598968902) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case 1:
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    byte[] _arg2 = data.createByteArray();
                    // Fails if bytes remain after the payload, so a sender that writes extra
                    // arguments is caught instead of being silently accepted.
                    data.enforceNoDataAvail();
                    onVendorResponseReceived(_arg0, _arg1, _arg2);
                    return true;
                case 2:
                    int _arg02 = data.readInt();
                    int _arg12 = data.readInt();
                    byte[] _arg22 = data.createByteArray();
                    data.enforceNoDataAvail();
                    onVendorNotificationReceived(_arg02, _arg12, _arg22);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements INfcVendorNciCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return INfcVendorNciCallback.DESCRIPTOR;
            }

            @Override
            public void onVendorResponseReceived(int gid, int oid, byte[] payload) throws RemoteException {
                Parcel _data = Parcel.obtain(asBinder());
                try {
                    _data.writeInterfaceToken(INfcVendorNciCallback.DESCRIPTOR);
                    _data.writeInt(gid);
                    _data.writeInt(oid);
                    _data.writeByteArray(payload);
                    // Flag 1 with a null reply makes the call one-way: it returns once the
                    // transaction is queued, and no result or remote exception comes back.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onVendorNotificationReceived(int gid, int oid, byte[] payload) throws RemoteException {
                Parcel _data = Parcel.obtain(asBinder());
                try {
                    _data.writeInterfaceToken(INfcVendorNciCallback.DESCRIPTOR);
                    _data.writeInt(gid);
                    _data.writeInt(oid);
                    _data.writeByteArray(payload);
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Does nothing for both callbacks and returns a null binder, so it has no binder to hand to
     * another process.
     */
    public static class Default implements INfcVendorNciCallback {
        @Override
        public void onVendorResponseReceived(int _aidl_gid, int _aidl_oid, byte[] _aidl_payload) throws RemoteException {
        }

        @Override
        public void onVendorNotificationReceived(int _aidl_gid, int _aidl_oid, byte[] _aidl_payload) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
