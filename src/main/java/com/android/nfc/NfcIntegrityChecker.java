/*
 * Checks that files on the device match SHA-1 hashes listed in a signed profile at a fixed system
 * path. initialize() runs the stages in order: loadFile splits the profile into a payload and a
 * trailing 256-byte signature, and verifySigFile checks that signature against the payload's SHA-1
 * digest with an embedded RSA public key. parseAndLoadModuleSignature then fills mModuleMap with
 * path and hash pairs per group, and checkIntegrity rehashes each listed file. Groups are checked
 * as config, service, lib, client, clientlib, stopping at the first failure. mStatus starts at 3,
 * becomes 1 only when every group passes, and becomes 2 on any failure.
 */
package com.android.nfc;

import com.android.nfc.x.android.os.Debug;
import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;

public class NfcIntegrityChecker {
    /**
     * Computed once at class load; true unless isProductShip() returns 1 and ro.debug_level equals
     * the listed value, compared case-insensitively. It only gates the per-module error logs in
     * checkIntegrity.
     */
    static final boolean DBG = (Debug.isProductShip() != 1 || !"0x4f4c".equalsIgnoreCase(SystemProperties.get("ro.debug_level")));
    /**
     * Byte count taken from the end of the profile as the signature; the rest of the file is the
     * payload.
     */
    static final int FILE_SIGNATURE_LEN = 256;
    public static final String INTEGRITY_ALL = "all";
    /**
     * Group names as written before the @ in each module line, and the keys of mModuleMap.
     */
    public static final String INTEGRITY_CLIENT = "client";
    public static final String INTEGRITY_CLIENT_LIB = "clientlib";
    public static final String INTEGRITY_CONFIG = "config";
    /**
     * Values held in mStatus and returned by getStatus.
     */
    public static final int INTEGRITY_FAILED = 2;
    public static final int INTEGRITY_INITIALIZED = 1;
    public static final String INTEGRITY_LIB = "lib";
    public static final int INTEGRITY_NOT_INITIALIZED = 3;
    public static final String INTEGRITY_SERVICE = "service";
    /**
     * Returned by loadFile; initialize treats every nonzero result the same way.
     */
    public static final int ERR_INVALID_SIG_FILE_LEN = -1;
    public static final int ERR_SIG_FILE_IO = -2;
    public static final int ERR_SIG_FILE_NOT_EXIST = -3;
    public static final int ERR_INVALID_SIG = -4;
    static final String SIGNED_FILE_PATH = "/system/etc/security_nfc_profile.dat";
    static final String TAG = "NfcIntegrityChecker";
    /**
     * When true, initialize logs the milliseconds spent in each stage; it changes no result.
     */
    private static boolean PERFOMANCE_DEBUG = false;
    private int mStatus;
    /**
     * Maps a group name to a list of {path, expected lowercase hex SHA-1} arrays; only
     * parseAndLoadModuleSignature writes it, putting all five groups at once.
     */
    HashMap<String, ArrayList> mModuleMap;

    /**
     * Holds the profile as split by loadFile: data is the payload of length bytes and data_sig the
     * trailing signature, both read by the later stages.
     */
    public class SigFileInfo {
        public byte[] data;
        public byte[] data_sig;
        public int length;

        SigFileInfo() {
        }
    }

    /**
     * Starts as INTEGRITY_NOT_INITIALIZED with an empty map; no file is read until initialize().
     */
    NfcIntegrityChecker() {
        this.mStatus = 3;
        this.mModuleMap = new HashMap();
        this.mStatus = 3;
    }

    public int getStatus() {
        return this.mStatus;
    }

    /* Reads the signed profile: payload followed by a 256-byte signature. Returns 0 or an ERR_* code. */
    private int loadFile(SigFileInfo sigfile) {
        int err = 0;
        InputStream in = null;
        try {
            File sigfileobj = new File(SIGNED_FILE_PATH);
            in = new BufferedInputStream(new FileInputStream(sigfileobj));
            // Payload size is the file size minus the signature, e.g. a 1000-byte file gives 744
            // payload bytes; a file of 256 bytes or fewer gives a length below 1 and is rejected.
            sigfile.length = ((int) sigfileobj.length()) - FILE_SIGNATURE_LEN;
            if (sigfile.length < 1) {
                // Returning inside try still runs the finally block, so the stream is closed on
                // this and the other early returns.
                return ERR_INVALID_SIG_FILE_LEN;
            }
            sigfile.data = new byte[sigfile.length];
            sigfile.data_sig = new byte[FILE_SIGNATURE_LEN];
            // The payload is read first and the signature straight after, matching the layout of
            // payload followed by signature.
            if (in.read(sigfile.data, 0, sigfile.length) == 0) {
                return ERR_SIG_FILE_IO;
            }
            if (in.read(sigfile.data_sig, 0, FILE_SIGNATURE_LEN) == 0) {
                return ERR_SIG_FILE_IO;
            }
        } catch (FileNotFoundException e) {
            // A missing file maps to ERR_SIG_FILE_NOT_EXIST and other read errors to
            // ERR_SIG_FILE_IO; err stays 0 only when both reads went through.
            err = ERR_SIG_FILE_NOT_EXIST;
            e.printStackTrace();
        } catch (IOException e) {
            err = ERR_SIG_FILE_IO;
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Only affects the result when no early return was taken
                    err = ERR_SIG_FILE_IO;
                }
            }
        }
        return err;
    }

    /**
     * Returns the 20-byte SHA-1 digest of the whole array, or null if no SHA-1 provider exists;
     * byteArray2Hex turns that null into an empty string.
     */
    private byte[] SHAsum(byte[] data) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        return md.digest(data);
    }

    /**
     * Writes each byte as two lowercase hex digits, so bytes 0x0A and 0xFF give "0aff" and a
     * 20-byte digest gives 40 characters; hashes in the profile must be lowercase to compare
     * equal.
     */
    private String byteArray2Hex(byte[] bytes) {
        Formatter formatter = new Formatter();
        if (bytes == null) {
            return new String("");
        }
        for (byte b : bytes) {
            formatter.format("%02x", new Object[]{Byte.valueOf(b)});
        }
        return formatter.toString();
    }

    /**
     * Hashes the payload with SHA-1, then NONEwithRSA verifies data_sig against those 20 digest
     * bytes as given, with no digest-algorithm identifier added. Any exception, including a key
     * that cannot be parsed, returns false, which initialize reports as a failed verification.
     */
    private boolean verifySigFile(SigFileInfo sigfile) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey pubKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(new byte[]{ /* RSA public key, X.509 DER encoded */ }));
            byte[] SHA_data = SHAsum(sigfile.data);
            Signature verifier = Signature.getInstance("NONEwithRSA");
            verifier.initVerify(pubKey);
            verifier.update(SHA_data);
            return verifier.verify(sigfile.data_sig);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean parseAndLoadModuleSignature(SigFileInfo sigfile) {
        String[] moduleListStr = new String(sigfile.data).split("\n");
        if (moduleListStr.length < 3) {
            return false;
        }
        int numberOfModule = new Integer(moduleListStr[1]).intValue();
        if (numberOfModule < 1) {
            Log.e(TAG, "parseAndLoadModuleSignature : The number of module(" + numberOfModule + ") should be 1 at least.");
            return false;
        }
        ArrayList<String[]> serviceModule = new ArrayList();
        ArrayList<String[]> libModule = new ArrayList();
        ArrayList<String[]> clientModule = new ArrayList();
        ArrayList<String[]> clientLibModule = new ArrayList();
        ArrayList<String[]> configModule = new ArrayList();
        // Each module takes two lines: "<group>@<path>" followed by its SHA-1 hex hash
        for (int i = 0; i < numberOfModule; i++) {
            int offset = (i * 2) + 3;
            // For module i the hash line is offset + 1, so the array must be longer than that;
            // e.g. i = 1 gives offset 5 and needs 7 lines.
            if (offset + 1 >= moduleListStr.length) {
                Log.e(TAG, "sig file format error");
                return false;
            }
            // The line must contain exactly one @, as in "service@/path/file", splitting into
            // group and path.
            String[] moduleHash = moduleListStr[offset].split("@");
            if (moduleHash.length != 2) {
                Log.e(TAG, "sig file format error");
                return false;
            }
            String group = moduleHash[0];
            // The split array is reused and reordered to {path, hash}, the argument order
            // checkModuleIntegrity expects.
            moduleHash[0] = moduleHash[1];
            moduleHash[1] = moduleListStr[offset + 1];
            // An unknown group name is skipped without error, though its two lines still count
            // toward numberOfModule.
            if (group.equals(INTEGRITY_SERVICE)) {
                serviceModule.add(moduleHash);
            } else if (group.equals(INTEGRITY_LIB)) {
                libModule.add(moduleHash);
            } else if (group.equals(INTEGRITY_CLIENT)) {
                clientModule.add(moduleHash);
            } else if (group.equals(INTEGRITY_CLIENT_LIB)) {
                clientLibModule.add(moduleHash);
            } else if (group.equals(INTEGRITY_CONFIG)) {
                configModule.add(moduleHash);
            }
        }
        // All five lists are stored even when empty, so each group has a list and an empty group
        // passes checkIntegrity.
        this.mModuleMap.put(INTEGRITY_SERVICE, serviceModule);
        this.mModuleMap.put(INTEGRITY_LIB, libModule);
        this.mModuleMap.put(INTEGRITY_CLIENT, clientModule);
        this.mModuleMap.put(INTEGRITY_CLIENT_LIB, clientLibModule);
        this.mModuleMap.put(INTEGRITY_CONFIG, configModule);
        return true;
    }

    /**
     * Reads the whole file into a buffer sized by File.length(), hashes it and compares the hex
     * string exactly. A null argument, a missing file or a read error gives false.
     */
    private boolean checkModuleIntegrity(String filename, String expectedhash) {
        boolean z = false;
        if (filename == null || expectedhash == null) {
            return false;
        }
        InputStream in = null;
        try {
            File moduleFile = new File(filename);
            in = new BufferedInputStream(new FileInputStream(moduleFile));
            int filelen = (int) moduleFile.length();
            byte[] data = new byte[filelen];
            in.read(data, 0, filelen);
            if (byteArray2Hex(SHAsum(data)).equals(expectedhash)) {
                z = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return z;
    }

    /**
     * Walks the group's list in order and stops at the first malformed entry or mismatched file.
     * Failure sets mStatus to INTEGRITY_FAILED; success leaves mStatus as it was, so a later pass
     * never restores INTEGRITY_INITIALIZED.
     */
    public boolean checkIntegrity(String group) {
        // Only the five group names stored by parseAndLoadModuleSignature have lists, so this
        // needs a prior successful initialize().
        ArrayList<String[]> checkModuleList = (ArrayList) this.mModuleMap.get(group);
        boolean checkResult = true;
        int listSize = checkModuleList.size();
        int i = 0;
        while (i < listSize) {
            String[] checkModule = (String[]) checkModuleList.get(i);
            if (checkModule == null || checkModule.length != 2) {
                if (DBG) {
                    Log.e(TAG, "checkIntegrity module format error");
                }
                checkResult = false;
                break;
            } else if (!checkModuleIntegrity(checkModule[0], checkModule[1])) {
                if (DBG) {
                    Log.e(TAG, "checkModuleIntegrity " + checkModule[0] + " tampered : " + checkModule[1]);
                }
                checkResult = false;
                break;
            } else {
                i++;
            }
        }
        if (!checkResult) {
            this.mStatus = 2;
        }
        return checkResult;
    }

    /**
     * Each stage that fails logs, sets INTEGRITY_FAILED and returns false, so later stages never
     * run on a bad profile.
     */
    public boolean initialize() {
        long Time = 0;
        SigFileInfo sigfile = new SigFileInfo();
        if (PERFOMANCE_DEBUG) {
            Time = System.currentTimeMillis();
        }
        if (loadFile(sigfile) != 0) {
            Log.e(TAG, "sig file load error");
            this.mStatus = 2;
            return false;
        }
        if (PERFOMANCE_DEBUG) {
            Log.d(TAG, "loadFile : " + (System.currentTimeMillis() - Time) + "ms");
            Time = System.currentTimeMillis();
        }
        // The signature is checked before parsing, so the paths and hashes used below come only
        // from a payload that verified.
        if (verifySigFile(sigfile)) {
            if (PERFOMANCE_DEBUG) {
                Log.d(TAG, "verifySigFile : " + (System.currentTimeMillis() - Time) + "ms");
                Time = System.currentTimeMillis();
            }
            if (parseAndLoadModuleSignature(sigfile)) {
                if (PERFOMANCE_DEBUG) {
                    Log.d(TAG, "parseAndLoadModuleSignature : " + (System.currentTimeMillis() - Time) + "ms");
                    Time = System.currentTimeMillis();
                }
                if (!checkIntegrity(INTEGRITY_CONFIG)) {
                    Log.e(TAG, "checkIntegrity(INTEGRITY_CONFIG)  fail");
                    this.mStatus = 2;
                    return false;
                } else if (PERFOMANCE_DEBUG) {
                    Log.d(TAG, "checkIntegrity(INTEGRITY_CONFIG) : " + (System.currentTimeMillis() - Time) + "ms");
                    Time = System.currentTimeMillis();
                }
                if (!checkIntegrity(INTEGRITY_SERVICE)) {
                    Log.e(TAG, "checkIntegrity(INTEGRITY_SERVICE)  fail");
                    this.mStatus = 2;
                    return false;
                } else if (PERFOMANCE_DEBUG) {
                    Log.d(TAG, "checkIntegrity(INTEGRITY_SERVICE) : " + (System.currentTimeMillis() - Time) + "ms");
                    Time = System.currentTimeMillis();
                }
                if (!checkIntegrity(INTEGRITY_LIB)) {
                    Log.e(TAG, "checkIntegrity(INTEGRITY_LIB)  fail");
                    this.mStatus = 2;
                    return false;
                } else if (PERFOMANCE_DEBUG) {
                    Log.d(TAG, "checkIntegrity(INTEGRITY_LIB) : " + (System.currentTimeMillis() - Time) + "ms");
                    Time = System.currentTimeMillis();
                }
                if (!checkIntegrity(INTEGRITY_CLIENT)) {
                    Log.e(TAG, "checkIntegrity(INTEGRITY_CLIENT)  fail");
                    this.mStatus = 2;
                    return false;
                } else if (PERFOMANCE_DEBUG) {
                    Log.d(TAG, "checkIntegrity(INTEGRITY_CLIENT) : " + (System.currentTimeMillis() - Time) + "ms");
                    Time = System.currentTimeMillis();
                }
                if (!checkIntegrity(INTEGRITY_CLIENT_LIB)) {
                    Log.e(TAG, "checkIntegrity(INTEGRITY_CLIENT)  fail");
                    this.mStatus = 2;
                    return false;
                } else if (!PERFOMANCE_DEBUG) {
                    this.mStatus = 1;
                    return true;
                } else {
                    Log.d(TAG, "checkIntegrity(INTEGRITY_CLIENT_LIB) : " + (System.currentTimeMillis() - Time) + "ms");
                    Time = System.currentTimeMillis();
                    this.mStatus = 1;
                    return true;
                }
            }
            Log.e(TAG, "parseAndLoadModuleSignature fail");
            this.mStatus = 2;
            return false;
        }
        Log.e(TAG, "verifySigFile fail");
        this.mStatus = 2;
        return false;
    }
}
