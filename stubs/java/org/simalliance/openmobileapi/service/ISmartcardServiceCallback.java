// Stand-in for the SIMalliance Open Mobile API callback interface
// org.simalliance.openmobileapi.service.ISmartcardServiceCallback: the caller's token that the smart card
// service holds for the length of a call; it has no methods.
package org.simalliance.openmobileapi.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISmartcardServiceCallback extends IInterface {
    String DESCRIPTOR = "org.simalliance.openmobileapi.service.ISmartcardServiceCallback";

    abstract class Stub extends Binder implements ISmartcardServiceCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In this process the binder holds the interface itself. */
        public static ISmartcardServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISmartcardServiceCallback) {
                return (ISmartcardServiceCallback) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
