/*
 * A cell fencing request is a Parcelable batch of CellFence objects plus an initial-trigger flag
 * value. The Builder gathers fences and refuses to build an empty request. The Parcel constructor
 * restores the list through CellFence.CREATOR, in the field order writeToParcel uses, so a request
 * sent across processes arrives as a list of CellFence.
 */
package com.oplus.ocs.location.enhance;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CellFencingRequest implements Parcelable {
    public static final Creator<CellFencingRequest> CREATOR = new Creator<CellFencingRequest>() {
        public final CellFencingRequest createFromParcel(Parcel parcel) {
            return new CellFencingRequest(parcel);
        }

        public final CellFencingRequest[] newArray(int size) {
            return new CellFencingRequest[size];
        }
    };
    /**
     * Raw list written with writeTypedList, so each element must be a CellFence.
     */
    private List mCellFences;
    private int mInitialTrigger;

    public static final class Builder {
        private List cellFences = new ArrayList();
        /**
         * Defaults to 15, which sets all four low bits, the same mask CellFence checks its
         * transition types against.
         */
        private int initialTrigger = 15;

        /**
         * Rejects null at add time, so every entry in a built request is non-null; duplicates are
         * accepted as given.
         */
        public final Builder addCellFence(CellFence cellFence) {
            if (cellFence != null) {
                this.cellFences.add(cellFence);
                return this;
            }
            throw new IllegalArgumentException("add null CellFence");
        }

        /**
         * Fails only when no fence was added. The builder's own list is handed over, so adding
         * more fences after build() changes the built request too.
         */
        public final CellFencingRequest build() {
            if (!this.cellFences.isEmpty()) {
                return new CellFencingRequest(this.cellFences, Integer.valueOf(this.initialTrigger));
            }
            throw new IllegalArgumentException("There is no CellFence in this request");
        }

        /**
         * Stores the value unchecked; any int, including 0 or negatives, is accepted.
         */
        public final Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Prints each CellFence with its own toString, so the text nests the per-fence details.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CellFencingRequest[");
        if (this.mCellFences != null) {
            sb.append("CellFences size=");
            sb.append(this.mCellFences.size());
            sb.append(",");
            sb.append("CellFences=");
            sb.append(Arrays.toString(this.mCellFences.toArray()));
            sb.append(",");
        } else {
            sb.append("CellFences is null,");
        }
        sb.append("InitialTrigger=");
        sb.append(this.mInitialTrigger);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Must stay in the same order as CellFencingRequest(Parcel): list first, then the int.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeTypedList(this.mCellFences);
        parcel.writeInt(this.mInitialTrigger);
    }

    protected CellFencingRequest(Parcel parcel) {
        this.mCellFences = parcel.createTypedArrayList(CellFence.CREATOR);
        this.mInitialTrigger = parcel.readInt();
    }

    /**
     * The Integer is unboxed right away; build() always supplies a boxed int, so it is never null
     * on that path.
     */
    private CellFencingRequest(List cellFences, Integer initialTrigger) {
        this.mCellFences = cellFences;
        this.mInitialTrigger = initialTrigger.intValue();
    }
}
