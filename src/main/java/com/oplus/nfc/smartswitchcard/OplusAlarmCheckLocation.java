/*
 * Schedules location checks for the smart card switch feature from three triggers: screen-on
 * broadcasts, passive location or Wi-Fi updates, and a 30-minute background loop. Screen-on runs a
 * check at once and queues a follow-up check on a private handler thread; screen-off cancels that
 * follow-up. Every trigger ends in checkAlarmLocation, which skips work after a recent passive
 * update or an unchanged Wi-Fi access point. Otherwise it asks the location manager for a fix and,
 * inside a fence, starts a Wi-Fi fingerprint scan. The receiver, handler thread and alarm thread
 * all read and write the screen state, last access point and the two static timestamps.
 */
package com.oplus.nfc.smartswitchcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.os.UserHandle;
import android.util.Log;

import com.android.nfc.NfcService;

import java.util.Calendar;

public class OplusAlarmCheckLocation {
    protected static final String ACTION_SCREEN_OFF = "Intent.ACTION_SCREEN_OFF";
    protected static final String ACTION_SCREEN_ON = "Intent.ACTION_SCREEN_ON";
    private static final boolean DBG = NfcService.DBG;
    protected static final String TAG = "OplusAlarmCheckLocation";
    /**
     * Static, so it is shared by every instance; set at the start of each checkAlarmLocation call,
     * even when that call then returns early.
     */
    private static long mStartGpsLocationTime = 0; //当前获取到的location的time
    /**
     * Static and set only by updatePassiveLocationOrWifi; 0 means no passive update yet, which
     * makes the elapsed time since it huge.
     */
    private static long mPassiveLocationTime = 0; //被动获取到的location的time
    //重要的时间定义
    private Thread mThread; //定时器多线程任务
    /**
     * Sleep between loop passes, 1,800,000 ms.
     */
    private int INTERVAL_ALARM_TIME = 30 * 60 * 1000; //定时器30分钟
    private int INTERVAL_TIME = 15 * 1000; //15秒间隔（未使用）
    /**
     * Delay before the follow-up check queued on screen-on or after a passive update.
     */
    private int INTERVAL_SCREENON_CHECK_TIME_SCREEN_ON = 5 * 60 * 1000; //亮屏主动一次5min
    /**
     * checkAlarmLocation returns early while the last passive update is younger than this.
     */
    private int INTERVAL_INVALID_TIME = 5 * 60 * 1000; //有效时间5min
    /**
     * Holds "ON" or "OFF"; updatePassiveLocationOrWifi compares it with equals, so it must never
     * be null.
     */
    private String mScreenState = ""; //亮灭屏幕:ON 亮屏  OFF 息屏
    private boolean mIsIndoor = false; //是否在室内
    private long previousTime = 0; //创建时的时间
    private Handler mHandler = null; //主动check handler
    private static final int START_COUNTDOWN_CHECK_LOCATION_SCREEN_ON = 0; //标志位
    /**
     * Loop condition of the alarm thread, and the guard that makes createAlarm and disableAlarm do
     * nothing when called twice.
     */
    private boolean mAlarm = false; //定时器开关标志位
    private Context mContext;
    private OplusLocationManager mOplusLocationManager = null;
    /**
     * Starts null, and a null value never ends a check early.
     */
    private String mConnectWifiLast = null;//上一次连接的wifi

    public OplusAlarmCheckLocation() {
    }

    /**
     * 我们的定时器任务是30分钟
     * 其中亮屏时会自动额外触发一次5分钟的检测
     * 如果息屏时，会取消亮屏触发的检测
     */
    public OplusAlarmCheckLocation(Context context, OplusLocationManager oplusLocationManager) {
        previousTime = System.currentTimeMillis();
        mContext = context;
        mOplusLocationManager = oplusLocationManager;
        init();

        // The receiver reports only later changes, so the starting state comes from the current
        // interactive state.
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = powerManager.isInteractive();
        if (screenOn) {
            mScreenState = "ON";
        } else {
            mScreenState = "OFF";
        }
    }

    /**
     * 初始化消息队列
     */

    private void init() {
        // A dedicated looper lets delayed follow-up checks run off the broadcast thread.
        HandlerThread handlerThread = new HandlerThread("oplus_alarm_check_location");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case START_COUNTDOWN_CHECK_LOCATION_SCREEN_ON:
                        // Night and the enabled flag are checked again on delivery, since either
                        // may have changed during the delay.
                        if (!isNight()
                                && OplusLocationManager.getInstance().mSmartCardSwitchCardEnabled) {
                            Log.i(TAG, "screen on start 5min has location request");
                            checkAlarmLocation("screen on interval 5 min");
                        } else {
                            Log.i(TAG,
                                    "screen on current is night or smartcard"
                            + " is disable remove count 5 min");
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    protected void registerBroadcastReceiver() {
        Log.d(TAG, "registerBroadcastReceiver");
        IntentFilter filter = new IntentFilter();
        //add action to intent filter
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiverAsUser(mOplusAlarmCheckLocationReceiver,
        UserHandle.ALL, filter, null, null);
    }

    protected void unRegisterBroadcastReceiver() {
        Log.d(TAG, "unregisterBroadcastReceiver");
        mContext.unregisterReceiver(mOplusAlarmCheckLocationReceiver);
    }

    private final BroadcastReceiver mOplusAlarmCheckLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Milliseconds since the last passive update; it is computed for both actions but used
            // only for screen-on.
            long time = System.currentTimeMillis() - OplusAlarmCheckLocation.mPassiveLocationTime;
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                //更新屏幕状态为ON
                mScreenState = "ON";
                if (DBG) {
                    Log.d(TAG, "the screen is on and start checklocation count 5 min");
                }
                //判断当前是晚上还是白天：非晚上
                if (!isNight()
                        && OplusLocationManager.getInstance().mSmartCardSwitchCardEnabled) {
                    if (DBG) {
                        Log.d(TAG, "the current is day and enable enablesmartcardswitch SCREEN_ON");
                    }
                    //亮屏后直接主动checkLocation一次
                    checkAlarmLocation("screen on");
                    // 亮屏后额外启动一次5分钟检测
                    // 在这个时间段内再次进行checkLocation
                    time = INTERVAL_SCREENON_CHECK_TIME_SCREEN_ON - time;
                    // Left-over part of the 5-minute window. Example: passive update 2 minutes ago
                    // gives 300,000 − 120,000 = 180,000 ms; no passive update yet gives a negative
                    // value, clamped to 0, so the follow-up is due at once.
                    if (time < 0) {
                        time = 0;
                    }
                    //触发一次消息，在消息中主动触发一次CheckLocation
                    mHandler.sendMessageDelayed(
                            Message.obtain(mHandler,START_COUNTDOWN_CHECK_LOCATION_SCREEN_ON)
                            , time);
                } else {
                    if (DBG) {
                        Log.d(TAG, "the current is night or smartSwitchCard is off SCREEN_ON");
                    }
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Only the handler follow-up is cancelled; the 30-minute loop keeps running while
                // the screen is off.
                mScreenState = "OFF";
                if (DBG) {
                    Log.d(TAG, "the screen is off and remove checklocation count 5 min");
                }
                //清除掉SCREEN_ON主动触发的消息
                mHandler.removeMessages(START_COUNTDOWN_CHECK_LOCATION_SCREEN_ON);
            }
        }
    };

    /**
     * 创建定时器任务
     */
    protected void createAlarm() {
        if (mAlarm) {
            return;
        }
        //将定时器标志位设置为true
        mAlarm = true;
        // 启动30分钟的线程定时循环
        mThread = new Thread() {
            @Override
            public void run() {
                // Each pass sleeps before checking, so the first periodic check comes 30 minutes
                // after createAlarm, not at once.
                while (mAlarm) {
                    //线程休眠30分钟
                    try {
                        sleep(INTERVAL_ALARM_TIME);
                    } catch (InterruptedException e) {
                        // An interrupt means the alarm was disabled, so the loop ends without
                        // running another check.
                        e.printStackTrace();
                        break;
                    }
                    //其他时间段进行额外检测
                    if (!isNight()) {
                        if (DBG) {
                            Log.d(TAG, "Alarm30min current is day");
                        }
                        //非晚上
                        //开始检查当前位置：即30分钟检测一次
                        checkAlarmLocation("Alarm30min current is day");
                    } else {
                        if (DBG) {
                            Log.d(TAG, "Alarm30min current is night");
                        }
                    }
                }
            }
        };
        mThread.start();
    }

    /**
     * 消除定时器
     */
    protected void disableAlarm() {
        if (!mAlarm) {
            return;
        }
        //定时器线程标志位设置为false，跳出循环
        mAlarm = false;
        if (mThread != null) {
            // Clearing the flag alone would let the thread sleep up to 30 more minutes; the
            // interrupt wakes it so the loop ends now.
            mThread.interrupt();
        }
    }

    /**
     * 更新被动获取到的location或wifi时间
     */
    protected void updatePassiveLocationOrWifi(long time, String type) {
        //更新被动获取到位置信息或WiFi的时间
        mPassiveLocationTime = time;
        // While the screen is on, each passive update cancels and re-queues the follow-up, so the
        // active check fires 5 minutes after the latest passive update. With the screen off,
        // nothing is queued.
        Log.i(TAG, "get passiveLocation mScreenState = " + mScreenState + ",type = " + type);
        //先判断当前是否是亮屏 ：亮屏
        if (mScreenState.equals("ON")) {
            //清除掉首次亮屏定时器
            mHandler.removeMessages(START_COUNTDOWN_CHECK_LOCATION_SCREEN_ON);
            Log.i(TAG, "start SCREEN ON request 5min");
            //重新开始5min的一次主动检测
            //亮屏主动获取一次位置的的定时器
            mHandler.sendMessageDelayed(
                    Message.obtain(mHandler, START_COUNTDOWN_CHECK_LOCATION_SCREEN_ON)
                    , INTERVAL_SCREENON_CHECK_TIME_SCREEN_ON);
        } else {
            Log.i(TAG, "screen state is off");
        }
    }

    /**
     * 检查定时器的位置是否有效
     */
    protected void checkAlarmLocation(String info) {
        mStartGpsLocationTime = System.currentTimeMillis();
        // Because of the early returns below, a call may never reach the location request.
        Log.i(TAG, "checkAlarmLocation mStartGpsLocationTime == " + mStartGpsLocationTime);
        Log.i(TAG, "checkAlarmLocation request " + info);
        //5分钟内不检查
        if (System.currentTimeMillis() - mPassiveLocationTime < INTERVAL_INVALID_TIME) {
            // Example: passive update 3 minutes ago gives 180,000 < 300,000, so nothing is
            // requested.
            Log.i(TAG, "checkAlarmLocation is in 5min ");
            return;
        }
        //保存当前wifi信息
        String wifiInfo = mOplusLocationManager.mOplusWifiHandler.getWifiConnectedAp();
        //如果当前连接的wifi与上次记录的wifi是一样就return
        if (wifiInfo != null && mConnectWifiLast != null) {
            //判断当前取到的wifiInfo和上一次的wifi信息是否一致
            if (mConnectWifiLast.equals(wifiInfo)) {
                //当前连接信息是一样的话就直接返回，认为不需要进行wifi和GPS采集
                Log.i(TAG, "wifi is same,end");
                return;
            }
            //不一样则更新wifi连接信息
            Log.i(TAG, "wifiInfo is change");
            mConnectWifiLast = wifiInfo;
        } else {
            //更新wifi连接信息
            Log.i(TAG, "wifiInfo is change");
            // A null on either side never ends the check early; the current value, possibly null,
            // becomes the one compared next time.
            mConnectWifiLast = wifiInfo;
        }
        //重新请求获取一次GPS信息
        //TODO 未做是否可以获取GPS的判断
        mOplusLocationManager.startGetLocation("checkGenfenceInfo");
        //inGeofence 是否已经进入过geofence围栏，如果进入过，则采集wifi指纹
        if (mOplusLocationManager.mOplusGeoFenceHandler.hasFenceIn(null)) {
            //判断是否是在geofence内
            Log.i(TAG, "checkAlarmLoc: current is at genfencein");
            //将wifi扫描状态置为开始扫描
            mOplusLocationManager.mWifiScanState = 3;
            // Fingerprint collection is allowed again only when the fence reports an entry; the
            // Wi-Fi check below may turn it off again.
            mOplusLocationManager.mIsCollectedWifiFpDisabled = false;
            //检查WiFi是否打开，如果没有启动WIFI，不采wifi指纹
            if (!mOplusLocationManager.mOplusWifiHandler.isWifiEnabled()) {
                mOplusLocationManager.mIsCollectedWifiFpDisabled = true;
                // With Wi-Fi off, the flags are reset and the delayed message below is not sent.
                mOplusLocationManager.resetWifiScanState();
                if (DBG) {
                    Log.d(TAG, "checkAlarmLoc: wifi is not enable, skip wifi fingerprint.");
                }
                return;
            }
            //扫描wifi信息
            mOplusLocationManager.startCollectWifiFpByScan();
            // Removing any pending message 499 before sending it again keeps one copy queued, so
            // repeated checks push it back to 5,000 ms after the latest scan start.
            if (DBG) {
                Log.d(TAG, "checkAlarmLoc: current "
                + "in genfence and switch card according wifisimaliar");
            }
            //是否有延迟5秒切卡的延迟消息，有的话就删除
            if(mOplusLocationManager.getHandler()
                .hasMessages(499)) {
                //移除切卡的延迟5秒的消息
                mOplusLocationManager.getHandler().removeMessages(
                    499);
            }
            //再发一条延迟5秒的切卡消息
            mOplusLocationManager.getHandler()
                .sendEmptyMessageDelayed(
                        499, 5000);
        }
    }

    /**
     * 触发GPS请求和WiFi请求
     */
    protected void getCurrentGpsAndWifiInfo() {
        // Has none of the gates in checkAlarmLocation (passive window, same access point, fence)
        // and queues no delayed message; it always requests a fix, then scans only if Wi-Fi is on.
        Log.i(TAG, "getCurrentGpsAndWifiInfo was used when Genfence status is change");
        //请求一次GPS
        mOplusLocationManager.startGetLocation("GenfenceEventGetLocationInfo");

        //然后采集wifi指纹
        //WiFi设置为正在扫描WiFi状态
        mOplusLocationManager.mWifiScanState = 3;
        mOplusLocationManager.mIsCollectedWifiFpDisabled = false;
        //WiFi功能是否打开
        if (!mOplusLocationManager.mOplusWifiHandler.isWifiEnabled()) {
            mOplusLocationManager.mIsCollectedWifiFpDisabled = true;
            mOplusLocationManager.resetWifiScanState();
            if (DBG) {
                Log.d(TAG, "checkAlarmLoc: wifi is not enable, skip wifi fingerprint.");
            }
            return;
        }
        //扫描wifi
        mOplusLocationManager.startCollectWifiFpByScan();
    }

    /**
     * 判断是否是晚上
     */
    private boolean isNight() {
        // Uses the device's default time zone and locale.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Log.i(TAG, "current is time is :" + String.valueOf(hour));
        boolean isNight;
        // Night is hours 0 to 5: 05:59 is night, 06:00 is day.
        if (hour >= 0 && hour < 6) {
            isNight = true;
        } else {
            isNight = false;
        }
        if (isNight) {
            Log.i(TAG, "current is night");
        } else {
            Log.i(TAG, "current is day");
        }
        return isNight;
    }

    public long getStartGpsLocationTime() {
        Log.i(TAG, "getStartGpsLocationTime, mStartGpsLocationTime = "
        + mStartGpsLocationTime + ",mPassiveLocationTime = " + mPassiveLocationTime);
        // Returns the later of the last active check and the last passive update.
        return (mStartGpsLocationTime < mPassiveLocationTime) ?
			mPassiveLocationTime : mStartGpsLocationTime;
    }
}
