/*
 * Describes a request to register one or more Wi-Fi fences together with an int initial-trigger
 * value, and can be sent across Binder as a Parcelable. Requests are built with Builder. It starts
 * with an initial trigger of 15 and an empty list, and build() refuses to produce a request with
 * no fences. writeToParcel and the Parcel constructor must keep the same field order: typed fence
 * list, then the int.
 */
package com.oplus.ocs.location.enhance;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WifiFencingRequest implements Parcelable {



    public static final class Builder {

        private int initialTrigger;
        /**
         * build() passes this list itself to the request, not a copy. Fences added to the same
         * Builder after build() also show up in requests that were already built.
         */
        private List wifiFences;

        public Builder() {
            initialTrigger = 15;
            wifiFences = new ArrayList();
        }

        /**
         * A null fence is rejected here, so every fence in a built request is non-null. Adding the
         * same fence twice keeps both entries.
         */
        public final Builder addWifiFence(WifiFence fence) {
            if (fence == null) {
                throw new IllegalArgumentException("add null WifiFence");
            }
            wifiFences.add(fence);
            return this;
        }

        /**
         * Creates a {@link WifiFencingRequest } instance
         *
         * @return a WifiFencingRequest instance
         */

        public final WifiFencingRequest build() {
            // This check runs at build time, so a Builder can be configured in any order, but it
            // needs at least one addWifiFence call before build().
            if (wifiFences.isEmpty()) {
                throw new IllegalArgumentException(
                        "There is no WifiFence in this request");
            }
            return new WifiFencingRequest(wifiFences, initialTrigger);
        }

        /**
         * Sets the initial trigger for this request.
         *
         * @param initialTrigger the initial trigger value
         * @return The same Builder object.
         */
        public final Builder setInitialTrigger(int initialTrigger) {
            // Any int is accepted, with no range check.
            this.initialTrigger = initialTrigger;
            return this;
        }


    }

    public static final Parcelable.Creator<WifiFencingRequest> CREATOR =
            new Parcelable.Creator() {
                @Override
                public Object createFromParcel(Parcel parcel) {
                    return new WifiFencingRequest(parcel);
                }

                @Override
                public Object[] newArray(int i) {
                    return new WifiFencingRequest[i];
                }
            };

    private List mWifiFences;

    private int mInitialTrigger;

    protected WifiFencingRequest(Parcel in) {
        // The read order must match writeToParcel: fence list first, then the initial trigger. A
        // list written as null is read back as null.
        mWifiFences = in.createTypedArrayList(WifiFence.CREATOR);
        mInitialTrigger = in.readInt();
    }

    private WifiFencingRequest(List list, Integer integer) {
        this.mWifiFences = list;
        // The Integer is auto-unboxed here. build() passes an int, so the value is never null.
        this.mInitialTrigger = integer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("WifiFencingRequest[");
        // The list can be null only when the request was read from a parcel that held a null list.
        // toString handles that case instead of throwing.
        if (mWifiFences != null) {
            sb.append("WifiFences size=");
            sb.append(mWifiFences.size());
            sb.append(",");

            sb.append("WifiFences=");
            sb.append(Arrays.toString(mWifiFences.toArray()));
        } else {
            sb.append("WifiFences is null");
        }
        sb.append(",");

        sb.append("InitialTrigger=");
        sb.append(mInitialTrigger);

        sb.append("]");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedList(mWifiFences);
        parcel.writeInt(mInitialTrigger);
    }
}
