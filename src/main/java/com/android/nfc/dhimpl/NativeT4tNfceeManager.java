package com.android.nfc.dhimpl;

/**
 * The NXP library's T4T NFCEE: the controller's own NDEF store that emulates a type 4 tag.
 */
public class NativeT4tNfceeManager {

    /**
     * Returns the number of bytes written, or a negative status.
     */
    public native int doWriteT4tData(byte[] fileId, byte[] data, int length);

    public native byte[] doReadT4tData(byte[] fileId);

    public native boolean doLockT4tData(boolean lock);

    public native boolean isLockedT4tData();

    public native boolean doClearNdefT4tData();

    public native int doWriteData(byte[] fileId, byte[] data);

    public native byte[] doReadData(byte[] fileId);

    public native boolean doClearNdefData();

    public native boolean isNdefOperationOngoing();

    public native boolean isNdefNfceeEmulationSupported();

    public native int getNdefNfceeRouteId();
}
