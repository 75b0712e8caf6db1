/*
 * Collects timestamped steps of one NFC payment touch flow into a single map and uploads it as one
 * analytics event once it is judged finished or stale. Public record methods feed recordEvent,
 * which lazily creates mCurrentEvent, stores "value, HH:mm:ss" under the step's key and then asks
 * AlipayTouchEvent.isEventComplete whether to upload and clear it. A short frame starts a 5-second
 * timer that uploads the pending event if no card show arrives, and card-show calls cancel it.
 * Frame and card-show timestamps are paired by checkTimeDifference into one latency field.
 */
package com.oplus.nfc.records;

import android.text.TextUtils;

import com.android.nfc.NfcService;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

public class AlipayTouchRecorder {
    private static final String TAG = "AlipayTouchRecorder";

    // 事件标签定义
    private static final String USER_ACTION_REQUEST_ALIPAY_TOUCH = "nfcAlipayTouch";
    private static final String GET_ALIPAY_FRAME = "get_alipay_frame";
    private static final String ALIPAY_NPAY_CARDSHOW = "alipay_npay_cardshow";
    private static final String ALIPAY_NPAY_CARDSHOW_BY_REUSE = "alipay_npay_cardshow_by_reuse";
    private static final String ALIPAY_NPAY_CARDDISMISS = "alipay_npay_carddismiss";
    private static final String NPAY_CONFIRM_BUTTONCLICK = "npay_confirm_buttonclick";
    private static final String NPAY_CANCEL_BUTTONCLICK = "npay_cancel_buttonclick";
    private static final String NPAY_APPSTORE_BUTTONCLICK = "npay_appstore_buttonclick";
    private static final String IS_USER_UNLOCKED = "is_user_unlocked";
    private static final String TIME_DIFFERENCE_WITHIN_1000MS = "time_difference_within_1000ms";

    private static AlipayTouchRecorder sInstance;
    /**
     * Event being built, null between flows; shared by the record methods and the timeout
     * runnable, which runs on the handler's looper thread.
     */
    private AlipayTouchEvent mCurrentEvent;
    private final RunnerHandler mHandler =
              new RunnerHandler(OplusNfcInjector.getInstance().getThreadHandlerThread().getLooper());
    /**
     * Pending timeout callback kept so it can be removed; null when no timer is armed.
     */
    private Runnable mTimeoutRunnable = null;
    private static final int TIMEOUT_DURATION_MS = 5000;

    // 时间差计算相关变量
    private long mGetAlipayFrameTime = 0;
    private long mAlipayNpayCardshowTime = 0;

    public static synchronized AlipayTouchRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new AlipayTouchRecorder();
        }
        return sInstance;
    }

    /**
     * A short frame opens a new flow, so any unfinished event is uploaded first and steps from two
     * touches never mix. A non-short frame stores a value starting with "false", which
     * isEventComplete treats as finished, so that event uploads at once.
     */
    public void recordGetAlipayFrame(boolean isShortFrame) {
        if (isShortFrame) {
            if (mCurrentEvent != null) {
                if (NfcService.DBG) Log.d(TAG, "New short frame received");
                doUploadEvent(mCurrentEvent);
                mCurrentEvent = null;
            }
        }
        mGetAlipayFrameTime = System.currentTimeMillis();
        checkTimeDifference();
        recordEvent(GET_ALIPAY_FRAME, String.valueOf(isShortFrame));
        if (isShortFrame) {
            // Only short frames wait for a card show; if none arrives within 5000 ms the runnable
            // uploads whatever was gathered.
            startCardshowTimeoutTimer();
        }
    }

    /**
     * Cancels the timeout first so a pending upload cannot split this card show from its frame.
     * Example: frame at 10000 ms and card show at 10650 ms gives the latency field "true, 650ms".
     */
    public void recordAlipayNpayCardshow() {
        cancelCardshowTimeoutTimer();
        mAlipayNpayCardshowTime = System.currentTimeMillis();
        checkTimeDifference();
        recordEvent(ALIPAY_NPAY_CARDSHOW, null);
    }

    /**
     * A dismiss entry with no confirm click recorded completes the event.
     */
    public void recordAlipayNpayCarddismiss(boolean isConfirm) {
        recordEvent(ALIPAY_NPAY_CARDDISMISS,  "confirm=" + isConfirm);
    }

    /**
     * A null or empty reason stores only the time; either way the non-empty entry counts as a
     * confirm click in isEventComplete.
     */
    public void recordNpayConfirmButtonclick(String failureReason) {
        recordEvent(NPAY_CONFIRM_BUTTONCLICK, failureReason);
    }

    public void recordNpayCancelButtonclick() {
        recordEvent(NPAY_CANCEL_BUTTONCLICK, null);
    }

    public void recordNpayAppstoreButtonclick() {
        recordEvent(NPAY_APPSTORE_BUTTONCLICK, null);
    }

    /**
     * Any value completes the event, so both the unlocked and canceled outcomes trigger an upload.
     */
    public void recordIsUserUnlocked(boolean isUserUnlocked) {
        recordEvent(IS_USER_UNLOCKED, isUserUnlocked ? "unlocked" : "canceled");
    }

    /**
     * Removes a plain card-show entry so the event keeps only the reuse form; ensureCurrentEvent
     * must come before containsKey because the event may be null here.
     */
    public void recordAlipayNpayCardshowByReuse() {
        cancelCardshowTimeoutTimer();
        ensureCurrentEvent();
        if (mCurrentEvent.containsKey(ALIPAY_NPAY_CARDSHOW)) {
            mCurrentEvent.remove(ALIPAY_NPAY_CARDSHOW);
        }
        mAlipayNpayCardshowTime = System.currentTimeMillis();
        checkTimeDifference();
        recordEvent(ALIPAY_NPAY_CARDSHOW_BY_REUSE, null);
    }

    /**
     * Appends the time after a non-empty value, e.g. "false, 14:03:07"; a null or empty value
     * gives just "14:03:07". A later call with the same tag overwrites the earlier entry.
     */
    private void recordEvent(String tag, String value) {
        ensureCurrentEvent();
        setEventField(tag, TextUtils.isEmpty(value) ? formatCurrentTime()
                : value + ", " + formatCurrentTime());
        checkAndCompleteEvent();
    }

    private void setEventField(String tag, String value) {
        mCurrentEvent.put(tag, value);
    }

    private void ensureCurrentEvent() {
        if (mCurrentEvent == null) {
            mCurrentEvent = new AlipayTouchEvent();
        }
    }

    /**
     * Clearing after upload makes the next record call start a fresh map.
     */
    private void checkAndCompleteEvent() {
        if (mCurrentEvent != null && mCurrentEvent.isEventComplete()) {
            doUploadEvent(mCurrentEvent);
            mCurrentEvent = null;
        }
    }

    /**
     * Exceptions from the upload are logged and swallowed, so record calls never throw; callers
     * still clear the event afterwards.
     */
    private void doUploadEvent(HashMap<String, String> map) {
        if (NfcService.DBG) Log.d(TAG, "[" + USER_ACTION_REQUEST_ALIPAY_TOUCH + "] logMap = " + map.toString());
        try {
            NfcRecorderFactory.getInstance().uploadEvent(USER_ACTION_REQUEST_ALIPAY_TOUCH, map, true);
        } catch (Exception e) {
            Log.e(TAG, "uploadEvent error: " + e.getMessage());
        }
    }

    /**
     * Writes the field only once both times are set, then zeroes both so each frame pairs with at
     * most one card show. The flag is true when the difference is under 1000 ms, e.g. 1200 ms
     * gives "false, 1200ms".
     */
    private void checkTimeDifference() {
        if (mGetAlipayFrameTime > 0 && mAlipayNpayCardshowTime > 0) {
            long timeDiff = mAlipayNpayCardshowTime - mGetAlipayFrameTime;
            boolean within1000ms = timeDiff < 1000;
            ensureCurrentEvent();
            setEventField(TIME_DIFFERENCE_WITHIN_1000MS, String.valueOf(within1000ms) + ", "
                    + timeDiff + "ms");
            mGetAlipayFrameTime = 0;
            mAlipayNpayCardshowTime = 0;
        }
    }

    /**
     * 24-hour time of day without a date, taken in the system default zone.
     */
    public static String formatCurrentTime() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        return LocalTime.now().format(formatter);
    }

    /**
     * Replaces any armed timer so at most one timeout is pending. The runnable uploads only if an
     * event exists, since a completed flow may already have cleared it.
     */
    private void startCardshowTimeoutTimer() {
        cancelCardshowTimeoutTimer();
        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (mCurrentEvent != null) {
                    if (NfcService.DBG) Log.d(TAG, "Timeout occurred, uploading event: "
                            + mCurrentEvent.toString());
                    doUploadEvent(mCurrentEvent);
                    mCurrentEvent = null;
                }
                mTimeoutRunnable = null;
            }
        };
        mHandler.postDelayed(mTimeoutRunnable, TIMEOUT_DURATION_MS);
        if (NfcService.DBG) Log.d(TAG, "Started " + (TIMEOUT_DURATION_MS / 1000) + "s cardshow timeout timer");
    }

    private void cancelCardshowTimeoutTimer() {
        if (mTimeoutRunnable != null) {
            mHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutRunnable = null;
            if (NfcService.DBG) Log.d(TAG, "Cancelled cardshow timeout timer");
        }
    }

    /**
     * Map from step tag to "value, time" text; it adds only the completion rule.
     */
    private static class AlipayTouchEvent extends HashMap<String, String> {
        /**
         * Complete when any of these holds: the frame entry starts with "false"; a dismiss is
         * present without a confirm click; an unlock result is present; or confirm, app-store
         * click and dismiss are all present. A confirm followed only by a dismiss stays pending,
         * e.g. until an unlock result arrives or a later short frame uploads it.
         */
        public boolean isEventComplete() {
            String getFrame = get(GET_ALIPAY_FRAME);
            boolean isGetFrameFalse = !TextUtils.isEmpty(getFrame) && getFrame.startsWith("false");

            String carddismiss = get(ALIPAY_NPAY_CARDDISMISS);
            String confirmclick = get(NPAY_CONFIRM_BUTTONCLICK);
            boolean isCarddismissWithoutConfirm = !TextUtils.isEmpty(carddismiss)
                    && TextUtils.isEmpty(confirmclick);

            boolean isUserUnlocked = !TextUtils.isEmpty(get(IS_USER_UNLOCKED));

            String appstoreclick = get(NPAY_APPSTORE_BUTTONCLICK);
            boolean isConfirmedAndAppstoreOrDismissed = !TextUtils.isEmpty(confirmclick)
                    && !TextUtils.isEmpty(appstoreclick) && !TextUtils.isEmpty(carddismiss);

            return isGetFrameFalse || isCarddismissWithoutConfirm
                    || isUserUnlocked || isConfirmedAndAppstoreOrDismissed;
        }
    }
}
