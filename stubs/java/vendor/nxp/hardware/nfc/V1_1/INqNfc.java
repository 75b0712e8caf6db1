// Stand-in for the NXP vendor HIDL HAL extension vendor.nxp.hardware.nfc@1.1::INqNfc, which adds the HAL's
// own properties. getService() gives the extension of this process (NqNfcHal).
package vendor.nxp.hardware.nfc.V1_1;

import android.os.RemoteException;

public interface INqNfc extends vendor.nxp.hardware.nfc.V1_0.INqNfc {

    static INqNfc getService() throws RemoteException {
        return NqNfcHal.getInstance();
    }

    boolean setSystemProperty(String key, String value) throws RemoteException;

    /** An unknown key gives "". */
    String getSystemProperty(String key) throws RemoteException;
}
