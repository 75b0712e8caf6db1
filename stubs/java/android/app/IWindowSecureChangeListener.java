// Stand-in for a vendor framework's window-security listener (android.app.IWindowSecureChangeListener, absent
// from Android 15): told when a window holding secure content is shown or goes.
package android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWindowSecureChangeListener extends IInterface {
    void onSecureChangeCallback(String windowName, boolean hasSecure) throws RemoteException;

    abstract class Stub extends Binder implements IWindowSecureChangeListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
