package com.android.nfc.dhimpl;

/**
 * The TMS library's configuration store (the chip's config file as the library parsed it).
 */
public class TmsNativeNfcConfig {

    public native boolean hasKey(String key);

    public native String getString(String key, String defaultValue);

    public native int getInt(String key, int defaultValue);

    /**
     * Returns null when the key is not set.
     */
    public native byte[] getBytes(String key);
}
