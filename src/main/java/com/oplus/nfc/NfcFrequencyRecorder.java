/*
 * Keeps NFC usage counters in the private "NfcBuringPoint" preferences file and passes summaries
 * to NfcRecorderFactory. Each card-emulation deactivation adds one to the HCE count, and each
 * screen broadcast adds one to the matching screen count. Screen counts are reported as soon as
 * any one of them reaches 20, and then all are reset. The HCE count is reported and cleared at
 * most once a week by uploadIfOverTime, which also fires the wireless-charging event.
 * uploadIfNfcCrash finds restarts of the NFC process by comparing the current process id with the
 * stored one. Call init first: until then the factory is null, so counters grow but nothing is
 * reported.
 */
package com.oplus.nfc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.os.SystemProperties;

import com.android.nfc.NfcChipManager;
import com.android.nfc.NfcService;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.util.NfcUtils;

public class NfcFrequencyRecorder {
    private static final String TAG = "NfcFrequencyRecorder";
    public static final String HCE_COUNT = "HCECount";
    public static final String SCREEN_ON_COUNT = "screenOnCount";
    public static final String SCREEN_OFF_COUNT = "screenOffCount";
    public static final String SCREEN_USER_COUNT = "screenUserCount";
    public static final String POINT_NFC = "NfcBuringPoint";
    public static final String NFC_PID = "NfcPid";
    public static final String SYS_TIME = "lastSystemTime";
    public static final String SHUTDOWN_CHANGEED_STATE = "shutdownChangeState";
    public static final String NFC_FW_UPDATE = "fw_update";
    private static final long FAULT_TOLERANCE = 10 * 1000L;
    /**
     * Equals 604,800,000 ms; uploadIfOverTime uses it as the minimum gap between two interval
     * uploads.
     */
    private static final long INTERVAL_TIMES = 60L * 60L * 1000L * 24L * 7L; // one week time interval
    private Context mContext;
    private SharedPreferences mPointPrefs;
    private SharedPreferences.Editor mPointPrefsEditor;
    private NfcRecorderFactory mNfcRecorderFactory;
    private static final int SCREEN_STATE_UPLOAD_DEFAULT = 20;
    private int mCrashCount = 0;
    /**
     * Crash-counting window of 60,000 ms used by uploadIfNfcCrash; a crash more than this long
     * after the window began starts a new count.
     */
    private long mIntervalTime = 60 * 1000L;
    private long mBeginCountTime = 0;
    /**
     * Number of crashes inside one window that requests firmware recovery.
     */
    private int mCrashMaxFwUpdateCount = 3;
    private int mHceNum = 0;
    private int mScreenOn = 0;
    private int mScreenOff = 0;
    private int mScreenUser = 0;
    private int mNfcPid = 0;
    private int mDpdNum = 0;
    private int mDpdNumMax = 0;
    private boolean mShutDownFlag = true;
    public NfcFrequencyRecorder(Context context) {
        mContext=context;
        mPointPrefs = context.getSharedPreferences(POINT_NFC,Context.MODE_PRIVATE);
        mPointPrefsEditor = mPointPrefs.edit();
        mHceNum = mPointPrefs.getInt(HCE_COUNT,0);
        mScreenOn = mPointPrefs.getInt(SCREEN_ON_COUNT,0);
        mScreenOff = mPointPrefs.getInt(SCREEN_OFF_COUNT,0);
        mScreenUser = mPointPrefs.getInt(SCREEN_USER_COUNT,0);
        // The flag is true if either the stored pref or the system property is true. A property
        // not yet set since boot reads as true, so the first uploadIfNfcCrash after a reboot
        // records a baseline pid instead of reporting a crash.
        mShutDownFlag = mPointPrefs.getBoolean(SHUTDOWN_CHANGEED_STATE,true) || SystemProperties.getBoolean("nfc.reboot.flag",true);
        mNfcPid = mPointPrefs.getInt(NFC_PID,0);
    }

    public void init(){
        if (NfcService.DBG) Log.i(TAG, "NfcFrequencyRecorder:cypress init()");
        if (NfcService.DBG) Log.d(TAG, " cypress mShutDownFlag is "+mShutDownFlag);
        mNfcRecorderFactory = NfcRecorderFactory.getInstance();
        // Only deactivation (isActivated == false) counts as one HCE use, so an
        // activate/deactivate pair adds exactly one.
        NfcStackEventDispatcher.getInstance().registerNfcStackObserver( new NfcStackEventDispatcher.INfcStackCallback() {
                    @Override
                    public void onCardEmulationActivated(boolean isActivated) {
                        if (NfcService.DBG) Log.d(TAG,"onCardEmulationActivated callback, isActivated == " + isActivated);
                        if( !isActivated ) {
                            hceUseCountAndUpload();
                        }
                    }
                });
    }

    public void clearUp() {
        if (NfcService.DBG) Log.i(TAG, "NfcFrequencyRecorder:cypress cleanUp()");
    }

    /**
     * Makes the next uploadIfNfcCrash treat the current pid as the baseline rather than as a
     * crash; commit writes the pref synchronously.
     */
    public void resetShutDownFlag(){
        mShutDownFlag=true;
        mPointPrefsEditor.putBoolean(SHUTDOWN_CHANGEED_STATE,true).commit();
    }

    /**
     * action must not be null. Any other action changes no counter but still runs the threshold
     * check.
     */
    public void uploadScreen(String action, boolean isValid){
        if (NfcService.DBG) Log.d(TAG, "sendOffHostTransactionEvent: cypress recording screen state");
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            mPointPrefsEditor.putInt(SCREEN_OFF_COUNT,++mScreenOff).commit();
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            mPointPrefsEditor.putInt(SCREEN_ON_COUNT,++mScreenOn).commit();
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            mPointPrefsEditor.putInt(SCREEN_USER_COUNT,++mScreenUser).commit();
        }
        userScreenPrefer();
    }
    /**
     * The first call with no stored time only records the current time and returns false. Until a
     * week has passed it returns false. After that it moves the stored time to now and returns
     * true, reporting and zeroing the HCE count only if the factory is set.
     */
    private boolean uploadIfOverTime() {
        long nowTime = System.currentTimeMillis();
        long lastTime = mPointPrefs.getLong(SYS_TIME, -1);
        if (NfcService.DBG) Log.d(TAG, "uploadIfOverTime: cypress now nowTime= " + nowTime + " lastTime is :" + lastTime);
        if (lastTime <= 0) {
            if (NfcService.DBG) Log.d(TAG, "uploadIfOverTime: cypress can't find lastTime,now lastTime==nowTime is :" + nowTime);
            mPointPrefsEditor.putLong(SYS_TIME, nowTime);
            mPointPrefsEditor.commit();
            return false;
        }
        // Example: lastTime 1,000 and now 604,801,000 gives 604,801,000 > 604,801,000, which is
        // false, so exactly one week elapsed already uploads.
        if (lastTime + INTERVAL_TIMES > nowTime) {
            return false;
        }
        mPointPrefsEditor.putLong(SYS_TIME, nowTime);
        mPointPrefsEditor.commit();
        if (NfcService.DBG) Log.d(TAG, "uploadIfOverTime: cypress is time to upLoad Count num");
        if (mNfcRecorderFactory != null) {
            mNfcRecorderFactory.nfcCeUsingEvent("IntervalUpload", "IntervalUpload",mHceNum);
            mHceNum = 0;
            mPointPrefsEditor.putInt(HCE_COUNT, 0);
            mPointPrefsEditor.commit();
            mNfcRecorderFactory.wirelessChargingEvent();
        }
        return true;
    }

    public void hceUseCountAndUpload(){
        // The increment is committed before the time check, so the use that triggers an upload is
        // included in the reported count and then zeroed.
        mPointPrefsEditor.putInt(HCE_COUNT,++mHceNum).commit();
        if (NfcService.DBG) Log.d(TAG, "onHostCardEmulationDeactivated: cypress do HCE++,mHceNum is " + mHceNum);
        if (uploadIfOverTime() && NfcService.DBG) Log.d(TAG, "handleMessage: cypress UpLoad mHceNum and clear. now is " + mHceNum);
    }

    /**
     * Has no counter of its own; a wireless-charging event goes out only when the weekly window
     * has expired.
     */
    public void wirelessChargingUseAndUpload(){
        if (uploadIfOverTime() && NfcService.DBG) Log.d(TAG, "handleMessage: cypress UpLoad wirelessCharging.");
    }

    /**
     * Checked in the order off, on, user-present; only the first counter at 20 or more is
     * reported, with value 1, and all three are then zeroed. Example: off 20 and on 19 reports
     * ScreenPrefer_Off and drops the 19. With no factory, counts keep growing past 20.
     */
    private void userScreenPrefer(){
        if (mNfcRecorderFactory != null) {
            if (mScreenOff >= SCREEN_STATE_UPLOAD_DEFAULT){
                mNfcRecorderFactory.nfcCeUsingEvent("userScreenPrefer", "ScreenPrefer_Off", 1);
                clearScreenCount();
            }else if (mScreenOn >= SCREEN_STATE_UPLOAD_DEFAULT){
                mNfcRecorderFactory.nfcCeUsingEvent("userScreenPrefer", "ScreenPrefer_On", 1);
                clearScreenCount();
            }else if (mScreenUser >= SCREEN_STATE_UPLOAD_DEFAULT){
                mNfcRecorderFactory.nfcCeUsingEvent("userScreenPrefer", "ScreenPrefer_UserPresent", 1);
                clearScreenCount();
            }
        }
    }

    private void clearScreenCount() {
        mScreenOff = mScreenOn = mScreenUser = 0;
        mPointPrefsEditor.putInt(SCREEN_OFF_COUNT, 0).commit();
        mPointPrefsEditor.putInt(SCREEN_ON_COUNT, mScreenOn).commit();
        mPointPrefsEditor.putInt(SCREEN_USER_COUNT, mScreenUser).commit();
    }

    /**
     * Returns true only when a pid change is reported as a crash. The first call after boot or
     * after resetShutDownFlag clears the flag in both the pref and the property and stores the pid
     * as the baseline.
     */
    public boolean uploadIfNfcCrash() {
        int nowPid = Process.myPid();
        if(mPointPrefs == null) return false;
        mCrashCount = mPointPrefs.getInt("NFC_CRASH_COUNT",0);
        mBeginCountTime = mPointPrefs.getLong("CRASH_BEGIN_TIME",0);
        if(mShutDownFlag) {
                mShutDownFlag=false;
                mPointPrefsEditor.putBoolean(SHUTDOWN_CHANGEED_STATE,false).commit();
                SystemProperties.set("nfc.reboot.flag","false");
                if (NfcService.DBG) Log.d(TAG, "uploadIfNfcCrash: cypress rebootFlag has turn false, now is " + SystemProperties.getBoolean("nfc.reboot.flag",true));
                mNfcPid = nowPid;
                mPointPrefsEditor.putInt(NFC_PID, nowPid).commit();
                return false;
        }
        else if (nowPid != mNfcPid) {
            // Crash counting for recovery applies only to SN100-or-later chips in the CN region,
            // and stops once NFC_FW_UPDATE is set.
            if(NfcChipManager.isSN100ChipAbove() && NfcUtils.isRegionCN() && !mPointPrefs.getBoolean(NFC_FW_UPDATE,false)){
                long nowCrashTime=System.currentTimeMillis();
                // Example: crashes at 0 s, 20 s and 50 s reach 3 and request recovery; a crash 70
                // s after the window began resets the count to 0, which then becomes 1 with a new
                // begin time.
                if(nowCrashTime-mBeginCountTime > mIntervalTime){
                    mCrashCount = 0;
                }
                if(mCrashCount == 0) {
                    mBeginCountTime = nowCrashTime;
                    mPointPrefsEditor.putLong("CRASH_BEGIN_TIME", mBeginCountTime);
                    mPointPrefsEditor.commit();
                }
                mCrashCount++;
                 Log.d(TAG, "mCrashCount = "+mCrashCount);
                if(mCrashCount >= mCrashMaxFwUpdateCount) {
                    // Setting NFC_FW_UPDATE here disables the counting block above on later calls
                    // until the pref is cleared.
                    SystemProperties.set("nfc.vendor.oplus.recovery","true");
                     Log.d(TAG, "mCrashCount11 = "+mCrashCount);
                    mPointPrefsEditor.putBoolean(NfcFrequencyRecorder.NFC_FW_UPDATE, true);
                    mPointPrefsEditor.apply();
                    mCrashCount = 0;
                }
                mPointPrefsEditor.putInt("NFC_CRASH_COUNT",mCrashCount).commit();
            }

            // A pending "whiteBoxTested" mark suppresses this one crash report and is then
            // cleared.
            if(mPointPrefs.getBoolean("whiteBoxTested",false)){
                if (NfcService.DBG) Log.d(TAG, "uploadIfNfcCrash: tested nfc white box cases, don't upload crash event this time");
                mPointPrefsEditor.putBoolean("whiteBoxTested",false);
                mPointPrefsEditor.apply();
                return false;
            } else {
                if (NfcService.DBG) Log.d(TAG, "uploadIfNfcCrash: cypress NFC has crashed . nowPID is: " + nowPid + "; lastPid is: " + mNfcPid);
                if (mNfcRecorderFactory != null) {
                    mNfcRecorderFactory.nfcProtocolStackEvent("protocolStackCrash", "protocolStackCrash", 1);
                }
                // Storing the new pid makes later calls in this same process return false.
                mNfcPid = nowPid;
                mPointPrefsEditor.putInt(NFC_PID, nowPid).commit();
                return true;
            }
        }
        return false;
    }

}
