/*
 * Counts NFC usage events (HCE, beam, tag reads) and screen-state broadcasts, and hands totals to
 * NfcRecorderFactory. Every counter is kept in a private SharedPreferences file so counts survive
 * restarts. The constructor loads the saved counters, and init() must run afterwards to obtain the
 * LocationManager and the factory; until then reporting is skipped and getLocation has no manager
 * to query. Each *UseCountAndUpload call bumps one counter, then uploadIfOverTime flushes all
 * three usage counters once the interval has elapsed. uploadIfNfcCrash compares the current
 * process id with the saved one to detect restarts of the NFC process.
 */
package com.oppo.nfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemProperties;
import android.util.Log;

import com.android.nfc.NfcService;

public class NfcFrequencyRecorder {
    private static final String TAG = "NfcFrequencyRecorder";
    public static final boolean DBG = NfcService.DBG;
    public static final String POINT_NFC = "NfcBuringPoint";
    public static final String HCE_COUNT = "HCECount";
    public static final String BEAM_COUNT = "beamCount";
    public static final String TAG_COUNT = "tagCount";
    public static final String SYS_TIME = "lastSystemTime";
    public static final String SCREEN_ON_COUNT = "screenOnCount";
    public static final String SCREEN_OFF_COUNT = "screenOffCount";
    public static final String SCREEN_USER_COUNT = "screenUserCount";
    public static final String SHUTDOWN_CHANGEED_STATE = "shutdownChangeState";
    public static final String NFC_PID = "NfcPid";
    /**
     * Minimum gap in milliseconds between uploads, compared against System.currentTimeMillis() in
     * uploadIfOverTime.
     */
    private static final long INTERVAL_TIMES = 604800000L;
    private static final int SCREEN_STATE_UPLOAD_DEFAULT = 20;
    /**
     * In-memory copies of the persisted counters; every change is written back to mPointPrefs
     * right away so the two stay equal.
     */
    private int mRwTagNum = 0;
    private int mBeamNum = 0;
    private int mHceNum = 0;
    private int mScreenOn = 0;
    private int mScreenOff = 0;
    private int mScreenUser = 0;
    private int mNfcPid = 0;
    private LocationManager mLocationManager;
    private SharedPreferences mPointPrefs;
    /**
     * One editor shared by all methods; each staged change is committed synchronously right after
     * it is made.
     */
    private SharedPreferences.Editor mPointPrefsEditor;
    /**
     * True means the next uploadIfNfcCrash call records the process id as a baseline instead of
     * reporting a crash.
     */
    private boolean mShutDownFlag = true;
    private Context mContext;
    private NfcRecorderFactory mNfcRecorderFactory;

    public NfcFrequencyRecorder(Context context) {
        this.mContext = context;
        this.mPointPrefs = this.mContext.getSharedPreferences(POINT_NFC,
                Context.MODE_PRIVATE);
        this.mPointPrefsEditor = this.mPointPrefs.edit();
        this.mHceNum = this.mPointPrefs.getInt(HCE_COUNT, 0);
        this.mBeamNum = this.mPointPrefs.getInt(BEAM_COUNT, 0);
        this.mRwTagNum = this.mPointPrefs.getInt(TAG_COUNT, 0);
        this.mScreenOn = this.mPointPrefs.getInt(SCREEN_ON_COUNT, 0);
        this.mScreenOff = this.mPointPrefs.getInt(SCREEN_OFF_COUNT, 0);
        this.mScreenUser = this.mPointPrefs.getInt(SCREEN_USER_COUNT, 0);
        // Starts true unless both the saved flag and the system property are false; the property
        // is read with default true, so an unset property also forces a fresh baseline.
        this.mShutDownFlag = (this.mPointPrefs.getBoolean("shutdownChangeState",
                true) || SystemProperties.getBoolean("nfc.reboot.flag", true));
        this.mNfcPid = this.mPointPrefs.getInt("NfcPid", 0);
    }

    public void init()
    {
        if (DBG)
        {
            Log.i("NfcFrequencyRecorder", "NfcFrequencyRecorder:rowan init()");
        }
        if (DBG)
        {
            Log.d("NfcFrequencyRecorder", " rowan mShutDownFlag is " +
                    this.mShutDownFlag);
        }

        // Reporting methods check the factory for null, but getLocation uses mLocationManager
        // directly, so init() must precede any uploadLocationAndScreen call made with the screen
        // off.
        this.mLocationManager = ((LocationManager) this.mContext.
                getSystemService(Context.LOCATION_SERVICE));
        this.mNfcRecorderFactory = NfcRecorderFactory.getInstance();
    }

    public void clearUp()
    {
        if (DBG)
        {
            Log.i("NfcFrequencyRecorder", "NfcFrequencyRecorder:rowan cleanUp()");
        }
    }
    private boolean uploadIfOverTime()
    {
        long nowTime = System.currentTimeMillis();
        // -1 marks that no upload period has started yet.
        long lastTime = this.mPointPrefs.getLong("lastSystemTime", -1L);

        if (DBG)
        {
            Log.d("NfcFrequencyRecorder", "uploadIfOverTime: rowan now nowTime= " +
                    nowTime + " lastTime is :" + lastTime);
        }
        // The first call only starts the period: the current time is saved and nothing is
        // uploaded.
        if (lastTime <= 0L)
        {
            if (DBG)
            {
                Log.d("NfcFrequencyRecorder", "uploadIfOverTime: rowan can't find lastTime,now lastTime==nowTime is :" +
                        nowTime);
            }
            this.mPointPrefsEditor.putLong("lastSystemTime", nowTime);
            this.mPointPrefsEditor.commit();
            return false;
        }
        else if (lastTime + INTERVAL_TIMES > nowTime)
        {
            return false;
        }

        // Reached when nowTime >= lastTime + INTERVAL_TIMES; for example, lastTime = 1000 and
        // nowTime = 1000 + INTERVAL_TIMES uploads. The new period starts even if the factory is
        // null, and in that case the counters are kept rather than reported.
        this.mPointPrefsEditor.putLong("lastSystemTime", nowTime);
        this.mPointPrefsEditor.commit();
        if (DBG) {
            Log.d("NfcFrequencyRecorder", "uploadIfOverTime: rowan is time to upLoad Count num");
        }
        // Statistics count of CE used before upLoad and clear.
        if (this.mNfcRecorderFactory != null) {
            // Each counter is reported with its current total, then zeroed in memory and in
            // preferences so the next period starts from 0.
            this.mNfcRecorderFactory.nfcCeUsingEvent("IntervalUpload",
                    "IntervalUpload", this.mHceNum);
            this.mHceNum = 0;
            this.mPointPrefsEditor.putInt("HCECount", 0);
            this.mPointPrefsEditor.commit();
            // Statistics count of BEAM used before upLoad and clear.
            this.mNfcRecorderFactory.nfcBeamUsingEvent("IntervalUpload",
                    "IntervalUpload", this.mBeamNum);
            this.mBeamNum = 0;
            this.mPointPrefsEditor.putInt("beamCount", 0);
            this.mPointPrefsEditor.commit();
            // Statistics count of TAG used before upLoad and clear.
            this.mNfcRecorderFactory.nfcTagUsingEvent("IntervalUpload",
                    "IntervalUpload", this.mRwTagNum);
            this.mRwTagNum = 0;
            this.mPointPrefsEditor.putInt("tagCount", 0);
            this.mPointPrefsEditor.commit();
        }
        return true;
    }

    /**
     * Tries the last known fix from gps, then network, then passive, stopping at the first
     * non-null one; no new fix is requested.
     */
    private String getLocation() {
        if (DBG)
        {
            if (this.mLocationManager == null) {
                Log.d("NfcFrequencyRecorder", "rowan mLocationManager == null, can't obtain location.");
            }
        }
        // get location to upload
        Location location = this.mLocationManager
                .getLastKnownLocation("gps");
        if (location == null) {
            location = this.mLocationManager.
                    getLastKnownLocation("network");
            if (DBG) {
                Log.d("NfcFrequencyRecorder", "getLocation: rowan get location by network");
            }
        }
        if (location == null) {
            location = this.mLocationManager.
                    getLastKnownLocation("passive");
            if (DBG) {
                Log.d("NfcFrequencyRecorder", "getLocation: rowan get location by passive");
            }
        }
        if (location != null) {
            // location found by one of the 3 providers
            int mLongitude = (int) location.getLongitude();
            int mLatitude = (int) location.getLatitude();
            if (DBG) {
                Log.d("NfcFrequencyRecorder", "rowan  location.getLongitude():" + mLongitude
                        + "  location.getLatitude():" + mLatitude);
            }
            return mLongitude + "," + mLatitude;
        }
        if (DBG) {
            Log.d("NfcFrequencyRecorder", "getLocation:rowan lc==null  can't obtian location, wait next try.");
        }
        // An empty string signals no fix; uploadLocationAndScreen skips reporting on it.
        return "";
    }

    /**
     * Called per HCE use; the count is persisted before the interval check, so a flush triggered
     * here includes this use and then leaves mHceNum at 0.
     */
    public void hceUseCountAndUpload() {
        this.mHceNum++;
        this.mPointPrefsEditor.putInt("HCECount", this.mHceNum).commit();
        if (DBG)
            Log.d("NfcFrequencyRecorder", "onHostCardEmulationDeactivated: rowan do HCE++,mHceNum is " +
                    this.mHceNum);
        if ((uploadIfOverTime()) && (DBG))
        {
            Log.d("NfcFrequencyRecorder", "handleMessage: rowan UpLoad mHceNum and clear. now is " +
                    this.mHceNum);
        }
    }

    /**
     * Resets all three screen counters together so userScreenPrefer measures a fresh round.
     */
    private void clearScreenCount()
    {
        this.mScreenOff = 0;
        this.mScreenOn = 0;
        this.mScreenUser = 0;
        this.mPointPrefsEditor.putInt("screenOffCount", this.mScreenOff).commit();
        this.mPointPrefsEditor.putInt("screenOnCount", this.mScreenOn).commit();
        this.mPointPrefsEditor.putInt("screenUserCount", this.mScreenUser).commit();
    }

    /**
     * Counts SCREEN_OFF, SCREEN_ON and USER_PRESENT actions. Any other action changes no counter
     * but still runs the preference check and, with the screen off, the location report.
     */
    public void uploadLocationAndScreen(String action, boolean isScreenOn)
    {
        if (DBG) {
            Log.d("NfcFrequencyRecorder", "sendOffHostTransactionEvent: rowan recording screen state and location");
        }
        if (action.equals("android.intent.action.SCREEN_OFF")) {
            this.mScreenOff += 1;
            this.mPointPrefsEditor.putInt("screenOffCount", this.mScreenOff).commit();
        } else if (action.equals("android.intent.action.SCREEN_ON")) {
            this.mScreenOn += 1;
            this.mPointPrefsEditor.putInt("screenOnCount", this.mScreenOn).commit();
        } else if (action.equals("android.intent.action.USER_PRESENT")) {
            this.mScreenUser += 1;
            this.mPointPrefsEditor.putInt("screenUserCount", this.mScreenUser).commit();
        }

        // Runs after every call so the 20-event threshold is acted on as soon as it is reached.
        userScreenPrefer();

        // A location event with count 1 is sent only when the screen is off and a last-known fix
        // exists.
        if (!isScreenOn) {
            if (DBG) {
                Log.d("NfcFrequencyRecorder", "rowan sendOffHostTransactionEvent:  Transaction start.  get GPS location");
            }
            String nowLocation = getLocation();
            if (nowLocation.length() > 0) {
                if (this.mNfcRecorderFactory != null) {
                    this.mNfcRecorderFactory.nfcCeUsingEvent("eseTradeLocation",
                            nowLocation, 1);
                }
                if (DBG) {
                    Log.d("NfcFrequencyRecorder", "sendOffHostTransactionEvent: rowan now location is " +
                            nowLocation);
                }
            }
        }
    }

    /**
     * Reports which screen action reached 20, by priority off, on, user-present, then clears all
     * three. For example, off=5, on=20, user=25 gives "ScreenPrefer_On" and resets user to 0 too.
     * Without a factory it returns early and nothing is cleared, so the counts keep growing.
     */
    private void userScreenPrefer() {
        if (this.mNfcRecorderFactory == null) {
            return;
        }

        String key = "";
        if (this.mScreenOff >= 20) {
            key = "ScreenPrefer_Off";
        } else if (this.mScreenOn >= 20) {
            key = "ScreenPrefer_On";
        } else if (this.mScreenUser >= 20) {
            key = "ScreenPrefer_UserPresent";
        } else {
            return;
        }

        this.mNfcRecorderFactory.nfcCeUsingEvent("userScreenPrefer", key, 1);

        clearScreenCount();
    }

    /**
     * Sets the flag and persists it so the next uploadIfNfcCrash call takes a new pid baseline
     * instead of reporting a crash.
     */
    public void resetShutDownFlag() {
        this.mShutDownFlag = true;
        this.mPointPrefsEditor.putBoolean("shutdownChangeState", this.mShutDownFlag).commit();
    }

    /**
     * Returns true only when a crash was reported, that is, the flag is clear and the current pid
     * differs from the stored one.
     */
    public boolean uploadIfNfcCrash()
    {
        // get now PID, and compared to last PID
        int nowPID = android.os.Process.myPid();

        // NFC upload if nfc crash
        if (this.mShutDownFlag)
        {
            // First call after a reset or fresh start: the saved flag and the system property are
            // both cleared so later calls compare pids, and the current pid is stored as the
            // baseline.
            this.mShutDownFlag = false;
            this.mPointPrefsEditor.putBoolean("shutdownChangeState", mShutDownFlag).commit();
            SystemProperties.set("nfc.reboot.flag", "false");
            if (DBG) {
                Log.d("NfcFrequencyRecorder", "uploadIfNfcCrash: rowan rebootFlag has turn false, now is " +
                        SystemProperties.getBoolean("nfc.reboot.flag", true));
            }
            this.mNfcPid = nowPID;
            this.mPointPrefsEditor.putInt("NfcPid", this.mNfcPid).commit();
            return false;
        } else if (nowPID != this.mNfcPid)
        {
            if (DBG) {
                Log.d("NfcFrequencyRecorder", "uploadIfNfcCrash: rowan NFC has crashed . nowPID is: " + nowPID + "; lastPid is: " + this.mNfcPid
                );
            }

            // A different pid while the flag is clear means the process restarted without
            // resetShutDownFlag. The new pid becomes the baseline, so one restart is reported only
            // once.
            if (this.mNfcRecorderFactory != null) {
                this.mNfcRecorderFactory.nfcProtocolStackEvent("protocolStackCrash", "protocolStackCrash", 1);
            }

            this.mNfcPid = nowPID;
            this.mPointPrefsEditor.putInt("NfcPid", this.mNfcPid).commit();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Same flow as hceUseCountAndUpload, applied to beam uses.
     */
    public void beamUseCountAndUpload() {
        this.mBeamNum += 1;
        this.mPointPrefsEditor.putInt("beamCount", this.mBeamNum);
        this.mPointPrefsEditor.commit();
        if (DBG) {
            Log.d("NfcFrequencyRecorder", "handleMessage: rowan find Tag ,do mBeamNum++, now mBeamNum is: " +
                    this.mBeamNum
            );
        }
        if ((uploadIfOverTime()) && (DBG)) {
            Log.d("NfcFrequencyRecorder", "handleMessage: rowan UpLoad BeamCount. now is " +
                    this.mBeamNum
            );
        }
    }

    /**
     * Same flow as hceUseCountAndUpload, applied to tag reads.
     */
    public void tagUseCountAndUpload() {
        this.mRwTagNum += 1;
        this.mPointPrefsEditor.putInt("tagCount", this.mRwTagNum);
        this.mPointPrefsEditor.commit();
        if (DBG) {
            Log.d("NfcFrequencyRecorder", "handleMessage: rowan find Tag ,do mRwTagNum++, now mRwTagNum is: " +
                    this.mRwTagNum
            );
        }
        if ((uploadIfOverTime()) && (DBG)) {
            Log.d("NfcFrequencyRecorder", "handleMessage: rowan UpLoad TagCount. now is " +
                    this.mRwTagNum
            );
        }
    }
}
