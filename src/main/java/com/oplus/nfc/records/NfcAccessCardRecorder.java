/*
 * Reports access-card swipes as analytics events by timing how close together NFC field detections
 * arrive. init loads window lengths from the ACCESSCARD_UPLOAD feature and re-reads them on each
 * RUS-completed broadcast. When that feature is enabled, init also subscribes to stack events:
 * field-on calls accessCardSwipeRecorder, and each selected applet adds its AID as hex to
 * mSuperCardAid. accessCardSwipeRecorder opens a short and a long window as delayed messages on a
 * private handler thread; a further field after the short window ends but inside the long one
 * reports result 0, and a long window that expires without one reports result 1. upLoadEvent
 * builds the key-value record and doUploadEvent hands it to NfcRecorderFactory.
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
import com.oplus.nfc.smartswitchcard.OplusLocationManager;
import com.oplus.nfc.smartswitchcard.RealTimeSwitchCardManager;
import com.oplus.nfc.util.NfcFoldingModeUtils;
import com.oplus.nfc.util.NfcUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared instance comes from getInstance; init must run before field events are handled,
 * because accessCardSwipeRecorder dereferences mHandler, which is only assigned in
 * initAccessCardHandlerMessage.
 */
public class NfcAccessCardRecorder {
    private static final String ACCESSCARD_UPLOAD_FEATURE_NAME = "ACCESSCARD_UPLOAD";
    private static final String IS_SUPERCARD = "is_supercard";
    private static final int MSG_BIG_ACCESS_CARD_TIME = 10001;
    private static final int MSG_SMALL_ACCESS_CARD_TIME = 10000;
    private static final String SETTINGS_KEY_CARD_TYPE = "cardType";
    private static final String STR_ACCESS_CARD = "accesscard";
    private static final String STR_SUPER_CARD = "supercard";
    private static final String TAG = "NfcAccessCardRecorder";
    private static final String USER_ACCESSCARD_ENCRYPT_TYPE = "accesscard_encrypt_type";
    private static final String USER_ACCESSCARD_FAIL = "fail";
    private static final String USER_ACCESSCARD_FAILED_REASON = "accesscard_fail_reason";
    private static final String USER_ACCESSCARD_RESULT = "accesscard_result";
    private static final String USER_ACCESSCARD_SUCCESS = "success";
    private static final String USER_ACCESSCARD_TIME = "accesscard_time";
    public static final String USER_ACTION_REQUEST_ACCESSCARD_USING = "nfcAccesscardUsingEventID";
    private static final String USER_CARD_TYPE = "user_card_type";
    private static final String USER_DEFAULT_ACCESSCARD_UID = "default_accesscard_uid";
    /**
     * Window lengths in milliseconds, static and overwritten by syncRusFeature; a new value only
     * affects windows posted afterwards, not messages already queued.
     */
    public static long sDefault_Big_Window_Time = 20000;
    public static long sDefault_Small_Window_Time = 5000;
    private static NfcAccessCardRecorder sInstance;
    private NfcFeature mNfcFeature;
    /**
     * Each flag is set when its window's message is posted. The small flag stays true until the
     * big-window message clears both, so the small window opens at most once per big window.
     */
    private boolean mAccessCardSmallWindowSend = false;
    private boolean mAccessCardBigWindowSend = false;
    /**
     * Folding state sampled when the big window opens, so the record carries the state at the
     * first swipe rather than at upload time; -1 until then.
     */
    private int mAccesscardFoldingMode = -1;
    private Handler mHandler = null;
    /**
     * Hex AIDs of applets selected during the current window. It is filled from stack callbacks
     * and cleared both in accessCardSwipeRecorder and on the handler thread, hence a concurrent
     * set; isContainFixedAid on it can suppress an upload.
     */
    private Set<String> mSuperCardAid = ConcurrentHashMap.newKeySet();
    /**
     * Re-reads window lengths whenever the RUS-completed broadcast arrives; init registers it so
     * that only senders holding WRITE_SECURE_SETTINGS are delivered.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("com.nfc.action.rus_completed".equals(intent.getAction())) {
                Log.i(NfcAccessCardRecorder.TAG, "onRusUpdate");
                NfcAccessCardRecorder.this.syncRusFeature();
            }
        }
    };

    /**
     * Window lengths are synced first, so the first window already uses the feature values. The
     * stack observer is registered only when ACCESSCARD_UPLOAD is enabled at this moment, so with
     * it disabled no swipe is ever recorded, although the receiver and handler thread are still
     * set up.
     */
    public synchronized void init() {
        syncRusFeature();
        IntentFilter accessCardFilter = new IntentFilter();
        accessCardFilter.addAction("com.nfc.action.rus_completed");
        // Flag 2 is Context.RECEIVER_EXPORTED, letting the broadcast come from other apps that
        // hold the permission.
        OplusNfcInjector.getInstance().getContext().registerReceiver(this.mReceiver, accessCardFilter, "android.permission.WRITE_SECURE_SETTINGS", null, 2);
        this.mNfcFeature = NfcFeatureManager.getInstance().getFeature(ACCESSCARD_UPLOAD_FEATURE_NAME);
        if (this.mNfcFeature != null && this.mNfcFeature.isEnable()) {
            NfcStackEventDispatcher.getInstance().registerNfcStackObserver(new NfcStackEventDispatcher.INfcStackCallback() {
                public void onRfFieldDetected(boolean on) {
                    if (on) {
                        NfcAccessCardRecorder.this.accessCardSwipeRecorder();
                    }
                }

                public void onNotifyRFSelectApplet(byte[][] result) {
                    // Only the first row of the result is used, and null or empty input is
                    // ignored. Each byte becomes two uppercase hex digits, with negative bytes
                    // printed unsigned, e.g. {0xA0, 0x00} gives "A000".
                    if (result != null && result.length > 0 && result[0] != null && result[0].length > 0) {
                        StringBuilder aidResult = new StringBuilder(result[0].length);
                        for (byte b : result[0]) {
                            aidResult.append(String.format("%02X", new Object[]{Byte.valueOf(b)}));
                        }
                        if (!NfcAccessCardRecorder.this.mSuperCardAid.contains(aidResult.toString())) {
                            NfcAccessCardRecorder.this.mSuperCardAid.add(aidResult.toString());
                        }
                        Log.i(NfcAccessCardRecorder.TAG, "supercardAid == " + String.join((CharSequence) ",", (Iterable<? extends CharSequence>) NfcAccessCardRecorder.this.mSuperCardAid));
                    }
                }
            });
        }
        initAccessCardHandlerMessage();
    }

    /**
     * Lazily creates the single shared instance; it does not call init.
     */
    public static synchronized NfcAccessCardRecorder getInstance() {
        NfcAccessCardRecorder nfcAccessCardRecorder;
        synchronized (NfcAccessCardRecorder.class) {
            if (sInstance == null) {
                sInstance = new NfcAccessCardRecorder();
            }
            nfcAccessCardRecorder = sInstance;
        }
        return nfcAccessCardRecorder;
    }

    /**
     * Messages run on a dedicated HandlerThread named after TAG, so the upload decision and flag
     * resets happen off the thread that delivers field events.
     */
    private void initAccessCardHandlerMessage() {
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        this.mHandler = new RunnerHandler(handlerThread.getLooper()) {
            public void handleMessage(Message msg) {
                Log.i(NfcAccessCardRecorder.TAG, "handleMessage " + msg.what);
                // Only the big-window message is acted on. The small-window message does nothing
                // when it fires; its sole role is to be pending or not when
                // accessCardSwipeRecorder calls hasMessages.
                switch (msg.what) {
                    case 10001:
                        if (NfcService.DBG) {
                            Log.d(NfcAccessCardRecorder.TAG, "enter MSG_BIG_ACCESS_CARD_TIME....");
                        }
                        // mAccessCardBigWindowSend is still true only if no field arrived between
                        // the end of the small window and now, so the swipe is reported as result
                        // 1; an AID set matching a fixed AID suppresses the upload.
                        if (NfcAccessCardRecorder.this.mAccessCardBigWindowSend && !RealTimeSwitchCardManager.getInstance().isContainFixedAid(NfcAccessCardRecorder.this.mSuperCardAid)) {
                            NfcAccessCardRecorder.this.upLoadEvent(1, NfcAccessCardRecorder.this.mAccesscardFoldingMode, "none");
                        }
                        break;
                    default:
                        return;
                }
                // Reached only after the big-window message, so every completed big window resets
                // the AIDs and both flags and the next field opens fresh windows.
                NfcAccessCardRecorder.this.mSuperCardAid.clear();
                NfcAccessCardRecorder.this.mAccessCardSmallWindowSend = false;
                NfcAccessCardRecorder.this.mAccessCardBigWindowSend = false;
            }
        };
    }

    /**
     * Runs on each field-on event. With 5000/20000 ms: a field at 0 s posts both messages and
     * uploads nothing because the small message is pending. A field at 3 s changes nothing. A
     * field at 8 s finds the small message gone and the big one pending, uploads result 0 and
     * clears the big flag, so at 20 s the big message uploads nothing and only resets state.
     * Without the 8 s field, the 20 s message uploads result 1.
     */
    private void accessCardSwipeRecorder() {
        String accessCardOptionType = Settings.Global.getString(OplusNfcInjector.getInstance().getContext().getContentResolver(), SETTINGS_KEY_CARD_TYPE);
        // Any cardType value containing "accesscard" qualifies; null or any other value skips
        // recording entirely.
        if (accessCardOptionType != null && accessCardOptionType.contains("accesscard")) {
            if (NfcService.DBG) {
                Log.d(TAG, "onRemoteFieldActivated, accesscard using...");
            }
            if (!this.mAccessCardSmallWindowSend && !this.mHandler.hasMessages(MSG_SMALL_ACCESS_CARD_TIME)) {
                this.mHandler.sendEmptyMessageDelayed(MSG_SMALL_ACCESS_CARD_TIME, sDefault_Small_Window_Time);
                if (NfcService.DBG) {
                    Log.d(TAG, "DEFAULT_SMALL_WINDOW_TIME == " + sDefault_Small_Window_Time);
                }
                this.mAccessCardSmallWindowSend = true;
            }
            if (!this.mAccessCardBigWindowSend && !this.mHandler.hasMessages(MSG_BIG_ACCESS_CARD_TIME)) {
                // Sampled here only, when the big window opens.
                this.mAccesscardFoldingMode = NfcFoldingModeUtils.getFoldingModeState();
                this.mHandler.sendEmptyMessageDelayed(MSG_BIG_ACCESS_CARD_TIME, sDefault_Big_Window_Time);
                if (NfcService.DBG) {
                    Log.d(TAG, "DEFAULT_BIG_WINDOW_TIME == " + sDefault_Big_Window_Time);
                }
                this.mAccessCardBigWindowSend = true;
            }
            // A field after the small window expired while the big window is still pending is
            // reported as result 0. Clearing the big flag keeps the big-window message from
            // uploading a second record for the same window.
            if (!this.mHandler.hasMessages(MSG_SMALL_ACCESS_CARD_TIME) && this.mHandler.hasMessages(MSG_BIG_ACCESS_CARD_TIME) && this.mAccessCardBigWindowSend) {
                if (!RealTimeSwitchCardManager.getInstance().isContainFixedAid(this.mSuperCardAid)) {
                    upLoadEvent(0, this.mAccesscardFoldingMode, "none");
                }
                this.mAccessCardBigWindowSend = false;
                this.mSuperCardAid.clear();
            }
        }
    }

    /**
     * Both properties are parsed before either is assigned. If either is missing or not a number
     * (Long.parseLong throws NumberFormatException, also for null), both lengths keep their
     * previous values; with the feature missing or disabled they are left unchanged as well.
     */
    private void syncRusFeature() {
        NfcFeature feature = NfcFeatureManager.getInstance().getFeature(ACCESSCARD_UPLOAD_FEATURE_NAME);
        if (feature != null && feature.isEnable()) {
            try {
                long smallWindowTime = Long.parseLong(feature.getProperty("accesscard_small_window_time"));
                long bigWindowTime = Long.parseLong(feature.getProperty("accesscard_big_window_time"));
                if (!(smallWindowTime == sDefault_Small_Window_Time && bigWindowTime == sDefault_Big_Window_Time)) {
                    sDefault_Small_Window_Time = smallWindowTime;
                    sDefault_Big_Window_Time = bigWindowTime;
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "ACCESSCARD_UPLOAD parse property failed, use default value.\n" + e.getLocalizedMessage());
            }
            Log.i(TAG, "accesscard_small_window_time : " + sDefault_Small_Window_Time + ", accesscard_big_window_time : " + sDefault_Big_Window_Time);
            return;
        }
        Log.i(TAG, "ACCESSCARD_UPLOAD feature disabled");
    }

    /**
     * accessCardResult 1 maps to "success" and any other value to "fail"; failedReason is stored
     * as given.
     */
    public void upLoadEvent(int accessCardResult, int currentFoldMode, String failedReason) {
        Date now = new Date();
        // The time is kept only to the hour, in the default locale and time zone.
        String accessCardTime = new SimpleDateFormat("yyyy-MM-dd HH").format(now);
        String accessCardUid = "";
        HashMap<String, String> logMap = new HashMap<>();
        // UID source: in CN, or where HCE access cards are unsupported, it is the UID of the
        // smart-switch card for the current AID. It stays empty when smart switch is unsupported
        // or no card matches. Elsewhere it is read from the global setting hce_access_card_uid,
        // which can be null.
        if (NfcUtils.isRegionCN() || !NfcUtils.colorOsIsSupportHceAccessCard()) {
            if (NfcUtils.isSupportSmartSwitchCard()) {
                AidSwitchManager.NfcCard card = AidSwitchManager.getInstance().getNfcCardByAid(AidSwitchManager.getInstance().getCurrentAid());
                if (card != null) {
                    accessCardUid = card.getUid();
                }
            }
        } else {
            accessCardUid = Settings.Global.getString(OplusNfcInjector.getInstance().getContext().getContentResolver(), "hce_access_card_uid");
        }
        if (NfcUtils.isEnableSuperCard()) {
            logMap.put("user_card_type", STR_SUPER_CARD);
        } else {
            logMap.put("user_card_type", STR_ACCESS_CARD);
        }
        logMap.put(USER_DEFAULT_ACCESSCARD_UID, NfcUtils.hideUid(accessCardUid));
        // encryptType is reported as -1 when the setting is absent.
        logMap.put(USER_ACCESSCARD_ENCRYPT_TYPE, Integer.toString(Settings.Global.getInt(OplusNfcInjector.getInstance().getContext().getContentResolver(), "encryptType", -1)));
        logMap.put(USER_ACCESSCARD_RESULT, accessCardResult == 1 ? "success" : "fail");
        logMap.put("folding_mode", Integer.toString(currentFoldMode));
        logMap.put(USER_ACCESSCARD_FAILED_REASON, failedReason);
        logMap.put(USER_ACCESSCARD_TIME, accessCardTime);
        logMap.put("chipset_type", NfcRecorderFactory.getInstance().getChipsetType());
        // swipe_city is added only in CN and only when the location manager returns a city.
        String city = OplusLocationManager.getInstance().getCityName();
        if (NfcUtils.isRegionCN() && city != null) {
            logMap.put("swipe_city", city);
        }
        logMap.put("is_supercard", NfcUtils.isEnableSuperCard() ? "1" : "0");
        doUploadEvent(logMap);
    }

    /**
     * Public so a prebuilt map can be sent under the access-card event ID; the map is logged only
     * when NfcService.DBG is set.
     */
    public void doUploadEvent(HashMap<String, String> logMap) {
        NfcRecorderFactory.getInstance().uploadEvent(USER_ACTION_REQUEST_ACCESSCARD_USING, logMap, true);
        if (NfcService.DBG) {
            Log.d(TAG, "[nfcAccesscardUsingEventID] logMap = " + logMap.toString());
        }
    }
}
