/*
 * Counts DPD event strings from the NFC stack, records usage events and resets the eSE along two
 * paths. dpdRecordIfNeed tracks runs of one repeated string and records a run at its 30th event,
 * at every 180th event, or when the run ends with more than three events. dpdCount counts events
 * per intervalTime window. Strings with two given prefixes trigger a reset after mMaxDpdNum
 * events. Other windows that reach count feed dpdCountMaxInternal, which triggers a reset once
 * maxCount such windows follow each other across maxIntervalTime. A reset builds a new SEService
 * whose listener sends the disable command through NfcControlDpdReport, resets reader "eSE1" and
 * records the outcome. The four thresholds come from the NFC_DPD_COUNT_UPLOAD feature and are
 * reloaded on a RUS broadcast.
 */
package com.oplus.nfc.dpd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.se.omapi.Reader;
import android.se.omapi.SEService;

import com.android.nfc.NfcService;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.NfcThreadPoolManager;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.Executor;

public class NfcDpdCountRecorder {
    private static final String TAG = "NfcDpdCountRecorder";
    /**
     * These are property keys of the NFC_DPD_COUNT_UPLOAD feature, parsed into intervalTime,
     * count, maxIntervalTime and maxCount.
     */
    public static final String RUS_DPD_INTERVAL_TIME = "interval_time";
    public static final String RUS_DPD_COUNT = "count";
    public static final String RUS_MAX_DPD_INTERVAL_TIME = "max_interval_time";
    public static final String RUS_MAX_DPD_COUNT = "max_count";

    public static final int DPD_EVENT_NUMBER_FIRST_RECORD = 30;// first print dpd log after 30 time detected
    public static final int DPD_EVENT_NUMBER_RECORD_MIN = 3;  // min dpd count, not print dpd log
    public static final int DPD_EVENT_NUMBER_RECORD_MAX_INTERVAL = 180; // each time uploading dpd log
    /**
     * Each event is taken as 20000 ms when a run's duration is estimated from its event count.
     */
    public static final int DPD_EVENT_HCI_TIME_INTERVAL = 20000;  // default interval time


    /**
     * Both prefixed and other strings add to this counter. It is zeroed when a window is evaluated
     * or a reset is triggered.
     */
    private int mDpdNum = 0;//  default dpd counter in uploading interval
    private int mMaxDpdNum = 12;  // count of prefixed dpd strings that triggers an eSE reset
    /**
     * A value of -1 means no window has started yet; dpdCount then opens one at the current time.
     */
    private long mDpdCountUploadLastTime = -1; // the last time of upload DpdCount,some miliseconds
    private long mDpdBeginCountTime = -1; // in milliseconds: the time counting began

    /**
     * Number of windows that reached count within the current max interval.
     */
    private int mDpdNumMax = 0; //max internal number

    private long mDpdCountUploadLastTimeMax = -1; // the last time of upload DpdCount,some miliseconds
    private long mDpdBeginCountTimeMax = -1; // in milliseconds: the time counting of the max interval began

    // DPD counter: to check if the last dpd hopped.
    private long mLastDpdEventTime = 0;
    /**
     * A value of 0 means no run is being tracked; mLastDpdEventStr holds the string of the current
     * run.
     */
    private int mLastDpdCounter = 0;

    private String mLastDpdEventStr = null;
    /**
     * Last string passed to dpdCount; the listener reports it with the reset result.
     */
    private String mDpdString = "";

    /**
     * These stay zero until the feature supplies values. A parse failure keeps the values parsed
     * before it.
     */
    private long intervalTime;
    private int count;
    private long maxIntervalTime;
    private int maxCount;
    private NfcFeature mNfcFeature = null;

    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Slack in ms added to both time comparisons in dpdCountMaxInternal.
     */
    private long mFaultTolerance = 10000L;

    /**
     * Replaced on each reset; the previous service is shut down first.
     */
    private SEService mService;

    private NfcControlDpdReport mNfcControlDpdReport;

    private final Context mContext;

    /**
     * Thresholds are loaded before the receiver is registered. Only senders holding
     * WRITE_SECURE_SETTINGS can deliver the RUS broadcast.
     */
    public NfcDpdCountRecorder() {
        mContext = OplusNfcInjector.getInstance().getContext();
        syncLocalFeature();
        mNfcControlDpdReport = new NfcControlDpdReport(mContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nfc.action.rus_completed");
        mContext.registerReceiver(mReceiver, intentFilter,
                android.Manifest.permission.WRITE_SECURE_SETTINGS, null, Context.RECEIVER_EXPORTED);
    }

    private static NfcDpdCountRecorder sInstance = null;
    /**
     * Created on first use. The method is synchronized, so only one instance registers the
     * receiver.
     */
    public static synchronized NfcDpdCountRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new NfcDpdCountRecorder();
        }
        return sInstance;
    }

    /**
     * If the feature is missing or disabled, the thresholds keep their current values, zero at
     * startup.
     */
    private void syncLocalFeature() {
        mNfcFeature = NfcFeatureManager.getInstance().getFeature("NFC_DPD_COUNT_UPLOAD");
        if (mNfcFeature == null || !mNfcFeature.isEnable()) {
            Log.i(TAG, "DPD Feature is null or disable");
            return;
        }
        try {
            intervalTime = Long.parseLong(
                    mNfcFeature.getProperty(RUS_DPD_INTERVAL_TIME));
            count = Integer.parseInt(
                    mNfcFeature.getProperty(RUS_DPD_COUNT));
            maxIntervalTime = Long.parseLong(
                    mNfcFeature.getProperty(RUS_MAX_DPD_INTERVAL_TIME));
            maxCount = Integer.parseInt(
                    mNfcFeature.getProperty(RUS_MAX_DPD_COUNT));
        } catch (NumberFormatException e) {
            Log.e(TAG, "NFC_DPD_COUNT_UPLOAD parse property failed, " + e.getLocalizedMessage());
        }
    }

    /**
     * Counters are reset only when a threshold actually changes. mDpdBeginCountTime and the run
     * state of dpdRecordIfNeed are left as they are.
     */
    private void onRusUpdate() {
        Log.i(TAG, "onRusUpdate");
        mNfcFeature = NfcFeatureManager.getInstance().getFeature("NFC_DPD_COUNT_UPLOAD");
        if (mNfcFeature == null || !mNfcFeature.isEnable()) {
            return;
        }
        try {
            long oldIntervalTime = intervalTime;
            int oldCount = count;
            long oldMaxIntervalTime = maxIntervalTime;
            int oldMaxCount = maxCount;
            // All four values are parsed before any is assigned, so one bad value leaves every old
            // threshold in place.
            long newIntervalTime = Long.parseLong(
                    mNfcFeature.getProperty(RUS_DPD_INTERVAL_TIME));
            int newCount = Integer.parseInt(
                    mNfcFeature.getProperty(RUS_DPD_COUNT));
            long newMaxIntervalTime = Long.parseLong(
                    mNfcFeature.getProperty(RUS_MAX_DPD_INTERVAL_TIME));
            int newMaxCount = Integer.parseInt(
                    mNfcFeature.getProperty(RUS_MAX_DPD_COUNT));
            if (newIntervalTime != oldIntervalTime || newCount != oldCount
                    || newMaxIntervalTime != oldMaxIntervalTime || newMaxCount != oldMaxCount) {
                intervalTime = newIntervalTime;
                count = newCount;
                maxIntervalTime = newMaxIntervalTime;
                maxCount = newMaxCount;
                Log.i(TAG, "DPD Feature has changed, restart count.");
                mDpdNum = 0;
                mDpdCountUploadLastTime = -1;
                mDpdNumMax = 0;
                mDpdCountUploadLastTimeMax = -1;
                mDpdBeginCountTimeMax = -1;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "NFC_DPD_COUNT_UPLOAD parse property failed, " + e.getLocalizedMessage());
        }
    }

    /**
     * Tracks repeated dpd events and records them when needed.
     *
     * @param dpdAidStr the dpd event string
     */
    public void dpdRecordIfNeed(final String dpdAidStr) {
        boolean bDoRecord = false;
        int recordCounter = 0;
        String recordStr = dpdAidStr;
        if (dpdAidStr != null) {
            // The first event of a run only starts tracking and is never recorded by itself.
            if (mLastDpdCounter == 0) {
                mLastDpdEventStr = dpdAidStr;
                mLastDpdCounter++;
                mLastDpdEventTime = System.currentTimeMillis();
                Log.i(TAG, "new dpd detect, return dirctly");
                return;
            }
            if (dpdAidStr.equalsIgnoreCase(mLastDpdEventStr)) {
                // The same string arriving within maxIntervalTime of the previous event extends
                // the run. For example, counts 30, 180 and 360 each trigger a record.
                if (System.currentTimeMillis() - mLastDpdEventTime < maxIntervalTime) {
                    mLastDpdEventTime = System.currentTimeMillis();
                    mLastDpdCounter ++;
                    recordCounter = mLastDpdCounter;
                    if ((mLastDpdCounter == DPD_EVENT_NUMBER_FIRST_RECORD)
                            || (mLastDpdCounter % DPD_EVENT_NUMBER_RECORD_MAX_INTERVAL == 0)) {
                        bDoRecord = true;
                    }
                } else {
                    // The gap is too long, so the run ends and is recorded if it had more than
                    // three events. The current event does not start a new run; the next call
                    // does.
                    if (mLastDpdCounter > DPD_EVENT_NUMBER_RECORD_MIN) {
                        Log.i(TAG, "uploaded previous DPD event!  mLastDpdCounter= " + mLastDpdCounter);
                        bDoRecord = true;
                    }
                    recordCounter = mLastDpdCounter;
                    mLastDpdCounter = 0;
                    mLastDpdEventStr = null;
                }
            } else {
                // A different string ends the run. recordStr switches to the old string because
                // the counted events belong to it. The new string is not tracked until the next
                // call.
                if (mLastDpdCounter > DPD_EVENT_NUMBER_RECORD_MIN) {
                    Log.i(TAG, "uploaded previous DPD event!  mLastDpdCounter= " + mLastDpdCounter);
                    bDoRecord = true;
                }
                recordCounter = mLastDpdCounter;
                recordStr = mLastDpdEventStr;
                mLastDpdCounter = 0;
                mLastDpdEventStr = null;
            }

            // The duration is estimated from the count, e.g. 180 events give 3600000 ms. recordStr
            // is the string that was counted.
            if (bDoRecord) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                NfcRecorderFactory.getInstance().nfcDpdUsingEvent(
                        dateFormat.format(System.currentTimeMillis()),
                        recordCounter * DPD_EVENT_HCI_TIME_INTERVAL, recordCounter,
                        "dpdRecordIfNeed record", recordStr, false);

            }
        }
    }

    public void dpdCount(final String dpdAid) {
        this.mDpdString = dpdAid;
        long nowTime = System.currentTimeMillis();
        // The window's start time is set by its first event and is later used as the begin time of
        // a reset record.
        if (mDpdNum == 0) {
            mDpdBeginCountTime = nowTime;
        }
        // count every hci event dpd
        mDpdNum++;

        // dpd strings with these prefixes reset the eSE after mMaxDpdNum events within the max interval
        if (dpdAid.startsWith("0108") || dpdAid.startsWith("010400000400")) {
            // If more than maxIntervalTime has passed since the window started, the count drops to
            // zero. The late event is not counted, and the next call starts a new window.
            if (System.currentTimeMillis() > mDpdBeginCountTime + maxIntervalTime){
                mDpdNum = 0;
            }
            // With mMaxDpdNum at 12, the 12th counted event triggers a reset. The listener
            // receives this count and the window's start time for the record.
            if(mDpdNum == mMaxDpdNum) {
                if (mService != null) {
                    mService.shutdown();
                }
                mService = new SEService(this.mContext, new LocalExecutor(),
                        new LocalSEListener(mDpdNum, mDpdBeginCountTime));
                mDpdNum = 0;
            }
            // Prefixed strings never reach the window evaluation below.
            return;
        }

        // to see whether time to upload.
        if (mDpdCountUploadLastTime < 0 || nowTime < mDpdCountUploadLastTime) {
            if (NfcService.DBG) {
                Log.d(TAG, "dpdCount can't find lastTime, now lastTime==nowTime is :"
                        + mDateFormat.format(nowTime));
            }
            mDpdCountUploadLastTime = nowTime;
            return;
        }

        // Inside the window, events are only counted. The window is evaluated by the first event
        // after intervalTime. For example, with a window opened at 0 and intervalTime 20000, an
        // event at 25000 evaluates it.
        if (mDpdCountUploadLastTime + intervalTime > nowTime) {
            return;
        }

        // A window with too few events resets both levels, so a later max interval must start
        // again from zero.
        if (mDpdNum < count) {  // if is not reach the count during internal,   do reset = 0
            if (NfcService.DBG) {
                Log.d(TAG, "is not reach the count during internalTime, do reset 0.");
            }
            mDpdNum = 0;
            mDpdCountUploadLastTime = nowTime;

            // If internal is not ok, means current dpd string is a non-continue one, do force reset.
            mDpdNumMax = 0;
            mDpdCountUploadLastTimeMax = nowTime;
            mDpdBeginCountTimeMax = nowTime;

            return;
        }

        if (NfcService.DBG) {
            Log.d(TAG, "uploadIfOverTime: cypress is time to upLoad count mDpdNum: " + mDpdNum);
        }

        // A window that reached count opens a new window and is counted as one step of the max
        // interval.
        mDpdNum = 0;
        mDpdCountUploadLastTime = nowTime;
        dpdCountMaxInternal();
    }

    /**
     * Called after each window that reaches count. A maxCount of zero or less turns this path off.
     */
    public void dpdCountMaxInternal() {
        if (maxCount <= 0) {
            return;
        }
        long nowTime = System.currentTimeMillis();
        // The window is counted before any check, so the branches below see it included.
        mDpdNumMax++;
        // For the first qualifying window, the max interval begins at that window's start time.
        if (mDpdCountUploadLastTimeMax < 0 || nowTime < mDpdCountUploadLastTimeMax) {
            if (NfcService.DBG) {
                Log.d(TAG, "dpdCountMaxInternal can't find lastTime, now lastTime==nowTime is :"
                        + mDateFormat.format(nowTime));
            }
            mDpdCountUploadLastTimeMax = nowTime;
            mDpdBeginCountTimeMax = mDpdBeginCountTime;
            return;
        }
        // The window counts as continued if it arrives within intervalTime plus 10000 ms of the
        // last one. For example, with intervalTime 20000 and the last window at 100000, any time
        // before 130000 counts.
        if (mDpdCountUploadLastTimeMax + mFaultTolerance + intervalTime > nowTime) { // continued within the interval
            if (NfcService.DBG) {
                Log.d(TAG, "is continued print dpd log during max internal,  " + " mDpdCountUploadLastTimeMax: "
                        + mDateFormat.format(mDpdCountUploadLastTimeMax) + ", " + "nowTime: " + mDateFormat.format(nowTime));
            }

            // first check if  the mDpdCountUploadLastTimeMax within max interval.
            if (mDpdBeginCountTimeMax + maxIntervalTime
                    > mFaultTolerance + nowTime) {
                if (NfcService.DBG) {
                    Log.d(TAG, "is not yet time to upload. " + "maxIntervalTime: "
                            + maxIntervalTime + ",  mDpdNumMax:" + mDpdNumMax + ", maxCount:" + maxCount);
                }
                mDpdCountUploadLastTimeMax = nowTime;
                return;
            }

            // if reach max interval ,judge count
            if (mDpdNumMax < maxCount) {
                if (NfcService.DBG) {
                    Log.d(TAG, "is not reach total count during maxIntervalTime, reset 0");
                }
                mDpdNumMax = 0;
                mDpdCountUploadLastTimeMax = nowTime;
                mDpdBeginCountTimeMax = nowTime;
                return;
            }

            // if reach max interval and max  count,do upload
            if (NfcService.DBG) {
                Log.d(TAG, "uploadIfOverTime: cypress is time to upLoad Count mDpdNumMax: " + mDpdNumMax);
            }
            // Enough windows spanned the max interval. The reset record carries the window count
            // and the interval's start time.
            if (mService != null) {
                mService.shutdown();
            }
            mService = new SEService(this.mContext, new LocalExecutor(),
                    new LocalSEListener(mDpdNumMax, mDpdBeginCountTimeMax));
            mDpdNumMax = 0;
            mDpdCountUploadLastTimeMax = nowTime;
            mDpdBeginCountTimeMax = nowTime;

        } else {  // not continued within the interval, restart the max interval
            if (NfcService.DBG) {
                Log.d(TAG, "is NOT continued print dpd log during max internal, reset 1st interval");
            }
            // After a gap, this window is the first of a new max interval, so the count restarts
            // at 1.
            mDpdNumMax = 1;
            mDpdCountUploadLastTimeMax = nowTime;
            mDpdBeginCountTimeMax = mDpdBeginCountTime;
            return;
        }
    }

    /**
     * Carries the count and start time of the interval that triggered the reset into the usage
     * record.
     */
    final class LocalSEListener implements SEService.OnConnectedListener {
        private int dpdCount;
        private long beginCountTime;
        private LocalSEListener(int count, long time) {
            dpdCount = count;
            beginCountTime = time;
        }

        @Override
        public void onConnected() {
            // The work runs on a pool thread and reads mService when it runs, not when the
            // listener was built.
            NfcThreadPoolManager.getInstance().execute("dpdCountResetESE", new Runnable() {
                @Override
                public void run() {
                    if (mService != null && mService.isConnected()) {
                        Reader[] readers = mService.getReaders();
                        Log.d(TAG, "get readers: " + Arrays.toString(readers));
                        boolean eseFound = false;
                        boolean resetOk = false;
                        String dpdEvent = "unknowm";
                        if (readers == null || readers.length == 0) {
                            dpdEvent = "cannotGetReaders";
                        } else {
                            for (Reader reader : readers) {
                                // Only the first reader named "eSE1" with a card present is used.
                                // The disable command is sent before the reset, and its result is
                                // not checked.
                                if ("eSE1".equals(reader.getName()) && reader.isSecureElementPresent()) {
                                    if (mNfcControlDpdReport != null) {
                                        mNfcControlDpdReport.controlDpdReport(reader, false);
                                    }
                                    boolean resultOk = false;
                                    try {
                                        // An IllegalStateException from reset leaves the result
                                        // false.
                                        resultOk = reader.reset();
                                    } catch (IllegalStateException e) {
                                        Log.e(TAG, "eSE1 reset : IllegalStateException");
                                    }
                                    Log.i(TAG, "eSE1 reset result: " + resultOk);
                                    resetOk = resultOk;
                                    eseFound = true;
                                    break;
                                }
                            }
                        }
                        // A record is written only when eSE1 was found. In that case the event
                        // label keeps its initial value.
                        if (eseFound) {
                            NfcRecorderFactory.getInstance().nfcDpdUsingEvent(
                                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(beginCountTime),
                                    maxIntervalTime, dpdCount, dpdEvent, mDpdString, resetOk);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs each callback on the calling thread; onConnected then hands its work to the thread pool
     * itself.
     */
    class LocalExecutor implements Executor {
        LocalExecutor() {
        }

        @Override
        public void execute(Runnable runnable) {
            runnable.run();
        }
    }

    /**
     * Reloads the thresholds when the RUS completion broadcast arrives.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NfcService.DBG) {
                Log.d(TAG, "receive action:" + action);
            }
            if ("com.nfc.action.rus_completed".equals(action)) {
                onRusUpdate();
            }
        }
    };
}
