/*
 * Turns Wi-Fi scan results into location matches for the card-switching logic. A broadcast
 * receiver posts connection changes and scan-result arrivals to the handler obtained from
 * OplusLocationManager. The scan results are then filtered by age, signal and count in
 * filterOutScanResults. calWifiSimilarity compares them with each stored OplusFingerprint. It
 * averages getFpWeightWithCosine, a score blending RSSI weight, cosine similarity and Euclidean
 * similarity, over the fingerprint's saved scans. isMatchLocByWifi uses these scores to refresh
 * matching fingerprints and to delete or re-assign conflicting ones. handleWifiConnectState asks
 * the wallet to switch cards when the device connects to an access point saved with an access-card
 * location.
 */
package com.oplus.nfc.smartswitchcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OplusWifiHandler {
    private static final int MIN_RSSI = -95;
    /**
     * Matched as a case-sensitive substring of each SSID by isInBlackList; checkBlackSsidList
     * counts matches per entry.
     */
    private static final String[] BLACKLIST_SSID = {"airport"};
    /**
     * Number of results seen within the last two seconds during the latest filterOutScanResults
     * call; reset to 0 at the start of each call.
     */
    private int mCurValidCnt = 0;
    private final String TAG = "OplusWifiHandler";
    private Context mContext;
    private OplusLocationManager mLocMgr;
    private WifiManager mWifiManager;
    private Handler mHandler;
    /**
     * Upper bound on results kept per scan when locating the same place; results are sorted
     * strongest first, so the weakest are the ones cut.
     */
    private final int mMaxBssidSize = 32;
    private OplusFingerprintDatabase mDatabase;
    private boolean mIsWifiConnected = false;
    private int mWifiNetworkType = 0;
    /**
     * All three intervals are in microseconds, the unit of ScanResult.timestamp: 10 s, 2 s and 3 s
     * respectively.
     */
    private int SCAN_ISVALID_INTERVAL_TIME_UP = 10000000;
    private int SCAN_VALID_INTERVAL_TIME = 2000000;
    private int SCAN_BSSID_VALID_INTERVAL_TIME = 3000000;
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.net.wifi.STATE_CHANGE".equals(action)) {
                Log.i("OplusWifiHandler", "onReceive:NETWORK_STATE_CHANGED_ACTION");
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                if (networkInfo == null) {
                    return;
                }
                // Intermediate states such as connecting are ignored. Only CONNECTED and
                // DISCONNECTED post message 14, with a Boolean that is true for CONNECTED.
                if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED || networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                    OplusWifiHandler.this.mHandler.sendMessage(Message.obtain(OplusWifiHandler.this.mHandler, 14, Boolean.valueOf(networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)));
                }
            } else if ("android.net.wifi.SCAN_RESULTS".equals(action)) {
                Log.i("OplusWifiHandler", "onReceive: android.net.wifi.SCAN_RESULTS");
                OplusWifiHandler.this.mHandler.sendMessage(Message.obtain(OplusWifiHandler.this.mHandler, 4));
            }
        }
    };

    /**
     * mLocMgr must be assigned before getHandler is called, and the receiver is registered last,
     * so broadcasts never see a null handler.
     */
    public OplusWifiHandler(Context context, OplusLocationManager mLocMan, OplusFingerprintDatabase mDatabase2) {
        this.mContext = context;
        this.mWifiManager = (WifiManager) context.getSystemService("wifi");
        this.mLocMgr = mLocMan;
        this.mHandler = this.mLocMgr.getHandler();
        this.mDatabase = mDatabase2;
        initPendingIntent();
    }

    public boolean isWifiEnabled() {
        // Also true when Wi-Fi is off but scan-always mode is available, since scan results still
        // arrive in that case.
        return this.mWifiManager.isWifiEnabled() || this.mWifiManager.isScanAlwaysAvailable();
    }

    private void initPendingIntent() {
        Log.i("OplusWifiHandler", "initPendingIntent");
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction("android.net.wifi.SCAN_RESULTS");
        wifiFilter.addAction("android.net.wifi.STATE_CHANGE");
        wifiFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        // The filter also includes WIFI_AP_STATE_CHANGED, but onReceive acts on only the two
        // actions it tests for.
        this.mContext.registerReceiver(this.wifiReceiver, wifiFilter);
    }

    /**
     * Sorts and mutates the caller's list in place and returns that same list.
     */
    public List<ScanResult> filterOutScanResults(List<ScanResult> scanResults, long currentTime, boolean isLocatingSamePlace) {
        // Sorts by level in descending order, strongest signal first, so the 32-entry cap below
        // keeps the strongest access points.
        Collections.sort(scanResults, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult o1, ScanResult o2) {
                return o2.level - o1.level;
            }
        });
        int filterBssidNum = 0;
        int lowerRssiNum = 0;
        this.mCurValidCnt = 0;
        int i = 0;
        Iterator<ScanResult> iterator = scanResults.iterator();
        while (iterator.hasNext()) {
            ScanResult result = iterator.next();
            if (isLocatingSamePlace) {
                // i counts results kept so far. For example, a -96 dBm result, or the 33rd result
                // that survives, is dropped when isLocatingSamePlace is true.
                if (result.level <= -95 || i >= this.mMaxBssidSize) {
                    lowerRssiNum++;
                    iterator.remove();
                    continue;
                }
            }
            // elapsedRealtime is in milliseconds since boot; multiplying by 1000 puts it on the
            // same microsecond scale as ScanResult.timestamp.
            long diffTime = SystemClock.elapsedRealtime() * 1000;
            if (diffTime - result.timestamp > ((long) this.SCAN_ISVALID_INTERVAL_TIME_UP)) {
                filterBssidNum++;
                iterator.remove();
            } else {
                // A result is counted as fresh even if the same-place check below then removes it.
                if (diffTime - result.timestamp < ((long) this.SCAN_VALID_INTERVAL_TIME)) {
                    this.mCurValidCnt++;
                }
                if (isLocatingSamePlace) {
                    long timestamp = result.timestamp;
                    // currentTime is scaled by 1000 to microseconds. Results stamped after that
                    // instant are kept; older ones are dropped if they lag it by more than 3 s.
                    long j = currentTime * 1000;
                    if (timestamp <= j && j - result.timestamp > ((long) this.SCAN_BSSID_VALID_INTERVAL_TIME)) {
                        filterBssidNum++;
                        iterator.remove();
                        continue;
                    }
                }
                i++;
            }
        }
        if (isLocatingSamePlace && (filterBssidNum > 0 || lowerRssiNum > 0)) {
            Log.d("OplusWifiHandler", "filterOutScanResults:  filter BSSID number = " + filterBssidNum + "\uff0clower RSSI number = " + lowerRssiNum + ", left number = " + scanResults.size());
        }
        return scanResults;
    }

    public boolean isWifiConnected() {
        return this.mIsWifiConnected;
    }

    /**
     * Returns true as soon as any blacklist entry has matched at least two SSIDs. For example,
     * scan SSIDs "airport-free" and "airport_vip" give a count of 2 for "airport" on the second
     * result. Empty SSIDs are skipped.
     */
    public boolean checkBlackSsidList(List<ScanResult> list) {
        Map<String, Integer> tmpMap = new HashMap<>();
        initSsidMatchedCnt(tmpMap);
        for (ScanResult result : list) {
            if (!TextUtils.isEmpty(result.SSID) && isInBlackList(result.SSID, tmpMap, BLACKLIST_SSID)) {
                for (Integer num : tmpMap.values()) {
                    if (num.intValue() >= 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Similarity is computed only for non-removed fingerprints whose door type is INHOME, because
     * the && short-circuits first. The first one scoring at least 0.8 returns true.
     */
    public boolean isNearHomeOrWorkDoorByWifi(List<ScanResult> scanResults, Map<String, OplusFingerprint> hisFps) {
        double sumSimilarity;
        for (OplusFingerprint hisfp : hisFps.values()) {
            if (!hisfp.isLocRemoved() && hisfp.getDoorType() == Constants.INHOME && (sumSimilarity = calWifiSimilarity(hisfp, scanResults)[1]) >= 0.8d) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works in two passes. The first refreshes fingerprints with the same aid and similarity above
     * 0.7. The second walks mLocMgr.mAllCollectedFp for fingerprints with a different aid, the
     * same cardType, GPS-fence-in status and similarity above 0.6.
     */
    public boolean isMatchLocByWifi(List<ScanResult> scanResults, Map<String, OplusFingerprint> hisFps, String aid, int cardType) {
        boolean needUpdate = false;
        for (OplusFingerprint hisfp : hisFps.values()) {
            if (!hisfp.isLocRemoved() && !TextUtils.isEmpty(hisfp.getAid())) {
                double sumSimilarity = calWifiSimilarity(hisfp, scanResults)[1];
                if (sumSimilarity > 0.7d && aid.equalsIgnoreCase(hisfp.getAid())) {
                    Log.d("OplusWifiHandler", "isMatchLocByWifi: is same aid with old fp, ");
                    Log.d("OplusWifiHandler", "isMatchLocByWifi: times between last time update = " + (System.currentTimeMillis() - hisfp.getLastUpdateTime()) + "Min Wifi update duration = " + Constants.MIN_WIFI_UPDATE_DURA);
                    // The stored Wi-Fi list is replaced only if MIN_WIFI_UPDATE_DURA has passed
                    // since the last update; swipe info and needUpdate are updated either way.
                    if (System.currentTimeMillis() - hisfp.getLastUpdateTime() >= Constants.MIN_WIFI_UPDATE_DURA) {
                        Log.d("OplusWifiHandler", "isMatchLocByWifi: similar with old wifi fingerprint, and AID is same, update it.");
                        hisfp.clearWifiFpList();
                        hisfp.addWifiFingerprint(scanResults);
                        hisfp.setCollectTimestamp(System.currentTimeMillis());
                        // The database key is aid_cardType_doorType_locIndex, and the stored
                        // timestamp is the current wall-clock time as a string.
                        this.mDatabase.updateWifiByKey(hisfp.getAid() + "_" + hisfp.getCardType() + "_" + hisfp.getDoorType() + "_" + hisfp.getLocIndex(), String.valueOf(System.currentTimeMillis()), hisfp.getFpList());
                        if (isWifiConnected()) {
                            this.mLocMgr.updateLocConnectedAp(hisfp);
                        }
                    }
                    this.mLocMgr.updateSwipeInfo(hisfp);
                    needUpdate = true;
                }
            }
        }
        Iterator<Map.Entry<String, OplusFingerprint>> iter = this.mLocMgr.mAllCollectedFp.entrySet().iterator();
        while (iter.hasNext()) {
            OplusFingerprint delBssidFp = iter.next().getValue();
            if (!delBssidFp.isLocRemoved() && !TextUtils.isEmpty(delBssidFp.getAid())) {
                double similarity = calWifiSimilarity(delBssidFp, scanResults)[1];
                if (similarity > 0.6d && delBssidFp.getCardType() == cardType && !aid.equalsIgnoreCase(delBssidFp.getAid()) && delBssidFp.isGpsFenceIn()) {
                    // If the first pass or an earlier iteration of this loop already matched, the
                    // conflicting fingerprint is deleted. Otherwise its aid is changed to this aid
                    // and needUpdate becomes true. As a result, the first such entry in iteration
                    // order is re-assigned and every later one is deleted.
                    if (needUpdate) {
                        Log.i("OplusWifiHandler", "delete samilar wifi finger aid_index = " + delBssidFp.getAid() + "_" + delBssidFp.getLocIndex());
                        // Removal goes through the iterator so that the map can shrink while it is
                        // being iterated.
                        iter.remove();
                        this.mLocMgr.removeLocation(delBssidFp, true);
                        this.mLocMgr.mOplusGeoFenceHandler.removeGeoFencesSingle(delBssidFp);
                        for (String macNode : delBssidFp.getConnectedApList()) {
                            this.mLocMgr.mLocationWifiBssids.remove(macNode);
                        }
                    } else {
                        Log.d("OplusWifiHandler", "isMatchLocByWifi: aid is different, but cardType is same, change aid.");
                        this.mLocMgr.updateAidOfLocation(delBssidFp, aid, hisFps);
                        needUpdate = true;
                    }
                }
            }
        }
        return needUpdate;
    }

    public void handleWifiConnectState(boolean isCurrConnected, List<String> locationWifiAps, Map<String, OplusFingerprint> mAllCollectedFp) {
        // Location-AP checking runs only on the transition from disconnected to connected.
        // Repeated connected events leave mWifiNetworkType as it was.
        if (!this.mIsWifiConnected && isCurrConnected) {
            this.mWifiNetworkType = handleLocationApChecking(locationWifiAps);
            if (this.mWifiNetworkType == 1) {
                OplusFingerprint fp = getActiveLocByWifiAp(mAllCollectedFp);
                // The wallet is notified only when the lookup found a fingerprint with a non-empty
                // aid.
                if (!fp.getAid().equals("")) {
                    Log.d("OplusWifiHandler", "handleWifiConnectState: connects to saved wifi ap, notify wallet to switch default card.");
                    AidSwitchManager.getInstance().notifyWalletSwitchToCardByFinger(fp, 1, "wifi");
                }
            }
        }
        this.mIsWifiConnected = isCurrConnected;
        Log.d("OplusWifiHandler", "handleWifiConnectState: mIsWifiConnected = " + this.mIsWifiConnected + ", mWifiNetworkType = " + this.mWifiNetworkType + ", isCurrConnected = " + isCurrConnected);
    }

    public int handleLocationApChecking(List<String> mLocationWifiBssids) {
        String connectedApBssid;
        WifiInfo wifiInfo = this.mWifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            connectedApBssid = wifiInfo.getBSSID();
        } else {
            connectedApBssid = "";
        }
        Log.d("OplusWifiHandler", "handleLocationApChecking: connected ap bssid = " + connectedApBssid);
        // Returns 1 if the connected BSSID is among the saved location BSSIDs and 2 otherwise;
        // when there is no connection info, the empty BSSID is looked up.
        if (!mLocationWifiBssids.contains(connectedApBssid)) {
            Log.d("OplusWifiHandler", "handleLocationApChecking: Wifi type is not hot spot ap.");
            return 2;
        }
        Log.d("OplusWifiHandler", "handleLocationApChecking: Wifi type is location saved ap.");
        return 1;
    }

    /**
     * Returns the first non-removed access-card fingerprint, in map iteration order, whose
     * connected-AP list contains the current BSSID. If none matches, a newly built
     * OplusFingerprint is returned instead of null.
     */
    public OplusFingerprint getActiveLocByWifiAp(Map<String, OplusFingerprint> allCollectedFp) {
        String connectedApBssid;
        OplusFingerprint result = new OplusFingerprint();
        WifiInfo wifiInfo = this.mWifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            connectedApBssid = wifiInfo.getBSSID();
        } else {
            connectedApBssid = "";
        }
        for (OplusFingerprint fp : allCollectedFp.values()) {
            if (!fp.isLocRemoved() && fp.getCardType() == Constants.TYPE_ACCESS_CARD) {
                for (String connectedAp : fp.getConnectedApList()) {
                    if (connectedAp != null && connectedAp.equals(connectedApBssid)) {
                        return fp;
                    }
                }
            }
        }
        return result;
    }

    public String getWifiConnectedAp() {
        String connectedApBssid;
        WifiInfo wifiInfo = this.mWifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            connectedApBssid = wifiInfo.getBSSID();
        } else {
            connectedApBssid = "";
        }
        return connectedApBssid;
    }

    private void initSsidMatchedCnt(Map<String, Integer> ssids) {
        ssids.clear();
        int i = 0;
        while (true) {
            String[] blackList = BLACKLIST_SSID;
            if (i >= blackList.length) {
                return;
            }
            ssids.put(blackList[i], 0);
            i++;
        }
    }

    /**
     * ssids must already hold a count for each blacklist entry, as initSsidMatchedCnt sets up,
     * because the count is unboxed from ssids.get. Only the first matching entry is incremented.
     */
    private boolean isInBlackList(String ssid, Map<String, Integer> ssids, String[] ssidBlackList) {
        if (ssidBlackList == null) {
            return false;
        }
        for (int i = 0; i < ssidBlackList.length; i++) {
            if (ssid.contains(BLACKLIST_SSID[i])) {
                ssids.put(ssidBlackList[i], Integer.valueOf(ssids.get(ssidBlackList[i]).intValue() + 1));
                return true;
            }
        }
        return false;
    }

    public boolean isSameLocByWifi(OplusFingerprint gpsfp, List<ScanResult> scanResults) {
        // Uses the same score as the other matchers, element 1 of the result, with a strict 0.7
        // threshold.
        if (calWifiSimilarity(gpsfp, scanResults)[1] > 0.7d) {
            return true;
        }
        return false;
    }

    /**
     * Converts scan results to WifiAp objects (BSSID and level) so that they can be compared with
     * saved fingerprints in the same form.
     */
    protected double[] calWifiSimilarity(OplusFingerprint hisfp, List<ScanResult> scanResults) {
        List<WifiAp> scanAps = new ArrayList<>();
        for (ScanResult scanResult : scanResults) {
            WifiAp ap = new WifiAp();
            ap.setMac(scanResult.BSSID);
            ap.setRssi(scanResult.level);
            scanAps.add(ap);
        }
        return calAverageSimilarity(hisfp, scanAps);
    }

    private double[] calAverageSimilarity(OplusFingerprint hisFp, List<WifiAp> scanAps) {
        // A null fingerprint, a fingerprint with no saved scans or an empty scan yields {0, 0},
        // which fails every threshold used by the callers.
        if (hisFp == null || hisFp.getFpList().size() == 0 || scanAps.size() == 0) {
            return new double[]{0.0d, 0.0d};
        }
        double[] similaryAvg = new double[2];
        double[] sum = new double[2];
        int size = hisFp.getFpList().size();
        Log.d("OplusWifiHandler", "calAverageSimilarity loc keyName = " + OplusLocationManager.getFingerprintKeyName(hisFp));
        Log.d("OplusWifiHandler", "calAverageSimilarity loc size " + String.valueOf(size));
        double[][] similarity = (double[][]) Array.newInstance(double.class, new int[]{size, 2});
        for (int i = 0; i < size; i++) {
            similarity[i] = getFpWeightWithCosine(((WifiFingerprint) hisFp.getFpList().get(i)).getApList(), scanAps);
        }
        for (int i2 = 0; i2 < size; i2++) {
            sum[0] = sum[0] + similarity[i2][0];
            sum[1] = sum[1] + similarity[i2][1];
        }
        // Each element is averaged over all saved scans, including scans that shared no AP and
        // therefore contributed 0.
        similaryAvg[0] = sum[0] / ((double) similarity.length);
        similaryAvg[1] = sum[1] / ((double) similarity.length);
        Log.d("OplusWifiHandler", "calAverageSimilarity: calWifiSimilarity similarity =  " + similaryAvg[1]);
        return similaryAvg;
    }

    /**
     * Returns {number of shared MACs, score}. Each fingerprint AP gets weight
     * (rssi+127)/Σ(rssi+127). For example, with fingerprint A=-50 and B=-70, the weights are
     * 77/134≈0.575 and 57/134≈0.425. A MAC repeated in fpList keeps its last RSSI but adds to
     * sumRssi each time.
     */
    public double[] getFpWeightWithCosine(List<WifiAp> fpList, List<WifiAp> scanList) {
        List<String> fpAps = new LinkedList<>();
        Map<String, Integer> fpRssi = new HashMap<>();
        Map<String, Double> weight = new HashMap<>();
        Map<String, Integer> scanRssi = new HashMap<>();
        double sumRssi = 0.0d;
        for (WifiAp wifiAp : fpList) {
            fpRssi.put(wifiAp.getMac(), Integer.valueOf(wifiAp.getRssi()));
            sumRssi += (double) (wifiAp.getRssi() + 127);
        }
        for (WifiAp wifiAp2 : scanList) {
            scanRssi.put(wifiAp2.getMac(), Integer.valueOf(wifiAp2.getRssi()));
        }
        for (Map.Entry<String, Integer> entry : fpRssi.entrySet()) {
            String key = entry.getKey();
            if (scanRssi.containsKey(key)) {
                fpAps.add(key);
            }
            weight.put(key, Double.valueOf(((double) (fpRssi.get(key).intValue() + 127)) / sumRssi));
        }
        Log.i("OplusWifiHandler", "getFpWeightWithCosine sameSize:" + fpAps.size() + ", fp size = " + fpList.size());
        int size = fpAps.size();
        // No shared MAC means no overlap, and this early return also avoids dividing by a zero
        // norm below.
        if (size == 0) {
            return new double[]{0.0d, 0.0d};
        }
        double fpSqr = 0.0d;
        double scanSqr = 0.0d;
        double sum = 0.0d;
        for (String ap : fpAps) {
            int fp = fpRssi.get(ap).intValue();
            int scan = scanRssi.get(ap).intValue();
            fpSqr += Math.pow((double) fp, 2.0d);
            scanSqr += Math.pow((double) scan, 2.0d);
            sum += (double) (fp * scan);
        }
        double fpModulo = Math.sqrt(fpSqr);
        // Cosine similarity over shared APs only. With a single shared AP at -50 and -60, it is
        // 3000/(50·60)=1.
        double cosinValue = sum / (fpModulo * Math.sqrt(scanSqr));
        double euclidEucSquare = 0.0d;
        double weightSum = 0.0d;
        for (String ap2 : fpAps) {
            int fp2 = fpRssi.get(ap2).intValue();
            int scan2 = scanRssi.get(ap2).intValue();
            euclidEucSquare += Math.pow((double) (Math.min(fp2, scan2) - Math.max(fp2, scan2)), 2.0d);
            weightSum += weight.get(ap2).doubleValue();
        }
        // One minus the Euclidean distance divided by the larger vector norm; the clamps keep it
        // in [0, 1]. For A at -50 and -60: 1-10/60≈0.833.
        double euclidSimilarity = 1.0d - (Math.sqrt(euclidEucSquare) / Math.max(fpModulo, Math.sqrt(scanSqr)));
        if (euclidSimilarity > 1.0d) {
            euclidSimilarity = 1.0d;
        }
        double clampedEuclid;
        if (euclidSimilarity < 0.0d) {
            clampedEuclid = 0.0d;
        } else {
            clampedEuclid = euclidSimilarity;
        }
        // finalWeight grows as the weight share of the shared APs falls further below 1. For the
        // example above: (0.575-1)²·0.7+0.3≈0.426, giving a score of
        // √(0.426·0.575+0.574·0.5+0.574·0.833·0.5)≈0.878.
        double finalWeight = Math.pow(weightSum - 1.0d, 2.0d) * 0.7d + 0.3d;
        return new double[]{(double) size, Math.sqrt(finalWeight * weightSum + ((1.0d - finalWeight) * cosinValue * 0.5d) + ((1.0d - finalWeight) * clampedEuclid * 0.5d))};
    }
}
