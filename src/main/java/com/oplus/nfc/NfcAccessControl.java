/*
 * Decides whether an app may use NFC by matching its signing certificates against an access list,
 * read once at construction from etc/nfc_access.xml under the system root directory.
 * parseNfcAccessControl() fills mNfcAccessControl, which maps each signer certificate to its
 * allowed package names; an empty list allows every package signed by that certificate. The check
 * methods first look up a cached decision per UID and otherwise fall back to
 * checkPackageNfcAccessControl(). That method also records explicitly named packages per UID in
 * mPackageCache. The check, invalidate and dump methods touch both caches under the object's lock.
 */
package com.oplus.nfc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NfcAccessControl{
    static final String TAG = "NfcAccessControl";
    static final boolean DBG = true;

    public static final String NFC_ACCESS_PATH ="/etc/nfc_access.xml";

    /**
     * Set when the access list contains a debug tag; when true, the signatures of denied packages
     * are logged.
     */
    final boolean mDebugPrintSignature;

    final Context mContext;

    /**
     * An empty package array means any package signed by that certificate is allowed. The map
     * stays empty when the file is missing or fails to parse, so every signature lookup then
     * misses and access is denied.
     */
    final HashMap<Signature, String[]> mNfcAccessControl;
    /**
     * Cached access decision per UID.
     */
    final HashMap<Integer, Boolean> mUidCache;
    /**
     * Packages explicitly granted access, per UID.
     */
    final HashMap<Integer, HashSet<String>> mPackageCache;

    /**
     * Parsing runs here on the constructing thread, so the access list is complete before any
     * check.
     */
    public NfcAccessControl(Context context) {
        mContext = context;
        mNfcAccessControl = new HashMap<Signature, String[]>();
        mUidCache = new HashMap<Integer, Boolean>();
        mPackageCache = new HashMap<Integer, HashSet<String>>();
        mDebugPrintSignature = parseNfcAccessControl();
    }

    /**
     * Grants access only if packageName is among the packages PackageManager lists for uid and its
     * signature matches the list. A cached UID decision is reused when the UID has no explicit
     * package set or the set contains this package; otherwise the decision is recomputed and
     * overwrites the UID entry. A package that does not belong to the UID caches false for the
     * whole UID.
     */
    public boolean check(int uid, String packageName) {
        synchronized(this) {
            Boolean cache = mUidCache.get(uid);
            HashSet<String> pkgCache = mPackageCache.get(uid);
            if (cache != null) {
                if (pkgCache == null || pkgCache.contains(packageName)) {
                    return cache;
                } else {
                    Log.d(TAG, "cache != null");
                }
            }

            /* Check if the packageName matches the UID */
            PackageManager pm = mContext.getPackageManager();
            String[] packages = pm.getPackagesForUid(uid);
            // A null result from getPackagesForUid is treated as an empty package list.
            for (String pkg : packages != null ? packages : new String[0]) {
                if (pkg.equals(packageName)) {
                    boolean access = checkPackageNfcAccessControl(uid, packageName);
                    mUidCache.put(uid, access);
                    return access;
                }
            }
            mUidCache.put(uid, false);
        }
        return false;
    }

    /**
     * Unlike check(int, String), this does not confirm that the package belongs to the UID; it
     * takes appInfo's uid and packageName as given. A decision is computed and cached only on a
     * cache miss. It returns false when the UID has explicit grants that exclude this package,
     * even if the cached value is true.
     */
    public boolean check(ApplicationInfo appInfo) {
        synchronized(this) {
            /* Check if the uid of the caller is already cached */
            Boolean cache = mUidCache.get(appInfo.uid);
            HashSet<String> pkgCache = mPackageCache.get(appInfo.uid);
            if (cache == null) {
                cache = checkPackageNfcAccessControl(appInfo.uid,
                        appInfo.packageName);
                mUidCache.put(appInfo.uid, cache);
            }
            if (pkgCache != null && !pkgCache.contains(appInfo.packageName)) {
                return false;
            }
            return cache;
        }
    }

    /**
     * Only per-UID decisions are dropped. Explicit grants in mPackageCache remain, so
     * check(ApplicationInfo) can still deny packages outside a UID's recorded set.
     */
    public void invalidateCache() {
        synchronized(this) {
            mUidCache.clear();
        }
    }

    /**
     * Walks the package's signatures in order and returns true at the first one in the access list
     * whose package array is empty or names packageToCheck; the named case also adds the package
     * to mPackageCache for uid. The check methods call this while holding the object's lock, which
     * covers that write. An unknown package or null signatures returns false.
     */
    boolean checkPackageNfcAccessControl(int uid, String packageToCheck) {
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageToCheck,
                    PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                if (DBG) {
                    Log.d(TAG, "info.signatures == null");
                }
                return false;
            }
            for (Signature sig :  info.signatures) {
                if(sig != null) {
                    String[] pkgs = mNfcAccessControl.get(sig);
                    if (pkgs != null) {
                        HashSet<String> uidPkgs = mPackageCache.get(uid);
                        /* If the application is signed with a cert in the access list
                         * and no packages were specified, assume the wildcard case, which
                         * is access for all packages.
                         */
                        if (pkgs.length == 0) {
                            if(DBG) Log.d(TAG,
                                    "Granted NFC access to " + packageToCheck +
                                    " (wildcard)");
                            return true;
                        }
                        /* loop through the packages specified in the access list
                         * and check for the current package name.
                         */
                        for (String pkg : pkgs) {
                            // For example, a signer listing ["a", "b"] grants "b" here, while "c"
                            // falls through to the next signature.
                            if (packageToCheck.equals(pkg)) {
                                /* check if the mPackageCache already has a HashSet
                                 * for this specific caller's UID. If a HashSet
                                 * for a UID is not found, create one.
                                 */
                                if (uidPkgs == null) {
                                    uidPkgs = new HashSet<String>();
                                }
                                uidPkgs.add(packageToCheck);
                                mPackageCache.put(uid, uidPkgs);
                                if(DBG) Log.d(TAG, "Granted access to " +
                                        packageToCheck + " (explicit)");
                                return true;
                            }
                        }
                        Log.d(TAG, "all == null");
                    }
                }
            }
            // Reached only when no signature granted access; each certificate is logged as hex
            // characters.
            if (mDebugPrintSignature) {
                Log.w(TAG, "denied NFC access for " + packageToCheck + " with signature:");
                for (Signature sig :  info.signatures) {
                    if(sig != null) {
                        Log.w(TAG, sig.toCharsString());
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    /**
     * Returns whether a debug tag was seen. Namespace processing is off, so attribute names are
     * compared with their literal android: prefix. A signer group is stored at its end tag.
     * Duplicate package names inside a group are kept once, and a signer with no package tags
     * becomes a wildcard entry. Malformed XML or a read error clears the map, denying all access.
     */
    boolean parseNfcAccessControl() {
        XmlPullParserFactory pullParserFactory;
        int eventType;
        final String STR_SIGNATURE = "android:signature";
        final String STR_NAME = "android:name";
        boolean isDebug = false;
        String name;
        Signature sig = null;
        ArrayList<String> pkgList = new ArrayList<String>();
        // Environment.getRootDirectory() is the system partition root, so the path resolves
        // beneath it, such as /system/etc/nfc_access.xml.
        File file = new File(Environment.getRootDirectory(), NFC_ACCESS_PATH);
        InputStreamReader inputStreamReader = null;

        try {
            inputStreamReader = new java.io.InputStreamReader(
                new java.io.FileInputStream(file), Charset.defaultCharset());

            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(inputStreamReader);
            pkgList.clear();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                name = parser.getName();
                if ((eventType == XmlPullParser.START_TAG) && "signer".equals(name)) {
                    // Each signer start resets the group state, so packages from an earlier
                    // dropped group never carry over.
                    pkgList.clear();
                    sig = null;
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (STR_SIGNATURE.equals(parser.getAttributeName(i))) {
                            sig = new Signature(parser.getAttributeValue(i));
                            break;
                        }
                    }
                    // A signer without a signature, or with a certificate already in the map,
                    // leaves sig null, so its whole group is dropped.
                    if(sig == null) {
                        Log.w(TAG, "signer tag is missing android:signature attribute, igorning");
                    } else if (mNfcAccessControl.containsKey(sig)) {
                        Log.w(TAG, "duplicate signature, ignoring");
                        sig = null;
                    }
                } else if ((eventType == XmlPullParser.END_TAG) && "signer".equals(name)) {
                    if (sig == null) {
                        Log.w(TAG, "mis-matched signer tag");
                    } else {
                        // toArray copies the list, so clearing pkgList afterwards leaves the
                        // stored array intact.
                        mNfcAccessControl.put(sig, pkgList.toArray(new String[0]));
                        pkgList.clear();
                    }
                } else if ((eventType == XmlPullParser.START_TAG) && "package".equals(name)) {
                    if (sig != null) {
                        String pkgName = null;
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (STR_NAME.equals(parser.getAttributeName(i))) {
                                pkgName = parser.getAttributeValue(i);
                                break;
                            }
                        }

                        if (pkgName == null) {
                            Log.w(TAG, "package missing android:name, ignoring signer group");
                            // Nulling sig drops the whole group: its end tag logs a mismatch
                            // instead of storing an entry, and later package tags inside it are
                            // treated as unnested.
                            sig = null;
                        } else if (pkgList.contains(pkgName)) {
                            Log.w(TAG, "duplicate package name in signer group, ignoring");
                        } else {
                            pkgList.add(pkgName);
                        }
                    } else {
                        Log.w(TAG, "ignoring unnested packge tag");
                    }
                } else if ((eventType == XmlPullParser.START_TAG) && "debug".equals(name)) {
                    // A debug tag anywhere in the file turns on signature logging for denials.
                    isDebug = true;
                }
            }
        } catch (XmlPullParserException e) {
            Log.w(TAG, "failed to load NFC access list", e);
            // A partial parse is discarded, so signers read before the error grant nothing.
            mNfcAccessControl.clear();
        } catch (FileNotFoundException e) {
            Log.w(TAG, "could not find " + NFC_ACCESS_PATH + ", no NFC access allowed");
        } catch (IOException e) {
            Log.e(TAG, "Failed to load NFC access list", e);
            mNfcAccessControl.clear();
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    /* ignore */
                }
            }
        }
        Log.i(TAG, "read " + mNfcAccessControl.size() + " signature(s) for NFC access");

        return isDebug;
    }

    /**
     * Prints the signature map without locking, since nothing after the constructor changes it,
     * then prints each cache under the object's lock.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("mNfcAccessControl=");
        for (Signature s : mNfcAccessControl.keySet()) {
            pw.printf("\t%s [", s.toCharsString());
            for (String pakname : mNfcAccessControl.get(s)){
                pw.printf("%s, ", pakname);
            }
            pw.println("]");
        }

        synchronized(this) {
            pw.println("mNfcUidCache=");
            for (Integer i : mUidCache.keySet()) {
                pw.printf("\t%d %s\n", i, mUidCache.get(i));
            }
        }

        synchronized(this) {
            pw.println("mNfcPkgUidCache=");
            HashSet<String> pkgCache;
            for (Integer i : mPackageCache.keySet()) {
                pkgCache = mPackageCache.get(i);
                pw.printf("uid : \t%d ", i);
                for (String s : pkgCache) {
                    pw.printf("\tpkg: %s\n", s);
                }
            }
        }
    }


}
