package com.oplus.ocs.location;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Parcelable description of one circular geofence. As with CellFence and WifiFence, the builder
 * path checks requestId and the transition bits, and the Parcel constructor restores fields as
 * written and checks nothing.
 */
public class Geofence implements Parcelable {
    public static final Creator<Geofence> CREATOR = new Creator<Geofence>() {
        public final Geofence createFromParcel(Parcel parcel) {
            return new Geofence(parcel);
        }

        public final Geofence[] newArray(int size) {
            return new Geofence[size];
        }
    };
    private String mRequestId;
    private double mLatitude;
    private double mLongitude;
    private float mRadius;
    private int mTransitionTypes;

    public static final class Builder {
        private double latitude = 0;
        private double longitude = 0;
        private float radius = 0;
        /**
         * The same default as CellFence.Builder: the four-letter text "null", which passes the
         * empty check. Result callbacks for such a fence carry "null" as the request id.
         */
        private String requestId = "null";
        /**
         * If this stays 0, build() throws. It needs at least one of enter (1), exit (2) and dwell
         * (4).
         */
        private int transitionTypes = 0;

        public final Geofence build() {
            return new Geofence(this.requestId, this.latitude, this.longitude, this.radius, this.transitionTypes);
        }

        public final Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public final Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public final Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }
    }

    public int describeContents() {
        return 0;
    }

    public String getRequestId() {
        return this.mRequestId;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(getRequestId());
        sb.append(",");
        sb.append("Latitude=");
        sb.append(this.mLatitude);
        sb.append(",");
        sb.append("Longitude=");
        sb.append(this.mLongitude);
        sb.append(",");
        sb.append("Radius=");
        sb.append(this.mRadius);
        sb.append(",");
        sb.append("TransitionType=");
        sb.append(this.mTransitionTypes);
        sb.append("]");
        return sb.toString();
    }

    /**
     * This field order must match the Parcel constructor exactly.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.mRequestId);
        parcel.writeDouble(this.mLatitude);
        parcel.writeDouble(this.mLongitude);
        parcel.writeFloat(this.mRadius);
        parcel.writeInt(this.mTransitionTypes);
    }

    protected Geofence(Parcel parcel) {
        this.mRequestId = parcel.readString();
        this.mLatitude = parcel.readDouble();
        this.mLongitude = parcel.readDouble();
        this.mRadius = parcel.readFloat();
        this.mTransitionTypes = parcel.readInt();
    }

    private Geofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
        if (TextUtils.isEmpty(requestId)) {
            throw new IllegalArgumentException("RequestId is null");
        } else if (requestId.length() > 100) {
            throw new IllegalArgumentException("RequestId is too long: ".concat(String.valueOf(requestId)));
        } else if ((transitionTypes & 7) != 0) {
            this.mRequestId = requestId;
            this.mLatitude = latitude;
            this.mLongitude = longitude;
            this.mRadius = radius;
            this.mTransitionTypes = transitionTypes;
        } else {
            throw new IllegalArgumentException("invalid TransitionType: ".concat(String.valueOf(transitionTypes)));
        }
    }
}
