/*
 * Generates RSA key pairs, signs and verifies data or whole files with SHA256WithRSA, and converts
 * keys and signatures to and from Base64 text. Private key strings are Base64 of a PKCS#8
 * encoding, and public key strings are Base64 of an X.509 encoding. The String overloads decode
 * the key and then call the matching key-object overload. The file methods stream the file through
 * the Signature in 1024-byte chunks. This gives the same result as signing or verifying the whole
 * content at once.
 */
package com.oplus.nfc.rfconfig;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class RSASignUtils {

    private static final String ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    private static final String SIGNATURE_ALGORITHM = "SHA256WithRSA";

    private static final String TAG = "RSASignUtils";

    private Context mContext = null;

    public RSASignUtils(Context context) {
        mContext = context;
    }

    /**
     * Each call builds a new random 2048-bit pair; the generator is not cached.
     */
    public static KeyPair generateKeyPair() throws Exception{

        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(ALGORITHM);
        keyPairGen.initialize(KEY_SIZE);

        return keyPairGen.generateKeyPair();
    }

    public static byte[] sign(byte[] data, PrivateKey privateKey) throws Exception{

        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);

        signature.initSign(privateKey);
        signature.update(data);
        return signature.sign();
    }

    /**
     * A string that is not valid Base64 fails with IllegalArgumentException during decoding, and
     * bytes that are not PKCS#8 fail with InvalidKeySpecException from the KeyFactory.
     */
    public static byte[] sign(byte[] data, String privateKeyStr)
    throws Exception{

        PrivateKey pk=  getPrivateKey(privateKeyStr);
        return sign(data, pk);
    }

    /**
     * Decodes the Base64 X.509 public key string through getPublicKey and then delegates to the
     * PublicKey overload.
     */
    public static boolean verify(byte[] data, byte[] encSignature,
    String publicKeyStr) throws Exception{

        PublicKey pk = getPublicKey(publicKeyStr);
        return verify(data, encSignature, pk);

    }

    public static boolean verify(byte[] data, byte[] encSignature,
    PublicKey pk) throws Exception
    {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        Log.d(TAG, "verify Entry = ");


        // Re-encodes the key only to log it at debug level; verification does not use this string.
        byte[] pubKey = pk.getEncoded();
        String pubKeyStr = Base64.getEncoder().encodeToString(pubKey);
        Log.d(TAG, "verify pubKeyStr = " + pubKeyStr);

        signature.initVerify(pk);
        signature.update(data);
        // Returns false when the signature does not match, but malformed signature bytes can throw
        // SignatureException instead.
        return signature.verify(encSignature);
    }

    public static PublicKey getPublicKey(String publicKeyStr)
    throws Exception{
        byte[] keyBytes = Base64.getDecoder().decode(publicKeyStr);
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(keyBytes);
        return KeyFactory.getInstance(ALGORITHM).generatePublic(publicKeySpec);
    }

    /**
     * Produces the same string format that getPublicKey reads back, because getEncoded on an RSA
     * public key gives the X.509 encoding.
     */
    public static String getPublicKeyString(PublicKey pk)
    throws Exception{

        byte[] publicKey = pk.getEncoded();
        String publicKeyStr = Base64.getEncoder().encodeToString(publicKey);
        return publicKeyStr;
    }

    /**
     * Turns Base64 signature text into the raw bytes that the verify methods expect.
     */
    public static byte[] getSignInfo(String signStr)
    throws Exception{

        return Base64.getDecoder().decode(signStr);
    }

    public static PrivateKey getPrivateKey(String privateKeyStr)
    throws Exception{
         byte[] keyBytes = Base64.getDecoder().decode(privateKeyStr);
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(keyBytes);
        return KeyFactory.getInstance(ALGORITHM).generatePrivate(privateKeySpec);
    }

    /**
     * Keeps only one 1024-byte buffer of the file in memory, so large files can be signed.
     */
    public static byte[] signFile(File file,PrivateKey privateKey)
    throws Exception{

        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(privateKey);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = fis.read(buffer)) != -1) {
                signature.update(buffer, 0, length);
            }
        } finally {
            // The stream is closed even if a read throws, and the signature is produced only after
            // the whole file has been read.
            close(fis);
        }

        return signature.sign();
    }


    public static boolean verifyFile(File file, byte[] encSignature,
    PublicKey pk)
    throws Exception{
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);

        signature.initVerify(pk);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = fis.read(buffer)) != -1) {
                signature.update(buffer, 0, length);
            }
        } finally {
            close(fis);
        }

        // The result is true only if the file's full byte content matches what was signed, with
        // the same caveats as verify for malformed signatures.
        return signature.verify(encSignature);
    }


    /**
     * The null check covers the case where the FileInputStream constructor threw before fis was
     * assigned. Swallowing the IOException keeps a close failure from replacing the signing result
     * or an exception already in flight.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                //ignored
            }
        }
    }
}
