// Stand-in for the NXP NFC framework extension's client class com.nxp.nfc.NxpNfcAdapter, with the members
// the vendor layer calls. Like the framework, it asks the "nfc" system service for its "nxp" vendor
// interface (transaction 6 of android.nfc.INfcAdapter with the vendor name, as VendorNfcAdapter does for
// "vendor") and calls the INxpNfcAdapter it gets.
package com.nxp.nfc;

import android.nfc.NfcAdapter;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public final class NxpNfcAdapter {
    private static final String TAG = "NxpNfcAdapter";
    private static NxpNfcAdapter sNxpNfcAdapter;
    private static INxpNfcAdapter sService;

    private NxpNfcAdapter() {
    }

    /**
     * Throws UnsupportedOperationException while the NFC service gives no NXP interface. The
     * adapter is the framework's; the NXP interface comes from the same "nfc" service.
     */
    public static synchronized NxpNfcAdapter getNxpNfcAdapter(NfcAdapter adapter) {
        if (sService == null) {
            sService = getNxpNfcAdapterInterface();
            if (sService == null) {
                Log.e(TAG, "could not retrieve NXP NFC service");
                throw new UnsupportedOperationException();
            }
        }
        if (sNxpNfcAdapter == null) {
            sNxpNfcAdapter = new NxpNfcAdapter();
        }
        return sNxpNfcAdapter;
    }

    private static INxpNfcAdapter getNxpNfcAdapterInterface() {
        IBinder service = ServiceManager.getService("nfc");
        if (service == null) {
            return null;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.nfc.INfcAdapter");
            data.writeString("nxp");
            service.transact(6, data, reply, 0);
            reply.readException();
            return INxpNfcAdapter.Stub.asInterface(reply.readStrongBinder());
        } catch (RemoteException e) {
            Log.e(TAG, "getNfcAdapterVendorInterface failed", e);
            return null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public boolean isFieldDetectEnabled() {
        try {
            return sService.isFieldDetectEnabled();
        } catch (RemoteException e) {
            throw e.rethrowAsRuntimeException();
        }
    }

    /** Returns the controller status, 0 on success. */
    public int startExtendedFieldDetectMode(int detectionTimeout) {
        try {
            return sService.startExtendedFieldDetectMode(detectionTimeout);
        } catch (RemoteException e) {
            throw e.rethrowAsRuntimeException();
        }
    }

    /** Returns the controller status, 0 on success. */
    public int stopExtendedFieldDetectMode() {
        try {
            return sService.stopExtendedFieldDetectMode();
        } catch (RemoteException e) {
            throw e.rethrowAsRuntimeException();
        }
    }
}
