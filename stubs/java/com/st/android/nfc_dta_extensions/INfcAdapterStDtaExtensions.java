// Stand-in for the ST NFC framework extension's binder interface
// com.st.android.nfc_dta_extensions.INfcAdapterStDtaExtensions (device test application controls), which
// the ST vendor service implements (StNfcService.StDtaExtrasService). Members: the ones that service
// implements.
package com.st.android.nfc_dta_extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Unlike an AIDL-generated Stub, this one overrides no onTransact, so calls from other processes
 * are not dispatched to these methods.
 */
public interface INfcAdapterStDtaExtensions extends IInterface {
    String DESCRIPTOR = "com.st.android.nfc_dta_extensions.INfcAdapterStDtaExtensions";

    boolean initialize() throws RemoteException;

    boolean deinitialize() throws RemoteException;

    void setPatternNb(int pattern) throws RemoteException;

    void setCrVersion(byte crVersion) throws RemoteException;

    void setConnectionDevicesLimit(byte type_A, byte type_B, byte type_F, byte type_V) throws RemoteException;

    void setListenNfcaUidMode(byte mode) throws RemoteException;

    void setT4atNfcdepPrio(byte prio) throws RemoteException;

    void setFsdFscExtension(boolean support) throws RemoteException;

    void setLlcpMode(int miux_mode) throws RemoteException;

    void setSnepMode(byte role, byte server_type, byte request_type, byte data_type, boolean disc_incorrect_len) throws RemoteException;

    int enableDiscovery(byte con_poll, byte con_listen_dep, byte con_listen_t4tp, boolean con_listen_t3tp, boolean con_listen_acm, byte con_bitr_f, byte con_bitr_acm) throws RemoteException;

    boolean disableDiscovery() throws RemoteException;

    abstract class Stub extends Binder implements INfcAdapterStDtaExtensions {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In this process the binder holds the interface itself. */
        public static INfcAdapterStDtaExtensions asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INfcAdapterStDtaExtensions) {
                return (INfcAdapterStDtaExtensions) iin;
            }
            // A binder from another process gives null here, where AIDL would wrap it in a proxy.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
