// Stand-in for the AIDL NFC HAL interface android.hardware.nfc.INfc (the HAL of the NFC controller), with
// the members the ndkhelper HAL helpers call. The helpers look it up as "<DESCRIPTOR>/default" in
// ServiceManager; when nothing is registered there they use the HIDL HAL (V1_2.INfc) instead.
package android.hardware.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INfc extends IInterface {
    String DESCRIPTOR = "android.hardware.nfc.INfc";

    void open(INfcClientCallback clientCallback) throws RemoteException;

    /** type 0 is the normal close, 1 the close for power-off. */
    void close(int type) throws RemoteException;

    void coreInitialized() throws RemoteException;

    void factoryReset() throws RemoteException;

    NfcConfig getConfig() throws RemoteException;

    void powerCycle() throws RemoteException;

    void preDiscover() throws RemoteException;

    /** Returns the number of bytes written. */
    int write(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements INfc {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service lives in this process, so the binder holds the interface itself. */
        public static INfc asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INfc) {
                return (INfc) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
