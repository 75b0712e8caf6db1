// Stand-in for the NXP NFC framework extension's binder interface com.nxp.nfc.INxpNfcAdapter, which the
// NXP vendor service implements (NxpNfcService.NxpNfcAdapterService) and NxpNfcAdapter calls. Members: the
// ones that service implements with @Override.
package com.nxp.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

public interface INxpNfcAdapter extends IInterface {
    String DESCRIPTOR = "com.nxp.nfc.INxpNfcAdapter";

    INxpNfcAdapterExtras getNxpNfcAdapterExtrasInterface() throws RemoteException;

    void MifareDesfireRouteSet(int routeLoc, boolean onPowerState, boolean offPowerState, boolean BatOffPowerState) throws RemoteException;

    void MifareCLTRouteSet(int routeLoc, boolean onPowerState, boolean offPowerState, boolean BatOffPowerState) throws RemoteException;

    void NfcFRouteSet(int routeLoc, boolean onPowerState, boolean offPowerState, boolean BatOffPowerState) throws RemoteException;

    int[] getActiveSecureElementList(String pkg) throws RemoteException;

    boolean mPOSGetReaderMode(String pkg) throws RemoteException;

    void changeDiscoveryTech(IBinder b, int pollTech, int listenTech) throws RemoteException;

    void stopPoll(String pkg, int readerType) throws RemoteException;

    void startPoll(String pkg) throws RemoteException;

    void MifareDesfireRouteSet(int modeVal) throws RemoteException;

    void DefaultRouteSet(int modeVal) throws RemoteException;

    void MifareCLTRouteSet(int modeVal) throws RemoteException;

    void DefaultRouteSet(int routeLoc, boolean onPowerState, boolean offPowerState, boolean BatOffPowerState) throws RemoteException;

    int GetDefaultRouteEntry() throws RemoteException;

    byte[] readerPassThruMode(byte pattern, byte modulation) throws RemoteException;

    byte[] transceiveAppData(byte[] data) throws RemoteException;

    int setConfig(String configStr, String pkg) throws RemoteException;

    int changeRfParams(byte[] parameter, boolean persist) throws RemoteException;

    int changeRfParamsByConfig(byte[] config) throws RemoteException;

    int selectUicc(int uiccSlot) throws RemoteException;

    List<NfcAidServiceInfo> getServicesAidInfo(int category, String className) throws RemoteException;

    int updateServiceState(int userId, Map map) throws RemoteException;

    int getMaxAidRoutingTableSize() throws RemoteException;

    int getCommittedAidRoutingTableSize() throws RemoteException;

    int getSelectedUicc() throws RemoteException;

    int activateSeInterface() throws RemoteException;

    int deactivateSeInterface() throws RemoteException;

    int setFieldDetectMode(boolean enable) throws RemoteException;

    boolean isFieldDetectEnabled() throws RemoteException;

    int startRssiMode(int interval) throws RemoteException;

    int stopRssiMode() throws RemoteException;

    boolean isRssiEnabled() throws RemoteException;

    int doWriteT4tData(byte[] fileId, byte[] data, int numBytes) throws RemoteException;

    byte[] doReadT4tData(byte[] fileId) throws RemoteException;

    int enableDebugNtf(byte type) throws RemoteException;

    int startExtendedFieldDetectMode(int onTime) throws RemoteException;

    int stopExtendedFieldDetectMode() throws RemoteException;

    int startCardEmulation() throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one does not override onTransact, so calls arriving from
     * another process are not unmarshalled or passed to these methods.
     */
    abstract class Stub extends Binder implements INxpNfcAdapter {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In this process the binder holds the interface itself. */
        public static INxpNfcAdapter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // An AIDL-generated asInterface wraps a binder with no local interface in a Proxy that
            // forwards each call to the other process. This stub returns null in that case
            // instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INxpNfcAdapter) {
                return (INxpNfcAdapter) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
