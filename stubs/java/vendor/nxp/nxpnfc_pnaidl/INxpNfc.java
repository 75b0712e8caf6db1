// Stand-in for the NXP vendor AIDL HAL extension vendor.nxp.nxpnfc_pnaidl.INxpNfc (for the PN5xx
// controllers), with the member the ndkhelper HAL helpers call. They look it up as "<DESCRIPTOR>/default" in
// ServiceManager, and only when the AIDL NFC HAL (android.hardware.nfc.INfc) is registered there.
package vendor.nxp.nxpnfc_pnaidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INxpNfc extends IInterface {
    String DESCRIPTOR = "vendor.nxp.nxpnfc_pnaidl.INxpNfc";

    /** inOutData carries the request in; the reply comes back. */
    byte[] ioctl(long ioctlType, byte[] inOutData) throws RemoteException;

    abstract class Stub extends Binder implements INxpNfc {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In this process the binder holds the interface itself. */
        public static INxpNfc asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INxpNfc) {
                return (INxpNfc) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
