package com.android.nfc.cardemulation;

import android.util.Log;

import com.android.nfc.NfcService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the AID entries that are in the controller's routing table and brings the table in line
 * with a new AID table: entries gone or changed are removed, new or changed ones are added, and
 * the routing is committed when anything changed.
 */
public class AidRoutingManager {
    static final String TAG = "AidRoutingManager";
    static final boolean DBG = NfcService.DBG;

    // Matching flags handed to the controller with each AID (aidInfo).
    static final int AID_MATCHING_EXACT_ONLY = 0x02;
    static final int AID_MATCHING_PREFIX = 0x10;
    static final int AID_MATCHING_SUBSET = 0x20;

    /** One routing entry: where an AID goes, how it matches and in which power states. */
    static final class AidEntry {
        final int route;
        final int aidInfo;
        final int power;

        AidEntry(int route, int aidInfo, int power) {
            this.route = route;
            this.aidInfo = aidInfo;
            this.power = power;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof AidEntry)) {
                return false;
            }
            AidEntry e = (AidEntry) o;
            return route == e.route && aidInfo == e.aidInfo && power == e.power;
        }

        @Override
        public int hashCode() {
            return (route * 31 + aidInfo) * 31 + power;
        }

        @Override
        public String toString() {
            return "route=0x" + Integer.toHexString(route) + " aidInfo=0x"
                    + Integer.toHexString(aidInfo) + " power=0x" + Integer.toHexString(power);
        }
    }

    final Object mLock = new Object();
    // AID (hex, without the prefix/subset mark) -> entry in the controller
    final HashMap<String, AidEntry> mRoutedAids = new HashMap<>();

    public AidRoutingManager() {
    }

    void configureRouting(Map<String, AidEntry> aids) {
        NfcService nfcService = NfcService.getInstance();
        boolean changed = false;
        synchronized (mLock) {
            Iterator<Map.Entry<String, AidEntry>> it = mRoutedAids.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, AidEntry> routed = it.next();
                AidEntry wanted = aids.get(routed.getKey());
                if (!routed.getValue().equals(wanted)) {
                    if (DBG) Log.d(TAG, "unroute " + routed.getKey());
                    nfcService.unrouteAids(routed.getKey());
                    it.remove();
                    changed = true;
                }
            }
            for (Map.Entry<String, AidEntry> wanted : aids.entrySet()) {
                if (mRoutedAids.containsKey(wanted.getKey())) {
                    continue;
                }
                AidEntry e = wanted.getValue();
                if (DBG) Log.d(TAG, "route " + wanted.getKey() + " " + e);
                nfcService.routeAids(wanted.getKey(), e.route, e.aidInfo, e.power);
                mRoutedAids.put(wanted.getKey(), e);
                changed = true;
            }
        }
        if (changed) {
            nfcService.commitRouting(false);
        }
    }

    /** The controller's AID table was emptied: the next configureRouting routes every AID. */
    public void onNfccRoutingTableCleared() {
        synchronized (mLock) {
            mRoutedAids.clear();
        }
    }
}
