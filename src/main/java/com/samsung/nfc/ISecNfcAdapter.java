/*
 * Declares twelve remote operations and an abstract Binder Stub that receives transactions for
 * them. The Stub checks the caller's interface token, reads the arguments from the data parcel in
 * a fixed order, calls the matching method, then writes a no-exception header and any result to
 * the reply parcel. A subclass supplies the twelve methods. The client must use the same code
 * numbers and argument order, because the code is the only link between a call and its method.
 */
package com.samsung.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISecNfcAdapter extends IInterface {

    public static abstract class Stub extends Binder implements ISecNfcAdapter {

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface with the same
            // string in this process returns the object itself rather than going through parcels.
            this.attachInterface(this, "com.samsung.nfc.ISecNfcAdapter");
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own Binder, so callers in the same process and Binder all hand out
            // this same object.
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            boolean result;
            // This is Binder's interface-descriptor query. It is answered with the descriptor
            // string before any token check, because the caller sends no token for it.
            if (code == 1598968902) {
                reply.writeString("com.samsung.nfc.ISecNfcAdapter");
                result = true;
            } else {
                // Only codes in Binder's user call range carry an interface token.
                // enforceInterface throws SecurityException when the token does not equal this
                // descriptor.
                if (code >= 1 && code <= 16777215) {
                    data.enforceInterface("com.samsung.nfc.ISecNfcAdapter");
                }
                switch (code) {
                    case 1: {
                        final String confFile = data.readString();
                        // Rejects a data parcel that still holds bytes after the expected
                        // arguments, so a caller built for a different argument list fails here
                        // and does not reach the method.
                        data.enforceNoDataAvail();
                        final boolean _result = this.setRfOptionUpdate(confFile);
                        // The header must come before the result, because the client reads and
                        // rethrows any exception marker before it reads the value.
                        reply.writeNoException();
                        reply.writeBoolean(_result);
                        result = true;
                        break;
                    }
                    case 2: {
                        final int route = data.readInt();
                        data.enforceNoDataAvail();
                        final boolean _result2 = this.setDefaultRoute(route);
                        reply.writeNoException();
                        reply.writeBoolean(_result2);
                        result = true;
                        break;
                    }
                    case 3: {
                        final int route = this.getDefaultRoute();
                        reply.writeNoException();
                        reply.writeInt(route);
                        result = true;
                        break;
                    }
                    case 4: {
                        final int techMask = data.readInt();
                        data.enforceNoDataAvail();
                        final boolean _result3 = this.setListenTechMask(techMask);
                        reply.writeNoException();
                        reply.writeBoolean(_result3);
                        result = true;
                        break;
                    }
                    case 5: {
                        final int techMask = this.getListenTechMask();
                        reply.writeNoException();
                        reply.writeInt(techMask);
                        result = true;
                        break;
                    }
                    case 6: {
                        final int debugLevel = data.readInt();
                        // Arguments are read in the order the client wrote them: the int first,
                        // then the boolean. Swapping either side would misread both values.
                        final boolean enable = data.readBoolean();
                        data.enforceNoDataAvail();
                        final boolean _result4 = this.setFWDebugLevel(debugLevel, enable);
                        reply.writeNoException();
                        reply.writeBoolean(_result4);
                        result = true;
                        break;
                    }
                    case 7: {
                        // Takes no arguments and returns nothing, so the reply holds only the
                        // no-exception header.
                        this.doFactoryRfCalibration();
                        reply.writeNoException();
                        result = true;
                        break;
                    }
                    case 8: {
                        final String calValue = this.getFactoryRfCalValue();
                        reply.writeNoException();
                        reply.writeString(calValue);
                        result = true;
                        break;
                    }
                    case 9: {
                        final boolean poweroffCE = data.readBoolean();
                        data.enforceNoDataAvail();
                        this.setPowerOffCardEmulation(poweroffCE);
                        reply.writeNoException();
                        result = true;
                        break;
                    }
                    case 10: {
                        final int[] uicc = getSecureElementList();
                        reply.writeNoException();
                        // writeIntArray writes the length and then the elements. A null array is
                        // sent as length -1, which the client reads back as null.
                        reply.writeIntArray(uicc);
                        result = true;
                        break;
                    }
                    case 11: {
                        final int defaultSimSlot = data.readInt();
                        data.enforceNoDataAvail();
                        this.setPreferredSimSlot(defaultSimSlot);
                        reply.writeNoException();
                        result = true;
                        break;
                    }
                    case 12: {
                        final int defaultSimSlot = this.getPreferredSimSlot();
                        reply.writeNoException();
                        reply.writeInt(defaultSimSlot);
                        result = true;
                        break;
                    }
                    default: {
                        // Any code not handled above goes to Binder's own onTransact, which
                        // handles the framework's system codes.
                        result = super.onTransact(code, data, reply, flags);
                        break;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Each method below is reached only through its code in onTransact, in declaration order from
     * 1 to 12. Its parameters are the values unpacked there, and its return value is written into
     * the reply.
     */
    boolean setRfOptionUpdate(final String p0) throws RemoteException;

    boolean setDefaultRoute(final int p0) throws RemoteException;

    int getDefaultRoute() throws RemoteException;

    boolean setListenTechMask(final int p0) throws RemoteException;

    int getListenTechMask() throws RemoteException;

    boolean setFWDebugLevel(final int p0, final boolean p1) throws RemoteException;

    void doFactoryRfCalibration() throws RemoteException;

    String getFactoryRfCalValue() throws RemoteException;

    void setPowerOffCardEmulation(final boolean p0) throws RemoteException;

    /**
     * The returned array goes to the caller unchanged through writeIntArray in case 10.
     */
    int[] getSecureElementList() throws RemoteException;

    void setPreferredSimSlot(final int p0) throws RemoteException;

    int getPreferredSimSlot() throws RemoteException;
}
