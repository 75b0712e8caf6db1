// Stand-in for the Android 16 NFC framework adapter (android.nfc.NfcAdapter) as far as the vendor layer
// uses it for the OEM extension and card-emulation callbacks, which the Android 15 host lacks. One adapter
// per process; NfcService delivers the stack's events through it.
package com.android.nfc.x.android.nfc;

import android.content.Context;

public final class NfcAdapter {
    private static NfcAdapter sAdapter;
    private final NfcOemExtension mNfcOemExtension = new NfcOemExtension();

    private NfcAdapter() {
    }

    public static synchronized NfcAdapter getDefaultAdapter(Context context) {
        if (sAdapter == null) {
            sAdapter = new NfcAdapter();
        }
        return sAdapter;
    }

    public NfcOemExtension getNfcOemExtension() {
        return mNfcOemExtension;
    }
}
