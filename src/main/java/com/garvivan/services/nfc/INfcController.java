package com.garvivan.services.nfc;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the NFC controller service ("nfccontroller") that NfcController and
 * OffHostService call. Status results are NfcController.SUCCESS or one of the ERROR_* codes.
 */
public interface INfcController extends IInterface {
    String DESCRIPTOR = "com.garvivan.services.nfc.INfcController";

    boolean isEnabled() throws RemoteException;

    /** The result arrives through callbacks.onEnableNfcController. */
    void enableNfcController(INfcControllerCallbacks callbacks) throws RemoteException;

    boolean isCardEmulationEnabled() throws RemoteException;

    /** The new mode arrives through callbacks.onCardEmulationMode. */
    int enableCardEmulationMode(INfcControllerCallbacks callbacks) throws RemoteException;

    int disableCardEmulationMode(INfcControllerCallbacks callbacks) throws RemoteException;

    /** Null when an argument is not valid. */
    OffHostService defineOffHostService(String description, String seName, String packageName,
            String className) throws RemoteException;

    int deleteOffHostService(String packageName, OffHostService service) throws RemoteException;

    OffHostService[] getOffHostServices(String packageName) throws RemoteException;

    OffHostService getDefaultOffHostService(String packageName) throws RemoteException;

    /** The image of the package's resource, or null when there is none. */
    Bitmap getBanner(String packageName, int resourceId) throws RemoteException;

    int commit(OffHostService service) throws RemoteException;

    abstract class Stub extends Binder implements INfcController {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In this process the binder holds the interface itself. */
        public static INfcController asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INfcController) {
                return (INfcController) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
