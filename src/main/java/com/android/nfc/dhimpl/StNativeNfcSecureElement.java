package com.android.nfc.dhimpl;

import android.content.Context;

/**
 * The embedded secure element behind the ST controller. Every call goes to the chip library.
 */
public class StNativeNfcSecureElement implements INativeNfcSecureElement {

    private final Context mContext;

    public StNativeNfcSecureElement(Context context) {
        mContext = context;
    }

    @Override
    public native int doOpenSecureElementConnection();

    @Override
    public native boolean doDisconnect(int handle);
}
