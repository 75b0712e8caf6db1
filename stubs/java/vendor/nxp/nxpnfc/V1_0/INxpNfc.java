// Stand-in for the NXP vendor HIDL HAL extension vendor.nxp.nxpnfc@1.0::INxpNfc, with the member the
// ndkhelper HAL helpers call. getService() gives the extension of this process (NxpNfcHal).
package vendor.nxp.nxpnfc.V1_0;

import android.os.RemoteException;

import java.util.ArrayList;

public interface INxpNfc {

    static INxpNfc getService() throws RemoteException {
        return NxpNfcHal.getInstance();
    }

    /** inOutData carries the request in and the reply out. */
    ArrayList<Byte> ioctl(long ioctlType, ArrayList<Byte> inOutData) throws RemoteException;
}
