// Stand-in for the HIDL NFC HAL interface android.hardware.nfc@1.2::INfc, with the members the ndkhelper
// HAL helpers call. getService() gives the controller's HAL of this process (NfcHal).
package android.hardware.nfc.V1_2;

import android.os.RemoteException;

public interface INfc extends android.hardware.nfc.V1_1.INfc {

    static INfc getService() throws RemoteException {
        return NfcHal.getInstance();
    }

    NfcConfig getConfig_1_2() throws RemoteException;
}
