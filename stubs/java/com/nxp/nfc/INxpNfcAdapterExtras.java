// Stand-in for the NXP NFC framework extension's binder interface com.nxp.nfc.INxpNfcAdapterExtras (the
// embedded secure element's extras), which the NXP vendor service implements
// (NxpNfcService.NxpNfcAdapterExtrasService). Members: the ones that service implements.
package com.nxp.nfc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INxpNfcAdapterExtras extends IInterface {
    String DESCRIPTOR = "com.nxp.nfc.INxpNfcAdapterExtras";

    boolean accessControlForCOSU(int type) throws RemoteException;

    boolean reset(String pkg) throws RemoteException;

    /** The bundle holds "e" (0 or an error code), and "out" (the ATR) or "m" (the error message). */
    Bundle getAtr(String pkg) throws RemoteException;

    abstract class Stub extends Binder implements INxpNfcAdapterExtras {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In this process the binder holds the interface itself. */
        public static INxpNfcAdapterExtras asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INxpNfcAdapterExtras) {
                return (INxpNfcAdapterExtras) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
