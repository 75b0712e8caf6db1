/*
 * Holds one availability flag that crosses Binder as an int. writeToParcel writes 1 or 0 and the
 * Parcel constructor reads it back; that constructor is the only way to create an instance.
 */
package com.oplus.ocs.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable availability flag delivered through LocationCallback.onLocationAvailability.
 */
public class LocationAvailability implements Parcelable {
    public static final Creator<LocationAvailability> CREATOR = new Creator<LocationAvailability>() {
        public final LocationAvailability createFromParcel(Parcel parcel) {
            return new LocationAvailability(parcel);
        }

        public final LocationAvailability[] newArray(int size) {
            return new LocationAvailability[size];
        }
    };
    private final boolean mAvailable;

    protected LocationAvailability(Parcel parcel) {
        // Any non-zero int reads as true, so a sender writing 2 still means available.
        this.mAvailable = parcel.readInt() != 0;
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        return "LocationAvailability[isLocationAvailable: " + this.mAvailable + "]";
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.mAvailable ? 1 : 0);
    }
}
