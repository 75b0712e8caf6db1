// Stand-in for the ST NFC framework extension's callback interface
// com.st.android.nfc_extensions.INfcSettingsCallback, which settings clients register with the ST vendor
// service. No member of it is called in this program yet.
package com.st.android.nfc_extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INfcSettingsCallback extends IInterface {
    String DESCRIPTOR = "com.st.android.nfc_extensions.INfcSettingsCallback";

    abstract class Stub extends Binder implements INfcSettingsCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In this process the binder holds the interface itself. */
        public static INfcSettingsCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INfcSettingsCallback) {
                return (INfcSettingsCallback) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
