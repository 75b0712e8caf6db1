/*
 * Writes an error event to the Android event log for a tag.
 */
package com.oplus.nfc.ndkhelper;

import android.util.EventLog;

public class LogHelper {

    public static void errorWriteLog(int tag, String str){
        EventLog.writeEvent(tag, str, (int) -1, "");
    }
}
