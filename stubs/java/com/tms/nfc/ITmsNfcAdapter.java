// Stand-in for the TMS NFC framework extension's binder interface: the binder the TMS vendor service
// hands out as its vendor interface, which TmsNfcAdapter calls. Members: the ones TmsNfcAdapter's callers
// use. The extended field detect mode and the TMS private one are separate modes.
package com.tms.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITmsNfcAdapter extends IInterface {
    String DESCRIPTOR = "com.tms.nfc.ITmsNfcAdapter";

    boolean isFieldDetectEnabled() throws RemoteException;

    boolean isTMSFieldDetectEnabled() throws RemoteException;

    /** Returns the controller status, 0 on success. */
    int startExtendedFieldDetectMode(int detectionTimeout) throws RemoteException;

    /** Returns the controller status, 0 on success. */
    int stopExtendedFieldDetectMode() throws RemoteException;

    abstract class Stub extends Binder implements ITmsNfcAdapter {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In this process the binder holds the interface itself. */
        public static ITmsNfcAdapter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITmsNfcAdapter) {
                return (ITmsNfcAdapter) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
