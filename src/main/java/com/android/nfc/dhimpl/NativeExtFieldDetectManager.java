package com.android.nfc.dhimpl;

/**
 * The NXP library's extended field detect mode (the controller watches the field for a while
 * before card emulation starts).
 */
public class NativeExtFieldDetectManager {

    public native int startExtendedFieldDetectMode(int detectionTimeout);

    public native int stopExtendedFieldDetectMode();

    public native int startCardEmulation();
}
