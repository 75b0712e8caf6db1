/*
 * Static helpers for RSA with X.509-encoded public keys, and for turning a Bundle into text and
 * back. The decrypt path turns a hex key into bytes with str2byte and returns a ready cipher, or
 * null on failure. encrypt reads a Base64 key from a string resource and returns Base64 OAEP
 * ciphertext, or an empty string on failure. bundle2Str and str2Bundle share a comma-separated
 * key:value format, so a round trip keeps entries only when keys hold no colon and neither side
 * holds a comma.
 */
package com.oplus.nfc;

import android.os.Bundle;
import android.util.Log;

import com.android.nfc.NfcApplication;
import com.android.nfc.NfcService;
import com.android.nfc.R;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * @Description:Utils for Nfc.
 */
public class OplusNfcUtils {
    private static final boolean DBG = NfcService.DBG;
    private static final String TAG = "OplusNfcUtils";

    /**
     * RSA public key decryption.
     *
     * @param pubKeyHexadecimal the public key in hexadecimal format
     * @return Cipher instance
     */
    public static Cipher getRsaPublicDecryptCipher(String pubKeyHexadecimal) {
        // Delegates wholly to rsaPublicDecrypt, so callers must check for a null result, which
        // means the key could not be parsed or the cipher could not be set up.
        return rsaPublicDecrypt(pubKeyHexadecimal);
    }


    private static Cipher rsaPublicDecrypt (String pubKeyHexadecimal) {
        Cipher cipher = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The hex text becomes the raw bytes of an X.509 public key; a non-hex pair throws,
            // and the catch below turns that into a null return.
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(str2byte(pubKeyHexadecimal)));

            cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
        } catch (Exception e) {
            Log.e(TAG, "rsaPublicDecrypt failed, " + e.getLocalizedMessage());
        }
        // Stays null if any step above failed.
        return cipher;
    }

    /**
     * Encrypting the stringData with the publickey using the OAEP padding mode.
     *
     * @param stringData The string waiting for encryption.
     * @return The encrypted string.
     */
    public static String encrypt(String stringData) {
        String encryptString = "";
        String rsa_public_sting = NfcApplication.sNfcApplication.getString(R.string.rsa_1024_pub);
        // The resource holds Base64 text; decoding runs before the try, so malformed Base64 throws
        // IllegalArgumentException to the caller instead of giving an empty result.
        X509EncodedKeySpec autoPublicKeySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(rsa_public_sting));
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(autoPublicKeySpec);
            Cipher cipher = Cipher.getInstance("RSA/None/OAEPPadding");
            // Both the OAEP digest and MGF1 use SHA-256, so the decrypting side must be set up
            // with the same two hashes.
            OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParams);
            byte[] doFinal = cipher.doFinal(stringData.getBytes("UTF-8"));
            // The ciphertext is returned as Base64 text; any failure above leaves the empty string
            // as the result.
            String autoCache = new String(Base64.getEncoder().encode(doFinal), "UTF-8");
            encryptString = autoCache;
        } catch (Exception e) {
            Log.e(TAG, "encrypt failed, " + e);
        }
        return encryptString;
    }

    /**
     * str2byte
     *
     * @param str the source string
     * @return byte[]
     */
    public static byte[] str2byte(String str) {
        if (str == null || str.length() == 0) {
            return new byte[0];
        }
        // Two hex digits make one byte, so an odd-length string drops its last digit: "0a1" gives
        // one byte, 0x0a.
        byte[] byteArray = new byte[str.length() / 2];
        for (int i = 0; i < byteArray.length; i++) {
            String subStr = str.substring(2 * i, 2 * i + 2);
            // parseInt yields 0 to 255 and the cast keeps the low eight bits, so "ff" becomes -1.
            byteArray[i] = ((byte) Integer.parseInt(subStr, 16));
        }
        return byteArray;
    }
 /**
     * bundle2str
     */
    public static String bundle2Str(Bundle bundle) {
        if (bundle == null || bundle.isEmpty()) return null;
        String result = null;
        try {
            // Entries are joined as key:value, separated by commas, in keySet order; a key with no
            // String value is written as key:null.
            result = bundle.keySet().stream().map(key -> {
                String value = bundle.getString(key);
                return key + ":" + value;
            }).collect(Collectors.joining(","));
        } catch (Exception e) {
            // conversion failed, result stays null
        }
        return result;
    }
   /**
     * str2Bundle
     */
    public static Bundle str2Bundle(String str) {
        // Null or empty input gives an empty Bundle, never null, while bundle2Str returns null for
        // an empty Bundle.
        if (str == null || str.isEmpty()) return new Bundle();
        List<String> stringList = Arrays.stream(str.split(","))
                .collect(Collectors.toList());
        // split drops trailing empty pieces, so input made only of commas, such as ",,", leaves
        // this list empty.
        if (stringList.isEmpty()) return new Bundle();
        Bundle bundle = new Bundle();
        for (String keyValue : stringList) {
            int colonIndex = keyValue.indexOf(':');
            if (colonIndex >= 0 && colonIndex + 1 <= keyValue.length()) {
                // Splits at the first colon and trims both sides, so " a : b:c" stores key "a"
                // with value "b:c"; pieces without a colon are skipped, and a repeated key keeps
                // its last value.
                bundle.putString(keyValue.substring(0, colonIndex).trim(), keyValue.substring(colonIndex + 1).trim());
            }
        }
        return bundle;
    }
}
