/*
 * Logs the action and the ICC state extra of each broadcast it receives, then checks whether the
 * state is ABSENT or LOADED. Neither case does further work.
 */
package com.android.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.internal.telephony.IccCardConstants;

public class SimCardEventReceiver extends BroadcastReceiver {
    static final String TAG = "SimCardEventReceiver";
    static final boolean DBG = true;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        String stateExtra = intent.getStringExtra(IccCardConstants.INTENT_KEY_ICC_STATE);

        Log.d(TAG, "onReceive; action=" + action + "; state=" + stateExtra);

        // compareTo is called on the extra directly, so a broadcast without the state extra throws
        // NullPointerException here.
        if(stateExtra.compareTo(IccCardConstants.INTENT_VALUE_ICC_ABSENT) == 0) {
        } else if (stateExtra.compareTo(IccCardConstants.INTENT_VALUE_ICC_LOADED) == 0) {
        }
    }
}
