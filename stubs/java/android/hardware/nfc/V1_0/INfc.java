// Stand-in for the HIDL NFC HAL interface android.hardware.nfc@1.0::INfc (the HAL of the NFC controller),
// with the members the ndkhelper HAL helpers call; the death links are those of the HIDL base interface.
// getService() gives the controller's HAL of this process (V1_2.NfcHal), which serves every version.
package android.hardware.nfc.V1_0;

import android.os.IHwBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface INfc {

    static INfc getService() throws RemoteException {
        return android.hardware.nfc.V1_2.NfcHal.getInstance();
    }

    /** The methods below return NfcStatus codes, except write, which returns the bytes written. */
    int open(INfcClientCallback clientCallback) throws RemoteException;

    int write(ArrayList<Byte> data) throws RemoteException;

    int coreInitialized(ArrayList<Byte> data) throws RemoteException;

    int prediscover() throws RemoteException;

    int close() throws RemoteException;

    int controlGranted() throws RemoteException;

    int powerCycle() throws RemoteException;

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) throws RemoteException;
}
