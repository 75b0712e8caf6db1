/*
 * Builds one telemetry record whenever the tag-notify setting changes and passes it to the shared
 * recorder factory under a fixed event ID. The public entry point puts the checked flag and the
 * current local hour into a fresh map. A second method then uploads that map and prints it when
 * debug logging is on.
 */
package com.oplus.nfc.records;

import com.android.nfc.NfcService;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.diagnose.Log;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

public class NfcDisableTagNotifyRecorder {

    private static final String TAG = "NfcDisableTagNotifyRecorder";

    private static NfcDisableTagNotifyRecorder sInstance = null;

    private static final String USER_ACTION_REQUEST_DISABLE_TAG_NOTIFY = "nfcDisableTagNotifyEventID";
    private static final String DISABLE_TAG_NOTIFY = "DisableTagNotify";
    private static final String DISABLE_TAG_NOTIFY_TIME = "DisableTagNotifyTime";

    /**
     * Creates the single instance on first use. The method is synchronized, so two callers
     * arriving together cannot each build their own instance.
     */
    public static synchronized NfcDisableTagNotifyRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new NfcDisableTagNotifyRecorder();
        }
        return sInstance;
    }

    /**
     * upLoad disable tag notify setting info.
     * @param isChecked whether tag notify is disabled
     */
    public void upLoadEvent(boolean isChecked) {
        LocalDateTime localDateTime = LocalDateTime.now();
        // The pattern stops at the hour, so minutes and seconds are dropped. For example, 21:05
        // and 21:59 on the same day produce the same string.
        DateTimeFormatter dateTimeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH");
        String time = localDateTime.format(dateTimeFmt);
        HashMap<String, String> map = new HashMap<String, String>();
        // The flag is stored as the text "true" or "false", not as a success/fail word.
        map.put(DISABLE_TAG_NOTIFY, Boolean.toString(isChecked));
        map.put(DISABLE_TAG_NOTIFY_TIME, time);
        doUploadEvent(map);
    }

    public void doUploadEvent(HashMap<String, String> map) {
        NfcRecorderFactory.getInstance().uploadEvent(USER_ACTION_REQUEST_DISABLE_TAG_NOTIFY, map, true);
        if (NfcService.DBG) {
            Log.d(TAG, "[" + USER_ACTION_REQUEST_DISABLE_TAG_NOTIFY + "] logMap = " + map.toString());
        }

    }

}
