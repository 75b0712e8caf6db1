// Stand-in for the ST NFC framework extension's binder interface
// com.st.android.nfc_extensions.INfcSettingsAdapter, which the ST vendor service implements
// (StNfcService.NfcSettingsAdapterService) and registers as "nfc_settings". Members: the ones that service
// implements.
package com.st.android.nfc_extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Unlike an AIDL-generated Stub, this one has no onTransact override, so settings calls from other
 * processes are not dispatched to these methods.
 */
public interface INfcSettingsAdapter extends IInterface {
    String DESCRIPTOR = "com.st.android.nfc_extensions.INfcSettingsAdapter";

    int getModeFlag(int mode) throws RemoteException;

    void setModeFlag(int mode, int flag) throws RemoteException;

    boolean isRoutingTableOverflow() throws RemoteException;

    boolean isShowOverflowMenu() throws RemoteException;

    List<ServiceEntry> getServiceEntryList(int user) throws RemoteException;

    void commitServiceEntryList(List<ServiceEntry> adjustedList) throws RemoteException;

    boolean isUiccConnected() throws RemoteException;

    boolean iseSEConnected() throws RemoteException;

    boolean isSEConnected(int SE_id) throws RemoteException;

    boolean EnableSE(String SE_id, boolean enable) throws RemoteException;

    List<String> getSecureElementsStatus() throws RemoteException;

    void registerNfcSettingsCallback(INfcSettingsCallback callback) throws RemoteException;

    void unregisterNfcSettingsCallback(INfcSettingsCallback callback) throws RemoteException;

    List<ServiceEntry> getNonAidBasedServiceEntryList(int user) throws RemoteException;

    void commitNonAidBasedServiceEntryList(List<ServiceEntry> adjustedList) throws RemoteException;

    boolean testServiceEntryList(List<ServiceEntry> testList) throws RemoteException;

    void setDefaultUserRoutes(List<DefaultRouteEntry> newRoutes) throws RemoteException;

    List<DefaultRouteEntry> getDefaultUserRoutes() throws RemoteException;

    List<DefaultRouteEntry> getEffectiveRoutes() throws RemoteException;

    int getAvailableSpaceForAid() throws RemoteException;

    abstract class Stub extends Binder implements INfcSettingsAdapter {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In this process the binder holds the interface itself. */
        public static INfcSettingsAdapter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INfcSettingsAdapter) {
                return (INfcSettingsAdapter) iin;
            }
            // A binder from another process gives null here, where AIDL-generated code would
            // return a proxy.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
