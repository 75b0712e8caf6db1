/*
 * Keeps one record per NFC card that links the card's identity (aid, uid, card type) to where it
 * was used: recent Wi-Fi scans, recently connected access point addresses, a GPS point and two
 * geofence ids, plus swipe timestamps and distinct-day counters. The Wi-Fi and MAC lists are
 * capped at three entries, and the oldest entry goes first. A second, related card can be attached
 * with setRelateCard, and needExchangeRelateInfo then swaps the current and related identities and
 * swipe counters using the card registry in AidSwitchManager. toRecordString joins this state with
 * live fence and location status from OplusLocationManager into a key/value map rendered as text.
 */
package com.oplus.nfc.smartswitchcard;

import android.annotation.SuppressLint;
import android.location.Location;

import com.oplus.ocs.location.enhance.WifiInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OplusFingerprint {
    private static final String TAG = "OplusFingerprint";
    public static final int GPS_ARR_LEN = 3;
    /**
     * Written as cellFenceStatus or wifiFenceStatus by toRecordString when the matching fence
     * check reports this fingerprint inside.
     */
    public static final String FENCE_IN = "fenceIn";
    public static final String FENCE_OUT = "fenceOut";

    private int mFpId;
    private String mAid;
    private String mUid;
    private String mCardType;
    /**
     * Only changed through the setter; toRecordString reports it as is.
     */
    private double mWifiSimilarity = 0.0;
    /**
     * Ordered oldest to newest; addConnectedMac keeps it to at most three distinct entries, but
     * setConnectedMacList can install any list.
     */
    private List<String> mConnectedMacList = new ArrayList<>();
    private List<WifiFingerprint> mCollectedWifiFpList = new ArrayList<>();
    private List<WifiFingerprint> mRecentlyWifiFpList = new ArrayList<>();
    /**
     * calDistance reads index 0 as latitude and index 1 as longitude; null means no stored
     * position.
     */
    private double[] mGps = null;
    /**
     * Starts at -1; toRecordString leaves out the fence fields whenever getGeofenceById finds no
     * fence for the id.
     */
    private int mSmallGeofenceId = -1;
    private int mBigGeofenceId = -1;
    private long mCollectTime;
    private long mLastUpdateTime;
    private long mLastSwipeTime;
    /**
     * Starts at 1 so the collection day itself counts; setLastSwipeTime adds one for each later
     * swipe on a new calendar date.
     */
    private int mSwipeDay = 1;
    private String mRelateAid;
    /**
     * Set to -1 by setRelateCard when a different related card is attached, which makes the next
     * setRelateSwipeTime restart mRelateSwipeDay at 1.
     */
    private long mRelateSwipeTime = 0;
    private int mRelateSwipeDay = 0;
    private boolean mGpsFromWallet = false;

    public OplusFingerprint() {
    }

    /**
     * All three timestamps start at collectTime, so a first swipe on the collection date does not
     * raise mSwipeDay.
     */
    public OplusFingerprint(String aid, String uid, String cardType, long collectTime) {
        this.mAid = aid;
        this.mUid = uid;
        this.mCardType = cardType;
        this.mCollectTime = collectTime;
        this.mLastUpdateTime = collectTime;
        this.mLastSwipeTime = collectTime;
    }

    /**
     * Unlike the other constructor, mLastUpdateTime stays 0 here until setLastUpdateTime is
     * called.
     */
    public OplusFingerprint(int fpId, String aid, String uid, String cardType, long collectTime) {
        this.mFpId = fpId;
        this.mAid = aid;
        this.mUid = uid;
        this.mCardType = cardType;
        this.mCollectTime = collectTime;
        this.mLastSwipeTime = collectTime;
    }

    public int getFpId() {
        return mFpId;
    }

    public void setFpId(Integer id) {
        this.mFpId = id;
    }

    public String getAid() {
        return mAid;
    }

    public void setAid(String aid) {
        this.mAid = aid;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        this.mUid = uid;
    }

    public String getCardType() {
        return mCardType;
    }

    public void setCardType(String cardType) {
        this.mCardType = cardType;
    }

    public double getWifiSimilarity() {
        return mWifiSimilarity;
    }

    public void setWifiSimilarity(double wifiSimilarity) {
        this.mWifiSimilarity = wifiSimilarity;
    }

    /**
     * Returns false only when mac is already the newest entry; otherwise it moves or appends mac
     * to the end and returns true. Example: [A,B,C] plus C gives false with no change, plus A
     * gives [B,C,A], plus D gives [B,C,D].
     */
    public boolean addConnectedMac(String mac) {
        if (mConnectedMacList.isEmpty()) {
            mConnectedMacList.add(mac);
            return true;
        }
        String lastMac = mConnectedMacList.get(mConnectedMacList.size() - 1);
        if (mConnectedMacList.contains(mac)) {
            if (lastMac.equals(mac)) {
                return false;
            } else {
                // Moving an existing entry keeps the size the same, so this branch needs no
                // trimming.
                mConnectedMacList.remove(mac);
                mConnectedMacList.add(mac);
            }

        } else {
            mConnectedMacList.add(mac);
            // Trimming happens only after a new address is added, dropping from the front, where
            // the oldest entries sit.
            while (mConnectedMacList.size() > 3) { // keep 3
                mConnectedMacList.remove(0);
            }
        }

        return true;
    }

    public List<String> getConnectedMacList() {
        return mConnectedMacList;
    }

    public void setConnectedMacList(List<String> connectedMacList) {
        this.mConnectedMacList = connectedMacList;
    }

    /**
     * Builds a fingerprint from the access point list; with an if rather than a loop, a list set
     * larger through the setter loses only one entry per call.
     */
    public void addCollectedWifiFp(List<WifiFingerprint.WifiAp> apList) {
        WifiFingerprint fp = new WifiFingerprint(apList);
        if (mCollectedWifiFpList.size() >= 3) { // keep 3
            mCollectedWifiFpList.remove(0);
        }
        mCollectedWifiFpList.add(fp);
    }

    public void addCollectedWifiInfoFp(List<WifiInfo> wifiInfoList) {
        WifiFingerprint fp = new WifiFingerprint(wifiInfoList, 0);
        if (mCollectedWifiFpList.size() >= 3) { // keep 3
            mCollectedWifiFpList.remove(0);
        }
        mCollectedWifiFpList.add(fp);
    }

    public List<WifiFingerprint> getCollectedWifiFpList() {
        return mCollectedWifiFpList;
    }

    public void setCollectedWifiFpList(List<WifiFingerprint> collectedWifiFpList) {
        this.mCollectedWifiFpList = collectedWifiFpList;
    }

    /**
     * The loop trims down to two entries before the add, so the list ends at three even if the
     * setter installed a longer one.
     */
    public void addRecentlyWifiFp(WifiFingerprint fp) {
        while (mRecentlyWifiFpList.size() >= 3) { // keep 3
            mRecentlyWifiFpList.remove(0);
        }
        mRecentlyWifiFpList.add(fp);
    }

    public List<WifiFingerprint> getRecentlyWifiFpList() {
        return mRecentlyWifiFpList;
    }

    public void setRecentlyWifiFpList(List<WifiFingerprint> recentlyWifiFpList) {
        this.mRecentlyWifiFpList = recentlyWifiFpList;
    }

    public double[] getGps() {
        return mGps;
    }

    public void setGps(double[] gps) {
        this.mGps = gps;
    }

    public int getSmallGeofenceId() {
        return mSmallGeofenceId;
    }

    public void setSmallGeofenceId(int geofenceId) {
        this.mSmallGeofenceId = geofenceId;
    }

    public int getBigGeofenceId() {
        return mBigGeofenceId;
    }

    public void setBigGeofenceId(int geofenceId) {
        this.mBigGeofenceId = geofenceId;
    }

    public long getCollectTime() {
        return mCollectTime;
    }

    public void setCollectTime(long collectTime) {
        this.mCollectTime = collectTime;
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public void setLastUpdateTime(long time) {
        this.mLastUpdateTime = time;
    }

    public long getLastSwipeTime() {
        return mLastSwipeTime;
    }

    /**
     * A value of -1 means there is no previous swipe, so no day is counted. Otherwise the
     * calendar date in the default time zone is compared.
     */
    public void setLastSwipeTime(long time) {
        if (-1 != mLastSwipeTime) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String newDay = sdf.format(new Date(time));
            String lastDay = sdf.format(new Date(mLastSwipeTime));
            // Compares formatted dates rather than elapsed time: swipes at 23:50 and 00:10 the
            // next day add one, while two swipes twelve hours apart on the same date add none.
            if (!newDay.equals(lastDay)) {
                mSwipeDay++;
            }
        }
        this.mLastSwipeTime = time;
    }

    public int getSwipeDay() {
        return mSwipeDay;
    }

    public void setSwipeDay(int swipeDay) {
        this.mSwipeDay = swipeDay;
    }

    public String getRelateAid() {
        return mRelateAid;
    }

    public void setRelateAid(String aid) {
        this.mRelateAid = aid;
    }

    public long getRelateSwipeTime() {
        return mRelateSwipeTime;
    }

    public void setRelateSwipeTime(long time) {
        // A value of -1, left by setRelateCard after a card change, skips the date comparison and
        // restarts the related day count at 1.
        if (-1 != mRelateSwipeTime) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String newDay = sdf.format(new Date(time));
            String lastDay = sdf.format(new Date(mRelateSwipeTime));
            if (!newDay.equals(lastDay)) {
                mRelateSwipeDay++;
            }
        } else {
            mRelateSwipeDay = 1;
        }
        this.mRelateSwipeTime = time;
    }

    public int getRelateSwipeDay() {
        return mRelateSwipeDay;
    }

    public void setRelateSwipeDay(int relateSwipeDay) {
        this.mRelateSwipeDay = relateSwipeDay;
    }

    public boolean isGpsFromWallet() {
        return mGpsFromWallet;
    }

    public void setGpsFromWallet(boolean gpsFromWallet) {
        this.mGpsFromWallet = gpsFromWallet;
    }

    /**
     * Picks which list of each collected fingerprint to measure based on
     * OcsWifiFenceHandler.isSupportLowPowerFence() returning 1; the result is 0 when no
     * fingerprints are collected.
     */
    public int getMaxWifiApSize() {
        int maxSize = 0;
        int isCellSupport = OcsWifiFenceHandler.isSupportLowPowerFence();
        if (1 == isCellSupport) {
            for (WifiFingerprint fp : mCollectedWifiFpList) {
                if (fp.getWifiInfoList().size() > maxSize) {
                    maxSize = fp.getWifiInfoList().size();
                }
            }
        } else {
            for (WifiFingerprint fp : mCollectedWifiFpList) {
                if (fp.getApList().size() > maxSize) {
                    maxSize = fp.getApList().size();
                }
            }
        }
        return maxSize;
    }

    public void clearWifiFpList() {
        mCollectedWifiFpList.clear();
    }

    /**
     * Returns -1 when no GPS point is stored; otherwise the distance in meters from
     * Location.distanceBetween, rounded to three decimals, so 12.34567 becomes 12345.67, rounds to
     * 12346 and returns 12.346.
     */
    public float calDistance(double curLatitude, double curLongitude) {
        if (null == mGps) {
            return -1;
        }

        // distanceBetween writes the distance into slot 0 and bearings into the remaining slots
        // when the array is long enough.
        float[] distance = new float[3];
        Location.distanceBetween(curLatitude, curLongitude, mGps[0], mGps[1], distance);
        return Math.round(distance[0] * 1000) / 1000f;
    }

    /**
     * card.mAid must be non-null. Re-attaching the same card keeps its swipe history, while a
     * different card resets mRelateSwipeTime to -1 so day counting restarts.
     */
    public void setRelateCard(AidSwitchManager.NfcCard card) {
        if (!card.mAid.equals(mRelateAid)) {
            mRelateSwipeTime = -1;
        }
        mRelateAid = card.mAid;
    }

    /**
     * Returns true even when doExchangeRelateInfo finds no related card and changes nothing.
     */
    public boolean needExchangeRelateInfo() {
        doExchangeRelateInfo();
        return true;
    }

    /**
     * Swaps the aid, last swipe time and day count between this card and the related card; uid and
     * card type are taken from the registry entry, because this record stores them for only one
     * card. Nothing changes when the lookup returns null.
     */
    private void doExchangeRelateInfo() {
        AidSwitchManager switchManager = AidSwitchManager.getInstance();
        AidSwitchManager.NfcCard relateCard = switchManager.getNfcCardByAid(mRelateAid);
        if (null == relateCard) {
            return;
        }
        String tempAid = mAid;
        mAid = mRelateAid;
        mRelateAid = tempAid;
        mUid = relateCard.mUid;
        mCardType = relateCard.mCardType;
        long tempRelateSwipTime = mLastSwipeTime;
        mLastSwipeTime = mRelateSwipeTime;
        mRelateSwipeTime = tempRelateSwipTime;
        int tempRelateSwipDay = mSwipeDay;
        mSwipeDay = mRelateSwipeDay;
        mRelateSwipeDay = tempRelateSwipDay;
    }

    /**
     * Entries go into a HashMap, so key order in the output is not fixed; optional keys appear
     * only when their condition holds.
     */
    @SuppressLint("DefaultLocale")
    public String toRecordString() {
        Map<String, String> record = new HashMap<>();
        record.put("cardType", mCardType);
        record.put("wifiSimilarity", String.valueOf(mWifiSimilarity));
        record.put("maxWifiApSize", String.valueOf(getMaxWifiApSize()));
        // Cell fence support is checked through OcsCellFenceHandler here, while getMaxWifiApSize
        // and the Wi-Fi fence field below use OcsWifiFenceHandler.
        int isCellSupport = OcsCellFenceHandler.isSupportLowPowerFence();
        if (1 == isCellSupport) {
            String fenceStatus = FENCE_OUT;
            if (OplusLocationManager.getInstance().mCellFenceHandler.isInCellFence(mFpId)) {
                fenceStatus = FENCE_IN;
            }
            record.put("cellFenceStatus", fenceStatus);
        }
        GeofenceHandler.LocalGeoFence bigFence = OplusLocationManager
                .getInstance().mGeofenceHandler.getGeofenceById(mBigGeofenceId);
        if (null != bigFence) {
            record.put("bigFenceStatus", bigFence.mStatus);
        }
        GeofenceHandler.LocalGeoFence smallFence = OplusLocationManager
                .getInstance().mGeofenceHandler.getGeofenceById(mSmallGeofenceId);
        if (null != smallFence) {
            record.put("smallFenceRadius", String.valueOf(smallFence.mRadius));
            record.put("smallFenceStatus", smallFence.mStatus);
        }
        Location lastLocation = OplusLocationManager
                .getInstance().mGeofenceHandler.mLastLocation;
        if (null == lastLocation) {
            record.put("centerDistance", "locationIsNull");
        } else {
            // Reports -1.0 when no GPS point is stored, because calDistance returns that before
            // using the location.
            float centerDistance = calDistance(lastLocation.getLatitude(), lastLocation.getLongitude());
            record.put("centerDistance", String.valueOf(centerDistance));
        }
        record.put("swipeDay", String.valueOf(mSwipeDay));
        if (null != mRelateAid && !mRelateAid.isEmpty()) {
            record.put("relateAid", mRelateAid);
            record.put("relateSwipeDay", String.valueOf(mRelateSwipeDay));
        }
        record.put("gpsFromWallet", String.valueOf(mGpsFromWallet));
        if (!mConnectedMacList.isEmpty()) {
            // Only checked when at least one address was recorded, so an empty list leaves
            // isInConnectMac out instead of reporting false.
            String connectedMac = OplusLocationManager.getInstance().mWifiHandler.getWifiConnectedAp();
            record.put("isInConnectMac", String.valueOf(mConnectedMacList.contains(connectedMac)));
        }
        int isWififenceSupport = OcsWifiFenceHandler.isSupportLowPowerFence();
        if (1 == isWififenceSupport) {
            String fenceStatus = FENCE_OUT;
            if (OplusLocationManager.getInstance().mOcsWifiFenceHandler.isInWifiFenceByFpId(mFpId)) {
                fenceStatus = FENCE_IN;
            }
            record.put("wifiFenceStatus", fenceStatus);
        }

        return record.toString();
    }

}
