/*
 * Bundles geofences for one add call and moves them between processes. Builder collects fences,
 * rejects a null fence and an empty batch, and hands its list to the private constructor.
 * writeToParcel and the Parcel constructor copy the list, the trigger and the coordinate type in
 * one fixed order, so the receiver rebuilds each fence through Geofence.CREATOR.
 */
package com.oplus.ocs.location;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parcelable batch of geofences plus an initial trigger and the coordinate type of their centres,
 * the geofence counterpart of CellFencingRequest. The Builder guarantees at least one non-null
 * fence; the Parcel constructor does not.
 */
public class GeofencingRequest implements Parcelable {
    public static final Creator<GeofencingRequest> CREATOR = new Creator<GeofencingRequest>() {
        public final GeofencingRequest createFromParcel(Parcel parcel) {
            return new GeofencingRequest(parcel);
        }

        public final GeofencingRequest[] newArray(int size) {
            return new GeofencingRequest[size];
        }
    };
    /**
     * A raw List that holds Geofence objects, since writeToParcel and the Parcel constructor treat
     * it as a typed list of them.
     */
    private List mGeofences;
    private int mInitialTrigger;
    private int mCoordinateType;

    public static final class Builder {
        private List geofences = new ArrayList();
        /**
         * Defaults to 7, every geofence transition (enter, exit, dwell), as CellFencingRequest
         * defaults to all of its own.
         */
        private int initialTrigger = 7;
        /**
         * 0 unless set. Neither this nor initialTrigger is range-checked, so any int is kept as
         * given.
         */
        private int coordinateType = 0;

        public final Builder addGeofence(Geofence geofence) {
            if (geofence != null) {
                // There is no duplicate check, so adding the same fence twice puts it in the
                // request twice.
                this.geofences.add(geofence);
                return this;
            }
            throw new IllegalArgumentException("add null Geofence");
        }

        public final GeofencingRequest build() {
            if (!this.geofences.isEmpty()) {
                // The builder's own list is handed over without a copy. A fence added to this
                // builder after build() therefore also shows up in the request already built.
                return new GeofencingRequest(this.geofences, this.initialTrigger, this.coordinateType);
            }
            throw new IllegalArgumentException("There is no Geofence in this request");
        }

        public final Builder setCoordinateType(int coordinateType) {
            this.coordinateType = coordinateType;
            return this;
        }

        public final Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("GeofencingRequest[");
        // The Builder always supplies a list, so null here can only come from the Parcel
        // constructor. With one fence and the defaults, the output reads
        // GeofencingRequest[Geofences
        // size=1,Geofences=[[id,Latitude=...]],InitialTrigger=7,CoordinateType=0].
        if (this.mGeofences != null) {
            sb.append("Geofences size=");
            sb.append(this.mGeofences.size());
            sb.append(",");
            sb.append("Geofences=");
            sb.append(Arrays.toString(this.mGeofences.toArray()));
            sb.append(",");
        } else {
            sb.append("Geofences is null,");
        }
        sb.append("InitialTrigger=");
        sb.append(this.mInitialTrigger);
        sb.append(",");
        sb.append("CoordinateType=");
        sb.append(this.mCoordinateType);
        sb.append("]");
        return sb.toString();
    }

    /**
     * The order must match the Parcel constructor: fence list, trigger, coordinate type.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeTypedList(this.mGeofences);
        parcel.writeInt(this.mInitialTrigger);
        parcel.writeInt(this.mCoordinateType);
    }

    protected GeofencingRequest(Parcel parcel) {
        // Reads the length written by writeTypedList, then one Geofence per element through its
        // Parcel constructor, which re-checks nothing.
        this.mGeofences = parcel.createTypedArrayList(Geofence.CREATOR);
        this.mInitialTrigger = parcel.readInt();
        this.mCoordinateType = parcel.readInt();
    }

    private GeofencingRequest(List geofences, int initialTrigger, int coordinateType) {
        this.mGeofences = geofences;
        this.mInitialTrigger = initialTrigger;
        this.mCoordinateType = coordinateType;
    }
}
