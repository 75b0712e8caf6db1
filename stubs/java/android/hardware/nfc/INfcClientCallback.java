// Stand-in for the AIDL NFC HAL callback android.hardware.nfc.INfcClientCallback: the HAL hands the
// stack its NCI packets (sendData) and its events with a status (sendEvent, NfcEvent/NfcStatus codes).
package android.hardware.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INfcClientCallback extends IInterface {
    String DESCRIPTOR = "android.hardware.nfc.INfcClientCallback";

    void sendData(byte[] data) throws RemoteException;

    void sendEvent(int event, int status) throws RemoteException;

    abstract class Stub extends Binder implements INfcClientCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The callback lives in this process, so the binder holds the interface itself. */
        public static INfcClientCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INfcClientCallback) {
                return (INfcClientCallback) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
