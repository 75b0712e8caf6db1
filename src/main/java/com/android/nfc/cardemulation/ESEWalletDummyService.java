/*
 * Off-host APDU service whose onBind returns null, so it offers no binder. COMPONENT names it
 * inside the "com.android.nfc" package.
 */
package com.android.nfc.cardemulation;

import android.content.ComponentName;
import android.content.Intent;
import android.nfc.cardemulation.OffHostApduService;
import android.os.IBinder;

public class ESEWalletDummyService extends OffHostApduService {
    public static final ComponentName COMPONENT =
            new ComponentName("com.android.nfc", ESEWalletDummyService.class.getName());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
