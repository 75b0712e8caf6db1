/*
 * Reads a cell-fence trigger out of a delivered Intent into an immutable value object. fromIntent
 * pulls the error code, transition, triggering cells and triggering fences from fixed extra keys,
 * logs them, and wraps them; the getters only return those values.
 */
package com.oplus.ocs.location.enhance;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CellFencingEvent {
    private final int mCellFenceTransition;
    private final int mErrorCode;
    private final List mTriggeringCellFences;
    private final List mTriggeringCellInfos;

    /**
     * The private constructor means fromIntent is the only way to get an instance.
     */
    private CellFencingEvent(int errorCode, int cellFenceTransition, List triggeringCellFences, List triggeringCellInfos) {
        this.mErrorCode = errorCode;
        this.mCellFenceTransition = cellFenceTransition;
        this.mTriggeringCellFences = triggeringCellFences;
        this.mTriggeringCellInfos = triggeringCellInfos;
    }

    /**
     * A null intent yields null, not an event, so callers must check the result before using the
     * getters.
     */
    public static CellFencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        // Both int extras default to -1, so an intent that lacks them yields errorCode -1 and
        // transition -1, not 0.
        int errorCode = intent.getIntExtra("com.oplus.ocs.location.extra.cellFence_error_code", -1);
        int transition = intent.getIntExtra("com.oplus.ocs.location.extra.transition", -1);
        // Null when the extra is absent; the lists are stored as returned, without copying or null
        // replacement.
        List cellInfos = intent.getParcelableArrayListExtra("com.oplus.ocs.location.extra.triggering_cellinfos");
        // The cast means a Serializable extra that is not an ArrayList throws ClassCastException
        // here; an absent extra gives null.
        ArrayList cellFences = (ArrayList) intent.getSerializableExtra("com.oplus.ocs.location.extra.cellFence_list");
        StringBuilder sb = new StringBuilder();
        sb.append("fromIntent: errorCode=");
        sb.append(errorCode);
        sb.append(",transition=");
        sb.append(transition);
        sb.append(" ,cellInfos=");
        sb.append(cellInfos);
        sb.append(" ,cellFences=");
        sb.append(cellFences);
        Log.d("CellFencingEvent", sb.toString());
        return new CellFencingEvent(errorCode, transition, cellFences, cellInfos);
    }

    public int getCellFenceTransition() {
        return this.mCellFenceTransition;
    }

    public int getErrorCode() {
        return this.mErrorCode;
    }

    public List getTriggeringCellFences() {
        return this.mTriggeringCellFences;
    }

    public List getTriggeringCellInfos() {
        return this.mTriggeringCellInfos;
    }
}
