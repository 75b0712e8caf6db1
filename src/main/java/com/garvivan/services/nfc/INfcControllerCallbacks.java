package com.garvivan.services.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface through which the NFC controller service reports the result of a request back to
 * the NfcController that made it.
 */
public interface INfcControllerCallbacks extends IInterface {
    String DESCRIPTOR = "com.garvivan.services.nfc.INfcControllerCallbacks";

    /** Result of enableNfcController: true if the controller is now on. */
    void onEnableNfcController(boolean isSuccess) throws RemoteException;

    /** New card emulation mode (NfcController.Callbacks.CARD_EMULATION_*). */
    void onCardEmulationMode(int mode) throws RemoteException;

    abstract class Stub extends Binder implements INfcControllerCallbacks {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In this process the binder holds the interface itself. */
        public static INfcControllerCallbacks asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INfcControllerCallbacks) {
                return (INfcControllerCallbacks) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
