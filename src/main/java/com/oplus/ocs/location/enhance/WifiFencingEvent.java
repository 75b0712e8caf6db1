/*
 * Reads a Wi-Fi fence trigger from a delivered Intent into an immutable value object. fromIntent
 * reads the error code, transition, a similarity score and the triggering Wi-Fi entries and fences
 * from fixed extra keys, logs them, and wraps them unchanged for the getters. The transition key
 * is the same one CellFencingEvent reads.
 */
package com.oplus.ocs.location.enhance;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WifiFencingEvent {
    private final int mErrorCode;
    private final float mWifiFenceSimilarity;
    private final int mWifiFenceTransition;
    private final List mTriggeringWifiFences;
    private final List mTriggeringWifiInfos;

    /**
     * Private, so fromIntent is the only way to create an event.
     */
    private WifiFencingEvent(int errorCode, int wifiFenceTransition, float wifiFenceSimilarity, List triggeringWifiFences, List triggeringWifiInfos) {
        this.mErrorCode = errorCode;
        this.mWifiFenceTransition = wifiFenceTransition;
        this.mWifiFenceSimilarity = wifiFenceSimilarity;
        this.mTriggeringWifiFences = triggeringWifiFences;
        this.mTriggeringWifiInfos = triggeringWifiInfos;
    }

    /**
     * Returns null for a null intent; the caller must check it before reading fields.
     */
    public static WifiFencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        // Missing int extras give -1 rather than 0, so -1 marks an absent value.
        int errorCode = intent.getIntExtra("com.oplus.ocs.location.extra.wifiFence_error_code", -1);
        int transition = intent.getIntExtra("com.oplus.ocs.location.extra.transition", -1);
        // The score is read from the "wifiFence_fitness" key; -1.0f means the extra was absent.
        float similarity = intent.getFloatExtra("com.oplus.ocs.location.extra.wifiFence_fitness", -1.0f);
        // Unlike CellFencingEvent, the triggering entries are read as a Serializable extra, so a
        // non-ArrayList value throws ClassCastException and an absent one gives null.
        ArrayList wifiInfos = (ArrayList) intent.getSerializableExtra("com.oplus.ocs.location.extra.triggering_wifiInfos");
        ArrayList wifiFences = (ArrayList) intent.getSerializableExtra("com.oplus.ocs.location.extra.wifiFence_list");
        StringBuilder sb = new StringBuilder();
        sb.append("fromIntent: errorCode=");
        sb.append(errorCode);
        sb.append(" ,transition=");
        sb.append(transition);
        sb.append(" ,fenceSimi=");
        sb.append(similarity);
        sb.append(" ,wifiInfos=");
        sb.append(wifiInfos);
        sb.append(" ,wifiFences=");
        sb.append(wifiFences);
        Log.d("WifiFencingEvent", sb.toString());
        // The fences come before the Wi-Fi entries to match the constructor's parameter order;
        // swapping them would swap what the two getters return.
        return new WifiFencingEvent(errorCode, transition, similarity, wifiFences, wifiInfos);
    }

    public int getErrorCode() {
        return this.mErrorCode;
    }

    public List getTriggeringWifiFences() {
        return this.mTriggeringWifiFences;
    }

    public List getTriggeringWifiInfos() {
        return this.mTriggeringWifiInfos;
    }

    public float getWifiFenceSimilarity() {
        return this.mWifiFenceSimilarity;
    }

    public int getWifiFenceTransition() {
        return this.mWifiFenceTransition;
    }
}
