/*
 * Static wrappers that pass their int arguments unchanged to NfcStatsLog.write, one for a
 * four-value record and one for a two-value record.
 */
package com.oplus.nfc.ndkhelper;

import com.android.nfc.NfcStatsLog;

public class StatsLogHelper {

    public static void statsWrite(int nfcUnicastIncomingReceivedEnd, int reasonCode, int field, int rspId) {
        NfcStatsLog.write(nfcUnicastIncomingReceivedEnd, reasonCode, field, rspId);
    }

    public static void statsWrite(int nfcBroadcastIncomingReceivedEnd, int readerId) {
        NfcStatsLog.write(nfcBroadcastIncomingReceivedEnd, readerId);
    }
}
