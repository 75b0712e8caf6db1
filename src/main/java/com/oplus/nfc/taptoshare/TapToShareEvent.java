/*
 * Runs the tap-to-share flow for the NFC service. It moves the controller into and out of a share
 * mode, reads RF-field events and debug-trace frames to tell whether the peer is a phone, and
 * exchanges share payloads with InternalNfcManager over ISO-DEP (Type A) or FeliCa (Type F), as
 * reader and as emulated card. Three feature flags, read once at construction (share,
 * share-with-peer-phone, and V2), decide which branches run, and V2 wins wherever both it and the
 * older path are checked. Stack callbacks and the app-switch observer mostly post messages to one
 * HandlerThread handler, whose delayed messages act as timers for field-off, STR start and stop,
 * and polling restores. State such as mIsQppEnable, mIsDetectVas and mIsTagConnected is shared
 * between those callbacks and the handler, and Settings.Global keys hold the SAK and HCE values
 * that entry overrides and exit restores.
 */
package com.oplus.nfc.taptoshare;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.cardemulation.ApduServiceInfo;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.nfc.NfcChipManager;
import com.android.nfc.NfcInjector;
import com.android.nfc.NfcService;
import com.heytap.accessory.nfc.sdk.internal.InternalNfcManager;
import com.heytap.accessory.nfc.sdk.internal.NfcMode;
import com.heytap.accessory.nfc.sdk.internal.NfcType;
import com.nxp.nfc.NxpNfcAdapter;
import com.oplus.app.OplusAppEnterInfo;
import com.oplus.app.OplusAppExitInfo;
import com.oplus.app.OplusAppSwitchConfig;
import com.oplus.app.OplusAppSwitchManager;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.common.NfcChipDeviceImpl;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.hceaccesscard.HceAccessCard;
import com.oplus.nfc.lxdebug.LxDebugProfileCompare;
import com.oplus.nfc.records.NfcTapToShareRecorder;
import com.oplus.nfc.rfconfig.NfcUpdateConfigUtil;
import com.oplus.nfc.rfevents.NfcRfEventStateMachine;
import com.oplus.nfc.smartswitchcard.AidSwitchManager;
import com.oplus.nfc.smartswitchcard.RealTimeSwitchCardManager;
import com.oplus.nfc.util.CplcUtils;
import com.oplus.nfc.util.NfcUtils;
import com.tms.nfc.TmsNfcAdapter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Used as a process-wide singleton through getInstance(); each construction starts a HandlerThread
 * and registers a stack observer, so every instance carries those side effects.
 */
public class TapToShareEvent {
    /**
     * Settings.Global keys for the active HCE access card: its mode flag and its ATQA, SAK and UID
     * as hex strings, read by disableHCEAccessCardWhenIosShare.
     */
    public static final String HCE_ACCESS_CARD_MODE = "hce_access_card_mode";
    public static final String HCE_ACCESS_CARD_ATQA = "hce_access_card_atqa";
    public static final String HCE_ACCESS_CARD_SAK = "hce_access_card_sak";
    public static final String HCE_ACCESS_CARD_UID = "hce_access_card_uid";

    /**
     * Flag key set to 1 while share mode has overridden a SAK; the three keys after it keep the
     * HCE values to restore on exit, and the DH path reuses the same flag.
     */
    public static final String TAP_TO_SHARE_HAS_SET_SAK = "tap_to_share_has_set_sak";
    public static final String TAP_TO_SHARE_SAVE_HCE_ACCESS_CARD_ATQA = "tap_to_share_save_hce_access_card_atqa";
    public static final String TAP_TO_SHARE_SAVE_HCE_ACCESS_CARD_SAK = "tap_to_share_save_hce_access_card_sak";
    public static final String TAP_TO_SHARE_SAVE_HCE_ACCESS_CARD_UID = "tap_to_share_save_hce_access_card_uid";

    /**
     * Keeps the DH SAK string that switchSakTo28WhenUsingDH replaced, so restoreSakWhenUsingDH can
     * write it back.
     */
    public static final String TAP_TO_SHARE_SAVE_DH_SAK = "tap_to_share_save_dh_sak";

    /**
     * Compared as hex text; it contains no letters, so the lowercase output of bytes2hex still
     * matches it.
     */
    private static final String SW_SUCCESS = "9000";
    public static final String TAP_TO_SHARE_SELECT_AID_CMD = "00A404000BF000004F50504F2E434F4D"; // 00 A4 04 00 0B F0 00 00 4F 50 50 4F 2E 43 4F 4D
    /**
     * Prefix of the Type A data command; tapToShareReaderBasedOnTypeA appends a one-byte length
     * and the payload.
     */
    public static final String TAP_TO_SHARE_GET_DATA_CMD = "00CA0101"; // 00CA 0101
    /**
     * System code, NFCID2 and PMm registered as a T3T identifier so the phone can be selected as a
     * FeliCa card; the same NFCID2 also appears inline in every Type F frame built below.
     */
    public static final String TAP_TO_SHARE_FELICA_SYSTEM_CODE = "FEFE";
    public static final String TAP_TO_SHARE_FELICA_NFCID2 = "4F50504F2E434F4D";
    public static final String TAP_TO_SHARE_FELICA_T3T_PMM = "FFFFFFFFFFFFFFFF";
    /**
     * Command and response codes sit at byte 1 of a FeliCa frame, right after the length byte,
     * which is where tapToShareCardBasedOnFelica compares them.
     */
    public static final String TYPE3_TAG_CHECK_COMMAND = "06";// Type 3 tag Check command
    public static final String TYPE3_TAG_CHECK_RESPONSE = "07";// Check response
    public static final String TYPE3_TAG_UPDATE_COMMAND = "08";// Type 3 tag Update command
    public static final String TYPE3_TAG_UPDATE_RESPONSE = "09";// Update response
    /**
     * Settings key whose int value switchSakto20 reads as the last SAK; only 8 and 24 let its
     * access-card check run.
     */
    private static final String CONFIG_CARDSAK = "sak";
    private static final String SAK_VALUE_20 = "20";
    private static final String SAK_VALUE_28 = "28";
    /**
     * Default for an unset listenMask setting, so an unset value never equals 1 or
     * ONLY_A_LISTEN_MODE.
     */
    private static final int GET_INT_DEF = 7;
    /**
     * FeliCa data moves in 16-byte blocks; payloads are zero-padded up to a multiple of this.
     */
    public static final int TAP_TO_SHARE_SIZE_OF_BLOCK = 16;
    /**
     * Upper bound on a payload; it also keeps the Type A length in one byte and bounds the size
     * that block 0 may report.
     */
    public static final int TAP_TO_SHARE_MAX_PAYLOAD_SIZE = 200;
    public static final int TAP_TO_SHARE_MIN_PAYLOAD_SIZE = 6;
    /**
     * Several of these message codes also appear as raw numbers: 2, 3, 4, 7, 8 and 10 are passed
     * as literals to sendDelayedMessage and sendEmptyMessage elsewhere, so renumbering must update
     * those calls too.
     */
    private static final int MSG_ONLY_V_POLLING_EVENT = 2;
    private static final int ONLY_A_LISTEN_MODE = 4;
    private static final int WAIT_V_POLLING_TIME = 6000;// Delay before switching back to V-only polling.
    private static final int VAS_DETECTED_START_STR_TIME = 400; // Open the VAS of STR.
    private static final int TECHMASK_A = 4; // Set the Listen Mode to A Mode.
    private static final int SCREEN_STATE_ON_UNLOCKED = 8;

    private static final int MSG_RF_FIELD_ACTIVATED = 0; // RF field turned on.
    private static final int MSG_RF_FIELD_DEACTIVATED = 1; // RF field turned off.

    private static final int MSG_VAS_DETECT_START_STR_EVENT = 3; // Start the VAS of STR for detecting the vas.
    private static final int MSG_VAS_DETECT_STOP_STR_EVENT = 4; // Stop STR.
    private static final int WAIT_VAS_DETECT_TIME = 600; // Delay before starting VAS STR after polling is closed.
    /**
     * Fires MIN_FIELD_MESSAGE_TIME after a field-off unless a field-on cancels it first; its
     * handler treats the peer as gone.
     */
    private static final int MSG_RF_FIELD_DEACTIVATED_OVERTIME = 5;
    /**
     * Fires FIELD_OFF_OVER_450MS_MESSAGE_TIME after a field-off; a field-on in between removes it.
     */
    private static final int MSG_RF_FIELD_DEACTIVATED_OVER_450MS = 6;
    private static final int MSG_CLOSE_POLLING_EVENT = 7; // Close polling, then start VAS STR.
    private static final int TECHMASK_AF = 5;

    private static final int MSG_STOP_PHONE_DETECT_STR_V2_EVENT = 8; // Stop phone-detect STR.
    private static final int MSG_START_PHONE_DETECT_STR_V2_EVENT = 9; // Start phone-detect STR.
    private static final int MSG_STOP_WAIT_VAS_STR_V2_EVENT = 10; // Stop STR after waiting for VAS.
    private static final String TAG = "TapToShareEvent";

    private static final int MIN_FIELD_MESSAGE_TIME = 1000;// Delay after field off before the peer is treated as away.
    /**
     * Has no case in the handler switch; it only serves as a timer whose pending state tells
     * onLxdebugRfFieldDetected to ignore debug-trace field events for RESTORE_STR_MODE_TIME after
     * a native field notification.
     */
    private static final int MSG_RECORD_FIELD_FROM_NTF = 11;
    /**
     * Also the delay before phone-detect STR is restarted after it stops or is postponed.
     */
    private static final int RESTORE_STR_MODE_TIME = 5000;

    private static final int FIELD_OFF_OVER_450MS_MESSAGE_TIME = 450;

    /**
     * The same AID that TAP_TO_SHARE_SELECT_AID_CMD selects, without the command header and length
     * byte; resolveSelectAid records a select of it as a share AID event.
     */
    private static final String TAP_SHARE_AID = "F000004F50504F2E434F4D";

    /**
     * STR windows passed to the chip calls: applySTR uses 80 on one chip family and 90 on the
     * other, while the older VAS path uses VAS_DETECTED_START_STR_TIME and stops after
     * WAIT_VAS_DETECTED_STOP_STR_TIME.
     */
    private static final int PHONE_DETECTED_START_STR_TIME = 80; // Phone-detect STR duration for TMS chips.
    /**
     * Delay between turning polling off in resolveDetectTag and MSG_STOP_WAIT_VAS_STR_V2_EVENT;
     * that call site passes the literal 1500.
     */
    private static final int VAS_WAIT_STR_TIME = 1500;
    private static final int WAIT_VAS_DETECTED_STOP_STR_TIME = 450;
    private static final int PHONE_DETECTED_STR_FOR_NXP_TIME = 90;

    /**
     * NDEF application AIDs; a select of either marks the peer as a phone, and
     * filterIosNdefServices leaves them to a single service in share mode.
     */
    public static final String NDEF_V1_AID = "D2760000850100";
    public static final String NDEF_V2_AID = "D2760000850101";

    public static final int HEXADECIMAL_NUMBER = 16;

    /**
     * Created lazily by getInstance while holding the class lock.
     */
    private static TapToShareEvent sInstance;

    /**
     * True while the older path keeps polling at mask 8; an LPCD wake-up starts the VAS STR
     * sequence only while it is set.
     */
    private boolean mOnlyVPollingFlag;
    /**
     * Set when a debug trace matches mPatternVas; cleared on each STR restart, on re-entering
     * V-only polling, and when share messages are dropped.
     */
    private boolean mIsDetectVas;
    /**
     * Set when a debug trace matches the LPCD wake-up pattern; resolveDetectVasOrOverseaOplus
     * needs it together with mIsDetectVas in share mode.
     */
    private boolean mIsDetectLpcd;
    /**
     * listenMask setting saved on entry so exit and restoreListenMode can put it back; reset to 0
     * once restored.
     */
    private int mLastListenMask;
    /**
     * Mirrors the stack's card emulation state; while true, the V2 timers neither start nor stop
     * STR.
     */
    private boolean mCardEmulationActivated;
    private boolean mNfcShareMode;
    /**
     * True only when enterNfcShareMode itself turned the tag-notify silence property on, which
     * tells exit whether to turn it back off.
     */
    private boolean mLastNfcSilentState;
    /**
     * Set when the peer shows up as a phone (NDEF AID select, FeliCa frame or debug-trace match);
     * field-on reasserts the phone result for cup cards while it is set, and the one-second
     * field-off timer clears it.
     */
    private boolean mCupCardProfileMatch;
    private Context mContext;
    private Handler mHandler;
    /**
     * Compiled in compilePrivatePattern only when the matching feature flag is on, and left null
     * otherwise.
     */
    private Pattern mPatternVas;
    private Pattern mPatternOplus;
    private boolean mIsSupportTapToShareWithIos;
    private boolean mIsSupportTapToShare;
    /**
     * RF config path supplied through updateLastRfConfigStr; when non-empty, exitNfcShareMode
     * restores it instead of the default config.
     */
    private String mLastRfConfigStr;
    private final AppSwitchObserver mAppSwitchObserver;

    private boolean mIsSupportTapToShareV2;
    /**
     * Result of the last resolveDetectTag call on the V2 path.
     */
    private boolean mEndPointTagIsOplus;
    private boolean mIsDetectOplus;
    /**
     * Tracks whether polling mask 271 is applied: code that writes mask 0 or 15 clears it and code
     * that writes 271 sets it, so checks of this flag skip redundant mask writes.
     */
    private boolean mIsQppEnable;
    private boolean mIsActivitySwitchRegistered;
    private boolean mIsSwipePageForeground;
    /**
     * Set by setPollingStatus when package android disables polling with mask 4096; share mode
     * then keeps polling at 0 instead of writing its own masks.
     */
    private boolean mIsDisablePollingByCamera;
    /**
     * Last field state from either field callback; onActivityExit restarts STR only when it is
     * false.
     */
    private boolean mCarrierOn;
    /**
     * Tag connection state from the stack; while it is true the V2 handlers skip STR work and the
     * away notification.
     */
    private boolean mIsTagConnected;
    /**
     * Set when an STR start is refused because the device is locked and a phone profile matched;
     * the user-present receiver clears it and restarts STR.
     */
    private boolean mDevicelockDisableSTR;
    /**
     * Refreshed by mRusReceiver whenever the config update broadcast arrives, so it can change at
     * runtime.
     */
    private boolean mIsSupportLxdebugRfFieldDetectForTap;
    private BroadcastReceiver mRusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nfc.action.rus_completed".equals(action)) {
                mIsSupportLxdebugRfFieldDetectForTap = NfcUtils.isSupportLxdebugRfFieldDetectForTap();
            }
        }
    };

    /**
     * Written under the instance lock in setSTRBlock but read without it in applySTR and the
     * handler, hence volatile.
     */
    private volatile boolean mShouldBlockSTR = false;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reacts only after a locked-device refusal recorded in mDevicelockDisableSTR; the
            // restart is skipped while the swipe page is in front, because that page keeps STR
            // off.
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (mDevicelockDisableSTR) {
                    mDevicelockDisableSTR = false;
                    Log.d(TAG, "ACTION_USER_PRESENT mDevicelockDisableSTR = " +  mDevicelockDisableSTR +
                                    " ; mIsSwipePageForeground = " + mIsSwipePageForeground);
                    if (!mIsSwipePageForeground && mHandler != null && mHandler.getLooper() != null) {
                        // Dropping any queued delayed start first makes the restart run now and
                        // only once.
                        if (mHandler.hasMessages(MSG_START_PHONE_DETECT_STR_V2_EVENT)) {
                            mHandler.removeMessages(MSG_START_PHONE_DETECT_STR_V2_EVENT);
                        }
                        mHandler.sendEmptyMessage(MSG_START_PHONE_DETECT_STR_V2_EVENT);
                    }
                }
            }
        }
    };

    /**
     * Synchronized so concurrent first calls build a single instance; the context comes from the
     * injector.
     */
    public static synchronized TapToShareEvent getInstance() {
        if (sInstance == null) {
            sInstance = new TapToShareEvent(OplusNfcInjector.getInstance().getContext());
        }
        return sInstance;
    }

    private void registerGlobalBroadcastsReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        // Registered for all users with no permission and no scheduler, so ACTION_USER_PRESENT
        // arrives on the main thread for whichever user unlocks.
        mContext.registerReceiverForAllUsers(mReceiver, filter, null, null);
    }

    /**
     * Set true when V-only polling is applied and false on exit and when the VAS stop path opens
     * polling to 0xFF.
     */
    public void setOnlyVPollingFlag(boolean flag) {
        mOnlyVPollingFlag = flag;
    }

    /**
     * Queues an empty message with the given code on the share handler thread after delayTime
     * milliseconds.
     */
    public void sendDelayedMessage(int what, int delayTime) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(what), (long)delayTime);
    }

    public TapToShareEvent(Context context) {
        mOnlyVPollingFlag = true;
        mIsDetectVas = false;
        mIsDetectLpcd = false;
        mLastListenMask = 0;
        mCardEmulationActivated = false;
        mNfcShareMode = false;
        mLastNfcSilentState = false;
        mCupCardProfileMatch = false;
        mHandler = null;
        mPatternVas = null;
        mPatternOplus = null;
        mIsSupportTapToShareWithIos = false;
        mIsSupportTapToShare = false;
        mLastRfConfigStr = null;

        mIsSupportTapToShareV2 = false;
        mEndPointTagIsOplus = false;
        mIsDetectOplus = false;
        mIsDisablePollingByCamera = false;
        mIsQppEnable = false;
        mIsActivitySwitchRegistered = false;
        mIsSwipePageForeground = false;
        mCarrierOn = false;
        mIsTagConnected = false;
        mDevicelockDisableSTR = false;
        mIsSupportLxdebugRfFieldDetectForTap = true;

        mContext = context;
        // Feature flags are read once here; only the debug-field flag is refreshed later by
        // mRusReceiver.
        mIsSupportTapToShareWithIos = NfcUtils.isSupportTapToShareWithIos();
        mIsSupportTapToShare = NfcUtils.isSupportTapToShare();
        mIsSupportTapToShareV2 = NfcUtils.isSupportTapToShareV2();
        mIsSupportLxdebugRfFieldDetectForTap = NfcUtils.isSupportLxdebugRfFieldDetectForTap();

        mAppSwitchObserver = new AppSwitchObserver();
        // The patterns must exist before the stack observer below can deliver debug data, and the
        // handler must exist before any callback posts to it.
        compilePrivatePattern();
        initHandlerMessage();

        if (mIsSupportTapToShareV2) {
            mIsQppEnable = true;//  Defaults to using Qpp.
            // Only the V2 path registers app-switch observation and both receivers; the older
            // paths register none of them.
            registerEidPkgAndWalletActivityObserver();
            registerGlobalBroadcastsReceiver();
            IntentFilter rusFilter = new IntentFilter();
            rusFilter.addAction("com.nfc.action.rus_completed");
            // Exported, so the config-update action can be sent from another process.
            mContext.registerReceiver(mRusReceiver, rusFilter, Context.RECEIVER_EXPORTED);
        }

        // Stack callbacks update fields directly on the caller's thread and hand timed work to
        // mHandler.
        NfcStackEventDispatcher.getInstance().registerNfcStackObserver(new NfcStackEventDispatcher.INfcStackCallback() {
            @Override
            public void onLxDebugConfigData(int dataType, byte[] data) {
                byte[] rawData = data;
                if (rawData != null) {
                    // Debug data arrives as bytes and is matched as hex text, which is why all
                    // three patterns are written against hex strings.
                    String lxDebugStr = CplcUtils.byteArrayToHexString(rawData, 0);
                    if (NfcService.DBG) {
                        Log.d(TAG, "lx_data received, lxDebugStr = " + lxDebugStr);
                    }
                    // V2 handles every debug frame here and returns, so the older peer-phone
                    // branch below never runs when V2 is on.
                    if (mIsSupportTapToShareV2) {
                        // Both finders set their detect flags as a side effect, and
                        // MSG_STOP_PHONE_DETECT_STR_V2_EVENT reads those flags.
                        if (findVasString(lxDebugStr) || findReqsOplusString(lxDebugStr)) {
                            mCupCardProfileMatch = true;
                            NfcRfEventStateMachine.getInstance().setProfileMatchResultIsPhone();
                            if (NfcService.DBG) {
                                Log.d(TAG, "Detect acme or iphone, stopExtendedFieldDetectMode start.");
                            }
                            // 8 is MSG_STOP_PHONE_DETECT_STR_V2_EVENT, so STR is stopped at once
                            // instead of waiting for its 80 ms timer.
                            mHandler.sendEmptyMessage(8);
                        }
                        if (findLpcdWakeUpString(lxDebugStr)) {
                            mIsDetectLpcd = true;
                        }
                        return;
                    }
                    if (mIsSupportTapToShareWithIos && isNfcShareMode()) {
                        Log.i(TAG, "isOnlyVPollingMode:");
                        lxDebugStr = CplcUtils.byteArrayToHexString(rawData, 0);
                        // An LPCD wake-up while limited to V polling starts the close-polling
                        // sequence: message 7 turns polling off and schedules VAS STR 600 ms
                        // later.
                        if (findLpcdWakeUpString(lxDebugStr) && mOnlyVPollingFlag) {
                            mIsDetectVas = false;
                            // 7 is MSG_CLOSE_POLLING_EVENT and 3 is
                            // MSG_VAS_DETECT_START_STR_EVENT; skipping when either is queued keeps
                            // repeated wake-ups from restarting the sequence.
                            if (!(mHandler.hasMessages(7) || mHandler.hasMessages(3))) {
                                sendDelayedMessage(7, 0);
                            }
                            NfcTapToShareRecorder.getInstance().tapWithIosUpLoadLpcdEvent();
                        }
                        if (findVasString(lxDebugStr)) {
                            mIsDetectVas = true;
                            NfcRfEventStateMachine.getInstance().setProfileMatchResultIsPhone();
                            NxpNfcAdapter nxpAdapter = NxpNfcAdapter.getNxpNfcAdapter(NfcAdapter.getDefaultAdapter(mContext));
                            // 4 is MSG_VAS_DETECT_STOP_STR_EVENT; it is sent now only if a stop is
                            // already scheduled, which cuts the STR window short after a VAS
                            // match.
                            if (nxpAdapter.isFieldDetectEnabled() && mHandler.hasMessages(4)) {
                                if (NfcService.DBG) {
                                    Log.d(TAG, "Detect vas, stopExtendedFieldDetectMode start.");
                                }
                                sendDelayedMessage(4, 0);
                            }
                        }
                    }
                }
            }

            @Override
            public void onRfFieldDetected(boolean carrierOn) {
                Log.i(TAG, "onRfFieldDetected callback");
                mCarrierOn = carrierOn;

                // Re-arming this timer on each native event makes onLxdebugRfFieldDetected ignore
                // debug-trace field events until RESTORE_STR_MODE_TIME passes without a native
                // event.
                if (mHandler.hasMessages(MSG_RECORD_FIELD_FROM_NTF)) {
                    mHandler.removeMessages(MSG_RECORD_FIELD_FROM_NTF);
                }
                mHandler.sendEmptyMessageDelayed(MSG_RECORD_FIELD_FROM_NTF, RESTORE_STR_MODE_TIME);

                if (mHandler != null) {
                    // Both field states go through the handler, so field-on and field-off timers
                    // are only changed on its thread.
                    if (carrierOn) {
                        mHandler.sendEmptyMessageDelayed(MSG_RF_FIELD_ACTIVATED, 0);
                    } else {
                        mHandler.sendEmptyMessageDelayed(MSG_RF_FIELD_DEACTIVATED, 0);
                    }
                }
            }

            @Override
            public void onLxdebugRfFieldDetected(boolean carrierOn) {
                // Fallback source of field events, used only when the feature allows it and no
                // native field event arrived within the last RESTORE_STR_MODE_TIME.
                if (mIsSupportLxdebugRfFieldDetectForTap && !mHandler.hasMessages(MSG_RECORD_FIELD_FROM_NTF)) {
                    Log.i(TAG, "onLxdebugRfFieldDetected callback");
                    mCarrierOn = carrierOn;
                    if (mHandler != null) {
                        if (carrierOn) {
                            mHandler.sendEmptyMessageDelayed(MSG_RF_FIELD_ACTIVATED, 0);
                            // The RF event state machine gets its own field-on and field-off
                            // codes, plus code 1006 one second after a field-off.
                            NfcRfEventStateMachine.getInstance().sendEmptyMessageDelayed(9, 0);
                        } else {
                            mHandler.sendEmptyMessageDelayed(MSG_RF_FIELD_DEACTIVATED, 0);
                            NfcRfEventStateMachine.getInstance().sendEmptyMessageDelayed(10, 0);
                            NfcRfEventStateMachine.getInstance().sendEmptyMessageDelayed(1006, 1000L);
                        }
                    }
                }
            }

            @Override
            public void onCardEmulationActivated(boolean activated) {
                mCardEmulationActivated = activated;
            }

            @Override
            public void onTagConnected(boolean connected) {
                mIsTagConnected = connected;
                // Only a disconnect triggers work: on V2, STR restarts unless it is already
                // running; on the older path, polling returns to V only.
                if (connected) {
                    return;
                }
                if (mIsSupportTapToShareV2) {
                    if (!TapToShareEvent.this.isTapFieldDetectEnabled()) {
                        Log.d(TAG, "onTagDisconnected, MSG_START_PHONE_DETECT_STR_V2_EVENT");
                        mHandler.sendEmptyMessage(MSG_START_PHONE_DETECT_STR_V2_EVENT);
                    }
                } else if (mIsSupportTapToShareWithIos && TapToShareEvent.getInstance().isNfcShareMode()) {
                    TapToShareEvent.getInstance().switchToVPollingMode();
                    if (NfcService.DBG) {
                        Log.d(TAG, "onTagDisconnected  switchToVPollingMode");
                    }
                }
            }
        });
    }

    /**
     * Idempotent: a second call returns true without touching the chip. Synchronized with
     * exitNfcShareMode so entry and exit steps never interleave. Returns the setRfConfig result,
     * or true when no tap config exists.
     */
    private synchronized boolean enterNfcShareMode() {
        boolean enabledState;
        if (mNfcShareMode) {
            return true;
        }
        // The property is switched on only when it was off, and mLastNfcSilentState records that,
        // so exit leaves a property that was already on before share mode alone.
        if (!SystemProperties.getBoolean("persist.sys.oplus.nfc.disable_tag_notify.mode", false)) {
            SystemProperties.set("persist.sys.oplus.nfc.disable_tag_notify.mode", "true");
            mLastNfcSilentState = true;
        }
        // With camera-disabled polling, share mode keeps polling off; the older path below also
        // skips its V-only mask in that case.
        if (mIsDisablePollingByCamera) {
            NfcChipDeviceImpl.getInstance().setPollingTechMask(0x00);
        }
        // A missing tap config counts as success, so share mode still turns on without an RF
        // config change.
        String rfConfigPath = NfcUpdateConfigUtil.getInstance().updateConfig("tap", "tap");
        if (rfConfigPath == null || rfConfigPath.isEmpty()) {
            Log.e(TAG, "the tap is not exist or null");
            enabledState = true;
        } else {
            enabledState = NfcChipDeviceImpl.getInstance().setRfConfig(rfConfigPath);
        }
        // V2 order is listen mask, then SAK, then STR start; exitNfcShareMode undoes them as
        // restoreSak, restoreListenMode, applySTR.
        if (mIsSupportTapToShareV2) {
            enableAPLWhenOnlyFPL();
            switchSakto20();
            applySTR();
        } else if (mIsSupportTapToShareWithIos) {
            String defaultAid = Settings.Global.getString(mContext.getContentResolver(), "aid");
            if (NfcUtils.isRegionCN()) {
                if (NfcService.DBG) {
                    Log.d(TAG, "TapToShare check current AID:" + defaultAid);
                }
                // A default card whose AID has this prefix gets a forced SAK of 32 while sharing;
                // exitNfcShareMode checks the same prefix to force 8 back.
                if (defaultAid != null && defaultAid.startsWith("A0000003964D344D1061707056434D")) {
                    NfcChipDeviceImpl.getInstance().setForceSAK(true, 32);
                    Log.i(TAG, "Tap to share, default card is accesscard, set sak to 28");
                }
            } else {
                disableHCEAccessCardWhenIosShare();
            }
            // Read before any change so exitNfcShareMode can restore it; GET_INT_DEF covers an
            // unset value.
            mLastListenMask =  Settings.Global.getInt(OplusNfcInjector.getInstance().getContext().getContentResolver(),
                                                      "listenMask", GET_INT_DEF);
            if (NfcService.DBG) {
                Log.d(TAG, "get mLastListenMask:" + mLastListenMask);
            }
            // A listen mask of 1, a cup card, or an access-card default all narrow listening to
            // Type A while sharing; exit tests the same condition to restore.
            if (mLastListenMask == 1 || isCupCard()
                || (defaultAid != null && defaultAid.startsWith("A0000003964D344D1061707056434D"))) {
                NfcChipDeviceImpl.getInstance().setListenTechMask(ONLY_A_LISTEN_MODE);
                Log.d(TAG, "set ListenMask:" + ONLY_A_LISTEN_MODE);
            }
            if (!mIsDisablePollingByCamera) {
                // Mask 8 starts the V-only polling phase that LPCD wake-ups and
                // MSG_ONLY_V_POLLING_EVENT build on.
                NfcChipDeviceImpl.getInstance().setPollingTechMask(8);
                setOnlyVPollingFlag(true);
            }
        }
        Log.d(TAG, "enableNfcShareMode true out");
        // The flag is set only after the chip changes, so isNfcShareMode stays false while entry
        // runs.
        mNfcShareMode = true;
        Log.i(TAG, "setTapRfConfig == " +  enabledState);
        NfcTapToShareRecorder.getInstance().tapWithIosUpLoadEnableShareModeEvent(enabledState);
        return enabledState;
    }

    public void setPollingStatus(int techMasks, String packageName) {
        if (4096 == techMasks && "android".equals(packageName)) {
            mIsDisablePollingByCamera = true;
        } else {
            mIsDisablePollingByCamera = false;
        }
        Log.i(TAG, "mIsDisablePollingByCamera:" + mIsDisablePollingByCamera);
    }

    /**
     * Clears mNfcShareMode first, so callers see share mode off while the restore steps run;
     * returns the setRfConfig result, or true when no default config exists.
     */
    private synchronized boolean exitNfcShareMode() {
        boolean enabledState;
        if (!mNfcShareMode) {
            return true;
        }
        mNfcShareMode = false;
        // Writes false when this class set the property or when it is already false; a property
        // that was true before entry stays unchanged.
        if (!SystemProperties.getBoolean("persist.sys.oplus.nfc.disable_tag_notify.mode", false) || mLastNfcSilentState) {
            SystemProperties.set("persist.sys.oplus.nfc.disable_tag_notify.mode", "false");
            mLastNfcSilentState = false;
        }
        // A config path recorded through updateLastRfConfigStr wins over the default config.
        if (!(mLastRfConfigStr == null || mLastRfConfigStr.isEmpty())) {
            Log.i(TAG, "restore last rf");
            enabledState = NfcChipDeviceImpl.getInstance().setRfConfig(mLastRfConfigStr);
        } else {
            Log.i(TAG, "no setConfig before, set rf to default");
            String rfConfigPath = NfcUpdateConfigUtil.getInstance().updateConfig("default", "default");
            if (rfConfigPath == null || rfConfigPath.isEmpty()) {
                Log.e(TAG, "the default is not exist or null");
                enabledState = true;
            } else {
                enabledState = NfcChipDeviceImpl.getInstance().setRfConfig(rfConfigPath);
            }
        }
        if (mIsSupportTapToShareV2) {
            restoreSak();
            restoreListenMode();
            applySTR();
            // Polling returns to 271 only when something turned Qpp off; camera-disabled polling
            // stays at 0.
            if (mIsDisablePollingByCamera) {
                NfcChipDeviceImpl.getInstance().setPollingTechMask(0x00);
            } else if (mIsQppEnable == false) {
                NfcChipDeviceImpl.getInstance().setPollingTechMask(271);
                mIsQppEnable = true;
            }
        } else if (mIsSupportTapToShareWithIos) {
            String defaultAid = Settings.Global.getString(mContext.getContentResolver(), "aid");
            if (NfcUtils.isRegionCN()) {
                if (NfcService.DBG) {
                    Log.d(TAG, "TapToShare check current AID:" + defaultAid);
                }
                // The forced SAK is reverted only when smart card switching is off or the access
                // card is the only card.
                if (defaultAid != null && defaultAid.startsWith("A0000003964D344D1061707056434D") && (!RealTimeSwitchCardManager.getInstance().isSmartSwitchCardEnabled()
                                                                                                  || AidSwitchManager.getInstance().isOnlyHasAccesscard())) {
                    NfcChipDeviceImpl.getInstance().setForceSAK(false, 8);
                    Log.i(TAG, "Tap to share, default card is accesscard, set sak to 08.");
                }
            } else {
                restoreHCEAccessCardWhenIosShare();
            }
            // Same condition as in enterNfcShareMode, so the mask saved there is put back and then
            // cleared.
            if (mLastListenMask == 1 || isCupCard()
                || (defaultAid != null && defaultAid.startsWith("A0000003964D344D1061707056434D"))) {
                NfcChipDeviceImpl.getInstance().setListenTechMask(mLastListenMask);
                mLastListenMask = 0;
                if (NfcService.DBG) {
                    Log.d(TAG, "restore mLastListenMask:" + mLastListenMask);
                }
            }
            if (mIsDisablePollingByCamera) {
                NfcChipDeviceImpl.getInstance().setPollingTechMask(0x00);
            } else {
                // The older path restores mask 0x0F, not the 271 used on V2.
                NfcChipDeviceImpl.getInstance().setPollingTechMask(0x0F);
            }
            setOnlyVPollingFlag(false);
        }
        Log.d(TAG, "enableNfcShareMode false out");
        Log.i(TAG, "restoreRfConfig == " +  enabledState);
        NfcTapToShareRecorder.getInstance().tapWithIosUpLoadDisableShareModeEvent(enabledState);
        return enabledState;
    }

    /**
     * Pending share timers are dropped before entering or leaving, so a delayed message cannot
     * undo the new mode.
     */
    public boolean enableNfcShareMode(boolean enable) {
        if (mIsSupportTapToShareV2) {
            removeTapToShareMessageEvent();
        } else if (mIsSupportTapToShareWithIos) {
            removeTapToShareWithIosMessageEvent();
        }
        if (enable) {
            return enterNfcShareMode();
        }
        return exitNfcShareMode();
    }

    public boolean isNfcShareMode() {
        return mNfcShareMode;
    }

    /**
     * Edits the list in place: with ifNeed set and share mode on, every service registering either
     * NDEF AID is removed unless it is the named component, which leaves that component to answer
     * NDEF selects.
     */
    public void filterIosNdefServices(List<ApduServiceInfo> services, boolean ifNeed) {
        ComponentName Comp = new ComponentName("com.heytap.accessory", "com.oplus.pantaconnect.discovery.adapter.nfc.IosHostApduService");
        if (ifNeed && (mIsSupportTapToShareWithIos || mIsSupportTapToShareV2) && isNfcShareMode()) {
            Iterator<ApduServiceInfo> it = services.iterator();
            while (it.hasNext()) {
                ApduServiceInfo apduServiceInfo = it.next();
                if ((apduServiceInfo.getAids().contains(NDEF_V1_AID) || apduServiceInfo.getAids().contains(NDEF_V2_AID)) && !apduServiceInfo.getComponent().equals(Comp)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Runs only when HCE access card mode is 1 and no share override is recorded; the recorded
     * flag keeps a second call from saving an already changed SAK as the original.
     */
    private void disableHCEAccessCardWhenIosShare() {
        boolean hceAccessCardMode = true;
        if (Settings.Global.getInt(mContext.getContentResolver(), HCE_ACCESS_CARD_MODE, 0) == 1) {
            if (Settings.Global.getInt(mContext.getContentResolver(), TAP_TO_SHARE_HAS_SET_SAK, 0) != 0) {
                hceAccessCardMode = false;
            }
            if (hceAccessCardMode) {
                String accessCardAtqa = Settings.Global.getString(mContext.getContentResolver(), HCE_ACCESS_CARD_ATQA);
                byte[] atqaData = CplcUtils.toByteArray(accessCardAtqa);
                String accessCardSak = Settings.Global.getString(mContext.getContentResolver(), HCE_ACCESS_CARD_SAK);
                byte[] sakData = CplcUtils.toByteArray(accessCardSak);
                String accessCardUid = Settings.Global.getString(mContext.getContentResolver(), HCE_ACCESS_CARD_UID);
                byte[] uidData = CplcUtils.toByteArray(accessCardUid);
                if (sakData != null && sakData.length > 0) {
                    // Sets bit 0x20 of the first SAK byte, e.g. 0x08 becomes 0x28; the unchanged
                    // hex strings are the ones saved for restore.
                    sakData[0] = (byte) (sakData[0] | 32);
                }
                if (atqaData == null || sakData == null || uidData == null) {
                    Log.e(TAG, "disableHCEAccessCardWhenIosShare Null pointer error");
                } else if (!NfcChipDeviceImpl.getInstance().doSetHceTypeAConfig(true, atqaData, sakData, uidData)) {
                    Log.e(TAG, "tap to share,close hce access card function failed");
                } else {
                    if (!Settings.Global.putInt(mContext.getContentResolver(), TAP_TO_SHARE_HAS_SET_SAK, 1)) {
                        Log.e(TAG, "PutSettingsProvider: HCE_ACCESS_CARD_MODE = 1 failed!");
                    }
                    if (!Settings.Global.putString(mContext.getContentResolver(), TAP_TO_SHARE_SAVE_HCE_ACCESS_CARD_ATQA, accessCardAtqa)) {
                        Log.e(TAG, "PutSettingsProvider: HCE_ACCESS_CARD_ATQA failed!");
                    }
                    if (!Settings.Global.putString(mContext.getContentResolver(), TAP_TO_SHARE_SAVE_HCE_ACCESS_CARD_SAK, accessCardSak)) {
                        Log.e(TAG, "PutSettingsProvider: HCE_ACCESS_CARD_SAK failed!");
                    }
                    if (!Settings.Global.putString(mContext.getContentResolver(), TAP_TO_SHARE_SAVE_HCE_ACCESS_CARD_UID, accessCardUid)) {
                        Log.e(TAG, "PutSettingsProvider: HCE_ACCESS_CARD_UID failed!");
                    }
                    Log.i(TAG, "tap to share,close hce access card function success");
                }
            }
        }
    }

    /**
     * Reapplies the saved ATQA, SAK and UID and clears the flag; if the chip call fails the flag
     * stays 1, so a later exit tries again.
     */
    private void restoreHCEAccessCardWhenIosShare() {
        if (Settings.Global.getInt(mContext.getContentResolver(), TAP_TO_SHARE_HAS_SET_SAK, 0) == 1) {
            byte[] atqaData = CplcUtils.toByteArray(Settings.Global.getString(mContext.getContentResolver(), TAP_TO_SHARE_SAVE_HCE_ACCESS_CARD_ATQA));
            byte[] sakData = CplcUtils.toByteArray(Settings.Global.getString(mContext.getContentResolver(), TAP_TO_SHARE_SAVE_HCE_ACCESS_CARD_SAK));
            byte[] uidData = CplcUtils.toByteArray(Settings.Global.getString(mContext.getContentResolver(), TAP_TO_SHARE_SAVE_HCE_ACCESS_CARD_UID));
            if (atqaData == null || sakData == null || uidData == null) {
                Log.e(TAG, "disableHCEAccessCardWhenIosShare Null pointer error");
            } else if (!NfcChipDeviceImpl.getInstance().doSetHceTypeAConfig(true, atqaData, sakData, uidData)) {
                Log.e(TAG, "Tap to share, restore hce access card function failed.");
            } else {
                if (!Settings.Global.putInt(mContext.getContentResolver(), TAP_TO_SHARE_HAS_SET_SAK, 0)) {
                    Log.e(TAG, "PutSettingsProvider: HCE_ACCESS_CARD_MODE = 1 failed!");
                }
                Log.i(TAG, "Tap to share, restore hce access card function");
            }
        }
    }

    /**
     * Acts only when a DH SAK is set and is neither 28 nor 20; the original value is saved so
     * restoreSakWhenUsingDH can return to it.
     */
    private void switchSakTo28WhenUsingDH() {
        String curSak1 = Settings.Global.getString(mContext.getContentResolver(), "set_sak_value");
        if (!(curSak1 == null || curSak1.equals(SAK_VALUE_28) || curSak1.equals(SAK_VALUE_20))) {
            if (!NfcUtils.setDhSak(SAK_VALUE_28, "enter_TapToShare_mode")) {
                Log.e(TAG, "tap to share, switch sak to 28 when using DH failed");
                return;
            }
            if (!Settings.Global.putInt(mContext.getContentResolver(), TAP_TO_SHARE_HAS_SET_SAK, 1)) {
                Log.e(TAG, "PutSettingsProvider: TAP_TO_SHARE_HAS_SET_SAK failed!");
            }
            if (!Settings.Global.putString(mContext.getContentResolver(), TAP_TO_SHARE_SAVE_DH_SAK, curSak1)) {
                Log.e(TAG, "PutSettingsProvider: TAP_TO_SHARE_SAVE_DH_SAK failed!");
            }
            Log.i(TAG, "tap to share,switch sak to 28 when using DH success");
        }
    }

    /**
     * Falls back to 08 when the saved SAK is missing or empty; the flag is cleared only after
     * setDhSak succeeds.
     */
    private void restoreSakWhenUsingDH() {
        boolean hasSetSak = true;
        if (Settings.Global.getInt(mContext.getContentResolver(), TAP_TO_SHARE_HAS_SET_SAK, 0) != 1) {
            hasSetSak = false;
        }
        if (hasSetSak) {
            String sakString = Settings.Global.getString(mContext.getContentResolver(), TAP_TO_SHARE_SAVE_DH_SAK);
            if (sakString == null || sakString.isEmpty()) {
                Log.e(TAG, "restoreSakWhenUsingDH, get sakString failed, set sakString to 08");
                sakString = "08";
            }
            if (!NfcUtils.setDhSak(sakString, "exit_TapToShare_mode")) {
                Log.e(TAG, "tap to share, restore sak when using DH failed");
                return;
            }
            if (!Settings.Global.putInt(mContext.getContentResolver(), TAP_TO_SHARE_HAS_SET_SAK, 0)) {
                Log.e(TAG, "PutSettingsProvider: TAP_TO_SHARE_HAS_SET_SAK failed!");
            }
            Log.i(TAG, "tap to share, restore sak when using DH success");
        }
    }

    /**
     * An NDEF AID select shows the peer is a phone, so pending STR or V-polling timers are
     * cancelled to let the session run; the share AID only records an event.
     */
    public void resolveSelectAid(String aidValue) {
        if (aidValue != null) {
            if (aidValue.equals(NDEF_V2_AID) || aidValue.equals(NDEF_V1_AID)) {
                mCupCardProfileMatch = true;
                NfcRfEventStateMachine.getInstance().setProfileMatchResultIsPhone();
                if (mIsSupportTapToShareV2) {
                    removePhoneSTREventMessages();
                } else if (mIsSupportTapToShareWithIos) {
                    removeOnlyVPollingEventMessages();
                }
                if (mNfcShareMode) {
                    NfcTapToShareRecorder.getInstance().tapWithIosUpLoadReceiveNdefAidEvent();
                }
            }
            if (aidValue.equals(TAP_SHARE_AID)) {
                if (mIsSupportTapToShare || mIsSupportTapToShareV2) {
                    NfcTapToShareRecorder.getInstance().tapWithIosUpLoadReceiveOppoAidEvent();
                }
            }
        }
    }

    /**
     * Records an NDEF data event when the command APDU's hex form contains the share marker, in
     * share mode on either peer path.
     */
    public void checkNdefDataEventAndUploadResult(byte[] cmdApdu) {
        if (isNfcShareMode() && (mIsSupportTapToShareWithIos || mIsSupportTapToShareV2)) {
            if (isIosTapNdefDataContains(cmdApdu)) {
                NfcTapToShareRecorder.getInstance().tapWithIosUpLoadSendNdefDataEvent();
            }
        }
    }

    /**
     * Claims FeliCa frames whose NFCID2 equals TAP_TO_SHARE_FELICA_NFCID2 and returns true; false
     * leaves the frame to other handlers, which also happens when no share feature is on or either
     * argument is null.
     */
    public boolean resolveFelicaData(byte[] data, String nfcId2) {
        if (!(mIsSupportTapToShare || mIsSupportTapToShareWithIos || mIsSupportTapToShareV2) || data == null || nfcId2 == null) {
            return false;
        }
        if (nfcId2.equals("4F50504F2E434F4D")) {
            tapToShareCardBasedOnFelica(data, mContext);
            if (isNfcShareMode()) {
                NfcTapToShareRecorder.getInstance().tapWithIosUpLoadReceiveOppoAidEvent();
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when share handling claims the tag. On V2 it also claims a tag with no NDEF
     * message in share mode while STR runs, unless the tag offers only NfcB: polling goes off and
     * MSG_STOP_WAIT_VAS_STR_V2_EVENT follows 1500 ms later to stop STR and restore polling 271.
     */
    public boolean resolveDetectTag(NdefMessage ndefMessage, Tag tag) {
        if (mIsSupportTapToShareV2) {
            mEndPointTagIsOplus = false;
            if (getOppoTapToShareResult(tag, ndefMessage)) {
                mEndPointTagIsOplus = true;
                return true;
            } else if (ndefMessage == null && isNfcShareMode() && TapToShareEvent.this.isTapFieldDetectEnabled()
                       && (tag.getTechList().length != 1 || !tag.getTechList()[0].equals(NfcB.class.getName()))) {
                Log.d(TAG, "No acme Aid:in sharemode,disconnect to detect vas");
                NfcChipDeviceImpl.getInstance().setPollingTechMask(0);
                mIsQppEnable = false;
                NfcTapToShareRecorder.getInstance().tapWithIosUpLoadDisablePollingEvent();
                sendDelayedMessage(10, 1500/*VAS_WAIT_STR_TIME*/);
                return true;
            }
        } else {
            if (mIsSupportTapToShareWithIos) {
                removeOnlyVPollingEventMessages();
            }
            if ((mIsSupportTapToShare || mIsSupportTapToShareWithIos) && getOppoTapToShareResult(tag, ndefMessage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A present NDEF message must have a first record whose URI starts with the share prefix; with
     * no NDEF message the reader exchange is tried directly.
     */
    public boolean getOppoTapToShareResult(Tag tag, NdefMessage ndefMessage) {
        if (!(mIsSupportTapToShare || mIsSupportTapToShareV2)) {
            return false;
        }
        if (ndefMessage != null && (ndefMessage.getRecords()[0] == null
                                    || ndefMessage.getRecords()[0].toUri() == null
                                    || !ndefMessage.getRecords()[0].toUri().toString().startsWith("https://share.example/clips"))) {
            return false;
        }
        boolean isTapToShareTag = getInstance().tapToShareReader(tag);
        if (NfcService.DBG) {
            Log.d(TAG, "dispatch match tapToShare result = " + isTapToShareTag);
        }
        return isTapToShareTag;
    }

    /**
     * Without the peer-phone paths, registration follows isCupCard or the family argument and
     * nothing is deregistered. With them, the AID prefix or family registers, any other non-null
     * AID deregisters, and a null AID changes nothing.
     */
    public void enableFelicaCardEmulationWhenConfigUpdate(String family) {
        if (!mIsSupportTapToShareWithIos && !mIsSupportTapToShareV2) {
            if (isCupCard() || "cupcard".equals(family)) {
                NfcChipDeviceImpl.getInstance().registerT3tIdentifierWithBlocking(TAP_TO_SHARE_FELICA_SYSTEM_CODE, TAP_TO_SHARE_FELICA_NFCID2, TAP_TO_SHARE_FELICA_T3T_PMM);
            }
            return;
        }
        String defaultAid = Settings.Global.getString(mContext.getContentResolver(), "aid");
        if (defaultAid != null) {
            if (defaultAid.startsWith("A0000003964D344D1061707056434D") || "cupcard".equals(family)) {
                NfcChipDeviceImpl.getInstance().registerT3tIdentifierWithBlocking(TAP_TO_SHARE_FELICA_SYSTEM_CODE, TAP_TO_SHARE_FELICA_NFCID2, TAP_TO_SHARE_FELICA_T3T_PMM);
                return;
            }
            NfcChipDeviceImpl.getInstance().deregisterT3tIdentifierWithBlocking(TAP_TO_SHARE_FELICA_SYSTEM_CODE, TAP_TO_SHARE_FELICA_NFCID2, TAP_TO_SHARE_FELICA_T3T_PMM);
        }
    }

    /**
     * Registers the T3T identifier before an RF config is applied when the default card has the
     * access-card prefix or the card type is cupcard; it never deregisters.
     */
    public void enableFelicaCardEmulationWhenPreRfConfig() {
        if (mIsSupportTapToShareWithIos || mIsSupportTapToShareV2) {
            String defaultAid = Settings.Global.getString(mContext.getContentResolver(), "aid");
            if (NfcService.DBG) {
                Log.d(TAG, "TapToShare check current AID:" + defaultAid);
            }
            String family = Settings.Global.getString(mContext.getContentResolver(), "cardType");
            if ((defaultAid != null && defaultAid.startsWith("A0000003964D344D1061707056434D")) || "cupcard".equals(family)) {
                NfcChipDeviceImpl.getInstance().registerT3tIdentifierWithBlocking(TAP_TO_SHARE_FELICA_SYSTEM_CODE, TAP_TO_SHARE_FELICA_NFCID2, TAP_TO_SHARE_FELICA_T3T_PMM);
            }
        }
    }

    /**
     * Detects an access-card default left with Type A-only listening (mask 4), sets mask 5 and
     * records the event; the caller then re-registers the T3T identifier.
     */
    private boolean isTypeFCardEmulationAbnormallyClosed() {
        int listenMask =  Settings.Global.getInt(mContext.getContentResolver(), "listenMask", GET_INT_DEF);
        String defaultAid = Settings.Global.getString(mContext.getContentResolver(), "aid");
        if (defaultAid != null && defaultAid.startsWith("A0000003964D344D1061707056434D") && listenMask == ONLY_A_LISTEN_MODE) {
            Log.e(TAG, "Default card is access card, only A card emulation, enable AF card emulation");
            NfcChipDeviceImpl.getInstance().setListenTechMask(TECHMASK_AF);
            NfcTapToShareRecorder.getInstance().upLoadTypeFCardEmulationAbnormallyCloseEvent();
            return true;
        }
        return false;
    }

    /**
     * All patterns match hex text case-insensitively; mPatternOplus exists only on V2 and
     * mPatternVas on V2 or the peer-phone path, the same paths that call the finders.
     */
    private void compilePrivatePattern() {
        if (mIsSupportTapToShareV2) {
            mPatternOplus = Pattern.compile("AB[a-zA-Z0-9]{8}0C040065000000|A6[a-zA-Z0-9]{10}017165|A8[a-zA-Z0-9]{8}0C010065", Pattern.CASE_INSENSITIVE);
        }
        if (mIsSupportTapToShareV2 || mIsSupportTapToShareWithIos) {
            mPatternVas = Pattern.compile("AB[a-zA-Z0-9]{8}0C04006A028905|7E6A028905|AB[a-zA-Z0-9]{8}0C04006A01CF00|7E6A01CF00|AF[a-zA-Z0-9]{8}0C0E006A028905", Pattern.CASE_INSENSITIVE);
        }
    }

    /**
     * find() matches anywhere in the trace, so a frame carrying several records can still match; a
     * match sets mIsDetectOplus and records an event.
     */
    public boolean findReqsOplusString(String lxDebugStr) {
        if (lxDebugStr == null || "".equals(lxDebugStr) || !mPatternOplus.matcher(lxDebugStr).find()) {
            return false;
        }
        mIsDetectOplus = true;
        Log.d(TAG, "findReqsOplusString ==" + mIsDetectOplus);
        NfcTapToShareRecorder.getInstance().tapWithIosUpLoadReqsOplusEvent();
        return true;
    }

    public boolean findVasString(String lxDebugStr) {
        if (lxDebugStr == null || "".equals(lxDebugStr) || !mPatternVas.matcher(lxDebugStr).find()) {
            return false;
        }
        mIsDetectVas = true;
        Log.d(TAG, "findVasString ==" + mIsDetectVas);
        NfcTapToShareRecorder.getInstance().tapWithIosUpLoadVasEvent();
        return true;
    }

    /**
     * Compiles its pattern on every call and sets no field; callers set mIsDetectLpcd themselves.
     */
    public boolean findLpcdWakeUpString(String lxDebugStr) {
        if (lxDebugStr == null || "".equals(lxDebugStr)) {
            return false;
        }
        return Pattern.compile("19[a-zA-Z0-9]{16}0C", Pattern.CASE_INSENSITIVE).matcher(lxDebugStr).find();
    }

    /**
     * cardType cupcard wins; otherwise a listenMask of 1 also counts as a cup card, while an unset
     * listenMask reads as 7 and gives false.
     */
    public boolean isCupCard() {
        String cardType = Settings.Global.getString(mContext.getContentResolver(), "cardType");
        if ("cupcard".equals(cardType)) {
            if (NfcService.DBG) {
                Log.d(TAG, "CUP card");
            }
            return true;
        } else if (Settings.Global.getInt(mContext.getContentResolver(), "listenMask", GET_INT_DEF) != 1) {
            return false;
        } else {
            if (NfcService.DBG) {
                Log.d(TAG, "listenMask == 1 [Only Felica card emulation],treat as cup card");
            }
            return true;
        }
    }

    private void removePhoneSTREventMessages() {
        if (mHandler.hasMessages(MSG_START_PHONE_DETECT_STR_V2_EVENT)) {
            mHandler.removeMessages(MSG_START_PHONE_DETECT_STR_V2_EVENT);
        }
    }

    /**
     * Drops the three V2 STR timers and clears all three detect flags so a new share session
     * starts without stale results.
     */
    private void removeTapToShareMessageEvent() {
        if (mHandler.hasMessages(MSG_START_PHONE_DETECT_STR_V2_EVENT)) {
            mHandler.removeMessages(MSG_START_PHONE_DETECT_STR_V2_EVENT);
        }
        if (mHandler.hasMessages(MSG_STOP_PHONE_DETECT_STR_V2_EVENT)) {
            mHandler.removeMessages(MSG_STOP_PHONE_DETECT_STR_V2_EVENT);
        }
        if (mHandler.hasMessages(MSG_STOP_WAIT_VAS_STR_V2_EVENT)) {
            mHandler.removeMessages(MSG_STOP_WAIT_VAS_STR_V2_EVENT);
        }
        mIsDetectVas = false;
        mIsDetectOplus = false;
        mIsDetectLpcd = false;
    }

    /**
     * Restarts V-only polling at once, replacing any delayed request; outside share mode it does
     * nothing.
     */
    public void switchToVPollingMode() {
        if (isNfcShareMode()) {
            if (mHandler.hasMessages(MSG_ONLY_V_POLLING_EVENT)) {
                mHandler.removeMessages(MSG_ONLY_V_POLLING_EVENT);
            }
            sendDelayedMessage(MSG_ONLY_V_POLLING_EVENT, 0);
        }
    }

    public void removeOnlyVPollingEventMessages() {
        if (mHandler.hasMessages(MSG_ONLY_V_POLLING_EVENT)) {
            mHandler.removeMessages(MSG_ONLY_V_POLLING_EVENT);
        }
    }

    /**
     * A still-pending VAS stop means STR is running, so it is stopped here directly in place of
     * the dropped message.
     */
    public void removeTapToShareWithIosMessageEvent() {
        if (mHandler.hasMessages(MSG_VAS_DETECT_START_STR_EVENT)) {
            mHandler.removeMessages(MSG_VAS_DETECT_START_STR_EVENT);
        }
        if (mHandler.hasMessages(MSG_VAS_DETECT_STOP_STR_EVENT)) {
            mHandler.removeMessages(MSG_VAS_DETECT_STOP_STR_EVENT);
            if (NfcChipManager.isSN2XXPN560ChipAbove()) {
                NfcChipDeviceImpl.getInstance().stopNxpExtendedFieldDetectMode();
            } else if (NfcChipManager.isTmsChip()) {
                NfcChipDeviceImpl.getInstance().stopTmsExtendedFieldDetectMode();
            }
        }
        if (mHandler.hasMessages(MSG_ONLY_V_POLLING_EVENT)) {
            mHandler.removeMessages(MSG_ONLY_V_POLLING_EVENT);
        }
    }

    /**
     * Answers reader frames while the phone emulates a FeliCa card. A Check of block 0 returns the
     * payload length from InternalNfcManager in the layout getRemoteDevicePayloadSize expects; any
     * other Check returns the whole payload. An Update is acknowledged, then its data is passed
     * on. Other codes are ignored.
     */
    public void tapToShareCardBasedOnFelica(byte[] cmd, Context context) {
        InternalNfcManager nfcManager = InternalNfcManager.create(context);
        byte[] DEFAULT_CHECK_COMMAND = CplcUtils.toByteArray(TYPE3_TAG_CHECK_COMMAND);
        // Any FeliCa frame reaching here marks the peer as a phone.
        mCupCardProfileMatch = true;
        NfcRfEventStateMachine.getInstance().setProfileMatchResultIsPhone();
        Log.i(TAG, "tap to share card base felica start");
        if (cmd[1] == DEFAULT_CHECK_COMMAND[0]) {
            // true asks InternalNfcManager for the outgoing payload; the Update branch passes
            // false together with incoming data.
            byte[] payload = nfcManager.notifyAndGetApduData(NfcMode.SIMULATION_CARD, NfcType.TYPE_F, true, new byte[0]);
            Log.i(TAG, "tap to share payload: " + CplcUtils.toHexString(payload));
            if ("10064F50504F2E434F4D01AFC9018000".equals(bytesToString(cmd, 0, cmd.length))) {
                // Block 0 reply: one data block whose byte after the fixed 01 is the payload
                // length, e.g. a 20-byte payload puts 14 there; a null payload reports 0.
                String response = new StringBuilder().append("1D07").append(TAP_TO_SHARE_FELICA_NFCID2).append("00").append("0001").append("01").append(String.format("%02X", payload == null ? 0 : payload.length)).append("9000000000000000000000000000").toString();
                NfcChipDeviceImpl.getInstance().sendData(CplcUtils.toByteArray(response));
                if (NfcService.DBG) {
                    Log.d(TAG, "felica card check block 0 response:" + response);
                }
            } else {
                String payHexStr = CplcUtils.toHexString(payload);
                // Rounds up to whole 16-byte blocks: a 20-byte payload gives (15+20)/16 = 2 blocks
                // and 16-4 = 12 zero pad bytes.
                String blockNumber = String.format("%02X", ((TAP_TO_SHARE_SIZE_OF_BLOCK - 1) + payload.length) / TAP_TO_SHARE_SIZE_OF_BLOCK);
                StringBuilder sb = new StringBuilder();
                sb.append(payHexStr);
                int offset = 0;
                if (payload.length % TAP_TO_SHARE_SIZE_OF_BLOCK != 0) {
                    offset = TAP_TO_SHARE_SIZE_OF_BLOCK - (payload.length % TAP_TO_SHARE_SIZE_OF_BLOCK);
                }
                sb.append("00".repeat(offset));
                String ercEncodeData = new StringBuilder().append("07").append(TAP_TO_SHARE_FELICA_NFCID2).append("0000").append(blockNumber).append(sb.toString()).toString();
                // The leading length byte counts itself: for 2 blocks the body is 12 header bytes
                // plus 32 data bytes, so 44+1 = 45, written 2D.
                String response = String.format("%02X", ercEncodeData.length() / 2 + 1) + ercEncodeData;
                NfcChipDeviceImpl.getInstance().sendData(CplcUtils.toByteArray(response));
                if (NfcService.DBG) {
                    Log.d(TAG, "felica card check block n response:" + response);
                }
            }
        } else if (cmd[1] == CplcUtils.toByteArray(TYPE3_TAG_UPDATE_COMMAND)[0]) {
            // Acknowledged before parsing, so the reader gets the Update response even when the
            // data proves invalid.
            NfcChipDeviceImpl.getInstance().sendData(CplcUtils.toByteArray("0C09" + TAP_TO_SHARE_FELICA_NFCID2 + "0000"));
            if (cmd.length > 13) {
                // Byte 13 holds the block count n, the block list fills 2n bytes from index 14,
                // and a length byte at 14+2n precedes the payload; n = 2 puts the length at 18 and
                // data from 19, the frame getPantaconnectPayloadSendToRemoteDev builds.
                int payloadStartPosition = (Byte.toUnsignedInt(cmd[13]) * 2) + 15;
                // Both checks keep copyOfRange inside the frame, including the declared payload
                // length.
                if (cmd.length >= payloadStartPosition
                        && cmd.length >= Byte.toUnsignedInt(cmd[payloadStartPosition - 1]) + payloadStartPosition) {
                    byte[] payload = Arrays.copyOfRange(cmd, payloadStartPosition, Byte.toUnsignedInt(cmd[payloadStartPosition - 1]) + payloadStartPosition);
                    if (NfcService.DBG) {
                        Log.d(TAG, "felica card send payload to pantaconnect:" + CplcUtils.toHexString(payload));
                    }
                    nfcManager.notifyAndGetApduData(NfcMode.SIMULATION_CARD, NfcType.TYPE_F, false, payload);
                    Log.i(TAG, "tap to share card base felica ok");
                    return;
                }
            }
            Log.i(TAG, "tap to share card base felica: data is invalid");
        }
    }

    /**
     * Uppercase hex of len bytes from off, e.g. {0x0A, 0xFF} gives 0AFF; the block 0 comparison in
     * tapToShareCardBasedOnFelica relies on the uppercase form.
     */
    static String bytesToString(byte[] bs, int off, int len) {
        char[] buf = new char[(len * 2)];
        char[] digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        for (int index = 0; index < len; index++) {
            int i = bs[off + index] & 255;
            buf[index * 2] = digits[i >>> 4];
            buf[(index * 2) + 1] = digits[i & 15];
        }
        return new String(buf);
    }

    /**
     * Two hex digits per byte; an odd trailing digit is ignored and non-hex text throws
     * NumberFormatException. Null or empty input gives an empty array.
     */
    public static byte[] hex2bytes(String hexString) {
        if (hexString == null || hexString.length() == 0) {
            return new byte[0];
        }
        byte[] responseBytes = new byte[(hexString.length() / 2)];
        for (int i = 0; i < responseBytes.length; i++) {
            responseBytes[i] = Integer.valueOf(hexString.substring(i * 2, (i * 2) + 2), 16).byteValue();
        }
        return responseBytes;
    }

    /**
     * Lowercase output, e.g. {0x0A, 0xFF} gives 0aff, so callers uppercase it before comparing
     * with uppercase frames; null or empty gives an empty string.
     */
    public static String bytes2hex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        for (byte b : bytes) {
            str.append(String.format("%02x", Integer.valueOf(b & 255)));
        }
        return str.toString();
    }

    public boolean isIosTapNdefDataContains(byte[] cmdApdu) {
        String result = CplcUtils.toHexString(cmdApdu);
        if (result != null) {
            return result.contains("636F6E6E6563742E6F70706F2E636F6D2F6F73686172652F636C697073");
        }
        return false;
    }

    /**
     * Reads block 0 and returns the size the peer declares, or 0 on a wrong-length reply, a size
     * over 200, a mismatch with the expected layout, or an exception. A valid reply is 29 bytes:
     * length, code, 8-byte NFCID2, 2 status bytes, block count and one 16-byte block, with the
     * size at index 14.
     */
    private int getRemoteDevicePayloadSize(NfcF nfcf) {
        try {
            byte[] iPhoneread = nfcf.transceive(CplcUtils.toByteArray("10064F50504F2E434F4D01AFC9018000"));
            if (NfcService.DBG) {
                Log.i(TAG, "The response of tap to share Read block 0:" + bytes2hex(iPhoneread).toUpperCase());
            }
            if (iPhoneread != null && iPhoneread.length == 29) {
                int payloadsize = Byte.toUnsignedInt(iPhoneread[14]);
                if (payloadsize > TAP_TO_SHARE_MAX_PAYLOAD_SIZE) {
                    Log.e(TAG, "tap to share over max payload size error");
                    return 0;
                }
                // Rebuilds the exact block 0 reply the card side sends for this size and requires
                // a full match.
                String responsedata = "1D07" + TAP_TO_SHARE_FELICA_NFCID2 + "00000101XX9000000000000000000000000000".replace("XX", bytes2hex(new byte[]{iPhoneread[14]}).toUpperCase());
                Log.i(TAG, "tap to share Read Block 0 response:" + responsedata);
                if (responsedata.equals(bytes2hex(iPhoneread).toUpperCase())) {
                    return payloadsize;
                }
                Log.e(TAG, "tap to share Read Block 0 response error");
                return 0;
            }
        } catch (Exception e) {
            Log.wtf(TAG, e.getLocalizedMessage());
        }
        return 0;
    }

    /**
     * Reads the payload blocks and passes the bytes to InternalNfcManager; block numbers start at
     * 1 because block 0 carried the size.
     */
    private boolean getRemoteDevPayloadSendToPantaconnect(InternalNfcManager nfcManager, NfcF nfcf, int payloadsize) {
        String responsedata;
        try {
            // E.g. payloadsize 20 gives 2 blocks, so the command has 12 fixed bytes, a count byte
            // and two 2-byte block entries: 17 bytes, prefixed with 18 written as 12.
            int blocknumber = (payloadsize + 15) / 16;
            String msgdata = "064F50504F2E434F4D01AFC9" + String.format("%02X", Integer.valueOf(blocknumber));
            for (int i = 0; i < blocknumber; i++) {
                msgdata = msgdata + "80" + String.format("%02X", Integer.valueOf(i + 1));
            }
            String sendata = String.format("%02X", Integer.valueOf((msgdata.length() / 2) + 1)) + msgdata;
            if (NfcService.DBG) {
                Log.d(TAG, "tap to share 2th send data:" + sendata);
            }
            byte[] fRead = nfcf.transceive(hex2bytes(sendata));
            if (NfcService.DBG) {
                Log.d(TAG, "tap to share Read payload response:" + bytes2hex(fRead).toUpperCase());
            }
            responsedata = "074F50504F2E434F4D0000" + String.format("%02X", Integer.valueOf(blocknumber));
            // Length byte covers the header plus 16 bytes (32 hex chars) per block.
            responsedata = String.format("%02X", Integer.valueOf((responsedata.length() + blocknumber * 32) / 2 + 1)) + responsedata;
            // Only the reply header is compared; the payload then starts at index 13, after the
            // length, code, NFCID2, status and count bytes.
            if (bytes2hex(fRead).toUpperCase().startsWith(responsedata.toUpperCase())) {
                byte[] cmdApdu = Arrays.copyOfRange(fRead, 13, payloadsize + 13);
                if (NfcService.DBG) {
                    Log.d(TAG, "tap to share send data to PantaConnect:" + bytes2hex(cmdApdu));
                }
                nfcManager.notifyAndGetApduData(NfcMode.READER, NfcType.TYPE_F, false, cmdApdu);
                return true;
            }
            Log.e(TAG, "tap to share Read Block N response error");
            return false;
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Fetches the outgoing payload (at least 6 bytes), prefixes its length, pads to whole blocks
     * and writes it with one Update; the peer must answer with the 12-byte Update response. Block
     * numbers start at 0 here.
     */
    private boolean getPantaconnectPayloadSendToRemoteDev(InternalNfcManager nfcManager, NfcF nfcf) {
        try {
            byte[] payload = nfcManager.notifyAndGetApduData(NfcMode.READER, NfcType.TYPE_F, true, new byte[0]);
            if (payload == null || payload.length < 6) {
                Log.e(TAG, "tap to share get the payload address error");
                return false;
            }
            String payloadHex = String.format("%02X", Integer.valueOf(bytes2hex(payload).length() / 2)) + bytes2hex(payload);
            // E.g. 20 payload bytes plus the length byte make 21, padded with 11 zero bytes to 32,
            // so blockNumber is 2.
            payloadHex = payloadHex + "00".repeat(payloadHex.length() / 2 % TAP_TO_SHARE_SIZE_OF_BLOCK == 0 ? 0 : TAP_TO_SHARE_SIZE_OF_BLOCK - ((payloadHex.length() / 2) % TAP_TO_SHARE_SIZE_OF_BLOCK));
            int blockNumber = (payloadHex.length() / 2) / TAP_TO_SHARE_SIZE_OF_BLOCK;
            String msg = "084F50504F2E434F4D01AFC9" + String.format("%02X", Integer.valueOf(blockNumber));
            for (int i = 0; i < blockNumber; i++) {
                msg = msg + "80" + String.format("%02X", Integer.valueOf(i));
            }
            String mergeData = msg + payloadHex;
            // With 2 blocks: 13 command bytes, 4 block-list bytes and 32 data bytes give 49, so
            // the length byte is 50, written 32.
            mergeData = String.format("%02X", Integer.valueOf((mergeData.length() / 2) + 1)) + mergeData;
            if (NfcService.DBG) {
                Log.d(TAG, "tap to share update command:" + mergeData);
            }
            byte[] iPhoneRsp = nfcf.transceive(hex2bytes(mergeData));
            if (NfcService.DBG) {
                Log.d(TAG, "tap to share update response:" + bytes2hex(iPhoneRsp));
            }
            if (iPhoneRsp == null || !bytes2hex(iPhoneRsp).toUpperCase().startsWith("0C094F50504F2E434F4D0000")) {
                return false;
            }
            Log.i(TAG, "tap to share Reader base felica ok");
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Handles only a tag whose ID equals TAP_TO_SHARE_FELICA_NFCID2: size read, payload read, then
     * payload write, with the result recorded; such a tag returns true even when the exchange
     * fails. Any other FeliCa tag is only connected and false is returned.
     */
    public boolean tapToShareReaderBasedOnFelica(Tag tag) {
        int payloadsize;
        InternalNfcManager nfcManager = InternalNfcManager.create(mContext);
        NfcF nfcf = NfcF.get(tag);
        Log.i(TAG, "tap to share Reader base felica start");
        if (!TAP_TO_SHARE_FELICA_NFCID2.equals(bytes2hex(nfcf.getTag().getId()).toUpperCase())) {
            Log.i(TAG, "not equal " + TAP_TO_SHARE_FELICA_NFCID2);
            try {
                nfcf.connect();
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            try {
                nfcf.connect();
                payloadsize = getRemoteDevicePayloadSize(nfcf);
                if (payloadsize > 0) {
                    if (getRemoteDevPayloadSendToPantaconnect(nfcManager, nfcf, payloadsize)) {
                        // The write runs only after a successful read, and its result becomes the
                        // recorded outcome.
                        NfcTapToShareRecorder.getInstance().upLoadEvent(getPantaconnectPayloadSendToRemoteDev(nfcManager, nfcf), "felica_mode");
                    } else {
                        NfcTapToShareRecorder.getInstance().upLoadEvent(false, "felica_mode");
                    }
                }
            } catch (Exception e2) {
                Log.e(TAG, e2.getLocalizedMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Selects the share AID and needs exactly 9000 back, otherwise closes the tag and returns
     * false. After a good select it returns true whatever the data exchange does.
     */
    public boolean tapToShareReaderBasedOnTypeA(IsoDep tag) {
        InternalNfcManager nfcManager;
        byte[] response;
        String responseString;
        try {
            if (!tag.isConnected()) {
                tag.connect();
            }
            nfcManager = InternalNfcManager.create(mContext);
            Log.i(TAG, "tap to share Reader base TypeA start.");
            if (!bytes2hex(tag.transceive(hex2bytes(TAP_TO_SHARE_SELECT_AID_CMD))).equals(SW_SUCCESS)) {
                tag.close();
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
            return false;
        }
        try {
            byte[] payload = nfcManager.notifyAndGetApduData(NfcMode.READER, NfcType.TYPE_A, true, new byte[0]);
            // A null, empty or over-200-byte payload closes the tag without recording a result.
            if (payload == null || payload.length <= 0 || payload.length > TAP_TO_SHARE_MAX_PAYLOAD_SIZE) {
                Log.e(TAG, "Payload is null or payload over max payload size error");
                tag.close();
            } else {
                // One-byte length after the prefix, e.g. a 5-byte payload gives 00CA0101, then 05,
                // then 10 hex digits.
                String tapToShareCmdApdu = TAP_TO_SHARE_GET_DATA_CMD + String.format("%02X", Integer.valueOf(payload.length)) + bytes2hex(payload);
                if (NfcService.DBG) {
                    Log.d(TAG, "tap to share Reader get data command = " + tapToShareCmdApdu);
                }
                response = tag.transceive(hex2bytes(tapToShareCmdApdu));
                responseString = bytes2hex(response);
                if (NfcService.DBG) {
                    Log.d(TAG, "tap to share Reader get data response = " + responseString);
                }
                if (responseString.endsWith(SW_SUCCESS)) {
                    // Strips the trailing 2-byte status word before handing the reply to
                    // InternalNfcManager.
                    nfcManager.notifyAndGetApduData(NfcMode.READER, NfcType.TYPE_A, false, Arrays.copyOfRange(response, 0, response.length - 2));
                    Log.i(TAG, "tap to share Reader base TypeA ok");
                    NfcTapToShareRecorder.getInstance().upLoadEvent(true, "type_a_mode");
                } else {
                    tag.close();
                    NfcTapToShareRecorder.getInstance().upLoadEvent(false, "type_a_mode");
                    Log.e(TAG, "Get data return not equal 9000");
                }
            }
        } catch (IOException e2) {
            Log.e(TAG, e2.getLocalizedMessage());
        }
        return true;
    }

    /**
     * Tries ISO-DEP first, then a tag offering only NfcF; any other tag returns false.
     * Synchronized so two tag dispatches cannot run exchanges at once.
     */
    public synchronized boolean tapToShareReader(Tag tag) {
        boolean tapToshareResult;
        tapToshareResult = false;
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep != null) {
            tapToshareResult = tapToShareReaderBasedOnTypeA(isoDep);
        } else if (tag.getTechList().length == 1 && tag.getTechList()[0].equals(NfcF.class.getName())) {
            tapToshareResult = tapToShareReaderBasedOnFelica(tag);
        }
        return tapToshareResult;
    }

    /**
     * Does nothing outside V2 or while setSTRBlock has blocked STR, and makes no call on chips of
     * neither family.
     */
    public void applySTR() {
        if (mIsSupportTapToShareV2) {
            if (mShouldBlockSTR) {
                Log.d(TAG, "STR blocked due to Google dck service active");
                return;
            }
            Log.d(TAG, "applySTR() called");
            if (NfcChipManager.isSN2XXPN560ChipAbove()) {
                NfcChipDeviceImpl.getInstance().startNxpExtendedFieldDetectMode(PHONE_DETECTED_STR_FOR_NXP_TIME);
            } else if (NfcChipManager.isTmsChip()) {
                NfcChipDeviceImpl.getInstance().startTmsPrivateExtendedFieldDetectMode(PHONE_DETECTED_START_STR_TIME);
            }
        }
    }
    /**
     * Unlike applySTR it checks neither the V2 flag nor the block, so a stop request reaches
     * either chip family.
     */
    public void stopSTR() {
        Log.d(TAG, "stopSTR() called");
        if (NfcChipManager.isSN2XXPN560ChipAbove()) {
            NfcChipDeviceImpl.getInstance().stopNxpExtendedFieldDetectMode();
        } else if (NfcChipManager.isTmsChip()) {
            NfcChipDeviceImpl.getInstance().stopTmsPrivateExtendedFieldDetectMode();
        }
    }

    /**
     * Queries the current STR state from the chip's adapter; on any other chip it reports false.
     */
    public boolean isTapFieldDetectEnabled() {
        if (NfcChipManager.isSN2XXPN560ChipAbove()) {
            NxpNfcAdapter nxpAdapter = NxpNfcAdapter.getNxpNfcAdapter(NfcAdapter.getDefaultAdapter(mContext));
            if (nxpAdapter.isFieldDetectEnabled()) {
                return true;
            }
        } else if (NfcChipManager.isTmsChip()
                && TmsNfcAdapter.getDefaultAdapter(mContext).isTMSFieldDetectEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * In CN, DH setups get SAK 28 through switchSakTo28WhenUsingDH; otherwise, with supercard off,
     * the sak20 feature on and sak20 not already yes, an access-card default gets SAK 32. Other
     * regions rewrite the HCE access card config. A lastsak of 8 or 24 only lets the inner check
     * run.
     */
    public void switchSakto20() {
        if (NfcUtils.isRegionCN()) {
            if (AidSwitchManager.getInstance().isUsingDH()) {
                if (NfcService.DBG) {
                    Log.d(TAG, "TapToShare check isUsingDH: True, switch sak to 28");
                }
                switchSakTo28WhenUsingDH();
                return;
            } else if (!NfcUtils.isEnableSuperCard()) {
                String defaultaid = Settings.Global.getString(mContext.getContentResolver(), "aid");
                int lastsak = Settings.Global.getInt(mContext.getContentResolver(), CONFIG_CARDSAK, 0);
                if (NfcService.DBG) {
                    Log.d(TAG, "TapToShare check current AID:" + defaultaid + "lastsak =" + lastsak);
                }
                if (NfcUtils.isSupportSetSak20Feature() && ((defaultaid != null && defaultaid.startsWith("A0000003964D344D1061707056434D")) || lastsak == 8 || lastsak == 24)
                    && !"yes".equals(Settings.Global.getString(mContext.getContentResolver(), "sak20"))) {
                    if (defaultaid != null && defaultaid.startsWith("A0000003964D344D1061707056434D")) {
                        NfcUtils.setSak(true, 32, "taptoshare for apdu");
                        Log.i(TAG, "Tap to share, set accesscard sak to 20");
                        return;
                    }
                    return;
                }
                return;
            } else {
                return;
            }
        } else {
            disableHCEAccessCardWhenIosShare();
            return;
        }
    }

    /**
     * Mirror of switchSakto20: DH restores the saved SAK, an access-card default gets SAK 8 unless
     * sak20 is no or smart switching owns the SAK, and other regions restore the HCE config.
     */
    public void restoreSak() {
        if (NfcUtils.isRegionCN()) {
            if (AidSwitchManager.getInstance().isUsingDH()) {
                if (NfcService.DBG) {
                    Log.d(TAG, "TapToShare check isUsingDH: True, restore sak");
                }
                restoreSakWhenUsingDH();
            } else if (!NfcUtils.isEnableSuperCard()) {
                String defaultAid = Settings.Global.getString(mContext.getContentResolver(), "aid");
                if (NfcService.DBG) {
                    Log.d(TAG, "TapToShare check current AID:" + defaultAid);
                }
                if (defaultAid != null && defaultAid.startsWith("A0000003964D344D1061707056434D")
                    && (!RealTimeSwitchCardManager.getInstance().isSmartSwitchCardEnabled() || AidSwitchManager.getInstance().isOnlyHasAccesscard())
                    && !"no".equals(Settings.Global.getString(mContext.getContentResolver(), "sak20"))) {
                    NfcUtils.setSak(true, 8, "taptoshare for exit apdu");
                    Log.i("RealTimeSwitchCardManager", "Tap to share, default card is accesscard, set sak to 08.");
                }
                return;
            } else {
                return;
            }
        } else {
            restoreHCEAccessCardWhenIosShare();
        }
    }

    /**
     * Saves listenMask in mLastListenMask and, when it is 1, widens listening to mask 5 so
     * restoreListenMode can return to 1.
     */
    public void enableAPLWhenOnlyFPL() {
        if (mIsSupportTapToShareV2) {
            mLastListenMask = Settings.Global.getInt(OplusNfcInjector.getInstance().getContext().getContentResolver(), "listenMask", GET_INT_DEF);
            if (NfcService.DBG) {
                Log.d(TAG, "get lastListenMask:" + mLastListenMask);
            }
            if (mLastListenMask == 1) {
                // Enable APL because it is needed
                NfcChipDeviceImpl.getInstance().setListenTechMask(TECHMASK_AF);
                Log.d(TAG, "set mLastListenMask: " + TECHMASK_AF);
            }
        }
    }

    /**
     * Restores only when the saved mask is 1, the case enableAPLWhenOnlyFPL widened, then clears
     * it so a second call does nothing.
     */
    public void restoreListenMode() {
        if (mLastListenMask == 1) {
            NfcChipDeviceImpl.getInstance().setListenTechMask(mLastListenMask);
            mLastListenMask = 0;
            if (NfcService.DBG) {
                Log.d(TAG, "restore lastListenMask:" + mLastListenMask);
            }
        }
    }

    /**
     * Default polling mask for V2 callers, or -1 when V2 is off.
     */
    public int setDefaulTechWhenSurpportV2() {
        return mIsSupportTapToShareV2 ? 271 : -1;
    }

    /**
     * Kept for exitNfcShareMode; null or empty means the default config is used there.
     */
    public void updateLastRfConfigStr(String str) {
        mLastRfConfigStr = str;
    }

    /**
     * Runs when STR ends after a detect match. Outside CN with the HCE access card on, or in share
     * mode with both VAS and LPCD seen, it applies the share SAK and listen mask and turns polling
     * off, clearing mIsQppEnable.
     */
    public void resolveDetectVasOrOverseaOplus() {
        if (!NfcUtils.isRegionCN() && HceAccessCard.getInstance().isHceAccessCardEnabled()
            || mNfcShareMode && mIsDetectVas && mIsDetectLpcd) {
            switchSakto20();
            enableAPLWhenOnlyFPL();
            if (mIsQppEnable) {
                NfcChipDeviceImpl.getInstance().setPollingTechMask(0x00);
                mIsQppEnable = false;
            }
        }
    }

    /**
     * Registers once; a failed registration leaves the flag false so a later call can retry.
     * Config type 1 gets the activity list and type 2 the optional package list from the feature
     * config.
     */
    private void registerEidPkgAndWalletActivityObserver() {
        if (mIsActivitySwitchRegistered) {
            return;
        }
        OplusAppSwitchConfig config = new OplusAppSwitchConfig();
        config.addAppConfig(1, Arrays.asList("com.nearme.wallet.nfc.ui.NfcConsumeActivity",
                                             "com.google.android.gms.dck.main.DckActivity",
                                             "com.google.android.gms.dck.entrypoint.EntryPointDckActivity"));
        List<String> foregroundEidPkgWhiteList = getForegroundEidPkgWhiteList();
        if (foregroundEidPkgWhiteList != null) {
            config.addAppConfig(2, foregroundEidPkgWhiteList);
        }
        if (!OplusAppSwitchManager.getInstance().registerAppSwitchObserver(mContext, mAppSwitchObserver, config)) {
            return;
        }
        mIsActivitySwitchRegistered = true;
    }

    /**
     * Returns null when the feature is missing, and then only the activity list is registered.
     */
    public List<String> getForegroundEidPkgWhiteList() {
        NfcFeature eidFeature = NfcFeatureManager.getInstance().getFeature("TAP_TO_SHARE_V2");
        if (eidFeature == null) {
            Log.e(TAG, "TAP_TO_SHARE_V2, feature not available");
            return null;
        }
        return eidFeature.getList("taptoshare_eidread_pkg_list");
    }

    /**
     * Blocks or unblocks STR.
     * @param shouldBlockSTR boolean to block Active Field STR
     */
    public void setSTRBlock(boolean shouldBlockSTR) {
        Log.d(TAG, "setSTRBlock = " + shouldBlockSTR);
        // Blocking also drops any queued STR start so the handler cannot restart STR right after
        // this stop.
        synchronized (this) {
            if (shouldBlockSTR) {
                mShouldBlockSTR = true;
                removePhoneSTREventMessages();
                stopSTR();
            } else {
                mShouldBlockSTR = false;
                applySTR();
            }
        }
    }

    /**
     * The activity callbacks post their work to mHandler, while the app callbacks change polling
     * directly on the calling thread.
     */
    private class AppSwitchObserver implements OplusAppSwitchManager.OnAppSwitchObserver {
        private AppSwitchObserver() {
        }

        /**
         * Entering a listed app swaps polling from 271 to 15 and marks Qpp off; onAppExit reverses
         * it.
         */
        public void onAppEnter(OplusAppEnterInfo info) {
            if (mIsQppEnable) {
                if (NfcService.DBG) {
                    Log.d(TAG, "Qpp affect reading special Eid, need to disable Qpp");
                }
                NfcChipDeviceImpl.getInstance().setPollingTechMask(15);
                mIsQppEnable = false;
            }
        }

        public void onAppExit(OplusAppExitInfo info) {
            if (!mIsQppEnable) {
                if (NfcService.DBG) {
                    Log.d(TAG, "exit foreground, need to enable Qpp");
                }
                NfcChipDeviceImpl.getInstance().setPollingTechMask(271);
                mIsQppEnable = true;
            }
        }

        public void onActivityEnter(OplusAppEnterInfo info) {
            mHandler.post(() -> {
                if (NfcService.DBG) {
                    Log.d(TAG, "SwipePageForeground onActivityEnter, activity = " + info.targetName);
                }
                // Holds STR off while the page is in front; MSG_START_PHONE_DETECT_STR_V2_EVENT
                // checks this flag too.
                mIsSwipePageForeground = true;
                removePhoneSTREventMessages();
                stopSTR();
            });
        }

        public void onActivityExit(OplusAppExitInfo info) {
            mHandler.post(() -> {
                if (NfcService.DBG) {
                    Log.d(TAG, "SwipePageForeground onActivityExit, activity = " + info.targetName);
                }
                mIsSwipePageForeground = false;
                // STR is restarted only when the last field event was off.
                if (!mCarrierOn) {
                    applySTR();
                }
            });
        }
    }

    /**
     * All messages run on one HandlerThread, so the cases below see timer changes in a single
     * order.
     */
    private void initHandlerMessage() {
        HandlerThread t = new HandlerThread(TAG);
        t.start();
        mHandler = new RunnerHandler(t.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                // Field on cancels both field-off timers, so a short gap does not count as the
                // peer leaving.
                case 0:
                    if (hasMessages(MSG_RF_FIELD_DEACTIVATED_OVERTIME)) {
                        if (NfcService.DBG) {
                            Log.d(TAG, "has MSG_RF_FIELD_DEACTIVATED_OVERTIME, remove it");
                        }
                        removeMessages(MSG_RF_FIELD_DEACTIVATED_OVERTIME);
                    }
                    if ((mIsSupportTapToShareWithIos || mIsSupportTapToShareV2) && hasMessages(MSG_RF_FIELD_DEACTIVATED_OVER_450MS)) {
                        if (NfcService.DBG) {
                            Log.d(TAG, "has MSG_RF_FIELD_DEACTIVATED_OVER_450MS, remove it");
                        }
                        removeMessages(MSG_RF_FIELD_DEACTIVATED_OVER_450MS);
                    }
                    if (mIsSupportTapToShare || mIsSupportTapToShareV2) {
                        String family = Settings.Global.getString(mContext.getContentResolver(), "cardType");
                        int listenMask = Settings.Global.getInt(mContext.getContentResolver(), "listenMask", GET_INT_DEF);
                        if (("cupcard".equals(family) || listenMask == 1) && mCupCardProfileMatch) {
                            NfcRfEventStateMachine.getInstance().setProfileMatchResultIsPhone();
                        }
                    }
                    // A pending STR start is pushed back RESTORE_STR_MODE_TIME while STR is off;
                    // if STR is running, a stop is queued 80 ms later unless one already is.
                    if (mIsSupportTapToShareV2) {
                        if (hasMessages(MSG_START_PHONE_DETECT_STR_V2_EVENT) && !TapToShareEvent.this.isTapFieldDetectEnabled()) {
                            removeMessages(MSG_START_PHONE_DETECT_STR_V2_EVENT);
                            sendEmptyMessageDelayed(MSG_START_PHONE_DETECT_STR_V2_EVENT, RESTORE_STR_MODE_TIME);
                        }
                        if (TapToShareEvent.this.isTapFieldDetectEnabled() && !hasMessages(MSG_STOP_PHONE_DETECT_STR_V2_EVENT)) {
                            if (NfcService.DBG) {
                                Log.d(TAG, "stopExtendedFieldDetectMode start after 80ms.");
                            }
                            sendEmptyMessageDelayed(MSG_STOP_PHONE_DETECT_STR_V2_EVENT, PHONE_DETECTED_START_STR_TIME);
                        }
                        // In share mode a returning field cancels the wait-for-VAS stop.
                        if (mNfcShareMode) {
                            if (hasMessages(MSG_STOP_WAIT_VAS_STR_V2_EVENT)) {
                                removeMessages(MSG_STOP_WAIT_VAS_STR_V2_EVENT);
                            }
                            NfcTapToShareRecorder.getInstance().tapWithIosUpLoadOnEvent();
                        }
                    } else if (mIsSupportTapToShareWithIos && TapToShareEvent.this.isNfcShareMode()) {
                        if (NfcChipManager.isSN2XXPN560ChipAbove()) {
                            NxpNfcAdapter nxpAdapter = NxpNfcAdapter.getNxpNfcAdapter(NfcAdapter.getDefaultAdapter(mContext));
                            if (nxpAdapter.isFieldDetectEnabled()) {
                                if (NfcService.DBG) {
                                    Log.d(TAG, "nxp stopExtendedFieldDetectMode start.");
                                }
                                // Code 20000 is dropped from the RF event state machine queue when
                                // STR is on.
                                NfcRfEventStateMachine.getInstance().removeMessages(20000);
                            }
                        } else if (NfcChipManager.isTmsChip()) {
                            TmsNfcAdapter tmsNfcAdapter = TmsNfcAdapter.getDefaultAdapter(mContext);
                            if (tmsNfcAdapter.isFieldDetectEnabled()) {
                                if (NfcService.DBG) {
                                    Log.d(TAG, "nxp stopExtendedFieldDetectMode start.");
                                }
                                NfcRfEventStateMachine.getInstance().removeMessages(20000);
                            }
                        }
                        NfcTapToShareRecorder.getInstance().tapWithIosUpLoadOnEvent();
                    }
                    // Each field-on also checks for Type A-only listening with an access-card
                    // default and re-registers the T3T identifier after that is corrected.
                    if (TapToShareEvent.this.isTypeFCardEmulationAbnormallyClosed()) {
                        TapToShareEvent.this.enableFelicaCardEmulationWhenPreRfConfig();
                    }
                    break;
                // Field off starts the 450 ms and 1000 ms timers, replacing pending ones, so they
                // fire only if the field stays off.
                case 1:
                    Log.i(TAG, "MSG_RF_FIELD_DEACTIVATED");
                    if (mIsSupportTapToShareWithIos || mIsSupportTapToShareV2) {
                        if (hasMessages(MSG_RF_FIELD_DEACTIVATED_OVER_450MS)) {
                            removeMessages(MSG_RF_FIELD_DEACTIVATED_OVER_450MS);
                        }
                        sendEmptyMessageDelayed(MSG_RF_FIELD_DEACTIVATED_OVER_450MS, FIELD_OFF_OVER_450MS_MESSAGE_TIME);
                    }
                    if (hasMessages(MSG_RF_FIELD_DEACTIVATED_OVERTIME)) {
                        removeMessages(MSG_RF_FIELD_DEACTIVATED_OVERTIME);
                        sendDelayedMessage(MSG_RF_FIELD_DEACTIVATED_OVERTIME, MIN_FIELD_MESSAGE_TIME);
                    } else {
                        sendDelayedMessage(MSG_RF_FIELD_DEACTIVATED_OVERTIME, MIN_FIELD_MESSAGE_TIME);
                    }
                    if (NfcUtils.isSupportTapToShareWithIos() && isNfcShareMode()) {
                        NfcTapToShareRecorder.getInstance().tapWithIosUpLoadOffEvent();
                    }
                    break;
                // Applies V polling (mask 8) only when pop-card debug is supported on the matching
                // chip; otherwise nothing happens.
                case 2:
                    Log.i(TAG, "MSG_ONLY_V_POLLING_EVENT");
                    if (NfcUtils.isSupportLxdebugPopCard() && NfcChipManager.isSN2XXPN560ChipAbove()) {
                        mIsDetectVas = false;
                        NfcChipDeviceImpl.getInstance().setPollingTechMask(8);
                        mOnlyVPollingFlag = true;
                        NfcTapToShareRecorder.getInstance().tapWithIosUpLoadOpenVPollingEvent();
                        break;
                    }
                    break;
                // VAS STR starts only when no phone profile has matched, pop-card debug is
                // supported and no card emulation is active; a stop follows 450 ms later.
                case 3:
                    Log.i(TAG, "MSG_VAS_DETECT_START_STR_EVENT");
                    boolean phoneProfileCompareResult = LxDebugProfileCompare.getInstance().getPhoneProfileCompareResult();
                    boolean profileMatchResult = NfcRfEventStateMachine.getInstance().getProfileMatchResult();
                    if (!phoneProfileCompareResult && !profileMatchResult && NfcUtils.isSupportLxdebugPopCard() && !mCardEmulationActivated) {
                        if (NfcChipManager.isSN2XXPN560ChipAbove()) {
                            NfcChipDeviceImpl.getInstance().startNxpExtendedFieldDetectMode(VAS_DETECTED_START_STR_TIME);
                        } else if (NfcChipManager.isTmsChip()) {
                            NfcChipDeviceImpl.getInstance().startTmsExtendedFieldDetectMode(VAS_DETECTED_START_STR_TIME);
                        }
                        if (hasMessages(MSG_VAS_DETECT_STOP_STR_EVENT)) {
                            removeMessages(MSG_VAS_DETECT_STOP_STR_EVENT);
                        }
                        sendDelayedMessage(MSG_VAS_DETECT_STOP_STR_EVENT, WAIT_VAS_DETECTED_STOP_STR_TIME);
                        NfcTapToShareRecorder.getInstance().tapWithIosUpLoadStrEvent();
                        break;
                    }
                    break;
                // After VAS STR: with a VAS match, V polling resumes in 6 s; without one, polling
                // opens to 0xFF first and V polling returns after 6 s.
                case 4:
                    Log.i(TAG, "MSG_VAS_DETECT_STOP_STR_EVENT");
                    if (mIsSupportTapToShareWithIos && NfcUtils.isSupportLxdebugPopCard()) {
                        if (NfcChipManager.isSN2XXPN560ChipAbove()) {
                            NfcChipDeviceImpl.getInstance().stopNxpExtendedFieldDetectMode();
                        } else if (NfcChipManager.isTmsChip()) {
                            NfcChipDeviceImpl.getInstance().stopTmsExtendedFieldDetectMode();
                        }
                        if (mIsDetectVas) {
                            sendDelayedMessage(MSG_ONLY_V_POLLING_EVENT, WAIT_V_POLLING_TIME);
                            break;
                        } else {
                            NfcChipDeviceImpl.getInstance().setPollingTechMask(0xFF);
                            mOnlyVPollingFlag = false;
                            sendDelayedMessage(MSG_ONLY_V_POLLING_EVENT, WAIT_V_POLLING_TIME);
                            NfcTapToShareRecorder.getInstance().tapWithIosUpLoadOpenAbfvPollingEvent();
                            break;
                        }
                    }
                    break;
                // One second of field off with no tag connected clears the profile match and sends
                // notifyNfcAway in share mode; V2 then queues an STR start if none is pending, and
                // the older path returns to V polling at once.
                case 5:
                    Log.i(TAG, "MSG_RF_FIELD_DEACTIVATED_OVERTIME");
                    if (mIsSupportTapToShare || mIsSupportTapToShareV2) {
                        mCupCardProfileMatch = false;
                    }
                    if (mIsSupportTapToShareV2) {
                        if (!mIsTagConnected) {
                            if (isNfcShareMode()) {
                                InternalNfcManager.create(mContext).notifyNfcAway();
                                if (NfcService.DBG) {
                                    Log.d(TAG, "notifyNfcAway after Field off 1 second, and send nfc away");
                                }
                                NfcTapToShareRecorder.getInstance().tapWithIosFieldOffOneSecondResultUploadEvent();
                            }
                            if (!hasMessages(MSG_START_PHONE_DETECT_STR_V2_EVENT)) {
                                sendEmptyMessage(MSG_START_PHONE_DETECT_STR_V2_EVENT);
                            }
                        }
                    } else if (mIsSupportTapToShareWithIos && !mIsTagConnected) {
                        if (hasMessages(MSG_ONLY_V_POLLING_EVENT)) {
                            removeMessages(MSG_ONLY_V_POLLING_EVENT);
                        }
                        if (isNfcShareMode()) {
                            sendDelayedMessage(MSG_ONLY_V_POLLING_EVENT, 0);
                            InternalNfcManager.create(mContext).notifyNfcAway();
                            if (NfcService.DBG) {
                                Log.d(TAG, "enable VPP after Field off 1 second, and send nfc away");
                            }
                            NfcTapToShareRecorder.getInstance().tapWithIosFieldOffOneSecondResultUploadEvent();
                        }
                    }
                    break;
                // 450 ms of field off resets the RF state machine action for cup cards.
                case 6:
                    Log.i(TAG, "MSG_RF_FIELD_DEACTIVATED_OVER_450MS");
                    if (isCupCard()) {
                        NfcRfEventStateMachine.getInstance().setStateActionInit(true);
                        break;
                    }
                    break;
                // Close polling: polling goes to 0, then VAS STR starts 600 ms later through
                // MSG_VAS_DETECT_START_STR_EVENT.
                case 7:
                    NfcChipDeviceImpl.getInstance().setPollingTechMask(0);
                    TapToShareEvent.this.sendDelayedMessage(MSG_VAS_DETECT_START_STR_EVENT, WAIT_VAS_DETECT_TIME);
                    break;
                // Stop phone STR: applies any detect result, stops STR, restores the listen mask
                // when nothing was detected outside share mode, and reschedules STR start after 5
                // s.
                case 8:
                    if (NfcService.DBG) {
                        Log.d(TAG, "MSG_STOP_PHONE_DETECT_STR_V2_EVENT");
                    }
                    if (mIsTagConnected) {
                        Log.d(TAG, "isTagPresent, break");
                        // Returning here leaves STR unscheduled; onTagConnected(false) restarts it
                        // on V2.
                        return;
                    }
                    if (NfcChipManager.isSN2XXPN560ChipAbove()) {
                        NxpNfcAdapter nxpAdapter2 = NxpNfcAdapter.getNxpNfcAdapter(NfcAdapter.getDefaultAdapter(mContext));
                        if (nxpAdapter2.isFieldDetectEnabled()) {
                            if (mIsDetectVas || mIsDetectOplus) {
                                TapToShareEvent.this.resolveDetectVasOrOverseaOplus();
                                if (NfcService.DBG) {
                                    Log.d(TAG, "nxp STR stop.");
                                }
                            }
                            NfcChipDeviceImpl.getInstance().stopNxpExtendedFieldDetectMode();
                        }
                    } else if (NfcChipManager.isTmsChip()) {
                        TmsNfcAdapter tmsNfcAdapter2 = TmsNfcAdapter.getDefaultAdapter(mContext);
                        if (tmsNfcAdapter2.isTMSFieldDetectEnabled()) {
                            if (mIsDetectVas || mIsDetectOplus) {
                                TapToShareEvent.this.resolveDetectVasOrOverseaOplus();
                            }
                            if (NfcService.DBG) {
                                Log.d(TAG, "tms STR stop.");
                            }
                            NfcChipDeviceImpl.getInstance().stopTmsPrivateExtendedFieldDetectMode();
                        }
                    }
                    if (hasMessages(MSG_STOP_PHONE_DETECT_STR_V2_EVENT)) {
                        removeMessages(MSG_STOP_PHONE_DETECT_STR_V2_EVENT);
                    }
                    if (!(mIsDetectVas || mIsDetectOplus || isNfcShareMode())) {
                        restoreListenMode();
                    }
                    if (hasMessages(MSG_START_PHONE_DETECT_STR_V2_EVENT)) {
                        removeMessages(MSG_START_PHONE_DETECT_STR_V2_EVENT);
                    }
                    sendEmptyMessageDelayed(MSG_START_PHONE_DETECT_STR_V2_EVENT, RESTORE_STR_MODE_TIME);
                    break;
                // Start phone STR unless a tag, card emulation, the swipe page, a lock with phone
                // match, or a block stops it; then restores SAK outside share mode, widens
                // listening if needed, starts STR, brings back polling 271 and clears the detect
                // flags.
                case 9:
                    Log.d(TAG, "MSG_START_PHONE_DETECT_STR_EVENT. mIsTagConnected = " + mIsTagConnected + " mCardEmulationActivated = " + mCardEmulationActivated
                            + " mIsSwipePageForeground = " + mIsSwipePageForeground
                            + " NfcInjector.getInstance().isDeviceUnlock() = " + NfcInjector.getInstance().isDeviceLocked()
                            + " mDevicelockDisableSTR = " + mDevicelockDisableSTR);
                    if (mIsTagConnected || mCardEmulationActivated || mIsSwipePageForeground) {
                        Log.d(TAG, "isTagPresent, break");
                        return;
                    }
                    // Locked with a phone match: STR stays off until the user-present receiver
                    // sees the unlock.
                    if (NfcInjector.getInstance().isDeviceLocked()
                            && NfcRfEventStateMachine.getInstance().getProfileMatchResult()) {
                        TapToShareEvent.this.mDevicelockDisableSTR = true;
                        Log.d(TAG, "isDeviceLocked , break");
                        return;
                    }
                    if (mShouldBlockSTR) {
                        Log.d(TAG, "dck or ccc working , break");
                        return;
                    }
                    if (hasMessages(MSG_START_PHONE_DETECT_STR_V2_EVENT)) {
                        removeMessages(MSG_START_PHONE_DETECT_STR_V2_EVENT);
                    }
                    if (!TapToShareEvent.this.isNfcShareMode()) {
                        TapToShareEvent.this.restoreSak();
                    }
                    TapToShareEvent.this.enableAPLWhenOnlyFPL();
                    TapToShareEvent.this.applySTR();
                    if (!mIsQppEnable) {
                        NfcChipDeviceImpl.getInstance().setPollingTechMask(271);
                        mIsQppEnable = true;
                    }
                    mIsDetectVas = false;
                    mIsDetectOplus = false;
                    mIsDetectLpcd = false;
                    break;
                // Wait-for-VAS ended: unless a tag or card emulation is active, stops STR,
                // restores polling 271 and queues an STR restart in 5 s.
                case 10:
                    Log.d(TAG, "MSG_STOP_WAIT_VAS_STR_V2_EVENT");
                    if (!mIsTagConnected && !mCardEmulationActivated) {
                        TapToShareEvent.this.stopSTR();
                        if (!mIsQppEnable) {
                            NfcChipDeviceImpl.getInstance().setPollingTechMask(271);
                            mIsQppEnable = true;
                        }
                        sendEmptyMessageDelayed(MSG_START_PHONE_DETECT_STR_V2_EVENT, RESTORE_STR_MODE_TIME);
                        break;
                    }
                    break;
                // Includes MSG_RECORD_FIELD_FROM_NTF, which is only ever queued as a timer.
                default:
                    if (NfcService.DBG) {
                        Log.d(TAG, "default, Unknown message received");
                        return;
                    }
                    break;
                }
            }
        };
    }
}
