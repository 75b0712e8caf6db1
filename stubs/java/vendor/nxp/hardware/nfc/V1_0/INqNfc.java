// Stand-in for the NXP vendor HIDL HAL extension vendor.nxp.hardware.nfc@1.0::INqNfc, with the member the
// ndkhelper HAL helpers call. getService() gives the extension of this process (V1_1.NqNfcHal).
package vendor.nxp.hardware.nfc.V1_0;

import android.os.RemoteException;

import java.util.ArrayList;

public interface INqNfc {

    static INqNfc getService() throws RemoteException {
        return vendor.nxp.hardware.nfc.V1_1.NqNfcHal.getInstance();
    }

    /** inOutData carries the request in and the reply out. */
    ArrayList<Byte> ioctl(long ioctlType, ArrayList<Byte> inOutData) throws RemoteException;
}
