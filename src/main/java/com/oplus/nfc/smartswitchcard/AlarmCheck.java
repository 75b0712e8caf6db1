/*
 * Schedules a chain of exact wake-up alarms that each trigger a location and wifi check through
 * OplusLocationManager. The alarm period depends on screen state, time of day and how recently a
 * passive location arrived. The constructor records the current screen state, passes it to the
 * location manager's handlers and registers the receivers. Each fired alarm and each screen change
 * calls startAlarmCheck, which cancels the pending alarm and sets the next one.
 * updatePassiveLocationTime feeds mPassiveLocationTime from outside, and that time anchors the
 * next alarm, so a recent fix delays the following check.
 */
package com.oplus.nfc.smartswitchcard;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.UserHandle;

import com.android.nfc.NfcService;
import com.oplus.nfc.diagnose.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmCheck {

    private static final String TAG = "AlarmCheck";
    private static final String ACTION_WAKEUP_ALARM = "com.nfc.action.WAKEUP_ALARM";
    public static final int DAY_START_HOUR = 6;
    /**
     * Subtracted from the 5 minute interval, so a last fix at least 4.5 minutes old is treated as
     * due. The check then runs now instead of being deferred by a few seconds.
     */
    private static final long LAST_LOC_CHECK_BUFFER = 30 * 1000; //30s

    // 5min
    public static final long ALARM_INTERVAL_5_MIN = 5 * 60 * 1000;
    // 10min
    public static final long ALARM_INTERVAL_10_MIN = 10 * 60 * 1000;
    // 30min
    public static final long ALARM_INTERVAL_30_MIN = 30 * 60 * 1000;
    // 20min
    public static final long ALARM_INTERVAL_15_MIN = 20 * 60 * 1000;
    public static final String SCREEN_ON = "SCREEN_ON";
    public static final String SCREEN_OFF = "SCREEN_OFF";
    /**
     * Extras carried on the alarm intent. The alarm receiver only logs them, because
     * startAlarmCheck recomputes the next schedule from the fields.
     */
    public static final String EXTRA_SCREEN_STATE = "screenState";
    public static final String EXTRA_ALARM_INTERVAL = "alarmInterval";
    private static final String EXTRA_INTERVAL_5_MIN = "5min";
    private static final String EXTRA_INTERVAL_30_MIN = "30min";

    private Context mContext;
    private OplusLocationManager mLocationManager;
    private AlarmManager mAlarmManager;
    /**
     * The one pending alarm. Every reschedule cancels it first and rebuilds it with request code 0
     * and FLAG_UPDATE_CURRENT, so repeated calls reuse the same PendingIntent rather than stacking
     * alarms.
     */
    private PendingIntent mPi;

    private String mScreenState;
    /**
     * Set only on a transition to off, or in the constructor if the screen is already off. The 20
     * minute screen-off window in startAlarmCheck counts from this time.
     */
    private long mScreenOffStartTime;
    /**
     * Stays 0 until updatePassiveLocationTime is called. now minus 0 then exceeds every interval,
     * so the first schedule checks immediately and sets the alarm from now.
     */
    private long mPassiveLocationTime = 0;

    /**
     * Screen state is set before notifyScreenStateChange, which reads it. The alarm manager is
     * fetched before the receivers are registered, because their callbacks call startAlarmCheck.
     * No alarm is set here, so the caller must call startAlarmCheck.
     */
    public AlarmCheck(Context context, OplusLocationManager locationManager) {
        mContext = context;
        mLocationManager = locationManager;
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isInteractive()) {
            mScreenState = SCREEN_ON;
        } else {
            mScreenState = SCREEN_OFF;
            mScreenOffStartTime = System.currentTimeMillis();
        }
        notifyScreenStateChange();
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        registerBroadcastReceiver();
    }

    /**
     * Always cancels the earlier alarm first, so a call made while the smart switch card feature
     * is disabled leaves no alarm pending.
     */
    public void startAlarmCheck() {
        if (mPi != null) {
            mAlarmManager.cancel(mPi);
        }
        if (!AidSwitchManager.getInstance().getSmartSwitchCardEnabled()) {
            return;
        }
        // Used only to format the debug log lines below.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        Intent intent = new Intent(ACTION_WAKEUP_ALARM);
        intent.setPackage("com.android.nfc");
        intent.putExtra(EXTRA_SCREEN_STATE, mScreenState);
        if (SCREEN_ON.equals(mScreenState)) {
            // Example: last fix at t=0, now t=280s. 280 > 270, so the check runs now. The alarm
            // below is then set for t=300s.
            if (now - mPassiveLocationTime > ALARM_INTERVAL_5_MIN - LAST_LOC_CHECK_BUFFER) {
                Log.i(TAG, "screen on, no check in 5min, check location and wifi now.");
                mLocationManager.checkLocationAndWifiByAlarm();
            }
            intent.putExtra(EXTRA_ALARM_INTERVAL, EXTRA_INTERVAL_5_MIN);
            mPi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // While the last fix is under 5 minutes old, the alarm is anchored to that fix, so
            // checks stay 5 minutes after it. Once the fix is older, the alarm goes to now plus 5
            // minutes.
            if (now - mPassiveLocationTime <= ALARM_INTERVAL_5_MIN) {
                mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, mPassiveLocationTime + ALARM_INTERVAL_5_MIN, mPi);
                if (NfcService.DBG) {
                    Log.d(TAG, "next check time : " + formatter.format(new Date(mPassiveLocationTime + ALARM_INTERVAL_5_MIN)));
                }
            } else {
                mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + ALARM_INTERVAL_5_MIN, mPi);
                if (NfcService.DBG) {
                    Log.d(TAG, "next check time : " + formatter.format(new Date(now + ALARM_INTERVAL_5_MIN)));
                }
            }
            Log.i(TAG, "screen on, recheck location and wifi after 5min");
        } else {
            // Screen off. Outside the early-morning hours, the interval is chosen here. Otherwise
            // the alarm is deferred to the next swipe card time slot.
            if (inDayOrNeedCheckAtNight()) {
                long alarmInterval = ALARM_INTERVAL_30_MIN;
                intent.putExtra(EXTRA_ALARM_INTERVAL, EXTRA_INTERVAL_30_MIN);
                // ALARM_INTERVAL_15_MIN is 20 minutes, so this window is the first 20 minutes
                // after screen-off, and only inside a swipe card time slot. A still device in a
                // similar wifi environment keeps the 30 minute interval. Any other case drops to 5
                // minutes and checks now if the last fix is older than 4.5 minutes.
                if (now - mScreenOffStartTime <= ALARM_INTERVAL_15_MIN && mLocationManager.inSwipeCardTimeSlot(now)) {
                    if (mLocationManager.mDeepthinkerHandler.isStill() && mLocationManager.mWifiHandler.isWifiEnvironmentSimilar()) {
                        alarmInterval = ALARM_INTERVAL_30_MIN;
                    } else {
                        if (now - mPassiveLocationTime > ALARM_INTERVAL_5_MIN - LAST_LOC_CHECK_BUFFER) {
                            Log.i(TAG, "screen off in first 15min in timeSlot, no check in 5min, not still, and wifi not similar, check location and wifi now");
                            mLocationManager.checkLocationAndWifiByAlarm();
                        }
                        alarmInterval = ALARM_INTERVAL_5_MIN;
                        intent.putExtra(EXTRA_ALARM_INTERVAL, EXTRA_INTERVAL_5_MIN);
                    }
                } else {
                    // Outside that window the interval stays 30 minutes, but a check runs now when
                    // the last fix is more than 10 minutes old.
                    if (now - mPassiveLocationTime > ALARM_INTERVAL_10_MIN) {
                        Log.i(TAG, "screen off not in timeslot's first 15min, no check in 10min, check location and wifi now");
                        mLocationManager.checkLocationAndWifiByAlarm();
                    }
                }

                mPi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Example with a 30 minute interval: a fix 12 minutes ago gives an alarm 18
                // minutes from now. A fix 40 minutes ago gives an alarm at now plus 30 minutes.
                if (now - mPassiveLocationTime <= alarmInterval) {
                    mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, mPassiveLocationTime + alarmInterval, mPi);
                    if (NfcService.DBG) {
                        Log.d(TAG, "next check time : " + formatter.format(new Date(mPassiveLocationTime + alarmInterval)));
                    }
                } else {
                    mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + alarmInterval, mPi);
                    if (NfcService.DBG) {
                        Log.d(TAG, "next check time : " + formatter.format(new Date(now + alarmInterval)));
                    }
                }
                Log.i(TAG, "screen off, recheck location and wifi after " + intent.getStringExtra(EXTRA_ALARM_INTERVAL));
            } else {
                // not day time and no check needed now: wake up at the next swipe card time slot
                intent.putExtra(EXTRA_ALARM_INTERVAL, EXTRA_INTERVAL_30_MIN);
                mPi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The time comes from the location manager, not from an interval. The 30min extra
                // set above is only the label that the receiver logs.
                long nextSwipeCardTime = mLocationManager.getNextTimeSlotAtNight(now);
                mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextSwipeCardTime, mPi);
                Log.i(TAG, "screen off, not inDayOrNeedCheckAtNight, recheck location and wifi at next swipe recommend time.");
            }
        }
    }

    /**
     * Cancels only the alarm. mPi and both receivers stay in place, so a later screen change can
     * start the chain again when the feature is enabled.
     */
    public void stopAlarmCheck() {
        if (mPi != null) {
            mAlarmManager.cancel(mPi);
        }
    }

    /**
     * Expects wall-clock milliseconds, the same base as the System.currentTimeMillis calls in
     * startAlarmCheck. It does not reschedule on its own; the new time takes effect at the next
     * startAlarmCheck.
     */
    public void updatePassiveLocationTime(long time) {
        Log.i(TAG, "updatePassiveLocationTime");
        mPassiveLocationTime = time;
    }

    public String getScreenState() {
        return mScreenState;
    }


    /**
     * Acts only on real transitions. A repeated broadcast of the same state neither notifies the
     * handlers, restarts the screen-off timer nor reschedules.
     */
    private BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean screenStateChange = false;
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (!SCREEN_ON.equals(mScreenState)) {
                    Log.i(TAG, "change to Screen ON");
                    screenStateChange = true;
                }
                mScreenState = SCREEN_ON;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (!SCREEN_OFF.equals(mScreenState)) {
                    Log.i(TAG, "change to Screen OFF");
                    screenStateChange = true;
                    mScreenOffStartTime = System.currentTimeMillis();
                }
                mScreenState = SCREEN_OFF;
            }
            if (screenStateChange) {
                notifyScreenStateChange();
                // Reschedules only under the same isSupportLowPowerFence() == 0 condition that
                // registerBroadcastReceiver uses to register the alarm receiver.
                if (OcsGeoFenceHandler.isSupportLowPowerFence() == 0 && AidSwitchManager.getInstance().getSmartSwitchCardEnabled()) {
                    startAlarmCheck();
                }
            }
        }
    };

    /**
     * Each fired alarm calls startAlarmCheck, which sets the next alarm. That keeps the chain
     * going until stopAlarmCheck, or until the feature is disabled.
     */
    private BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String screenState = intent.getStringExtra(EXTRA_SCREEN_STATE);
            String alarmInterval = intent.getStringExtra(EXTRA_ALARM_INTERVAL);
            if (SCREEN_ON.equals(screenState)) {
                Log.i(TAG, "receive alarm : screen on interval " + alarmInterval);
            } else {
                Log.i(TAG, "receive alarm : screen off interval " + alarmInterval);
            }
            startAlarmCheck();
        }

    };

    /**
     * The screen receiver is always registered, for all users. The alarm receiver is registered as
     * not exported, and only when isSupportLowPowerFence returns 0. Its intent is addressed to
     * package com.android.nfc by setPackage in startAlarmCheck.
     */
    private void registerBroadcastReceiver() {
        IntentFilter screenStateIntentFilter = new IntentFilter();
        screenStateIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiverAsUser(mScreenStateReceiver, UserHandle.ALL, screenStateIntentFilter, null, null, Context.RECEIVER_EXPORTED);
        if (OcsGeoFenceHandler.isSupportLowPowerFence() == 0) {
            IntentFilter alarmIntentFilter = new IntentFilter(ACTION_WAKEUP_ALARM);
            mContext.registerReceiverAsUser(mAlarmReceiver, UserHandle.ALL, alarmIntentFilter, null, null, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Returns true during the day; before the day starts, only when in a swipe card
     * time slot and either not still or the wifi environment is not similar.
     * */
    private boolean inDayOrNeedCheckAtNight() {
        // Uses the local hour in the default time zone. Any hour from 06 through 23 counts as day.
        Calendar calendar = Calendar.getInstance();
        if (calendar.get(Calendar.HOUR_OF_DAY) >= DAY_START_HOUR) {
            return true;
        } else {
            return mLocationManager.inSwipeCardTimeSlot(System.currentTimeMillis()) &&
                    (!mLocationManager.mDeepthinkerHandler.isStill() || !mLocationManager.mWifiHandler.isWifiEnvironmentSimilar());
        }
    }

    /**
     * Passes the current mScreenState to both handlers, so it must be updated before this is
     * called.
     */
    private void notifyScreenStateChange() {
        mLocationManager.mDeepthinkerHandler.onScreenStateChange(mScreenState);
        mLocationManager.mLocationRequestHandler.onScreenStateChange(mScreenState);
    }
}
