package com.android.nfc.dhimpl;

import android.content.Context;

/**
 * The embedded secure element behind the NXP controller. Every call goes to the chip library.
 */
public class NativeNfcSecureElement implements INativeNfcSecureElement {

    private final Context mContext;

    public NativeNfcSecureElement(Context context) {
        mContext = context;
    }

    @Override
    public native int doOpenSecureElementConnection();

    @Override
    public native boolean doDisconnect(int handle);

    /**
     * Opens the eSE's wired interface for a host client; returns the chip's status (0 success).
     */
    public native int activateSeInterface();

    public native int deactivateSeInterface();

    public native boolean doReset(int handle);

    public native byte[] doGetAtr(int handle);
}
