/*
 * Counts GPS location requests and Wi-Fi scans by screen state, keeps the totals in the shared
 * preferences borrowed from AidSwitchManager, and reports them as one event after a day has passed
 * since the last report. requestCountAndUpload and scanCountAndUpload each bump their counters,
 * commit them, then call uploadIfOverTime, which on first use only stamps the start time and later
 * builds the report and zeroes every counter. A separate Wi-Fi fence flow runs in the order
 * startScanWifiForFence, onScanResult, uploadSetUpWifiFenceEvent, using two in-memory BSSID lists
 * that are neither synchronized nor persisted.
 */
package com.oplus.nfc.records.switchcard;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.os.SystemProperties;

import com.android.nfc.NfcService;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.smartswitchcard.AidSwitchManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RequestFrequencyRecorder {
    private static final String TAG = "RequestFrequencyRecorder";
    /**
     * Lazily created by getInstance under the class lock; the constructor is public, so other
     * instances can still be made.
     */
    private static RequestFrequencyRecorder sInstance;
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000.
     */
    private static final long UPLOAD_INTERVAL = 86400000L;
    private static final String EVENT_ID = "requestFrequencyEventID";
    private static final String PREF_GPS_SCREEN_ON_REQUEST_COUNT = "gpsScreenOnRequestCount";
    private static final String PREF_GPS_SCREEN_OFF_REQUEST_COUNT = "gpsScreenOffRequestCount";
    private static final String PREF_WIFI_SCREEN_ON_SCAN_COUNT = "wifiScreenOnScanCount";
    private static final String PREF_WIFI_SCREEN_ON_SUCCESS_COUNT = "wifiScreenOnSuccessCount";
    private static final String PREF_WIFI_SCREEN_ON_SCAN_TIME = "wifiScreenOnScanTime";
    private static final String PREF_WIFI_SCREEN_OFF_SCAN_COUNT = "wifiScreenOffScanCount";
    private static final String PREF_WIFI_SCREEN_OFF_SUCCESS_COUNT = "wifiScreenOffSuccessCount";
    private static final String PREF_WIFI_SCREEN_OFF_SCAN_TIME = "wifiScreenOffScanTime";
    private static final String PREF_LAST_UPLOAD_TIME = "recordUploadTime";

    private static final String SET_UP_OCS_WIFIFENCE_EVENT_ID = "setUpOcsWifiFenceEventID";
    private static final String SET_UP_WIFIFENCE_RESULT = "setup_wififence_result";
    private static final String CHANNEL_1_6_11_COUNT = "channel_1_6_11_count";
    private static final String CHANNEL_36_149_COUNT = "channel_36_149_count";
    private static final String SETUP_WIFIFENCE_WITH_36_149_RESULT = "setup_wififence_with_36_149_result";

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mPrefsEditor;

    private int mGpsScreenOnRequestCount = 0;
    private int mGpsScreenOffRequestCount = 0;

    private int mWifiScreenOnScanCount = 0;
    private int mWifiScreenOnSuccessCount = 0;
    private long mWifiScreenOnScanTotalTime = 0;

    private int mWifiScreenOffScanCount = 0;
    private int mWifiScreenOffSuccessCount = 0;
    private long mWifiScreenOffScanTotalTime = 0;

    /**
     * Distinct BSSIDs seen on the 2.4 GHz channels 1, 6 and 11 (below) and the 5 GHz channels 36
     * and 149, filled by onScanResult.
     */
    private List<String> mChannel_1_6_11_list = new ArrayList<String>();
    private List<String> mChannel_36_149_list = new ArrayList<String>();

    public static synchronized RequestFrequencyRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new RequestFrequencyRecorder();
        }
        return sInstance;
    }

    /**
     * Needs AidSwitchManager's preferences to exist already; it reloads the saved counters so
     * counts carry over a restart, while the last upload time is read afresh on every upload
     * check.
     */
    public RequestFrequencyRecorder() {
        mPrefs = AidSwitchManager.getInstance().mPrefs;
        mPrefsEditor = AidSwitchManager.getInstance().mPrefsEditor; 
        mGpsScreenOnRequestCount = mPrefs.getInt(PREF_GPS_SCREEN_ON_REQUEST_COUNT, 0);
        mGpsScreenOffRequestCount = mPrefs.getInt(PREF_GPS_SCREEN_OFF_REQUEST_COUNT, 0);
        mWifiScreenOnSuccessCount = mPrefs.getInt(PREF_WIFI_SCREEN_ON_SUCCESS_COUNT, 0);
        mWifiScreenOnScanCount = mPrefs.getInt(PREF_WIFI_SCREEN_ON_SCAN_COUNT, 0);
        mWifiScreenOnScanTotalTime = mPrefs.getLong(PREF_WIFI_SCREEN_ON_SCAN_TIME, 0);
        mWifiScreenOffSuccessCount = mPrefs.getInt(PREF_WIFI_SCREEN_OFF_SUCCESS_COUNT, 0);
        mWifiScreenOffScanCount = mPrefs.getInt(PREF_WIFI_SCREEN_OFF_SCAN_COUNT, 0);
        mWifiScreenOffScanTotalTime = mPrefs.getLong(PREF_WIFI_SCREEN_OFF_SCAN_TIME, 0);
    }

    /**
     * A provider other than "gps" or an unknown screen state changes nothing, yet the unchanged
     * counts are still committed and the daily check still runs.
     */
    public synchronized void requestCountAndUpload(String provider, String screenState) {
        if ("gps".equals(provider)){
            if ("SCREEN_ON".equals(screenState)) {
                mGpsScreenOnRequestCount++;
            } else if ("SCREEN_OFF".equals(screenState)) {
                mGpsScreenOffRequestCount++;
            }
        }
        mPrefsEditor.putInt(PREF_GPS_SCREEN_ON_REQUEST_COUNT, mGpsScreenOnRequestCount);
        mPrefsEditor.putInt(PREF_GPS_SCREEN_OFF_REQUEST_COUNT, mGpsScreenOffRequestCount);
        mPrefsEditor.commit();
        if (NfcService.DBG) {
            Log.d(TAG, "requestCountAndUpload, now mGpsScreenOnRequestCount = " + 
                mGpsScreenOnRequestCount + ", mGpsScreenOffRequestCount = " + mGpsScreenOffRequestCount);
        }
        uploadIfOverTime();
    }

    public synchronized void scanCountAndUpload(long scanTime, boolean isOpenSuccess, String screenState) {
        // Caps each scan's contribution at 5000 ms, so a 7200 ms scan adds 5000 to the total used
        // for the average.
        if (scanTime > 5000) {
            scanTime = 5000;
        }
        // Any other screen state leaves the Wi-Fi counters and preferences untouched, but the
        // daily check below still runs.
        if ("SCREEN_ON".equals(screenState)) {
            if (isOpenSuccess) {
                 mWifiScreenOnSuccessCount++;
            }
            mWifiScreenOnScanCount++;
            mWifiScreenOnScanTotalTime = mWifiScreenOnScanTotalTime + scanTime;

            mPrefsEditor.putInt(PREF_WIFI_SCREEN_ON_SUCCESS_COUNT, mWifiScreenOnSuccessCount);
            mPrefsEditor.putInt(PREF_WIFI_SCREEN_ON_SCAN_COUNT, mWifiScreenOnScanCount);
            mPrefsEditor.putLong(PREF_WIFI_SCREEN_ON_SCAN_TIME, mWifiScreenOnScanTotalTime);
            mPrefsEditor.commit();
        } else if ("SCREEN_OFF".equals(screenState)) {
            if (isOpenSuccess) {
                 mWifiScreenOffSuccessCount++;
            }
            mWifiScreenOffScanCount++;
            mWifiScreenOffScanTotalTime = mWifiScreenOffScanTotalTime + scanTime;

            mPrefsEditor.putInt(PREF_WIFI_SCREEN_OFF_SUCCESS_COUNT, mWifiScreenOffSuccessCount);
            mPrefsEditor.putInt(PREF_WIFI_SCREEN_OFF_SCAN_COUNT, mWifiScreenOffScanCount);
            mPrefsEditor.putLong(PREF_WIFI_SCREEN_OFF_SCAN_TIME, mWifiScreenOffScanTotalTime);
            mPrefsEditor.commit();
        }

        if (NfcService.DBG) {
            Log.d(TAG, "scanCountAndUpload, now mWifiScreenOnScanCount = " + mWifiScreenOnScanCount +
                ", mWifiScreenOffScanCount = " + mWifiScreenOffScanCount);
        }
        uploadIfOverTime();
    } 

    @SuppressLint("DefaultLocale")
    private void uploadIfOverTime() {
        long now = System.currentTimeMillis();
        // get last upload time, default is -1
        long lastUploadTime = mPrefs.getLong(PREF_LAST_UPLOAD_TIME, -1);
        // A missing key (-1) or zero marks the first call: now becomes the start of the first
        // window and nothing is uploaded, so the first report comes at least a day after the first
        // counted event.
        if (lastUploadTime <= 0) {
            mPrefsEditor.putLong(PREF_LAST_UPLOAD_TIME, now);
            mPrefsEditor.commit();
            return;
        }

        // With a last upload at 1000 ms, the report goes out on the first counted event at or
        // after 86401000 ms; a gap of several days still yields a single report covering all of
        // it.
        if ((lastUploadTime + UPLOAD_INTERVAL) <= now) {
            Log.i(TAG, "uploadIfOverTime: time to upLoad Count num");
            HashMap<String, String> logMap = new HashMap<>();
            logMap.put("gpsScreenOnRequestCount", String.valueOf(mGpsScreenOnRequestCount));
            logMap.put("gpsScreenOffRequestCount", String.valueOf(mGpsScreenOffRequestCount));
            // Wi-Fi fields are reported only when this system property is true, but the Wi-Fi
            // counters are zeroed below either way.
            if (SystemProperties.getBoolean("ro.oplus.nfc.wifi_scan_wakelock", false)) {
                logMap.put("wifiScreenOnSuccessCount", String.valueOf(mWifiScreenOnSuccessCount));
                logMap.put("wifiScreenOnScanCount", String.valueOf(mWifiScreenOnScanCount));
                // The long division truncates before the float cast: a total of 7300 ms over 3
                // scans gives 2433, reported as "2.43" with the default locale's decimal
                // separator.
                if (mWifiScreenOnScanCount > 0) {
                    // average scan time in seconds
                    logMap.put("wifiScreenOnScanTime", String.format("%.2f",((float)(mWifiScreenOnScanTotalTime/mWifiScreenOnScanCount)/1000)));
                } else {
                    // With no scans the average is reported as plain "0", and the division is
                    // never reached.
                    logMap.put("wifiScreenOnScanTime", String.valueOf(0));
                }
                logMap.put("wifiScreenOffSuccessCount", String.valueOf(mWifiScreenOffSuccessCount));
                logMap.put("wifiScreenOffScanCount", String.valueOf(mWifiScreenOffScanCount));
                if (mWifiScreenOffScanCount > 0) {
                    // average scan time in seconds
                    logMap.put("wifiScreenOffScanTime", String.format("%.2f",((float)(mWifiScreenOffScanTotalTime/mWifiScreenOffScanCount)/1000)));
                } else {
                    logMap.put("wifiScreenOffScanTime", String.valueOf(0));
                }
            }

            // The upload's result isn't checked; the counters are cleared right after whether or
            // not it went out.
            NfcRecorderFactory.getInstance().uploadEvent(EVENT_ID, logMap, true);
            if (NfcService.DBG) {
                Log.d(TAG, "[" + EVENT_ID + "]" + ' ' + "logMap = " + logMap);
            }

            mGpsScreenOnRequestCount = 0; // clear count and upLoad last time, start count next day
            mGpsScreenOffRequestCount = 0;
            mPrefsEditor.putInt(PREF_GPS_SCREEN_ON_REQUEST_COUNT, 0);
            mPrefsEditor.putInt(PREF_GPS_SCREEN_OFF_REQUEST_COUNT, mGpsScreenOffRequestCount);

            mWifiScreenOnSuccessCount = 0;
            mWifiScreenOnScanCount = 0;
            mWifiScreenOnScanTotalTime = 0; // clear count and upload last day, count next day
            mWifiScreenOffSuccessCount = 0;
            mWifiScreenOffScanCount = 0;
            mWifiScreenOffScanTotalTime = 0; // clear count and upload last day, count next day
            mPrefsEditor.putInt(PREF_WIFI_SCREEN_ON_SUCCESS_COUNT, 0);
            mPrefsEditor.putInt(PREF_WIFI_SCREEN_ON_SCAN_COUNT, 0);
            mPrefsEditor.putLong(PREF_WIFI_SCREEN_ON_SCAN_TIME, 0);
            mPrefsEditor.putInt(PREF_WIFI_SCREEN_OFF_SUCCESS_COUNT, 0);
            mPrefsEditor.putInt(PREF_WIFI_SCREEN_OFF_SCAN_COUNT, 0);
            mPrefsEditor.putLong(PREF_WIFI_SCREEN_OFF_SCAN_TIME, 0);

            // The next window starts at the time of this report, not at the old time plus one day,
            // so report times drift later with each cycle.
            mPrefsEditor.putLong(PREF_LAST_UPLOAD_TIME, now);
            // One commit stores both the zeroed counters and the new timestamp.
            mPrefsEditor.commit();
        }
    }

    /**
     * Clears results from earlier rounds so the counts reported next reflect only scans delivered
     * after this call.
     */
    public void startScanWifiForFence() {
        mChannel_1_6_11_list.clear();
        mChannel_36_149_list.clear();
    }

    /**
     * Matches exact centre frequencies in MHz, which are channels 1, 6, 11, 36 and 149; every
     * other frequency is ignored, and a BSSID is added once however often it is seen.
     */
    public void onScanResult(List<ScanResult> scanResult) {
        for (ScanResult result : scanResult) {
            switch(result.frequency) {
                case 2412: // 2.4GHz
                case 2437: // 2.4GHz
                case 2462: // 2.4GHz
                    if (!mChannel_1_6_11_list.contains(result.BSSID)) {
                        mChannel_1_6_11_list.add(result.BSSID);
                    }
                    break;
                case 5180: // 5GHz
                case 5745: // 5GHz
                    if (!mChannel_36_149_list.contains(result.BSSID)){
                        mChannel_36_149_list.add(result.BSSID);
                    }
                    break;
                default:
            }
        }
    }

    /**
     * The first result is true when at least one BSSID was seen on 1/6/11. The second key is added
     * only when that list is empty, so it then amounts to whether any 36/149 BSSID was seen. For
     * example, 0 and 2 give false and true.
     */
    public void uploadSetUpWifiFenceEvent() {
        HashMap<String, String> logMap = new HashMap<>();
        boolean result_1_6_11 = mChannel_1_6_11_list.size() >= 1;
        logMap.put(SET_UP_WIFIFENCE_RESULT, String.valueOf(result_1_6_11));
        logMap.put(CHANNEL_1_6_11_COUNT, String.valueOf(mChannel_1_6_11_list.size()));
        logMap.put(CHANNEL_36_149_COUNT, String.valueOf(mChannel_36_149_list.size()));
        if (!result_1_6_11) {
            boolean result_36_149 = (mChannel_1_6_11_list.size() + mChannel_36_149_list.size()) >= 1;
            logMap.put(SETUP_WIFIFENCE_WITH_36_149_RESULT, String.valueOf(result_36_149));
        }
        if (NfcService.DBG) {
            Log.d(TAG, "[" + SET_UP_OCS_WIFIFENCE_EVENT_ID + "]" + ' ' + "logMap = " + logMap);
        }
        // The lists are not cleared after reporting and keep their contents until the next
        // startScanWifiForFence.
        NfcRecorderFactory.getInstance().uploadEvent(SET_UP_OCS_WIFIFENCE_EVENT_ID, logMap, true);
    }
}
