/*
 * Pulls single fields out of a tag-length-value byte sequence. getAid, getParam and getSEId each
 * pass a tag byte to decode and return a copy of the first matching value, or null. getAid tries
 * tag 0xC0 first and falls back to 0x81. decode reads a tag, then a length byte, where a length
 * byte of 0x81 means the real length is in the byte that follows, and skips each record whose tag
 * differs.
 */
package com.android.nfc;

import android.util.Log;

import java.util.Arrays;

public class EeTransactionParser {
    static public final String EXTRA_SECURE_ELEMENT_TRANSACTION_PARAM = "com.android.nfc.brcm.SECURE_ELEMENT_TRANSACTION_PARAM";
    public static final String TAG = "EeTransactionParser";

    public static byte[] getAid(byte[] data) {
        byte[] ret = null;

        // 0xC0 wins whenever present, even if a 0x81 record comes earlier in the data.
        ret = decode((byte)0xC0, data);
        if(ret != null) {
            Log.d(TAG, "getAid; found type 0xC0 (AID); len=" + ret.length);
            return ret;
        }

        ret = decode((byte)0x81, data);
        if(ret != null) {
            Log.d(TAG, "getAid; found type 0x81 (AID); len=" + ret.length);
        }

        return ret;
    }

    public static byte[] getParam(byte[] data) {
        byte[] ret = null;

        ret = decode((byte)0x82, data);
        if(ret != null) {
            Log.d(TAG, "getParam; found type 0x82 (param); len=" + ret.length);
            return ret;
        }

        return null;
    }

    public static byte[] getSEId(byte[] data) {
        byte[] ret = null;

        ret = decode((byte)0xCF, data);
        if(ret != null) {
            Log.d(TAG, "getSEId; found type 0xCF (seid); len=" + ret.length);
            return ret;
        }

        return null;
    }


    /**
     * Example: data {0x81,0x02,0xA0,0x01,0x82,0x01,0x05} with type 0x82 skips the first record to
     * index 4, then reads length 1 and copies {0x05}.
     */
    private static byte[] decode(byte type , byte[] data) {
        int idx= 0;
        short len;
        byte[] ret = null;


        // Empty data returns null at once; null data throws a NullPointerException here.
        while(idx < data.length) {
            byte td = data[idx ++];

            if(idx >= data.length) {
                break;
            }
            // Masking keeps the length in 0..255 rather than letting a negative byte give a
            // negative length.
            len = (short) (data[idx ++] & 0xFF);

            // If the AID length > 0x80bytes the length is encoded on two bytes in long form.
            if(len == (short)0x81) {
                if(idx >= data.length) {
                    break;
                }
                // Only the 0x81 prefix is handled; any other length byte, 0x82 included, is taken
                // as the length itself.
                len = (short)(data[idx++] & 0x0FF);
            }

            if(td == type) {
                // A value that would run past the end stops the search and leaves null.
                if(idx + len > data.length) {
                    break;
                }
                // Only the first match is used, and the copy is independent of the input array.
                ret = Arrays.copyOfRange(data, idx, idx + len);
                break;
            } else {
                idx = idx + len;
            }
        }


        return ret;
    }
}
