/*
 * Host card emulation service that only logs when the link is deactivated and returns null for
 * every command APDU, so it never builds a response itself.
 */
package com.oplus.nfc.cardetectce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import com.oplus.nfc.diagnose.Log;

public class CarDetectCeApduService extends HostApduService {
    @Override
    public void onDeactivated(int reason) {
        Log.i("CarDetectCeApduService", ":enter onDeactivated");
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle bundle) {
        return null;
    }
};
