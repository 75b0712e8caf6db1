/*
 * Matches the surrounding Wi-Fi environment against stored card fingerprints so the right NFC card
 * can be pre-switched, and collects new Wi-Fi fingerprints on request. A broadcast receiver, a
 * scan-results callback and a settings observer are registered together; they track connection and
 * scan-enable state, keep two samples of connected BSSID and scan results taken at least five
 * minutes apart, and, when the low-power fence is not supported, recompute every fingerprint's
 * Wi-Fi similarity after each scan. startScan and handleScanTimeout run a loop on the shared
 * handler that gathers up to three Wi-Fi fingerprints, which handleGetCollectedWifiFps hands out
 * and resets. Similarity blends cosine, relative-distance and weight-coverage terms over the
 * access points two scans share.
 */
package com.oplus.nfc.smartswitchcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.ScanResultsCallback;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.nfc.NfcService;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.records.switchcard.RequestFrequencyRecorder;
import com.oplus.nfc.smartswitchcard.AidSwitchManager.NfcCard;
import com.oplus.nfc.smartswitchcard.LocationRequestHandler.LocationInfo;
import com.oplus.nfc.smartswitchcard.WifiFingerprint.WifiAp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

public class WifiHandler {

    private static final String TAG = WifiHandler.class.getSimpleName();

    /**
     * Example: an RSSI of -60 becomes a weight of 67, and -127 becomes 0.
     */
    private static final int RSSI_ENHANCE_VALUE = 127; // enhance 127 to make rssi >= 0
    /**
     * filterOutScanResults drops results at or below this level, so -95 itself is dropped and -94
     * is kept.
     */
    private static final int MIN_RSSI = -95;
    /**
     * 5 × 24 × 3600 × 1000 ms; handleSimilarWithSameAid appends a new collected Wi-Fi fingerprint
     * only after this much time since the fingerprint's last update.
     */
    private static final long MIN_WIFI_UPDATE_DURA = 432000000L; // 5day
    /**
     * Minimum gap between two rotations of the connected-BSSID and scan-result samples;
     * isWifiEnvironmentSimilar also uses twice this value as its 10-minute window.
     */
    private static final long INTERVAL_TIME = 300000L; // 5min
    /**
     * inBlackSsidList tests each scanned SSID for an exact, case-sensitive match in this list.
     */
    private static final List<String> BLACKLIST_SSID = Arrays.asList("airport", "花生地铁");
    /**
     * Compared against ScanResult.timestamp, which counts microseconds since boot, so the cutoff
     * has to be in microseconds too.
     */
    private static final int SCAN_INVALID_INTERVAL = 10 * 1000 * 1000; // 10s in microseconds
    /**
     * Center frequencies in MHz; when the low-power fence is supported, handleScanTimeout keeps
     * only results on channels 1, 6 and 11.
     */
    public static final int CHANNEL_1_FREQUENCY = 2412;
    public static final int CHANNEL_6_FREQUENCY = 2437;
    public static final int CHANNEL_11_FREQUENCY = 2462;
    public static final int CHANNEL_36_FREQUENCY = 5180;
    public static final int CHANNEL_149_FREQUENCY = 5745;
    public static final int MAX_CONNECTED_AP_SIZE = 3;
    /**
     * Minimum number of access points a filtered scan needs before it becomes a collected
     * fingerprint, and minimum number of common APs needed to recheck a drifting fingerprint.
     */
    public static final int MIN_WIFI_AP_COLLECT_COUNT = 1;
    /**
     * Both the target number of collected fingerprints and the maximum number of scans in one
     * collection round.
     */
    public static final int WIFI_FP_COLLECT_SIZE = 3;
    /**
     * Similarity at or above this value counts as a match in every comparison in this class.
     */
    public static final double WIFI_SIMILAR_THRESHOLD = 0.7d;
    /**
     * Wake lock timeout in milliseconds; the scan callback or the scan timeout can release the
     * lock earlier.
     */
    public static final long SCAN_WAKELOCK_TIMEOUT = 1500L;
    /**
     * When this property is false the wake lock is never created, so every path that touches
     * mScanWakeLock reads the property first.
     */
    public static final String PROP_TMP_WAKELOCK = "ro.oplus.nfc.wifi_scan_wakelock";
    // wifi相似度计算方式
    public static final String FENCE_TYPE_WIFI_SIMILARITY = "wifiSimilarity";

    /**
     * Caps how many scan results filterOutScanResults keeps, strongest first.
     */
    private static final int MAX_BSSID_COUNT = 32;

    /**
     * Taken from the location manager so that the scan-timeout message posted here reaches the
     * same handler thread.
     */
    private Handler mHandler;
    private Context mContext;
    protected WifiManager mWifiManager;
    /**
     * Last seen value of isWifiScanEnabled(); listeners compare against it so that only real
     * transitions reset similarities.
     */
    private boolean mWifiScanEnabled;
    private PowerManager mPowerManager;
    /**
     * Stays null unless the wake-lock system property is true.
     */
    private PowerManager.WakeLock mScanWakeLock;
    /**
     * Lets the scan callback or the scan timeout, whichever runs first, upload the scan-duration
     * record exactly once per scan.
     */
    private boolean mUploadScanResult;
    private long mStartScanTime;
    private boolean mIsBroadcastRegister = false;
    private boolean mIsWifiConnected = false;
    private OplusLocationManager mLocationManager;
    /**
     * Type of the latest accepted scan request; 0 means none is pending.
     */
    private int mRequestType = 0;
    /**
     * Scans finished in the current fingerprint collection round; it is reset when the round ends
     * or when results are fetched.
     */
    private int mScanCntForCollectFp = 0;
    private ConnectivityManager mConnectivityManager;
    /**
     * Time of the last scan-sample rotation; 0 means no sample has been taken yet.
     */
    private long mLastIntervalScanTime = 0;
    /**
     * Time of the last connected-BSSID sample rotation; 0 means Wi-Fi has not connected since
     * construction.
     */
    private long mLastIntervalConnectTime = 0;
    /**
     * The In5min slot holds the newest sample and the In10min slot holds the one before it; both
     * are empty strings until filled.
     */
    private String mLastIntervalConnectMacIn5min = "";
    private String mLastIntervalConnectMacIn10min = "";
    /**
     * Filtered scan results from the newest and the previous rotation; filterOutScanResults
     * returns the list it was given, so these keep the lists returned by getScanResults at that
     * time.
     */
    private List<ScanResult> mLastIntervalScanResultIn5min = new ArrayList<>();
    private List<ScanResult> mLastIntervalScanResultIn10min = new ArrayList<>();
    /**
     * Wi-Fi fingerprints gathered across scans of a collection round, kept until
     * handleGetCollectedWifiFps drains them.
     */
    private List<WifiFingerprint> mCollectedWifiFpList = new ArrayList<>();

    /**
     * Reads the handler from the location manager, so that handler must already be set; the
     * initial scan-enabled state is read once here as the baseline for later change events.
     */
    public WifiHandler(Context context, OplusLocationManager locationManager) {
        this.mContext = context;
        this.mLocationManager = locationManager;
        this.mHandler = locationManager.mHandler;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiScanEnabled = isWifiScanEnabled();
        // setReferenceCounted(false) means a single release frees the lock however many times it
        // was acquired, which lets scanWakelockAcquire release and re-acquire freely.
        if (SystemProperties.getBoolean(PROP_TMP_WAKELOCK, false)) {
            mPowerManager = mContext.getSystemService(PowerManager.class);
            mScanWakeLock = mPowerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, TAG + ":mScanWakeLock");
            mScanWakeLock.setReferenceCounted(false);
        }
    }

    /**
     * Reacts to connection changes and Wi-Fi on/off broadcasts; it ignores repeated broadcasts
     * that report the state already stored.
     */
    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long currTime = 0;
            String screenState = mLocationManager.mAlarm.getScreenState();
            boolean isScreenOff = "SCREEN_OFF".equals(screenState);
            String action = intent.getAction();
            currTime = System.currentTimeMillis();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    boolean connected = networkInfo.isConnected();
                    // Acting only on a change keeps repeated NETWORK_STATE_CHANGED broadcasts from
                    // re-running card switching and location requests.
                    if (connected != mIsWifiConnected) {
                        mIsWifiConnected = networkInfo.isConnected();
                        Log.i(TAG, "onReceive : NETWORK_STATE_CHANGED_ACTION, mIsWifiConnected = " + mIsWifiConnected);
                        if (OcsWifiFenceHandler.isSupportLowPowerFence() == 0) {
                            smartSwitchCard();
                        }
                        // A location request is queued on both connect and disconnect.
                        mLocationManager.sendDelayedMsgToRequestLoc("wifi_connect", false);

                        // Samples are taken only on a transition to connected. Example: a connect
                        // at 0 min stores A in In5min; a connect at 6 min moves A to In10min and
                        // stores B; a connect at 8 min changes nothing because only 2 minutes have
                        // passed.
                        if (mIsWifiConnected) {
                            if (mLastIntervalConnectTime <= 0) {
                                mLastIntervalConnectTime = currTime;
                                mLastIntervalConnectMacIn5min = getWifiConnectedAp();
                            } else if ((currTime - mLastIntervalConnectTime) >= INTERVAL_TIME) {
                                mLastIntervalConnectTime = currTime;
                                mLastIntervalConnectMacIn10min = mLastIntervalConnectMacIn5min;
                                mLastIntervalConnectMacIn5min = getWifiConnectedAp();
                            }
                        }
                    }
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // The default value WIFI_STATE_UNKNOWN matches neither branch, so that case only
                // logs nothing here and goes on to the scan-enabled check.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (WifiManager.WIFI_STATE_ENABLED == state) {
                    Log.i(TAG, "onReceive : WIFI_STATE_ENABLED");
                } else if (WifiManager.WIFI_STATE_DISABLED == state) {
                    Log.i(TAG, "onReceive : WIFI_STATE_DISABLED");
                }
                // Enabling or disabling Wi-Fi changes isWifiScanEnabled, because it is enabled OR
                // scan-always-available. When both are off, similarities are zeroed so stale
                // values cannot match.
                boolean isWifiScanEnabled = isWifiScanEnabled();
                if (isWifiScanEnabled != mWifiScanEnabled) {
                    // settings status changed.
                    mWifiScanEnabled = isWifiScanEnabled;
                    if (!mWifiScanEnabled && OcsWifiFenceHandler.isSupportLowPowerFence() == 0) {
                        Log.e(TAG, "wifi scan not enabled, set similarity to 0");
                        resetWifiSimilarity();
                    }
                }
            }
        }
    };

    /**
     * Callback for new scan results; registered with SynchronousExecutor, so it runs on whatever
     * thread the platform uses to deliver it.
     */
    private ScanResultsCallback mScanResultsCallback = new ScanResultsCallback() {
        @Override
        public void onScanResultsAvailable() {
            long now = System.currentTimeMillis();
            // Releasing the wake lock and uploading the measured scan duration here marks the scan
            // as finished on time.
            if (SystemProperties.getBoolean(PROP_TMP_WAKELOCK, false)) {
                if (mScanWakeLock.isHeld()) mScanWakeLock.release();
                // avoid late callback after scan timeout and upload.
                if (!mUploadScanResult) {
                    RequestFrequencyRecorder.getInstance().scanCountAndUpload(
                            now - mStartScanTime, true,
                            mLocationManager.mAlarm.getScreenState());
                    mUploadScanResult = true;
                }
            }
            Log.i(TAG, "onReceive : SCAN_RESULTS");
            // Similarities are recomputed from the fresh results only when the low-power fence is
            // not supported.
            if (OcsWifiFenceHandler.isSupportLowPowerFence() == 0) {
                    checkFpWifiSimilarity();
            }
            // Same rotation rule as for connected BSSIDs: the first scan fills In5min, and later
            // scans rotate only if at least INTERVAL_TIME has passed since the last rotation.
            if (mLastIntervalScanTime <= 0) {
                mLastIntervalScanTime = now;
                mLastIntervalScanResultIn5min = filterOutScanResults(mWifiManager.getScanResults(), false);
            } else if ((now - mLastIntervalScanTime) >= INTERVAL_TIME) {
                mLastIntervalScanTime = now;
                mLastIntervalScanResultIn10min = mLastIntervalScanResultIn5min;
                mLastIntervalScanResultIn5min = filterOutScanResults(mWifiManager.getScanResults(), false);
            }

            // Replaces the delayed MSG_SCAN_WIFI_TIMEOUT posted by startScan with an immediate
            // one, so the timeout path runs right away and only once for this scan.
            mHandler.removeMessages(OplusLocationManager.MSG_SCAN_WIFI_TIMEOUT);
            mHandler.sendEmptyMessage(OplusLocationManager.MSG_SCAN_WIFI_TIMEOUT);
        }
    };

    /**
     * Watches the global wifi_scan_always_enabled setting; a null handler passes no looper to the
     * observer.
     */
    private ContentObserver mSettingsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            // This value is only logged; the decision below uses isWifiScanEnabled(), which also
            // counts Wi-Fi being on. -1 is logged when the setting is absent.
            int wifiScanAlwaysAvailable = Settings.Global.getInt(
                    mContext.getContentResolver(), "wifi_scan_always_enabled", -1);
            Log.d(TAG, "onChange, WIFI_SCAN_ALWAYS_AVAILABLE = " + wifiScanAlwaysAvailable);
            boolean isWifiScanEnabled = isWifiScanEnabled();
            if (isWifiScanEnabled != mWifiScanEnabled) {
                // settings status changed.
                mWifiScanEnabled = isWifiScanEnabled;
                if (!mWifiScanEnabled && OcsWifiFenceHandler.isSupportLowPowerFence() == 0) {
                    Log.e(TAG, "wifi scan not enabled, set similarity to 0");
                    resetWifiSimilarity();
                }
            }
        }
    };

    /**
     * Runs each task directly on the calling thread, so scan callbacks do not move to another
     * executor.
     */
    class SynchronousExecutor implements Executor {
        @Override
        public void execute(Runnable r) {
            r.run();
        }
    }

    /**
     * The flag makes repeated calls do nothing; all three listeners are added together and removed
     * together in unregisterWifiBroadcast.
     */
    public void registerWifiBroadcast() {
        if (!mIsBroadcastRegister) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            mContext.registerReceiver(mWifiReceiver, filter, Context.RECEIVER_EXPORTED);
            mWifiManager.registerScanResultsCallback(new SynchronousExecutor(), mScanResultsCallback);
            // notifyForDescendants is true, so changes to URIs below the setting's URI are
            // reported as well.
            mContext.getContentResolver().registerContentObserver(Settings.Global.getUriFor(
                    "wifi_scan_always_enabled"), true, mSettingsObserver);
            mIsBroadcastRegister = true;
        }
    }

    /**
     * Does nothing unless registerWifiBroadcast has run, so a second call or a call before
     * registering cannot fail on unregistering.
     */
    public void unregisterWifiBroadcast() {
        if (mIsBroadcastRegister) {
            mContext.unregisterReceiver(mWifiReceiver);
            mWifiManager.unregisterScanResultsCallback(mScanResultsCallback);
            mContext.getContentResolver().unregisterContentObserver(mSettingsObserver);
            mIsBroadcastRegister = false;
        }
    }

    public boolean isWifiConnected() {
        return mIsWifiConnected;
    }

    /**
     * Returns the connected BSSID only when the tracked state says connected and the active
     * network is unmetered; otherwise it returns "". A null BSSID also becomes "", so callers can
     * rely on a non-null result.
     */
    public String getWifiConnectedAp() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        String connectMac = "";
        if (wifiInfo != null) {
            connectMac = wifiInfo.getBSSID();
        }
        if (mIsWifiConnected && !mConnectivityManager.isActiveNetworkMetered()) {
            connectMac = (connectMac == null ? "" : connectMac);
            return connectMac;
        } else {
            return "";
        }
    }

    /**
     * Checks the cached results from the last scan and does not start a new one; it returns true
     * as soon as any SSID is on the list.
     */
    public boolean inBlackSsidList() {
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        for (ScanResult scan : scanResults) {
            String ssid = scan.SSID;
            if (BLACKLIST_SSID.contains(ssid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Given the current scan and the swiped card's AID, returns the fingerprint judged to be the
     * same place, or null. The quick match uses the similarity stored after the last scan, not
     * scanResults; scanResults only feeds the recent-AP list and updates. When several
     * fingerprints pass, the last one checked is returned. If none passes, matching falls back to
     * checkIfSimilarWithRecentlyAps. Synchronized so that concurrent swipes do not interleave
     * changes to the fingerprints.
     */
    public synchronized OplusFingerprint hasSimilarFpByWifi(List<ScanResult> scanResults, String aid,
                                                            final LocationInfo collectedLocation) {
        NfcCard swipeCard = AidSwitchManager.getInstance().getNfcCardByAid(aid);
        // An AID unknown to AidSwitchManager ends matching at once with null, before any
        // fingerprint is touched.
        if (swipeCard == null) return null;
        boolean isSimilar = false;
        OplusFingerprint similarFp = null;
        Location moduleLastLocation = OplusLocationManager.getInstance().mGeofenceHandler.mLastLocation;
        Iterator<Integer> it = mLocationManager.mAllCollectedFps.keySet().iterator();
        while (it.hasNext()) {
            int fpId = it.next();
            OplusFingerprint fingerprint = mLocationManager.mAllCollectedFps.get(fpId);
            // Runs for every fingerprint before the threshold test, so fingerprints of the swiped
            // AID collect recent Wi-Fi samples even when they do not match now.
            updateRecentlyApList(aid, fingerprint, moduleLastLocation, scanResults);
            // 快速匹配策略：wifi相似度达到阈值，即认为匹配中
            if (fingerprint.getWifiSimilarity() >= WIFI_SIMILAR_THRESHOLD) {

                // 钱包公交是gps匹配，不需要记录WiFi指纹
                if (fingerprint.isGpsFromWallet()) {
                    continue;
                }

                if ("buscard".equals(swipeCard.mCardType)
                        && "accesscard".equals(fingerprint.getCardType())) {
                    // 当前刷卡的是公交卡，但是不能因为WiFi相似度而判定就是门禁卡，删去门禁卡，保存新公交卡。
                    Log.e(TAG, "isMatchFpByWifi, (swipe)buscard is similar with accesscard,"
                            + " remove " + fingerprint.getAid() + "_" + fpId);
                    // The loop's iterator is passed along with the fingerprint; the loop then
                    // moves on to the next key. similarFp is left unchanged, so the bus card can
                    // still be saved as a new fingerprint.
                    mLocationManager.removeFp(fingerprint, it);
                } else if ("accesscard".equals(swipeCard.mCardType)
                        && "buscard".equals(fingerprint.getCardType())) {
                    // 当前刷卡的是门禁卡，但是不能因为WiFi相似度而判定就是公交卡，不覆盖公交卡，同时不保存新门禁卡。
                    Log.e(TAG, "isMatchFpByWifi, (swipe)accesscard is similar with buscard,"
                            + " don't save new fp");
                    // Setting isSimilar skips the recent-AP fallback, and returning the bus card
                    // fingerprint stops the access card from being saved over it.
                    isSimilar = true;
                    similarFp = fingerprint;
                } else if (swipeCard.mCardType.equals(fingerprint.getCardType())) {
                    isSimilar = true;
                    similarFp = fingerprint;
                    if (aid.equals(fingerprint.getAid())) {
                        // 1.WiFi相似度达到阈值 且刷卡的aid和指纹aid一致，直接更新指纹WiFi信息,5天更新一次。
                        Log.i(TAG, "isMatchFpByWifi: similar with the same swipeAid.");
                        handleSimilarWithSameAid(fingerprint, scanResults);
                        // Fills in GPS only when the fingerprint has none and this swipe produced
                        // a location; an existing center is never moved here.
                        if (fingerprint.getGps() == null && collectedLocation != null) {
                            Log.i(TAG, "fp does not have gps, update with new collectedLocation.");
                            fingerprint.setGps(new double[] {collectedLocation.mLatitude,
                                    collectedLocation.mLongitude, collectedLocation.mAccuracy});
                            DatabaseImpl.getInstance().updateFpGpsCenter(fingerprint.getFpId(), fingerprint.getGps());
                            if ("accesscard".equals(
                                    fingerprint.getCardType())) {
                                Log.i(TAG, "accesscard fp does not have gps, update and setup geofence.");
                                // Only access card fingerprints get a geofence set up when GPS is
                                // first added.
                                mLocationManager.mGeofenceHandler.setUpGeofences(fingerprint, true);
                            }
                        }
                    } else {
                        // 2.WiFi相似度达到阈值 但是刷卡的aid和指纹aid不一致，更新指纹中relateAid的信息。
                        Log.i(TAG, "isMatchFpByWifi: similar with other swipeAid.");
                        handleSimilarWithDiffAid(swipeCard, fingerprint);
                    }
                }
            }
        }

        // 快速匹配优化：需要识别WiFi指纹连续漂移的情况，需要借助recentlyWifiFps信息来处理。
        if (!isSimilar) {
            similarFp = checkIfSimilarWithRecentlyAps(aid, scanResults, moduleLastLocation);
        }

        return similarFp;
    }

    /**
     * For fingerprints of the swiped AID, appends the current scan as a recent Wi-Fi sample and
     * saves it. A sample is added when the fingerprint has a GPS center within 2 km of the last
     * module location, or when either position is missing, e.g. a fingerprint without GPS always
     * gets the sample.
     */
    private void updateRecentlyApList(String swipeAid, OplusFingerprint fingerprint,
                                      Location moduleLastLocation, List<ScanResult> scanResults) {
        if (fingerprint.getAid().equals(swipeAid)) {
            boolean isRecentlyWifiFp = true;
            boolean hasDistance = moduleLastLocation != null && fingerprint.getGps() != null
                    && fingerprint.getGps().length >= 3;
            if (hasDistance) {
                float[] distanceOut = new float[3];
                Location.distanceBetween(fingerprint.getGps()[0], fingerprint.getGps()[1],
                        moduleLastLocation.getLatitude(), moduleLastLocation.getLongitude(),
                        distanceOut);
                // 距离判断
                if (!(distanceOut[0] <= 2000.0F)) {
                    isRecentlyWifiFp = false;
                }
            }
            if (isRecentlyWifiFp) {
                fingerprint.addRecentlyWifiFp(new WifiFingerprint(
                        scanResultListToWifiApList(scanResults)));
                Log.i(TAG, "hasSimilarFpByWifi, addRecentlyWifiFp"
                        + (hasDistance ? " in 2km" : "")
                        + ", SIZE = " + fingerprint.getRecentlyWifiFpList().size());
                DatabaseImpl.getInstance().updateWifiInfos(fingerprint);
            }
        }
    }

    /**
     * Updates a fingerprint matched with the same AID. A connected unmetered BSSID is added to its
     * connected-MAC list, and when addConnectedMac reports a change the update time is set to now.
     * Because of that, a newly added BSSID also postpones the 5-day Wi-Fi refresh in the same
     * call.
     */
    private void handleSimilarWithSameAid(OplusFingerprint fingerprint, List<ScanResult> scanResults) {
        long now = System.currentTimeMillis();
        String connectedAp = isWifiConnected() ? getWifiConnectedAp() : "";
        // 连接AP更新
        if (!connectedAp.isEmpty() && fingerprint.addConnectedMac(connectedAp)) {
            fingerprint.setLastUpdateTime(now);
            DatabaseImpl.getInstance().updateWifiInfos(fingerprint);
            DatabaseImpl.getInstance().updateLastTime(fingerprint);
        }

        // 5天更新一次
        if ((now - fingerprint.getLastUpdateTime()) >= MIN_WIFI_UPDATE_DURA) {
            // Stores the raw scan results, not filtered ones, as one more collected Wi-Fi
            // fingerprint.
            fingerprint.addCollectedWifiFp(toWifiApList(scanResults));
            fingerprint.setLastUpdateTime(now);
            Log.i(TAG, "isMatchFpByWifi: similar with old wifi fingerprint, and swipeAid is same, update it.");
            DatabaseImpl.getInstance().updateWifiInfos(fingerprint);
            DatabaseImpl.getInstance().updateLastTime(fingerprint);
        }
    }

    /**
     * Records that a different card of the same type was swiped at this fingerprint's place. The
     * related card and update time change only when the AID differs from the stored related AID;
     * the related swipe time is always refreshed. When needExchangeRelateInfo() says so, the
     * geofence info is updated and the exchange is saved again.
     */
    private void handleSimilarWithDiffAid(NfcCard swipeCard, OplusFingerprint fingerprint) {
        long now = System.currentTimeMillis();
        if (!swipeCard.getAid().equals(fingerprint.getRelateAid())) {
            fingerprint.setRelateCard(swipeCard);
            fingerprint.setLastUpdateTime(now);
        }
        fingerprint.setRelateSwipeTime(now);
        DatabaseImpl.getInstance().updateLastTime(fingerprint);
        DatabaseImpl.getInstance().updateRelateExchangeInfos(fingerprint);
        if (fingerprint.needExchangeRelateInfo()) {
            Log.i(TAG, "isMatchFpByWifi: similar with relate swipeCard, exchange it.");
            mLocationManager.mGeofenceHandler.updateGeofenceInfo(fingerprint);
            fingerprint.setLastUpdateTime(now);
            DatabaseImpl.getInstance().updateRelateExchangeInfos(fingerprint);
            DatabaseImpl.getInstance().updateLastTime(fingerprint);
        }
    }

    /**
     * Fallback for fingerprints of the swiped AID whose stored similarity is below the threshold.
     * It first gives a fingerprint with no collected Wi-Fi data a starting set when it is within 2
     * km; otherwise, once exactly three recent samples exist, it rechecks the access points those
     * samples have in common against the current scan. If several fingerprints pass, the last one
     * is returned.
     */
    private OplusFingerprint checkIfSimilarWithRecentlyAps(String swipeAid,
                                              List<ScanResult> scanResults, Location moduleLastLocation) {
        OplusFingerprint similarFp = null;
        for (OplusFingerprint fp : mLocationManager.mAllCollectedFps.values()) {
            if (swipeAid.equals(fp.getAid()) && fp.getWifiSimilarity() < WIFI_SIMILAR_THRESHOLD) {

                // 钱包公交是gps匹配，不需要记录WiFi指纹
                if (fp.isGpsFromWallet()) {
                    continue;
                }

                // 指纹没有WiFi指纹时，先用当前扫描结果补上，避免永远无法匹配的情况。
                if (fp.getGps() != null && moduleLastLocation != null
                        && fp.getCollectedWifiFpList().size() == 0) {
                    float[] distanceOut = new float[3];
                    Location.distanceBetween(fp.getGps()[0], fp.getGps()[1],
                            moduleLastLocation.getLatitude(), moduleLastLocation.getLongitude(),
                            distanceOut);
                    // 距离2km以内认为是同一个地点
                    if (distanceOut[0] <= 2000.0F) {
                        WifiFingerprint wifiFingerprint = new WifiFingerprint(toWifiApList(scanResults));
                        // nCopies fills all WIFI_FP_COLLECT_SIZE slots with the same scan, and
                        // wrapping it in an ArrayList keeps the list changeable for later appends.
                        fp.setCollectedWifiFpList(new ArrayList<>(
                               Collections.nCopies(WIFI_FP_COLLECT_SIZE, wifiFingerprint)));
                        fp.setLastUpdateTime(System.currentTimeMillis());
                        Log.i(TAG, "isMatchFpByWifi: old wifi fingerprint has no wifi fp, update with scan results.");
                        DatabaseImpl.getInstance().updateWifiInfos(fp);
                        DatabaseImpl.getInstance().updateLastTime(fp);
                        continue;
                    }
                }

                // The test needs exactly three samples, which matches what getCommonAps reads.
                if (fp.getRecentlyWifiFpList().size() == 3) {
                    // 相同AP过滤掉WiFi指纹漂移时的边界AP
                    List<WifiAp> commonRecentlyAps = getCommonAps(fp.getRecentlyWifiFpList());
                    Log.i(TAG, "hasSimilarFpByWifi, commonRecentlyAps, SIZE = " + commonRecentlyAps.size());
                    // 相同AP至少要有1个以上
                    if (commonRecentlyAps.size() >= MIN_WIFI_AP_COLLECT_COUNT) {
                        double commonApsSimilarity = getFpWeightWithCosine(commonRecentlyAps,
                                scanResultListToWifiApList(scanResults));
                        Log.i(TAG, "isMatchFpByWifi with commonRecentlyAps : "
                                + fp.getAid() + "_" + fp.getFpId() + ", commonApsSimilarity = " + commonApsSimilarity);
                        // 重新计算是否相似
                        if (commonApsSimilarity >= WIFI_SIMILAR_THRESHOLD) {
                            // On a match the common APs replace all collected Wi-Fi data and
                            // become the new reference, and the similarity is stored so later
                            // quick matching passes the threshold.
                            fp.clearWifiFpList();
                            fp.addCollectedWifiFp(commonRecentlyAps);
                            fp.setWifiSimilarity(commonApsSimilarity);
                            fp.setLastUpdateTime(System.currentTimeMillis());
                            DatabaseImpl.getInstance().updateWifiInfos(fp);
                            similarFp = fp;
                            Log.i(TAG, "isMatchFpByWifi: "
                                    + "similar with commonRecentlyAps: not similar but has common ap, update it.");
                            DatabaseImpl.getInstance().updateLastTime(fp);
                        }
                    }
                }
            }
        }
        return similarFp;
    }

    /**
     * Returns the access points present in all of the first three samples, with averaged RSSI,
     * non-random MACs only, strongest first; fewer than three samples give an empty list. Result
     * order follows the first sample before sorting. Example: readings -50, -61 and -70 sum to
     * -181, and integer division by 3 truncates toward zero to -60.
     */
    public static List<WifiAp> getCommonAps(List<WifiFingerprint> recentlyWifiFpList) {
        List<WifiAp> commonApList = new ArrayList<>();
        if (recentlyWifiFpList.size() < WIFI_FP_COLLECT_SIZE) return commonApList;

        // AP list - x & y & z
        List<String> macListX = recentlyWifiFpList.get(0).apList.stream().map(WifiAp::getMac)
                .collect(Collectors.toList());
        List<String> macListY = recentlyWifiFpList.get(1).apList.stream().map(WifiAp::getMac)
                .collect(Collectors.toList());
        List<String> macListZ = recentlyWifiFpList.get(2).apList.stream().map(WifiAp::getMac)
                .collect(Collectors.toList());

        List<String> intersection = macListX.stream()
                .filter(macListY::contains).filter(macListZ::contains).collect(Collectors.toList());
        if (!intersection.isEmpty()) {
            // calculate average rssi
            for (String mac : intersection) {
                int rssiX = recentlyWifiFpList.get(0).apList.get(macListX.indexOf(mac)).getRssi();
                int rssiY = recentlyWifiFpList.get(1).apList.get(macListY.indexOf(mac)).getRssi();
                int rssiZ = recentlyWifiFpList.get(2).apList.get(macListZ.indexOf(mac)).getRssi();
                commonApList.add(new WifiAp(mac, (rssiX + rssiY + rssiZ) / recentlyWifiFpList.size()));
            }
        }
        // Random MACs are removed after averaging because such addresses can change between scans
        // and so make poor anchors.
        commonApList = commonApList.stream().filter(ap -> !isRandomMac(ap.getMac()))
                .collect(Collectors.toList());
        commonApList.sort((o1, o2) -> o2.getRssi() - o1.getRssi());
        return commonApList;
    }

    /**
     * Pre-switches a card from the connected AP alone. A fingerprint qualifies if its
     * connected-MAC list contains the current unmetered BSSID and its GPS center lies within 2 km
     * of the last location. Among those the highest stored similarity wins, ties going to the
     * later one; because the maximum starts at 0, a qualifying fingerprint with similarity 0 can
     * still win.
     */
    public void smartSwitchCard() {
        String mapId = "";
        if (!mLocationManager.mAllCollectedFps.isEmpty()) {
            String currApMac = getWifiConnectedAp();
            if (!currApMac.isEmpty()) {
                Location lastLocation = OplusLocationManager.getInstance().mGeofenceHandler.mLastLocation;
                if (lastLocation != null) {
                    OplusFingerprint result = null;
                    double maxSimilarity = 0;
                    Iterator<OplusFingerprint> it = mLocationManager.mAllCollectedFps.values().iterator();
                    while (it.hasNext()) {
                        OplusFingerprint fingerprint = it.next();
                        if (fingerprint.getGps() == null || fingerprint.getGps().length < 3) continue;
                        float[] distanceOut = new float[3];
                        Location.distanceBetween(fingerprint.getGps()[0], fingerprint.getGps()[1],
                                lastLocation.getLatitude(), lastLocation.getLongitude(),
                                distanceOut);
                        // 当前ap在指纹ap集合中 且 距离2km内 且 wifi相似度最高。
                        if (fingerprint.getConnectedMacList().contains(currApMac)
                                && distanceOut[0] <= 2000.0F
                                && fingerprint.getWifiSimilarity() >= maxSimilarity) {
                            maxSimilarity = fingerprint.getWifiSimilarity();
                            result = fingerprint;
                        }
                    }
                    if (result != null) {
                        AidSwitchManager.getInstance().notifyWalletPreSmartSwitch(result.getAid(), result,
                                "connected_wifi", mapId, -1);
                    }
                }
            }
        }
    }

    /**
     * Starts a Wi-Fi scan and arms the scan timeout. While a fingerprint collection round is under
     * way, requests of other types are dropped so they cannot change mRequestType. The state must
     * be set before startScan is called so that the callback sees a fresh start time and upload
     * flag.
     */
    public void startScan(int requestType, boolean startImmediately) {
        // Only logs; the scan is still requested even when scanning is disabled.
        if (!isWifiScanEnabled()) {
            Log.e(TAG, "startScan, but wifi scan not enabled.");
        }
        // 扫描状态管理 : 已经在录制WiFi指纹 且 非录制WiFi指纹的申请 则过滤掉
        if ((LocationRequestHandler.REQUEST_TYPE_COLLECT_FP == mRequestType && mScanCntForCollectFp < WIFI_FP_COLLECT_SIZE)
                && LocationRequestHandler.REQUEST_TYPE_COLLECT_FP != requestType) {
            if (NfcService.DBG) Log.d(TAG, "is collecting wifi fp, not check wifi by other requestType = " + requestType);
            return;
        }

        Log.i(TAG, "startScan, requestType = " + requestType);

        // 记录最新的请求类型
        mRequestType = requestType;
        mStartScanTime = System.currentTimeMillis();
        mUploadScanResult = false;
        scanWakelockAcquire(SCAN_WAKELOCK_TIMEOUT);
        mWifiManager.startScan();

        // Any earlier timeout is replaced, so each scan has one timeout running from this start.
        mHandler.removeMessages(OplusLocationManager.MSG_SCAN_WIFI_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(OplusLocationManager.MSG_SCAN_WIFI_TIMEOUT,
                OplusLocationManager.DELAY_CHECK_WIFI_SCAN_TIME);
    }

    /**
     * Holds the CPU awake for the scan only when the property is set and the screen is off; it
     * releases any held lock first, so the timeout always counts from this call.
     */
    public void scanWakelockAcquire(long timeout) {
        if (SystemProperties.getBoolean(PROP_TMP_WAKELOCK, false)
                && "SCREEN_OFF".equals(mLocationManager.mAlarm.getScreenState())) {
            if (mScanWakeLock.isHeld()) mScanWakeLock.release();
            mScanWakeLock.acquire(timeout);
        }
    }

    /**
     * Ends a scan, either on timeout or at once from the results callback. For a collection round,
     * each call counts one scan and keeps its filtered results as a fingerprint when at least one
     * AP remains. It scans again until three fingerprints or three scans are reached. Example: an
     * empty first scan and two good ones end with a count of 3 and 2 fingerprints, and the result
     * message is sent.
     */
    public void handleScanTimeout() {
        if (SystemProperties.getBoolean(PROP_TMP_WAKELOCK, false)) {
            if (mScanWakeLock.isHeld()) mScanWakeLock.release();
            // if callback is not reported,
            // then upload it with scan result OVERTIME tag.
            if (!mUploadScanResult) {
                RequestFrequencyRecorder.getInstance().scanCountAndUpload(
                        System.currentTimeMillis() - mStartScanTime, false,
                        mLocationManager.mAlarm.getScreenState());
                mUploadScanResult = true;
            }
        }
        // collect wifi fp
        if (LocationRequestHandler.REQUEST_TYPE_COLLECT_FP == mRequestType) {
            List<ScanResult> scanResults = filterOutScanResults(
                    mWifiManager.getScanResults(), false);
            // collect up to 3 wifi fps within 3 scans.
            if (!(mCollectedWifiFpList.size() >= WIFI_FP_COLLECT_SIZE || mScanCntForCollectFp >= WIFI_FP_COLLECT_SIZE)) {
                RequestFrequencyRecorder.getInstance().onScanResult(scanResults);

                mScanCntForCollectFp++;
                if (1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
                    // filter wifi to only channel 1,6,11.
                    scanResults = scanResults.stream().filter(
                            scan -> scan.frequency == CHANNEL_1_FREQUENCY
                         || scan.frequency == CHANNEL_6_FREQUENCY
                         || scan.frequency == CHANNEL_11_FREQUENCY
                    ).collect(java.util.stream.Collectors.toList());
                    if (NfcService.DBG) Log.d(TAG, "filterOutScanResults for only channel 1,16,11, leftCount = "
                            + scanResults.size());
                }
                if (scanResults.size() >= MIN_WIFI_AP_COLLECT_COUNT) {
                    // With the low-power fence supported, fingerprints hold the platform-style
                    // Wi-Fi info list built by toWifiInfoList; otherwise they hold BSSID/RSSI
                    // pairs.
                    WifiFingerprint wifiFp = 1 == OcsWifiFenceHandler.isSupportLowPowerFence()
                            ? new WifiFingerprint(toWifiInfoList(scanResults), 0)
                            : new WifiFingerprint(toWifiApList(scanResults));
                    mCollectedWifiFpList.add(wifiFp);
                }
                // stop when enough fps are collected or the scan count is reached, even if scans failed.
                if (!(mCollectedWifiFpList.size() == WIFI_FP_COLLECT_SIZE || mScanCntForCollectFp == WIFI_FP_COLLECT_SIZE)) {
                    startScan(LocationRequestHandler.REQUEST_TYPE_COLLECT_FP, false);
                } else {
                    mHandler.sendEmptyMessage(OplusLocationManager.MSG_COLLECT_WIFI_FP_RESULT);
                    mScanCntForCollectFp = 0;
                }
            }
        } else {
            mRequestType = 0;
        }
    }

    /**
     * Hands out the collected fingerprints and always resets the round state. A full set of three
     * is returned; a partial set is returned only when the low-power fence is supported. Example:
     * with two fingerprints and no low-power support, an empty list is returned and the two are
     * dropped.
     */
    public List<WifiFingerprint> handleGetCollectedWifiFps() {
        List<WifiFingerprint> collectedWifiFpList = new ArrayList<>();
        if (mCollectedWifiFpList.size() >= WIFI_FP_COLLECT_SIZE) {
            collectedWifiFpList.addAll(mCollectedWifiFpList);
        } else if (mCollectedWifiFpList.size() > 0
                && 1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
            collectedWifiFpList.addAll(mCollectedWifiFpList);
        }
        mCollectedWifiFpList.clear();
        mScanCntForCollectFp = 0;
        mRequestType = 0;
        return collectedWifiFpList;
    }

    /**
     * Tells whether the phone seems to have stayed in one Wi-Fi environment for about ten minutes:
     * first by an unchanged connected BSSID across the samples, then by the current scan matching
     * both stored scan samples.
     */
    public boolean isWifiEnvironmentSimilar() {
        String connectedMac = getWifiConnectedAp();
        // Check the connected ap first.
        // Only one connect interval recorded: same ap connected for more than 10min.
        if (mLastIntervalConnectMacIn10min.isEmpty()) {
            long currTime = System.currentTimeMillis();
            // With only one connect sample, the same BSSID must have been sampled more than 10
            // minutes ago. An empty In5min slot never matches, because connectedMac must be
            // non-empty.
            if ((currTime - mLastIntervalConnectTime) > (2 * INTERVAL_TIME)
                    && !connectedMac.isEmpty()
                    && connectedMac.equals(mLastIntervalConnectMacIn5min)) {
                if (NfcService.DBG) Log.d(TAG, "wifi connected ap not changed, isWifiEnvironmentSimilar is true.");
                return true;
            }
        } else {
            // With two samples, both must equal the current BSSID, so the same AP was seen at the
            // start and end of the last rotation.
            if (!connectedMac.isEmpty()
                   && connectedMac.equals(mLastIntervalConnectMacIn10min)
                   && connectedMac.equals(mLastIntervalConnectMacIn5min)) {
                if (NfcService.DBG) Log.d(TAG, "wifi connected ap not changed, isWifiEnvironmentSimilar is true.");
                return true;
            }
        }

        // Check similarity of scan results.
        if (!mLastIntervalScanResultIn10min.isEmpty() && !mLastIntervalScanResultIn5min.isEmpty()) {
            List<WifiAp> wifiFpAp = scanResultListToWifiApList(
                    filterOutScanResults(mWifiManager.getScanResults(), false));
            List<WifiAp> scanResultsAp = scanResultListToWifiApList(mLastIntervalScanResultIn10min);
            List<WifiAp> scanResultsAp2 = scanResultListToWifiApList(mLastIntervalScanResultIn5min);
            if (getFpWeightWithCosine(wifiFpAp, scanResultsAp2) >= WIFI_SIMILAR_THRESHOLD
                    && getFpWeightWithCosine(wifiFpAp, scanResultsAp) >= WIFI_SIMILAR_THRESHOLD) {
                if (NfcService.DBG) Log.d(TAG, "wifi scan results are similar, isWifiEnvironmentSimilar is true.");
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the given list in place, strongest first, and removes entries from it, so the caller's
     * list itself is changed and returned. Weak entries and those beyond the first 32 kept are
     * removed; random-MAC entries are removed without being counted as poor. For a swipe, results
     * timestamped more than 10 s before mFirstOnElapsedTime are also removed. Example: a first-on
     * time of 50,000 ms gives a cutoff of 40,000,000 µs.
     */
    public List<ScanResult> filterOutScanResults(List<ScanResult> scanResults, boolean isSwipe) {
        scanResults.sort(((o1, o2) -> o2.level - o1.level));
        Iterator<ScanResult> it = scanResults.iterator();
        int filterBufferCount = 0;
        int filterPoorRssiCount = 0;
        int leftCount = 0;
        while (it.hasNext()) {
            ScanResult scan = it.next();
            // Because the list is sorted first, the 32-entry cap keeps the strongest APs;
            // leftCount grows only for kept entries.
            if (scan.level <= MIN_RSSI || leftCount >= MAX_BSSID_COUNT) {
                if (isRandomMac(scan.BSSID)) {
                    it.remove();
                } else {
                    filterPoorRssiCount++;
                    it.remove();
                }
            } else if (isSwipe
                    && (scan.timestamp < 1000 * AidSwitchManager.getInstance().mFirstOnElapsedTime - SCAN_INVALID_INTERVAL)) {
                // filter out cached AP info after power recovery
                filterBufferCount++;
                it.remove();
            } else {
                leftCount++;
            }
        }
        if (NfcService.DBG) Log.d(TAG, "filterOutScanResults, swipeCard = " + isSwipe
                + ", filterBufferCount = " + filterBufferCount
                + ", filterPoorRssiCount = " + filterPoorRssiCount
                + ", leftCount = " + scanResults.size());
        return scanResults;
    }

    /**
     * Maps each result to its BSSID and RSSI level, in list order.
     */
    public static List<WifiAp> scanResultListToWifiApList(List<ScanResult> scanResults) {
        List<WifiAp> wifiApList = new ArrayList<>();
        for (ScanResult scanResult : scanResults) {
            wifiApList.add(new WifiAp(scanResult.BSSID, scanResult.level));
        }
        return wifiApList;
    }

    /**
     * Reads the second hex digit of the first octet; 2, 6, a and e are the values where the
     * locally administered bit is set and the multicast bit is clear. Example: "02:..." is random,
     * "a4:..." is not.
     */
    public static boolean isRandomMac(String mac) {
        char firstLetterWithLocalBit = mac.toLowerCase(Locale.ROOT).charAt(1);
        return '2' == firstLetterWithLocalBit
                || '6' == firstLetterWithLocalBit
                || 'a' == firstLetterWithLocalBit
                || 'e' == firstLetterWithLocalBit;
    }

    /**
     * True when Wi-Fi is on, or when it is off but scan-always-available is enabled.
     */
    private boolean isWifiScanEnabled() {
        return mWifiManager.isWifiEnabled() || mWifiManager.isScanAlwaysAvailable();
    }

    /**
     * Same mapping as scanResultListToWifiApList, used for fingerprints that are stored.
     */
    private List<WifiAp> toWifiApList(List<ScanResult> scanResults) {
        List<WifiAp> wifiApList = new ArrayList<>();
        for (ScanResult scanResult : scanResults) {
            wifiApList.add(new WifiAp(scanResult.BSSID, scanResult.level));
        }
        return wifiApList;
    }

    /**
     * Builds the entries used by low-power fingerprints, carrying SSID, BSSID, level and band from
     * each result.
     */
    private List<com.oplus.ocs.location.enhance.WifiInfo> toWifiInfoList(List<ScanResult> scanResults) {
        List<com.oplus.ocs.location.enhance.WifiInfo> wifiInfos = new ArrayList<>();
        for (ScanResult scanResult : scanResults) {
            wifiInfos.add(new com.oplus.ocs.location.enhance.WifiInfo(
                  scanResult.SSID, scanResult.BSSID, 1, scanResult.level, 0,
                  scanResult.getBand()));
        }
        return wifiInfos;
    }

    /**
     * Returns a similarity for two AP lists, roughly 0 to 1, where identical lists give 1. Weights
     * come from list A only: each AP's offset RSSI over the total. Example: A = {m1:-50, m2:-70},
     * B = {m1:-52}; weights are 77/134 and 57/134, cosine is 1, the distance term is 1 - 2/52 =
     * 0.9615 and the coverage is 0.5746. That gives temp 0.4267, diff 0.5733 and a result of
     * sqrt(0.2452 + 0.2867 + 0.2756) ≈ 0.899.
     */
    public double getFpWeightWithCosine(List<WifiAp> wifiFpA, List<WifiAp> wifiFpB) {
        double result = 0;
        // An empty or null side gives 0 rather than a comparison.
        if (wifiFpA == null || wifiFpA.isEmpty() || wifiFpB == null || wifiFpB.isEmpty()) {
            return result;
        }
        List<String> sameMacs = new LinkedList<>();
        Map<String, Integer> rssiA = new HashMap<>();
        Map<String, Double> wA = new HashMap<>();
        Map<String, Integer> rssiB = new HashMap<>();
        double sum = 0;
        for (WifiAp wifiAp : wifiFpA) {
            // MACs are lowercased on both sides, so matching ignores letter case.
            rssiA.put(wifiAp.getMac().toLowerCase(Locale.ROOT), wifiAp.getRssi());
            sum += wifiAp.getRssi() + RSSI_ENHANCE_VALUE;
        }
        // The sum is 0 only when every offset RSSI in A cancels out, e.g. a single AP at -127;
        // returning here avoids dividing by zero below.
        if (sum == 0) return 0;
        for (WifiAp wifiAp : wifiFpB) {
            rssiB.put(wifiAp.getMac().toLowerCase(Locale.ROOT), wifiAp.getRssi());
        }

        for (Entry<String, Integer> entry : rssiA.entrySet()) {
            String mac = entry.getKey();
            if (rssiB.containsKey(mac)) {
                sameMacs.add(mac);
            }
            wA.put(mac, (rssiA.get(mac) + RSSI_ENHANCE_VALUE) / sum);
        }
        if (sameMacs.size() == 0) {
            return 0;
        }

        double[] algorithm = getCosineAndNormalizations(sameMacs, rssiA, rssiB, wA);
        double cosineAB = algorithm[0];
        double varianceOverN = algorithm[1];
        double similarity = algorithm[2];

        // The more of A's weight the shared APs cover, the closer temp gets to 0.3. Full coverage
        // gives 0.3 × 1 + 0.35 × cosine + 0.35 × distance term, so a perfect match yields sqrt(1)
        // = 1.
        double temp = 0.7 * Math.pow(varianceOverN - 1, 2) + 0.3;
        double diff = 1 - temp;
        result = Math.sqrt(varianceOverN * temp + (diff * cosineAB / 2) + (diff * similarity / 2));

        if (NfcService.DBG) Log.d(TAG, "sameMacs = " + sameMacs.size()
                + ", wifiFpA = " + wifiFpA.size()
                + ", wifiFpB = " + wifiFpB.size());

        return result;
    }

    /**
     * Over the shared MACs only, returns the cosine of the raw RSSI vectors, then the
     * relative-distance term clamped to 0..1, then the share of A's weight on shared APs. Raw RSSI
     * values are all negative, so their products are positive and the cosine stays between 0 and
     * 1.
     */
    private static double[] getCosineAndNormalizations(List<String> sameMacs,
                                                       Map<String, Integer> rssiA, Map<String, Integer> rssiB,
                                                       Map<String, Double> wA) {
        // Calculate Cosine similarity: w(a) * w(b) / ||w(a)|| * ||w(b)||
        double sumASq = 0;
        double sumBSq = 0;
        double wAWBSum = 0;
        for (String mac : sameMacs) {
            int wA2 = rssiA.get(mac);
            int wB2 = rssiB.get(mac);
            sumASq += Math.pow(wA2, 2);
            sumBSq += Math.pow(wB2, 2);
            wAWBSum += wA2 * wB2;
        }
        double sqrtWASum = Math.sqrt(sumASq);
        double sqrtWBSum = Math.sqrt(sumBSq);
        double cosineAB = wAWBSum / (sqrtWASum * sqrtWBSum);

        // Calculate normalized relative distance: sqrt(w(a)*w(b) difference sum) / max(||w(a)||, ||w(b)||)
        double squDiffSum = 0;
        double wASum = 0;
        for (String mac : sameMacs) {
            int wA2 = rssiA.get(mac);
            int wB2 = rssiB.get(mac);
            // min minus max squared equals the plain squared difference; e.g. -50 and -52 give 4.
            squDiffSum += Math.pow(Math.min(wA2, wB2) - Math.max(wA2, wB2), 2);
            wASum += wA.get(mac);
        }
        double absWASum = Math.sqrt(squDiffSum);
        double maxAbsWWSum = Math.max(sqrtWASum, sqrtWBSum);
        double similarity = absWASum / maxAbsWWSum;

        similarity = 1 - similarity;
        if (similarity > 1) {
            similarity = 1;
        } else if (similarity < 0) {
            similarity = 0;
        }
        double varianceOverN = wASum;
        return new double[]{cosineAB, varianceOverN, similarity};
    }

    /**
     * Averages the similarity of the current scan against each collected Wi-Fi fingerprint and
     * rounds to three decimals. An empty side returns 0. Example: 0.9, 0.8 and 0.75 average
     * 0.81666, which rounds to 0.817.
     */
    private double calAverageSimilarity(OplusFingerprint fingerprint, List<WifiAp> wifiApList) {
        List<WifiFingerprint> collectedWifiFpList = fingerprint.getCollectedWifiFpList();
        if (collectedWifiFpList.size() == 0 || wifiApList.size() == 0) return 0;
        double sum = 0;
        int size = collectedWifiFpList.size();
        double[] arrays = new double[size];
        for (int i = 0; i < collectedWifiFpList.size(); i++) {
            double similarity = getFpWeightWithCosine(collectedWifiFpList.get(i).getApList(), wifiApList);
            arrays[i] = similarity;
        }
        for (int j = 0; j < fingerprint.getCollectedWifiFpList().size(); j++) {
            sum += arrays[j];
        }
        return Math.round(sum / size * 1000) / 1000.0d;
    }

    /**
     * After each scan, stores a fresh similarity on every fingerprint and pre-switches to the best
     * one that reaches the threshold. Only a strictly higher similarity replaces the best, so ties
     * keep the earlier one. An access card counts only if it lies within 2 km, and only when it
     * has GPS and the last location is at most 5 minutes old; otherwise it is accepted without a
     * distance check. An empty filtered scan resets every similarity to 0.
     */
    private void checkFpWifiSimilarity() {
        // isSwipe is true here, so stale cached results from before power-on are dropped too.
        List<ScanResult> scanResults = filterOutScanResults(mWifiManager.getScanResults(), true);
        double maxSimilarity = 0;
        // 只有最新的位置才认为是可用值
        Location moduleLastLocation = OplusLocationManager.getInstance().mGeofenceHandler.mLastLocation;
        long moduleLastLocTime = OplusLocationManager.getInstance().mGeofenceHandler.mLastLocTime;
        OplusFingerprint result = null;
        if (scanResults != null && !scanResults.isEmpty()) {
            for (OplusFingerprint fingerprint : mLocationManager.mAllCollectedFps.values()) {
                double similarity = calAverageSimilarity(fingerprint, scanResultListToWifiApList(scanResults));
                // Every fingerprint's similarity is stored and saved, even one the distance check
                // later skips, because hasSimilarFpByWifi reads these stored values.
                fingerprint.setWifiSimilarity(similarity);
                Log.i(TAG, "checkFpWifiSimilarity, " + fingerprint.getAid() + "_" + fingerprint.getFpId()
                        + ", similarity = " + similarity);
                DatabaseImpl.getInstance().updateWifiInfos(fingerprint);
                if (similarity > maxSimilarity) {
                    // 门禁类型，对于有gps信息的进行判断，只有距离在2km以内才预切换。
                    if ("accesscard".equals(fingerprint.getCardType())
                            && fingerprint.getGps() != null && moduleLastLocation != null
                            && System.currentTimeMillis() - moduleLastLocTime <= 300000L) {
                        float[] distanceOut = new float[3];
                        Location.distanceBetween(fingerprint.getGps()[0], fingerprint.getGps()[1],
                                moduleLastLocation.getLatitude(), moduleLastLocation.getLongitude(),
                                distanceOut);
                        if (distanceOut[0] <= 2000.0F) {
                            maxSimilarity = similarity;
                            result = fingerprint;
                        }
                    } else {
                        maxSimilarity = similarity;
                        result = fingerprint;
                    }
                }
            }
        } else {
            // 如果wifi扫描结果为空，记得置零wifi相似度
            resetWifiSimilarity();
        }
        // 高相似度预切卡
        if (maxSimilarity >= WIFI_SIMILAR_THRESHOLD) {
            // 如果是公交卡，则看看是否5min内从公交站出来，是则不做预切换
            if (result != null && "buscard".equals(result.getCardType())
                    && System.currentTimeMillis()
                           - AidSwitchManager.getInstance().mLastBusStationOutTime <= 5 * 60 * 1000) {
                Log.i(TAG, "checkFpWifiSimilarity, bus station out in 5min, do not pre switch to buscard.");
            } else {
                if (result != null) {
                    AidSwitchManager.getInstance().notifyWalletPreSmartSwitch(result.getAid(), result,
                            "passive_wifi_scan_by_similarity", FENCE_TYPE_WIFI_SIMILARITY,
                            result.getFpId());
                }
            }
        }
    }
    
    /**
     * Sets every fingerprint's similarity to 0 and saves it, so no stored value can pass the match
     * threshold until the next scan recomputes them.
     */
    private void resetWifiSimilarity() {
        for (OplusFingerprint fingerprint : mLocationManager.mAllCollectedFps.values()) {
            fingerprint.setWifiSimilarity(0d);
            DatabaseImpl.getInstance().updateWifiInfos(fingerprint);
            Log.i(TAG, "resetWifiSimilarity, " + fingerprint.getAid() + "_" + fingerprint.getFpId()
                        + ", similarity = 0");
        }
    }

}
