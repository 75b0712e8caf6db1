/*
 * Turns a chip's extended field-detect mode (STR) on and off around NFC field activity and matches
 * the field events it reports against stored profiles. Field-on callbacks from the NFC stack post
 * messages to one handler thread, which counts field-ons. Once isOpenStr allows it, the thread
 * starts detection after a wait, schedules a stop 1050 ms later and opens a polling window whose
 * expiry clears all match results. Debug config data from the stack goes to strDataMatch, which
 * parses it into events and sets the match flags that other classes read and reset. The stack
 * callbacks and the handler messages read and write the same fields.
 */
package com.oplus.nfc.str;

import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.android.nfc.NfcChipManager;
import com.android.nfc.NfcInjector;
import com.android.nfc.NfcService;
import com.nxp.nfc.NxpNfcAdapter;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.smartswitchcard.AidSwitchManager;
import com.oplus.nfc.smartswitchcard.RealTimeSwitchCardManager;
import com.oplus.nfc.smartswitchcard.StrProfileSave;
import com.oplus.nfc.util.NfcUtils;
import com.tms.nfc.TmsNfcAdapter;
import com.quanenix.nfc.VendorNfcAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Single instance built lazily by getInstance; creating it registers the stack observer and starts
 * the handler thread.
 */
public class StrProfileMatch {

    private static final String TAG = "StrProfileMatch";

    private static final String STR_FEATURE_NAME = "POLLING_DETECTED";

    /**
     * Smallest number of parsed events a chunk must hold before strDataMatch tries to match it;
     * shorter chunks are dropped.
     */
    private static final int EVENT_COUNT = 3;

    private static StrProfileMatch sInstance = null;
    private NfcFeature mNfcFeature = null;
    /**
     * Stays null until initHandlerMessage runs at the end of the constructor, which is why the
     * field-on callback checks it.
     */
    public Handler mHandler = null;

    // Initial value of the last event timestamp
    private static final float TIME_STAMP_ORIGIN = 0.0f;
    /**
     * Once set, stays true until the polling window ends, a late field-on clears it, or
     * resetMissPopProfile is called.
     */
    private boolean mProfileMatch = false;

    // Save last send mHandler MSG_STR_POLLING_TIME MESSAGE time
    private long mSendStrPollingLastTime = -1;

    /**
     * Timestamp of the last event in the previous data chunk, passed to parsing and matching so
     * consecutive chunks line up; reset to the origin whenever detection stops or times out.
     */
    private float mTimeStampOfLastEvent = TIME_STAMP_ORIGIN;

    /**
     * Synchronized so that two first calls at the same time still create only one instance.
     */
    public static synchronized StrProfileMatch getInstance() {
        if (sInstance == null) {
            sInstance = new StrProfileMatch();
        }
        return sInstance;
    }

    private StrProfileMatch() {
        NfcStackEventDispatcher.getInstance().registerNfcStackObserver(new NfcStackEventDispatcher.INfcStackCallback() {
            @Override
            public void onRfFieldDetected(boolean status) {
                Log.i(TAG, "onRfFieldDetected callback");
                // Only a field-on (status true) is counted; field-off reports are ignored.
                if (status) {
                    if (mHandler != null) {
                        // A zero delay moves the counting and scheduling onto the handler thread,
                        // so they run in message order with start, stop and polling messages.
                        mHandler.sendEmptyMessageDelayed(MSG_RF_FIELD_ACTIVATED, 0);
                    }
                }
            }

            @Override
            public void onLxDebugConfigData(int timeVal, byte[] configResponse) {
                Log.i(TAG, "onLxDebugConfigData callback");
                if (isOpenStr()) {
                    strDataMatch(timeVal, configResponse);
                }
            }

            @Override
            public void onNotifyEfdmEvtTimeout(int status) {
                Log.i(TAG, "onNotifyEfdmEvtTimeout callback");
                // The chip reports that field detection ended, so later config data is ignored by
                // strDataMatch until detection is started again.
                mIsStrEnabled = false;
                if (NfcService.DBG) Log.d(TAG, "str timeout, isStrEnabled = " + mIsStrEnabled);
                mTimeStampOfLastEvent = TIME_STAMP_ORIGIN;
            }
        });
        initHandlerMessage();
    }

    /* mHandler Msg */
    private static final int MSG_RF_FIELD_ACTIVATED = 0;
    private static final int MSG_START_STR_EVENT = 1;
    private static final int MSG_STR_POLLING_TIME = 2;
    private static final int MSG_STOP_STR_EVENT = 3;
    /**
     * Field-on events counted since the last start message, which resets the count to 0.
     */
    private int mFieldOnCount = 0;
    /**
     * Set whenever a start is scheduled; lets isOpenStr open with only two field-ons instead of
     * the parser's threshold.
     */
    private boolean mOnlyOnOff = false;

    private boolean mSwitchCardProfileMatch = false;
    /**
     * Events collected across chunks while no profile matched; emptied when the polling window
     * ends.
     */
    private ArrayList<Event> mSwitchCardListEvents = new ArrayList<Event>(); // listEvents of profile, for switch real time card emulation
    /**
     * Replaced on each switch-card matching attempt with the profiles read from
     * "UidProfileConfig".
     */
    private HashMap<String, String> mSwitchCardProfileMap = new HashMap<String, String>();

    private void initHandlerMessage() {
        // A dedicated looper, so every message below runs serially on this one thread.
        HandlerThread strPollingThread = new HandlerThread(TAG);
        strPollingThread.start();
        mHandler = new RunnerHandler(strPollingThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "handleMessage " + msg.what);
                switch (msg.what) {
                    case MSG_RF_FIELD_ACTIVATED: {
                        // mSendStrPollingLastTime starts at -1, so the first field-on always
                        // passes. Example: with the window scheduled at t=1000 and a wait time W,
                        // a field-on after 1000+W drops any leftover polling message and clears
                        // match results at once.
                        if ((mSendStrPollingLastTime + StrProfileParser.getDefaultStrPollingWaitTime()) < System.currentTimeMillis()) {
                            if (mHandler.hasMessages(MSG_STR_POLLING_TIME)) {
                                Log.i(TAG, "still has MSG_STR_POLLING_TIME, remove it when Field_On after 5s");
                                mHandler.removeMessages(MSG_STR_POLLING_TIME);
                                if (mProfileMatch) {
                                    Log.i(TAG, "still profile matched, clear it.");
                                    mProfileMatch = false;
                                }
                                mSwitchCardListEvents.clear();
                                mSwitchCardProfileMatch = false;
                            }
                        }

                        // Counted before isOpenStr is checked, because the gate compares this
                        // count with the threshold.
                        mFieldOnCount++;
                        if (isOpenStr()) {
                            // Schedules the start after the card-swipe wait; if one is already
                            // pending and this is the first counted field-on, its delay is
                            // restarted.
                            if (!mHandler.hasMessages(MSG_START_STR_EVENT)) {
                                mHandler.sendEmptyMessageDelayed(MSG_START_STR_EVENT, RealTimeSwitchCardManager.getInstance().getWaitDefaultCardSwipeTime());
                                mOnlyOnOff = true;
                            } else if (mFieldOnCount == 1 && hasMessages(MSG_START_STR_EVENT)) {
                                mHandler.removeMessages(MSG_START_STR_EVENT);
                                mHandler.sendEmptyMessageDelayed(MSG_START_STR_EVENT, RealTimeSwitchCardManager.getInstance().getWaitDefaultCardSwipeTime());
                                mOnlyOnOff = true;
                            }
                        }
                    }
                    return;
                    case MSG_START_STR_EVENT: {
                        if (NfcService.DBG) Log.d("RealTimeSwitchCardManager", "mFieldOnCount == " + mFieldOnCount
                                + ", mOnlyOnOff == " + mOnlyOnOff);
                        // isOpenStr is checked again here with the count gathered during the wait,
                        // before that count is reset below; no start happens while a polling
                        // window is still open.
                        if (!mHandler.hasMessages(MSG_STR_POLLING_TIME)
                                && NfcUtils.isSupportStrFeature()
                                && isOpenStr()
                                && NfcUtils.isEseActived()
                                && VendorNfcAdapter.getVendorNfcAdapter().getNfcWorkMode() != 1) {

                            // Detection starts only on SN100-and-above or TMS chips; on others
                            // mIsStrEnabled stays false, so strDataMatch ignores all data.
                            if (NfcChipManager.isSN100ChipAbove()) {
                                NxpNfcAdapter nxpNfcAdapter = NxpNfcAdapter.getNxpNfcAdapter(
                                        NfcAdapter.getDefaultAdapter(OplusNfcInjector.getInstance().getContext()));
                                if (NfcService.DBG) Log.d(TAG, "nxp startExtendedFieldDetectMode start.");
                                nxpNfcAdapter.startExtendedFieldDetectMode(StrProfileParser.getDefaultStrPollingTime());
                                mIsStrEnabled = true;
                                if (NfcService.DBG) Log.d(TAG, "nxp startExtendedFieldDetectMode end, isStrEnabled = " + mIsStrEnabled);
                            } else if (NfcChipManager.isTmsChip()) {
                                TmsNfcAdapter tmsNfcAdapter = TmsNfcAdapter.getDefaultAdapter(OplusNfcInjector.getInstance().getContext());
                                if (NfcService.DBG) Log.d(TAG, "tms startExtendedFieldDetectMode start.");
                                tmsNfcAdapter.startExtendedFieldDetectMode(StrProfileParser.getDefaultStrPollingTime());
                                mIsStrEnabled = true;
                                if (NfcService.DBG) Log.d(TAG, "tms startExtendedFieldDetectMode end, isStrEnabled = " + mIsStrEnabled);
                            }
                        }
                        // Reset whether or not detection started, so the next round counts
                        // field-ons from zero.
                        mFieldOnCount = 0;
                        mOnlyOnOff = false;
                        // Stops detection STOP_STR_TIME milliseconds after this start unless a
                        // stop is already queued.
                        if (!mHandler.hasMessages(MSG_STOP_STR_EVENT)) {
                            mHandler.sendEmptyMessageDelayed(MSG_STOP_STR_EVENT, STOP_STR_TIME);
                        }
                        // Both branches end with a fresh polling window and a new timestamp, which
                        // the field-on handler uses to detect a stale window.
                        if (!mHandler.hasMessages(MSG_STR_POLLING_TIME)) {
                            mHandler.sendEmptyMessageDelayed(MSG_STR_POLLING_TIME, StrProfileParser.getDefaultStrPollingWaitTime());
                            mSendStrPollingLastTime = System.currentTimeMillis();
                        } else {
                            mHandler.removeMessages(MSG_STR_POLLING_TIME);
                            mHandler.sendEmptyMessageDelayed(MSG_STR_POLLING_TIME, StrProfileParser.getDefaultStrPollingWaitTime());
                            mSendStrPollingLastTime = System.currentTimeMillis();
                        }
                    }
                    return;
                    case MSG_STOP_STR_EVENT: {
                        // The stop runs only while the chip reports field detection enabled, so a
                        // stop after a timeout leaves the flags as they are.
                        if (NfcUtils.isSupportStrFeature()
                                && NfcUtils.isEseActived()) {
                            if (NfcChipManager.isSN100ChipAbove()) {
                                NxpNfcAdapter nxpNfcAdapter = NxpNfcAdapter.getNxpNfcAdapter(
                                        NfcAdapter.getDefaultAdapter(OplusNfcInjector.getInstance().getContext()));
                                if (nxpNfcAdapter.isFieldDetectEnabled()) {
                                    if (NfcService.DBG) Log.d(TAG, "nxp stopExtendedFieldDetectMode start.");
                                    nxpNfcAdapter.stopExtendedFieldDetectMode();
                                    mIsStrEnabled = false;
                                    if (NfcService.DBG) Log.d(TAG, "nxp stopExtendedFieldDetectMode end, isStrEnabled = " + mIsStrEnabled);
                                    mTimeStampOfLastEvent = TIME_STAMP_ORIGIN;
                                }
                            } else if (NfcChipManager.isTmsChip()) {
                                TmsNfcAdapter tmsNfcAdapter = TmsNfcAdapter.getDefaultAdapter(OplusNfcInjector.getInstance().getContext());
                                if (tmsNfcAdapter.isFieldDetectEnabled()) {
                                    if (NfcService.DBG) Log.d(TAG, "tms stopExtendedFieldDetectMode start.");
                                    tmsNfcAdapter.stopExtendedFieldDetectMode();
                                    mIsStrEnabled = false;
                                    if (NfcService.DBG) Log.d(TAG, "tms stopExtendedFieldDetectMode end, isStrEnabled = " + mIsStrEnabled);
                                    mTimeStampOfLastEvent = TIME_STAMP_ORIGIN;
                                }
                            }
                        }
                    }
                    return;
                    // End of the polling window: every match result and collected event is cleared
                    // so the next window starts fresh.
                    case MSG_STR_POLLING_TIME: {
                        if (NfcService.DBG) Log.d(TAG, "MSG_STR_POLLING_TIME, mProfileMatch === " + mProfileMatch);
                        mTimeStampOfLastEvent = TIME_STAMP_ORIGIN;
                        mProfileMatch = false;
                        mSwitchCardListEvents.clear();
                        mSwitchCardProfileMatch = false;
                    }
                    return;
                    default: {
                        if (NfcService.DBG) Log.d(TAG, "default, Unknown message received");
                    }
                    return;
                }
            }
        };
    }

    /**
     * Read by other classes; stays true until reset here or cleared by the handler.
     */
    public boolean isMatchMissPopProfile() {
        return mProfileMatch;
    }

    public void resetMissPopProfile() {
        mProfileMatch = false;
    }

    public boolean isMatchSwitchCardProfile() {
        return mSwitchCardProfileMatch;
    }

    public void resetSwitchCardProfile() {
        mSwitchCardProfileMatch = false;
    }

    /**
     * Returns the live list itself, so changes made by callers affect the events kept here.
     */
    public ArrayList<Event> getSwitchCardListEvents() {
        return mSwitchCardListEvents;
    }

    public void resetSwitchCardListEvents() {
        mSwitchCardListEvents.clear();
    }

    /**
     * Delay in milliseconds between starting and stopping field detection.
     */
    private static final int STOP_STR_TIME = 1050;

    /** true: open str, false: close str */
    private boolean mIsStrEnabled = false;

    // Whether STR is currently enabled
    public boolean getIsStrEnabled() {
        return mIsStrEnabled;
    }

    // Whether STR may be opened under the current conditions
    private boolean isOpenStr() {
        // Conditions are checked in order and any failing one returns false. Example: with a
        // parser threshold of 3, two field-ons with mOnlyOnOff set still return true.
        if (NfcUtils.isSupportLxdebugSwitchCard()) {
            return false;
        }
        if (RealTimeSwitchCardManager.getInstance().isCityOfDisableStr()) {
            return false;
        }
        if (NfcInjector.getInstance().getCardEmulationManager().isCardEmulationActivated()) {
            if (NfcService.DBG) Log.d(TAG, "isCardEmulationActivated not isOpenStr");
            return false;
        }
        // At least one access-card AID must be configured.
        if (AidSwitchManager.getInstance().getOnlyAccessCardAid().size() < 1) {
            return false;
        }
        if (mFieldOnCount >= StrProfileParser.getsDefaultStrPollingFieldOnCount() || (mFieldOnCount >= 2 && mOnlyOnOff)) {
            return true;
        }
        return false;
    }

    /**
     * Parses the STR data into events and matches them against the saved profiles.
     */
    private void strDataMatch(int timeVal, byte[] configResponse) {
        // Data is ignored unless detection is currently running.
        if (configResponse == null || !mIsStrEnabled) {
            return;
        }
        ProfileCompare profileCompare = ProfileCompare.getInstance();
        ArrayList<Event> listEvents = profileCompare.getStrEvents(configResponse, timeVal, mTimeStampOfLastEvent);
        // Needs at least EVENT_COUNT events, and the first event must be of type 8.
        if (listEvents == null || listEvents.size() < EVENT_COUNT || listEvents.get(0).getType() != 8) {
            return;
        }

        // Once a profile has matched, later chunks do not match again until the flag is cleared.
        if (!mProfileMatch) {
            mProfileMatch = profileCompare.matching(listEvents, StrProfileParser.sProfileMap, mTimeStampOfLastEvent);
        }
        if (NfcUtils.isSupportSmartSwitchCard()
                && RealTimeSwitchCardManager.getInstance().isSmartSwitchCardEnabled()) {
            // Switch-card matching is tried only while neither kind of profile has matched; events
            // are appended to the shared list and profiles are read from storage again for each
            // chunk.
            if (!mProfileMatch && !mSwitchCardProfileMatch) {
                getSwitchCardListEvents().addAll(listEvents);
                StrProfileSave strProfileSave = new StrProfileSave(OplusNfcInjector.getInstance().getContext());
                mSwitchCardProfileMap = strProfileSave.readProfile("UidProfileConfig");
                mSwitchCardProfileMatch = profileCompare.matching(listEvents, mSwitchCardProfileMap, mTimeStampOfLastEvent);
            }
        }

        // The last event's timestamp is carried into the next chunk's parsing and matching.
        if (listEvents.size() > 0) {
            // Keep the last event timestamp for the next chunk of data
            mTimeStampOfLastEvent = listEvents.get(listEvents.size() - 1).getTimestamp();
        }
    }
}
