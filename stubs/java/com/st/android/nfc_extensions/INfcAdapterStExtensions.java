// Stand-in for the ST NFC framework extension's binder interface
// com.st.android.nfc_extensions.INfcAdapterStExtensions, which the ST vendor service implements
// (StNfcService.StExtrasService) and registers as "nfc.st_ext". Members: the ones that service implements.
package com.st.android.nfc_extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.st.android.nfc_dta_extensions.INfcAdapterStDtaExtensions;

/**
 * Unlike an AIDL-generated Stub, this one has no onTransact override, so incoming transactions
 * from other processes never reach the firmware, routing, HCI or secure element methods declared
 * here.
 */
public interface INfcAdapterStExtensions extends IInterface {
    String DESCRIPTOR = "com.st.android.nfc_extensions.INfcAdapterStExtensions";

    byte[] getFirmwareVersion() throws RemoteException;

    byte[] getHWVersion() throws RemoteException;

    byte[] getSWVersion() throws RemoteException;

    int loopback() throws RemoteException;

    boolean getHceCapability() throws RemoteException;

    void setRfConfiguration(int modeBitmap, byte[] bitmap) throws RemoteException;

    int getRfConfiguration(byte[] bitmap) throws RemoteException;

    void setRfBitmap(int modeBitmap) throws RemoteException;

    boolean getProprietaryConfigSettings(int SubSet_id, int index, int bit) throws RemoteException;

    void setProprietaryConfigSettings(int SubSet_id, int index, int bit, boolean status) throws RemoteException;

    int getPipesList(int host_id, byte[] pipeList) throws RemoteException;

    void getPipeInfo(int host_id, int pipe_id, byte[] info) throws RemoteException;

    byte[] getATR() throws RemoteException;

    boolean connectEE(int SE_id) throws RemoteException;

    byte[] transceiveEE(int SE_id, byte[] apduCmd) throws RemoteException;

    boolean disconnectEE(int SE_id) throws RemoteException;

    int connectGate(int host_id, int gate_id) throws RemoteException;

    byte[] transceive(int pipe_id, int hci_cmd, byte[] data) throws RemoteException;

    void disconnectGate(int pipe_id) throws RemoteException;

    void setNciConfig(int configId, byte[] cfg) throws RemoteException;

    byte[] getNciConfig(int configId) throws RemoteException;

    int getAvailableHciHostList(byte[] nfcEeList, byte[] conInfo) throws RemoteException;

    boolean getBitPropConfig(int SubSet_id, int index, int bit) throws RemoteException;

    void setBitPropConfig(int SubSet_id, int index, int bit, boolean status) throws RemoteException;

    void forceRouting(int routeId, int route) throws RemoteException;

    void stopforceRouting() throws RemoteException;

    void sendPropSetConfig(int SubSet_id, int config_id, byte[] config) throws RemoteException;

    byte[] sendPropGetConfig(int SubSet_id, int config_id) throws RemoteException;

    byte[] sendPropTestCmd(int Command_id, byte[] PropTestCmdData) throws RemoteException;

    byte[] getCustomerData() throws RemoteException;

    INfcAdapterStDtaExtensions getNfcAdapterStDtaExtensionsInterface() throws RemoteException;

    INfcWalletAdapter getNfcWalletAdapterInterface() throws RemoteException;

    INfcSettingsAdapter getNfcSettingsAdapterInterface() throws RemoteException;

    void programHceParameters(boolean enable, byte routing, byte options, byte appTech, byte[] rats, byte appTech2, byte[] loaderRoute) throws RemoteException;

    abstract class Stub extends Binder implements INfcAdapterStExtensions {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In this process the binder holds the interface itself. */
        public static INfcAdapterStExtensions asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INfcAdapterStExtensions) {
                return (INfcAdapterStExtensions) iin;
            }
            // A binder that lives in another process has no local interface, so this returns null
            // instead of the proxy an AIDL-generated asInterface would build; only same-process
            // callers get a usable interface.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
