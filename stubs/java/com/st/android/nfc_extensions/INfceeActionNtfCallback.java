// Stand-in for the ST NFC framework extension's callback interface
// com.st.android.nfc_extensions.INfceeActionNtfCallback: a wallet receives the NFCEE action notifications
// through it.
package com.st.android.nfc_extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INfceeActionNtfCallback extends IInterface {
    String DESCRIPTOR = "com.st.android.nfc_extensions.INfceeActionNtfCallback";

    void onNfceeActionNtfReceived(int option, byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements INfceeActionNtfCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In this process the binder holds the interface itself. */
        public static INfceeActionNtfCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INfceeActionNtfCallback) {
                return (INfceeActionNtfCallback) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
