package com.quanenix.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The vendor extension of the "nfc" system service: the NFC work mode and the vendor features. */
public interface IVendorNfcAdapter extends IInterface {
    String DESCRIPTOR = "com.quanenix.nfc.IVendorNfcAdapter";

    int getNfcWorkMode() throws RemoteException;

    boolean hasFeature(String feature) throws RemoteException;

    abstract class Stub extends Binder implements IVendorNfcAdapter {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVendorNfcAdapter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IVendorNfcAdapter ? (IVendorNfcAdapter) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
