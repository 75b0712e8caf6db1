/*
 * Defines the Binder contract for two vendor NFC queries and the Stub and Proxy pair that carries
 * them. A client passes the service's IBinder to Stub.asInterface. In the same process it gets the
 * local object; otherwise it gets a Proxy that writes the interface token and arguments into a
 * Parcel, transacts, and reads the reply. On the service side, Stub.onTransact checks the token,
 * calls the implementation, and writes a no-exception header followed by the result. Proxy and
 * Stub must agree on the transaction codes and on the order of values in each parcel.
 */
package com.quanenix.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The vendor extension of the "nfc" system service: the NFC work mode and the vendor features. */
public interface IVendorNfcAdapter extends IInterface {
    /**
     * The proxy writes this string as the interface token and onTransact checks it with
     * enforceInterface, so both sides must use the same value.
     */
    String DESCRIPTOR = "com.quanenix.nfc.IVendorNfcAdapter";

    int getNfcWorkMode() throws RemoteException;

    boolean hasFeature(String feature) throws RemoteException;

    abstract class Stub extends Binder implements IVendorNfcAdapter {
        static final int TRANSACTION_getNfcWorkMode = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * The codes are positional, so any peer that numbers these calls differently would run the
         * wrong method.
         */
        static final int TRANSACTION_hasFeature = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVendorNfcAdapter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A null binder yields null. queryLocalInterface returns the Stub itself when the
            // service lives in this process, which skips parcelling; otherwise calls go through a
            // Proxy.
            return iin instanceof IVendorNfcAdapter ? (IVendorNfcAdapter) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION answers with the descriptor so a caller can ask which
                // interface the binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getNfcWorkMode: {
                    // enforceInterface rejects the call when the token the caller wrote does not
                    // match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    int result = getNfcWorkMode();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_hasFeature: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = hasFeature(data.readString());
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0, and the proxy reads any nonzero value
                    // as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    // Codes not handled here fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IVendorNfcAdapter {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getNfcWorkMode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getNfcWorkMode, data, reply, 0);
                    // readException rethrows any exception the service wrote into the reply,
                    // before the result is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels are recycled on every path, including when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasFeature(String feature) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(feature);
                    mRemote.transact(TRANSACTION_hasFeature, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
