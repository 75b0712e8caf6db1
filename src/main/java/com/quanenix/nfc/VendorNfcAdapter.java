/*
 * Gives a process-wide singleton for a vendor NFC extension that is reached through the system
 * "nfc" service. The extension binder comes from a raw transaction on that service and is wrapped
 * as IVendorNfcAdapter. The static sVendorService is shared by all calls and is fetched again
 * lazily whenever it is null. Each query that hits a RemoteException calls
 * attemptDeadServiceRecovery to fetch the binder again and retries once, falling back to 0 or
 * false.
 */
package com.quanenix.nfc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public final class VendorNfcAdapter {
    /**
     * Becomes true only after a binder is first obtained and is never reset, so later calls reuse
     * the singleton even if the service is lost.
     */
    static boolean sIsInitialized = false;
    private static VendorNfcAdapter sVendorAdapter = null;
    private static IVendorNfcAdapter sVendorService = null;

    private VendorNfcAdapter() {
    }

    /**
     * Throws UnsupportedOperationException when the vendor binder cannot be obtained, so callers
     * only ever hold an instance after one successful lookup.
     */
    public static synchronized VendorNfcAdapter getVendorNfcAdapter() {
        if (!sIsInitialized) {
            sVendorService = getVendorNfcAdapterInterface();
            if (sVendorService != null) {
                sIsInitialized = true;
            } else {
                Log.e("VendorNfcAdapter", "could not retrieve VENDOR NFC service");
                throw new UnsupportedOperationException();
            }
        }
        if (sVendorAdapter == null) {
            sVendorAdapter = new VendorNfcAdapter();
        }
        return sVendorAdapter;
    }

    // Asks the NFC system service (transaction 6) for the binder of the named vendor extension
    private static IBinder getNfcAdapterVendorInterface(String str) throws RemoteException {
        IBinder service = ServiceManager.getService("nfc");
        if (service == null) {
            return null;
        }
        // Both parcels are recycled in the finally block, even when transact or readException
        // throws.
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("android.nfc.INfcAdapter");
            obtain.writeString(str);
            service.transact(6, obtain, obtain2, 0);
            // Rethrows any exception that the remote side wrote into the reply, before the binder
            // is read.
            obtain2.readException();
            return obtain2.readStrongBinder();
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    /**
     * Returns null both when the extension binder is missing and on RemoteException, so callers
     * only see null.
     */
    private static IVendorNfcAdapter getVendorNfcAdapterInterface() {
        try {
            IBinder nfcAdapterVendorInterface = getNfcAdapterVendorInterface("vendor");
            if (nfcAdapterVendorInterface == null) {
                return null;
            }
            return IVendorNfcAdapter.Stub.asInterface(nfcAdapterVendorInterface);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * If the "nfc" service itself is gone, sVendorService is left as it was; otherwise it is
     * replaced, and it may become null.
     */
    private static void attemptDeadServiceRecovery(Exception exc) {
        Log.e("VendorNfcAdapter", "Service dead - attempting to recover", exc);
        if (ServiceManager.getService("nfc") == null) {
            Log.e("VendorNfcAdapter", "could not retrieve NFC service during service recovery");
            return;
        }
        sVendorService = getVendorNfcAdapterInterface();
    }

    public int getNfcWorkMode() {
        try {
            if (sVendorService == null) {
                sVendorService = getVendorNfcAdapterInterface();
            }
            if (sVendorService != null) {
                return sVendorService.getNfcWorkMode();
            }
            Log.e("VendorNfcAdapter", "VendorNfcService is NULL.");
            // A return of 0 covers both a missing service and a RemoteException; a RemoteException
            // first triggers one recovery and retry.
            return 0;
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
            try {
                if (sVendorService != null) {
                    return sVendorService.getNfcWorkMode();
                }
            } catch (RemoteException e2) {
                Log.e("VendorNfcAdapter", "getNfcWorkMode fail!" + e2.getMessage());
            }
            return 0;
        }
    }

    /**
     * A RemoteException here leads to one recovery and one more attempt through dohasFeature, so
     * at most two remote calls are made.
     */
    public boolean hasFeature(String str) {
        try {
            if (sVendorService == null) {
                sVendorService = getVendorNfcAdapterInterface();
            }
            if (sVendorService != null) {
                return sVendorService.hasFeature(str);
            }
            Log.e("VendorNfcAdapter", "VendorNfcService is NULL.");
            return false;
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
            return dohasFeature(str);
        }
    }

    /**
     * Same lookup as hasFeature, but a second RemoteException is only logged and gives false, with
     * no further recovery.
     */
    private boolean dohasFeature(String str) {
        try {
            if (sVendorService == null) {
                sVendorService = getVendorNfcAdapterInterface();
            }
            if (sVendorService != null) {
                return sVendorService.hasFeature(str);
            }
            Log.e("VendorNfcAdapter", "VendorNfcService is NULL.");
            return false;
        } catch (RemoteException e) {
            Log.e("VendorNfcAdapter", "dohasFeature fail!" + e.getMessage());
            return false;
        }
    }
}
