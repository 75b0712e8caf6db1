/*
 * Wraps one shared native config reader behind static lookups, each of which logs the key and the
 * value it found at debug level before returning that value unchanged, so every settings read
 * leaves a trace.
 */
package com.android.nfc.tms;

import com.android.nfc.dhimpl.TmsNativeNfcConfig;
import com.oplus.nfc.diagnose.Log;

public class TmsConfig {

    private static final String TAG = "TmsConfig";

    /**
     * Created once when the class loads and shared by all callers.
     */
    private static final TmsNativeNfcConfig sConfig = new TmsNativeNfcConfig();

    public static boolean hasKey(String key) {
        boolean result = sConfig.hasKey(key);
        Log.d(TAG, "[" + key + "] " + (result ? "exist" : "not exist"));
        return result;
    }

    public static String getString(String key, String defaultValue) {
        String result = sConfig.getString(key, defaultValue);
        Log.d(TAG, "[" + key + "] = " + result + ", default = " + defaultValue);
        return result;
    }

    public static int getInt(String key, int defaultValue) {
        int result = sConfig.getInt(key, defaultValue);
        Log.d(TAG, "[" + key + "] = " + result + ", default = " + defaultValue);
        return result;
    }

    public static byte[] getBytes(String key) {
        byte[] result = sConfig.getBytes(key);
        // A null result is logged as the text null instead of being turned into hex.
        Log.d(TAG, "[" + key + "] = " + (result == null ? "null" : TmsUtils.byteArray2Hex(result)));
        return result;
    }
}
