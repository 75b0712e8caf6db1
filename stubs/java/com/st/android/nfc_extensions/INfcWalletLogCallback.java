// Stand-in for the ST NFC framework extension's callback interface
// com.st.android.nfc_extensions.INfcWalletLogCallback: a wallet receives the controller's firmware log
// entries through it.
package com.st.android.nfc_extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INfcWalletLogCallback extends IInterface {
    String DESCRIPTOR = "com.st.android.nfc_extensions.INfcWalletLogCallback";

    void onFwLogReceived(int option, byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements INfcWalletLogCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In this process the binder holds the interface itself. */
        public static INfcWalletLogCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INfcWalletLogCallback) {
                return (INfcWalletLogCallback) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
