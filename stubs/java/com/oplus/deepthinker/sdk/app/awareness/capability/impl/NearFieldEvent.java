// Stand-in for the awareness SDK's near-field event (com.oplus.deepthinker.sdk.app.awareness.capability.impl):
// the place a near-field fence fired for, carried in the fence state's extras.
package com.oplus.deepthinker.sdk.app.awareness.capability.impl;

import android.os.Parcel;
import android.os.Parcelable;

public class NearFieldEvent implements Parcelable {
    private final String mName;

    public NearFieldEvent(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
    }

    public static final Creator<NearFieldEvent> CREATOR = new Creator<NearFieldEvent>() {
        @Override
        public NearFieldEvent createFromParcel(Parcel source) {
            return new NearFieldEvent(source.readString());
        }

        @Override
        public NearFieldEvent[] newArray(int size) {
            return new NearFieldEvent[size];
        }
    };
}
