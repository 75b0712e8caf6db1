/*
 * Turns NFC stack callbacks into delayed RF field on and off notifications for the NFC service
 * handler, and tracks whether the remote reader matched a known profile. Apart from the
 * card-emulation flag, the stack callbacks only post messages, so the state changes in
 * handleMessage run in arrival order on this handler's looper. A field-on starts a 500 ms pop-card
 * timer, which schedules a send-on step 100 ms later and restarts a 5 s profile-match clear timer.
 * A field-off schedules the off notification 1000 ms later and is cancelled if the field returns
 * first.
 */
package com.oplus.nfc.rfevents;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.nfc.NfcService;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.lxdebug.LxDebugProfileCompare;
import com.oplus.nfc.nfcselfrecover.NfcSelfRecovery;
import com.oplus.nfc.str.ProfileCompare;
import com.oplus.nfc.taptoshare.TapToShareEvent;
import com.oplus.nfc.util.NfcUtils;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * State machine to handle RF on. This state machine will send a delayed
 * {@link #MSG_RF_FIELD_DEACTIVATED_OVERTIME} in response to an RF off event,
 * and a following RF on event cancels this delayed event. The delayed event
 * notifies the end of the transaction.
 */
public class NfcRfEventStateMachine extends RunnerHandler {

    /**
     * Taken from the NFC service in the constructor; sendOnEventNow and transactionCompleted post
     * this class's MSG_RF_FIELD_ACTIVATED and MSG_RF_FIELD_DEACTIVATED codes to it.
     */
    private Handler mHandler;

    public static final int NCI_PROTOCOL_ISO_DEP = 0x04;
    public static final int NCI_PROTOCOL_NFC_DEP = 0x05;

    /**
     * Handling RF Event callbacks
     */
    public static final int MSG_RF_SELECT_APPLET_EVENT = 0x67;
    public static final int MSG_TRANSACTION_EVENT = 0x11;
    public static final int MSG_RF_FIELD_ACTIVATED = 0x09;
    public static final int MSG_RF_FIELD_DEACTIVATED = 0x0a;

    /**
     * Handling RF Event transaction
     */
    private static final int ADD_SEND_ON_EVENT_TIME = 100;
    /**
     * Posted 100 ms after a pop-card event or an eSE select or transaction event; its handler
     * decides whether to forward the on event.
     */
    public static final int MSG_SEND_ON_EVENT = 20006;
    /**
     * Fires 500 ms after a field-on or a phone profile match. For a field-on at t=0, the pop-card
     * step runs at 500 ms and the send-on step at 600 ms.
     */
    public static final int  MSG_ON_TO_POP_CARD_EVENT = 20000;
	public static final int  ON_TO_POP_CARD_PERIOD_TIME = 500;
    /**
     * Handling apply EVENT_TID
     */
    public static final int EVENT_SELECT_AID = 0x02;
    public static final int EVENT_TRANSACTION = 0x03;

    /**
     * After the field has been turned off, the state machine will wait this
     * many milliseconds before notifying the end of the transaction.
     */
    public static final int STATE_MACHINE_FIELD_DEACTIVATED_OVERTIME = 1000;

    public static final int MIN_FIELD_MESSAGE_TIME = 1000;

    /**
     * Handled as the end of a transaction; a field-on removes every pending copy, so this path
     * posts nothing when the field is off for less than 1000 ms.
     */
    public static final int MSG_RF_FIELD_DEACTIVATED_OVERTIME = 1006;

    /**
     * Lifetime of a profile match in ms. The clear event is re-armed with this delay while card
     * emulation stays active and the match holds.
     */
    public static final int PROFILE_MATCH_CLEAR_TIME= 5000;
    public static final int  MSG_RF_PROFILE_MATCH_CLEAR_EVENT = 1007;

    private static NfcRfEventStateMachine sInstanceNfcRfEventStateMachine;

    /**
     * True when no on event is outstanding on mHandler. Starts true so the first send-on step may
     * post one, and sendOnEventNow and transactionCompleted flip it so that each forwarded on is
     * followed by at most one off.
     */
    private boolean mIsFieldOffBroadcasted = true;
    private boolean mProfileMatch = false;
    private boolean mSwitchCardProfileMatch = false;
    private boolean mIsCardEmulationActivated = false;

    /**
     * Uppercase hex AIDs selected in the current match window, kept in insertion order; emptied
     * whenever the match state is cleared.
     */
    private Set<String> mAidSet = new LinkedHashSet<>();
    /**
     * Wall-clock ms of the last arming of the match timers. It is -1 until first set, which lets
     * the elapsed check in overTimeMessageHanding pass as soon as a clear event is pending.
     */
    private long mProfileMatchStartTime = -1;
    private long mProfileMatchDuration = PROFILE_MATCH_CLEAR_TIME;

    private boolean mFieldOn = false;
    private NfcSelfRecovery mNfcSelfRecovery = null;
    private boolean mNeedStateActionInit = false;

    static final String TAG = "NfcRfEventStateMachine";

    public void setStateActionInit(boolean initNeeded) {
        mNeedStateActionInit = initNeeded;
    }
    public boolean getProfileMatchResult() {
        return mProfileMatch;
    }

    public void setProfileMatch(boolean isMatched) {
        if (NfcService.DBG)
            Log.d(TAG, "setProfileMatch: exec");
        mProfileMatch = isMatched;
    }

    /**
     * Marks the reader as a phone. With tap-to-share support, the pending clear event is dropped
     * and the pop-card timer restarts for a full 500 ms, so the next pop-card step re-arms the 5 s
     * clear timer from that point.
     */
    public void setProfileMatchResultIsPhone() {
        if (NfcService.DBG)
            Log.d(TAG, "mProfileMatch = true, setProfileMatchResultIsPhone");
        mProfileMatch = true;
        ProfileCompare.getInstance().setEndpointReaderType("smart_phone");

        if (NfcUtils.isSupportTapToShareWithIos() || NfcUtils.isSupportTapToShareV2()) {
            if (hasMessages(MSG_RF_PROFILE_MATCH_CLEAR_EVENT)) {
                removeMessages(MSG_RF_PROFILE_MATCH_CLEAR_EVENT);
            }
            // reader is phone, keep mProfileMatch
            if (!hasMessages(MSG_ON_TO_POP_CARD_EVENT)) {
                sendEmptyMessageDelayed(MSG_ON_TO_POP_CARD_EVENT, ON_TO_POP_CARD_PERIOD_TIME);
                mProfileMatchStartTime = System.currentTimeMillis();
            } else {
                // MSG_ON_TO_POP_CARD_EVENT rewait 500ms.
                removeMessages(MSG_ON_TO_POP_CARD_EVENT);
                sendEmptyMessageDelayed(MSG_ON_TO_POP_CARD_EVENT, ON_TO_POP_CARD_PERIOD_TIME);
                mProfileMatchStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Lazily creates the single instance on the looper of the injector's thread handler thread;
     * synchronized so that concurrent first calls build only one.
     */
    public static synchronized NfcRfEventStateMachine getInstance() {
        if (null == sInstanceNfcRfEventStateMachine) {
            sInstanceNfcRfEventStateMachine = new NfcRfEventStateMachine(OplusNfcInjector
                    .getInstance().getThreadHandlerThread().getLooper());
        }
        return sInstanceNfcRfEventStateMachine;
    }

    /**
     * Returns the instance without creating it, so this is null until getInstance has run.
     */
    public static synchronized NfcRfEventStateMachine getNfcRfEventStateMachineObject() {
        return sInstanceNfcRfEventStateMachine;
    }

    public NfcRfEventStateMachine(Looper looper) {
        super(looper);
        mHandler=(Handler) OplusNfcInjector.getInstance().getNfcServiceField("mHandler");
        mNfcSelfRecovery = new NfcSelfRecovery();

        /**
         * Register NFC stack observer
         */
        NfcStackEventDispatcher dispatcher = NfcStackEventDispatcher.getInstance();
        dispatcher.registerNfcStackObserver(
                new NfcStackEventDispatcher.INfcStackCallback(){
            @Override
            public void onNfcTransactionEvent(byte[] aid, byte[] data, String seName){
                Log.i(TAG, "onNfcTransactionEvent callback");

                // Packs AID, data and SE name into one array, which handleMessage reads back as
                // indices 0, 1 and 2.
                byte[][] aidInfo = new byte[3][];
                aidInfo[0] = aid;
                aidInfo[1] = data;
                aidInfo[2] = seName.getBytes();
                sendMessage(obtainMessage(MSG_TRANSACTION_EVENT,aidInfo));
            }

            @Override
            public void onRfFieldDetected(boolean on){
                Log.i(TAG, "onRfFieldDetected callback");

                // A field-off posts the immediate off message and a 1000 ms overtime message. The
                // off handler queues another overtime, and a field-on cancels both.
                if(on){
                    sendEmptyMessageDelayed(MSG_RF_FIELD_ACTIVATED, 0);
                }else {
                    sendEmptyMessageDelayed(MSG_RF_FIELD_DEACTIVATED, 0);
                    sendEmptyMessageDelayed(MSG_RF_FIELD_DEACTIVATED_OVERTIME, 1000);
                }
            }

            @Override
            public void onNotifyRFSelectApplet(byte[][] aidInfo) {
                Log.i(TAG, "onNotifyRFSelectApplet callback");
                // Selected applets are ignored entirely when smart switch card is not supported.
                if (!NfcUtils.isSupportSmartSwitchCard()) {
                    return;
                }
                sendMessage(obtainMessage(MSG_RF_SELECT_APPLET_EVENT,aidInfo));
            }

            @Override
            public void onCardEmulationActivated(boolean isActivated){
                mIsCardEmulationActivated = isActivated;
            }

        });
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_TRANSACTION_EVENT: {
                if (NfcService.DBG)
                    Log.d(TAG, "checkEventsNotify: " + msg.what);
                byte[][] aidInfo = (byte[][]) msg.obj;
                checkEventsNotify(aidInfo[0], getEventID(msg.what),
                        getString(aidInfo[2]));
                break;
            }
            case MSG_RF_SELECT_APPLET_EVENT: {
                if (NfcService.DBG)
                    Log.d(TAG, "checkEventsNotify: " + msg.what);
                byte[][] aidInfo = (byte[][]) msg.obj;
                // Hex-encodes the AID with two uppercase digits per byte, for example {0xA0, 0x00,
                // 0x03} gives "A00003", so the set compares AIDs by content.
                StringBuilder sb = new StringBuilder(aidInfo[0].length);
                for (byte b : aidInfo[0])
                    sb.append(String.format("%02X", b));
                if (!mAidSet.contains(sb.toString())) {
                    mAidSet.add(sb.toString());
                }
                // Once the collected AIDs satisfy isSendNdefAid, the reader counts as matched,
                // which suppresses the on event at the send-on step.
                if (NfcUtils.isSendNdefAid(mAidSet)) {
                    mProfileMatch = true;
                }
                checkEventsNotify(aidInfo[0], getEventID(msg.what),
                        getString(aidInfo[2]));
                break;
            }
            case MSG_RF_FIELD_ACTIVATED: {
                mNfcSelfRecovery.listenMaskRecover();
                // The field returned before the delayed off fired, so it is dropped and the
                // transaction continues without an off event.
                if (hasMessages(MSG_RF_FIELD_DEACTIVATED_OVERTIME)) {
                    // not send off event
                    if (NfcService.DBG)
                        Log.d(TAG,
                                "has MSG_RF_FIELD_DEACTIVATED_OVERTIME, remove it");
                    removeMessages(MSG_RF_FIELD_DEACTIVATED_OVERTIME);
                }
                if (NfcService.DBG)
                    Log.d(TAG, "onRfOnEvent");
                mFieldOn=true;
                // Runs before the pop-card timer is armed, so a match older than 5 s is cleared
                // before the new tap is evaluated.
                this.overTimeMessageHanding();

                if (!hasMessages(MSG_ON_TO_POP_CARD_EVENT)) {
                    sendEmptyMessageDelayed(MSG_ON_TO_POP_CARD_EVENT, ON_TO_POP_CARD_PERIOD_TIME);
                }

                break;
            }

            case MSG_RF_FIELD_DEACTIVATED: {
                if (NfcService.DBG)
                    Log.d(TAG, "onRfOffEvent");
                // For example, off at t=0 and on at t=700 removes this message and sends no off;
                // off at t=0 with no return completes the transaction at t=1000.
                sendEmptyMessageDelayed(MSG_RF_FIELD_DEACTIVATED_OVERTIME,STATE_MACHINE_FIELD_DEACTIVATED_OVERTIME);
                mFieldOn=false;
                break;
            }


            case MSG_ON_TO_POP_CARD_EVENT:{
                // restart the profile match clear timer
                sendEmptyMessageDelayed(MSG_SEND_ON_EVENT, ADD_SEND_ON_EVENT_TIME);
                if (hasMessages(MSG_RF_PROFILE_MATCH_CLEAR_EVENT)) {
                    removeMessages(MSG_RF_PROFILE_MATCH_CLEAR_EVENT);
                }
                sendEmptyMessageDelayed(MSG_RF_PROFILE_MATCH_CLEAR_EVENT, PROFILE_MATCH_CLEAR_TIME);
                mProfileMatchStartTime = System.currentTimeMillis();
                break;
            }

            case MSG_SEND_ON_EVENT:{
                //lxdebug
                if (NfcUtils.isSupportLxdebugPopCard()) {
                    if (!LxDebugProfileCompare.getInstance().getDataExchangeCheckResult()) {
                        if (!TapToShareEvent.getInstance().isCupCard() || TapToShareEvent.getInstance().isNfcShareMode()) {
                            mNeedStateActionInit = true;
                            if (mFieldOn && !hasMessages(MSG_ON_TO_POP_CARD_EVENT)) {
                                sendEmptyMessageDelayed(MSG_ON_TO_POP_CARD_EVENT, ON_TO_POP_CARD_PERIOD_TIME);
                                Log.i(TAG, "Lxdebug, resend MSG_ON_TO_POP_CARD_EVENT " + ON_TO_POP_CARD_PERIOD_TIME + "ms message.");
                            }
                        }
                    } else {
                        mNeedStateActionInit = false;
                        if (LxDebugProfileCompare.getInstance().getPhoneProfileCompareResult()) {
                            mProfileMatch = true;
                        }
                    }
                }
                if (!mNeedStateActionInit) {
                    sendOnEventNow();
                }else{
                    if (NfcService.DBG) Log.d(TAG, "MSG_RF_FIELD_DEACTIVATED_OVER_500MS, not pop card ");
                }
                break;
            }
            case MSG_RF_FIELD_DEACTIVATED_OVERTIME: {
                // The field stayed off for the full wait: post the off event if an on was
                // forwarded, and allow the next tap to forward again.
                transactionCompleted();
                mNeedStateActionInit = false;
                break;
            }
            case MSG_RF_PROFILE_MATCH_CLEAR_EVENT: {
                // While card emulation is active and a match holds, the match is kept for another
                // 5 s. Otherwise the match and the AID set are cleared, and the off event is
                // posted if an on is outstanding.
                if (mIsCardEmulationActivated && mProfileMatch) {
                    if(hasMessages(MSG_RF_PROFILE_MATCH_CLEAR_EVENT)) {
                       removeMessages(MSG_RF_PROFILE_MATCH_CLEAR_EVENT);
                    }
                    sendEmptyMessageDelayed(MSG_RF_PROFILE_MATCH_CLEAR_EVENT, PROFILE_MATCH_CLEAR_TIME);
                    mProfileMatchStartTime = System.currentTimeMillis();
                    if (NfcService.DBG)
                        Log.d(TAG, "Keep mProfileMatch = true, Resend MSG_RF_PROFILE_MATCH_CLEAR_EVENT");
                } else {
                    if (NfcService.DBG)
                        Log.d(TAG, "Set mProfileMatch = false, MSG_RF_PROFILE_MATCH_CLEAR_EVENT");
                    mProfileMatch = false;
                    mAidSet.clear();
                    transactionCompleted();
                }
                break;
            }
            default:
                if (NfcService.DBG)
                    Log.d(TAG, "default, Unknown message received");
        }
    }

    private void overTimeMessageHanding() {
        // field on more than 5s after the last profile match: clear the stale match state
        if (((mProfileMatchStartTime + mProfileMatchDuration) < System.currentTimeMillis())
                && hasMessages(MSG_RF_PROFILE_MATCH_CLEAR_EVENT)) {
                Log.i(TAG, "still has MSG_RF_PROFILE_MATCH_CLEAR_EVENT, remove it when Field_On after 5s");
                removeMessages(MSG_RF_PROFILE_MATCH_CLEAR_EVENT);
                if (mProfileMatch) {
                    Log.i(TAG, "still profile matched, clear it.");
                    mProfileMatch = false;
                }
                //clear global info,
                mIsFieldOffBroadcasted = true;
                mNeedStateActionInit = false;
                mAidSet.clear();
        }
    }

    private void checkEventsNotify(byte[] aid, int eventID, String seName) {
        // Only a select or transaction event from an SE name containing "eSE" schedules the
        // send-on step 100 ms later; other names or events are only logged.
        if (seName != null && seName.contains("eSE")) {
            if (EVENT_SELECT_AID == eventID || EVENT_TRANSACTION == eventID) {
                // handle SE AID Transaction
                sendEmptyMessageDelayed(MSG_SEND_ON_EVENT, ADD_SEND_ON_EVENT_TIME);
            } else {
                if (NfcService.DBG)
                    Log.d(TAG, "checkEventsNotify, eventID = " + eventID);
            }
        } else {
            if (NfcService.DBG)
                Log.d(TAG, "checkEventsNotify, seName = " + seName);
        }
    }

    /**
     * Decodes the SE name bytes as UTF-8 and returns null if decoding throws, which
     * checkEventsNotify treats as a non-eSE route.
     */
    private final String getString(byte[] aid) {
        String result = null;
        try {
            result = new String(aid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Incorrect format for Secure Element name" + e);
        }
        return result;
    }

    private void sendOnEventNow() {
        boolean isNeedSendOn = true;
        // A profile match blocks the on event, and the off-broadcast flag blocks a second on until
        // an off has been posted.
        if (mProfileMatch) {
            isNeedSendOn = false;
        }
        Log.i(TAG, "sendOnEventNow, isNeedSendOn == " + isNeedSendOn
                + ",mIsFieldOffBroadcasted == " + mIsFieldOffBroadcasted);
        if (mIsFieldOffBroadcasted && isNeedSendOn) {
            if (NfcService.DBG) Log.d(TAG, "Send on event now...");
            mHandler.sendMessage(mHandler.obtainMessage(MSG_RF_FIELD_ACTIVATED));
            mIsFieldOffBroadcasted = false;
        }
        // The reader type falls back to unknown only when neither match flag is set, so a phone
        // match keeps "smart_phone".
        if (!mProfileMatch && !mSwitchCardProfileMatch) {
            Log.i(TAG, "no match, set reader type to unknown");
            ProfileCompare.getInstance().setEndpointReaderType("unknown"); // no match, set reader
        }
    }

    private void transactionCompleted() {
        // Posts the off event at most once per forwarded on, so repeated calls from the overtime
        // and clear timers do nothing.
        if (!mIsFieldOffBroadcasted) {
            if (NfcService.DBG) Log.d(TAG, "Send off event now.");
            mHandler.sendMessage(mHandler.obtainMessage(MSG_RF_FIELD_DEACTIVATED));
            mIsFieldOffBroadcasted = true;
        }
    }

    /**
     * Maps the two AID message codes to their event IDs; any other code gives -1, which
     * checkEventsNotify only logs.
     */
    private final int getEventID(int event) {
        switch (event) {
            case MSG_RF_SELECT_APPLET_EVENT:
                return EVENT_SELECT_AID;
            case MSG_TRANSACTION_EVENT:
                return EVENT_TRANSACTION;
            default:
                break;
        }
        return -1;
    }
}
