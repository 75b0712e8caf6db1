// Stand-in for the TMS NFC framework extension's client class com.tms.nfc.TmsNfcAdapter, with the members
// the vendor layer calls. It asks the "nfc" system service for its "tms" vendor interface (transaction 6
// of android.nfc.INfcAdapter with the vendor name, as VendorNfcAdapter does for "vendor") and calls the
// ITmsNfcAdapter it gets.
package com.tms.nfc;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public final class TmsNfcAdapter {
    private static final String TAG = "TmsNfcAdapter";
    private static TmsNfcAdapter sTmsNfcAdapter;
    private static ITmsNfcAdapter sService;

    private TmsNfcAdapter() {
    }

    /** Throws UnsupportedOperationException while the NFC service gives no TMS interface. */
    public static synchronized TmsNfcAdapter getDefaultAdapter(Context context) {
        if (sService == null) {
            sService = getTmsNfcAdapterInterface();
            if (sService == null) {
                Log.e(TAG, "could not retrieve TMS NFC service");
                throw new UnsupportedOperationException();
            }
        }
        if (sTmsNfcAdapter == null) {
            sTmsNfcAdapter = new TmsNfcAdapter();
        }
        return sTmsNfcAdapter;
    }

    private static ITmsNfcAdapter getTmsNfcAdapterInterface() {
        IBinder service = ServiceManager.getService("nfc");
        if (service == null) {
            return null;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.nfc.INfcAdapter");
            data.writeString("tms");
            service.transact(6, data, reply, 0);
            reply.readException();
            return ITmsNfcAdapter.Stub.asInterface(reply.readStrongBinder());
        } catch (RemoteException e) {
            Log.e(TAG, "getNfcAdapterVendorInterface failed", e);
            return null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** Whether the extended field detect mode is on. */
    public boolean isFieldDetectEnabled() {
        try {
            return sService.isFieldDetectEnabled();
        } catch (RemoteException e) {
            throw e.rethrowAsRuntimeException();
        }
    }

    /** Whether the TMS private extended field detect mode is on. */
    public boolean isTMSFieldDetectEnabled() {
        try {
            return sService.isTMSFieldDetectEnabled();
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
