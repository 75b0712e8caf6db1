// Stand-in for the TMS vendor AIDL HAL extension vendor.tms.tmsnfc_aidl.ITmsNfc, with the members the
// ndkhelper HAL helpers call. They look it up as "<DESCRIPTOR>/default" in ServiceManager, and only when the
// AIDL NFC HAL (android.hardware.nfc.INfc) is registered there.
package vendor.tms.tmsnfc_aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITmsNfc extends IInterface {
    String DESCRIPTOR = "vendor.tms.tmsnfc_aidl.ITmsNfc";

    /** An unknown key gives "". */
    String getVendorParam(String key) throws RemoteException;

    boolean isConfigModified(byte tmsConfig) throws RemoteException;

    boolean setTmsTransitConfig(String configStr) throws RemoteException;

    abstract class Stub extends Binder implements ITmsNfc {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In this process the binder holds the interface itself. */
        public static ITmsNfc asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITmsNfc) {
                return (ITmsNfc) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
