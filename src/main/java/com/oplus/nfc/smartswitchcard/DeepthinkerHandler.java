/*
 * Links smart card switching to a context-awareness service. It subscribes to near-field enter and
 * exit fences and to activity events, passes fence results to the shared OplusLocationManager, and
 * reports each card swipe to a content provider with location and Wi-Fi context. Every
 * registration call runs on one private handler thread, which initDeepthinkerManager creates; the
 * constructor calls it before anything is registered. Fence callbacks reschedule or cancel message
 * 19 on the location manager's handler. Activity events update mIsStill and mLastDetectMovingTime,
 * which isStill combines with the screen state and with a feature switch read from a provider.
 */
package com.oplus.nfc.smartswitchcard;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.HandlerThread;

import com.android.nfc.NfcService;
import androidx.annotation.NonNull;
import com.google.gson.Gson;
import com.oplus.deepthinker.sdk.app.ClientConnection;
import com.oplus.deepthinker.sdk.app.OplusDeepThinkerManager;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.DeviceEventResult;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.Event;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventCallback;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventConfig;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventFountainRegisterCode;
import com.oplus.deepthinker.sdk.app.awareness.Awareness;
import com.oplus.deepthinker.sdk.app.awareness.AwarenessFenceClient;
import com.oplus.deepthinker.sdk.app.awareness.capability.impl.NearFieldEvent;
import com.oplus.deepthinker.sdk.app.awareness.fence.AwarenessFence;
import com.oplus.deepthinker.sdk.app.awareness.fence.AwarenessFenceCallBack;
import com.oplus.deepthinker.sdk.app.awareness.fence.AwarenessFenceState;
import com.oplus.deepthinker.sdk.app.awareness.fence.impl.NearFieldFence;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.util.NfcUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

public class DeepthinkerHandler {
    private static final String ACTION_EVENTFOUNTAIN_STARTUP =
            "oplus.intent.action.DEEPTHINKER_EVENTFOUNTAIN_STARTUP";
    private static final String ACTION_TEST_APK = "com.smarttest.action.EVENT_SIMULATION";
    /**
     * The fence callbacks and the activity callback all treat a state of 0 as the triggered state.
     */
    private static final int EVENT_STATE_IN = 0;
    private static final int EVENT_STATE_OUT = 1;
    private static final String FEAURE_NAME = "additional_function_control_research";
    private static final String PERMISSION_COMPONENT_SAFE =
            "oplus.permission.OPLUS_COMPONENT_SAFE";
    private static final String SUBWAY_ENTER = "subway_enter";
    private static final String SUBWAY_EXIT = "subway_exit";
    private static final String SWITCH_URI =
            "content://com.oplus.deepthinker.provider.feature/privateData/"
                    + "additional_function_control_research";
    private static final String TAG = DeepthinkerHandler.class.getSimpleName();
    /**
     * Delay in milliseconds before message 19 is sent after an enter trigger. A new enter within
     * this window replaces the pending message, so a burst of enter triggers yields one message.
     */
    private static final int TIME_INTERVAL_SEND_SUBWAY_ENTER = 100;
    private AwarenessFenceClient mFenceClient;
    private Context mContext;
    private RunnerHandler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Both registration flags are set as soon as the registration is posted, not when the handler
     * thread has run it, so they record that registration was requested.
     */
    private boolean mIsActivityRecognitionEventRegister = false;
    /**
     * Written by the activity callback and read by isStill. mLastDetectMovingTime starts at 0, so
     * a first still report counts at once: the elapsed time is far over two minutes.
     */
    private boolean mIsStill = false;
    private boolean mIsSubwayFenceRegister = false;
    private long mLastDetectMovingTime = 0;
    private OplusLocationManager mLocationManager;
    private OplusDeepThinkerManager mDeepthinkerManager;
    /**
     * Last value given to onScreenStateChange. It is null until the first call, and isStill treats
     * null as screen on.
     */
    private String mScreenState;
    /**
     * Mirrors the provider switch at SWITCH_URI. It stays false if the observer cannot be
     * registered or no matching row is found.
     */
    private boolean mSwitchEnabled = false;

    /**
     * Lets a simulation broadcast, accepted only from senders holding PERMISSION_COMPONENT_SAFE,
     * drive the same path as a real subway enter fence. It is registered and unregistered together
     * with the fences.
     */
    private BroadcastReceiver mTestApkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "event simulation: trigger subwayEnterFence");
            changeAwarenessFenceState(SUBWAY_ENTER, "testApk");
        }
    };

    /**
     * Registered with notifyForDescendants true, so a change anywhere under SWITCH_URI causes the
     * whole switch row to be read again.
     */
    private ContentObserver mSwitchObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            loadSwitchFeatureState();
        }
    };

    private BroadcastReceiver mStartUpBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first clears both flags. Without it, the register methods would return
            // early while the flags are still true, and no new registration would be posted.
            // Re-registration happens only while the smart switch card feature is supported and
            // enabled.
            if (ACTION_EVENTFOUNTAIN_STARTUP.equals(intent.getAction())) {
                Log.i(TAG, "receive deepthinker startup intent, register events.");
                if (NfcUtils.isSupportSmartSwitchCard()
                        && AidSwitchManager.getInstance().getSmartSwitchCardEnabled()) {
                    unregisterSubwayFence();
                    unregisterActivityRecognitionEvent();
                    registerSubwayFence();
                    registerActivityRecognitionEvent();
                }
            }
        }
    };

    // fences
    private AwarenessFence mSubwayEnterFence = NearFieldFence.enter(1);
    /**
     * Each fence is paired with its own callback below, and unregistration identifies a fence by
     * that callback.
     */
    private AwarenessFence mSubwayExitFence = NearFieldFence.exit(1);

    // callback for subway enter fence
    private AwarenessFenceCallBack mSubwayEnterFenceCallBack = new AwarenessFenceCallBack() {
        @Override
        public void onFenceStateChanged(@NonNull AwarenessFenceState fenceState) {
            // The "near_field_event" parcelable supplies only a name for logging. Which fence
            // fired decides the action.
            if (fenceState.getCurrentState() == EVENT_STATE_IN) {
                NearFieldEvent event = fenceState.getExtra().getParcelable(
                        "near_field_event");
                Log.i(TAG, "onFenceStateChanged: trigger subwayEnterFence, "
                        + "name = " + event.getName());
                changeAwarenessFenceState(SUBWAY_ENTER, event.getName());
            }
        }
    };

    // callback for subway exit fence
    private AwarenessFenceCallBack mSubwayExitFenceCallBack = new AwarenessFenceCallBack() {
        @Override
        public void onFenceStateChanged(@NonNull AwarenessFenceState fenceState) {
            // Although this is the exit fence, it also reacts only to state 0, its own triggered
            // state, and then cancels any pending message 19.
            if (fenceState.getCurrentState() == EVENT_STATE_IN) {
                NearFieldEvent event = fenceState.getExtra().getParcelable(
                        "near_field_event");
                Log.i(TAG, "onFenceStateChanged: trigger subwayExitFence, "
                        + "name = " + event.getName());
                changeAwarenessFenceState(SUBWAY_EXIT, event.getName());
            }
        }
    };

    // event for activity recognition
    private EventCallback mActivityRecognitionEventCallback = new EventCallback() {
        @Override
        public void onEventStateChanged(DeviceEventResult deviceEventResult) {
            int eventType = deviceEventResult.getEventType();
            int eventState = deviceEventResult.getEventStateType();
            // Any report other than event type 303 in state 0 counts as movement, including the
            // other registered event types. The state changes only on a transition, so repeated
            // moving reports do not advance mLastDetectMovingTime; it marks the latest switch from
            // still to moving.
            if (303 == eventType && eventState == EVENT_STATE_IN) {
                if (!mIsStill) {
                    mIsStill = true;
                    Log.i(TAG, "onEventStateChanged : is still.");
                }
            } else {
                if (mIsStill) {
                    mIsStill = false;
                    mLastDetectMovingTime = System.currentTimeMillis();
                    Log.i(TAG, "onEventStateChanged : is moving.");
                }
            }
        }
    };

    public DeepthinkerHandler(Context context, OplusLocationManager locationManager) {
        mContext = context;
        mLocationManager = locationManager;
        // Must come first: it creates mHandler, mFenceClient and mDeepthinkerManager, which the
        // register calls below use.
        initDeepthinkerManager();

        registerSubwayFence();
        registerActivityRecognitionEvent();
        // re-register events when deepthinker announces its startup
        IntentFilter startUpBroadcastFilter = new IntentFilter();
        startUpBroadcastFilter.addAction(ACTION_EVENTFOUNTAIN_STARTUP);
        // Startup broadcasts are accepted only from senders holding PERMISSION_COMPONENT_SAFE.
        mContext.registerReceiver(mStartUpBroadcastReceiver,
                startUpBroadcastFilter,
                PERMISSION_COMPONENT_SAFE, null, Context.RECEIVER_EXPORTED);
        // If registering the observer throws, the first load is skipped and mSwitchEnabled stays
        // false, so isStill keeps returning false.
        try {
            mContext.getContentResolver().registerContentObserver(
                    Uri.parse(SWITCH_URI), true, mSwitchObserver);
            loadSwitchFeatureState();
        } catch (Exception e) {
            Log.e(TAG, "Failed to register deepthinker ContentObserver, keep its switch false.");
        }
    }

    /**
     * register fence
     */
    public synchronized void registerSubwayFence() {
        if (mIsSubwayFenceRegister) {
            return;
        }
        // The fence client calls run on the handler thread, so the caller does not wait for them.
        // Their result codes are only logged, and a failed registration still leaves the flag
        // true.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int enterResult = mFenceClient.registerAwarenessFence(
                        mSubwayEnterFence, mSubwayEnterFenceCallBack);
                int exitResult = mFenceClient.registerAwarenessFence(
                        mSubwayExitFence, mSubwayExitFenceCallBack);
                Log.i(TAG,
                        "registerSubwayFence enterCode = " + EventFountainRegisterCode.resultCodeToString(
                                enterResult) + ", exitCode = " + EventFountainRegisterCode.resultCodeToString(exitResult));
            }
        });
        // Registered immediately on the calling thread, unlike the posted fence registration.
        mContext.registerReceiver(mTestApkReceiver,
                new IntentFilter(ACTION_TEST_APK),
                PERMISSION_COMPONENT_SAFE, null, Context.RECEIVER_EXPORTED);
        mIsSubwayFenceRegister = true;
    }

    /**
     * unregister fence
     */
    public synchronized void unregisterSubwayFence() {
        // unregisterReceiver throws if the receiver is not registered. This guard keeps it paired
        // with the registerReceiver call in registerSubwayFence.
        if (!mIsSubwayFenceRegister) {
            return;
        }
        // Fences are removed by their callbacks, again on the handler thread, so this method
        // returns before removal finishes.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mFenceClient.unregisterAwarenessFence(mSubwayEnterFenceCallBack);
                mFenceClient.unregisterAwarenessFence(mSubwayExitFenceCallBack);
            }
        });
        mContext.unregisterReceiver(mTestApkReceiver);
        mIsSubwayFenceRegister = false;
    }

    public synchronized void registerActivityRecognitionEvent() {
        if (mIsActivityRecognitionEventRegister) {
            return;
        }
        // All five event types go into one config with one callback. The callback singles out only
        // type 303 in state 0 and reads every other report as moving.
        Set<Event> registerEventSet = new HashSet<>();
        registerEventSet.add(new Event(304, null));
        registerEventSet.add(new Event(303, null));
        registerEventSet.add(new Event(302, null));
        registerEventSet.add(new Event(301, null));
        registerEventSet.add(new Event(313, null));
        EventConfig eventConfig = new EventConfig(registerEventSet);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int result = mDeepthinkerManager.registerEventCallback(
                        mActivityRecognitionEventCallback, eventConfig);
                Log.i(TAG, "registerActivityRecognitionEvent result = "
                        + EventFountainRegisterCode.resultCodeToString(result));
            }
        });
        mIsActivityRecognitionEventRegister = true;
    }

    public synchronized void unregisterActivityRecognitionEvent() {
        if (!mIsActivityRecognitionEventRegister) {
            return;
        }
        // Removing the single callback drops all five event types at once.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDeepthinkerManager.unregisterEventCallback(mActivityRecognitionEventCallback);
            }
        });
        mIsActivityRecognitionEventRegister = false;
    }

    public void onScreenStateChange(String screenState) {
        mScreenState = screenState;
    }

    public boolean isStill() {
        // Forced to false while the screen is off or the switch is disabled, regardless of
        // mIsStill.
        if ("SCREEN_OFF".equals(mScreenState) || !mSwitchEnabled) {
            if (NfcService.DBG) {
                Log.d(TAG, "screen off or switch disabled, activity mode is MOVING");
            }
            return false;
        }
        // True only after a still report, and only once the last still-to-moving transition is
        // more than 120000 ms old. Example: moving at t=0 s and still at t=30 s gives false at
        // t=90 s (90000 ms) and true at t=121 s (121000 > 120000).
        return mIsStill && (System.currentTimeMillis() - mLastDetectMovingTime)
                > 2 * 60 * 1000;
    }

    public boolean isSwitchEnabled() {
        return mSwitchEnabled;
    }

    private void loadSwitchFeatureState() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    Uri.parse(SWITCH_URI), null, null, null, null);
            // Only the first row is read. Column 0 must equal FEAURE_NAME, and column 1 is parsed
            // with Boolean.parseBoolean, so only "true" in any letter case enables; anything else,
            // including null, disables. A null, empty or non-matching result leaves mSwitchEnabled
            // unchanged.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String featureName = cursor.getString(0);
                boolean enable = Boolean.parseBoolean(cursor.getString(1));
                if (FEAURE_NAME.equals(featureName)) {
                    mSwitchEnabled = enable;
                    Log.i(TAG, "mSwitchObserver change, enable = " + enable);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "loadSwitchFeatureState failed, " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void initDeepthinkerManager() {
        // One looper thread runs every registration call in order. The ClientConnection also gets
        // this handler, plus a pool of three threads.
        mHandlerThread = new HandlerThread("deepthinker");
        mHandlerThread.start();
        mHandler = new RunnerHandler(mHandlerThread.getLooper());
        final ClientConnection clientConnection = new ClientConnection(mContext,
                Executors.newFixedThreadPool(3), mHandler);
        mDeepthinkerManager = new OplusDeepThinkerManager(mContext);
        // The manager gets a supplier rather than a bridge, so
        // clientConnection.getDeepThinkerBridge is called each time the getter is used.
        mDeepthinkerManager.setRemoteGetter(
                () -> clientConnection.getDeepThinkerBridge());
        // The fence client wraps this same manager instance.
        mFenceClient = Awareness.getFenceClient(mContext, mDeepthinkerManager);
    }

    private void changeAwarenessFenceState(String fence, String triggerReason) {
        // Enter replaces any pending message 19 with a new one 100 ms out, while exit only cancels
        // a pending one. Example: enter at t=0 then exit at t=50 ms means message 19 is never
        // delivered, and two enters at t=0 and t=60 ms yield one message at t=160 ms.
        if (SUBWAY_ENTER.equals(fence)) {
            if (mLocationManager.mHandler.hasMessages(19)) {
                mLocationManager.mHandler.removeMessages(19);
            }
            mLocationManager.mHandler.sendEmptyMessageDelayed(19,
                    TIME_INTERVAL_SEND_SUBWAY_ENTER);
        } else if (SUBWAY_EXIT.equals(fence)) {
            if (mLocationManager.mHandler.hasMessages(19)) {
                mLocationManager.mHandler.removeMessages(19);
            }
        }
    }

    public void sendSwipeInfoToDeepthinker(String triggerSecureAid, int cardResult) {
        AidSwitchManager.NfcCard nfcCard =
                AidSwitchManager.getInstance().getNfcCardByAid(triggerSecureAid);
        // Nothing is sent when the AID matches no known card.
        if (nfcCard != null) {
            ContentValues inputValues = new ContentValues();
            inputValues.put("event_id", "nfc_switch");
            inputValues.put("timestamp", System.currentTimeMillis());
            LocationRequestHandler.LocationInfo recentlyLocation =
                    mLocationManager.mLocationRequestHandler.getLastValidLocation();
            // The location columns are left out entirely when no valid location is known, rather
            // than sent as zeros.
            if (recentlyLocation != null) {
                inputValues.put("longitude", recentlyLocation.mLongitude);
                inputValues.put("latitude", recentlyLocation.mLatitude);
                inputValues.put("accuracy", recentlyLocation.mAccuracy);
            }
            List<ScanResult> originScanresults = mLocationManager.mWifiHandler.mWifiManager.getScanResults();
            // Current scan results are filtered by the Wi-Fi handler, with false as the second
            // argument, then copied into plain records.
            List<ScanResult> scanResults = mLocationManager.mWifiHandler.filterOutScanResults(originScanresults, false);
            List<DeepThinkerRecordWifiAp> wifiApList = new ArrayList<>();
            DeepThinkerRecordWifiAp deepThinkerRecordWifiAp;
            for (ScanResult scanResult : scanResults) {
                deepThinkerRecordWifiAp = new DeepThinkerRecordWifiAp(scanResult.SSID, scanResult.BSSID,
                        scanResult.capabilities, scanResult.channelWidth, scanResult.level);
                wifiApList.add(deepThinkerRecordWifiAp);
            }
            // Gson uses the record's field names as JSON keys, so each entry carries mSsid,
            // mBssid, mCapabilities, mChannelWidth and mLevel. An empty scan list becomes "[]".
            inputValues.put("ap_list", new Gson().toJson(wifiApList));
            inputValues.put("card_aid", nfcCard.mAid);
            String cardUid = nfcCard.mUid;
            // A card without a UID is sent with an empty string, so the card_uid column is always
            // present.
            if (cardUid == null) {
                cardUid = "";
            }
            inputValues.put("card_uid", cardUid);
            inputValues.put("card_type", nfcCard.mCardType);
            inputValues.put("card_result", cardResult);
            // Insert failures are logged and dropped, and the caller gets no signal.
            try {
                mContext.getContentResolver().insert(Uri.parse(
                        "content://com.oplus.atom.db_sys/external_transmission"), inputValues);
            } catch (Exception e) {
                Log.e(TAG, "sendSwipeInfoToDeepthinker failed, " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Holds one access point for serialization into the ap_list column, with its field names
     * becoming the JSON keys.
     */
    class DeepThinkerRecordWifiAp {
        private String mBssid;
        private String mCapabilities;
        private int mChannelWidth;
        private int mLevel;
        private String mSsid;

        public DeepThinkerRecordWifiAp() {
        }

        public DeepThinkerRecordWifiAp(String ssid, String bssid, String capabilities,
                int channelWidth, int level) {
            mSsid = ssid;
            mBssid = bssid;
            mCapabilities = capabilities;
            mChannelWidth = channelWidth;
            mLevel = level;
        }

        public String getSsid() {
            return mSsid;
        }

        public void setSsid(String ssid) {
            mSsid = ssid;
        }

        public String getBssid() {
            return mBssid;
        }

        public void setBssid(String bssid) {
            mBssid = bssid;
        }

        public String getCapabilities() {
            return mCapabilities;
        }

        public void setCapabilities(String capabilities) {
            mCapabilities = capabilities;
        }

        public int getChannelWidth() {
            return mChannelWidth;
        }

        public void setChannelWidth(int channelWidth) {
            mChannelWidth = channelWidth;
        }

        public int getLevel() {
            return mLevel;
        }

        public void setLevel(int level) {
            mLevel = level;
        }
    }
}
