package com.android.nfc.tms;

/**
 * Helpers for the TMS chip code.
 */
public class TmsUtils {

    /**
     * Upper-case hex, two digits a byte, no separators (e.g. {0x0A, 0xFF} gives "0AFF").
     */
    public static String byteArray2Hex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
