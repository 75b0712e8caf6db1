// Stand-in for the TMS vendor HIDL HAL extension vendor.tms.tmsnfc@1.0::ITmsNfc, with the members the
// ndkhelper HAL helpers call. getService() gives the extension of this process (TmsNfcHal).
package vendor.tms.tmsnfc.V1_0;

import android.os.RemoteException;

public interface ITmsNfc {

    static ITmsNfc getService() throws RemoteException {
        return TmsNfcHal.getInstance();
    }

    /** An unknown key gives "". */
    String getVendorParam(String key) throws RemoteException;

    boolean isConfigModified(byte tmsConfig) throws RemoteException;

    boolean setTmsTransitConfig(String configStr) throws RemoteException;
}
