/*
 * Builds one three-entry string map from an enable flag, a result flag and a reason, and uploads
 * it through NfcRecorderFactory under a fixed event ID, logging it in debug builds.
 */
package com.oplus.nfc.records;

import com.android.nfc.NfcService;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.diagnose.Log;

import java.util.HashMap;

public class EseSleepSwitchRecorder {
    // eSE休眠
    private static final String EVENT_ID = "eSESleepSwitchEventID";
    private static final String EVENT_TYPE_ENABLE = "enable";
    private static final String EVENT_RESULT = "result";
    private static final String EVENT_REASON = "reason";

    public static void uploadRUSResult(boolean enable, boolean result, String reason) {
        HashMap<String, String> newMap = new HashMap<>();
        newMap.put(EVENT_TYPE_ENABLE, Boolean.toString(enable));
        newMap.put(EVENT_RESULT, Boolean.toString(result));
        newMap.put(EVENT_REASON, reason);
        // The upload runs before the debug log, so the log shows what was sent; a null reason is
        // stored as a null map value.
        NfcRecorderFactory.getInstance().uploadEvent(EVENT_ID, newMap, true);
        if (NfcService.DBG) Log.d("EseSleepSwitchRecorder", "[" + EVENT_ID + "] logMap = " + newMap.toString());
    }
}
