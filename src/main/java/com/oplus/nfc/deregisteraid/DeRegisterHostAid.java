package com.oplus.nfc.deregisteraid;

import com.oplus.nfc.diagnose.Log;

/**
 * Told by the vendor service when NFC turns on (and before it turns off). No caller and no
 * neighbouring class names host AIDs to deregister, so the notice is only logged.
 */
public class DeRegisterHostAid {
    private static final String TAG = "DeRegisterHostAid";

    private static volatile DeRegisterHostAid sInstance;

    private DeRegisterHostAid() {
    }

    public static DeRegisterHostAid getInstance() {
        if (sInstance == null) {
            synchronized (DeRegisterHostAid.class) {
                if (sInstance == null) {
                    sInstance = new DeRegisterHostAid();
                }
            }
        }
        return sInstance;
    }

    public void onNfcEnable() {
        Log.i(TAG, "onNfcEnable");
    }
}
