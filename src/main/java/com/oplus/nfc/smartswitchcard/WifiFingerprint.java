/*
 * Holds one Wi-Fi fingerprint as either a list of WifiAp MAC and RSSI pairs or a list of WifiInfo
 * records. getSize picks which list to count based on whether OcsWifiFenceHandler reports
 * low-power fence support.
 */
package com.oplus.nfc.smartswitchcard;

import com.oplus.ocs.location.enhance.WifiInfo;

import java.util.ArrayList;
import java.util.List;

public class WifiFingerprint {
    /**
     * Starts as an empty list, so getSize still works when only WifiInfo data was given.
     */
    public List<WifiAp> apList = new ArrayList<WifiAp>();// all Aps'param
    public List<WifiInfo> wifiInfoList;
    public WifiFingerprint() {
        wifiInfoList = new ArrayList<>();
    }

    public WifiFingerprint(List<WifiAp> apList) {
        wifiInfoList = new ArrayList<>();
        this.apList = apList;
    }

    /**
     * Sets only the WifiInfo list; apList keeps its empty initial list.
     */
    public WifiFingerprint(List<WifiInfo> wifiInfoList, int type) {
        this.wifiInfoList = wifiInfoList;
    }

    /**
     * get wififinger size
     * @return ap size
     */
    public int getSize() {
        // A result of 1 means low-power fence support, so the WifiInfo list is counted; any other
        // value counts apList.
        if (1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
            return wifiInfoList.size();
        } else {
            return apList.size();
        }
    }

    public List<WifiAp> getApList() {
        return apList;
    }

    public void setApList(List<WifiAp> apList) {
        this.apList = apList;
    }

    public List<WifiInfo> getWifiInfoList() {
        return wifiInfoList;
    }

    public void setWifiInfoList(List<WifiInfo> wifiInfoList) {
        this.wifiInfoList = wifiInfoList;
    }

    /**
     * One access point entry: a MAC string and its signal strength (RSSI).
     */
    static class WifiAp {
        private String mMac;
        private int mRssi;
        public WifiAp() {
        }

        public WifiAp(String mMac, int mRssi) {
            this.mMac = mMac;
            this.mRssi = mRssi;
        }

        public String getMac() {
            return mMac;
        }

        public void setMac(String mMac) {
            this.mMac = mMac;
        }

        public int getRssi() {
            return mRssi;
        }

        public void setRssi(int mRssi) {
            this.mRssi = mRssi;
        }
    }
}
