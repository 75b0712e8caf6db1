// Stand-in for the HIDL NFC HAL interface android.hardware.nfc@1.1::INfc, with the members the ndkhelper
// HAL helpers call. getService() gives the controller's HAL of this process (V1_2.NfcHal).
package android.hardware.nfc.V1_1;

import android.os.RemoteException;

public interface INfc extends android.hardware.nfc.V1_0.INfc {

    static INfc getService() throws RemoteException {
        return android.hardware.nfc.V1_2.NfcHal.getInstance();
    }

    void factoryReset() throws RemoteException;

    /** Returns an NfcStatus code. */
    int closeForPowerOffCase() throws RemoteException;

    /** Returns an NfcStatus code. */
    int open_1_1(INfcClientCallback clientCallback) throws RemoteException;

    NfcConfig getConfig() throws RemoteException;
}
