// Stand-in for the HIDL NFC HAL callback android.hardware.nfc@1.0::INfcClientCallback: the HAL hands the
// stack its events with a status (NfcEvent/NfcStatus codes) and its NCI packets.
package android.hardware.nfc.V1_0;

import android.os.RemoteException;

import java.util.ArrayList;

public interface INfcClientCallback {

    void sendEvent(int event, int status) throws RemoteException;

    void sendData(ArrayList<Byte> data) throws RemoteException;
}
