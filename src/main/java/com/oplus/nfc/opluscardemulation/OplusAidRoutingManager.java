/*
 * Keeps one lazily created instance that callers reach through getInstance; the class holds only a
 * debug flag copied from NfcService and a log tag.
 */
package com.oplus.nfc.opluscardemulation;

import com.android.nfc.NfcService;

public class OplusAidRoutingManager {

    static final boolean DBG = NfcService.DBG;
    static final String TAG = "OplusAidRoutingManager";

    static OplusAidRoutingManager mInstance;

    private OplusAidRoutingManager() {
    }

    public static OplusAidRoutingManager getInstance() {
        if (mInstance == null) {
            mInstance = new OplusAidRoutingManager();
        }
        return mInstance;
    }
}
