/*
 * Reports the outcome of a configuration update as a telemetry event. Callers choose a type, a
 * result and a reason from the public string constants and pass them to the single static method.
 * That method stores the three values under three fixed keys and sends them to the shared recorder
 * factory under a fixed event ID. No instance or stored state is involved.
 */
package com.oplus.nfc.records;

import com.android.nfc.NfcService;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.diagnose.Log;

import java.util.HashMap;

public class NfcRusRecorder {
    public static final String TYPE_NFC_RUS_CONFIG = "rusConfig";
    public static final String TYPE_NFC_FEATURE_CONFIG = "featureConfig";

    public static final String NFC_RUS_SUCCESS = "success";
    public static final String NFC_RUS_FAILED = "failed";

    public static final String REASON_OTHER_ERROR = "other_error";
    public static final String REASON_IO_ERROR = "io_error";
    public static final String REASON_OLD_VERSION = "version_is_not_lastest";
    public static final String REASON_CONTENT_NOT_FOUND = "content_not_found";
    public static final String REASON_FEATURE_PARSED_FAILED = "feature_parsed_failed";
    public static final String REASON_FEATURE_UPDATE_FAILED = "feature_update_failed";
    public static final String REASON_WROTE_SUCCESS = "file_wrote_success";
    public static final String REASON_UNZIP_ERROR = "unzip_error";

    private static final String TAG = "NfcRusRecorder";

    public static final String USER_ACTION_REQUEST_NFCRUS = "nfcRusReceiveEventID";
    public static final String NFC_RUS_EVENT_TYPE = "rusType";
    public static final String NFC_RUS_EVENT_RESULT = "rusResult";
    public static final String NFC_RUS_EVENT_REASON = "rusReason";

    /**
     * The arguments are stored as given and are not checked against the constants, so a null or
     * free-form value goes into the map unchanged. A new map is built on each call, and each call
     * uploads at once.
     */
    public static void uploadRUSResult(String type, String result, String reason) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(NFC_RUS_EVENT_TYPE, type);
        map.put(NFC_RUS_EVENT_RESULT, result);
        map.put(NFC_RUS_EVENT_REASON, reason);
        NfcRecorderFactory.getInstance().uploadEvent(USER_ACTION_REQUEST_NFCRUS, map, true);
        if (NfcService.DBG) {
            Log.d(TAG, "[" + USER_ACTION_REQUEST_NFCRUS + "] logMap = " + map.toString());
        }
    }
}
