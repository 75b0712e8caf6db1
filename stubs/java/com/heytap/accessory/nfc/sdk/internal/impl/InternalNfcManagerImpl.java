// Stand-in for the accessory SDK's NFC manager (com.heytap.accessory.nfc.sdk.internal.impl), the NFC service's
// line to the accessory-connection app, which is not rebuilt. Its state stands for that app's, so it is shared
// by every instance InternalNfcManager.create makes: whether a device is near and its brand, the payload this
// phone offers the peer in the current tap (a random 16-byte token made on first request, dropped when the
// peer goes away), and each payload received from the peer.
package com.heytap.accessory.nfc.sdk.internal.impl;

import android.content.Context;
import android.util.Log;

import com.heytap.accessory.nfc.sdk.internal.InternalNfcManager;
import com.heytap.accessory.nfc.sdk.internal.NfcDeviceBrand;
import com.heytap.accessory.nfc.sdk.internal.NfcMode;
import com.heytap.accessory.nfc.sdk.internal.NfcType;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InternalNfcManagerImpl implements InternalNfcManager {
    private static final String TAG = "InternalNfcManagerImpl";
    private static final int PAYLOAD_SIZE = 16;

    private static final Object sLock = new Object();
    private static boolean sNear;
    private static NfcDeviceBrand sBrand = NfcDeviceBrand.UNKNOWN;
    private static byte[] sLocalPayload;
    private static final List<byte[]> sReceived = new ArrayList<>();

    public InternalNfcManagerImpl(Context context) {
    }

    /**
     * With appIsDefaultNfc true the caller asks for the payload to send to the peer (returnPdu is empty);
     * with false it hands over the payload the peer sent (returnPdu), and gets an empty answer.
     */
    @Override
    public byte[] notifyAndGetApduData(NfcMode nfcMode, NfcType nfcType, boolean appIsDefaultNfc,
            byte[] returnPdu) {
        synchronized (sLock) {
            if (appIsDefaultNfc) {
                if (sLocalPayload == null) {
                    sLocalPayload = new byte[PAYLOAD_SIZE];
                    new SecureRandom().nextBytes(sLocalPayload);
                }
                Log.d(TAG, "payload for peer, " + nfcMode + " " + nfcType + ", " + sLocalPayload.length + " bytes");
                return sLocalPayload.clone();
            }
            sReceived.add(returnPdu.clone());
            Log.d(TAG, "payload from peer, " + nfcMode + " " + nfcType + ": " + Arrays.toString(returnPdu));
            return new byte[0];
        }
    }

    @Override
    public void notifyNfcNear(NfcDeviceBrand brand) {
        synchronized (sLock) {
            sNear = true;
            sBrand = brand;
        }
        Log.d(TAG, "notifyNfcNear " + brand);
    }

    @Override
    public void notifyNfcAway() {
        synchronized (sLock) {
            Log.d(TAG, "notifyNfcAway, was near " + sNear + " " + sBrand);
            sNear = false;
            sBrand = NfcDeviceBrand.UNKNOWN;
            sLocalPayload = null;
        }
    }
}
