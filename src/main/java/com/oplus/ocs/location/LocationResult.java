/*
 * Wraps a list of android Location objects so it can cross a binder. CREATOR rebuilds an instance
 * from a parcel, and writeToParcel writes the list back in the same typed-list layout.
 */
package com.oplus.ocs.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Parcelable batch of locations delivered through LocationCallback.onLocationResult.
 */
public class LocationResult implements Parcelable {
    public static final Creator<LocationResult> CREATOR = new Creator<LocationResult>() {
        public final LocationResult createFromParcel(Parcel parcel) {
            return new LocationResult(parcel);
        }

        public final LocationResult[] newArray(int size) {
            return new LocationResult[size];
        }
    };
    private final List<Location> mLocations;

    protected LocationResult(Parcel parcel) {
        // Reads the count-prefixed list that writeTypedList produces; a list that was written as
        // null comes back as null here.
        this.mLocations = parcel.createTypedArrayList(Location.CREATOR);
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        return "LocationResult[locations=" + this.mLocations + "]";
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeTypedList(this.mLocations);
    }
}
