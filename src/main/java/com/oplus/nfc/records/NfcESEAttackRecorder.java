/*
 * Records a single timestamped event under a fixed event ID and passes it to the shared recorder
 * factory. The singleton is created on first use, and its private constructor prevents other
 * instances. The map it builds holds only the current local time, cut to the hour. The upload
 * method sends the map and logs it when debug output is on.
 */
package com.oplus.nfc.records;

import android.util.Log;

import com.android.nfc.NfcService;
import com.oplus.nfc.NfcRecorderFactory;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

public class NfcESEAttackRecorder {

    private static final String TAG = "NfcESEAttackRecorder";

    private static NfcESEAttackRecorder sInstance = null;

    private static final String USER_ACTION_REQUEST_ESE_ATTACK = "nfcESEAttackEventID";
    private static final String ESE_ATTACK_TIME = "ESEAttackTime";

    private NfcESEAttackRecorder() {
    }

    public static synchronized NfcESEAttackRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new NfcESEAttackRecorder();
        }
        return sInstance;
    }

    /**
     * upload ESE attack info.
     */
    public void uploadEvent() {
        LocalDateTime localDateTime = LocalDateTime.now();
        DateTimeFormatter dateTimeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH");
        String time = localDateTime.format(dateTimeFmt);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put(ESE_ATTACK_TIME, time);
        doUploadEvent(map);
    }

    public void doUploadEvent(HashMap<String, String> map) {
        // A null map is logged as an error and dropped, so the factory is never called without a
        // payload.
        if (map == null) {
            Log.e(TAG, "doUploadEvent :map is null");
            return;
        }
        NfcRecorderFactory.getInstance().uploadEvent(USER_ACTION_REQUEST_ESE_ATTACK, map, true);
        if (NfcService.DBG) {
            Log.d(TAG, "[" + USER_ACTION_REQUEST_ESE_ATTACK + "] logMap = " + map.toString());
        }

    }
}
