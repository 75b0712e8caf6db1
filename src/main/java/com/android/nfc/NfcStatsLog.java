package com.android.nfc;

import android.util.StatsEvent;
import android.util.StatsLog;

/** Writes the NFC atoms the HAL helpers report to the statistics service. */
public final class NfcStatsLog {
    private NfcStatsLog() {
    }

    public static void write(int code, int arg1, int arg2, int arg3) {
        StatsLog.write(StatsEvent.newBuilder().setAtomId(code).writeInt(arg1).writeInt(arg2)
                .writeInt(arg3).usePooledBuffer().build());
    }

    public static void write(int code, int arg1) {
        StatsLog.write(StatsEvent.newBuilder().setAtomId(code).writeInt(arg1).usePooledBuffer().build());
    }
}
