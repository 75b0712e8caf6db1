// Stand-in for the HIDL NFC HAL callback android.hardware.nfc@1.1::INfcClientCallback, which adds the
// 1.1 event codes (NfcEvent of 1.1). Stub is the base the stack's callbacks extend.
package android.hardware.nfc.V1_1;

import android.os.RemoteException;

public interface INfcClientCallback extends android.hardware.nfc.V1_0.INfcClientCallback {

    void sendEvent_1_1(int event, int status) throws RemoteException;

    abstract class Stub implements INfcClientCallback {
    }
}
