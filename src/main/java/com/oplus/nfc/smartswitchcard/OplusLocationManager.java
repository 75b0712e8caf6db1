/*
 * Learns where NFC cards are swiped and uses those places to pre-switch the active card. After a
 * reader field or a bus-station swipe, it gathers a location fix, Wi-Fi scan fingerprints and cell
 * info, then either stores a new OplusFingerprint or attaches fences to a similar stored one.
 * mAllCollectedFps mirrors the fingerprint rows of DatabaseImpl, and adds and removes update both,
 * together with the geofence, Wi-Fi fence and cell fence handlers. Most events are queued as
 * messages on one background HandlerThread, which runs the collection, deletion and
 * location-request paths one at a time. init() must follow construction, because it creates the
 * fence handlers that the enable and preset-address paths use.
 */
package com.oplus.nfc.smartswitchcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.CellInfo;

import com.android.nfc.NfcService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.lxdebug.LxDebugProfileCompare;
import com.oplus.nfc.records.switchcard.NfcSwitchCardRecorder;
import com.oplus.nfc.records.switchcard.RequestFrequencyRecorder;
import com.oplus.nfc.str.ProfileCompare;
import com.oplus.nfc.util.CplcUtils;
import com.oplus.nfc.util.NfcUtils;
import com.oplus.nfc.util.SemsTLV;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * location相关管理类, 所有location相关的实现都放到这个类里面
 */
public class OplusLocationManager {
    private static final String TAG = OplusLocationManager.class.getSimpleName();
    /**
     * Created lazily by getInstance(); the constructor itself does not publish it.
     */
    private static OplusLocationManager sInstance;

    /**
     * Wi-Fi fingerprints from the current collection round. MSG_COLLECT_WIFI_FP_RESULT replaces
     * the list, handleCollectAndSaveFp fetches it if it is still empty, and it is cleared only
     * after a new-fingerprint attempt.
     */
    private List<WifiFingerprint> mCollectedWifiFps = new ArrayList<>();
    /**
     * Starts true and is cleared when a tag 0x81 sub-node carries one of the listed status values.
     * It stays false until onRemoteFieldDeactivated resets it, and while false checkCCCLockStatus
     * cannot report a lock.
     */
    private boolean mIsCCCTransactionOK = true;
    /**
     * Set from outside through setHaveDataExchange and reset to false at the end of MSG_FIELD_ON.
     * When pop-card support is on and this is false, an access card swipe is not collected.
     */
    private boolean mHaveDataExchange;
    /**
     * Reset at the start of every handleCollectAndSaveFp. If any of these three flags ends up
     * true, no new fingerprint is saved and the swipe only enriches the similar fingerprint.
     */
    private boolean mHasSimilarGpsFp = false;
    private boolean mHasSimilarWifiFp = false;
    private boolean mHasSimilarCellFp = false;
    /**
     * The stored fingerprint that the current swipe matched. Each later check in
     * handleCollectAndSaveFp and checkHasSimilarFp overwrites it, so the order is Wi-Fi
     * similarity, then location, geofence, cell fence and Wi-Fi fence, and the last match wins.
     */
    private OplusFingerprint mSwipeCardSimilarFp = null;
    /**
     * Guards notifySmartSwitchCardEnabledChange and setFenceForPreSetAddressCard, which both
     * depend on the fence handlers that only init() creates.
     */
    private boolean mIsInit = false;
    /**
     * Cell snapshot taken in handleFieldOnToCheckLocation when low-power cell fences exist. It is
     * only reassigned there, so it keeps the previous field-on's cells until the next one.
     */
    private List<CellInfo> mCollectedCellInfos;
    /**
     * Time and fingerprint of the last save. checkPreEnvironmentBeforeCollect deletes that
     * fingerprint when another collection starts within MAX_COLLECT_FP_INTERVAL. A value of -1 (or
     * the initial 0) means nothing recent, because the check requires a value greater than 0.
     */
    private long mLastSaveFpTime;
    private OplusFingerprint mLastSaveFp;
    /**
     * Result of the last location request. It is filled on MSG_REQUEST_LOCATION_TIMEOUT, falls
     * back to a passive fix at most 20 s old, and may be null.
     */
    private LocationRequestHandler.LocationInfo mCollectedLocation;

    /**
     * Borrowed from AidSwitchManager, so both classes read and write the same preference file.
     */
    protected SharedPreferences mPrefs;
    protected SharedPreferences.Editor mPrefsEditor;
    /**
     * Key of a JSON array of "HH:mm" half-hour strings. The constructor restores it and
     * saveSwipeCardTime rewrites it.
     */
    private static final String PREF_LOCAL_SAVED_SWIPE_TIME = "LocalSavedSwipeTime";
    /**
     * Entries are always "HH:00" or "HH:30", as produced by getTimeSlot, and each appears at most
     * once.
     */
    private List<String> mLocalSavedSwipeTimeSlots = new ArrayList<>(); // 刷卡时间(闸机)集合
    /**
     * Bound to the looper of the HandlerThread started in initHandlerMessage, so every MSG_* case
     * runs serially on that one thread.
     */
    protected Handler mHandler = null;

    //Intent and Prop
    public static final String CITY_NAME = "cityName";
    public static final String PROP_SYS_BOOT_COMPLETE = "sys.boot_completed";
    /**
     * Sentinel paired with DEFAULT_ACTIVE_FENCE_TYPE. It marks that no fence is active, and
     * updateSwipeTime skips fence bookkeeping while it holds.
     */
    public static final int DEFAULT_ACTIVE_FENCE_ID = -1;
    public static final String DEFAULT_ACTIVE_FENCE_TYPE = "";

    //COLLECT PARAM
    public ConcurrentHashMap<Integer, OplusFingerprint> mAllCollectedFps = new ConcurrentHashMap<>();

    //Time Delay Macro Definition
    public static final long DELAY_TRIGGER_LOC_BY_SCENE_TIME = 30000L;
    /**
     * onTransactionEvent multiplies this by 30, so MSG_TRANSACTION_AID fires 30 s after a matching
     * transaction.
     */
    public static final long DELAY_CHECK_ENDPOINT_READER_TIME = 1000L;
    public static final long DELAY_CHECK_SWIPE_RESULT_TIME = 30000L;
    public static final long DELAY_CHECK_WIFI_SCAN_TIME = 5000L;
    public static final long DELAY_TIME_INIT_SMART_SWITCH_CARD = 5000L;
    public static final long DELAY_CHECK_PRE_SWITCH_BY_FENCE_CHANGE = 100L;//wifi fence/geofence/cellfence delay out-time.
    public static final int MAX_INIT_CHECK_COUNT = 30;
    /**
     * Window of 45,000 ms within which a second collection treats the previous saved fingerprint
     * as a mistaken swipe and deletes it.
     */
    public static final long MAX_COLLECT_FP_INTERVAL = 45000L;
    public static final long DELAY_CHECK_ELEVATOR_EXIT_TIME = 500L;
    /**
     * 180 × 60 × 1000 = 10,800,000 ms, which is three hours.
     */
    public static final long DELAY_CHECK_BUS_STATION_OUT = 180 * 60 * 1000L;

    //Handler Message
    public static final int MSG_BUS_STATION_IN_OUT = 2;
    public static final int MSG_BUS_STATION_OUT_TIMEOUT = 3;

    public static final int MSG_FIELD_ON = 0;
    public static final int MSG_SWITCH_CARD = 1;
    public static final int MSG_TRANSACTION_AID = 4;
    public static final int MSG_CHECK_ENDPOINT_READER = 6;
    public static final int MSG_CHECK_ADD_GPS_REQUEST = 10;
    public static final int MSG_REQUEST_LOCATION_TIMEOUT = 11;
    public static final int MSG_TRIGGER_REQUEST_LOC_BY_SCENE = 12;
    public static final int MSG_REQUEST_NEXT_LOC_BY_SCENE_TIMEOUT = 13;
    public static final int MSG_SCAN_WIFI_TIMEOUT = 14;
    public static final int MSG_COLLECT_WIFI_FP_RESULT = 15;
    public static final int MSG_CELL_FENCE_STATUS_CHANGE = 16;
    public static final int MSG_WIFI_FENCE_STATUS_CHANGE = 17;
    public static final int MSG_GEO_FENCE_STATUS_CHANGE = 18;
    public static final int MSG_DEEPTHINKER_DETECT_SUBWAY_IN = 19;
    public static final int MSG_DETECT_ELEVATOR_EXIT = 20;

    //Manager
    public GeofenceHandler mGeofenceHandler;
    /**
     * Stays null unless low-power Wi-Fi fences are supported, so every use is guarded by
     * OcsWifiFenceHandler.isSupportLowPowerFence() == 1.
     */
    public OcsWifiFenceHandler mOcsWifiFenceHandler;
    public LocationRequestHandler mLocationRequestHandler;
    protected Context mContext;
    /**
     * Compared in this code with "wifiSimilarity", "wifiFence" and "cellFence". It is reset
     * together with mActiveFenceId when the active card is deleted.
     */
    protected String mActiveFenceType;
    protected int mActiveFenceId;
    /**
     * Like mOcsWifiFenceHandler, it is only created when low-power cell fences are supported.
     */
    protected OcsCellFenceHandler mCellFenceHandler;
    protected WifiHandler mWifiHandler;
    /**
     * Fingerprint whose fence currently drives the active card. updateSwipeTime stamps it, and
     * handleCardChange clears it when its card is deleted.
     */
    protected OplusFingerprint mLocationActiveFp;
    protected DeepthinkerHandler mDeepthinkerHandler;
    /**
     * Wi-Fi fence ids whose fences deleteActiveFp removes together when a Wi-Fi-fence pre-switch
     * proves wrong.
     */
    protected ArrayList<Integer> mActiveAllFenceIds = new ArrayList<>();
    /**
     * Scene tag of the pending 30 s trigger. It is only updated when a new trigger is actually
     * scheduled.
     */
    protected String mSceneStayInMsg = null;
    protected AlarmCheck mAlarm;
    protected ElevatorDetect mElevatorDetect;

    //buscard
    private static final int MAX_BUSCARD_FP_COUNT = 10;
    //accesscard
    private static final int MAX_ACCESSCARD_FP_COUNT = 5;
    //wifi fence
    private static final int MAX_WIFIFENCE_COUNT = 6;
    //cell fence
    private static final int MAX_CELLFENCE_COUNT = 6;
    /**
     * Private copy filled by setAidSet. MSG_FIELD_ON passes it to isContainFixedAid and then
     * clears it, so it only covers one field session.
     */
    private Set<String> mAidSet = new HashSet<>();


    /**
     * Builds the handler thread first, then loads all stored fingerprints and creates the
     * sub-handlers with a back reference to this manager. The fence handlers are left to init().
     */
    public OplusLocationManager(Context context) {
        mContext = context;
        mPrefs = AidSwitchManager.getInstance().mPrefs;
        mPrefsEditor = AidSwitchManager.getInstance().mPrefsEditor;
        initHandlerMessage();
        mAllCollectedFps = DatabaseImpl.getInstance().loadAllOplusFingerprints();
        mLocationRequestHandler = new LocationRequestHandler(mContext, this);
        mWifiHandler = new WifiHandler(mContext, this);
        mDeepthinkerHandler = new DeepthinkerHandler(mContext, this);
        mAlarm = new AlarmCheck(mContext, this);
        mElevatorDetect = new ElevatorDetect(mContext, this);
        // An empty default means no slots were ever saved, so the empty list from the field
        // initializer is kept.
        String localSaved = mPrefs.getString(PREF_LOCAL_SAVED_SWIPE_TIME, "");
        if (!localSaved.isEmpty()) {
            // The anonymous TypeToken subclass keeps the generic List<String> type at runtime, so
            // Gson builds a list of strings rather than raw objects.
            Type typeList = new TypeToken<List<String>>() {}.getType();
            mLocalSavedSwipeTimeSlots = new Gson().fromJson(localSaved, typeList);
        }
    }

    /**
     * Creates the fence handlers by platform capability, then applies the current enabled state.
     * It must run once after construction, before any fence-dependent call.
     */
    public void init() {
        Log.i(TAG, "init");
        // The isSupportLowPowerFence checks return 1 when the low-power variant is available, and
        // every use in this class compares against 1 or 0.
        if (1 == OcsGeoFenceHandler.isSupportLowPowerFence()) {
            mGeofenceHandler = new OcsGeoFenceHandler(mContext, this);
        } else {
            mGeofenceHandler = new GeofenceHandler(mContext, this);
        }
        if (1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
            mOcsWifiFenceHandler = new OcsWifiFenceHandler(mContext, this);
        }
        if (1 == OcsCellFenceHandler.isSupportLowPowerFence()) {
            mCellFenceHandler = new OcsCellFenceHandler(mContext, this);
        }
        // Set before the notify call, otherwise its !mIsInit guard would return and nothing would
        // be registered.
        mIsInit = true;
        notifySmartSwitchCardEnabledChange(AidSwitchManager.getInstance().getSmartSwitchCardEnabled());
    }

    /**
     * Synchronized lazy singleton. The first caller creates the instance from the injector's
     * context, and the constructor starts a HandlerThread on that first call.
     */
    public static synchronized OplusLocationManager getInstance() {
        if (sInstance == null) {
            sInstance = new OplusLocationManager(OplusNfcInjector.getInstance().getContext());
        }
        return sInstance;
    }

    private void initHandlerMessage() {
        // The thread must be started before getLooper() is read, or there would be no looper to
        // bind the handler to.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mHandler = new RunnerHandler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "handleMessage " + msg.what);
                switch (msg.what) {
                    // msg.obj is a String[] with at least three entries: index 0 is the swiped AID
                    // and index 2 the switch type. Index 1 is not read here.
                    case OplusLocationManager.MSG_FIELD_ON:
                        AidSwitchManager.getInstance().cancelCheckSwipeResultAlarm(); //Cancel pending delay check.
                        final String aid = ((String[]) msg.obj)[0];
                        final String type = ((String[]) msg.obj)[2];//switchByUser/switchByRealtime
                        Log.i(TAG, "handle MSG_FILED_ON, send swipe result for " + aid);
                        String newAid = aid;
                        // A super card maps to its access card AID, which can be null. The null
                        // check on the next condition covers that.
                        if (AidSwitchManager.isSuperCard(newAid)) {
                            newAid = AidSwitchManager.getInstance().getAccessCardAid(newAid);
                        }
                        // User-switch cleanup runs only when no fixed AID was seen in this session
                        // and the resolved AID contains the literal shown. It then reports a
                        // successful access card swipe with status 1.
                        if (newAid != null && !RealTimeSwitchCardManager.getInstance().isContainFixedAid(mAidSet)
                                && newAid.contains("A0000003964D344D1061707056434D0")) {
                            // Passes the first-swipe snapshot kept by AidSwitchManager, so the
                            // decision compares the earlier failed swipe with this one.
                            deleteFpByUserSwitch(AidSwitchManager.getInstance().mFirstOnSwipeTime, AidSwitchManager.getInstance().mFirstOnActiveFp,
                                    AidSwitchManager.getInstance().mFirstOnAid, AidSwitchManager.getInstance().getSwitchCardTime(), newAid, type);
                            handleSwipeAccesscardStatus(newAid, type, 1);
                        }
                        // Clears per-session state so the next field starts fresh, then schedules
                        // a scene location recheck without cancelling a pending one.
                        clearAidSet();
                        setHaveDataExchange(false);
                        sendDelayedMsgToRequestLoc("field_on", false);
                        break;
                    // Here msg.obj is [aid, switchType, status], a different layout from
                    // MSG_FIELD_ON. A super card without a bus card AID drops the message by
                    // returning.
                    case OplusLocationManager.MSG_BUS_STATION_IN_OUT:
                        final String swipeAid = ((String[]) msg.obj)[0];
                        final String swipeType = ((String[]) msg.obj)[1];//switchByUser/switchByRealtime
                        final String status = ((String[]) msg.obj)[2];
                        String switchAid = swipeAid;
                        if (AidSwitchManager.isSuperCard(swipeAid)) {
                            switchAid = AidSwitchManager.getInstance().getBusCardAid(swipeAid);
                            if (switchAid == null) {
                                return;
                            }
                        }
                        // Tests the first swiped AID, not the bus card AID, so cleanup depends on
                        // what was first presented to the reader.
                        if (AidSwitchManager.getInstance().mFirstOnAid.contains("A0000003964D344D1061707056434D0")) {
                            deleteFpByUserSwitch(AidSwitchManager.getInstance().mFirstOnSwipeTime, AidSwitchManager.getInstance().mFirstOnActiveFp,
                                    AidSwitchManager.getInstance().mFirstOnAid, AidSwitchManager.getInstance().getSwitchCardTime(), switchAid, swipeType);
                        }
                        handleBusStationInOut(switchAid, swipeType, status);
                        //Recheck the location after swiping buscard out of bus station.
                        if ("busStationOut".equals(status)) {
                            sendDelayedMsgToRequestLoc("bus_station_out", true);
                        }
                        break;
                    // Posted by onTransactionEvent 30 s after a transaction with one of the listed
                    // AIDs. It only runs the user-switch cleanup, with msg.obj laid out as [aid,
                    // switchType].
                    case OplusLocationManager.MSG_TRANSACTION_AID:
                        String transactionAid = ((String[]) msg.obj)[0];
                        final String transactionType = ((String[]) msg.obj)[1];
                        if (AidSwitchManager.isSuperCard(transactionAid)) {
                            transactionAid = AidSwitchManager.getCCCCardAid(transactionAid);
                            if (transactionAid == null) {
                                return;
                            }
                        }
                        if (AidSwitchManager.getInstance().mFirstOnAid.contains("A0000003964D344D1061707056434D0")) {
                            deleteFpByUserSwitch(AidSwitchManager.getInstance().mFirstOnSwipeTime, AidSwitchManager.getInstance().mFirstOnActiveFp,
                                    AidSwitchManager.getInstance().mFirstOnAid, AidSwitchManager.getInstance().getSwitchCardTime(), transactionAid, transactionType);
                        }
                        break;
                    // Routes on the reader type from ProfileCompare. "security_sz" pre-switches
                    // and records a not-saved event, "smart_phone" only records one, and any other
                    // type falls through to AidSwitchManager.onFieldOn().
                    case OplusLocationManager.MSG_CHECK_ENDPOINT_READER:
                        String endpointReaderType = ProfileCompare.getInstance().getEndpointReaderType();
                        if ("security_sz".equals(endpointReaderType)) { //深圳保安亭,预切到开闸卡
                            AidSwitchManager.getInstance().notifySmartSwitchToBuscard("switchBySmartPre", "security");
                            NfcSwitchCardRecorder.getInstance().uploadNotSaveFpEvent(
                                AidSwitchManager.getInstance().getCurrentCardType(),
                                "endpointReader_" + endpointReaderType);
                            return;
                        } else if ("smart_phone".equals(endpointReaderType)) {
                            NfcSwitchCardRecorder.getInstance().uploadNotSaveFpEvent(
                                AidSwitchManager.getInstance().getCurrentCardType(),
                                "endpointReader_" + endpointReaderType);
                            return;
                        }
                        AidSwitchManager.getInstance().onFieldOn();
                        break;
                    // Forces the bus-station status to out when this timeout message arrives.
                    case OplusLocationManager.MSG_BUS_STATION_OUT_TIMEOUT:
                        AidSwitchManager.getInstance().setBusStationStatus("busStationOut");
                        Log.e(TAG, "handle MSG_BUS_STATION_OUT_TIMEOUT, set busStationOut");
                        break;
                    case OplusLocationManager.MSG_CHECK_ADD_GPS_REQUEST:
                        // Reads the interim location center without reporting it, while
                        // MSG_REQUEST_LOCATION_TIMEOUT is still pending for the final result.
                        LocationRequestHandler.LocationInfo info = mLocationRequestHandler.handleGetCenterAndReportLoc(false);
                        // Nothing has been located yet but the request window is still open, so a
                        // GPS request is added to improve the chance of a fix.
                        if (info == null && hasMessages(OplusLocationManager.MSG_REQUEST_LOCATION_TIMEOUT)) {
                            mLocationRequestHandler.requestGpsOrNetworkUpdate("gps");
                        }
                        // the distance of the new located location and old fingerprints is less than 4.5km,
                        // trigger update gps later to make gps more accuracy
                        if (info != null && info.mAccuracy >= 30 && !mAllCollectedFps.values().stream()
                                .filter(v -> v.getGps() != null)
                                .filter(v -> v.calDistance(info.mLatitude, info.mLongitude) < 4500.0F)
                                .collect(Collectors.toList())
                                .isEmpty() && hasMessages(OplusLocationManager.MSG_REQUEST_LOCATION_TIMEOUT)) {
                            if (NfcService.DBG) {
                                Log.d(TAG, "MSG_CHECK_ADD_GPS_REQUEST, add gps request for fingerprints in 4.5km.");
                            }
                            mLocationRequestHandler.requestGpsOrNetworkUpdate("gps");
                            // Returning here has the same effect as break, since nothing follows
                            // the switch.
                            return;
                        }
                        break;
                    // Takes the final center and reports it. If that fails, it uses the geofence
                    // handler's passive fix when it is at most 20,000 ms old: a fix 15 s old is
                    // used, one 25 s old is not.
                    case OplusLocationManager.MSG_REQUEST_LOCATION_TIMEOUT:
                        mCollectedLocation = mLocationRequestHandler.handleGetCenterAndReportLoc(true);
                        // if mCollectedLocation is null, try to use the passive loc.
                        if (mCollectedLocation == null && mGeofenceHandler != null && mGeofenceHandler.mLastLocation != null) {
                            Log.i(TAG, "mCollectedLocation is null, use the passive location in 20s.");
                            if (System.currentTimeMillis() - mGeofenceHandler.mLastLocTime <= 20000L) {
                                mCollectedLocation = new LocationRequestHandler.LocationInfo(mGeofenceHandler.mLastLocation.getLatitude(),
                                        mGeofenceHandler.mLastLocation.getLongitude(), mGeofenceHandler.mLastLocation.getAccuracy());
                                // Both the return here and the break below skip
                                // updatePassiveLocationTime. The stamp only happens when the
                                // request produced a location or there was no passive fix at all.
                                return;
                            }
                            break;
                        }
                        mAlarm.updatePassiveLocationTime(System.currentTimeMillis());
                        break;
                    case OplusLocationManager.MSG_TRIGGER_REQUEST_LOC_BY_SCENE:
                        String scene = (String) msg.obj;
                        // Drops any duplicate trigger still queued, so one scene produces a single
                        // request.
                        removeMessages(OplusLocationManager.MSG_TRIGGER_REQUEST_LOC_BY_SCENE);
                        mLocationRequestHandler.requestLocationByScene(LocationRequestHandler.REQUEST_TYPE_OTHER_SCENE, scene);
                        break;
                    case OplusLocationManager.MSG_REQUEST_NEXT_LOC_BY_SCENE_TIMEOUT:
                        // Chains further scene requests only while the location handler's
                        // remaining count is positive.
                        if (mLocationRequestHandler.mRequestBySceneLeftCount > 0) {
                            mLocationRequestHandler.requestLocationByScene(LocationRequestHandler.REQUEST_TYPE_OTHER_SCENE, null);
                        }
                        break;
                    case OplusLocationManager.MSG_SCAN_WIFI_TIMEOUT:
                        // Without low-power fences, and only within 5 s of the first swipe, it
                        // snapshots the active Wi-Fi-similarity fence and its similarity. An
                        // active fingerprint that has vanished records 0, and deleteActiveFp later
                        // compares this value to 0.7.
                        mWifiHandler.handleScanTimeout();
                        //Without low power fence, record the wifi similarity of the active fp after the first wifi scan result.
                        if ((0 == OcsWifiFenceHandler.isSupportLowPowerFence())
                                && System.currentTimeMillis() - AidSwitchManager.getInstance().mFirstOnSwipeTime <= 5000L) {
                            if ("wifiSimilarity".equals(mActiveFenceType)) {
                                AidSwitchManager.getInstance().mFirstOnActiveFenceType = mActiveFenceType;
                                AidSwitchManager.getInstance().mFirstOnActiveFenceId = mActiveFenceId;
                                OplusFingerprint activeFp = mAllCollectedFps.get(mActiveFenceId);
                                if (activeFp != null) {
                                    AidSwitchManager.getInstance().mFirstOnActiveFenceSimilarity = activeFp.getWifiSimilarity();
                                } else {
                                    AidSwitchManager.getInstance().mFirstOnActiveFenceSimilarity = 0;
                                }
                            }
                        }
                        break;
                    case OplusLocationManager.MSG_COLLECT_WIFI_FP_RESULT:
                        // Replaces the collected list wholesale with the Wi-Fi handler's latest
                        // fingerprints.
                        mCollectedWifiFps = mWifiHandler.handleGetCollectedWifiFps();
                        break;
                    case OplusLocationManager.MSG_CELL_FENCE_STATUS_CHANGE:
                        // A cell fence change pre-switches among bus and access cards, then
                        // schedules a scene location recheck.
                        mCellFenceHandler.smartSwitchCard("buscardAndaccesscard");
                        sendDelayedMsgToRequestLoc("cell_fence", false);
                        break;
                    case OplusLocationManager.MSG_WIFI_FENCE_STATUS_CHANGE:
                        // Acts only when the handler flagged a real status change, then clears the
                        // flag so the same change is not replayed. The receive time is stamped
                        // either way.
                        if (mOcsWifiFenceHandler.getWifiFenceStatusChanged()) {
                            mOcsWifiFenceHandler.smartSwitchCard();
                            sendDelayedMsgToRequestLoc("wifi_fence", false);
                            mOcsWifiFenceHandler.setWifiFenceStatus(false);
                        }
                        mOcsWifiFenceHandler.setReceiveFenceTime(System.currentTimeMillis());
                        break;
                    case OplusLocationManager.MSG_GEO_FENCE_STATUS_CHANGE:
                        mGeofenceHandler.smartSwitchCard("buscardAndaccesscard");
                        sendDelayedMsgToRequestLoc("geo_fence", false);
                        break;
                    case OplusLocationManager.MSG_DEEPTHINKER_DETECT_SUBWAY_IN://notify buscard
                        //switch to buscard only if not in bus station yet and no accesscard fp is highly similar.
                        if (!AidSwitchManager.getInstance().isInBusStationNotOut() && !hasHighSimilarFp("accesscard")) {
                            AidSwitchManager.getInstance().notifySmartSwitchToBuscard("switchBySmartPre",
                                "deepthinker_detect_subway");
                        }
                        break;
                    case OplusLocationManager.MSG_DETECT_ELEVATOR_EXIT:
                        //start scan wifi.
                        mWifiHandler.startScan(LocationRequestHandler.REQUEST_TYPE_OTHER_SCENE, false);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Without low-power Wi-Fi fences, any stored fingerprint of this card type at or above
     * WIFI_SIMILAR_THRESHOLD counts. Otherwise the fence handler answers, and a missing handler
     * yields false.
     */
    private boolean hasHighSimilarFp(final String cardType) {
        if (0 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
            List<OplusFingerprint> fps = mAllCollectedFps.values().stream()
                    .filter(e -> cardType.equals(e.getCardType()))
                    .filter(e -> e.getWifiSimilarity() >= WifiHandler.WIFI_SIMILAR_THRESHOLD)
                    .collect(Collectors.toList());
            return !fps.isEmpty();
        } else if (mOcsWifiFenceHandler != null) {
            return mOcsWifiFenceHandler.isInWifiFenceByCardType(cardType);
        } else {
            Log.e(TAG, "mOcsWifiFenceHandler is null");
        }
        return false;
    }

    /**
     * Schedules a scene-based location recheck. With low-power Wi-Fi fences it raises the scan
     * frequency while inside any fence. Without low-power geofences it arms a 30 s timer, or an
     * alarm when the screen is off. If Wi-Fi fences lack low-power support but geofences have it,
     * nothing happens.
     */
    public void sendDelayedMsgToRequestLoc(String stayInMsg, boolean removeCurrent) {
        if (NfcService.DBG) {
            Log.d(TAG, "sendDelayedMsgToRequestLoc, scene = " + stayInMsg + ", removeOldOne = " + removeCurrent);
        }
        if (1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
            //低功耗围栏---策略1.如果wifi一直扫不到有效wifi，且在geofence/cellfence内，30s上报一次当前位置。
            if (mGeofenceHandler == null || mOcsWifiFenceHandler == null) {
                return;
            }
            List<GeofenceHandler.LocalGeoFence> geofenceIn = mGeofenceHandler.getGeofenceIn("allFence");
            // The cell fence check comes after its support test in the condition, so a null
            // mCellFenceHandler is never touched when cell fences are unsupported.
            if (!geofenceIn.isEmpty()
                    || (1 == OcsCellFenceHandler.isSupportLowPowerFence() && !mCellFenceHandler.getCellFenceIn("buscardAndaccesscard").isEmpty())
                    || (!mOcsWifiFenceHandler.getOcsWifiFenceIn("buscardAndaccesscard").isEmpty())) {
                mOcsWifiFenceHandler.setWifiScanInterval(stayInMsg, OcsWifiFenceHandler.HIGH_FRE_SCAN_INTERVAL,
                        OcsWifiFenceHandler.HIGH_FRE_SCAN_DURATION);
            }
        } else if (OcsGeoFenceHandler.isSupportLowPowerFence() == 0) {
            if ("SCREEN_ON".equals(mAlarm.getScreenState())) {
                // screen is on, set delay timer to request the scene location info after stay in the same scene in 30s.
                if (removeCurrent) {
                    mHandler.removeMessages(MSG_TRIGGER_REQUEST_LOC_BY_SCENE);
                    mHandler.removeMessages(MSG_REQUEST_NEXT_LOC_BY_SCENE_TIMEOUT);
                }
                // While either scene message is pending, the existing timer is kept rather than
                // pushed back, and mSceneStayInMsg keeps its earlier scene.
                if (!mHandler.hasMessages(MSG_TRIGGER_REQUEST_LOC_BY_SCENE) && !mHandler.hasMessages(MSG_REQUEST_NEXT_LOC_BY_SCENE_TIMEOUT)) {
                    mSceneStayInMsg = stayInMsg;
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_TRIGGER_REQUEST_LOC_BY_SCENE;
                    msg.obj = stayInMsg;
                    mHandler.sendMessageDelayed(msg, DELAY_TRIGGER_LOC_BY_SCENE_TIME);
                }
            } else {
                // screen is not on, use alarm timer to request the scene location info after stay in the same scene in 30s.
                mLocationRequestHandler.sendDelayedAlarmToRequestLoc(stayInMsg, removeCurrent);
            }
        }
    }

    //The switch card will just work when AidSwitchManager.getInstance().getSmartSwitchCardEnabled() return true.
    public void notifySmartSwitchCardEnabledChange(boolean enabled) {
        // Does nothing before init(). Otherwise it registers all receivers and fences on enable
        // and undoes the same set on disable, each guarded by the same support checks as in
        // init().
        if (!mIsInit) {
            return;
        }
        if (enabled) {
            if (OcsGeoFenceHandler.isSupportLowPowerFence() == 0) {
                mAlarm.startAlarmCheck();
            }
            mDeepthinkerHandler.registerSubwayFence();
            mDeepthinkerHandler.registerActivityRecognitionEvent();
            mWifiHandler.registerWifiBroadcast();
            mGeofenceHandler.restartGeofence();
            mGeofenceHandler.registerPassiveLocationUpdate();
            mGeofenceHandler.registerOcsGeoFenceBroadcast();
            if (1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
                mOcsWifiFenceHandler.restartWifiFence();
                mOcsWifiFenceHandler.registerWifiFenceBroadcast();
            }
            if (1 == OcsCellFenceHandler.isSupportLowPowerFence()) {
                mCellFenceHandler.restartCellFence();
                mCellFenceHandler.registerCellFenceBroadcast();
            }
            mElevatorDetect.registerEvent();
            // After fences restart, it reconciles the stored fingerprints with the access card
            // addresses currently preset in the wallet.
            setFenceForPreSetAddressCard();
        } else {
            if (OcsGeoFenceHandler.isSupportLowPowerFence() == 0) { //判断是否支持低功耗围栏
                mAlarm.stopAlarmCheck();
            }
            mDeepthinkerHandler.unregisterSubwayFence();
            mDeepthinkerHandler.unregisterActivityRecognitionEvent();
            mWifiHandler.unregisterWifiBroadcast();
            mGeofenceHandler.pauseGeofence();
            mGeofenceHandler.unregisterPassiveLocationUpdate();
            mGeofenceHandler.unregisterOcsGeoFenceBroadcast();
            if (1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
                mOcsWifiFenceHandler.pauseWifiFence();
                mOcsWifiFenceHandler.unregisterWifiFenceBroadcast();
            }
            if (1 == OcsCellFenceHandler.isSupportLowPowerFence()) {
                mCellFenceHandler.pauseCellfence();
                mCellFenceHandler.unregisterCellFenceBroadcast();
            }
            mElevatorDetect.unregisterEvent();
        }
    }

    /**
     * Alarm-driven periodic check: it starts a Wi-Fi scan and a location request tagged as alarm,
     * then records this time as the last passive location check.
     */
    public void checkLocationAndWifiByAlarm() {
        if (NfcService.DBG) {
            Log.d(TAG, "checkLocationAndWifiByAlarm");
        }
        mWifiHandler.startScan(LocationRequestHandler.REQUEST_TYPE_ALARM, false);
        mLocationRequestHandler.requestLocationByType(LocationRequestHandler.REQUEST_TYPE_ALARM);
        mAlarm.updatePassiveLocationTime(System.currentTimeMillis());
    }

    /**
     * Only "delete" acts. It removes every fingerprint of that AID through the key-set iterator,
     * and clears the active fence state if the active fingerprint belonged to that card.
     */
    public synchronized void handleCardChange(String action, String aid) {
        if ("delete".equals(action)) {
            Iterator<Integer> iterator = mAllCollectedFps.keySet().iterator();
            while (iterator.hasNext()) {
                int fpId = iterator.next();
                OplusFingerprint fp = mAllCollectedFps.get(fpId);
                if (fp != null && aid.equals(fp.getAid())) {
                    if (mLocationActiveFp != null && aid.equals(mLocationActiveFp.getAid())) {
                        mLocationActiveFp = null;
                        mActiveFenceType = DEFAULT_ACTIVE_FENCE_TYPE;
                        mActiveFenceId = DEFAULT_ACTIVE_FENCE_ID;
                    }
                    Log.i(TAG, "handleCardChange DELETE, remove wifi/geofence and fingerprint for " + aid + '_' + fpId);
                    // Passing the iterator lets removeFp drop the entry through iterator.remove()
                    // while this loop is still walking the key set.
                    removeFp(fp, iterator);
                }
            }
        }
    }

    /**
     * Stores an externally provided fingerprint, takes the id from the database, and adds a
     * geofence only for access cards. Because it becomes mLastSaveFp, a collection within 45 s
     * will delete it again.
     */
    public synchronized void addMoveInFingerprint(OplusFingerprint fp) {
        int fpId = DatabaseImpl.getInstance().addFingerprint(fp);
        Log.i(TAG, "addMoveInFingerprint: save new fingerprint id = " + fpId + ", aid = " + fp.getAid());
        fp.setFpId(fpId);
        if ("accesscard".equals(fp.getCardType())) {
            mGeofenceHandler.setUpGeofences(fp, false);
        }
        mAllCollectedFps.put(fpId, fp);
        mLastSaveFp = fp;
        mLastSaveFpTime = System.currentTimeMillis();
    }

    /**
     * Runs only for "switchByUser" or "switchByRealtime". For example, a first swipe at t=0, a
     * switch at t=20 s and a handled swipe at t=40 s qualifies for active-fingerprint deletion; a
     * switch at t=0 s or a first swipe 70 s ago does not.
     */
    private void deleteFpByUserSwitch(long lastSwipeTime,OplusFingerprint activeFp,
                                      String lastSwipeAid,long switchTime,String newAid, final String type) {
        long curTime = System.currentTimeMillis();
        boolean isManuallySwitchCard = "switchByUser".equals(type)
                || "switchByRealtime".equals(type);

        if (isManuallySwitchCard && (curTime - lastSwipeTime <= 60 * 1000L) &&
                switchTime < curTime && switchTime > lastSwipeTime) {
            deleteActiveFp(lastSwipeTime,activeFp,lastSwipeAid,newAid,curTime);
        }
        // Fence pruning has its own condition: only the switch must be within the last 60 s,
        // whatever the first swipe time.
        if (isManuallySwitchCard && (curTime - switchTime <= 60 * 1000L)) {
            deleteLxDebugNotMatchedFence(newAid, type);
        }
    }

    /**
     * Removes the fingerprint that pre-selected the wrong card, after a chain of guards.
     * Wallet-address fingerprints, a switch back to the same card, fingerprints that are an AID's
     * only one, and stale evidence all keep it.
     */
    private void deleteActiveFp(long lastSwipeTime,OplusFingerprint activeFp,
            String lastSwipeAid,String newAid,long curTime) {
        if (activeFp == null) {
            Log.i(TAG,"deleteFpByUserSwitch enter, activeFp is null, " +
                    "lastSwipeAid = " + lastSwipeAid);
            return;
        }
        Log.i(TAG,"deleteFpByUserSwitch enter, activeFp = " + activeFp.getAid() + '_' +
                activeFp.getFpId() + ", isGpsFromWallet = " + activeFp.isGpsFromWallet() +
                ", lastSwipeAid = " + lastSwipeAid + ", lastSwipeTime = " + (curTime - lastSwipeTime) +
                ", mLastLocTime = " + (curTime - mGeofenceHandler.mLastLocTime));
        if (activeFp.isGpsFromWallet()) {
            return;
        }
        // Continues only when the first failed swipe was with the active fingerprint's card and
        // the user switched to a different card.
        if (!lastSwipeAid.contains(activeFp.getAid()) || lastSwipeAid.contains(newAid)) {
            return;
        }
        GeofenceHandler.LocalGeoFence bigFence = mGeofenceHandler.getGeofenceById(activeFp.getBigGeofenceId());
        // A missing big geofence, or a fresh fix (within 10 min) placing the device outside it,
        // stops deletion for access or unknown cards. Bus cards still go on.
        if (bigFence == null || (curTime - mGeofenceHandler.mLastLocTime <= 10 * 60 * 1000L
                && "fenceOut".equals(bigFence.mStatus))) {
            if (activeFp.getCardType() != null
                    && activeFp.getCardType().equals("accesscard")) {
                Log.i(TAG,"bigFence is null or bigFence is out,failcard type is access");
                return;
            } else if(activeFp.getCardType() == null
                    || !activeFp.getCardType().equals("buscard")){
                Log.i(TAG,"bigFence is null or bigFence is out,failcard type is unknown");
                return;
            } else{
                Log.i(TAG,"bigFence is null or bigFence is out,but don't return because failcard type is bus");
            }
        }
        // Keeps at least one fingerprint per AID, so a card never loses all its learned places
        // here.
        if (getFpsCountByAid(activeFp.getAid()) <= 1) {
           Log.i(TAG,"the fps count of activeFp aid <=1");
           return;
        }
        int activeFpId = activeFp.getFpId();
        if (1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
            // With low-power Wi-Fi fences and a first-on Wi-Fi fence: if that fence was entered
            // and belongs to the active fingerprint, only the active fences are removed and the
            // fingerprint survives. Every other case here stops.
            if ("wifiFence".equals(AidSwitchManager.getInstance().mFirstOnActiveFenceType)) {
                OcsWifiFenceHandler.LocalWifiFence fence = mOcsWifiFenceHandler.getWifiFenceById(AidSwitchManager.getInstance().mFirstOnActiveFenceId);
                if ("fenceIn".equals(AidSwitchManager.getInstance().mFirstOnActiveFenceStatus) && fence != null
                        && activeFpId == fence.mFpId) {
                    Log.i(TAG, "deleteFpByUserSwitch, on-userSwitch/realtimeSwitch-on within 30s, delete active wifiFence " + activeFp.getAid() + '_' + activeFpId + '_' +
                            AidSwitchManager.getInstance().mFirstOnActiveFenceId + ", and all other wifiFence in this wrong fp");
                    //delete wrong and give a chance for correct ones.
                    for (Integer fenceId : mActiveAllFenceIds) {
                        mOcsWifiFenceHandler.removeWifiFencesById(fenceId);
                    }
                    return;
                }
                Log.i(TAG,"the activeFence wifi fence is out");
                return;
            }
        } else if ((OcsWifiFenceHandler.isSupportLowPowerFence() == 0)
                && "wifiSimilarity".equals(AidSwitchManager.getInstance().mFirstOnActiveFenceType)) {
            // Without low-power fences, the snapshot from MSG_SCAN_WIFI_TIMEOUT must show
            // similarity of at least 0.7 for this very fingerprint before it is deleted.
            if (AidSwitchManager.getInstance().mFirstOnActiveFenceSimilarity >= 0.7
                    && activeFpId == AidSwitchManager.getInstance().mFirstOnActiveFenceId) {
                Log.i(TAG, "deleteFpByUserSwitch, on-userSwitch/realtimeSwitch-on within 30s, delete wifi similar activeFp "
                        + activeFp.getAid() + '_' + AidSwitchManager.getInstance().mFirstOnActiveFenceId);
                removeFp(activeFp,null);
                return;
            }
            Log.i(TAG,"the wifi similarity is below threshold");
            return;
        }
        // For geofence or other fence types, deletion needs a location fix from within the last
        // 300,000 ms (5 min).
        if (curTime - mGeofenceHandler.mLastLocTime >= 5 * 60 * 1000L) {
            Log.i(TAG,"the last loc time is 5min ago, do not delete fp");
            return;
        }
        Log.i(TAG, "deleteFpByUserSwitch, on-userSwitch/realtimeSwitch-on within 30s, delete activeFp " + activeFp.getAid() + '_' + activeFpId);
        removeFp(activeFp,null);
        // The deleted fingerprint must not stay as mLastSaveFp, or
        // checkPreEnvironmentBeforeCollect would try to remove it again.
        if (mLastSaveFp != null && mLastSaveFp.getFpId() == activeFpId) {
            mLastSaveFp = null;
            mLastSaveFpTime = -1L;
        }
    }

    /**
     * Low-power Wi-Fi fences only. When the device sits in fences of more than one card, it
     * removes the fences that do not belong to the chosen card: the profile-matched card for a
     * realtime switch, the switched-to AID for a user switch.
     */
    private void deleteLxDebugNotMatchedFence(String aid,final String type) {
        String lxDebugMatchedAid = null;
        if (1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
            List<OcsWifiFenceHandler.LocalWifiFence> inCardTypeWifiFence = mOcsWifiFenceHandler.getOcsWifiFenceIn("buscardAndaccesscard");
            Set<String> inFenceAidSet = inCardTypeWifiFence.stream()
                    .map(OcsWifiFenceHandler.LocalWifiFence::getAid)
                    .collect(Collectors.toSet());
            if ("switchByRealtime".equals(type)) {
                String lxDebugMatchedUid = LxDebugProfileCompare.getInstance().getMatchedUid();
                if (lxDebugMatchedUid == null) {
                    Log.i(TAG,"deleteFpByUserSwitch enter, uid is null");
                    return;
                }
                // Only the part of the matched uid before the first '_' identifies the card.
                lxDebugMatchedUid = lxDebugMatchedUid.split("_")[0];
                AidSwitchManager.NfcCard matchedCard = AidSwitchManager.getInstance().getNfcCardByUid(lxDebugMatchedUid);
                if (matchedCard == null) {
                    return;
                }
                lxDebugMatchedAid = matchedCard.getAid();
                Log.i(TAG, "deleteFpByUserSwitch enter, lxDebugMatchedAid = "+ lxDebugMatchedAid +", inFenceAidSet.size = "+ inFenceAidSet.size());
            } else if ("switchByUser".equals(type)) {
                Log.i(TAG, "deleteFpByUserSwitch enter, user switch aid = "+ aid +", inFenceAidSet.size = "+ inFenceAidSet.size());
            }
            // Example: fences entered for AIDs A, A and B after a user switch to A give two
            // distinct AIDs, so B's fence is removed. Fences for A only give one AID and nothing
            // happens.
            if (inFenceAidSet.size() > 1) {
                for (OcsWifiFenceHandler.LocalWifiFence fence : inCardTypeWifiFence) {
                    if (("switchByRealtime".equals(type)) && lxDebugMatchedAid != null
                            && (!lxDebugMatchedAid.equals(fence.getAid()))) {
                        Log.i(TAG, "deleteFpByUserSwitch, realtimeSwitch within 30s, delete wifiFence " + fence.mAid + '_' + fence.mFpId + '_' + fence.mId);
                        mOcsWifiFenceHandler.removeWifiFencesById(fence.mId);
                    } else if (("switchByUser".equals(type)) && !aid.equals(fence.getAid())) {
                        Log.i(TAG, "deleteFpByUserSwitch, userSwitch within 30s, delete wifiFence " + fence.mAid + '_' + fence.mFpId + '_' + fence.mId);
                        mOcsWifiFenceHandler.removeWifiFencesById(fence.mId);
                    }
                }
            }
        }
    }

    /**
     * Linear count over the in-memory map. deleteActiveFp uses it to keep an AID's last
     * fingerprint.
     */
    private int getFpsCountByAid(String aid) {
        int count = 0;
        for (OplusFingerprint fp : mAllCollectedFps.values()) {
            if (aid.equals(fp.getAid())) {
                count = count + 1;
            }
        }
        return count;
    }

    /**
     * Returns the fingerprint of this uid with the largest swipe day, or null. Starting from -1
     * lets a swipe day of 0 still win, and on ties the first one met in the map's unspecified
     * order is kept.
     */
    public OplusFingerprint getMaxSwipeDayFpByUid(String uid) {
        OplusFingerprint fpMaxSwipeDay = null;
        int maxSwipeDay = -1;
        if (uid != null && mAllCollectedFps != null && !mAllCollectedFps.isEmpty()) {
            for (OplusFingerprint fp : mAllCollectedFps.values()) {
                if (fp != null && uid.equals(fp.getUid())) {
                    int swipeDay = fp.getSwipeDay();
                    if (swipeDay > maxSwipeDay) {
                        fpMaxSwipeDay = fp;
                        maxSwipeDay = swipeDay;
                    }
                }
            }
        }
        return fpMaxSwipeDay;
    }

    /**
     * Starts a Wi-Fi scan and a location request tagged for fingerprint collection on field-on,
     * and snapshots cell info when cell fences are supported.
     */
    public void handleFieldOnToCheckLocation() {
        RequestFrequencyRecorder.getInstance().startScanWifiForFence();
        mWifiHandler.startScan(LocationRequestHandler.REQUEST_TYPE_COLLECT_FP, true);
        // Prepares a Looper for the calling thread when it has none, before the location request
        // is registered from it.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        mLocationRequestHandler.requestLocationByType(LocationRequestHandler.REQUEST_TYPE_COLLECT_FP);
        if (1 == OcsCellFenceHandler.isSupportLowPowerFence() && mCellFenceHandler != null) {
            mCollectedCellInfos = mCellFenceHandler.getAllCellInfos();
        }
    }

    /**
     * Copies the given AIDs into the private set rather than keeping the caller's set.
     */
    public void setAidSet(Set<String> aidSet) {
        mAidSet.clear();
        mAidSet.addAll(aidSet);
    }

    public void clearAidSet() {
        mAidSet.clear();
    }

    public void setHaveDataExchange(boolean value) {
        mHaveDataExchange = value;
    }

    /**
     * Status 0 is only forwarded to mDeepthinkerHandler. A nonzero status records the swipe time
     * and, if the reader, data exchange, bus station and SSID checks allow, collects a
     * fingerprint.
     */
    public void handleSwipeAccesscardStatus(String aid, String type, int status) {
        Log.i(TAG, "handleSwipeAccesscardStatus, aid = " + aid + ", switchType = " + type + ", result = " + status);
        mDeepthinkerHandler.sendSwipeInfoToDeepthinker(aid, status);
        // handle access card swipe result
        if (status != 0) {
            String endpointReaderType = ProfileCompare.getInstance().getEndpointReaderType();
            if ("security_sz".equals(endpointReaderType)) { //深圳保安亭,预切到开闸卡
                AidSwitchManager.getInstance().notifySmartSwitchToBuscard("switchBySmartPre", "security");
                return;
            }
            if (NfcUtils.isSupportLxdebugPopCard() && !mHaveDataExchange) {
                Log.i(TAG, "handleSwipeAccesscardStatus,SupportLxdebugPopCard,but no data exchange, return");
                return;
            }

            long curTime = System.currentTimeMillis();
            // Swipe time and slot are recorded before the collection checks, so blocked
            // collections still count toward swipe time slots.
            saveSwipeCardTime(curTime);
            updateSwipeTime(aid, curTime);

            if (!checkPreEnvironmentBeforeCollect(aid, "accesscard") || !isAllowSetupFence("accesscard")) {
                return;
            }
            handleCollectAndSaveFp(aid);
        }
    }

    /**
     * Handles a bus card gate swipe. It sizes the Wi-Fi evidence, records the swipe, may
     * pre-switch to an access card on leaving a station, then collects a fingerprint if there is
     * enough evidence.
     */
    public void handleBusStationInOut(String aid, String type, String status) {
        Log.i(TAG, "handleBusStationInOut, aid = " + aid + ", switchType = " + type + ", status = " + status);
        AidSwitchManager.NfcCard nfcCard = AidSwitchManager.getInstance().getNfcCardByAid(aid, "buscard");
        int commonWifiSize = 0;
        int unionWifiSize = 0;
        // 获取fp的ap的交集
        if (nfcCard == null) {
            return;
        }
        if (OcsWifiFenceHandler.isSupportLowPowerFence() == 0) {
            // Without low-power fences, the evidence is the APs common to all collected scans;
            // with them, it is the union of all APs. Only one of the two sizes is ever nonzero.
            commonWifiSize = WifiHandler.getCommonAps(mCollectedWifiFps).size();
            if (NfcService.DBG) {
                Log.d(TAG, "mCollectedWifiFps size = " + mCollectedWifiFps.size() + ", commonWifiSize size = " + commonWifiSize);
            }
        } else {
            unionWifiSize = OcsWifiFenceHandler.getAllUnionInfos(mCollectedWifiFps).size();
            if (NfcService.DBG) {
                Log.d(TAG, "mCollectedWifiFps size = " + mCollectedWifiFps.size() + ", unionWifiSize size = " + unionWifiSize);
            }
        }
        mDeepthinkerHandler.sendSwipeInfoToDeepthinker(aid, 1);

        long curTime = System.currentTimeMillis();
        saveSwipeCardTime(curTime);
        updateSwipeTime(aid, curTime);

        Location curLocation = mGeofenceHandler.mLastLocation;
        if ("busStationOut".equals(status)) {
            // On leaving a station, a fix from the last 5 min lets an access card geofence drive
            // the pre-switch. Otherwise low-power cell fences are tried.
            if (curLocation != null && curTime - mGeofenceHandler.mLastLocTime <= 5 * 60 * 1000L) {
                //if has access card geo fence, pre switch and confirm the fence in
                if (mGeofenceHandler.getGeofenceIn("accesscard").size() > 0) {
                    mGeofenceHandler.smartSwitchCard("accesscard");
                }
            } else if (1 == OcsCellFenceHandler.isSupportLowPowerFence()) {
                //if has access card cellfence, pre switch and confirm the fence in
                if (mCellFenceHandler.getCellFenceIn("accesscard").size() > 0) {
                    mCellFenceHandler.smartSwitchCard("accesscard");
                }
            }
        }
        if (!checkPreEnvironmentBeforeCollect(aid, "buscard") ||!isAllowSetupFence("buscard")) {
            return;
        }
        //Collect wifi fp.
        boolean cellFenceHasCellInfo = 1 == OcsCellFenceHandler.isSupportLowPowerFence()
                && mCollectedCellInfos != null && !mCollectedCellInfos.isEmpty();
        // Example: without low-power fences, three scans sharing no AP give commonWifiSize 0, and
        // without cell info the swipe is not learned.
        if ((commonWifiSize < 1) && (unionWifiSize < 1) && (!cellFenceHasCellInfo)) {
            return;
        }
        handleCollectAndSaveFp(aid);
    }

    /**
     * When the active fingerprint belongs to this AID, it and its active Wi-Fi or cell fence get
     * the new swipe time in memory and in the database. Otherwise every fingerprint owning one of
     * this AID's big geofences is stamped.
     */
    private void updateSwipeTime(String aid, long time) {
        if (mLocationActiveFp != null && aid.equals(mLocationActiveFp.getAid())
                && mAllCollectedFps.containsKey(mLocationActiveFp.getFpId())) {
            mAllCollectedFps.get(mLocationActiveFp.getFpId()).setLastSwipeTime(time);
            DatabaseImpl.getInstance().updateLastTime(mAllCollectedFps.get(mLocationActiveFp.getFpId()));
            if (DEFAULT_ACTIVE_FENCE_ID != mActiveFenceId) {
                if (1 == OcsWifiFenceHandler.isSupportLowPowerFence() && "wifiFence".equals(mActiveFenceType)) {
                    OcsWifiFenceHandler.LocalWifiFence fence = mOcsWifiFenceHandler.getWifiFenceById(mActiveFenceId);
                    if (fence != null) {
                        fence.setLastSwipeTime(time);
                        DatabaseImpl.getInstance().updateWifiFenceSwipeTime(fence);
                        return;
                    }
                } else if (1 == OcsCellFenceHandler.isSupportLowPowerFence() && "cellFence".equals(mActiveFenceType)) {
                    OcsCellFenceHandler.LocalCellFence cellFence = mCellFenceHandler.getCellFenceById(mActiveFenceId);
                    if (cellFence != null) {
                        cellFence.setLastSwipeTime(time);
                        DatabaseImpl.getInstance().updateCellFenceSwipeTime(cellFence);
                        return;
                    }
                }
            }
        } else {
            List<GeofenceHandler.LocalGeoFence> bigFences = mGeofenceHandler.getBigGeofenceList(aid);
            for (GeofenceHandler.LocalGeoFence bigFence : bigFences) {
                int fpId = bigFence.mFpId;
                if (mAllCollectedFps.containsKey(fpId)) {
                    mAllCollectedFps.get(fpId).setLastSwipeTime(time);
                    DatabaseImpl.getInstance().updateLastTime(mAllCollectedFps.get(fpId));
                }
            }
        }
    }

    /**
     * Access cards are not learned inside blacklisted SSIDs. Bus cards, when the wallet has any
     * access card, are learned only inside some geofence, a highly similar access card Wi-Fi
     * fingerprint or an access card cell fence.
     */
    private boolean isAllowSetupFence(String cardType) {
        if ("accesscard".equals(cardType) && mWifiHandler.inBlackSsidList()) {
            NfcSwitchCardRecorder.getInstance().uploadNotSaveFpEvent(cardType, "inBlackSsidList");
            Log.e(TAG, "accesscard not allow set up fence, is in black ssid list, return.");
            return false;
        } else {
            if ("buscard".equals(cardType) &&
                    AidSwitchManager.getInstance().getWalletAidsByType("accesscard").size() > 0) {
                // The support test comes first, so mCellFenceHandler is never read when cell
                // fences are unsupported.
                boolean notInAccesscardCellFence = OcsCellFenceHandler.isSupportLowPowerFence() == 0
                        || mCellFenceHandler.getCellFenceIn("accesscard").size() == 0;
                if (mGeofenceHandler.getGeofenceIn("allFence").size() == 0 &&
                        !hasHighSimilarFp("accesscard") && notInAccesscardCellFence) {
                    Log.e(TAG, "buscard not allow setup fence, not in geofence or accesscard's wififence/cellfence.");
                    NfcSwitchCardRecorder.getInstance().uploadNotSaveFpEvent(cardType, "notInAccesscardFences");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rejects access card collection inside a bus station or at phone or security readers. For any
     * card, it deletes the previous saved fingerprint when it is at most 45 s old: saved at t=0, a
     * collection at t=30 s deletes it, one at t=50 s keeps it.
     */
    private boolean checkPreEnvironmentBeforeCollect(String aid, String cardType) {
        if ("accesscard".equals(cardType) && AidSwitchManager.getInstance().isInBusStationNotOut()) {
            Log.e(TAG, "checkPreEnvironmentBeforeCollect : is in subway but not out, do nothing.");
            return false;
        }
        String endpointReaderType = ProfileCompare.getInstance().getEndpointReaderType();
        if ("accesscard".equals(cardType) && ("smart_phone".equals(endpointReaderType) || "security_sz".equals(endpointReaderType))) {
            Log.e(TAG, "checkPreEnvironmentBeforeCollect : endpoint reader is " + endpointReaderType + ", do nothing.");
            NfcSwitchCardRecorder.getInstance().uploadNotSaveFpEvent(cardType, "endpointReader_" + endpointReaderType);
            return false;
        }
        if (mLastSaveFpTime > 0 && System.currentTimeMillis() - mLastSaveFpTime <= MAX_COLLECT_FP_INTERVAL) {
            int lastFpId = mLastSaveFp.getFpId();
            Log.i(TAG, "in short time (15s) has saved fingerprint, " +
                    "delete error mLastSaveFp " + mLastSaveFp.getAid() + '_' + lastFpId);
            removeFp(mLastSaveFp,null);
            mLastSaveFp = null;
            mLastSaveFpTime = -1;
        }
        return true;
    }

    /**
     * Synchronized so one swipe's similarity flags and mSwipeCardSimilarFp are not interleaved
     * with another's.
     */
    private synchronized void handleCollectAndSaveFp(String aid) {
        mHasSimilarGpsFp = false;
        mHasSimilarWifiFp = false;
        mHasSimilarCellFp = false;
        mSwipeCardSimilarFp = null;
        if (mCollectedWifiFps.isEmpty()) {
            mCollectedWifiFps = mWifiHandler.handleGetCollectedWifiFps();
        }
        AidSwitchManager.NfcCard swipeCard = AidSwitchManager.getInstance().getNfcCardByAid(aid);
        boolean cellFenceHasCellInfo = 1 == OcsCellFenceHandler.isSupportLowPowerFence()
                && mCollectedCellInfos != null && !mCollectedCellInfos.isEmpty();
        // Needs a known card and at least one kind of evidence: a location, Wi-Fi fingerprints or
        // cell info.
        if (swipeCard == null || (mCollectedLocation == null && mCollectedWifiFps.isEmpty() && !cellFenceHasCellInfo)) {
            Log.e(TAG, "handleCollectAndSaveFp, (card is null) or (location and wifi fps and cellInfos are null).");
            return;
        }
        // 如果当前是buscard并且没有采集到wifi并且没有采集到cellInfo, 则不往下走
        if ("buscard".equals(swipeCard.mCardType)
                && mCollectedWifiFps.isEmpty() && !cellFenceHasCellInfo) {
            Log.e(TAG, "handleCollectAndSaveFp, is buscard, but collected wifi fp and cellInfos are null.");
            return;
        }
        //Get current wifi scan result
        List<ScanResult> curResults;
        curResults = mWifiHandler.mWifiManager.getScanResults();
        // The current scan is filtered before matching so only usable access points take part in
        // the similarity test.
        curResults = mWifiHandler.filterOutScanResults(curResults, true);

        //1: Check if the similar fp has been collected, record all similar fp, from wifi/gps/cell(for bus station)
        if (0 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
            //1.1 Check wifi
            OplusFingerprint sameCardFp = mWifiHandler.hasSimilarFpByWifi(curResults, aid, mCollectedLocation);
            // Wi-Fi similarity is checked only without low-power fences and needs at least one
            // current scan result.
            if (curResults.size() >= 1 && sameCardFp != null) {
                Log.i(TAG, "handleCollectAndSaveFp, hasSimilarFpByWifi.");
                mHasSimilarWifiFp = true;
                mSwipeCardSimilarFp = sameCardFp;
            }
        }
        //1.2 Check location with same aid;
        OplusFingerprint sameAccesscardByLocFp;
        sameAccesscardByLocFp = mLocationRequestHandler.hasSimilarFpByLocation(mCollectedLocation, swipeCard.mAid);
        if (sameAccesscardByLocFp != null) {
            Log.i(TAG, "handleCollectAndSaveFp, hasSimilarFpByLocation with same aid.");
            mHasSimilarGpsFp = true;
            mSwipeCardSimilarFp = sameAccesscardByLocFp;
        }

        //1.3 Check if in the same card's geo/cell/wifi fence;
        checkHasSimilarFp(swipeCard);

        //Remove useless first if fp is more than MAX fp size.
        if (!mHasSimilarGpsFp && !mHasSimilarWifiFp && !mHasSimilarCellFp) {
            //Remove current has more than the largest number.
            int maxFp = MAX_ACCESSCARD_FP_COUNT; //Set num of max can be remembered accesscard fp.
            int oldestFp = -1;
            if (("accesscard".equals(swipeCard.mCardType)
                    && DatabaseImpl.getInstance().getFpSizeByAid(aid) >= maxFp) ||
                    ("buscard".equals(swipeCard.mCardType)
                            && DatabaseImpl.getInstance().getFpSizeByAid(aid) >= MAX_BUSCARD_FP_COUNT)) {
                Log.i(TAG, "handleCollectAndSaveFp: more than threshold, try to delete the oldest first");
                oldestFp = deleteUselessFpRecord(aid);
                //没有删除成功,并且是accesscard
                if ((-1 == oldestFp) && "accesscard".equals(swipeCard.mCardType)) {
                    List<double[]> preSetAddFps = DatabaseImpl.getInstance().getFpGpsFromWallets(aid, null);
                    // 查找预设置的指纹, 如果有上限就return
                    if (preSetAddFps.size() == MAX_ACCESSCARD_FP_COUNT) {
                        Log.e(TAG, "handleCollectAndSaveFp : already have MAX_ACCESSCARD_FP_COUNT from wallet (pre set address), do nothing.");
                        NfcSwitchCardRecorder.getInstance().uploadNotSaveFpEvent(swipeCard.mCardType, "hasMaxPreSetFpCount_5");
                        return;
                    }
                }
            }

            //Add new one.
            boolean shouldAdd = checkIfNeedSaveNewFp(swipeCard) ;
            if (shouldAdd) {
                doSaveNewFingerprint(swipeCard);
            }
            // Clearing here makes the next swipe fetch fresh Wi-Fi fingerprints. The
            // similar-fingerprint path keeps the list.
            mCollectedWifiFps.clear();
        }
    }

    // 检查所有指纹,如果有设置地址卡的gps距离当前定位1KM以外，并且有指纹的gps距离当前定位300m以内，则认为用户切错了卡,不存该fp
    public boolean checkIfNeedSaveNewFp(AidSwitchManager.NfcCard swipeCard) {
        boolean shouldAdd = true;
        if (AidSwitchManager.getInstance().getAccessCardDistanceFromWalletGps(swipeCard.mAid, mGeofenceHandler.mLastLocation) > 1000) {
            for (OplusFingerprint fp : mAllCollectedFps.values()) {
                if (fp.isGpsFromWallet() && !fp.getAid().equals(swipeCard.mAid)) {
                    int distance = AidSwitchManager.getInstance().getAccessCardDistanceFromWalletGps(fp.getAid(), mGeofenceHandler.mLastLocation);
                    if (distance < 300) {
                        Log.w(TAG, "current location is nearby: " + fp.getAid() + '_' + fp.getFpId() + " user maybe swipe wrong card, return.");
                        shouldAdd = false;
                        break;
                    }
                }
            }
        }
        return shouldAdd;
    }


    /**
     * Matches the swipe against this card's geofence, cell fence and Wi-Fi fence, in that order.
     * It then adds whatever evidence the similar fingerprint lacks: GPS and geofence for access
     * cards, a new Wi-Fi fence, or a new cell fence.
     */
    private void checkHasSimilarFp(AidSwitchManager.NfcCard swipeCard) {
        if (mGeofenceHandler.isInGeofenceButNotFromWallet(swipeCard.mAid)) {
            Log.e(TAG, "handleCollectAndSaveFp : is in same swipeAid's geo fence..");
            mHasSimilarGpsFp = true;
            mSwipeCardSimilarFp = mGeofenceHandler.getMinDistanceFpButNotFromWallet(swipeCard.mAid, mCollectedLocation);
        }
        if (1 == OcsCellFenceHandler.isSupportLowPowerFence() && mCellFenceHandler.isInCellFence(swipeCard.mAid)) {
            Log.e(TAG, "handleCollectAndSaveFp : is in same swipeAid's cell fence.");
            mHasSimilarCellFp = true;
            mSwipeCardSimilarFp = mCellFenceHandler.getFpInCellFence(swipeCard.mAid);
        }
        if (1 == OcsWifiFenceHandler.isSupportLowPowerFence() && mOcsWifiFenceHandler.isInWifiFenceByAid(swipeCard.mAid)) {
            Log.e(TAG, "handleCollectAndSaveFp : is in same swipeAid's wifi fence.");
            mHasSimilarWifiFp = true;
            mSwipeCardSimilarFp = mOcsWifiFenceHandler.getFpInWifiFence(swipeCard.mAid);
        }
        //2: Save gps and wifi fence for the fp.
        if (mSwipeCardSimilarFp == null) {
            return;
        }

        // if fps poi is far, and has similar wifi fps, maybe a pre set address card, save gps to exist fp.
        if (!mHasSimilarGpsFp && mCollectedLocation != null && "accesscard".equals(swipeCard.mCardType)) {
            mSwipeCardSimilarFp.setGps(new double[]{mCollectedLocation.mLatitude, mCollectedLocation.mLongitude, mCollectedLocation.mAccuracy});
            mGeofenceHandler.setUpGeofences(mSwipeCardSimilarFp, true);
        }
        int fenceId = -1; //-1 means not set the fence_id;
        if (!mHasSimilarWifiFp && 1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
            RequestFrequencyRecorder.getInstance().uploadSetUpWifiFenceEvent();
            if (!mCollectedWifiFps.isEmpty()) {
                // At 6 Wi-Fi fences per fingerprint, the least useful one is evicted before a new
                // one is added.
                if (mOcsWifiFenceHandler.getWifiFencesByFpId(mSwipeCardSimilarFp.getFpId()).size() >= MAX_WIFIFENCE_COUNT) {
                    mOcsWifiFenceHandler.removeWifiFencesById(DatabaseImpl.getInstance().getUselessWifiFenceId(mSwipeCardSimilarFp.getFpId()));
                }
                fenceId = DatabaseImpl.getInstance().getNextWifiOrCellFenceId(mSwipeCardSimilarFp.getFpId());
                mOcsWifiFenceHandler.setUpWifiFence(fenceId, mSwipeCardSimilarFp, mCollectedWifiFps, true);
            }
        }
        if (!mHasSimilarCellFp && 1 == OcsCellFenceHandler.isSupportLowPowerFence()
                && mCollectedCellInfos != null && !mCollectedCellInfos.isEmpty()) {
            if (mCellFenceHandler.getCellFencesByFpId(mSwipeCardSimilarFp.getFpId()).size() >= MAX_CELLFENCE_COUNT) {
                mCellFenceHandler.removeCellFenceById(DatabaseImpl.getInstance().getUselessCellFenceId(mSwipeCardSimilarFp.getFpId()));
                DatabaseImpl.getInstance().getUselessCellFenceId(mSwipeCardSimilarFp.getFpId());
            }
            // Reuses the Wi-Fi fence id when one was assigned, so the Wi-Fi and cell fences from
            // one swipe share an id.
            if (-1 == fenceId) {
                fenceId = DatabaseImpl.getInstance().getNextWifiOrCellFenceId(mSwipeCardSimilarFp.getFpId());
            }
            mCellFenceHandler.setUpCellFence(fenceId, mSwipeCardSimilarFp, mCollectedCellInfos);
        }

    }

    /**
     * Builds a fingerprint from the collected location, connected AP and Wi-Fi scans, stores it in
     * the database and the map, and sets up geofence, cell and Wi-Fi fences under one fence id.
     */
    private void doSaveNewFingerprint(AidSwitchManager.NfcCard swipeCard) {
        OplusFingerprint fp = new OplusFingerprint(swipeCard.mAid, swipeCard.mUid, swipeCard.mCardType,
                System.currentTimeMillis());
        if (mCollectedLocation != null) {
            fp.setGps(new double[]{mCollectedLocation.mLatitude, mCollectedLocation.mLongitude, mCollectedLocation.mAccuracy});
        }
        String connectedAp = mWifiHandler.getWifiConnectedAp();
        if (!connectedAp.isEmpty()) {
            fp.addConnectedMac(connectedAp);
        }
        // A copy is stored because mCollectedWifiFps is cleared right after this save.
        fp.setCollectedWifiFpList(new ArrayList<>(mCollectedWifiFps));
        if (!mCollectedWifiFps.isEmpty()) {
            // A fingerprint built from its own scans counts as fully similar (1.0) to them.
            fp.setWifiSimilarity(1.0d);
        }

        int fpId = DatabaseImpl.getInstance().addFingerprint(fp);
        Log.i(TAG, "handleCollectAndSaveFp: save new fingerprint id = " + fpId + ", aid = " + swipeCard.mAid);
        fp.setFpId(fpId);
        mAllCollectedFps.put(fpId, fp);
        mLastSaveFp = fp;
        mLastSaveFpTime = System.currentTimeMillis();

        if ("accesscard".equals(swipeCard.mCardType)) {
            mGeofenceHandler.setUpGeofences(fp, true);
        }

        int fenceId = DatabaseImpl.getInstance().getNextWifiOrCellFenceId(fpId);
        if (1 == OcsCellFenceHandler.isSupportLowPowerFence() && mCollectedCellInfos != null && !mCollectedCellInfos.isEmpty()) {
            mCellFenceHandler.setUpCellFence(fenceId, fp, mCollectedCellInfos);
        }
        if (1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
            RequestFrequencyRecorder.getInstance().uploadSetUpWifiFenceEvent();
            mOcsWifiFenceHandler.setUpWifiFence(fenceId, fp, mCollectedWifiFps, true);
        }

        // Keeps fences paused while the feature is off, matching the disable branch of
        // notifySmartSwitchCardEnabledChange.
        if (!AidSwitchManager.getInstance().getSmartSwitchCardEnabled()) {
            Log.i(TAG,"doSaveNewFingerprint, smart switch card not enable, pause fence after save fp");
            if (mGeofenceHandler != null) {
                mGeofenceHandler.pauseGeofence();
            }
            if (1 == OcsWifiFenceHandler.isSupportLowPowerFence() && mOcsWifiFenceHandler != null) {
                mOcsWifiFenceHandler.pauseWifiFence();
            }
            if (1 == OcsCellFenceHandler.isSupportLowPowerFence() && mCellFenceHandler != null) {
                mCellFenceHandler.pauseCellfence();
            }
        }
    }

    // 删除该aid最无用的指纹, 返回被删除的指纹id, 没有删除则返回-1
    private int deleteUselessFpRecord(String swipeAid) {
        // The database picks and deletes the row. removeFp then drops the map entry and its
        // fences, and returns early if the id is not in the map.
        int oldestFp = DatabaseImpl.getInstance().deleteUselessFpRecordByAid(swipeAid);
        Log.i(TAG , "deleteUselessFpRecord "+ swipeAid + '_' + oldestFp);
        if (-1 != oldestFp) {
            removeFp(mAllCollectedFps.get(oldestFp),null);
        }
        return oldestFp;
    }

    /*
        * 设置预设置地址的围栏
     */
    public synchronized void setFenceForPreSetAddressCard() {
        if (!mIsInit) {
            return;
        }
        List<AidSwitchManager.NfcCard> cardList = AidSwitchManager.getInstance().getWalletCardsByType("accesscard");
        for (AidSwitchManager.NfcCard card : cardList) {
            List<String> preSetAddressFp = doubleArrListToStrList(DatabaseImpl.getInstance().getFpGpsFromWallets(card.getAid(), null));
            List<String> walletGps = doubleArrListToStrList(card.mGps);
            for (String spGps : preSetAddressFp) {
                if (spGps == null ) {
                    continue;
                }
                if(walletGps.contains(spGps)) {
                    // List.remove(Object) drops one occurrence, so duplicate addresses are matched
                    // one for one.
                    walletGps.remove(spGps);
                } else {
                    int fpId = DatabaseImpl.getInstance().getFpFromWalletByGps(card.getAid(), spGps);
                    if (-1 != fpId && mAllCollectedFps.containsKey(fpId)) {
                        OplusFingerprint fp = mAllCollectedFps.get(fpId);
                        removeFp(fp,null);
                        Log.i(TAG, "setFenceForPreSetAddressCard: remove fp(gpsFromWallet) = " + card.mAid + '_' + fp.getFpId());
                    }
                }
            }
            // 在钱包卡片增加一个gps地址
            if (walletGps.size() > 0) {
                for (String wGps : walletGps) {
                    if (wGps == null) {
                        continue;
                    }
                    //达到上限时先删除最旧的指纹
                    if (DatabaseImpl.getInstance().getFpSizeByAid(card.getAid()) >= MAX_ACCESSCARD_FP_COUNT) {
                        Log.i(TAG, "setFenceForPreSetAddressCard: more than threshold, try to delete the oldest first");
                        deleteUselessFpRecord(card.getAid());
                    }
                    OplusFingerprint fp = new OplusFingerprint(card.mAid, card.mUid, card.mCardType,
                            System.currentTimeMillis());
                    double[] gpsD = DatabaseImpl.gpsStrToDouble(wGps);
                    fp.setGps(gpsD);
                    fp.setGpsFromWallet(true);
                    int fpId = DatabaseImpl.getInstance().addFingerprint(fp);
                    fp.setFpId(fpId);
                    mGeofenceHandler.setUpGeofences(fp, false);
                    mAllCollectedFps.put(fpId, fp);
                    Log.i(TAG, "setFenceForPreSetAddressCard: save new fp(gpsFromWallet)  = " + card.mAid + '_' + fpId);
                }
            }
        }
    }

    /**
     * Coordinates are compared as strings because double[] uses identity equality, so contains and
     * remove on a List<double[]> would never match by value. Null or empty input gives an empty
     * list.
     */
    private List<String> doubleArrListToStrList(List<double[]> doubleArrs) {
        List<String> strList = new ArrayList<>();
        if (doubleArrs != null && !doubleArrs.isEmpty()) {
            for (double[] gps : doubleArrs) {
                strList.add(DatabaseImpl.gpsDoubleToStr(gps));
            }
        }
        return strList;
    }

    /**
     * Removes a fingerprint from the map (through the iterator when the caller is iterating), its
     * geofences, cell and Wi-Fi fences and its database row, then prunes bus card fingerprints
     * left far from every access card.
     */
    public synchronized void removeFp(OplusFingerprint fp,Iterator iterator) {
        if (fp == null) {
            return;
        }
        if (iterator == null) {
            mAllCollectedFps.remove(fp.getFpId());
        } else {
            iterator.remove();
        }

        mGeofenceHandler.removeGeofences(fp.getFpId());
        if (1 == OcsCellFenceHandler.isSupportLowPowerFence()) {
            mCellFenceHandler.removeCellFencesByFpId(fp.getFpId());
        }
        if (1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
            mOcsWifiFenceHandler.removeWifiFencesByFpId(fp.getFpId());
        }
        DatabaseImpl.getInstance().removeOplusFingerprint(fp.getFpId());
        checkBuscardFpsIfRemoveAccesscardFp(fp);//remove bus fp when remove relative accesscard.
    }

    /**
     * Runs only when an access card fingerprint is removed and the wallet holds bus cards. A bus
     * fingerprint with GPS and not inside its Wi-Fi fence is removed unless a remaining access
     * fingerprint lies within 1,000 of it. Access fingerprints at 500 and 3,000 keep it; with none
     * left, all such bus fingerprints go.
     */
    private synchronized void checkBuscardFpsIfRemoveAccesscardFp(OplusFingerprint accessFp) {
        if (!"accesscard".equals(accessFp.getCardType())
                || AidSwitchManager.getInstance().getWalletCardsByType("buscard").size() <= 0) {
            return;
        }
        List<OplusFingerprint> accessFps = mAllCollectedFps.values().stream()
                .filter(v -> "accesscard".equals(v.getCardType()))
                .filter(v -> v.getFpId() != accessFp.getFpId())
                .collect(Collectors.toList());
        boolean inWifiFence = false;
        Iterator<Integer> iterator = mAllCollectedFps.keySet().iterator();
        while (iterator.hasNext()) {
            int fpId = iterator.next();
            OplusFingerprint busFp = mAllCollectedFps.get(fpId);
            if (1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
                // Without low-power Wi-Fi fences this stays false, so only the GPS distance
                // decides.
                inWifiFence = mOcsWifiFenceHandler.isInWifiFenceByFpId(busFp.getFpId());
            }
            if (!"buscard".equals(busFp.getCardType()) || busFp.getGps() == null || inWifiFence) {
                continue;
            }
            boolean shouldRemove = true;
            for (OplusFingerprint fp : accessFps) {
                if (fp.getGps() != null) {
                    float distance = fp.calDistance(busFp.getGps()[0], busFp.getGps()[1]);
                    if (distance <= 1000) {
                        shouldRemove = false;
                        break;
                    }
                }
            }
            if (shouldRemove) {
                Log.i(TAG, "checkBuscardFpsIfRemoveAccesscardFp, remove buscard fp = " + busFp.getAid() + '_' + busFp.getFpId());
                if (1 == OcsWifiFenceHandler.isSupportLowPowerFence()) {
                    mOcsWifiFenceHandler.removeWifiFencesByFpId(busFp.getFpId());
                }
                if (1 == OcsCellFenceHandler.isSupportLowPowerFence()) {
                    mCellFenceHandler.removeCellFencesByFpId(busFp.getFpId());
                }
                DatabaseImpl.getInstance().removeOplusFingerprint(busFp.getFpId());
                iterator.remove();
            }
        }
    }

    /**
     * Ignores empty data or a disabled feature. The listed AIDs schedule the user-switch cleanup
     * 30 s later, and for the compared AID a detected lock pre-switches via geofence first, then
     * cell fence.
     */
    public void onTransactionEvent (String aid, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }

        if (!AidSwitchManager.getInstance().getSmartSwitchCardEnabled()) {
            return;
        }

        if (RealTimeSwitchCardManager.CAR_KEY_CAMPUS_EID_AIDS.contains(aid)) {
            Message msg = mHandler.obtainMessage(MSG_TRANSACTION_AID);
            msg.obj = new String[] { aid, AidSwitchManager.getInstance().getSwitchType() };
            // Removing any pending copy first means only the latest transaction's 30 s timer
            // survives.
            mHandler.removeMessages(msg.what);
            mHandler.sendMessageDelayed(msg, DELAY_CHECK_ENDPOINT_READER_TIME * 30);
        }

        if ("A000000809434343444B417631".equals(aid)) {
            if (checkCCCLockStatus(data)) {
                if (!mGeofenceHandler.getGeofenceIn("allFence").isEmpty()) {
                    Log.i(TAG,"onTransactionEvent, CCC car lock! in geofence, do pre switch.");
                    mGeofenceHandler.smartSwitchCard("buscardAndaccesscard");
                    sendDelayedMsgToRequestLoc("geo_fence", false);
                } else if (1 == OcsCellFenceHandler.isSupportLowPowerFence()
                        && !mCellFenceHandler.getCellFenceIn("buscardAndaccesscard").isEmpty()) {
                    Log.i(TAG,"onTransactionEvent, CCC car lock! in cellfence, do pre switch.");
                    mCellFenceHandler.smartSwitchCard("buscardAndaccesscard");
                    sendDelayedMsgToRequestLoc("cell_fence", false);
                } else {
                    Log.i(TAG,"onTransactionEvent, CCC car lock! not in cellfence/geofence, do nothing.");
                }
            }
        }
    }

    /**
     * Finds the first top-level TLV with tag 0x7F60 and walks its children in order. A 0x81 child
     * with value "0E" arms the check, and a later 0x8E child ending in "02" gives true only while
     * mIsCCCTransactionOK holds. A parse failure, a missing tag or a missing 0x8E after "0E" gives
     * false.
     */
    private boolean checkCCCLockStatus(byte[] transactionData) {
        List<SemsTLV> nodes = new ArrayList<SemsTLV>();
        try {
            nodes = SemsTLV.parse(transactionData);
        } catch (Exception e)   {
            Log.e(TAG, "onTransactionEvent parse failed, " + e.getLocalizedMessage());
            return false;
        }
        for (SemsTLV cccElement : nodes) {
            if (cccElement.getTag() == Integer.parseInt("7F60", 16)) {
                List<SemsTLV> cccSub = cccElement.getNodes();
                if (cccSub == null) {
                    return false;
                }
                boolean cccLockStatusGet = false;
                for (SemsTLV cccSubNode : cccSub) {
                    if (cccSubNode.getTag() == Integer.parseInt("81", 16)) {
                        String status = CplcUtils.toHexString(cccSubNode.getValue());
                        if ("0E".equals(status)) {
                            cccLockStatusGet = true;
                        } else if ("01".equals(status) || "02".equals(status)
                                || "03".equals(status) || "07".equals(status) || "09".equals(status)) {
                            // This flag is not reset here, so one of these statuses blocks lock
                            // detection until onRemoteFieldDeactivated.
                            mIsCCCTransactionOK = false;
                        }
                    }
                    if (cccLockStatusGet && cccSubNode.getTag() == Integer.parseInt("8E", 16)) {
                        String cccResult = CplcUtils.toHexString(cccSubNode.getValue());
                        return cccResult.endsWith("02") && mIsCCCTransactionOK;
                    }
                }
                return false;
            }
        }
        return false;
    }

    public void onRemoteFieldDeactivated() {
        if (!AidSwitchManager.getInstance().getSmartSwitchCardEnabled()) {
            return;
        }
        // Re-arms lock detection for the next session, but only while the feature is enabled.
        mIsCCCTransactionOK = true;
    }

    public String getCityName() {
        // "unknown" is returned both when preferences are missing and when no city was saved.
        String cityName = "unknown";
        if (mPrefs != null) {
            cityName = mPrefs.getString(CITY_NAME, "unknown");
        }
        return cityName;
    }

    public void saveSwipeCardTime(long swipeTime) {
        // Records the half-hour slot once and rewrites the whole list as JSON. apply() persists it
        // asynchronously.
        String timeSlot = getTimeSlot(swipeTime);

        if ((timeSlot != null) && !mLocalSavedSwipeTimeSlots.contains(timeSlot)) {
            mLocalSavedSwipeTimeSlots.add(timeSlot);
            mPrefsEditor.putString(PREF_LOCAL_SAVED_SWIPE_TIME, new Gson().toJson(mLocalSavedSwipeTimeSlots));
            mPrefsEditor.apply();
        }
    }

    public boolean inSwipeCardTimeSlot(long time) {
        String timeSlot = getTimeSlot(time);
        boolean inSlot = false;
        if (timeSlot != null) {
            inSlot = mLocalSavedSwipeTimeSlots.contains(timeSlot);
        }
        if (NfcService.DBG) {
            Log.d(TAG, "inSwipeCardTimeSlot in prefs = " + inSlot);
        }
        return inSlot;
    }

    /**
     * Floors the minute to 00 or 30 in the default time zone: 08:47 becomes "08:30" and 08:12
     * becomes "08:00". It never returns null.
     */
    private String getTimeSlot(long time) {
        Calendar timeNow = Calendar.getInstance();
        timeNow.setTimeInMillis(time);
        int currentHour = timeNow.get(Calendar.HOUR_OF_DAY);
        int currentMin = timeNow.get(Calendar.MINUTE);
        currentMin = currentMin < 30 ? 0 : 30;

        return String.format("%02d", currentHour) + ":" + String.format("%02d", currentMin);
    }

    /**
     * Returns the earliest saved slot that is strictly after the current minute and no later than
     * "06:00", on the same calendar day; otherwise 06:00 that day. Example: at 01:10 with slots
     * 00:30, 02:00, 05:30 and 08:00 it picks 02:00. Seconds and milliseconds carry over from time.
     */
    public long getNextTimeSlotAtNight(long time) {
        String nightStart = "06:00";
        Calendar timeNow = Calendar.getInstance();
        timeNow.setTimeInMillis(time);
        String currentTimeSlot = String.format("%02d", timeNow.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", timeNow.get(Calendar.MINUTE));

        timeNow.set(Calendar.HOUR_OF_DAY, Integer.valueOf(nightStart.substring(0, 2)));
        timeNow.set(Calendar.MINUTE, Integer.valueOf(nightStart.substring(3, 5)));

        List<String> slots = new ArrayList<>();
        if (!mLocalSavedSwipeTimeSlots.isEmpty()) {
            // Zero-padded "HH:mm" strings sort and compare lexicographically in time order, so
            // string comparison is enough here.
            slots = mLocalSavedSwipeTimeSlots.stream()
                .sorted()
                .filter((String timeSlot) -> timeSlot.compareTo(nightStart) <= 0)
                .filter((String timeSlot) -> timeSlot.compareTo(currentTimeSlot) > 0)
                .collect(Collectors.toList());
            if (!slots.isEmpty()) {
                timeNow.set(Calendar.HOUR_OF_DAY, Integer.parseInt(slots.get(0).substring(0, 2)));
                timeNow.set(Calendar.MINUTE, Integer.parseInt(slots.get(0).substring(3, 5)));
            }
        }
        if (NfcService.DBG) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Log.d(TAG, "getNextTimeSlotInNight = " + sdf.format(timeNow.getTime()));
        }
        return timeNow.getTimeInMillis();
    }

}
