// Stand-in for the SIMalliance Open Mobile API service interface
// org.simalliance.openmobileapi.service.ISmartcardService (the smart card service app that HciEventControl
// binds to), with the members HciEventControl calls.
package org.simalliance.openmobileapi.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISmartcardService extends IInterface {
    String DESCRIPTOR = "org.simalliance.openmobileapi.service.ISmartcardService";

    /** One answer per package; null on failure, with the reason in error. */
    boolean[] isNFCEventAllowed(String reader, byte[] aid, String[] packageNames, ISmartcardServiceCallback callback, SmartcardError error) throws RemoteException;

    /** The reader's access certificates as hex strings. */
    String[] loadCerts(String reader) throws RemoteException;

    abstract class Stub extends Binder implements ISmartcardService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In this process the binder holds the interface itself. */
        public static ISmartcardService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISmartcardService) {
                return (ISmartcardService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
