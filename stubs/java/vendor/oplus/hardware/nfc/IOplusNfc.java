// Stand-in for the vendor AIDL service vendor.oplus.hardware.nfc.IOplusNfc, which reports which NFC
// controller the phone carries. NfcChipManager looks it up as "<DESCRIPTOR>/default" in ServiceManager;
// when nothing is registered under that name it falls back to the HIDL service (V1_0.IOplusNfc).
package vendor.oplus.hardware.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOplusNfc extends IInterface {
    String DESCRIPTOR = "vendor.oplus.hardware.nfc.IOplusNfc";

    /** One of the OplusNfcChipVersion codes. */
    byte getChipVersion() throws RemoteException;

    abstract class Stub extends Binder implements IOplusNfc {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service lives in this process, so the binder holds the interface itself. */
        public static IOplusNfc asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IOplusNfc) {
                return (IOplusNfc) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
