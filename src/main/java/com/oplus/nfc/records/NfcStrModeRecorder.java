/*
 * Records each use of the mode as a telemetry event. Both overloads build a fresh map with the
 * profile-match outcome and the reader type. The two-argument form adds a timestamp to the second,
 * while the three-argument form adds a usage scene and no time. Both add the city name only when
 * the region check reports CN. Each then calls the shared upload method, which sends the map to
 * the recorder factory under one fixed event ID and logs it in debug builds.
 */
package com.oplus.nfc.records;

import com.android.nfc.NfcService;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.smartswitchcard.OplusLocationManager;
import com.oplus.nfc.util.NfcUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class NfcStrModeRecorder {

    private static final String TAG = "NfcStrModeRecorder";

    private static NfcStrModeRecorder sInstance = null;

    private static final String USER_ACTION_REQUEST_STR_MODE_USING = "nfcStrModeUsingEventID";

    private static final String USER_PROFILE_MATCHED = "user_profile_matched";
    private static final String USER_STR_MODE_TIME = "str_mode_using_time";
    private static final String USER_POS_READER_TYPE = "pos_reader_type";
    private static final String USER_PROFILE_MATCH_SUCCESS = "success";
    private static final String USER_PROFILE_MATCH_FAIL = "fail";
    private static final String USER_USING_SCENE = "using_scene";

    public static synchronized NfcStrModeRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new NfcStrModeRecorder();
        }
        return sInstance;
    }

    /**
     * upLoad event.
     * @param success whether the user profile matched
     * @param posReaderType type of the POS reader
     */
    public void upLoadEvent(boolean success, String posReaderType) {
        Date date = new Date();
        // This formatter keeps minutes and seconds, unlike the hourly stamps in the sibling
        // recorders. A new SimpleDateFormat is made on every call, so no formatter instance is
        // shared between callers.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        HashMap<String, String> map = new HashMap<String, String>();

        // The boolean becomes the string "success" or "fail", not "true" or "false".
        map.put(USER_PROFILE_MATCHED, success ? USER_PROFILE_MATCH_SUCCESS : USER_PROFILE_MATCH_FAIL);
        map.put(USER_POS_READER_TYPE, posReaderType);
        map.put(USER_STR_MODE_TIME, sdf.format(date));

        if (NfcUtils.isRegionCN()) {
            String cityName = OplusLocationManager.getInstance().getCityName();
            map.put("swipe_city", cityName);
        }

        doUploadEvent(map);
    }

    /**
     * upLoad event.
     * @param success whether the user profile matched
     * @param posReaderType type of the POS reader
     * @param usingScene scene in which the mode is used
     */
    public void upLoadEvent(boolean success, String posReaderType, String usingScene) {
        // This overload writes no timestamp key, so events from this path carry only the match
        // outcome, the reader type, the optional city and the scene.
        HashMap<String, String> map = new HashMap<String, String>();

        map.put(USER_PROFILE_MATCHED, success ? USER_PROFILE_MATCH_SUCCESS : USER_PROFILE_MATCH_FAIL);
        map.put(USER_POS_READER_TYPE, posReaderType);

        if (NfcUtils.isRegionCN()) {
            String cityName = OplusLocationManager.getInstance().getCityName();
            map.put("swipe_city", cityName);
        }

        map.put(USER_USING_SCENE, usingScene);

        doUploadEvent(map);
    }

    public void doUploadEvent(HashMap<String, String> map) {
        NfcRecorderFactory.getInstance().uploadEvent(USER_ACTION_REQUEST_STR_MODE_USING, map, true);
        if (NfcService.DBG) {
            Log.d(TAG, "[" + USER_ACTION_REQUEST_STR_MODE_USING + "] logMap = " + map.toString());
        }

    }
}
