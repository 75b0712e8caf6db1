// Stand-in for the vendor HIDL service vendor.oplus.hardware.nfc@1.0::IOplusNfc, which reports which NFC
// controller the phone carries. getService() gives this process's one service (OplusNfcHal).
package vendor.oplus.hardware.nfc.V1_0;

import android.os.RemoteException;

public interface IOplusNfc {

    static IOplusNfc getService() throws RemoteException {
        return OplusNfcHal.getInstance();
    }

    /** One of the OplusNfcChipVersion codes. */
    byte getChipVersion() throws RemoteException;
}
