/*
 * Reads the device fold state from the global setting oplus_system_folding_mode through the
 * injector's context, defaulting to -1 when unset. isFoldDisplayOpen is true only for value 1, so
 * an unset or closed state counts as not open.
 */
package com.oplus.nfc.util;

import android.content.Context;
import android.provider.Settings;

import com.oplus.nfc.OplusNfcInjector;

public class NfcFoldingModeUtils {
    private final static String TAG = "NfcFoldingModeUtils";
    private static final String SYSTEM_FOLDING_MODE_KEYS = "oplus_system_folding_mode";

    public static final String KEY_FOLDING_MODE   = "folding_mode";
    public static final int SYSTEM_FOLDING_MODE_DEFAULT = -1;
    // The mode is for closing fold display
    public static final int SYSTEM_FOLDING_MODE_CLOSE   = 0;
    // The mode is for opening fold device.
    public static final int SYSTEM_FOLDING_MODE_OPEN    = 1;

    public static int getFoldingModeState() {
        Context context = OplusNfcInjector.getInstance().getContext();
        int foldingModeState = Settings.Global.getInt(context.getContentResolver(),
                    SYSTEM_FOLDING_MODE_KEYS, SYSTEM_FOLDING_MODE_DEFAULT);

        return foldingModeState;
    }

    public static boolean isFoldDisplayOpen() {
        int foldState = getFoldingModeState();
        return foldState == SYSTEM_FOLDING_MODE_OPEN;
    }
}
