// Stand-in for the ST NFC framework extension's binder interface
// com.st.android.nfc_extensions.INfcWalletAdapter, which the ST vendor service implements
// (StNfcService.NfcWalletAdapterService). Members: the ones that service implements with @Override.
package com.st.android.nfc_extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INfcWalletAdapter extends IInterface {
    String DESCRIPTOR = "com.st.android.nfc_extensions.INfcWalletAdapter";

    boolean keepEseSwpActive(boolean enabled) throws RemoteException;

    boolean setMuteTech(boolean A, boolean B, boolean F) throws RemoteException;

    boolean setObserverMode(boolean enabled) throws RemoteException;

    boolean registerStLogCallback(INfcWalletLogCallback callback) throws RemoteException;

    /** Hands each firmware log entry to the registered log callback. */
    void onStLogData(int option, byte[][] data) throws RemoteException;

    boolean unregisterStLogCallback() throws RemoteException;

    boolean rotateRfParameters(boolean swiping) throws RemoteException;

    boolean setSEFelicaCardEnabled(boolean enabled) throws RemoteException;

    boolean registerNfceeActionNtfCallback(INfceeActionNtfCallback callback) throws RemoteException;

    boolean unregisterNfceeActionNtfCallback() throws RemoteException;

    boolean setForceSAK(boolean enabled, int iSak2) throws RemoteException;

    boolean seteSEInCardSwitching(boolean iSwitching) throws RemoteException;

    abstract class Stub extends Binder implements INfcWalletAdapter {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In this process the binder holds the interface itself. */
        public static INfcWalletAdapter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INfcWalletAdapter) {
                return (INfcWalletAdapter) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
