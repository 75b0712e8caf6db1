/*
 * Thin wrapper over the chip library's DTA test mode. Apart from the constructor, every method is
 * native: initialize and deinitialize bracket the session, the setters configure test parameters,
 * and enableDiscovery and disableDiscovery start and stop the polling and listening that the tests
 * exercise.
 */
package com.android.nfc.dhimpl;

import android.content.Context;

/**
 * The ST library's DTA (NFC Forum device test application) mode. Every call goes to the library.
 */
public class NativeNfcStDtaExtensions {

    private final Context mContext;

    public NativeNfcStDtaExtensions(Context context) {
        mContext = context;
    }

    public native boolean initialize();

    public native boolean deinitialize();

    public native void setPatternNb(int pattern);

    public native void setCrVersion(byte crVersion);

    public native void setConnectionDevicesLimit(byte typeA, byte typeB, byte typeF, byte typeV);

    public native void setListenNfcaUidMode(byte mode);

    public native void setT4atNfcdepPrio(byte prio);

    public native void setFsdFscExtension(boolean support);

    public native void setLlcpMode(int miuxMode);

    public native void setSnepMode(byte role, byte serverType, byte requestType, byte dataType,
            boolean discIncorrectLen);

    /**
     * Returns the library's status as an int, while disableDiscovery reports only success or
     * failure.
     */
    public native int enableDiscovery(byte conPoll, byte conListenDep, byte conListenT4tp,
            boolean conListenT3tp, boolean conListenAcm, byte conBitrF, byte conBitrAcm);

    public native boolean disableDiscovery();
}
