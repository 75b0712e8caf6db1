package com.android.nfc.dhimpl;

/**
 * The NXP library's secure-reader (mPOS) mode: the eSE drives polling for a payment reader.
 */
public class NativeNfcMposManager {

    public native int doMposSetReaderMode(boolean on);

    public native boolean doMposGetReaderMode();

    public native void doStopPoll(int mode);

    public native void doStartPoll();
}
