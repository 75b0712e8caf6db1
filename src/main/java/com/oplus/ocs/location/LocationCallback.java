/*
 * Delivers location updates across Binder. A process holding the remote IBinder calls one of
 * Proxy's four methods. Each method writes the interface token and its argument into a fresh
 * Parcel and passes it to call with its transaction code. The receiving Stub.onTransact switches
 * on that code, checks the token, rebuilds the argument and calls the matching method. The three
 * single-object methods write a presence flag before the object; the list method relies on the
 * typed-list length instead.
 */
package com.oplus.ocs.location;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder callback for location updates: a single location (1), an availability change (2), a
 * batch result (3) and a plain list of locations (4). A parcelable argument is preceded by a 1/0
 * presence flag, as in ScpLocCallback.
 */
public interface LocationCallback extends IInterface {
    public static abstract class Stub extends Binder implements LocationCallback {
        public Stub() {
            this.attachInterface(this, "com.oplus.ocs.location.LocationCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.oplus.ocs.location.LocationCallback");
                    // Example: onLocationChanged(null) on the Proxy side writes the token and then
                    // 0. This line reads the 0, skips Location.CREATOR and passes null on.
                    this.onLocationChanged(data.readInt() != 0 ? Location.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.oplus.ocs.location.LocationCallback");
                    this.onLocationAvailability(data.readInt() != 0 ? LocationAvailability.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.oplus.ocs.location.LocationCallback");
                    this.onLocationResult(data.readInt() != 0 ? LocationResult.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.oplus.ocs.location.LocationCallback");
                    // No presence flag is needed. writeTypedList writes -1 for a null list, and
                    // createTypedArrayList turns that back into null; otherwise it reads that many
                    // Location entries.
                    this.onLocationListChanged(data.createTypedArrayList(Location.CREATOR));
                    reply.writeNoException();
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.oplus.ocs.location.LocationCallback");
                    return true;
                default:
                    // Unknown codes go to Binder's default handling, which serves the system's own
                    // transactions and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static final class Proxy implements LocationCallback {
            private IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onLocationChanged(Location location) {
                Parcel data = Parcel.obtain();
                writeToken(data);
                if (location != null) {
                    data.writeInt(1);
                    // The object's fields follow the flag directly, so Stub must read the flag
                    // before calling the CREATOR.
                    location.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(1, data);
            }

            @Override
            public void onLocationAvailability(LocationAvailability availability) {
                Parcel data = Parcel.obtain();
                writeToken(data);
                if (availability != null) {
                    data.writeInt(1);
                    availability.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(2, data);
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                Parcel data = Parcel.obtain();
                writeToken(data);
                if (locationResult != null) {
                    data.writeInt(1);
                    locationResult.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(3, data);
            }

            @Override
            public void onLocationListChanged(List locations) {
                Parcel data = Parcel.obtain();
                writeToken(data);
                // writeTypedList writes each element's own fields, so the entries must be Location
                // objects for Stub's Location.CREATOR to read them back.
                data.writeTypedList(locations);
                call(4, data);
            }

            /**
             * Keeping the token in one place makes all four transactions send the string that Stub
             * enforces.
             */
            private static void writeToken(Parcel data) {
                data.writeInterfaceToken("com.oplus.ocs.location.LocationCallback");
            }

            /**
             * Synchronous call; both parcels are recycled on every path.
             */
            private void call(int code, Parcel data) {
                // call takes over data and recycles it in finally, so a caller must not use data
                // after passing it in.
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make the caller block until the Stub's handler returns.
                    // readException then rethrows any exception that handler reported.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    // the interface methods declare no RemoteException
                    throw new IllegalStateException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void onLocationChanged(Location location);

    void onLocationAvailability(LocationAvailability availability);

    void onLocationResult(LocationResult locationResult);

    void onLocationListChanged(List locations);
}
