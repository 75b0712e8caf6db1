/*
 * A cell fence is a Parcelable value that pairs a request id with a list of CellInfo entries,
 * transition flags and timing values. It is created either through Builder or by reading back a
 * Parcel. Only the builder path runs validation in the private constructor. The Parcel path
 * restores whatever was written, field for field, in the same order writeToParcel uses.
 */
package com.oplus.ocs.location.enhance;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.CellInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CellFence implements Parcelable {
    public static final Creator<CellFence> CREATOR = new Creator<CellFence>() {
        public final CellFence createFromParcel(Parcel parcel) {
            return new CellFence(parcel);
        }

        public final CellFence[] newArray(int size) {
            return new CellFence[size];
        }
    };
    /**
     * Raw list of the cells that make up the fence; it is written with writeTypedList, so every
     * element must be a Parcelable CellInfo.
     */
    private List mCluster;
    private long mDurationTime;
    private int mLoiteringDelayMs;
    private int mNotificationResponsivenessMs;
    private String mRequestId;
    private int mTransitionTypes;

    /**
     * Has setters only for the cell list, request id and transition types, so a built fence always
     * carries 0 for duration, loitering delay and notification responsiveness.
     */
    public static final class Builder {
        private List cellInfoList = new ArrayList();
        private long durationTime = 0;
        private int loiteringDelayMs = 0;
        private int notificationResponsivenessMs = 0;
        /**
         * The default is the four-character text "null", which is not empty and so passes the
         * empty check if setRequestId is never called.
         */
        private String requestId = "null";
        /**
         * Left at 0, build() always throws, because 0 & 15 is 0; setTransitionTypes must set at
         * least one of the low four bits.
         */
        private int transitionTypes = 0;

        public final CellFence build() {
            // The builder's list is passed by reference, so changes to the caller's list after
            // setCellInfo can still show in the fence.
            return new CellFence(this.requestId, this.cellInfoList, this.durationTime, this.loiteringDelayMs, this.notificationResponsivenessMs, this.transitionTypes);
        }

        public final Builder setCellInfo(List cellInfoList) {
            this.cellInfoList = cellInfoList;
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

    public long getDurationTime() {
        return this.mDurationTime;
    }

    public int getLoiteringDelayMs() {
        return this.mLoiteringDelayMs;
    }

    public int getNotificationResponsivenessMs() {
        return this.mNotificationResponsivenessMs;
    }

    public String getRequestId() {
        return this.mRequestId;
    }

    public int getTransitionType() {
        return this.mTransitionTypes;
    }

    /**
     * Builds a debug string with no separator between the request id and the cluster text, e.g.
     * "[idcellInfoCluster size=2,...]".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(getRequestId());
        if (this.mCluster != null) {
            sb.append("cellInfoCluster size=");
            sb.append(this.mCluster.size());
            sb.append(",");
            sb.append("cellInfoCluster=");
            // Calls toString on each CellInfo, so the output can be long for large clusters.
            sb.append(Arrays.toString(this.mCluster.toArray()));
            sb.append(",");
        } else {
            sb.append("cellInfoCluster is null,");
        }
        sb.append("DurationTime=");
        sb.append(getDurationTime());
        sb.append(",");
        sb.append("LoiteringDelayMs=");
        sb.append(getLoiteringDelayMs());
        sb.append(",");
        sb.append("NotificationResponsivenessMs=");
        sb.append(getNotificationResponsivenessMs());
        sb.append(",");
        sb.append("TransitionType=");
        sb.append(getTransitionType());
        sb.append("]");
        return sb.toString();
    }

    /**
     * The write order here must match the read order in CellFence(Parcel) exactly; reordering
     * either side would shift every field after the change.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.mRequestId);
        parcel.writeTypedList(this.mCluster);
        parcel.writeLong(this.mDurationTime);
        parcel.writeInt(this.mLoiteringDelayMs);
        parcel.writeInt(this.mNotificationResponsivenessMs);
        parcel.writeInt(this.mTransitionTypes);
    }

    protected CellFence(Parcel parcel) {
        this.mRequestId = parcel.readString();
        // Builds an ArrayList with CellInfo.CREATOR, so the restored cluster holds CellInfo
        // objects even if the original list was another List type.
        this.mCluster = parcel.createTypedArrayList(CellInfo.CREATOR);
        this.mDurationTime = parcel.readLong();
        this.mLoiteringDelayMs = parcel.readInt();
        this.mNotificationResponsivenessMs = parcel.readInt();
        this.mTransitionTypes = parcel.readInt();
    }

    /**
     * Checks run in order: an empty or null id, then an id over 100 characters, then transition
     * flags. Example: id "home" with transitionTypes 16 fails the last check because 16 & 15 is 0;
     * with 3 it passes and all fields are stored.
     */
    private CellFence(String requestId, List cluster, long durationTime, int loiteringDelayMs, int notificationResponsivenessMs, int transitionTypes) {
        if (TextUtils.isEmpty(requestId)) {
            throw new IllegalArgumentException("RequestId is null");
        } else if (requestId.length() > 100) {
            // A rejected id is echoed in full in the exception message.
            throw new IllegalArgumentException("RequestId is too long: ".concat(String.valueOf(requestId)));
        } else if ((transitionTypes & 15) != 0) {
            this.mRequestId = requestId;
            this.mCluster = cluster;
            this.mDurationTime = durationTime;
            this.mLoiteringDelayMs = loiteringDelayMs;
            this.mNotificationResponsivenessMs = notificationResponsivenessMs;
            this.mTransitionTypes = transitionTypes;
        } else {
            throw new IllegalArgumentException("invalid TransitionType: ".concat(String.valueOf(transitionTypes)));
        }
    }
}
