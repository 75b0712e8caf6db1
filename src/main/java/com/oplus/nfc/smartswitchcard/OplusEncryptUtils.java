/*
 * Keeps a 16-byte AES key and a 16-byte IV as hex strings in SharedPreferences, and uses them to
 * encrypt strings with AES-128 in CBC mode. The two getters read their value back through
 * hexStringToBytes. If it is missing or not 16 bytes, they generate random bytes and store them
 * with toHexString. The encrypt method reports every checked cryptographic failure as an empty
 * array rather than an exception.
 */
package com.oplus.nfc.smartswitchcard;

import android.content.SharedPreferences;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OplusEncryptUtils {

    private static String TAG = "InnerUtils";
    /**
     * Preference key for the hex-encoded key; the IV uses the next key.
     */
    public static final String AES_KEY = "aes_key";
    public static final String AES_IV_PARAM = "aes_iv_param";

    public static byte[] encryptAes128(String input, SecretKey secretKey, IvParameterSpec iv) {
        try {
            // PKCS5 padding always adds a block: 5 input bytes give 16 output bytes, and 16 give
            // 32.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);

            // The string is encoded with the platform default charset, so decryption must use the
            // same one.
            return cipher.doFinal(input.getBytes(Charset.defaultCharset()));
        } catch (InvalidAlgorithmParameterException invalidAlgorithmParameterException) {
            Log.e(TAG, "encryptAes128: encrypt InvalidAlgorithmParameterException");
            // Each caught failure returns an empty array, so callers must treat zero length as
            // failure.
            return new byte[0];
        } catch (InvalidKeyException invalidKeyException) {
            Log.e("InnerUtils", "encrypt InvalidKeyException");
            return new byte[0];
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            Log.e("InnerUtils", "encrypt NoSuchAlgorithmException");
            return new byte[0];
        } catch (BadPaddingException badPaddingException) {
            Log.e("InnerUtils", "encrypt BadPaddingException");
            return new byte[0];
        } catch (IllegalBlockSizeException illegalBlockSizeException) {
            Log.e("InnerUtils", "encrypt IllegalBlockSizeException");
            return new byte[0];
        } catch (NoSuchPaddingException noSuchPaddingException) {
            Log.e("InnerUtils", "encrypt NoSuchPaddingException");
            return new byte[0];
        }
    }

    public static IvParameterSpec getIvParameterSpec(SharedPreferences prefs) {
        // If it is not existed in the preference, create it one and store it.
        SharedPreferences.Editor editor = prefs.edit();

        // A missing preference reads as "", which hexStringToBytes turns into null and sends down
        // the generate path.
        byte[] iv = hexStringToBytes(prefs.getString(AES_IV_PARAM, ""));
        // Verify if this iv is valid.
        if (iv == null || iv.length != 16) {
            Log.e("InnerUtils", "there is no valid iv, generate a random seed.");
            SecureRandom ivRandom = new SecureRandom();
            iv = ivRandom.generateSeed(16);
            editor.putString(AES_IV_PARAM, toHexString(iv, 0, iv.length));
            // apply writes asynchronously; the returned spec already holds the new bytes.
            editor.apply();
            Log.e("InnerUtils", "write random iv to prefs.");
        }
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        return ivSpec;
    }

    public static SecretKeySpec getSecretKeySpec(SharedPreferences prefs) {
        // If it is not existed in the preference, create it one and store it.
        SharedPreferences.Editor editor = prefs.edit();

        byte[] key = hexStringToBytes(prefs.getString(AES_KEY, ""));
        // Verify if this key is valid.
        if (key == null || key.length != 16) {
            Log.e("InnerUtils", "there is no valid key, generate a random seed.");
            SecureRandom keyRandom = new SecureRandom();
            key = keyRandom.generateSeed(16);
            editor.putString(AES_KEY, toHexString(key, 0, key.length));
            editor.apply();
            Log.e("InnerUtils", "write random key to prefs.");
        }
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        return secretKey;
    }

    public static byte[] hexStringToBytes(String s) {
        // Null or empty input gives null, not an empty array.
        if (s == null || s.length() == 0) {
            return null;
        }

        int len = s.length();
        if (len % 2 != 0) {
            // An odd length gets a leading zero: "abc" becomes "0abc", giving bytes 0x0a and 0xbc.
            s = '0' + s;
            len++;
        }

        byte[] bArray = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            // High nibble first, then the low nibble is added with byte wrap-around: "ff" gives
            // (byte)0xf0 = −16, plus 15 = −1, which is 0xff.
            bArray[i / 2] = (byte) (Character.digit(s.charAt(i), 16) << 4);
            bArray[i / 2] += (byte) Character.digit(s.charAt(i + 1), 16);
        }

        return bArray;
    }

    public static String toHexString(final byte[] data, int start, int len) {

        // A null array, an out-of-range start or a zero length gives an empty string.
        if (data == null || start >= data.length || len == 0) {
            return new String();
        }
        final char[] hexCode = "0123456789abcdef".toCharArray();

        char[] r = new char[2 * len];
        int end = start + len;

        for (int i = start; i < end; i++) {
            // Each byte becomes two lowercase hex digits, high nibble first: 0x3c gives "3c".
            r[2 * (i - start)] = hexCode[(data[i] & 0xF0) >>> 4];
            r[2 * (i - start) + 1] = hexCode[data[i] & 0x0F];
        }

        return new String(r);
    }
}
