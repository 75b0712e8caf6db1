/*
 * Reports bus-card and car-card swipes as analytics events, classifying each swipe shortly after
 * the NFC field appears. init syncs the upload interval from the BUSCARD_UPLOAD feature, re-syncs
 * it on each RUS-completed broadcast, and always subscribes to stack events. Field-on calls
 * busCardSwipeRecorder, and selected applet AIDs are collected as hex in mSuperCardAid while the
 * feature is enabled. busCardSwipeRecorder clears the AID set and posts one delayed message; its
 * handler picks a single outcome from the transaction amount, car result, collected AIDs and
 * card-type settings, then stamps mBusCardUploadLastTime to throttle the next record. upLoadEvent
 * builds the record and doUploadEvent sends it through NfcRecorderFactory.
 */
package com.oplus.nfc.records;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;

import com.android.nfc.NfcService;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.smartswitchcard.AidSwitchManager;
import com.oplus.nfc.smartswitchcard.NfcSwitchCardDispatcher;
import com.oplus.nfc.smartswitchcard.OplusLocationManager;
import com.oplus.nfc.smartswitchcard.RealTimeSwitchCardManager;
import com.oplus.nfc.str.StrProfileMatch;
import com.oplus.nfc.util.NfcFoldingModeUtils;
import com.oplus.nfc.util.NfcUtils;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NfcBusCardRecorder {
    public static final String BUSCARD_FAIL_ONLY_AID = "only_aid";
    public static final String BUSCARD_FIAL_ONLY_ON_OFF = "only_on_off";
    public static final String BUSCRAD_SUCCESS_REASON = "success";
    public static final int BUSCRAD_UPLOAD_DEFAULT_TIME = 1500;
    private static final String BUS_CARD_TYPE = "buscard";
    private static final String CARCARD_FAIL_ONLY_AID = "only_aid";
    private static final String CARCARD_SUCCESS_REASON = "success";
    private static final String CAR_CARD_TYPE = "car";
    private static final String IS_SUPERCARD = "is_supercard";
    private static final String KEY_CARD_TYPE = "cardType";
    private static final int MSG_START_BUSCARD_RECORD_EVENT = 20005;
    private static final String RUS_BUSCARD_UPLOAD_FEATURE_NAME = "BUSCARD_UPLOAD";
    private static final String STR_BUS_CARD = "buscard";
    private static final String SUPERCARD_FIAL_ONLY_ON_OFF = "only_on_off";
    private static final String SUPER_CARD_TYPE = "supercard";
    public static final String TAG = "NfcBusCardRecorder";
    private static final String USER_ACTION_REQUEST_BUSCARD_USING = "nfcBuscardUsingEventID";
    private static final String USER_BUSCARD_CITY = "buscard_city";
    private static final String USER_BUSCARD_FAIL = "fail";
    private static final String USER_BUSCARD_FAILED_REASON = "buscard_fail_reason";
    private static final String USER_BUSCARD_RESULT = "buscard_result";
    private static final String USER_BUSCARD_SUCCESS = "success";
    private static final String USER_CARD_TYPE = "user_card_type";
    private static final String USER_SWIPE_CITY = "swipe_city";
    /**
     * Minimum gap in ms between the last handled record and the start of the next one; updated by
     * syncRusFeature and read through getDefaultBuscardUploadTime.
     */
    private static int sDefaultBuscardUploadTime = 5000;
    private static NfcBusCardRecorder sInstance;
    /**
     * Captured in the handler just before upLoadEvent, which reads this field rather than taking
     * the folding mode as a parameter.
     */
    private int mBuscardFoldingMode = -1;
    private String mBuscardCity = "";
    /**
     * AIDs selected since the current record window opened; cleared when a window opens and after
     * each only_aid upload.
     */
    private Set<String> mSuperCardAid = ConcurrentHashMap.newKeySet();
    /**
     * Wall-clock ms when the last record message was handled; the initial -1 lets the first field
     * always start a record.
     */
    private long mBusCardUploadLastTime = -1;
    private Handler mHandler = null;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("com.nfc.action.rus_completed".equals(intent.getAction())) {
                Log.i(NfcBusCardRecorder.TAG, "onRusUpdate");
                NfcBusCardRecorder.this.syncRusFeature();
            }
        }
    };

    /**
     * The observer is registered even when the feature is off. The feature is checked instead
     * inside each callback and in busCardSwipeRecorder, so enabling it later through RUS takes
     * effect without another init.
     */
    public synchronized void init() {
        syncRusFeature();
        IntentFilter busCaredilter = new IntentFilter();
        busCaredilter.addAction("com.nfc.action.rus_completed");
        OplusNfcInjector.getInstance().getContext().registerReceiver(this.mReceiver, busCaredilter, "android.permission.WRITE_SECURE_SETTINGS", null, 2);
        NfcStackEventDispatcher.getInstance().registerNfcStackObserver(new NfcStackEventDispatcher.INfcStackCallback() {
            public void onRfFieldDetected(boolean on) {
                if (on) {
                    NfcBusCardRecorder.this.busCardSwipeRecorder();
                }
            }

            // Only the first row is used. Each byte becomes two uppercase hex digits, negative
            // bytes printed unsigned, e.g. {0xA0, 0x00} gives "A000".
            public void onNotifyRFSelectApplet(byte[][] result) {
                if (result != null && result.length > 0 && result[0] != null && result[0].length > 0) {
                    StringBuilder aidResult = new StringBuilder(result[0].length);
                    for (byte b : result[0]) {
                        aidResult.append(String.format("%02X", new Object[]{Byte.valueOf(b)}));
                    }
                    NfcFeature feature = NfcFeatureManager.getInstance().getFeature(NfcBusCardRecorder.RUS_BUSCARD_UPLOAD_FEATURE_NAME);
                    if (feature != null && feature.isEnable()) {
                        if (!NfcBusCardRecorder.this.mSuperCardAid.contains(aidResult.toString())) {
                            NfcBusCardRecorder.this.mSuperCardAid.add(aidResult.toString());
                        }
                        Log.i(NfcBusCardRecorder.TAG, "supercardAid == " + String.join((CharSequence) ",", NfcBusCardRecorder.this.mSuperCardAid));
                    }
                }
            }
        });
        initBusCardHandlerMessage();
    }

    /**
     * Lazily creates the single shared instance; it does not call init.
     */
    public static synchronized NfcBusCardRecorder getInstance() {
        NfcBusCardRecorder nfcBusCardRecorder;
        synchronized (NfcBusCardRecorder.class) {
            if (sInstance == null) {
                sInstance = new NfcBusCardRecorder();
            }
            nfcBusCardRecorder = sInstance;
        }
        return nfcBusCardRecorder;
    }

    /**
     * Starts a record only if the feature is enabled, the interval has passed since the last
     * handled record and none is pending. With interval 5000 and the last record handled at T, a
     * field at T+4000 is ignored. A field at T+6000 clears the AID set and posts the message 1500
     * ms later, so AIDs selected in that span decide the outcome, and further fields in that span
     * are ignored while the message is pending.
     */
    private void busCardSwipeRecorder() {
        NfcFeature busCaredFeature = NfcFeatureManager.getInstance().getFeature(RUS_BUSCARD_UPLOAD_FEATURE_NAME);
        long currentTime = System.currentTimeMillis();
        if (busCaredFeature != null && busCaredFeature.isEnable() && this.mBusCardUploadLastTime + ((long) sDefaultBuscardUploadTime) < currentTime && !this.mHandler.hasMessages(MSG_START_BUSCARD_RECORD_EVENT)) {
            Log.i(TAG, "start buscard swipe upload");
            this.mSuperCardAid.clear();
            this.mHandler.sendEmptyMessageDelayed(MSG_START_BUSCARD_RECORD_EVENT, 1500);
        }
    }

    /**
     * Messages run on a dedicated HandlerThread named after TAG, so classification and upload
     * happen off the thread that delivers field events.
     */
    private void initBusCardHandlerMessage() {
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        this.mHandler = new RunnerHandler(handlerThread.getLooper()) {
            public void handleMessage(Message msg) {
                Log.i(NfcBusCardRecorder.TAG, "handleMessage " + msg.what);
                if (msg.what == 20005) {
                    // On a mis-pop profile match this returns before mBusCardUploadLastTime is
                    // stamped, so the next field can start a new record at once.
                    if (StrProfileMatch.getInstance().isMatchMissPopProfile()) {
                        Log.i(NfcBusCardRecorder.TAG, "MisPop-up Sence, return");
                        return;
                    }
                    NfcBusCardRecorder.this.mBuscardFoldingMode = NfcFoldingModeUtils.getFoldingModeState();
                    // mBuscardCity comes from the global setting city and may be null; city is the
                    // location-based value later used as swipe_city.
                    NfcBusCardRecorder.this.mBuscardCity = Settings.Global.getString(OplusNfcInjector.getInstance().getContext().getContentResolver(), "city");
                    String city = OplusLocationManager.getInstance().getCityName();
                    // Outcomes are checked in priority order and at most one record is uploaded. A
                    // transaction amount other than -1 means bus-card success and a car result of
                    // 1 means car success. Next, the collected AIDs decide an only_aid failure for
                    // bus or car; otherwise, with no real-time switch card, only_on_off is
                    // reported when cardType is exactly buscard.
                    if (AidSwitchManager.getInstance().getTransAmount() != -1) {
                        NfcBusCardRecorder.this.upLoadEvent(1, "buscard", "success", NfcBusCardRecorder.this.mBuscardCity, city);
                        // Consumed values are cleared so the next record does not report the same
                        // amount or car result again.
                        AidSwitchManager.getInstance().clearTransAmount();
                    } else if (AidSwitchManager.getInstance().getCarResult() == 1) {
                        // Car records pass an empty bus-card city; upLoadEvent adds buscard_city
                        // only for the bus-card type anyway.
                        NfcBusCardRecorder.this.upLoadEvent(1, NfcBusCardRecorder.CAR_CARD_TYPE, "success", "", city);
                        AidSwitchManager.getInstance().clearCarResult();
                    } else if (RealTimeSwitchCardManager.getInstance().isContainKnownAid(NfcBusCardRecorder.this.mSuperCardAid)) {
                        NfcBusCardRecorder.this.upLoadEvent(0, "buscard", "only_aid", NfcBusCardRecorder.this.mBuscardCity, city);
                        NfcBusCardRecorder.this.mSuperCardAid.clear();
                    } else if (RealTimeSwitchCardManager.getInstance().isContainCarAid(NfcBusCardRecorder.this.mSuperCardAid)) {
                        NfcBusCardRecorder.this.upLoadEvent(0, NfcBusCardRecorder.CAR_CARD_TYPE, "only_aid", "", city);
                        NfcBusCardRecorder.this.mSuperCardAid.clear();
                    } else if (!NfcSwitchCardDispatcher.getInstance().hasRealTimeSwitchCard()) {
                        // Exact match here, unlike the substring check in NfcAccessCardRecorder;
                        // null or any other value uploads nothing.
                        if ("buscard".equals(Settings.Global.getString(OplusNfcInjector.getInstance().getContext().getContentResolver(), NfcBusCardRecorder.KEY_CARD_TYPE))) {
                            NfcBusCardRecorder.this.upLoadEvent(0, "buscard", "only_on_off", NfcBusCardRecorder.this.mBuscardCity, city);
                        }
                    } else {
                        Log.i(NfcBusCardRecorder.TAG, "others, no upload");
                    }
                    // Stamped for every handled record, including the "others" branch where
                    // nothing is uploaded.
                    NfcBusCardRecorder.this.mBusCardUploadLastTime = System.currentTimeMillis();
                }
            }
        };
    }

    /**
     * If the property is missing or not an integer, Integer.parseInt throws NumberFormatException
     * and the previous interval is kept; with the feature missing or disabled, nothing changes.
     */
    private void syncRusFeature() {
        NfcFeature feature = NfcFeatureManager.getInstance().getFeature(RUS_BUSCARD_UPLOAD_FEATURE_NAME);
        if (feature == null || !feature.isEnable()) {
            Log.i(TAG, "BUSCARD_UPLOAD feature disabled");
            return;
        }
        try {
            int newDefeultUploadTime = Integer.parseInt(feature.getProperty("buscard_upload_interval_time"));
            if (newDefeultUploadTime != sDefaultBuscardUploadTime) {
                sDefaultBuscardUploadTime = newDefeultUploadTime;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "BUSCARD_UPLOAD parse property failed, use default value.\n" + e.getLocalizedMessage());
        }
        Log.i(TAG, "buscard upload time: " + sDefaultBuscardUploadTime);
    }

    /**
     * buscardResult 1 maps to "success" and any other value to "fail". A type other than buscard,
     * car or supercard leaves user_card_type out, and buscard_city can be null when the setting is
     * absent.
     */
    public void upLoadEvent(int buscardResult, String buscardType, String failedReason, String city, String swipeCity) {
        HashMap<String, String> logMap = new HashMap<>();
        logMap.put("folding_mode", Integer.toString(this.mBuscardFoldingMode));
        if ("buscard".equals(buscardType)) {
            logMap.put("user_card_type", "buscard");
            logMap.put(USER_BUSCARD_CITY, city);
        } else if (CAR_CARD_TYPE.equals(buscardType)) {
            logMap.put("user_card_type", CAR_CARD_TYPE);
        } else if (SUPER_CARD_TYPE.equals(buscardType)) {
            logMap.put("user_card_type", SUPER_CARD_TYPE);
        }
        logMap.put(USER_BUSCARD_RESULT, buscardResult == 1 ? "success" : "fail");
        logMap.put(USER_BUSCARD_FAILED_REASON, failedReason);
        // swipe_city is added only in CN and only when a city was found.
        if (NfcUtils.isRegionCN() && swipeCity != null) {
            logMap.put(USER_SWIPE_CITY, swipeCity);
        }
        logMap.put("chipset_type", NfcRecorderFactory.getInstance().getChipsetType());
        logMap.put("is_supercard", NfcUtils.isEnableSuperCard() ? "1" : "0");
        doUploadEvent(logMap);
    }

    /**
     * Public so a prebuilt map can be sent under the bus-card event ID; the map is logged only
     * when NfcService.DBG is set.
     */
    public void doUploadEvent(HashMap<String, String> logMap) {
        NfcRecorderFactory.getInstance().uploadEvent(USER_ACTION_REQUEST_BUSCARD_USING, logMap, true);
        if (NfcService.DBG) {
            Log.d(TAG, "[nfcBuscardUsingEventID] logMap = " + logMap.toString());
        }
    }

    /**
     * Returns the interval currently in force, which reflects the last successful sync or the
     * initial 5000 ms.
     */
    public static int getDefaultBuscardUploadTime() {
        return sDefaultBuscardUploadTime;
    }
}
