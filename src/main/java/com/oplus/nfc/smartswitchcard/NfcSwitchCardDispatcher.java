/*
 * Coordinates smart default-card switching for NFC card emulation. It reacts to NFC stack
 * callbacks (field on and off, reader applet selects, transactions, lxdebug data, boot and enable
 * results) and to broadcasts (manual card switch, screen off, swipe page), and turns them into
 * messages on its own handler thread. That thread holds the per-swipe state: the AIDs the reader
 * selected, reader-profile match results, and the timers that bound one swipe window and one
 * manual-switch window. When a window closes, it asks RealTimeSwitchCardManager to switch the
 * wallet's default card, uploads outcome records, and learns or discards stored reader profiles
 * for access cards. It also rewrites the emulated SAK, ATQA and UID at set points, and runs a
 * retrying initialisation until boot is complete and the fence capabilities are reported.
 */
package com.oplus.nfc.smartswitchcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;

import com.android.nfc.NfcChipManager;
import com.android.nfc.NfcService;
import com.google.gson.Gson;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.NfcThreadPoolManager;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.common.NfcChipDeviceImpl;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.lxdebug.LxDebugProfileCompare;
import com.oplus.nfc.lxdebug.LxdebugEvent;
import com.oplus.nfc.lxdebug.ReaderProfile;
import com.oplus.nfc.records.NfcStrModeRecorder;
import com.oplus.nfc.records.switchcard.NfcSwitchCardRecorder;
import com.oplus.nfc.rfevents.NfcRfEventStateMachine;
import com.oplus.nfc.str.Event;
import com.oplus.nfc.str.ProfileCompare;
import com.oplus.nfc.str.StrProfileMatch;
import com.oplus.nfc.str.StrProfileParser;
import com.oplus.nfc.util.CplcUtils;
import com.oplus.nfc.util.NciParser;
import com.oplus.nfc.util.NfcUtils;
import android.os.SystemProperties;
import com.quanenix.nfc.VendorNfcAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single instance reached through getInstance. Most state is read and written on the mHandler
 * thread. Broadcasts and stack callbacks only post messages, with a few exceptions: the receiver's
 * user-switch flags, mDeactivateTime, and the user-switch times, which are guarded by
 * mUserSwitchLock.
 */
public class NfcSwitchCardDispatcher {
    public static final String TAG = "NfcSwitchCardDispatcher";
    private static final String FEATURE_NAME = "SMART_SWITCH_CARD";
    private static final String KEY_CARD_TYPE = "cardType";

    private static final String PERMISSION_SAFE = "com.oplus.permission.safe.CONNECTIVITY";
    /**
     * ATQA used when the card record for the access card has no ATQA of its own.
     */
    private static final String ATQA_VALUE_DEFAULT = "0400";
    private static final String STR_BUS_CARD = "buscard";
    private static final String NDEF_SMART_PHONE = "ndef_smart_phone";
    /**
     * SAK values kept as strings because they are compared with, and passed as, the text stored in
     * the "set_sak_value" global setting.
     */
    private static final String SAK_VALUE_28="28";
    private static final String SAK_VALUE_08="08";

    /**
     * Minimum number of collected events a reader profile needs before saveAccessCardUidProfile
     * stores it; shorter captures are dropped.
     */
    private static final int EVENT_COUNT = 3;
    /**
     * Message codes for mHandler. 10000 retries initialisation. The 2000x codes drive one swipe
     * window: applet selected, transaction, field on, the delayed realtime switch, the end of the
     * manual-switch window, the delayed profile evaluation, the delayed profile deletion, the end
     * of the swipe window, and the field-off grace period.
     */
    private static final int MSG_INIT_SMART_SWITCH_CARD = 10000;
    private static final int MSG_RF_SELECT_APPLET_EVENT = 20000;
    private static final int MSG_TRANSACTION_EVENT = 20001;
    private static final int MSG_RF_FIELD_ACTIVATED = 20002;
    private static final int MSG_SELECT_APPLET_EVENT = 20003;
    private static final int MSG_WAITING_USER_SWITCH_CARD_EVENT = 20004;
    private static final int MSG_START_STR_EVENT = 20005;
    private static final int MSG_DEL_INCORRECT_PROFILE = 20006;
    private static final int MSG_WAIT_RT_SWITCH_TIME = 20007;
    private static final int MSG_RF_FIELD_DEACTIVATED_OVERTIME_EVENT = 20008;
    /**
     * Grace period after field off. If the field returns within it, lxdebug collection state is
     * kept. It is used both as the delay of MSG_RF_FIELD_DEACTIVATED_OVERTIME_EVENT and as the
     * threshold in overTimeMessageHanding.
     */
    private static final int FIELD_DEACTIVATED_1000MS_OVERTIME = 1000;
    private static final int ADD_SEND_ON_EVENT_TIME = 100;
    /**
     * Extra margin added after the STR polling time before the realtime switch message fires, so
     * that profile matching can finish first.
     */
    private static final int ADD_WAIT_SMARTCARD_START_TIME = 500;
    /**
     * Delay before MSG_DEL_INCORRECT_PROFILE runs. It gives the reader time to select a fixed AID
     * that proves the stored profile was wrong.
     */
    private static final int DEL_INCORRECT_PROFILE_TIME = 2000;
    private static final int MILLSECOND_TO_SECOND = 1000;
    /**
     * Daily cap on user-switch upload records, checked against the count kept by
     * NfcRecorderFactory for the current date.
     */
    private static final int USER_SWITCH_RECORDER_COUNT_THRESHOLD = 1000;
    private static final int MILLI_SECOND_TO_SECOND = 1000;
    /**
     * Marks mBootCompleteTime as not yet captured.
     */
    private static final int INVALID_TIME_VALUE = -1;

    private static NfcSwitchCardDispatcher sInstance;

    private Context mContext;
    private ProfileCompare mProfileCompare;
    private StrProfileSave mProfileSave;
    private LxdebugProfileSave mLxdebugProfileSave;
    private LxDebugProfileCompare mLxDebugProfileCompare = null;
    /**
     * Wall-clock time of the last field off. Written on the callback thread and read by
     * overTimeMessageHanding on the handler thread.
     */
    private long mDeactivateTime = 0l;
    /**
     * AIDs before and after the last manual switch. They are filled from AidSwitchManager when the
     * switch broadcast arrives and reported by the user-switch uploads.
     */
    private String mUserSwitchCardPreAid = "";
    private String mUserSwitchCardDesAid = "";
    /**
     * True when this swipe should not trigger a realtime switch. This happens when the reader
     * looks like a phone (NDEF select), lxdebug finds no data exchange or a phone profile, or the
     * RF state machine reports a profile match. It is reset when the manual-switch window ends or
     * expires.
     */
    private boolean mIsMissPop = false;
    /**
     * Whether the reader of the last evaluated swipe selected a car, campus or eID AID. Captured
     * at MSG_START_STR_EVENT and used by saveAccessCardUidProfile to allow learning for those
     * cards.
     */
    private boolean mHasCarCampusAid = false;
    /**
     * AIDs seen since the last profile save. Unlike mAidSet, it is not cleared when the swipe
     * window ends, only when saveAccessCardUidProfile runs or a new manual-switch window starts.
     */
    private Set<String> mAidSetKeepUntilSave = ConcurrentHashMap.newKeySet();
    /**
     * Transaction amount set from outside through setTransactionAmount. -1 means no consumption
     * was seen, and saveAccessCardUidProfile treats any other value as proof the reader was not an
     * access-card reader.
     */
    private int mTransactionAmount = -1;
    /**
     * Start time of the current manual-switch window. Field-on handling compares it with
     * getWaitUserSwitchCardTime to decide whether a new session has begun.
     */
    private volatile long mSendWaitingTimeLastTime = -1;
    /**
     * Guards the user-switch timer and the user-switch time fields, which the main thread and the
     * handler thread both touch.
     */
    private final Object mUserSwitchLock = new Object();
    /**
     * Time MSG_WAIT_RT_SWITCH_TIME was last armed. When it is older than
     * getDefaultRtSwitchWaitTime, the next field on starts a fresh swipe window.
     */
    private long mSendRtSwitchWaitingLastTime = -1l;
    /**
     * Time of the field on that followed a manual switch. It lets the next manual switch report
     * "field_on_to_user_switch" and is then reset to -1.
     */
    private long mStartSwipeOnTime = -1l;
    /**
     * Time of the last manual switch, or -1. Set by uploadToUserSwitchRecorder and consumed by
     * uploadUserSwitchToFieldOnRecorder on the next field on.
     */
    private long mUserSwitchTime = -1l;
    /**
     * Time the realtime switch message was last scheduled. Field-on handling does not schedule
     * another within 5000 ms of it.
     */
    private long mLastSendSwitchCardMessageTime = -1;
    /**
     * Set when the user switched cards manually. Cleared when the manual-switch window ends or a
     * new session starts.
     */
    private boolean mIsUserSwitchCard = false;
    /**
     * Limits the DH SAK restore in MSG_START_STR_EVENT to once per swipe window. Cleared when the
     * window ends.
     */
    private boolean mIsRestoreDhSakAfter500ms = false;
    /**
     * Once MSG_START_STR_EVENT has evaluated lxdebug data, further lxdebug callbacks are ignored
     * until the field stays off for the grace period.
     */
    private boolean mLxdebugCollectReachTime = false;
    /**
     * Dedicated handler thread that runs the swipe-window state machine. Callbacks check it for
     * null because they can be registered before initHandlerMessage creates it.
     */
    private Handler mHandler = null;
    /**
     * Shared injector thread used only for the SAK update after boot or enable finishes.
     */
    private Handler mThreadHandler;
    /**
     * UID key of the stored profile that matched the current reader. The part before the first "_"
     * is the card UID. Empty when nothing matched.
     */
    private String mMatchedUid = "";
    private boolean mSwitchCardProfileMatch = false; //匹配到Switch card的profile时值为true,其它情况值为false；
    /**
     * Copies of the match result and events kept until saveAccessCardUidProfile. The primary
     * fields can be reset when the swipe window ends, before the profile is saved.
     */
    private boolean mTmpSwitchCardProfileMatch = false;
    private ArrayList<Event> mSwitchCardListEvents = new ArrayList<>(); //保存一个compareTimes次数的event，每次记录后都会被清零；
    private ArrayList<Event> mTmpSwitchCardListEvents = new ArrayList<>();
    //保存静态数据profile，包括compareTimes次的event event共享一个hash value，暂存hash+event；
    private HashMap<String, String> mSwitchCardProfileMap = new HashMap<>();
    /**
     * Stored lxdebug profiles, read in lxdebugRtSwitchCard and passed back when saving.
     */
    private HashMap<String, String> mLxdebugSwitchCardProfileMap = new HashMap<>();
    private NfcFeature mNfcFeature;
    /**
     * Hex AIDs selected by the reader during the current swipe window. The same set object is
     * handed to OplusLocationManager, and it is cleared when the window expires.
     */
    private Set<String> mAidSet = ConcurrentHashMap.newKeySet();
    /**
     * Set when the user switched manually and then swiped within the window. The next
     * MSG_START_STR_EVENT then saves the reader profile immediately.
     */
    private boolean mIsUserSwitchCardForSaveProfile = false;
    /**
     * Per-window guards so that the pre-switch and realtime-switch outcomes are uploaded once.
     * Both are cleared when the window ends.
     */
    private boolean mIsPreSwitchCardUploaded = false;
    private boolean mIsRtSwitchCardUploaded = false;
    /**
     * Whether a realtime switch request was sent in this window, and on what basis: "match_aid",
     * "match_profile", "more_wifi_scan_aid", "no_rt_switch_card", or "unknown" when none.
     */
    private boolean mHasRealTimeSwitchCard = false;
    private String mBasis = "unknown";
    private boolean mStillInFieldOn = false;
    /**
     * Result of the lxdebug data-exchange check for the current swipe. It gates realtime switching
     * when lxdebug comparison is enabled.
     */
    private boolean mHaveDataExchange = false;
    private ArrayList<LxdebugEvent> mLxdebugEventsList = new ArrayList<>();
    private ArrayList<ReaderProfile> mLxdebugReaderProfileList = new ArrayList<>();
    /**
     * Wi-Fi fence AID and intended destination AID of the last profile-based attempt. They are
     * compared with the card actually chosen when the user overrides, then cleared.
     */
    private String mWifiScanAid = "";
    private String mRtDesAid = "";
    /**
     * Time of the first field on in the window and whether the AID-arrival timing has been
     * uploaded for it. Both are reset when the swipe window expires.
     */
    private long mFirstFieldOnTime = -1L;
    private boolean mAidUpload = false;

    /**
     * Backup timer for the manual-switch window. It is replaced on each window, so only the latest
     * task is live.
     */
    private Timer mCheckUserSwitchTimer = new Timer();
    /**
     * Number of delayed init retries so far. Once it reaches MAX_TRY_TIMES,
     * checkInitSmartSwitchCard stops rescheduling.
     */
    private int mCheckSmartSwitchInitCount = 0; //checkInitSmartSwitchCard失败的次数
    private static final int MAX_TRY_TIMES = 30;
    private boolean mHasInitSmartSwitchCard = false;
    /**
     * Wall-clock time when boot completion was first observed. It is used to report how long after
     * boot initialisation succeeded.
     */
    private long mBootCompleteTime = INVALID_TIME_VALUE; //开机完成时间
    /**
     * Timer task scheduled for the same delay as MSG_WAITING_USER_SWITCH_CARD_EVENT. If that
     * message is still queued when the timer fires, the task removes it and posts it with zero
     * delay, so the window still closes if the handler's own delay runs late.
     */
    class LocalTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.i(TAG,"enter run mCheckUserSwitchTimer");
            if (mHandler.hasMessages(MSG_WAITING_USER_SWITCH_CARD_EVENT)) {
                mHandler.removeMessages(MSG_WAITING_USER_SWITCH_CARD_EVENT);
                Log.i(TAG,"run mCheckUserSwitchTimer, send MSG_WAITING_USER_SWITCH_CARD_EVENT immediately");
                mHandler.sendEmptyMessageDelayed(MSG_WAITING_USER_SWITCH_CARD_EVENT, 0);
            }
        }
    }

    /**
     * Runs on the main thread. It changes SAK settings directly and only schedules the
     * manual-switch window through sendWaitingUserSwitchCardEvent.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                Log.e(TAG, "intent is null, return");
                return;
            }
            String action = intent.getAction();
            if (NfcService.DBG) {
                Log.d(TAG, "onReceive action = " + action);
            }
            // Manual switch reported by the wallet. Acted on only while smart switch card is
            // enabled and the broadcast carries user_switch=true.
            if ("com.nfc.action.UPDATE_SMART_CARD_MANAGER".equals(action)) {
                boolean isEnabled = RealTimeSwitchCardManager.getInstance().isSmartSwitchCardEnabled();
                if (isEnabled) {
                    boolean isUserSwitch = intent.getBooleanExtra("user_switch",false);
                    if (isUserSwitch) {
                        mIsUserSwitchCard = true;
                        mUserSwitchCardPreAid = AidSwitchManager.getInstance().getLastCardAid();
                        mUserSwitchCardDesAid = AidSwitchManager.getInstance().getCurrentAid();
                        // Opens a 10000 ms window. A swipe inside it counts as the user overriding
                        // the automatic choice, and its reader profile is learned.
                        sendWaitingUserSwitchCardEvent(10000);
                        NfcRecorderFactory nfcRecorderFactory = NfcRecorderFactory.getInstance();
                        Date date = new Date();
                        String dateString = new SimpleDateFormat("yyyy-MM-dd").format(date);
                        // Uploads at most USER_SWITCH_RECORDER_COUNT_THRESHOLD records per
                        // calendar day. On a new date it uploads, stores the date and passes true
                        // to the counter. On the same date it uploads only below the cap.
                        if (!nfcRecorderFactory.isSameDay(dateString)) {
                            uploadToUserSwitchRecorder();
                            nfcRecorderFactory.putUserSwitchUploadDate(dateString);
                            nfcRecorderFactory.addUserSwitchUploadCount(true);
                        } else if (nfcRecorderFactory.getUserSwitchUploadCount() < USER_SWITCH_RECORDER_COUNT_THRESHOLD) {
                            uploadToUserSwitchRecorder();
                            nfcRecorderFactory.addUserSwitchUploadCount(false);
                        } else {
                            if (NfcService.DBG) {
                                Log.d(TAG, "user switch: user switch upload count full, not upload");
                            }
                        }
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                String aid = AidSwitchManager.getInstance().getCurrentAid();
                if (!NfcUtils.isEnableSuperCard()) {
                    // In the DH case, 28 is written only when the stored "set_sak_value" differs,
                    // which avoids a redundant write.
                    if (NfcUtils.shouldSetSak28()) {
                        if (AidSwitchManager.getInstance().isUsingDH()) {
                            String sak = Settings.Global.getString(mContext.getContentResolver(), "set_sak_value");
                            if (!SAK_VALUE_28.equals(sak)) {
                                Log.i(TAG,"is Using DH when screen_off, set sak to 28");
                                NfcUtils.setDhSak(SAK_VALUE_28, "screen_off_usingDH");
                            }
                        } else {
                            String sak20 = Settings.Global.getString(mContext.getContentResolver(), "sak20");
                            boolean isEnableSak20 = "yes".equals(sak20);
                            // 20 is written only for the AID prefix this class treats as an access
                            // card, and only when sak20 is not already "yes".
                            if (!isEnableSak20 && aid != null && aid.startsWith("A0000003964D344D1061707056434D")) {
                                Log.i("RealTimeSwitchCardManager", "screen_off, set accesscard sak to 20");
                                NfcUtils.setSak(true, 0x20, "screen_off");
                            }
                        }
                    } else {
                        // When shouldSetSak28 is false, 08 is written unless the sak20 setting
                        // reads "no".
                        String sak20 = Settings.Global.getString(mContext.getContentResolver(), "sak20");
                        boolean isEnableSak20 = "no".equals(sak20);
                        if (!isEnableSak20) {
                            Log.i("RealTimeSwitchCardManager", "screen_off, not support smart card, set sak to 08");
                            NfcUtils.setSak(false, 0x08, "screen_off");
                        }
                    }
                } else {
                    // In super card mode, the 85 config is turned off only when the
                    // "set_85_config_mode" setting is 1. On chips from SN100 up, SAK 08 is also
                    // written.
                    if (Settings.Global.getInt(mContext.getContentResolver(), "set_85_config_mode", 0) == 1) {
                        NfcChipDeviceImpl.getInstance().doSetDH85Config(false);
                        if (NfcChipManager.isSN100ChipAbove()) {
                            NfcUtils.setSak(false, 0x08, "super_card_screen_off");
                        }
                    }
                }
            } else if ("com.nfc.action.ENTER_SWIPE_PAGE".equals(action)){
                boolean isEnableSuperCard = NfcUtils.isEnableSuperCard();
                String aid = AidSwitchManager.getInstance().getCurrentAid();
                int swipePage = intent.getIntExtra("swipePage",-1);
                if (isEnableSuperCard) {
                    if (swipePage == 0 && Settings.Global.getInt(mContext.getContentResolver(), "set_85_config_mode", 0) == 1) {
                        NfcChipDeviceImpl.getInstance().doSetDH85Config(false);
                        if (NfcChipManager.isSN100ChipAbove()) {
                            NfcUtils.setSak(false, 0x8, "super_card_exit_swipe_page");
                        }
                    }
                } else {
                    String cardType = Settings.Global.getString(mContext.getContentResolver(),KEY_CARD_TYPE);
                    // Outside super card mode, SAK is adjusted only when the current card carries
                    // the access-card AID prefix and the stored card type is exactly "accesscard".
                    if (swipePage != -1 && aid != null && aid.startsWith("A0000003964D344D1061707056434D")
                            && "accesscard".equals(cardType)) {
                        boolean isUsingDH = AidSwitchManager.getInstance().isUsingDH();
                        if (isUsingDH) {
                            handleUsingDhScene(swipePage, aid);
                        } else {
                            handleNotUsingDhScene(swipePage, aid);
                        }
                    }
                }
            }
        }
    };

    /**
     * The order of steps matters. Stack callbacks are registered before initHandlerMessage, so
     * each callback null-checks mHandler. initSmartSwitchCard runs last, because its retry path
     * posts to mHandler.
     */
    private NfcSwitchCardDispatcher() {
        mContext = OplusNfcInjector.getInstance().getContext();
        // Receivers are registered only on devices with smart switch card support. The two custom
        // actions require the sender to hold PERMISSION_SAFE, while screen off has no permission.
        if (NfcUtils.isSupportSmartSwitchCard()) {
            mContext.registerReceiver(mReceiver, new IntentFilter("com.nfc.action.UPDATE_SMART_CARD_MANAGER"),
                    PERMISSION_SAFE, null, Context.RECEIVER_EXPORTED);
            mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF),
                    Context.RECEIVER_EXPORTED);
            mContext.registerReceiver(mReceiver, new IntentFilter("com.nfc.action.ENTER_SWIPE_PAGE"),
                    PERMISSION_SAFE, null,Context.RECEIVER_EXPORTED);
        }
        mProfileSave = new StrProfileSave(mContext);
        mLxdebugProfileSave = new LxdebugProfileSave(mContext);
        mProfileCompare = ProfileCompare.getInstance();
        mThreadHandler = new RunnerHandler(OplusNfcInjector.getInstance().getThreadHandlerThread().getLooper());
        mNfcFeature = NfcFeatureManager.getInstance().getFeature(FEATURE_NAME);
        // Stack callbacks are registered only when the SMART_SWITCH_CARD feature exists and is
        // enabled. Without them no field or applet messages arrive and the swipe-window logic
        // stays idle.
        if (mNfcFeature != null && mNfcFeature.isEnable()) {
            NfcStackEventDispatcher.getInstance().registerNfcStackObserver(new NfcStackEventDispatcher.INfcStackCallback() {
                @Override
                public void onRfFieldDetected(boolean fieldOn) {
                    Log.i(TAG, "onRfFieldDetected callback");
                    // AidSwitchManager is told about field on right away, on the callback thread.
                    // The dispatcher's own handling is posted to mHandler.
                    if (fieldOn) {
                        if (NfcUtils.isSupportSmartSwitchCard()) {
                            AidSwitchManager.getInstance().onRemoteFieldActivated();
                        }
                        if (mHandler != null) {
                            mHandler.sendEmptyMessageDelayed(MSG_RF_FIELD_ACTIVATED, 0);
                        }
                    } else {
                        if (NfcUtils.isSupportSmartSwitchCard()) {
                            OplusLocationManager.getInstance().onRemoteFieldDeactivated();
                        }
                        if (mHandler != null) {
                            // Field off posts the grace-period message. A field on within
                            // FIELD_DEACTIVATED_1000MS_OVERTIME removes it, so a brief field drop
                            // keeps lxdebug state.
                            mHandler.sendEmptyMessageDelayed(MSG_RF_FIELD_DEACTIVATED_OVERTIME_EVENT,FIELD_DEACTIVATED_1000MS_OVERTIME);
                        }
                        mDeactivateTime = System.currentTimeMillis();
                    }
                }

                @Override
                public void onNotifyRFSelectApplet(byte[][] aid) {
                    Log.i(TAG, "onNotifyRFSelectApplet callback");
                    if (NfcUtils.isSupportSmartSwitchCard()) {
                        if (mHandler != null) {
                            // The whole AID array goes to the handler, which converts only its
                            // first element to hex.
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_RF_SELECT_APPLET_EVENT, aid));
                        }
                    }
                }

                @Override
                public void onNfcTransactionEvent(byte[] aid, byte[] data, String origin) {
                    Log.i(TAG, "onNfcTransactionEvent callback");
                    if (NfcUtils.isSupportSmartSwitchCard()) {
                        // Packs aid, data and origin into one three-element array so they travel
                        // as a single message object.
                        byte[][] aidDataObject = new byte[3][];
                        aidDataObject[0] = aid;
                        aidDataObject[1] = data;
                        aidDataObject[2] = origin.getBytes();
                        if (mHandler != null) {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_TRANSACTION_EVENT, aidDataObject));
                        }
                    }
                }

                @Override
                public void onLxDebugConfigData(int event, byte[] data) {
                    Log.i(TAG, "onLxDebugConfigData callback");
                    // lxdebug data is fed to the comparer only until MSG_START_STR_EVENT marks the
                    // collection time as reached for this swipe.
                    if (!mLxdebugCollectReachTime) {
                        if (mLxDebugProfileCompare != null && mLxDebugProfileCompare.isEnableLxDebugProfileCompare()) {
                            mLxDebugProfileCompare.setLxdebugEventsForSwitchCard(data,event);
                        }
                    }
                }
                @Override
                public void onBootFinished(int status) {
                    if (NfcService.DBG) {
                        Log.d(TAG, "onBootFinished callback, status == " + status);
                    }
                    // The SAK update runs on the shared thread. After boot it also requires NFC to
                    // be enabled; after enable, status 0 alone is enough. setSakWhenNfcEnabled
                    // returns early until initialisation has succeeded.
                    mThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (status == 0 && OplusNfcInjector.getInstance().isNfcEnabled()) {
                                setSakWhenNfcEnabled();
                            }
                        }
                    });
                }
                @Override
                public void onEnableFinished(int status) {
                    if (NfcService.DBG) {
                        Log.d(TAG, "onEnableFinished callback, status == " + status);
                    }
                    mThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (status == 0) {
                                setSakWhenNfcEnabled();
                            }
                        }
                    });
                }
            });
        }
        initHandlerMessage();
        if (NfcUtils.isSupportLxdebugPopCard()) {
            mLxDebugProfileCompare = LxDebugProfileCompare.getInstance();
        }
        initSmartSwitchCard();
    }

    /**
     * Creates the instance lazily on first call. Construction registers receivers and callbacks
     * and starts the handler thread and the init attempt.
     */
    public static NfcSwitchCardDispatcher getInstance() {
        if (sInstance == null) {
            sInstance = new NfcSwitchCardDispatcher();
        }
        return sInstance;
    }
    /**
     * 初始化智能换卡
     */
    private void initSmartSwitchCard() {
        Log.i(TAG, "initSmartSwitchCard() called");
        //尝试初始化
        checkInitSmartSwitchCardThreadPool();
    }

    /**
     * 使用线程池调用  checkInitSmartSwitchCard
     */
    private void checkInitSmartSwitchCardThreadPool() {
        if (NfcUtils.isSupportSmartSwitchCard()) {
            NfcThreadPoolManager.getInstance().execute("checkInitSmartSwitchCardThreadPool", new Runnable() {
                @Override
                public void run() {
                    checkInitSmartSwitchCard();
                }
            });
        }
    }

    /**
     * 检查是否可以初始化 SmartSwitchCard 实现; 在线程池中使用；
     * 因为多次调用可能会同时初始化，所以使用 synchronized 方法；
     */
    public synchronized void checkInitSmartSwitchCard() {

        if (!NfcUtils.isRegionCN()) {
            return;
        }
        //已成功初始化，直接返回
        if (mHasInitSmartSwitchCard) {
            return;
        }
        if (mCheckSmartSwitchInitCount >= MAX_TRY_TIMES) {
            Log.e(TAG, "checkInitSmartSwitchCard : reach MAX_INIT_CHECK_COUNT !!");
            return;
        }
        // 获取开机完成时间
        if (mBootCompleteTime == INVALID_TIME_VALUE &&
                ("1").equals(SystemProperties.get("sys.boot_completed", "0"))) {
            mBootCompleteTime = System.currentTimeMillis();
        }
        //未开机完成，发一个延时消息，不允许执行
        if (("0").equals(SystemProperties.get("sys.boot_completed", "0"))) {
            Log.e(TAG, "checkInitSmartSwitchCard : not boot complete, send msg delayed to check");
            // Removes any queued retry before posting, so at most one retry is pending.
            if (mHandler.hasMessages(MSG_INIT_SMART_SWITCH_CARD)) {
                mHandler.removeMessages(MSG_INIT_SMART_SWITCH_CARD);
            }
            mCheckSmartSwitchInitCount++;
            mHandler.sendEmptyMessageDelayed(MSG_INIT_SMART_SWITCH_CARD, OplusLocationManager.DELAY_TIME_INIT_SMART_SWITCH_CARD);
            AidSwitchManager.getInstance().collectLowPowerInitTime(false, 0);
        } else if (-1 != OcsGeoFenceHandler.isSupportLowPowerFence()
                && -1 != OcsWifiFenceHandler.isSupportLowPowerFence()
                && -1 != OcsCellFenceHandler.isSupportLowPowerFence()) {
            //初始化
            Log.i(TAG, "smart switch card 3.0 init");
            // Reports whole seconds from boot completion to init. For example, 45300 ms elapsed
            // gives 45.
            AidSwitchManager.getInstance().collectLowPowerInitTime(true,
                    (System.currentTimeMillis() - mBootCompleteTime) / MILLI_SECOND_TO_SECOND);
            if (mHandler.hasMessages(MSG_INIT_SMART_SWITCH_CARD)) {
                mHandler.removeMessages(MSG_INIT_SMART_SWITCH_CARD);
            }
            // The database is integrated before the managers initialise, and
            // mHasInitSmartSwitchCard is set only after all of them have run. Callers that check
            // the flag therefore see either nothing or a completed init.
            DatabaseImpl.getInstance().integrateDatabaseIfOTA();
            OplusLocationManager.getInstance().init();
            AidSwitchManager.getInstance().init();
            RealTimeSwitchCardManager.getInstance().init();
            mHasInitSmartSwitchCard = true;
        } else {
            Log.e(TAG, "checkInitSmartSwitchCard : not getFenceCapacity, send msg delayed to check");
            if (mHandler.hasMessages(MSG_INIT_SMART_SWITCH_CARD)) {
                mHandler.removeMessages(MSG_INIT_SMART_SWITCH_CARD);
            }
            mCheckSmartSwitchInitCount++;
            mHandler.sendEmptyMessageDelayed(MSG_INIT_SMART_SWITCH_CARD, OplusLocationManager.DELAY_TIME_INIT_SMART_SWITCH_CARD);
            AidSwitchManager.getInstance().collectLowPowerInitTime(false, 0);
        }
    }

    /**
     * Writes SAK 20 for an access-card default after NFC comes up. This happens only when smart
     * switch card is enabled, other cards besides the access card exist, the wallet consume page
     * is not in front, super card mode is off, and the sak20 setting is "yes".
     */
    private void setSakWhenNfcEnabled() {
        if (!mHasInitSmartSwitchCard || !NfcUtils.isSupportSetSak20Feature()) {
            return;
        }
        boolean isEnabled = RealTimeSwitchCardManager.getInstance().isSmartSwitchCardEnabled();
        if (isEnabled && !AidSwitchManager.getInstance().isOnlyHasAccesscard()) {
            //钱包消费页面在前台时不设置sak
            if (!NfcUtils.isForeground("com.nearme.wallet.nfc.ui.NfcConsumeActivity")) {
                String aid = AidSwitchManager.getInstance().getCurrentAid();
                if (!NfcUtils.isEnableSuperCard()) {
                    String sak20 = Settings.Global.getString(OplusNfcInjector.getInstance().getContext().getContentResolver(), "sak20");
                    boolean isEnableSak20 = "yes".equals(sak20);
                    if (isEnableSak20 && aid != null && aid.startsWith("A0000003964D344D1061707056434D")) {
                        Log.i("RealTimeSwitchCardManager", "nfc enable, default card is accesscard, set sak to 20");
                        NfcUtils.setSak(true, 0x20, "nfc_enable");
                    }
                }
            }
        }
    }

    /**
     * All cases run on one dedicated thread, in arrival order. The swipe-window fields they share
     * are therefore only touched here, apart from the noted exceptions.
     */
    private void initHandlerMessage() {
        final HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandler = new RunnerHandler(handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "handleMessage " + msg.what);
                switch (msg.what) {
                    // Records each AID the reader selects. It may start a pending realtime switch
                    // early, and it reports how long after the first field on a classified AID
                    // appeared.
                    case MSG_RF_SELECT_APPLET_EVENT: {
                        if (NfcService.DBG) {
                            Log.d(TAG, "MSG_RF_SELECT_APPLET_EVENT");
                        }
                        byte[][] tmpAid = (byte[][]) msg.obj;
                        // Hex-encodes the first AID as upper case with two digits per byte. For
                        // example, bytes A0 00 05 become "A00005".
                        StringBuilder data = new StringBuilder(tmpAid[0].length);
                        for (byte b : tmpAid[0]) {
                            data.append(String.format("%02X", b));
                        }
                        String hexAid = data.toString();
                        if (NfcUtils.isSupportSmartSwitchCard()) {
                            if (!mAidSet.contains(hexAid)) {
                                mAidSet.add(hexAid);
                            }
                            if (!mAidSetKeepUntilSave.contains(hexAid)) {
                                mAidSetKeepUntilSave.add(hexAid);
                            }
                            // Shares the live set with the location manager, so both see AIDs
                            // added later in the same window.
                            OplusLocationManager.getInstance().setAidSet(mAidSet);

                            for (String aid : mAidSet) {
                                Log.i("RealTimeSwitchCardManager", "aid == " + aid);
                            }
                            String cardType = Settings.Global.getString(mContext.getContentResolver(), KEY_CARD_TYPE);
                            // An NDEF select means the reader is a phone. The swipe is marked
                            // miss-pop, so no realtime switch follows, and the endpoint type is
                            // recorded.
                            if (NfcUtils.isSendNdefAid(mAidSet)) {
                                Log.i("RealTimeSwitchCardManager", "is ndef aid, the device is phone");
                                NfcStrModeRecorder.getInstance().upLoadEvent(true, NDEF_SMART_PHONE);
                                mIsMissPop = true;
                                mProfileCompare.setEndpointReaderType(NDEF_SMART_PHONE);
                            } else if (NfcUtils.isSupportSetSak20Feature() && (cardType != null && !cardType.contains(STR_BUS_CARD)
                                    && RealTimeSwitchCardManager.getInstance().isContainKnownAid(mAidSet)
                                    || RealTimeSwitchCardManager.getInstance().isContainCarCampusEidAid(mAidSet))) {
                                if (mHandler.hasMessages(MSG_SELECT_APPLET_EVENT)) {
                                    Log.i("RealTimeSwitchCardManager", "has known aid, start rt switch card now");
                                    mHandler.removeMessages(MSG_SELECT_APPLET_EVENT);
                                    realTimeSwitchCard();
                                }
                            } else if (cardType != null && cardType.contains(STR_BUS_CARD)
                                    && RealTimeSwitchCardManager.getInstance().isContainKnownAid(mAidSet)
                                    && mHandler.hasMessages(MSG_SELECT_APPLET_EVENT)) {
                                mHandler.removeMessages(MSG_SELECT_APPLET_EVENT);
                            }
                        }
                        // Classifies the window's AIDs in fixed priority: known (bus), then car,
                        // campus, eID. Only the first match is reported.
                        String aidType = "unknown";
                        RealTimeSwitchCardManager manager = RealTimeSwitchCardManager.getInstance();
                        if (manager.isContainKnownAid(mAidSet)) {
                            aidType = "busAid";
                        } else if (manager.isContainCarAid(mAidSet)) {
                            aidType = "carAid";
                        } else if (manager.isContainCampusAid(mAidSet)) {
                            aidType = "campusAid";
                        } else if (manager.isContainEidAid(mAidSet)) {
                            aidType = "eidAid";
                        }
                        // Uploaded once per window, and only after a field on set
                        // mFirstFieldOnTime. For example, a field on at t and a bus AID at t+350
                        // ms reports 350.
                        if (!aidType.equals("unknown") && !mAidUpload && mFirstFieldOnTime != -1L) {
                            long uploadTime = System.currentTimeMillis() - mFirstFieldOnTime;
                            NfcSwitchCardRecorder.getInstance().uploadAidUploadTimeEvent(aidType, uploadTime);
                            mAidUpload = true;
                        }

                    }
                    break;

                    // If NciParser already holds a transaction amount while the realtime switch is
                    // pending, the current card evidently paid. The switch is cancelled and
                    // recorded as a pre-switch success.
                    case MSG_TRANSACTION_EVENT: {
                        if (NfcService.DBG) {
                            Log.d(TAG, "MSG_TRANSACTION_EVENT");
                        }
                        byte[][] transactionData = (byte[][]) msg.obj;
                        if (mHandler.hasMessages(MSG_SELECT_APPLET_EVENT) && NciParser.getInstance().getTransAmount()!=-1) {
                            Log.i("RealTimeSwitchCardManager", "already has transaction amount event, remove select_applet_time msg");
                            mHandler.removeMessages(MSG_SELECT_APPLET_EVENT);
                            String aid = AidSwitchManager.getInstance().getCurrentAid();
                            NfcSwitchCardRecorder.getInstance().uploadPreSwitchCardEvent(aid, true);
                            mIsPreSwitchCardUploaded = true;
                            break;
                        }
                    }
                    break;

                    // Fires getWaitDefaultCardSwipeTime after the first field on of a burst. It
                    // decides whether this swipe is a miss-pop, restores SAK, snapshots profile
                    // match results and, without STR or lxdebug, runs the switch immediately.
                    case MSG_START_STR_EVENT: {
                        if (!mLxdebugCollectReachTime) {
                            if (mLxDebugProfileCompare != null && mLxDebugProfileCompare.isEnableLxDebugProfileCompare()) {
                                boolean haveDataExchange = mLxDebugProfileCompare.checkDataExchange();
                                Log.i("RealTimeSwitchCardManager", "haveDataExchange == " + haveDataExchange);
                                mHaveDataExchange = haveDataExchange;
                                if (NfcUtils.isSupportSmartSwitchCard() && haveDataExchange) {
                                    OplusLocationManager.getInstance().setHaveDataExchange(true);
                                }
                                // Evaluates lxdebug at most once per swipe. Without data exchange
                                // the swipe is a miss-pop; with exchange, a phone-profile match
                                // makes it one.
                                mLxdebugCollectReachTime = true;
                                if (haveDataExchange) {
                                    boolean phoneFlag = mLxDebugProfileCompare.phoneProfileCompare();
                                    Log.i("RealTimeSwitchCardManager", "Lxdebug phone profile compare:" + phoneFlag);
                                    mIsMissPop = phoneFlag;
                                } else {
                                    mIsMissPop = !haveDataExchange;
                                }
                            }
                        }

                        // Falls back to the RF state machine's profile match when the lxdebug
                        // checks did not already mark a miss-pop.
                        if (!mIsMissPop) {
                            mIsMissPop = NfcRfEventStateMachine.getInstance().getProfileMatchResult();
                        }

                        // A miss-pop swipe closes the manual-switch window early, so it is neither
                        // learned nor counted as an override.
                        if (mIsMissPop) {
                            if (mHandler.hasMessages(MSG_WAITING_USER_SWITCH_CARD_EVENT)) {
                                mHandler.removeMessages(MSG_WAITING_USER_SWITCH_CARD_EVENT);
                            }
                        }
                        Log.i("RealTimeSwitchCardManager","nfcWorkMode === "+VendorNfcAdapter.getVendorNfcAdapter().getNfcWorkMode());
                        // Restores the emulated access-card SAK partway through the swipe. This
                        // happens only for a non-miss-pop swipe with the sak20 feature, a work
                        // mode other than 1, no fixed AID, super card off, and a current access
                        // card of card type "accesscard".
                        if (NfcUtils.isSupportSetSak20Feature() && !mIsMissPop
                                && VendorNfcAdapter.getVendorNfcAdapter().getNfcWorkMode() != 1
                                && !RealTimeSwitchCardManager.getInstance().isContainFixedAid(mAidSet) && !NfcUtils.isEnableSuperCard()) {
                            String aid = AidSwitchManager.getInstance().getCurrentAid();
                            String cardType = Settings.Global.getString(mContext.getContentResolver(), KEY_CARD_TYPE);
                            if (aid != null && aid.startsWith("A0000003964D344D1061707056434D") && "accesscard".equals(cardType)) {
                                boolean isUsingDH = AidSwitchManager.getInstance().isUsingDH();
                                // When routed to the device host, the card's own SAK is restored
                                // once per window. Otherwise 08 is written unless sak20 is "no" or
                                // the RF state machine matched.
                                if (isUsingDH && !mIsRestoreDhSakAfter500ms) {
                                    Log.i(TAG, "is using DH on_after_500ms");
                                    restoreSakAfterSwipeUsingDH(aid);
                                    mIsRestoreDhSakAfter500ms = true;
                                } else {
                                    String sak20 = Settings.Global.getString(mContext.getContentResolver(), "sak20");
                                    boolean isEnableSak20 = "no".equals(sak20);
                                    if (!isEnableSak20 && aid.startsWith("A0000003964D344D1061707056434D") && !NfcRfEventStateMachine.getInstance().getProfileMatchResult()) {
                                        NfcUtils.setSak(true, 0x08, "on_after_500ms");
                                    }
                                }
                            }
                        }
                        mHasCarCampusAid = RealTimeSwitchCardManager.getInstance().isContainCarCampusEidAid(mAidSet);
                        // Keeps the lxdebug reader profiles of an unknown, non-phone reader, for
                        // matching and later saving.
                        if (!mIsMissPop && !RealTimeSwitchCardManager.getInstance().isContainKnownAid(mAidSet)
                                && mLxDebugProfileCompare != null && !mLxDebugProfileCompare.getReaderProfileLists().isEmpty()) {
                            mLxdebugReaderProfileList.clear();
                            mLxdebugReaderProfileList = mLxDebugProfileCompare.getReaderProfileLists();
                        }
                        // The user switched manually and swiped within the window. The profile is
                        // saved now, and the window is closed so the waiting handler does not save
                        // again.
                        if (mIsUserSwitchCardForSaveProfile && mHandler.hasMessages(MSG_WAITING_USER_SWITCH_CARD_EVENT)) {
                            saveAccessCardUidProfile();
                            if (mHandler.hasMessages(MSG_WAITING_USER_SWITCH_CARD_EVENT)) {
                                mHandler.removeMessages(MSG_WAITING_USER_SWITCH_CARD_EVENT);
                            }
                        }
                        mIsUserSwitchCardForSaveProfile = false;

                        // Profile matching runs only for unknown readers. lxdebug devices match
                        // here directly. STR devices take the STR window's result once and copy it
                        // into the tmp fields, which survive until the profile is saved.
                        if (!mIsMissPop && !RealTimeSwitchCardManager.getInstance().isContainKnownAid(mAidSet)) {
                            if (NfcUtils.isSupportLxdebugSwitchCard()) {
                                lxdebugRtSwitchCard();
                            } else if (!mSwitchCardProfileMatch) {
                                // The STR window's match and the events it collected so far
                                StrProfileMatch profileMatch = StrProfileMatch.getInstance();
                                mSwitchCardProfileMatch = profileMatch.isMatchSwitchCardProfile();
                                mTmpSwitchCardProfileMatch = mSwitchCardProfileMatch;
                                mTmpSwitchCardListEvents.addAll(profileMatch.getSwitchCardListEvents());
                                profileMatch.resetSwitchCardListEvents();
                            }
                        }

                        if (mLxDebugProfileCompare != null && mHaveDataExchange) {
                            mLxDebugProfileCompare.cleanLxdebugEventForSwitchCard();
                        }

                        // Without STR or lxdebug, nothing else will trigger the switch, so it
                        // fires now. STR opens on its own thread at this same delay, so the
                        // feature, not whether STR is on yet, decides.
                        if (!NfcUtils.isSupportStrFeature() && !NfcUtils.isSupportLxdebugSwitchCard()
                                && mHandler.hasMessages(MSG_SELECT_APPLET_EVENT)) {
                            Log.i(TAG, "no str, start rt switch card now....");
                            mHandler.removeMessages(MSG_SELECT_APPLET_EVENT);
                            mHandler.sendEmptyMessageDelayed(MSG_SELECT_APPLET_EVENT, 0);
                        }
                    }
                    break;

                    // Delayed realtime switch. It is skipped for miss-pop swipes, and when lxdebug
                    // comparison is enabled it also requires data exchange.
                    case MSG_SELECT_APPLET_EVENT: {
                        if (NfcService.DBG) {
                            Log.d("RealTimeSwitchCardManager", "enter MSG_SELECT_APPLET_EVENT,no transaction event, continue, mIsMissPop == " + mIsMissPop);
                        }
                        if (!mIsMissPop) {
                            if (mLxDebugProfileCompare != null && mLxDebugProfileCompare.isEnableLxDebugProfileCompare()) {
                                if (mHaveDataExchange) {
                                    realTimeSwitchCard();
                                }
                            } else {
                                realTimeSwitchCard();
                            }
                        }
                    }
                    break;

                    // Closes the manual-switch window. It saves the reader profile when the user
                    // did not switch manually, uploads pre-switch and realtime success unless a
                    // failure was already recorded, then resets the per-window outcome fields.
                    case MSG_WAITING_USER_SWITCH_CARD_EVENT: {
                        Log.i("RealTimeSwitchCardManager", "enter MSG_WAITING_USER_SWITCH_CARD_EVENT,"
                                +"mIsUserSwitchCard == "+mIsUserSwitchCard +",mIsMissPop == "+mIsMissPop
                                +",mStillInFieldOn == "+mStillInFieldOn);
                        if (mStillInFieldOn) {
                            uploadSwitchCardEventAfterUserSwitch();
                            mStillInFieldOn = false;
                        }
                        if (!mIsUserSwitchCard) {
                            saveAccessCardUidProfile();
                        }
                        boolean isSupportEnable = RealTimeSwitchCardManager.getInstance().isSmartSwitchCardEnabled();
                        if (isSupportEnable) {
                            if (!mIsUserSwitchCard) {
                                if (!mIsPreSwitchCardUploaded) {
                                    Log.i("RealTimeSwitchCardManager", "pre switch card success");
                                    NfcSwitchCardRecorder.getInstance().uploadPreSwitchCardEvent(AidSwitchManager.getInstance().getCurrentAid(), true);
                                }
                            }
                            // A realtime switch counts as successful only when it actually
                            // requested a card, that is, the basis is not one of the two failure
                            // bases, and no failure was uploaded in this window.
                            if (mHasRealTimeSwitchCard && !mBasis.equals("no_rt_switch_card") && !mBasis.equals("more_wifi_scan_aid") && !mIsRtSwitchCardUploaded) {
                                Log.i("RealTimeSwitchCardManager", "realtime switch card success");
                                NfcSwitchCardRecorder.getInstance().uploadRealTimeSwitchCardEvent(true, true, "success");
                            }
                        }
                        mIsUserSwitchCard = false;
                        mHasRealTimeSwitchCard = false;
                        mIsRtSwitchCardUploaded = false;
                        mIsPreSwitchCardUploaded = false;
                        mBasis = "unknown";
                        mMatchedUid = "";
                        mIsMissPop = false;
                    }
                    break;

                    // Entry point of each swipe. It schedules profile evaluation, uploads
                    // user-switch timing, starts a fresh session if earlier windows have expired,
                    // may restore super-card access SAK, schedules the realtime switch and the
                    // manual-switch window, and re-arms the swipe-window timer.
                    case MSG_RF_FIELD_ACTIVATED: {
                        // One evaluation per burst. Repeated field-on events while it is pending
                        // do not push it back.
                        if (!mHandler.hasMessages(MSG_START_STR_EVENT)) {
                            mHandler.sendEmptyMessageDelayed(MSG_START_STR_EVENT, RealTimeSwitchCardManager.getInstance().getWaitDefaultCardSwipeTime());
                        }
                        if (mFirstFieldOnTime == -1L && !mAidUpload) {
                            mFirstFieldOnTime = System.currentTimeMillis();
                        }
                        // The field returned within the grace period, so the pending reset is
                        // cancelled. overTimeMessageHanding then resets directly when the gap was
                        // longer.
                        if (mHandler.hasMessages(MSG_RF_FIELD_DEACTIVATED_OVERTIME_EVENT)) {
                            if (NfcService.DBG) {
                                Log.d(TAG, "has MSG_RF_FIELD_DEACTIVATED_OVERTIME, remove it");
                            }
                            mHandler.removeMessages(MSG_RF_FIELD_DEACTIVATED_OVERTIME_EVENT);
                        }
                        overTimeMessageHanding();
                        NfcRecorderFactory nfcRecorderFactory = NfcRecorderFactory.getInstance();
                        Date date = new Date();
                        String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
                        // The same daily cap as in the receiver. The upload happens only when a
                        // manual switch time is pending.
                        if (nfcRecorderFactory.isSameDay(currentDate)) {
                            if (nfcRecorderFactory.getUserSwitchUploadCount() < USER_SWITCH_RECORDER_COUNT_THRESHOLD) {
                                if (mUserSwitchTime != -1) {
                                    uploadUserSwitchToFieldOnRecorder();
                                    nfcRecorderFactory.addUserSwitchUploadCount(false);
                                }
                            } else {
                                if (NfcService.DBG) {
                                    Log.d(TAG, "field on: user switch upload count full, not upload");
                                }
                            }
                        } else {
                            if (mUserSwitchTime != -1) {
                                uploadUserSwitchToFieldOnRecorder();
                                nfcRecorderFactory.putUserSwitchUploadDate(currentDate);
                                nfcRecorderFactory.addUserSwitchUploadCount(true);
                            }
                        }

                        // If the manual-switch window began more than getWaitUserSwitchCardTime
                        // ago, this field on starts a new session, and all per-window outcome and
                        // learning state from the old one is dropped.
                        if (mSendWaitingTimeLastTime + RealTimeSwitchCardManager.getWaitUserSwitchCardTime() < System.currentTimeMillis()) {
                            if (mHandler.hasMessages(MSG_WAITING_USER_SWITCH_CARD_EVENT)) {
                                Log.i(TAG, "still has MSG_WAITING_USER_SWITCH_CARD_EVENT, remove it when Field_On after 10s.");
                                mHandler.removeMessages(MSG_WAITING_USER_SWITCH_CARD_EVENT);
                            }

                            mIsUserSwitchCard = false;
                            if (mIsMissPop) {
                                Log.i(TAG, "still miss pop, clear it");
                                mIsMissPop = false;
                            }

                            mMatchedUid = "";
                            mLxdebugEventsList.clear();
                            mLxdebugReaderProfileList.clear();
                            mHasRealTimeSwitchCard = false;
                            mIsRtSwitchCardUploaded = false;
                            mIsPreSwitchCardUploaded = false;
                            mBasis = "unknown";
                            mAidSetKeepUntilSave.clear();
                            mTransactionAmount = -1;
                        }

                        // The swipe window has expired. If its timer was still queued, the
                        // window's AIDs and match state are cleared here instead of in
                        // MSG_WAIT_RT_SWITCH_TIME. The DH restore guard is reset either way.
                        if (mSendRtSwitchWaitingLastTime + RealTimeSwitchCardManager.getDefaultRtSwitchWaitTime() < System.currentTimeMillis()) {
                            if (mHandler.hasMessages(MSG_WAIT_RT_SWITCH_TIME)) {
                                Log.i(TAG, "still has MSG_WAIT_RT_SWITCH_TIME, remove it when Field_On after 5s");
                                mHandler.removeMessages(MSG_WAIT_RT_SWITCH_TIME);
                                if (NfcUtils.isSupportSmartSwitchCard()) {
                                    mSwitchCardListEvents.clear();
                                    mSwitchCardProfileMatch = false;
                                    mAidSet.clear();
                                }
                                mFirstFieldOnTime = -1L;
                                mAidUpload = false;
                            }
                            mIsRestoreDhSakAfter500ms = false;
                        }

                        // With super card, an access-card profile match re-applies the access
                        // card's ATQA/SAK/UID. This requires a matched UID that is not a car,
                        // campus or eID key, and the 85 config mode must be off.
                        boolean isEnableAccessCard = mSwitchCardProfileMatch && mMatchedUid != null && !mMatchedUid.isEmpty()
                                && !RealTimeSwitchCardManager.CAR_KEY_CAMPUS_EID_AIDS.contains(mMatchedUid);
                        String currentAid = AidSwitchManager.getInstance().getCurrentAid();
                        boolean aidEnableSetSak20 = (currentAid != null && currentAid.contains("A0000003964D344D1061707056434D"));
                        if (isEnableAccessCard && isSuperCardSwipeAccess() && aidEnableSetSak20) {
                            boolean isEnableConfig85 = Settings.Global.getInt(mContext.getContentResolver(), "set_85_config_mode", 0) == 1;
                            if (!isEnableConfig85) {
                                Log.i("RealTimeSwitchCardManager","field_activated and supercard swipe accesscard pos, restoreAccessCardSakSwipeSuperCard");
                                restoreAccessCardSakSwipeSuperCard(currentAid);
                            }
                        }
                        if (NfcUtils.isSupportSmartSwitchCard()) {
                            if (RealTimeSwitchCardManager.getInstance().isSmartSwitchCardEnabled()) {
                                // A swipe after a manual switch means the user overrode the
                                // automatic choice. The failure is uploaded, the profile is
                                // flagged for saving, and any pending realtime switch is dropped.
                                if (mIsUserSwitchCard && mHandler.hasMessages(MSG_WAITING_USER_SWITCH_CARD_EVENT)) {
                                    mIsUserSwitchCardForSaveProfile = true;
                                    mStillInFieldOn = false;
                                    uploadSwitchCardEventAfterUserSwitch();
                                    if (mHandler.hasMessages(MSG_SELECT_APPLET_EVENT)) {
                                        mHandler.removeMessages(MSG_SELECT_APPLET_EVENT);
                                    }
                                }
                                // Schedules the realtime switch at most once per 5000 ms, not
                                // while the wallet consume page is shown, and not when the RF
                                // state machine already reports a match. The delay is the swipe
                                // wait plus STR polling plus 500 ms, for example 500+1000+500 =
                                // 2000 ms.
                                if (!mHandler.hasMessages(MSG_SELECT_APPLET_EVENT)) {
                                    if (System.currentTimeMillis() - mLastSendSwitchCardMessageTime > 5000) {
                                        if (!NfcUtils.isForeground("com.nearme.wallet.nfc.ui.NfcConsumeActivity")) {
                                            boolean isMisspop = NfcRfEventStateMachine.getInstance().getProfileMatchResult();
                                            if (!isMisspop) {
                                                Log.i("RealTimeSwitchCardManager","smart switch card enable, start realtime switch card....");
                                                mHandler.sendEmptyMessageDelayed(MSG_SELECT_APPLET_EVENT, RealTimeSwitchCardManager.getInstance().
                                                        getWaitDefaultCardSwipeTime() + StrProfileParser.getDefaultStrPollingTime() + ADD_WAIT_SMARTCARD_START_TIME);
                                                mLastSendSwitchCardMessageTime = System.currentTimeMillis();
                                            }
                                        } else {
                                            if (NfcService.DBG) {
                                                Log.d("RealTimeSwitchCardManager", "wallet consume activity is foreground, no rt switch card");
                                            }
                                        }
                                    }
                                }
                            }
                            // Every swipe opens a manual-switch window if none is open. Its end is
                            // where outcomes are uploaded and profiles learned.
                            if (!mHandler.hasMessages(MSG_WAITING_USER_SWITCH_CARD_EVENT)) {
                                sendWaitingUserSwitchCardEvent(RealTimeSwitchCardManager.getWaitUserSwitchCardTime());
                            }
                        }

                        // Each field on pushes the swipe-window end back by
                        // getDefaultRtSwitchWaitTime, so the window ends that long after the last
                        // field on.
                        if (mHandler.hasMessages(MSG_WAIT_RT_SWITCH_TIME)) {
                            mHandler.removeMessages(MSG_WAIT_RT_SWITCH_TIME);
                            mHandler.sendEmptyMessageDelayed(MSG_WAIT_RT_SWITCH_TIME, RealTimeSwitchCardManager.getDefaultRtSwitchWaitTime());
                            mSendRtSwitchWaitingLastTime = System.currentTimeMillis();
                        } else {
                            mHandler.sendEmptyMessageDelayed(MSG_WAIT_RT_SWITCH_TIME, RealTimeSwitchCardManager.getDefaultRtSwitchWaitTime());
                            mSendRtSwitchWaitingLastTime = System.currentTimeMillis();
                        }
                    }
                    break;

                    // Fires DEL_INCORRECT_PROFILE_TIME after an override on a non-access card. The
                    // matched profile is marked incorrect only if the reader has by then selected
                    // a fixed AID.
                    case MSG_DEL_INCORRECT_PROFILE: {
                        if (!mAidSet.isEmpty() && RealTimeSwitchCardManager.getInstance().isContainFixedAid(mAidSet)) {
                            if (NfcUtils.isSupportLxdebugSwitchCard()) {
                                mLxdebugProfileSave.updateInCorrectMatchUidProfile(mMatchedUid);
                            } else {
                                mProfileSave.updateInCorrectMatchUidProfile(mMatchedUid);
                            }
                            if (NfcService.DBG) {
                                Log.d(TAG, "not accesscard, del incorrect  uid_profile");
                            }
                        }
                    }
                    break;

                    // End of the swipe window. The AIDs, events and match flag are cleared, so the
                    // next swipe is evaluated from scratch.
                    case MSG_WAIT_RT_SWITCH_TIME: {
                        if (NfcService.DBG) {
                            Log.d(TAG, "enter MSG_WAIT_RT_SWITCH_TIME");
                        }
                        if (NfcUtils.isSupportSmartSwitchCard()) {
                            mSwitchCardListEvents.clear();
                            mSwitchCardProfileMatch = false;
                            mAidSet.clear();
                            mFirstFieldOnTime = -1L;
                            mAidUpload = false;
                            mIsRestoreDhSakAfter500ms = false;
                        }
                    }
                    break;
                    // 判断是否超时侦重置标志位，只用于deact时
                    case MSG_RF_FIELD_DEACTIVATED_OVERTIME_EVENT: {
                        mLxdebugCollectReachTime = false;
                        mHaveDataExchange = false;
                        Log.i(TAG,"MSG_RF_FIELD_DEACTIVATED_OVERTIME");
                    }
                    break;

                    // Retries initialisation on the thread pool instead of the handler thread,
                    // since the check is synchronized and queries system state.
                    case MSG_INIT_SMART_SWITCH_CARD:
                        NfcSwitchCardDispatcher.this.checkInitSmartSwitchCardThreadPool();
                        break;
                }
            }
        };
    }

    /**
     * Reports the interval before this manual switch, from the field on after the previous switch,
     * from the previous switch itself, or 0 when neither is known. For example, 12400 ms gives 12
     * s. It then stamps mUserSwitchTime for the next field on.
     */
    private void uploadToUserSwitchRecorder() {
        synchronized (mUserSwitchLock) {
            long interval;
            if (mStartSwipeOnTime != -1L) {
                interval = (System.currentTimeMillis() - mStartSwipeOnTime) / MILLSECOND_TO_SECOND;
                if (NfcService.DBG) {
                    Log.d(TAG, "from field on to userSwitch Interval == " + interval);
                }
                NfcSwitchCardRecorder.getInstance().uploadUserSwitchCardEvent(mUserSwitchCardPreAid, mUserSwitchCardDesAid,
                        interval, "field_on_to_user_switch");
                mStartSwipeOnTime = -1L;
            } else if (mUserSwitchTime != -1L) {
                interval = (System.currentTimeMillis() - mUserSwitchTime) / MILLSECOND_TO_SECOND;
                if (NfcService.DBG) {
                    Log.d(TAG, "from userSwitch to userSwitch Interval == " + interval);
                }
                NfcSwitchCardRecorder.getInstance().uploadUserSwitchCardEvent(mUserSwitchCardPreAid, mUserSwitchCardDesAid,
                        interval, "user_switch_to_user_switch");
            } else {

                if (NfcService.DBG) {
                    Log.d(TAG, "from powerOn to userSwitch Interval == 0");
                }
                NfcSwitchCardRecorder.getInstance().uploadUserSwitchCardEvent(mUserSwitchCardPreAid, mUserSwitchCardDesAid,
                        0, "user_power_on_user_switch");
            }
            mUserSwitchTime = System.currentTimeMillis();
        }
    }

    /**
     * Opens the manual-switch window if needed, then switches. With a fixed AID, it switches
     * directly by the reader's AIDs; otherwise it falls back to profile matching.
     */
    private void realTimeSwitchCard() {
        Log.i("RealTimeSwitchCardManager", "enter realTimeSwitchCard().");
        if (!mHandler.hasMessages(MSG_WAITING_USER_SWITCH_CARD_EVENT)) {
            mHandler.sendEmptyMessageDelayed(MSG_WAITING_USER_SWITCH_CARD_EVENT, RealTimeSwitchCardManager.getWaitUserSwitchCardTime());
        }
        mIsMissPop = false;
        if (!mAidSet.isEmpty() && RealTimeSwitchCardManager.getInstance().isContainFixedAid(mAidSet)) {
            Log.i("RealTimeSwitchCardManager", "direct aid..");
            // A non-null result means a switch was requested. Success is then uploaded at once and
            // the upload flags are set, so the window-end handler does not upload again.
            String destAid = RealTimeSwitchCardManager.getInstance().realTimeSwitchCardBaseUploadedAid(mAidSet, true);
            if (destAid != null) {
                NfcSwitchCardRecorder.getInstance().uploadRealTimeSwitchCardEvent(true, true, "aid_upload");
                NfcSwitchCardRecorder.getInstance().uploadPreSwitchCardEvent(destAid, false);
                mHasRealTimeSwitchCard = true;
                mIsPreSwitchCardUploaded = true;
                mBasis = "match_aid";
            }
        } else {
            Log.i("RealTimeSwitchCardManager", "no buscard or car_campus_eid aid, go profile match");
            basicAidProfileSwitchCard();
        }
    }

    /**
     * Learns or discards the access-card reader profile for this swipe, using the tmp copies of
     * events and match state. It then clears all learning state and the AIDs kept until save.
     */
    private void saveAccessCardUidProfile() {
        String currentAid = AidSwitchManager.getInstance().getCurrentAid();
        if (currentAid == null) {
            Log.e("RealTimeSwitchCardManager", "currentAid is null");
            return;
        }
        Log.i("RealTimeSwitchCardManager", "enter saveAccessCardUidProfile,currentAid = " + currentAid + ", mTmpSwitchCardProfileMatch == "
                + mTmpSwitchCardProfileMatch + ", mTmpSwitchCardListEvents.isEmpty() == " + mTmpSwitchCardListEvents.isEmpty());
        boolean isEnableCarCampusPop = false;
        // For a super card, the car, campus or eID part is found inside the current AID. Otherwise
        // the whole AID must be one of those keys.
        if (AidSwitchManager.isSuperCard(currentAid)) {
            if (RealTimeSwitchCardManager.getSwipeCarCampusEidAid(currentAid) != null) {
                isEnableCarCampusPop = mHasCarCampusAid;
            }
        } else {
            if (RealTimeSwitchCardManager.CAR_KEY_CAMPUS_EID_AIDS.contains(currentAid)) {
                isEnableCarCampusPop = mHasCarCampusAid;
            }
        }

        boolean isAccessCard = currentAid.contains("A0000003964D344D1061707056434D");
        boolean isContainFixedAid = RealTimeSwitchCardManager.getInstance().isContainFixedAid(mAidSetKeepUntilSave);
        //a recorded transaction amount means a consumption happened
        boolean isNewConsumeProfileMatchResult = false;
        if (mTransactionAmount != -1) {
            isNewConsumeProfileMatchResult = true;
        }
        boolean isMatch = NfcRfEventStateMachine.getInstance().getProfileMatchResult();
        // Learning happens only when nothing else explains the swipe: an access card with no fixed
        // AID, no transaction and no state-machine match, or a car, campus or eID swipe. It also
        // requires that no stored profile matched.
        if ((isAccessCard && !isContainFixedAid && !isNewConsumeProfileMatchResult && !isMatch) || isEnableCarCampusPop) {
            if (!mTmpSwitchCardProfileMatch) {
                if (NfcService.DBG) {
                    Log.d("RealTimeSwitchCardManager", "not match and no aid and not misspop, save profile");
                }
                Gson gson = new Gson();
                // For example, a capture of 2 events is discarded, while 3 or more are serialised
                // to JSON and added to the stored UID profiles.
                if (mTmpSwitchCardListEvents.size() >= EVENT_COUNT) {
                    mSwitchCardProfileMap = mProfileSave.readProfile(StrProfileSave.PREF_UID_PROFILE_CONFIG);
                    mProfileSave.saveUidProfile5Times(mSwitchCardProfileMap, gson.toJson(mTmpSwitchCardListEvents));
                    Log.i("RealTimeSwitchCardManager","str profile save");
                } else {
                    Log.i("RealTimeSwitchCardManager","size < 3, str profile not save");
                }

                if (NfcUtils.isSupportLxdebugSwitchCard()) {
                    gson = new Gson();
                    ArrayList<LxdebugEvent> tmp = new ArrayList<>();
                    // Flattens the events of every captured reader profile into one list before
                    // the size check.
                    for (int i = 0; i < mLxdebugReaderProfileList.size(); i++) {
                        tmp.addAll(mLxdebugReaderProfileList.get(i).getLxdebugEventList());
                    }
                    if (tmp.size() >= EVENT_COUNT) {
                        mLxdebugProfileSave.saveUidProfile5Times(mLxdebugSwitchCardProfileMap, gson.toJson(tmp));
                        Log.i("RealTimeSwitchCardManager","lxdebug profile save.");
                    } else {
                        Log.i("RealTimeSwitchCardManager","size < 3, lxdebug profile not save.");
                    }
                }
            }
        }

        // An access-card match on a reader that selected a fixed AID, took a payment or was
        // state-machine matched was wrong, so that profile is deleted. Car, campus and eID keys
        // are exempt.
        if (isAccessCard && (isContainFixedAid || isNewConsumeProfileMatchResult || isMatch) && mMatchedUid != null && !mMatchedUid.isEmpty()) {
            if (!RealTimeSwitchCardManager.CAR_KEY_CAMPUS_EID_AIDS.contains(mMatchedUid)) {
                if (NfcUtils.isSupportLxdebugSwitchCard()) {
                    mLxdebugProfileSave.deleteInCorrectMatchUidProfile(mMatchedUid);
                } else {
                    mProfileSave.deleteInCorrectMatchUidProfile(mMatchedUid);
                }
            }
        }
        mLxdebugEventsList.clear();
        mLxdebugReaderProfileList.clear();
        mTmpSwitchCardListEvents.clear();
        mTmpSwitchCardProfileMatch = false;
        mSwitchCardProfileMatch = false;
        mHasCarCampusAid = false;
        mAidSetKeepUntilSave.clear();
        mTransactionAmount = -1;
    }

    /**
     * Turns a profile match into a destination AID, applies the Wi-Fi fence and duplicate-UID
     * rules, and asks the wallet to switch. Without a match it records a "no_rt_switch_card"
     * attempt.
     */
    private void basicAidProfileSwitchCard() {
        Log.i("RealTimeSwitchCardManager", "mSwitchCardProfileMatch == " + mSwitchCardProfileMatch + ",mTmpSwitchCardProfileMatch == " + mTmpSwitchCardProfileMatch);
        if (mSwitchCardProfileMatch) {
            if (NfcUtils.isSupportLxdebugSwitchCard()) {
                mMatchedUid = mLxDebugProfileCompare.getMatchedUid();
            } else {
                mMatchedUid = mProfileCompare.getMatchedUid();
            }
            Log.i("RealTimeSwitchCardManager", "matched uid_profile, matched_uid == " + mMatchedUid);
            String matchedUid = "";
            String destAid = "";
            if (mMatchedUid != null) {
                // The matched key's part before the first "_" is the card UID. For example,
                // "04AB_2" yields "04AB".
                matchedUid = mMatchedUid.split("_")[0];
            }
            Set<String> wifiScanAids = RealTimeSwitchCardManager.getInstance().getWifiFenceAids();
            // The Wi-Fi fence AID is remembered only when exactly one is in range. It is later
            // compared with the card the user picks.
            if (wifiScanAids != null && wifiScanAids.size() == 1) {
                mWifiScanAid = new ArrayList<>(wifiScanAids).get(0);
            }
            String currentAid = AidSwitchManager.getInstance().getCurrentAid();
            // For car, campus and eID keys, the stored UID is the AID itself.
            if (RealTimeSwitchCardManager.CAR_KEY_CAMPUS_EID_AIDS.contains(matchedUid)) {
                destAid = matchedUid;
            } else {
                List<AidSwitchManager.NfcCard> cards = AidSwitchManager.getInstance().getNfcCardsByUid(matchedUid);
                // When several cards share the UID and the current AID (whose parts are
                // "_"-joined) already holds one of them, no switch is needed. Otherwise the card
                // with the most swipe days for that UID wins.
                if (cards != null && cards.size() > 1) {
                    Log.i("RealTimeSwitchCardManager", "Found duplicate UID: " + matchedUid);
                    for (AidSwitchManager.NfcCard card : cards) {
                        String cardAid = card.getAid();
                        if (cardAid != null && currentAid != null && List.of(currentAid.split("_")).contains(cardAid)) {
                            Log.i("RealTimeSwitchCardManager", "Current AID already contains card AID: " + cardAid + ",return");
                            return;
                        }
                    }
                    OplusFingerprint tmpFingerprint = OplusLocationManager.getInstance().getMaxSwipeDayFpByUid(matchedUid);
                    if (tmpFingerprint != null) {
                        destAid = tmpFingerprint.getAid();
                    }
                }else {
                    if (AidSwitchManager.getInstance().getNfcCardByUid(matchedUid) != null) {
                        destAid = AidSwitchManager.getInstance().getNfcCardByUid(matchedUid).getAid();
                    }
                }
            }
            mRtDesAid = destAid;
            Log.i("RealTimeSwitchCardManager", "matched uid == " + matchedUid + ", desAid == " + destAid + ", currentAid == " + currentAid);
            boolean matchWifiFenceAid = false;
            // With no Wi-Fi fence AIDs, the fence check passes. With some, the destination must be
            // among them, and car keys skip the check.
            if (wifiScanAids != null && !wifiScanAids.isEmpty()) {
                if (destAid != null && wifiScanAids.contains(destAid)) {
                    matchWifiFenceAid = true;
                }
            } else {
                matchWifiFenceAid = true;
            }

            boolean matchCarKey = false;
            if (destAid != null && RealTimeSwitchCardManager.CAR_KEY_AIDS.contains(destAid)) {
                matchCarKey = true;
            }
            // A destination outside the Wi-Fi fence is not switched to. The attempt is still
            // recorded as "more_wifi_scan_aid", which counts as a failure basis.
            if (!matchWifiFenceAid && !matchCarKey) {
                if (NfcService.DBG) {
                    Log.d("RealTimeSwitchCardManager", "wifi scan is not empty and not contain desAid.");
                }
                RealTimeSwitchCardManager.getInstance().notifyWalletSwitchCard("more_wifi_scan_aid", "more_wifi_scan_aid");
                mHasRealTimeSwitchCard = true;
                mBasis = "more_wifi_scan_aid";
                return;
            }
            if (destAid != null && !destAid.isEmpty() && currentAid != null) {
                // Switches only when the destination is not already part of the current AID.
                // Success is uploaded only if the wallet returned an AID.
                if (!List.of(currentAid.split("_")).contains(destAid)) {
                    Log.i("RealTimeSwitchCardManager", "dest aid is not current aid, switch as matched aid");
                    String tmpAid = RealTimeSwitchCardManager.getInstance().notifyWalletSwitchCard(destAid, "match_profile");
                    if (tmpAid != null) {
                        NfcSwitchCardRecorder.getInstance().uploadRealTimeSwitchCardEvent(true, true, "match_profile_upload");
                        NfcSwitchCardRecorder.getInstance().uploadPreSwitchCardEvent(tmpAid, false);
                        mHasRealTimeSwitchCard = true;
                        mIsPreSwitchCardUploaded = true;
                        mBasis = "match_profile";
                    }
                } else if (isSuperCardSwipeAccess()
                        && Settings.Global.getInt(mContext.getContentResolver(), "set_85_config_mode", 0) != 1
                        && currentAid.contains("A0000003964D344D1061707056434D")
                        && destAid.contains("A0000003964D344D1061707056434D")) {
                    Log.i("RealTimeSwitchCardManager", "lxdebug match accesscard and current aid contains destAid, restoreAccessCardSakSwipeSuperCard");
                    restoreAccessCardSakSwipeSuperCard(currentAid);
                }
            }
        } else {
            Log.i("RealTimeSwitchCardManager", "no_rt_aid...");
            RealTimeSwitchCardManager.getInstance().notifyWalletSwitchCard("no_rt_aid", "no_rt_switch_card");
            mHasRealTimeSwitchCard = true;
            mBasis = "no_rt_switch_card";
        }
    }

    /**
     * Restarts the manual-switch window. It replaces any queued end message, stamps the start
     * time, and replaces the backup timer, since a cancelled Timer cannot be rescheduled.
     */
    private void sendWaitingUserSwitchCardEvent(int time) {
        if (mHandler.hasMessages(MSG_WAITING_USER_SWITCH_CARD_EVENT)) {
            mHandler.removeMessages(MSG_WAITING_USER_SWITCH_CARD_EVENT);
        }

        mHandler.sendEmptyMessageDelayed(MSG_WAITING_USER_SWITCH_CARD_EVENT, time);
        synchronized (mUserSwitchLock) {
            mSendWaitingTimeLastTime = System.currentTimeMillis();
            mCheckUserSwitchTimer.cancel();
            mCheckUserSwitchTimer = new Timer();
            mCheckUserSwitchTimer.schedule(new LocalTimerTask(), time);
        }
    }

    /**
     * Records that the automatic choice was overridden. A matched profile is marked incorrect: at
     * once for an access-card type, otherwise through the delayed fixed-AID check. The realtime or
     * pre-switch failure matching mBasis is uploaded.
     */
    private void uploadSwitchCardEventAfterUserSwitch() {
        Log.i("RealTimeSwitchCardManager", "user switch card and swipe in 10s, no smart switch card");
        if(mMatchedUid != null && !mMatchedUid.isEmpty()){
            String cardType = Settings.Global.getString(mContext.getContentResolver(), KEY_CARD_TYPE);
            if(cardType != null) {
                if (cardType.contains("accesscard")) {
                    Log.i("RealTimeSwitchCardManager","has realtime switch card, del the accesscard incorrect uid_profile");
                    if (NfcUtils.isSupportLxdebugSwitchCard()) {
                        mLxdebugProfileSave.updateInCorrectMatchUidProfile(mMatchedUid);
                    } else {
                        mProfileSave.updateInCorrectMatchUidProfile(mMatchedUid);
                    }
                } else {
                    if (mHandler.hasMessages(MSG_DEL_INCORRECT_PROFILE)) {
                        mHandler.removeMessages(MSG_DEL_INCORRECT_PROFILE);
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_DEL_INCORRECT_PROFILE, DEL_INCORRECT_PROFILE_TIME);
                    Log.i("RealTimeSwitchCardManager","has realtime switch card, not accesscard, del incorrect uid_profile after 2s");
                }
            }
            mIsUserSwitchCardForSaveProfile = false;
        }
        String aid = AidSwitchManager.getInstance().getCurrentAid();
        if (mHasRealTimeSwitchCard) {
            if (NfcService.DBG) {
                Log.d("RealTimeSwitchCardManager", "mHasRealTimeSwitchCard == " + mHasRealTimeSwitchCard);
            }
            // For failure bases, the upload says whether the user's card matches the remembered
            // Wi-Fi fence AID and, for "more_wifi_scan_aid", the intended destination. Both are
            // then cleared.
            if (mBasis.equals("no_rt_switch_card")) {
                boolean matchWifiFence = aid.contains(mWifiScanAid);
                NfcSwitchCardRecorder.getInstance().uploadRealTimeSwitchCardEvent(matchWifiFence, true, "fail");
                mWifiScanAid = "";
                mRtDesAid = "";
            } else if (mBasis.equals("more_wifi_scan_aid")) {
                boolean matchWifiFence = aid.contains(mWifiScanAid);
                boolean matchDesAid = aid.contains(mRtDesAid);
                NfcSwitchCardRecorder.getInstance().uploadRealTimeSwitchCardEvent(matchWifiFence, matchDesAid, "fail");
                mWifiScanAid = "";
                mRtDesAid = "";
            } else {
                NfcSwitchCardRecorder.getInstance().uploadRealTimeSwitchCardEvent(true, true, "fail");
            }
            mIsRtSwitchCardUploaded = true;

            if (mBasis.equals("no_rt_switch_card") || mBasis.equals("more_wifi_scan_aid")) {
                NfcSwitchCardRecorder.getInstance().uploadPreSwitchCardEvent(aid, false);
                mIsPreSwitchCardUploaded = true;
            }
        } else {
            // Without a realtime switch, a pre-switch failure is uploaded once per window.
            if (!mIsPreSwitchCardUploaded) {
                if (NfcService.DBG) {
                    Log.d("RealTimeSwitchCardManager", "pre switch card fail,upload pre switch card event");
                }
                NfcSwitchCardRecorder.getInstance().uploadPreSwitchCardEvent(aid, false);
                mIsPreSwitchCardUploaded = true;
            }
        }
        mIsUserSwitchCard = false;
        mHasRealTimeSwitchCard = false;
    }

    /**
     * Reports seconds from the last manual switch to this field on, then clears it. It always
     * stamps the field-on time used by the next manual-switch report.
     */
    private void uploadUserSwitchToFieldOnRecorder() {
        synchronized (mUserSwitchLock) {
            long interval;
            if (mUserSwitchTime != -1L) {
                interval = (System.currentTimeMillis() - mUserSwitchTime) / MILLSECOND_TO_SECOND;
                if (NfcService.DBG) {
                    Log.d(TAG, "from userSwitch to field on Interval == " + interval);
                }
                NfcSwitchCardRecorder.getInstance().uploadUserSwitchCardEvent(mUserSwitchCardPreAid, mUserSwitchCardDesAid, interval, "user_switch_to_field_on");
                mUserSwitchTime = -1L;
            }
            mStartSwipeOnTime = System.currentTimeMillis();
        }
    }

    /**
     * Tries each captured lxdebug reader profile against the stored profiles and stops at the
     * first match, keeping its UID. If the realtime switch is still pending, a match runs it now;
     * a miss leaves it to its timer.
     */
    private void lxdebugRtSwitchCard() {
        Log.i("RealTimeSwitchCardManager", " mLxdebugReaderProfileList.size() == " + mLxdebugReaderProfileList.size() + ",mSwitchCardProfileMatch == " + mSwitchCardProfileMatch);
        if (mLxdebugReaderProfileList.size() != 0 && !mSwitchCardProfileMatch) {
            mLxdebugSwitchCardProfileMap = mLxdebugProfileSave.readProfile("LxdebugProfileConfig");
            if (mLxdebugSwitchCardProfileMap == null || mLxdebugSwitchCardProfileMap.isEmpty()) {
                if (NfcService.DBG) {
                    Log.d("RealTimeSwitchCardManager", "lxdebug profile xml is empty");
                }
            }
            for (int i = 0; i < mLxdebugReaderProfileList.size(); i++) {
                boolean isProfileMatch = mLxDebugProfileCompare.matching(mLxdebugReaderProfileList.get(i).getLxdebugEventList(), mLxdebugSwitchCardProfileMap);
                mSwitchCardProfileMatch = isProfileMatch;
                mTmpSwitchCardProfileMatch = isProfileMatch;
                if (mSwitchCardProfileMatch) {
                    mMatchedUid = mLxDebugProfileCompare.getMatchedUid();
                    break;
                }
            }
            if (mHandler.hasMessages(MSG_SELECT_APPLET_EVENT)) {
                if (mSwitchCardProfileMatch) {
                    Log.i("RealTimeSwitchCardManager", "lxdebug matched access card, start rt switch card now.");
                    mHandler.removeMessages(MSG_SELECT_APPLET_EVENT);
                    realTimeSwitchCard();
                } else {
                    Log.i("RealTimeSwitchCardManager", "lxdebug not matched access card, wait for switch card msg.");
                }
            }
        }
    }

    public boolean hasRealTimeSwitchCard() {
        return mHasRealTimeSwitchCard;
    }

    /**
     * For a DH-routed access card: on entering the swipe page, writes the card's own SAK, or 08 if
     * none is stored. On leaving, writes 28 when shouldSetSak28 holds and the stored value
     * differs.
     */
    private void handleUsingDhScene(int value,String aid) {
        if (value == 1) {
            AidSwitchManager.NfcCard card = AidSwitchManager.getInstance().getNfcCardByAid(aid);
            Log.i(TAG,"is using DH when enter swipe page");
            if(card != null) {
                String sak = card.getSak();
                if (sak == null || sak.isEmpty()) {
                    sak = SAK_VALUE_08;
                }
                NfcUtils.setDhSak(sak,"swipe_page_in_usingDH");
            }
        } else if (value == 0) {
            if (!NfcUtils.shouldSetSak28()) {
                return;
            }
            String sak = Settings.Global.getString(mContext.getContentResolver(), "set_sak_value");
            if (!SAK_VALUE_28.equals(sak)) {
                Log.i(TAG,"is Using DH when exit swipe page, set sak to 28");
                NfcUtils.setDhSak(SAK_VALUE_28, "swipe_page_out_usingDH");
            }
        }
    }

    /**
     * Not DH-routed: on entry, writes 08 unless sak20 is "no". On exit, writes 20 when smart
     * switching applies and sak20 is not "yes". Otherwise it writes 08 unless sak20 is "no" or the
     * state machine matched.
     */
    private void handleNotUsingDhScene(int value,String aid) {
        if (value == 1) {
            String sak20 = Settings.Global.getString(mContext.getContentResolver(), "sak20");
            boolean isEnableSak20 = "no".equals(sak20);
            if (!isEnableSak20 && aid != null && aid.startsWith("A0000003964D344D1061707056434D")) {
                Log.i("RealTimeSwitchCardManager","user enter swipe page, set accesscard sak to 08");
                NfcUtils.setSak(true,0x08,"enter_swipe_page");
            }
        } else if (value == 0) {
            boolean enable = NfcUtils.isSupportSetSak20Feature() && RealTimeSwitchCardManager.getInstance().isSmartSwitchCardEnabled()
                    && !AidSwitchManager.getInstance().isOnlyHasAccesscard();
            if (enable) {
                String sak20 = Settings.Global.getString(mContext.getContentResolver(), "sak20");
                boolean isEnableSak20 = "yes".equals(sak20);
                if (!isEnableSak20 && aid != null && aid.startsWith("A0000003964D344D1061707056434D")) {
                    Log.i("RealTimeSwitchCardManager", "exit swipe page, set accesscard sak to 20");
                    NfcUtils.setSak(true,0x20,"exit_swipe_page");
                }
            } else {
                String sak20 = Settings.Global.getString(mContext.getContentResolver(), "sak20");
                boolean isEnableSak20 = "no".equals(sak20);
                if (!isEnableSak20 && !NfcRfEventStateMachine.getInstance().getProfileMatchResult()) {
                    Log.i("RealTimeSwitchCardManager", "exit swipe page, not support smart card, set sak to 08");
                    NfcUtils.setSak(false, 0x08, "exit_swipe_page");
                }
            }
        }
    }

    /**
     * Writes the card's own SAK, or 08 if none is stored, through the DH path. It is skipped when
     * the RF state machine reports a profile match.
     */
    private void restoreSakAfterSwipeUsingDH(String aid) {
        boolean isMisspop = NfcRfEventStateMachine.getInstance().getProfileMatchResult();
        if (!isMisspop) {
            AidSwitchManager.NfcCard card = AidSwitchManager.getInstance().getNfcCardByAid(aid);
            if (card != null) {
                String ndefSak = card.getSak();
                if (ndefSak == null || ndefSak.isEmpty()) {
                    ndefSak = SAK_VALUE_08;
                }
                NfcUtils.setDhSak(ndefSak, "swipe_500ms_usingDH");
            }
        }
    }

    /**
     * Resets lxdebug collection when the field was off longer than the grace period. For example,
     * off at t and back at t+1500 ms resets, while t+800 ms keeps the state.
     */
    private void overTimeMessageHanding() {
        if (mDeactivateTime + FIELD_DEACTIVATED_1000MS_OVERTIME < System.currentTimeMillis()) {
            Log.i(TAG, "overTimeMessageHanding MSG_RF_FIELD_DEACTIVATED_OVERTIME");
            mLxdebugCollectReachTime = false;
            mHaveDataExchange = false;
        }
    }

    /**
     * Re-applies the access card's ATQA, SAK and UID found inside a super-card AID. Missing values
     * fall back to 0400 and 08. It is skipped when the RF state machine reports a match.
     */
    private void restoreAccessCardSakSwipeSuperCard(String aid) {
        boolean mIsMisspop = NfcRfEventStateMachine.getInstance().getProfileMatchResult();
        if (!mIsMisspop) {
            if (NfcService.DBG) {
                Log.d(TAG, "Not misspop scene, getProfileMatchResult =" + NfcRfEventStateMachine.getInstance().getProfileMatchResult());
            }
            AidSwitchManager aidSwitchManager = AidSwitchManager.getInstance();
            String cardAid = aidSwitchManager.getAccessCardAid(aid);
            AidSwitchManager.NfcCard card = aidSwitchManager.getNfcCardByAid(cardAid);
            if (card != null) {
                String sak = card.getSak();
                if (sak == null || sak.isEmpty()) {
                    sak = SAK_VALUE_08;
                }
                String atqa = card.getAtqa();
                if (atqa == null || atqa.isEmpty()) {
                    atqa = ATQA_VALUE_DEFAULT;
                }

                // set accesscard
                String cdData = card.getUid();
                NfcChipDeviceImpl chipDevice = NfcChipDeviceImpl.getInstance();
                // The hex strings are converted to bytes for the chip. The 85 config is enabled
                // and recorded only if the ATQA/SAK/UID write reports success.
                boolean atqaResult = chipDevice.doSetDHAtqaSakUid(true, CplcUtils.toByteArray(atqa),
                        CplcUtils.toByteArray(sak), CplcUtils.toByteArray(cdData));
                NfcSwitchCardRecorder.getInstance().uploadSetDhParamEvent(atqa, sak, cdData, "restoreAccessCardSakSwipeSuperCard");
                if (atqaResult) {
                    chipDevice.doSetDH85Config(true);
                    NfcSwitchCardRecorder.getInstance().uploadSetDh85ConfigEvent("true", "restoreAccessCardSakSwipeSuperCard");
                }
            }
        }
    }

    /**
     * Returns the live concurrent set, so callers see later additions and the clear done on save.
     */
    public Set<String> getAidSetKeepUntilSave() {
        return mAidSetKeepUntilSave;
    }

    /**
     * Consumed and reset to -1 by saveAccessCardUidProfile. It also resets when a new session
     * starts at field on.
     */
    public void setTransactionAmount(int amount) {
        this.mTransactionAmount = amount;
    }

    /**
     * True only in super card mode, with a work mode other than 1, no fixed AID in this window,
     * not inside a bus station, and no RF state-machine match.
     */
    private boolean isSuperCardSwipeAccess() {
        boolean isSuperCardMode = VendorNfcAdapter.getVendorNfcAdapter().getNfcWorkMode() != 1
                && !RealTimeSwitchCardManager.getInstance().isContainFixedAid(mAidSet)
                && !AidSwitchManager.getInstance().isInBusStationNotOut()
                && !NfcRfEventStateMachine.getInstance().getProfileMatchResult()
                && NfcUtils.isEnableSuperCard();
        return isSuperCardMode;
    }
}
