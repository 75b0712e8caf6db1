package com.android.nfc.x.android.sysprop;

import android.os.SystemProperties;

import java.util.Optional;

/**
 * The program's copy of the NFC system-property accessors. A property that is unset or holds
 * anything but true/1/false/0 reads as empty.
 */
public final class NfcProperties {

    private NfcProperties() {
    }

    private static Boolean tryParseBoolean(String str) {
        if (str == null) {
            return null;
        }
        switch (str.toLowerCase(java.util.Locale.US)) {
            case "1":
            case "true":
                return Boolean.TRUE;
            case "0":
            case "false":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    public static Optional<Boolean> debug_enabled() {
        return Optional.ofNullable(tryParseBoolean(SystemProperties.get("persist.nfc.debug_enabled")));
    }

    public static Optional<Boolean> get_caps_supported() {
        return Optional.ofNullable(tryParseBoolean(SystemProperties.get("ro.nfc.get_caps_supported")));
    }
}
