/*
 * Holds one Wi-Fi scan entry: an SSID, a BSSID and four int measurements. It can be sent across
 * Binder as a Parcelable. writeToParcel and the Parcel constructor must keep the same order: two
 * strings, then signal level, RSSI, RCPI and band. The only accessor is for the BSSID.
 */
package com.oplus.ocs.location.enhance;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiInfo implements Parcelable {
    public static final Parcelable.Creator<WifiInfo> CREATOR =
            new Parcelable.Creator() {
                @Override
                public Object createFromParcel(Parcel parcel) {
                    return new WifiInfo(parcel);
                }

                @Override
                public Object[] newArray(int i) {
                    return new WifiInfo[i];
                }
            };

    private String mSsid;

    private String mBssid;

    private int mSignalLevel;

    private int mRssi;

    private int mRcpi;

    private int mBand;

    protected WifiInfo(Parcel in) {
        // The read order must match writeToParcel exactly. Swapping any two ints would silently
        // mix up the values.
        mSsid = in.readString();
        mBssid = in.readString();
        mSignalLevel = in.readInt();
        mRssi = in.readInt();
        mRcpi = in.readInt();
        mBand = in.readInt();
    }

    /**
     * None of the arguments are checked, so the SSID and BSSID may be null.
     */
    public WifiInfo(String ssid, String bssid, int signalLevel, int rssi, int rcpi, int band) {
        this.mSsid = ssid;
        this.mBssid = bssid;
        this.mSignalLevel = signalLevel;
        this.mRssi = rssi;
        this.mRcpi = rcpi;
        this.mBand = band;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getBssid() {
        return mBssid;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mSsid:");
        sb.append(mSsid);

        sb.append(" mBssid:");
        sb.append(mBssid);

        sb.append(" mSignalLevel:");
        sb.append(mSignalLevel);

        sb.append(" mRssi:");
        sb.append(mRssi);

        sb.append(" mRcpi:");
        sb.append(mRcpi);

        sb.append(" mBand:");
        sb.append(mBand);

        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Null strings are written as null and read back as null by the Parcel constructor.
        parcel.writeString(mSsid);
        parcel.writeString(mBssid);
        parcel.writeInt(mSignalLevel);
        parcel.writeInt(mRssi);
        parcel.writeInt(mRcpi);
        parcel.writeInt(mBand);
    }

}
