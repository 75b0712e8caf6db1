/*
 * Turns raw RF debug notification buffers from the NFC stack into per-field-session ReaderProfile
 * event lists, and decides whether the external reader behaves like a phone by matching those
 * lists against fixed event tables with timing limits. A private handler thread drives each tap: a
 * field-on notification schedules a check 500 ms later, which tests for type-A exchange, runs
 * phoneProfileCompare, reports the endpoint type to ProfileCompare and then clears the collected
 * sessions. A second, independent collection (setLxdebugEventsForSwitchCard into
 * mAllReaderProfileList) feeds getLxdebugEventsLists, getReaderProfileLists and matching, which
 * compare live events with JSON-stored profiles keyed by uid using relative timing tolerances.
 * Session lists and counters are shared between the stack callback thread and the handler thread,
 * and the methods that touch them are synchronized on the instance.
 */
package com.oplus.nfc.lxdebug;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;

import com.android.nfc.NfcChipManager;
import com.android.nfc.NfcService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.records.NfcStrModeRecorder;
import com.oplus.nfc.rfevents.NfcRfEventStateMachine;
import com.oplus.nfc.smartswitchcard.RealTimeSwitchCardManager;
import com.oplus.nfc.str.ProfileCompare;
import com.oplus.nfc.util.CplcUtils;
import com.oplus.nfc.util.NfcUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Keeps two separate event collections: mReaderProfileList serves the per-tap phone check and is
 * emptied after each decision, while mAllReaderProfileList serves switch-card matching and is
 * emptied only by cleanLxdebugEventForSwitchCard.
 */
public class LxDebugProfileCompare {
    private static final String TAG = "LxDebugProfileCompare";

    /**
     * Delay in milliseconds between field-on and the collection check, and also the ceiling on the
     * gap recorded on a field-on event, so a reader idle for 3 seconds is stored with a gap of
     * 500.
     */
    private static final int LXDEBUG_COLLECT_PERIOD_TIME = 500;
    /**
     * Used by getLxdebugEventsLists: once more than five filtered groups have been emitted, it
     * returns without the trailing group.
     */
    private static final int MAX_READER_PROFILE_COUNT = 5;
    /**
     * Milliseconds a field must stay off before the per-tap result flags are reset; also the age
     * limit checked in overTimeMessageHanding.
     */
    private static final int FIELD_DEACTIVATED_OVERTIME = 1000;
    /**
     * Handler message codes; the activated and deactivated messages come from the stack callback,
     * the period message is self-scheduled, and the overtime message is posted 1000 ms after field
     * loss.
     */
    private static final int MSG_RF_FIELD_ACTIVATED_EVENT = 1;
    private static final int MSG_RF_FIELD_DEACTIVATED_EVENT = 2;
    private static final int MSG_LXDEBUG_COLLECT_PERIOD_EVENT = 3;
    private static final int MSG_RF_FIELD_DEACTIVATED_OVERTIME_EVENT = 4;
    private static final String LXDEBUG_MATCH_ANDROID_PHONE =
            "lxdebug_android_phone";
    private static final String LXDEBUG_MATCH_IOS_PHONE =
            "lxdebug_ios_phone";

    /**
     * Lazily created by getInstance under the class lock.
     */
    private static LxDebugProfileCompare sInstanceLxDebugProfileCompare = null;

    /**
     * Incremented by setHostEmulationActivatedCount; both overflow variants of the Android check
     * require it to be at least 1, and every clean resets it to 0.
     */
    private int mHostEmulationActivatedCount = 0;
    /**
     * Wall-clock time of the last non-empty event parsed by setLxdebugEvents; the next field-on
     * event stores now minus this value as its gap.
     */
    private long mLastL2EventTimeStamp = 0;
    /**
     * The constructor replaces each of these lists with a fixed-size Arrays.asList view of the
     * matching table array, so they are read-only references for roughMatch and exactMatch.
     */
    private List<String> mAndroidReadAccessCardProfileList =
            new ArrayList<String>();
    private List<String> mIosReadAccessCardProfileListPart_1 =
            new ArrayList<String>();
    private List<String> mIosReadAccessCardProfileListPart_2A =
            new ArrayList<String>();
    private List<String> mIosReadAccessCardProfileListPart2_2A =
            new ArrayList<String>();
    private List<String> mIosReadAccessCardProfileListPart3_2A =
            new ArrayList<String>();
    private List<String> mIosReadAccessCardProfileListPart_2B =
            new ArrayList<String>();

    private List<String>
            mAndroidReadAccessCardWithOverflowProfileList_1 =
            new ArrayList<String>();
    private List<String>
            mAndroidReadAccessCardWithOverflowProfileList_2A =
            new ArrayList<String>();
    private List<String>
            mAndroidReadAccessCardWithOverflowProfileList_2B =
            new ArrayList<String>();

    /**
     * Session currently being filled by setLxdebugEvents; it stays null until the first field-on
     * event, so any event parsed before that is dropped.
     */
    private ReaderProfile mReaderProfile = null;
    /**
     * Switch-card counterpart of mReaderProfile, filled only by setLxdebugEventsForSwitchCard.
     */
    private ReaderProfile mLxdebugReaderProfile = null;
    /**
     * Switch-card counterpart of mLastL2EventTimeStamp, kept separate so the two collections
     * compute gaps independently.
     */
    private long mLxdebugLastL2EventTimeStamp = 0;
    /**
     * Counted on every ATQA_SENT_DATA-prefixed event; together with mHaltCount it decides data
     * exchange in checkDataExchange when no session carries a modulation type.
     */
    private int mWupaOrReqaResponseCount = 0;
    /**
     * Counted on each HALT_WITH_ERROR_DATA event; any nonzero value makes the count-based data
     * exchange test fail.
     */
    private int mHaltCount = 0;
    /**
     * Time of the last field-off message, read by overTimeMessageHanding to decide whether the
     * previous tap's results are stale.
     */
    private long mDeactivateTime = 0;
    /**
     * Set once a data exchange was found and compared; while true, both event collection and
     * further checks are skipped until an overtime reset.
     */
    private boolean mLxdebugCollectReachTime = false;
    /**
     * Only ever set to true by the period check and reset to false by the overtime paths, so one
     * positive match sticks for the rest of the tap.
     */
    private boolean mPhoneProfileCompareResult = false;
    /**
     * Written on the handler thread; the no-exchange path reschedules the check only while this is
     * true.
     */
    private boolean mFieldOn = false;
    private boolean mHaveDataExchange = false;
    /**
     * Raised by setClearLxdebugEventTag and consumed by waitCleanLxdebugEvent, which ends its
     * polling early when it sees it.
     */
    private boolean mClearLxdebugEventTag = false;
    private ArrayList<LxdebugEvent> mLxdebugEvents =
        new ArrayList<LxdebugEvent>();

    // Android reader profiles
    String[] mAndroidReadAccessCardProfile = {
            "1708",
            "1711",
            "A807",
            "AB0C0400500057CD",
            "A80752",
            "A60801",
            "1814",
            "A70B5000",
            "1711",
            "A80752",
            "1814",
            "A70B5000",
            "1711",
            "A80752",
            "1814",
            "A80402600",
            "AB0505",
            "A603",
            "1711",
            "A80752",
            "1814",
            "A80402600"
    };
    // Android reader profiles: when overflow happens
    String[] mAndroidReadAccessCardWithOverflowProfile_1 = {
            "1708",
            "1711",
            "A807",
            "AB0C0400500057CD",
            "A80752",
            "A60801",
            "1814",
            "A70B5000",
            "1711",
            "A80752",
            "1814",
            "A70B5000",
            "1711",
            "A80752",
            "1814",
    };

    /**
     * Checked with exactMatch, so a session must hold exactly these three events in this order to
     * qualify as the first half of an overflow pair.
     */
    String[] mAndroidReadAccessCardWithOverflowProfile_2a = {
            "1708",
            "1731",
            "1709",
    };

    /**
     * Must appear within the first 25 events of the session that follows a matching _2a session.
     */
    String[] mAndroidReadAccessCardWithOverflowProfile_2b = {
            "1708",
            "1711",
            "A807",
            "AB0C0400500057CD",
            "A80752",
            "A60801",
            "1814",
    };
    // IOS reader profiles
    String[] mIosReadAccessCardProfile_1 = {
            "1708",
            "1711",
            "A80726",
            "AB0C0400500057CD",
            "A80752",
            "A60801",
            "1814",
            "A804026000",
            "AB0505",
            "AF0409",
            "AB0505",
            "AB0405",
            "AF0515",
            "AB0405",
            "AF0515",
            "AB0405",
            "AF0515",
    };
    // IOS reader profiles, part 2A
    String[] mIosReadAccessCardProfile_2a = {
            "1708",
            "1711",
            "A80726",
            "AB0C0400500057CD",
            "A80752",
            "A60801",
            "1814",
            "A804026000",
            "AB0505",
            "A60308",
            "1711",
            "AB0C0400500057CD",
            "1709",
    };
    // IOS reader profiles, part 2A for TMS chips
    String[] mIosReadAccessCardProfile2_2a = {
            "1708",
            "1711",
            "A80726",
            "AB0C0400500057CD",
            "A80752",
            "A60801",
            "1814",
            "A804026000",
            "AB0505",
            "A60308",
            "1711",
            "1709",
    };
    // IOS reader profiles, part 2A for HCE mode (SAK 08) outside CN
    String[] mIosReadAccessCardProfile3_2a = {
            "1708",
            "1711",
            "A80726",
            "AB0C0400500057CD",
            "A80752",
            "A60801",
            "1814",
            "1711",
            "AB0C0400500057CD",
            "A80752",
            "1814",
            "1709",
    };
    // IOS reader profiles, part 2B
    String[] mIosReadAccessCardProfile_2b = {
            "1708",
            "1711",
            "A80726",
            "AB0C0400500057CD",
            "1709",
    };

    /**
     * The hex constants below are compared with each event's debug data string, by equals or
     * startsWith depending on the caller.
     */
    private static final String REQA_DATA = "A80726";
    private static final String WUPA_DATA = "A80752";

    private static final String TYPE_A_MODULATION_DATA = "1711";
    private static final String TYPE_B_DATA = "1722";
    private static final String TYPE_F_MODULATION_DATA = "1731";

    private static final String ATQA_SENT_DATA = "A807";
    private static final String TYPE_A_ANTICOLLISION_LEVEL_1_DATA =
            "A60801";

    private static final String ACTIVE_ISO14443_3_DATA = "1814";
    private static final String ACTIVE_ISO14443_3_SAK_08 = "181408";
    private static final String ACTIVE_ISO14443_3_SAK_18 = "181418";
    private static final String ACTIVE_ISO14443_3_SAK_28 = "181428";
    private static final String ACTIVE_ISO14443_3_SAK_38 = "181438";

    private static final String TX_5_BYTES_DATA = "AB0505";
    private static final String TX_15_BYTES_DATA = "AF0515";

    private static final String HALT_WITH_ERROR_DATA = "AB0C0400500057CD";

    private static final String CLT_IDLE_OR_OR_CLT_HALT_DATA = "A603";
    private static final String WUPA_OR_REQA_DATA = "A807";

    private static final String FIELD_ON_DATA = "1708";
    private static final String FIELD_OFF_DATA = "1709";
    private static final String RX_5_BYTES_DATA = "AB0405";
    private static final String RX_9_BYTES_DATA = "AF0409";

    /**
     * Both authentication variants share RX_AUTHENTICATION_BLOCK_DATA_PRE, which
     * getLxdebugEventsLists uses so either form is kept.
     */
    private static final String RX_AUTHENTICATION_OX_BLOCK_DATA =
            "A80402600";
    private static final String RX_AUTHENTICATION_O0_BLOCK_DATA =
            "A804026000";
    private static final String RX_AUTHENTICATION_BLOCK_DATA_PRE =
            "A8040260";

    private static final String CLT_IDLE_DATA = "A60308";
    private static final String HALT_DATA = "A70B5000";
    private static final String ERROR_DATA = "AB0C040043000000";

    /**
     * Largest allowed relative timing error in compareProfile: with a stored gap of 200, an
     * observed gap may differ by at most 2 (1%), or by 3 under the car-key threshold of 1.5%.
     */
    private static final float MATCH_THRESHOLD = 0.01f;
    private static final float MATCH_THRESHOLD_CAR_KEY = 0.015f;
    /**
     * Set by matching to the key of the first profile that matches, and readable or overwritable
     * through getMatchedUid and setMatchedUid.
     */
    private String mMatchedUid = "";
    /**
     * Key of the profile currently being compared; matching sets it before each compareProfile
     * call so the threshold choice follows that key.
     */
    private String mCompareKey = "";

    /**
     * Sessions of the current tap; a session joins it only after it has gained a modulation type.
     */
    private ArrayList<ReaderProfile> mReaderProfileList =
            new ArrayList<ReaderProfile>();
    /**
     * Sessions for switch-card matching; unlike mReaderProfileList, a session joins as soon as it
     * receives its first event.
     */
    private ArrayList<ReaderProfile> mAllReaderProfileList;
    private Handler mHandler = null;

    // vivo command patterns
    private static final String VIVO_CMD_PATTERN_1 = "AB[a-zA-Z0-9]{8}0C04003A000000";
    private static final String VIVO_CMD_PATTERN_2 = "A6[a-zA-Z0-9]{10}01713A";
    private static final String VIVO_CMD_PATTERN_3 = "A8[a-zA-Z0-9]{8}0C01003A";

    /**
     * The three alternatives are joined into one case-insensitive regex, and find() accepts a
     * match anywhere inside the hex string, not only at its start.
     */
    private static final Pattern VIVO_PATTERN = Pattern.compile(VIVO_CMD_PATTERN_1 + "|" + VIVO_CMD_PATTERN_2 + "|" + VIVO_CMD_PATTERN_3, Pattern.CASE_INSENSITIVE);

    /**
     * Returns false for null or empty input; otherwise reports whether any of the three command
     * patterns occurs in the string.
     */
    private boolean findVivoCmd(String cmd) {
        if(cmd != null && !cmd.isEmpty()) {
            return VIVO_PATTERN.matcher(cmd).find();
        }
        return false;
    }

    /**
     * The context argument is not read here; settings lookups go through OplusNfcInjector instead.
     */
    public LxDebugProfileCompare(Context context) {
        mAndroidReadAccessCardProfileList =
                Arrays.asList(mAndroidReadAccessCardProfile);
        mIosReadAccessCardProfileListPart_1 =
                Arrays.asList(mIosReadAccessCardProfile_1);
        mIosReadAccessCardProfileListPart_2A =
                Arrays.asList(mIosReadAccessCardProfile_2a);
        mIosReadAccessCardProfileListPart2_2A =
                Arrays.asList(mIosReadAccessCardProfile2_2a);
        mIosReadAccessCardProfileListPart3_2A =
                Arrays.asList(mIosReadAccessCardProfile3_2a);
        mIosReadAccessCardProfileListPart_2B =
                Arrays.asList(mIosReadAccessCardProfile_2b);
        mAndroidReadAccessCardWithOverflowProfileList_1 =
                Arrays.asList(mAndroidReadAccessCardWithOverflowProfile_1);
        mAndroidReadAccessCardWithOverflowProfileList_2A =
                Arrays.asList(mAndroidReadAccessCardWithOverflowProfile_2a);
        mAndroidReadAccessCardWithOverflowProfileList_2B =
                Arrays.asList(mAndroidReadAccessCardWithOverflowProfile_2b);
        mAllReaderProfileList = new ArrayList<ReaderProfile>();

        // The observer is registered before initHandlerMessage runs, which is why the field
        // callback checks mHandler for null and drops notifications that arrive before the handler
        // exists.
        NfcStackEventDispatcher.getInstance().registerNfcStackObserver(
            new NfcStackEventDispatcher.INfcStackCallback() {
            @Override
            public void onRfFieldDetected(boolean detected) {
                Log.i(TAG, "onRfFieldDetected callback");
                if (mHandler != null) {
                    if (detected) {
                        // Field changes are posted to the handler thread so every flag update and
                        // check runs in order on one thread.
                        mHandler.sendEmptyMessageDelayed(
                                MSG_RF_FIELD_ACTIVATED_EVENT, 0);
                    } else {
                        // On field loss the deactivated message is posted at once and the overtime
                        // reset 1000 ms later; a new field-on within that second removes the
                        // pending reset, so a brief dropout keeps the tap's results.
                        mHandler.sendEmptyMessageDelayed(
                                MSG_RF_FIELD_DEACTIVATED_EVENT, 0);
                        mHandler.sendEmptyMessageDelayed(
                                MSG_RF_FIELD_DEACTIVATED_OVERTIME_EVENT,
                                FIELD_DEACTIVATED_OVERTIME);
                    }
                }
            }

            @Override
            public void onLxDebugConfigData(int len, byte[] buff) {
                // The hex string is used only for the command pattern test; parsing works on the
                // raw bytes and the reported len.
                String hex = CplcUtils.byteArrayToHexString(buff, 0);
                if (buff != null) {
                    // Events are collected only until a comparison has been made for this tap, and
                    // not at all when isEnableLxDebugProfileCompare rejects the current card
                    // settings.
                    if (!mLxdebugCollectReachTime
                            && isEnableLxDebugProfileCompare()) {
                        if (NfcService.DBG) {
                            Log.d(TAG, "Collecting lxdebug event");
                        }
                        setLxdebugEvents(buff, len);
                    }
                    // This test runs regardless of collection state, so a matching command marks
                    // the reader as a phone in the state machine even when the table comparison is
                    // disabled.
                    if(findVivoCmd(hex)) {
                        Log.d(TAG, "Collecting lxdebug event vivocmd");
                        NfcRfEventStateMachine.getInstance().setProfileMatchResultIsPhone();
                    }
                }
            }
        });

        initHandlerMessage();
        Log.i(TAG, "LxDebugProfileCompare init");
    }

    /**
     * Creates a dedicated looper thread; all message cases below run on it one at a time.
     */
    private void initHandlerMessage() {
        HandlerThread handlerThread =
                new HandlerThread("LxDebugProfileCompare");
        handlerThread.start();
        mHandler = new RunnerHandler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Holds the current phoneProfileCompare outcome; it is copied to
                // mPhoneProfileCompareResult only when true.
                boolean compareResult = false;
                switch (msg.what) {
                    case MSG_RF_FIELD_ACTIVATED_EVENT:
                        Log.i(TAG, "MSG_RF_FIELD_ACTIVATED_EVENT");
                        mFieldOn = true;
                        // Cancelling the pending reset keeps the previous tap's flags when the
                        // field returns within 1000 ms of going off.
                        if(hasMessages(MSG_RF_FIELD_DEACTIVATED_OVERTIME_EVENT)){
                            if (NfcService.DBG) {
                                Log.d(TAG, "has MSG_RF_FIELD_DEACTIVATED_OVERTIME, remove it");
                            }
                            removeMessages(MSG_RF_FIELD_DEACTIVATED_OVERTIME_EVENT);
                        }
                        // Resets the flags when the last deactivation is older than 1000 ms: with
                        // mDeactivateTime 10000, a field-on at 11500 resets, while one at 10800
                        // keeps the flags.
                        overTimeMessageHanding();
                        // Guarantees a single pending check, so repeated field-on notifications do
                        // not stack extra checks.
                        if (!hasMessages(MSG_LXDEBUG_COLLECT_PERIOD_EVENT)) {
                            sendEmptyMessageDelayed(
                                    MSG_LXDEBUG_COLLECT_PERIOD_EVENT,
                                    LXDEBUG_COLLECT_PERIOD_TIME);
                        }
                        break;
                    case MSG_RF_FIELD_DEACTIVATED_EVENT:
                        mFieldOn = false;
                        // Recorded for overTimeMessageHanding, which compares it with the next
                        // field-on time.
                        mDeactivateTime = System.currentTimeMillis();
                        Log.i(TAG, "MSG_RF_FIELD_DEACTIVATED_EVENT");
                        break;
                    case MSG_LXDEBUG_COLLECT_PERIOD_EVENT:
                        if(NfcService.DBG) Log.d(TAG, "MSG_LXDEBUG_COLLECT_PERIOD_EVENT");
                        // Skipped entirely once this tap already produced a decision or when the
                        // card settings disable comparison.
                        if (!mLxdebugCollectReachTime
                                && isEnableLxDebugProfileCompare()) {
                            // checkDataExchange may also discard all sessions when none carries
                            // type A modulation, so the later steps can see an empty list.
                            boolean checkResult =
                                checkDataExchange();
                            mHaveDataExchange = checkResult;
                            if (checkResult) {
                                mLxdebugCollectReachTime = true;
                                compareResult = phoneProfileCompare();
                                if (compareResult){
                                    mPhoneProfileCompareResult =
                                        compareResult;
                                }

                                Log.i(TAG, "Lxdebug phone profile compare:" +
                                        mPhoneProfileCompareResult);
                                // The endpoint type becomes "smart_phone" on a match, otherwise
                                // "unknown" unless the state machine already holds a phone result,
                                // for example from the command pattern in the stack callback.
                                if (mPhoneProfileCompareResult) {
                                    ProfileCompare.getInstance().setEndpointReaderType("smart_phone");
                                } else {
                                    if (!NfcRfEventStateMachine.getInstance().getProfileMatchResult()) {
                                        ProfileCompare.getInstance().setEndpointReaderType("unknown");
                                    }
                                }
                            } else {
                                // Without exchange the check repeats every 500 ms while the field
                                // stays on, so a tap is evaluated again as more events arrive.
                                Log.i(TAG, "Check Lxdebug, no data exchange.");
                                ProfileCompare.getInstance()
                                        .setEndpointReaderType("no_data_exchange");
                                if (mFieldOn &&
                                        !hasMessages(MSG_LXDEBUG_COLLECT_PERIOD_EVENT)) {
                                    sendEmptyMessageDelayed(
                                            MSG_LXDEBUG_COLLECT_PERIOD_EVENT,
                                            LXDEBUG_COLLECT_PERIOD_TIME);
                                    Log.i(TAG, "Lxdebug, resend MSG_LXDEBUG_COLLECT_PERIOD_EVENT"
                                            + " " + LXDEBUG_COLLECT_PERIOD_TIME + "ms message.");
                                }
                            }
                            if (NfcService.DBG) {
                                // Debug dump of each event as timestamp, gap and data; for example
                                // timestamp 12.5 and gap 0.25 print as " 12.500  {0.250  }
                                // [data] ".
                                ArrayList<ReaderProfile>
                                        readerProfileToFile =
                                        getReaderProfileList();
                                for (int i = 0; i < readerProfileToFile.size(); i++) {
                                    ArrayList<LxdebugEvent> lxdebugEventList =
                                            readerProfileToFile.get(i)
                                                    .getLxdebugEventList();
                                    for (int j = 0; j < lxdebugEventList.size(); j++) {
                                        String lxdebugStr = String
                                                .format("%7.3f",
                                                        lxdebugEventList
                                                                .get(j)
                                                                .getTimeStamp())
                                                + "  {"
                                                + String.format(
                                                "%-7.3f",
                                                lxdebugEventList
                                                        .get(j)
                                                        .getTimeDifference())
                                                + "}"
                                                + "   ["
                                                + lxdebugEventList
                                                .get(j)
                                                .getDebugData()
                                                + "] ";
                                        if (NfcService.DBG) {
                                            Log.d(TAG, "=== " + lxdebugStr);
                                        }
                                    }
                                }
                            }

                            // Sessions are cleared only after a real exchange was judged; in the
                            // no-exchange case checkDataExchange has already discarded them.
                            if (mHaveDataExchange) {
                                // Blocks this handler thread for up to about 300 ms before
                                // clearing, so other queued messages wait until it returns.
                                waitCleanLxdebugEvent();

                                // clean lxdebugEvents
                                cleanLxdebugEvent();
                            }
                        }
                        break;
                    case MSG_RF_FIELD_DEACTIVATED_OVERTIME_EVENT:
                        // Final reset after the field stayed off for 1000 ms, allowing the next
                        // tap to collect and compare again.
                        mLxdebugCollectReachTime = false;
                        mHaveDataExchange = false;
                        mPhoneProfileCompareResult = false;
                        mClearLxdebugEventTag = false;
                        Log.i(TAG, "MSG_RF_FIELD_DEACTIVATED_OVERTIME");
                        break;
                    default:
                        if (NfcService.DBG) Log.d(TAG,
                                "default, Unknown message received");
                        break;
                }
            }
        };
    }

    /**
     * Performs the same reset as the overtime message, and then moves mDeactivateTime to now so a
     * second call right after does not reset again.
     */
    private void overTimeMessageHanding(){
        if (mDeactivateTime + FIELD_DEACTIVATED_OVERTIME <
                System.currentTimeMillis()){
            Log.i(TAG, "overTimeMessageHanding MSG_RF_FIELD_DEACTIVATED_OVERTIME");
            mLxdebugCollectReachTime = false;
            mHaveDataExchange = false;
            mPhoneProfileCompareResult = false;
            mClearLxdebugEventTag = false;
            mDeactivateTime = System.currentTimeMillis();
        }
    }

    /**
     * Reflects only the Android and iOS table comparison; the command pattern match is stored in
     * the state machine, not here.
     */
    public boolean getPhoneProfileCompareResult() {
        return mPhoneProfileCompareResult;
    }

    /**
     * True only after a period check that found data exchange and not yet reset by the overtime
     * paths.
     */
    public boolean getDataExchangeCheckResult() {
        return mHaveDataExchange;
    }

    /**
     * Not synchronized and not reset by the overtime paths; only the clean paths and
     * checkDataExchange set it back to 0.
     */
    public void setHostEmulationActivatedCount() {
        mHostEmulationActivatedCount = mHostEmulationActivatedCount + 1;
        Log.i(TAG, "setHostEmulationActivatedCount:" +
                mHostEmulationActivatedCount);
    }

    /**
     * Synchronized on the class so concurrent first calls create one instance; the constructor
     * starts the handler thread and registers the stack observer.
     */
    public static synchronized LxDebugProfileCompare getInstance() {
        if (null == sInstanceLxDebugProfileCompare) {
            sInstanceLxDebugProfileCompare = new LxDebugProfileCompare(OplusNfcInjector.getInstance().getContext());
        }
        return sInstanceLxDebugProfileCompare;
    }

    /**
     * Reads two global settings on each call: "cardType" equal to "cupcard" disables comparison,
     * as does "listenMask" equal to 1, with 7 used when the setting is absent.
     */
    public boolean isEnableLxDebugProfileCompare() {
        String cardType = Settings.Global.getString(OplusNfcInjector.getInstance().
                getContext().getContentResolver(), "cardType");
        if ("cupcard".equals(cardType)) {
            if (NfcService.DBG) {
                Log.d(TAG, "CUP card, don't support lxdebug pop card");
            }
            return false;
        }
        int listenMask = Settings.Global.getInt(OplusNfcInjector.getInstance().getContext()
                .getContentResolver(), "listenMask", 7);
        // listenMask 1: only Felica card emulation
        if(listenMask == 1) {
            if (NfcService.DBG) {
                Log.d(TAG, "listenMask == 1 [Only Felica card emulation],treat as cup card, don't support lxdebug pop card");
            }
            return false;
        }
        return true;
    }

    /**
     * Walks the events in order and advances through readerProfile whenever an event's data starts
     * with the next expected entry, so it finds the table as a subsequence with gaps. Example:
     * table [1708, 1711, A807] against events 1708, 1722, 1711, A80726 advances at the first,
     * third and fourth events and succeeds if that fourth event's timestamp is below baseTime.
     */
    private boolean roughMatch(List<String> readerProfile,
            ArrayList<LxdebugEvent> lxdebugEventList, float baseTime, int baseLength) {
        int profileIndex = 0;
        int eventCount = lxdebugEventList.size();
        int profileSize = readerProfile.size();

        // Fewer events than table entries cannot contain the subsequence, so it fails without
        // scanning.
        if (eventCount < profileSize) {
            return false;
        } else {
            // Only the first baseLength events are scanned, so a table completing later in a long
            // session is rejected.
            if (eventCount > baseLength) {
                eventCount = baseLength;
            }
            for (int i = 0; i < eventCount; i++) {
                if (lxdebugEventList.get(i).getDebugData().startsWith(readerProfile.get(profileIndex))) {
                    profileIndex++;
                }

                if (profileIndex == profileSize) {
                    // Decided at the event that completes the table, so an in-order match that
                    // finishes too late fails immediately.
                    if (lxdebugEventList.get(i).getTimeStamp() < baseTime) {
                        return true;
                    } else {
                        Log.i(TAG, "RoughMatch error:Time out of range!");
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Requires the session to have exactly the table's length with every event starting with its
     * entry, the first event's gap within diffTime ± diffTimeRange, and the last event's timestamp
     * within baseTime ± baseTimeRange. With the overflow arguments 8, 4, 250, 250 the first gap
     * must lie in 0 to 500 and the last timestamp in 4 to 12.
     */
    private boolean exactMatch(List<String> readerProfile,
            ArrayList<LxdebugEvent> lxdebugEventList,
            float baseTime, float baseTimeRange,
            float diffTime, float diffTimeRange) {
        boolean compareResult = false;
        int profileSize = readerProfile.size();
        int eventCount = lxdebugEventList.size();

        // An empty session is rejected even when the table is also empty, which also keeps the
        // get(0) below in range.
        if (eventCount != profileSize || eventCount == 0) {
            return compareResult;
        } else {
            if (Math.abs(lxdebugEventList.get(0).getTimeDifference() - diffTime)
                    > diffTimeRange) {
                Log.i(TAG, "First exact match error:Time out of range!");
                return false;
            }

            for (int i = 0; i < eventCount; i++) {
                if (!lxdebugEventList.get(i).getDebugData()
                        .startsWith(readerProfile.get(i))) {
                    return false;
                }
            }

            if (Math.abs(lxdebugEventList.get(eventCount - 1).getTimeStamp() - baseTime)
                    > baseTimeRange) {
                Log.i(TAG, "Second exact match error:Time out of range!");
                return false;
            }

            compareResult = true;
        }
        return compareResult;
    }

    /**
     * Returns false at the first activation event whose data is not exactly one of the four SAK
     * constants; a list with no activation events, or only allowed SAK values, returns true.
     */
    private boolean isMifareSak(ArrayList<LxdebugEvent> lxdebugEventList) {
        boolean compareResult = true;
        for (int i = 0; i < lxdebugEventList.size(); i++) {
            if (lxdebugEventList.get(i).getDebugData()
                    .startsWith(ACTIVE_ISO14443_3_DATA)) {
                if (!lxdebugEventList.get(i).getDebugData()
                        .equals(ACTIVE_ISO14443_3_SAK_08)
                        && !lxdebugEventList.get(i).getDebugData()
                                .equals(ACTIVE_ISO14443_3_SAK_18)
                        && !lxdebugEventList.get(i).getDebugData()
                                .equals(ACTIVE_ISO14443_3_SAK_28)
                        && !lxdebugEventList.get(i).getDebugData()
                                .equals(ACTIVE_ISO14443_3_SAK_38)) {
                    compareResult = false;
                    break;
                }
            }
        }
        return compareResult;
    }

    /**
     * Synchronized so the session list cannot be cleared or extended by the callback thread
     * between the two checks.
     */
    private synchronized boolean isAndroidReadAccessCardProfile() {
        boolean result = false;
        result = isAndroidReadAccessCardNoOverflowProfile();
        Log.i(TAG, "isAndroidReadAccessCardNoOverflowProfile:" +
                result);

        if (!result) {
            result = isAndroidReadAccessCardWithOverflowProfile();
            Log.i(TAG, "isAndroidReadAccessCardWithOverflowProfile:" +
                    result);
        }

        return result;
    }

    /**
     * Any single session that contains the full Android table within its first 100 events,
     * finishing before timestamp 500, is enough.
     */
    private boolean isAndroidReadAccessCardNoOverflowProfile() {
        boolean compareResult = false;

        for (int i = 0; i < mReaderProfileList.size(); i++) {
            ArrayList<LxdebugEvent> lxdebugEventList =
                mReaderProfileList.get(i).getLxdebugEventList();
            compareResult = roughMatch(mAndroidReadAccessCardProfileList,
                lxdebugEventList, 500, 100);

            if (compareResult) {
                return true;
            }
        }

        return false;
    }

    /**
     * Covers sessions split because the notification buffer overflowed: one session must
     * rough-match the shortened table, or two consecutive sessions must match the _2a and _2b
     * tables; either way it also needs at least one host emulation activation.
     */
    private boolean isAndroidReadAccessCardWithOverflowProfile() {
        if (mReaderProfileList.size() == 1) {
            ArrayList<LxdebugEvent> lxdebugEventList =
                    mReaderProfileList.get(0).getLxdebugEventList();
            boolean compareResult = roughMatch(
                mAndroidReadAccessCardWithOverflowProfileList_1,
                    lxdebugEventList, 200, 15);
            Log.i(TAG, "mAndroidReadAccessCardWithOverflowProfileList_1 compare:"
                    + compareResult);

            if (compareResult) {
                Log.i(TAG, "compareResult:" + compareResult + "     " +
                        "mHostEmulationActivatedCount:" +
                        mHostEmulationActivatedCount);
                if (compareResult && mHostEmulationActivatedCount >= 1) {
                    return true;
                }
            }
        } else if (mReaderProfileList.size() >= 2) {
            ArrayList<LxdebugEvent> lxdebugEventList =
                    new ArrayList<LxdebugEvent>();
            boolean compareResult = false;

            // Stops one short of the end so that i + 1 always names an existing following session.
            for (int i = 0; i < mReaderProfileList.size() - 1; i++) {
                lxdebugEventList = mReaderProfileList.get(i).getLxdebugEventList();
                compareResult = exactMatch(
                    mAndroidReadAccessCardWithOverflowProfileList_2A,
                    lxdebugEventList, 8, 4, 250, 250);
                Log.i(TAG,
                    "mAndroidReadAccessCardWithOverflowProfileList_2A compare:"
                        + compareResult);

                if (compareResult) {
                    lxdebugEventList =
                            mReaderProfileList.get(i + 1).getLxdebugEventList();
                    compareResult =
                            roughMatch(
                                mAndroidReadAccessCardWithOverflowProfileList_2B,
                                lxdebugEventList, 250, 25);
                    Log.i(TAG,
                            "mAndroidReadAccessCardWithOverflowProfileList_2B "
                                    + "compare:" + compareResult);
                    if (compareResult) {
                        Log.i(TAG, "compareResult:" + compareResult + "     " +
                                "mHostEmulationActivatedCount:" +
                                mHostEmulationActivatedCount);
                        if (compareResult && mHostEmulationActivatedCount >= 1) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * First looks for the complete Part_1 table in any session, then for a consecutive pair whose
     * first session rough-matches a Part 2A variant and whose second exactly matches Part_2B.
     */
    private boolean isIosReadAccessCardProfile() {
        synchronized(LxDebugProfileCompare.this) {
            ArrayList<LxdebugEvent> lxdebugEventList;
            boolean compareResult = false;
            // check whether the NFC chip is a TMS chip
            boolean isTmsChip = NfcChipManager.isTmsChip();
            if (mReaderProfileList.size() >= 1) {
                for (int i = 0; i < mReaderProfileList.size(); i++) {
                    lxdebugEventList = mReaderProfileList.get(i).getLxdebugEventList();
                    compareResult =
                            roughMatch(mIosReadAccessCardProfileListPart_1,
                                    lxdebugEventList, 300, 100);
                    Log.i(TAG, "mIosReadAccessCardProfileList_1 compare:"
                            + compareResult);

                    if (compareResult) {
                        return true;
                    }
                }

                for (int i = 0; i < mReaderProfileList.size() - 1; i++) {
                    lxdebugEventList = mReaderProfileList.get(i).getLxdebugEventList();
                    // The first session of the pair is checked against one of three 2A tables
                    // depending on chip and mode, while the second session always uses the same
                    // _2B table.
                    if (isTmsChip) {
                        compareResult =
                                roughMatch(mIosReadAccessCardProfileListPart2_2A,
                                        lxdebugEventList, 200, 19);
                    } else {
                        compareResult =
                                roughMatch(mIosReadAccessCardProfileListPart_2A,
                                        lxdebugEventList, 200, 19);
                        if (!compareResult && !NfcUtils.isRegionCN() && NfcUtils.isHceMode()) {
                            if (NfcService.DBG) {
                                Log.d(TAG, "try hce mode sak 08 lxdebug list");
                            }
                            compareResult = roughMatch(mIosReadAccessCardProfileListPart3_2A,
                                    lxdebugEventList, 200, 19);
                        }

                    }
                    Log.i(TAG, "mIosReadAccessCardProfileList_2A compare:" + compareResult);

                    if (compareResult) {
                        lxdebugEventList = mReaderProfileList.get(i + 1).getLxdebugEventList();
                        // Arguments 8.3, 1, 250, 250 require the following session's first gap in
                        // 0 to 500 and its last timestamp between 7.3 and 9.3.
                        compareResult =
                                exactMatch(mIosReadAccessCardProfileListPart_2B,
                                        lxdebugEventList, 8.3f, 1, 250, 250);
                        Log.i(TAG, "mIosReadAccessCardProfileList_2B compare:"
                                + compareResult);

                        if (compareResult) {
                            return true;
                        }
                    }
                }
            }
            // Each success returns earlier, so reaching this point means no table matched and the
            // value is false.
            return compareResult;
        }
    }

    /**
     * Called on the handler thread once data exchange is found; the iOS check runs only when the
     * Android check fails, and each match type uploads its own recorder event.
     */
    public boolean phoneProfileCompare() {
        boolean result = false;
        boolean androidProfileCompareResult = isAndroidReadAccessCardProfile();
        Log.i(TAG, "isAndroidReadAccessCardProfile:" +
                androidProfileCompareResult);
        if (androidProfileCompareResult) {
            NfcStrModeRecorder.getInstance().upLoadEvent(true, LXDEBUG_MATCH_ANDROID_PHONE);
        }

        if (!androidProfileCompareResult) {
            boolean iosProfileCompareResult = isIosReadAccessCardProfile();
            Log.i(TAG, "isIosReadAccessCardProfile:" +
                    iosProfileCompareResult);

            if (iosProfileCompareResult) {
                NfcStrModeRecorder.getInstance().upLoadEvent(true, LXDEBUG_MATCH_IOS_PHONE);
            }
            result = iosProfileCompareResult;
        } else {
            result = androidProfileCompareResult;
        }

        return result;
    }

    /**
     * Polls the clear tag up to 30 times, sleeping 10 ms between polls, and consumes the tag when
     * seen; an interruption is only logged and polling continues, and a timeout just logs before
     * the caller clears anyway.
     */
    private void waitCleanLxdebugEvent() {
        // wait until the lxdebug data is transferred then clean it.
        int waitCount = 0;
        for (waitCount = 0; waitCount < 30; waitCount++) {
            if (mClearLxdebugEventTag) {
                mClearLxdebugEventTag = false;
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ie) {
                Log.i(TAG, "Clean lxdebug InterruptedException.");
            }
        }
        if (waitCount == 30) {
            if (NfcService.DBG) {
                Log.d(TAG, "cleanLxdebugEvent wait timeout,forced cleanup");
            }
        }
    }

    /**
     * Empties each session's own event list as well as the list itself, so any caller still
     * holding the list from getReaderProfileList sees it emptied.
     */
    public synchronized void cleanLxdebugEvent() {
        for (int i = 0; i < mReaderProfileList.size(); i++) {
            mReaderProfileList.get(i).setReaderModulationType("");
            mReaderProfileList.get(i).getLxdebugEventList().clear();
        }
        mReaderProfileList.clear();
        mReaderProfile = null;
        mHostEmulationActivatedCount = 0;
        mWupaOrReqaResponseCount = 0;
        mHaltCount = 0;

        Log.i(TAG, "Clean lxdebug events.");
    }

    /**
     * Touches only the switch-card collection; the per-tap list and counters are left as they are.
     */
    public synchronized void cleanLxdebugEventForSwitchCard() {
        for (int i = 0; i < mAllReaderProfileList.size(); i++) {
            mAllReaderProfileList.get(i).setReaderModulationType("");
            mAllReaderProfileList.get(i).getLxdebugEventList().clear();
        }
        mAllReaderProfileList.clear();
        mLxdebugReaderProfile = null;

        Log.i(TAG, "Clean lxdebug events for switch card.");
    }

    /**
     * Lets an outside caller end the wait in waitCleanLxdebugEvent early; it only sets a plain
     * field read on the handler thread.
     */
    public void setClearLxdebugEventTag() {
        mClearLxdebugEventTag = true;
    }

    /**
     * A session whose modulation type contains "A" means exchange. If sessions exist but none has
     * it, all are discarded; if there are none, exchange is assumed when at least one WUPA/REQA
     * response was counted and no halt with error was.
     */
    public synchronized boolean checkDataExchange() {
        boolean hasDataExchange = false;

        if (mReaderProfileList.size() > 0) {
            for (int i = 0; i < mReaderProfileList.size(); i++) {
                if (mReaderProfileList.get(i).getReaderModulationType()
                        .contains("A")) {
                    hasDataExchange = true;
                    break;
                }
            }

            if (!hasDataExchange) {
                for (int i = 0; i < mReaderProfileList.size(); i++) {
                    mReaderProfileList.get(i).setReaderModulationType("");
                    mReaderProfileList.get(i).getLxdebugEventList().clear();
                }
                mReaderProfileList.clear();
                mReaderProfile = null;
                mHostEmulationActivatedCount = 0;
            }
        } else {
            mHostEmulationActivatedCount = 0;

            Log.i(TAG, "mWupaOrReqaResponseCount:" +
                    mWupaOrReqaResponseCount +
                    "  " + "mHaltCount:" + mHaltCount);
            // For example, two responses and zero halts gives true, while two responses and one
            // halt gives false.
            if (mWupaOrReqaResponseCount > 0 && mHaltCount == 0) {
                hasDataExchange = true;
            }
        }

        return hasDataExchange;
    }

    /**
     * Returns the live list, not a copy, so it changes as events arrive and is emptied by the
     * clean paths.
     */
    public synchronized ArrayList<ReaderProfile> getReaderProfileList() {
        return mReaderProfileList;
    }

    /**
     * Splits the buffer into records whose length is the low four bits of the first byte plus one,
     * so a first byte of 0x23 yields a four-byte record. A field-on record starts a new session;
     * other records update the current session's modulation type and counters and are appended to
     * it. It always returns true.
     */
    public synchronized boolean setLxdebugEvents(byte[] buff, int len) {
        int currMsgLen = 0;
        int readOffset = 0;
        while (readOffset < len) {
            currMsgLen = (0x0F & buff[readOffset]) + 1;
            LxdebugEvent event = new LxdebugEvent(
                    Arrays.copyOfRange(buff, readOffset,
                            readOffset + currMsgLen));
            if (event.getDebugData() != "") {
                // The field-on gap is the time since the previous parsed event, capped at 500 ms;
                // for example 120 ms is kept while 2 s becomes 500.
                if (FIELD_ON_DATA.equals(event.getDebugData())) {
                    long timeDiff = System.currentTimeMillis() -
                            mLastL2EventTimeStamp;
                    if (timeDiff > LXDEBUG_COLLECT_PERIOD_TIME) {
                        timeDiff = LXDEBUG_COLLECT_PERIOD_TIME;
                    }
                    // If the previous session had modulation and did not end in field off, events
                    // were lost, so a synthetic field-off carrying the last timestamp is appended
                    // and the new session's gap is zeroed to mark the break.
                    if(mReaderProfile != null
                            && (mReaderProfile.getReaderModulationType() != "")) {
                        LxdebugEvent lastDebugEvent = mReaderProfile.getLxdebugEventList()
                                .get(mReaderProfile.getLxdebugEventList().size()-1);
                        if(!FIELD_OFF_DATA.equals(lastDebugEvent.getDebugData())) {
                            mReaderProfile.getLxdebugEventList().add(
                                    new LxdebugEvent(lastDebugEvent.getTimeStamp(),0,
                                            FIELD_OFF_DATA));
                            timeDiff = 0;
                            Log.i(TAG, "Lxdebug NTF buffer overflow happens, add FIELD_OFF_DATA event");
                        }
                    }
                    mReaderProfile = new ReaderProfile();
                    event.settimeDifference(timeDiff);
                    // Field changes seen in the debug data are reported to the dispatcher,
                    // alongside the stack's own field callbacks.
                    NfcStackEventDispatcher.getInstance().notifyLxdebugRfFieldDetected(true);
                } else {
                    if(FIELD_OFF_DATA.equals(event.getDebugData()))
                    {
                        NfcStackEventDispatcher.getInstance().notifyLxdebugRfFieldDetected(false);
                    }
                    if (mReaderProfile != null) {
                        if (TYPE_A_ANTICOLLISION_LEVEL_1_DATA
                                .equals(event.getDebugData())) {
                            mReaderProfile.appendReaderModulationType("A");
                        } else if (event.getDebugData().startsWith(ATQA_SENT_DATA)) {
                            if(mReaderProfileList.size() >= 1 && (mReaderProfileList.get(mReaderProfileList.size() - 1)
                                    .getReaderModulationType().contains("A"))) {
                                mReaderProfile.appendReaderModulationType("A");
                            }
                            mWupaOrReqaResponseCount += 1;
                        } else if (HALT_WITH_ERROR_DATA
                                .equals(event.getDebugData())) {
                            mHaltCount += 1;
                        } else if (TYPE_B_DATA
                                .equals(event.getDebugData())) {
                            // type B modulation does not change the reader modulation type
                        } else if (TYPE_F_MODULATION_DATA
                                .equals(event.getDebugData())) {
                            mReaderProfile.appendReaderModulationType("F");
                        }
                    }
                }

                // Appends the event unless it is a field off directly after another field off, and
                // lists the session once it has a modulation type; the contains check keeps it
                // from being listed twice.
                if (mReaderProfile != null) {
                    LxdebugEvent lastDebugEvent = null;
                    if (mReaderProfile.getLxdebugEventList().size() > 0) {
                        lastDebugEvent = mReaderProfile.getLxdebugEventList()
                                .get(mReaderProfile.getLxdebugEventList().size()-1);
                    }
                    // if the last event is field off, filter the following field off event
                    if(!(FIELD_OFF_DATA.equals(event.getDebugData())
                            && lastDebugEvent != null
                            && (FIELD_OFF_DATA.equals(lastDebugEvent.getDebugData())))) {
                        mReaderProfile.getLxdebugEventList().add(event);
                    }

                    if ((mReaderProfile.getReaderModulationType() != "")
                            && (!mReaderProfileList.contains(mReaderProfile))) {
                        mReaderProfileList.add(mReaderProfile);
                    }
                }
                // Updated for every non-empty record, so the next field-on gap is measured from
                // the most recent event.
                mLastL2EventTimeStamp = System.currentTimeMillis();
            }
            readOffset += currMsgLen;
        }

        return true;
    }

    /**
     * Same record splitting and overflow repair as setLxdebugEvents, but it keeps its own session
     * and timestamp, sends no dispatcher notifications, updates no counters, and lists a session
     * as soon as it has any event.
     */
    public synchronized void setLxdebugEventsForSwitchCard(byte[] buff, int len) {
        int currMsgLen = 0;
        int readOffset = 0;
        while (readOffset < len) {
            currMsgLen = (0x0F & buff[readOffset]) + 1;
            LxdebugEvent event = new LxdebugEvent(
                    Arrays.copyOfRange(buff, readOffset,
                            readOffset + currMsgLen));
            if (event.getDebugData() != "") {
                if (FIELD_ON_DATA.equals(event.getDebugData())) {
                    long timeDiff = System.currentTimeMillis() -
                            mLxdebugLastL2EventTimeStamp;
                    if (timeDiff > LXDEBUG_COLLECT_PERIOD_TIME) {
                        timeDiff = LXDEBUG_COLLECT_PERIOD_TIME;
                    }
                    if(mLxdebugReaderProfile != null
                        && (mLxdebugReaderProfile.getReaderModulationType() != "")) {
                        LxdebugEvent lastDebugEvent = mLxdebugReaderProfile.getLxdebugEventList()
                                .get(mLxdebugReaderProfile.getLxdebugEventList().size()-1);
                        if(!FIELD_OFF_DATA.equals(lastDebugEvent.getDebugData())) {
                            mLxdebugReaderProfile.getLxdebugEventList().add(
                                    new LxdebugEvent(lastDebugEvent.getTimeStamp(),0,
                                            FIELD_OFF_DATA));
                            timeDiff = 0;
                            Log.i(TAG, "setLxdebugEventsForSwitchCard: "
                                    + "Lxdebug NTF buffer overflow happens, add FIELD_OFF_DATA event");
                        }
                    }

                    mLxdebugReaderProfile = new ReaderProfile();
                    event.settimeDifference(timeDiff);
                } else {
                    if (mLxdebugReaderProfile != null) {
                        if (TYPE_A_ANTICOLLISION_LEVEL_1_DATA
                                .equals(event.getDebugData())) {
                            mLxdebugReaderProfile.appendReaderModulationType("A");
                        } else if (event.getDebugData().startsWith(ATQA_SENT_DATA)) {
                            if(mAllReaderProfileList.size() >= 1 && (mAllReaderProfileList.get(mAllReaderProfileList.size() - 1)
                                    .getReaderModulationType().contains("A"))) {
                                mLxdebugReaderProfile.appendReaderModulationType("A");
                            }
                        } else if (TYPE_F_MODULATION_DATA
                                .equals(event.getDebugData())) {
                            mLxdebugReaderProfile.appendReaderModulationType("F");
                        }
                    }
                }

                if (mLxdebugReaderProfile != null) {
                    LxdebugEvent lastDebugEvent = null;
                    if (mLxdebugReaderProfile.getLxdebugEventList().size() > 0) {
                        lastDebugEvent = mLxdebugReaderProfile.getLxdebugEventList()
                                .get(mLxdebugReaderProfile.getLxdebugEventList().size()-1);
                    }
                    // if the last event is field off, filter the following field off event
                    if(!(FIELD_OFF_DATA.equals(event.getDebugData())
                            && lastDebugEvent != null
                            && (FIELD_OFF_DATA.equals(lastDebugEvent.getDebugData())))) {
                        mLxdebugReaderProfile.getLxdebugEventList().add(event);
                    }

                    if ((!mAllReaderProfileList.contains(mLxdebugReaderProfile))) {
                        mAllReaderProfileList.add(mLxdebugReaderProfile);
                    }
                }
                mLxdebugLastL2EventTimeStamp = System.currentTimeMillis();
            }
            readOffset += currMsgLen;
        }
    }

    /**
     * Copies the session list under the lock, then builds a flat, filtered event list. Each
     * TYPE_A_MODULATION_DATA event opens a new group, and the previous group is kept and counted
     * only if it holds at least three events. A group keeps only its first WUPA/REQA, its first
     * anticollision level 1, every activation or authentication event, and one field off while it
     * still has fewer than three events.
     */
    public ArrayList<LxdebugEvent> getLxdebugEventsLists() {
        ArrayList<LxdebugEvent> lxdebugAllEvents = new ArrayList<LxdebugEvent>();
        ArrayList<ReaderProfile> tempReaderProfileList = null;
        synchronized (this) {
            tempReaderProfileList = new ArrayList<ReaderProfile>(
                    mAllReaderProfileList);
        }
        ArrayList<LxdebugEvent> lxdebugEventList =
                new ArrayList<LxdebugEvent>();
        boolean isWupaOrReqaFlag = false;
        boolean isAStartFlag = false;
        boolean isFieldOffFlag = false;
        int count = 0;
        for (int i = 0; i < tempReaderProfileList.size(); i++) {
            ArrayList<LxdebugEvent> curEventList = tempReaderProfileList.get(i)
                    .getLxdebugEventList();
            for (int j = 0; j < curEventList.size(); j++) {
                if (TYPE_A_MODULATION_DATA.equals(curEventList.get(j)
                        .getDebugData())) {
                    if (lxdebugEventList.size() >= 3) {
                        count++;
                        lxdebugAllEvents.addAll(lxdebugEventList);
                        lxdebugEventList.clear();
                    } else {
                        Log.i(TAG,"lxdebugEventList.clear()...");
                        lxdebugEventList.clear();
                    }
                    lxdebugEventList.add(curEventList.get(j));
                    isWupaOrReqaFlag = false;
                    isAStartFlag = false;
                    isFieldOffFlag = false;
                } else if (!isWupaOrReqaFlag && (curEventList.get(j).getDebugData().startsWith(WUPA_DATA)
                        || curEventList.get(j).getDebugData().startsWith(REQA_DATA))) {
                    lxdebugEventList.add(curEventList.get(j));
                    isWupaOrReqaFlag = true;
                } else if (!isAStartFlag && curEventList.get(j).getDebugData()
                        .equals(TYPE_A_ANTICOLLISION_LEVEL_1_DATA)) {
                    lxdebugEventList.add(curEventList.get(j));
                    isAStartFlag = true;
                } else {
                    if (curEventList.get(j).getDebugData()
                        .startsWith(ACTIVE_ISO14443_3_DATA)
                            || (curEventList.get(j).getDebugData()
                            .startsWith(RX_AUTHENTICATION_BLOCK_DATA_PRE))) {
                        lxdebugEventList.add(curEventList.get(j));
                    } else {
                        if (!isFieldOffFlag && curEventList.get(j).getDebugData()
                                .equals(FIELD_OFF_DATA) && lxdebugEventList.size() < 3) {
                            lxdebugEventList.add(curEventList.get(j));
                            isFieldOffFlag = true;
                        }
                    }
                }
            }

            // Checked after each session: once more than five groups have been kept it returns at
            // once, leaving out the open group.
            if (count > MAX_READER_PROFILE_COUNT) {
                return lxdebugAllEvents;
            }
        }
        if(NfcService.DBG) {
            Log.d(TAG,"count === "+count);
        }
        // The trailing group is added whatever its size, so the result can end with a group of
        // fewer than three events.
        if (count <= MAX_READER_PROFILE_COUNT) {
            lxdebugAllEvents.addAll(lxdebugEventList);
        }
        return lxdebugAllEvents;
    }

    /**
     * Splits the filtered list back into profiles, cutting at each TYPE_A_MODULATION_DATA event
     * once the current profile holds at least three events. A final profile with fewer than three
     * events is dropped, so for example events of sizes 4, 2 and then 3 give two profiles, the
     * 2-event run joining the next one.
     */
    public ArrayList<ReaderProfile> getReaderProfileLists() {
        ArrayList<LxdebugEvent> lxdebugAllEvents = getLxdebugEventsLists();
        ArrayList<ReaderProfile> tempReaderProfileList = new ArrayList<ReaderProfile>();

        ReaderProfile readerProfile = new ReaderProfile();
        for (int i = 0; i < lxdebugAllEvents.size(); i++) {
            if (TYPE_A_MODULATION_DATA.equals(lxdebugAllEvents.get(i).getDebugData())
                    && readerProfile.getLxdebugEventList().size() >= 3) {
                tempReaderProfileList.add(readerProfile);
                readerProfile = new ReaderProfile();
            }
            readerProfile.getLxdebugEventList().add(lxdebugAllEvents.get(i));
        }

        if (readerProfile.getLxdebugEventList().size() >= 3) {
            Log.i(TAG,"add the final reader profile");
            tempReaderProfileList.add(readerProfile);
        }

        if (NfcService.DBG) {
            lxdebugAllEvents = new ArrayList<LxdebugEvent>();
            for (int i = 0; i < tempReaderProfileList.size(); i++) {
                ArrayList<LxdebugEvent> lxdebugEventList = tempReaderProfileList
                        .get(i).getLxdebugEventList();
                for (int j = 0; j < lxdebugEventList.size(); j++) {
                    String lxdebugStr = String.format("%7.3f", lxdebugEventList
                            .get(j).getTimeStamp())
                            + "  {"
                            + String.format("%-7.3f", lxdebugEventList.get(j)
                                    .getTimeDifference())
                            + "}"
                            + "   ["
                            + lxdebugEventList.get(j).getDebugData() + "] ";
                    Log.d(TAG, "############## " + lxdebugStr);
                }
            }
        }

        return tempReaderProfileList;
    }

    /**
     * Compares the leading events of eventList with the profile position by position; on a
     * mismatch it drops the profile's first event and tries again, until the profile or the
     * overlap falls below three events. This removes elements from the caller's profile list.
     */
    private boolean compareProfile(ArrayList<LxdebugEvent> eventList,
            ArrayList<LxdebugEvent> profile) {

        boolean isMatchProfile = false;
        while(true) {
            if(profile.size()<3) {
                return isMatchProfile;
            }
            int len = Integer.min(eventList.size(), profile.size());
            if(len < 3) {
                break;
            }
            boolean eventsIsMatch = true;

            for (int searchIndex = 0; searchIndex < len; searchIndex++) {
                // Positions match on equal data, or when both are activation events, or both start
                // with WUPA or both with REQA, so SAK bytes and the trailing frame data are
                // ignored.
                if (!eventList.get(searchIndex).getDebugData()
                        .equals(
                                profile.get(searchIndex).getDebugData())
                        && !(isStartSakPrefix(eventList.get(searchIndex).getDebugData(),
                                profile.get(searchIndex).getDebugData()))
                        && !isStartReqaOrWupaData(eventList.get(searchIndex).getDebugData(),
                                profile.get(searchIndex).getDebugData())) {
                    eventsIsMatch = false;
                    break;
                }

                // Modulation events are exempt from timing. For others the error is relative to
                // the stored gap: stored 100 and observed 100.8 passes (0.008), while 101.2 fails
                // at 1% but passes at the car-key 1.5%.
                if(!eventList.get(searchIndex).getDebugData().equals(TYPE_A_MODULATION_DATA)) {
                    float error = Math.abs(eventList.get(searchIndex).getTimeDifference()
                            - profile.get(searchIndex).getTimeDifference());

                    // When mCompareKey is null the timing test is skipped and only the data
                    // decides the match.
                    if (null != mCompareKey) {
                        if (RealTimeSwitchCardManager.CAR_KEY_AIDS.contains(mCompareKey)) {
                            if ((error / profile.get(searchIndex).getTimeDifference())
                                    > MATCH_THRESHOLD_CAR_KEY) {
                                eventsIsMatch = false;
                                break;
                            }
                        } else {
                            if ((error / profile.get(searchIndex).getTimeDifference())
                                    > MATCH_THRESHOLD) {
                                eventsIsMatch = false;
                                break;
                            }
                        }
                    }
                }

                if (searchIndex == len - 1) {
                    isMatchProfile = true;
                }
            }
            if(eventsIsMatch) {
                return true;
            }
            profile.remove(0);
        }
        return isMatchProfile;
    }

    /**
     * Deserializes each stored JSON profile with Gson and compares it until one matches, then
     * records its key in mMatchedUid. HashMap iteration order is unspecified, so when several keys
     * would match, which one is recorded is not determined. An empty eventList returns false.
     */
    public boolean matching(ArrayList<LxdebugEvent> eventList, HashMap<String, String> profileMap) {
        boolean isMatchProfile = false;
        if (NfcService.DBG) {
            Log.d(TAG, "enter matching.");
        }
        if (null != eventList && null != profileMap) {
            String keyUid = null;
            if (eventList.size() > 0) {
                for (Iterator<String> iterator = profileMap.keySet().iterator(); iterator.hasNext();) {
                    keyUid = iterator.next();
                    Gson gson = new Gson();
                    String profileJsonStr = profileMap.get(keyUid);
                    // Set before the comparison because compareProfile reads it to choose between
                    // the car-key and default thresholds.
                    mCompareKey = keyUid;
                    if(NfcService.DBG) Log.d(TAG, "key == " + keyUid + ", json == " + profileJsonStr);
                    ArrayList<LxdebugEvent> profile = gson.fromJson(profileJsonStr, new TypeToken<ArrayList<LxdebugEvent>>() {}.getType());
                    if (profile.size() > 0) {
                        isMatchProfile = compareProfile(eventList, profile);
                    }

                    if (isMatchProfile) {
                        mMatchedUid = keyUid;
                        break;
                    }
                }
            }

            if (NfcService.DBG) {
                Log.d(TAG, "isMatchProfile == " + isMatchProfile);
            }
            return isMatchProfile;
        } else {
            if (NfcService.DBG) {
                Log.d(TAG, "event or profilemap is null,return");
            }
            return false;
        }
    }

    public String getMatchedUid() {
        return mMatchedUid;
    }

    public void setMatchedUid(String uid) {
        mMatchedUid = uid;
    }

    /**
     * True only when both strings start with ACTIVE_ISO14443_3_DATA, so two activation events
     * count as equal whatever follows the prefix.
     */
    private boolean isStartSakPrefix(String dataA, String dataB) {
        if (dataA != null && dataB != null && dataA.startsWith(ACTIVE_ISO14443_3_DATA)) {
            return dataB.startsWith(ACTIVE_ISO14443_3_DATA);
        }
        return false;
    }

    /**
     * The test is steered by dataA: a WUPA-prefixed dataA needs a WUPA-prefixed dataB, a
     * REQA-prefixed one needs REQA, and anything else gives false.
     */
    private boolean isStartReqaOrWupaData(String dataA, String dataB) {
        if (dataA != null && dataB != null) {
            if (dataA.startsWith(WUPA_DATA)) {
                return dataB.startsWith(WUPA_DATA);
            } else if (dataA.startsWith(REQA_DATA)) {
                return dataB.startsWith(REQA_DATA);
            }
        }
        return false;
    }
}
