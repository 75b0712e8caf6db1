/*
 * Computes SHA-256 or MD5 digests of a file or an input stream by passing the bytes through a
 * MessageDigest in 16 KiB chunks until the end of the stream. The File overloads open the file,
 * hand the stream to the matching stream overload, and close it through try-with-resources. The
 * stream overloads read the stream to its end but never close it, so the caller still owns that
 * stream.
 */
package com.oplus.nfc.rfconfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
    private static final int FILE_READ_BUFFER_SIZE = 16 * 1024;

    private DigestUtils() {}

    public static byte[] getSha256Hash(File file) throws IOException, NoSuchAlgorithmException {
        try (InputStream fileInputStream = new FileInputStream(file)) {
            return getSha256Hash(fileInputStream);
        }
    }

    public static byte[] getSha256Hash(InputStream inputStream) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA256");

        int offset = 0;
        byte[] buf = new byte[FILE_READ_BUFFER_SIZE];
        do {
            // read returns -1 at end of stream, which breaks the loop; a zero-length read updates
            // nothing and the loop goes on.
            offset = inputStream.read(buf);
            if (offset >= 0) {
                digest.update(buf, 0, offset);
            } else {
                break;
            }
        } while (true);

        // An empty stream still yields a digest, the hash of zero bytes.
        return digest.digest();
    }

    public static byte[] getMd5Hash(File file) throws IOException, NoSuchAlgorithmException {
        try (InputStream fileInputStream = new FileInputStream(file)) {
            return getMd5Hash(fileInputStream);
        }
    }

    public static byte[] getMd5Hash(InputStream inputStream) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");

        int offset = 0;
        byte[] buf = new byte[FILE_READ_BUFFER_SIZE];
        do {
            // Same loop as the SHA-256 version; only the algorithm passed to getInstance differs.
            offset = inputStream.read(buf);
            if (offset >= 0) {
                digest.update(buf, 0, offset);
            } else {
                break;
            }
        } while (true);

        return digest.digest();
    }
}
