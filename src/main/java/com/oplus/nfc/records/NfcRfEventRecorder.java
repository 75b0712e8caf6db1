/*
 * Collapses repeated RF events into counted records and uploads each record once it goes quiet.
 * uploadRfEvent builds a tag from the event name, the old and next state and the action, and looks
 * it up in a shared cache. If the tag is new it creates an RfEvent; if it is already there it adds
 * one occurrence to it. checkRfEventUpload removes each entry that has been idle for more than 500
 * ms and sends it as one map through NfcRecorderFactory. The singleton's synchronized methods
 * guard the cache they share.
 */
package com.oplus.nfc.records;

import android.util.Log;

import com.android.nfc.NfcService;
import com.oplus.nfc.NfcRecorderFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class NfcRfEventRecorder {
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static NfcRfEventRecorder sNfcRfEventRecorder = null;

    /**
     * Keys of the map that RfEvent.upload sends.
     */
    public static final String NFC_RF_EVENT_TYPE = "rfEventType";
    public static final String NFC_RF_EVENT_STATE = "rfEventState";
    public static final String NFC_RF_EVENT_NEXT_STATE = "nextRfEventState";
    public static final String NFC_RF_EVENT_ACTION = "rfEventAction";
    public static final String NFC_RF_EVENT_COUNT = "rfEventCount";
    public static final String NFC_RF_EVENT_INTERVAL = "rfEventInterval";
    public static final String NFC_RF_EVENT_TIME = "rfEventTime";
    public static final String NFC_RF_EVENT_TIME_LIST = "rfEventTimeList";

    /**
     * uploadRfEvent maps the integer states 1, 2 and 3 to the last three names; any other value
     * becomes unknownState.
     */
    private static final String STATE_RF_UNKNOWN = "unknownState";
    private static final String STATE_RF_INIT = "rfInitState";
    private static final String STATE_RF_SHORT = "rfShortState";
    private static final String STATE_RF_LONG = "rfLongState";

    public static final String USER_ACTION_REQUEST_NFCRFEVENT = "notify3rdAppRfEventID";

    public static final String TYPE_NFC_RF_EVENT_ON = "rfEventOn";
    public static final String TYPE_NFC_RF_EVENT_OFF = "rfEventOff";
    public static final String TYPE_NFC_RF_EVENT_OVERTIME = "rfEventOvertime";
    public static final String TYPE_NFC_RF_EVENT_SHORTTIME = "rfEventShorttime";
    public static final String TYPE_NFC_RF_EVENT_ISODEP = "rfEventIsoDep";
    public static final String TYPE_NFC_RF_EVENT_NFCDEP = "rfEventNfcDep";
    public static final String TYPE_NFC_RF_EVENT_UNKNOWN = "rfEventUnknown";
    public static final String TYPE_NFC_SENSOR = "sensorEvent";
    public static final String TYPE_NFC_RF_EVENT_SELECT_AID = "rfEventSelectAid";
    public static final String TYPE_NFC_RF_EVENT_TRANSACTION = "rfEventTransaction";

    public static final String ACTION_DO_NOTHING = "do_nothing";
    public static final String ACTION_SET_LONGSTATE = "set_long_state";
    public static final String ACTION_SET_SHOETSTATE = "set_short_state";
    public static final String ACTION_SET_INITSTATE = "set_init_state";
    public static final String ACTION_START_SENSOR = "start_sensor";
    public static final String ACTION_STOP_SENSOR = "stop_sensor";
    public static final String ACTION_SENSOR_CHANGE = "sensor_value_change";
    public static final String ACTION_RECORD_ON = "record_on";
    public static final String ACTION_REMOVE_ON = "remove_on";
    public static final String ACTION_SEND_ON = "send_on";

    /**
     * Idle limit in milliseconds: an entry whose last occurrence is older than this is flushed.
     */
    public static final long MAX_RF_EVENT_DELAY_TIME = 500;
    /**
     * NCI protocol values that getEventName turns into named event types.
     */
    private static final int NCI_PROTOCOL_ISO_DEP = 4;
    private static final int NCI_PROTOCOL_NFC_DEP = 5;
    /**
     * Applet event ids that getEventName turns into named event types.
     */
    private static final int EVENT_SELECT_AID = 2;
    private static final int EVENT_TRANSACTION = 3;
    /**
     * Keyed by RfEvent tag, so it holds one entry for each distinct combination of event, state,
     * next state and action.
     */
    private final HashMap<String, RfEvent> mRfEventCache = new HashMap<>();
    /**
     * Collects expired keys so they can be removed after the scan of the cache ends.
     */
    private final HashSet<String> mTmpEventUploadSet = new HashSet<>();    // temp variable

    private static final String TAG = "NfcRfEventRecorder";
    private static final boolean DBG = NfcService.DBG;

    /**
     * this time format was used to show first time
     */
    private static final SimpleDateFormat FIRST_TIME_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");

    /**
     * this time format was used to show the time list of every event
     */
    private static final SimpleDateFormat EACH_TIME_DATE_FORMAT =
            new SimpleDateFormat("mm:ss.SSS");

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized NfcRfEventRecorder getInstance() {
        if (sNfcRfEventRecorder == null) {
            sNfcRfEventRecorder = new NfcRfEventRecorder();
        }
        return sNfcRfEventRecorder;
    }

    private NfcRfEventRecorder() {

    }

    /**
     * return a format event name such as hciEvent_xx_xx when eventType is "hciEvent".
     *
     * @param eventType eventType
     * @param event event id
     * @param subType sub-type of the event
     * @return name
     */
    public static String getEventName(
            String eventType, int event, byte subType) {
        // Adds subType as two hex digits, and a negative byte prints as its unsigned value.
        // Example: ("hciEvent", 7, 0x0a) gives "hciEvent_7_0a".
        return String.format("%s_%02x", getEventName(eventType, event), subType);
    }

    /**
     * return a format event name such as hciEvent_xx when eventType is "hciEvent".
     *
     * @param eventType eventType
     * @param event event id
     * @return name
     */
    public static String getEventName(String eventType, int event) {
        // An eventType that is not recognised gives "unknownEvent". Event ids that are not mapped
        // are printed in decimal, e.g. ("nciProtocol", 4) gives rfEventIsoDep but ("nciProtocol",
        // 2) gives "nciProtocol_2".
        String name = "unknownEvent";
        if ("hciEvent".equals(eventType)) {
            name = "hciEvent" + "_" + String.valueOf(event);
        } else if ("nciProtocol".equals(eventType)) {
            if (NCI_PROTOCOL_ISO_DEP == event) {
                name = TYPE_NFC_RF_EVENT_ISODEP;
            } else if (NCI_PROTOCOL_NFC_DEP == event) {
                name = TYPE_NFC_RF_EVENT_NFCDEP;
            } else {
                name = "nciProtocol" + "_" + String.valueOf(event);
            }
        } else if ("appletEvent".equals(eventType)) {
            if (EVENT_SELECT_AID == event) {
                name = TYPE_NFC_RF_EVENT_SELECT_AID;
            } else if (EVENT_TRANSACTION == event) {
                name = TYPE_NFC_RF_EVENT_TRANSACTION;
            } else {
                name = "appletEvent" + "_" + String.valueOf(event);
            }
        }
        return name;
    }

    /**
     * check and upload rf event if more than 500 ms
     *
     * @return true if rf event cache was empty
     */
    public synchronized boolean checkRfEventUpload() {
        mTmpEventUploadSet.clear();

        long now = System.currentTimeMillis();
        // Removing entries inside this keySet iteration would throw
        // ConcurrentModificationException, so expired keys are collected first and removed
        // afterwards.
        mRfEventCache.keySet().forEach(key -> {
            // Only strictly longer gaps expire. With now at 2000, a last time of 1400 (gap 600) is
            // flushed, and a last time of 1500 (gap 500) is kept.
            if (now - mRfEventCache.get(key).mLastTime > MAX_RF_EVENT_DELAY_TIME) {
                mTmpEventUploadSet.add(key);
            }
        });
        // remove returns the entry that gets uploaded; the next occurrence of the same tag then
        // starts a new record with count 1.
        mTmpEventUploadSet.forEach(key -> mRfEventCache.remove(key).upload());
        mTmpEventUploadSet.clear();
        // True when no events are still waiting to be uploaded.
        return mRfEventCache.isEmpty();
    }

    /**
     * push up rf event which name was event
     *
     * @param event event type
     * @param oldState old rf state
     * @param nextState next rf state
     * @param action action from pre-rf state to next-rf state
     */
    public synchronized void uploadRfEvent(
            String event, int oldState, int nextState, String action) {
        String state = STATE_RF_UNKNOWN;
        String nextEventState = STATE_RF_UNKNOWN;
        // 1: init, 2: short, 3: long
        switch(oldState) {
            case 1:
                state = STATE_RF_INIT;
                break;
            case 2:
                state = STATE_RF_SHORT;
                break;
            case 3:
                state = STATE_RF_LONG;
                break;
            default:
                break;
        }
        switch(nextState) {
            case 1:
                nextEventState = STATE_RF_INIT;
                break;
            case 2:
                nextEventState = STATE_RF_SHORT;
                break;
            case 3:
                nextEventState = STATE_RF_LONG;
                break;
            default:
                break;
        }
        // All four parts go into the tag, so the same event with a different action is counted on
        // its own.
        String tag = RfEvent.createTag(event, state, nextEventState, action);
        RfEvent rfEvent = mRfEventCache.get(tag);
        // Adding to an existing entry also moves its last time forward, which keeps it out of the
        // next flush.
        if (rfEvent != null) {
            rfEvent.increase();
        } else {
            rfEvent = new RfEvent(event, state, nextEventState, action);
            mRfEventCache.put(rfEvent.mTag, rfEvent);
        }
    }

    /**
     * the packaging of rf event
     */
    private static class RfEvent {
        private final String mEventName;
        private final String mStateName;
        private final String mNextStateName;
        private final String mActionName;
        /**
         * Starts at 1 and goes up by one for each repeat.
         */
        private int mCount;
        private final long mFirstTime;
        /**
         * Updated on each repeat; checkRfEventUpload uses it to decide when the entry expires.
         */
        private long mLastTime;
        /**
         * Grows by one "count=mm:ss.SSS" item for each occurrence, so it gets longer for as long
         * as the entry stays in the cache.
         */
        private String mTimeRecord;
        private final String mTag;

        public RfEvent(String name, String state, String nextState, String action) {
            mEventName = name;
            mStateName = state;
            mNextStateName = nextState;
            mActionName = action;
            mCount = 1;
            mFirstTime = System.currentTimeMillis();
            mLastTime = mFirstTime;
            // The first item reads "1=" followed by the minutes, seconds and milliseconds of the
            // first occurrence.
            mTimeRecord = String.valueOf(mCount) + "=" + EACH_TIME_DATE_FORMAT.format(
                    new Date(mFirstTime));
            mTag = createTag(mEventName, mStateName, mNextStateName, mActionName);
        }

        public void increase() {
            mCount++;
            mLastTime = System.currentTimeMillis();
            // Items are joined with a full-width comma and a space, e.g. the second occurrence
            // adds "2=" and its time.
            mTimeRecord += "\uff0c " + String.valueOf(mCount) + "=" + EACH_TIME_DATE_FORMAT.format(
                    new Date(mLastTime));
        }

        public void upload() {
            HashMap<String, String> logMap = new HashMap<>();

            logMap.put(NFC_RF_EVENT_TYPE, mEventName);
            logMap.put(NFC_RF_EVENT_STATE, mStateName);
            logMap.put(NFC_RF_EVENT_NEXT_STATE, mNextStateName);
            logMap.put(NFC_RF_EVENT_ACTION, mActionName);
            logMap.put(NFC_RF_EVENT_COUNT, "" + mCount);
            // Milliseconds from the first to the last occurrence; 0 when the event happened only
            // once.
            logMap.put(NFC_RF_EVENT_INTERVAL, "" + (mLastTime - mFirstTime));
            logMap.put(NFC_RF_EVENT_TIME, FIRST_TIME_DATE_FORMAT.format(new Date(mFirstTime)));
            logMap.put(NFC_RF_EVENT_TIME_LIST, mTimeRecord);
            // Each flushed entry sends one record under the RF event action id.
            NfcRecorderFactory.getInstance().uploadEvent(
                    USER_ACTION_REQUEST_NFCRFEVENT, logMap, true);

            if (DBG) {
                Log.d(TAG, "[" + USER_ACTION_REQUEST_NFCRFEVENT
                        + "] logMap = " + logMap.toString());
            }
        }

        public static String createTag(String event, String state, String nextState,
                String action) {
            // Joins the parts with @, # and $, e.g.
            // "rfEventIsoDep@rfInitState#rfShortState$set_short_state".
            return event + "@" + state + "#" + nextState + "$" + action;
        }
    }
}
