/*
 * Decides whether a calling app may use an NFC service by matching the app's signing certificates
 * against signer groups read from an XML access list. The constructor resolves the list's path
 * under the first of two etc directories where it exists. parseAccess then fills a map from each
 * signature to its allowed package names; an empty array accepts any package with that signature.
 * The check methods consult per-uid caches under the instance lock before falling back to the
 * package manager, and invalidateCache drops only the grant cache. A separate method decides a
 * card-cookie check from a feature-configured whitelist of top activities.
 */
package com.oplus.nfc.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Environment;

import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NfcAppAccessControl {
    public static final String XML_PATH_NFCSVC = "nfcsvc_access.xml";
    public static final String XML_PATH_FELICA = "felica_access.xml";
    public static final String XML_PATH_NFCEE = "nfcee_access.xml";

    static final String TAG = "NfcAppAccessControl";
    static final boolean DBG = true;
    /**
     * Searched in order and the first existing file wins, so a file under /etc/ takes precedence
     * over one under /system_ext/etc/.
     */
    private static final String[] PATH_LIST = {
            "/etc/",
            "/system_ext/etc/"
    };

    final Context mContext;
    /**
     * Resolved once in the constructor; parseAccess reads it relative to
     * Environment.getRootDirectory().
     */
    private String mAccessPath;
    /**
     * When set, checkPackageAccess logs every signature of a denied package.
     */
    final boolean mDebugPrintSignature;
    /**
     * Maps a signature to its allowed package names; a zero-length array means any package signed
     * with that key. Only parseAccess fills it.
     */
    final HashMap<Signature, String[]> mAccess;
    /**
     * Last grant decision per uid; invalidateCache clears it.
     */
    final HashMap<Integer, Boolean> mUidCache;
    /**
     * Per uid, the package names granted through an explicit package entry; used to tell whether a
     * cached uid decision applies to the package now asked about.
     */
    final HashMap<Integer, HashSet<String>> mPackageCache;

    public NfcAppAccessControl(Context context, String xmlpath) {
        mContext = context;
        mAccessPath = getXmlFullPath(xmlpath);
        mAccess = new HashMap<Signature, String[]>();
        mUidCache = new HashMap<Integer, Boolean>();
        mPackageCache = new HashMap<Integer, HashSet<String>>();
        mDebugPrintSignature = parseAccess();// true if the access file has a debug tag
    }

    /**
     * Returns the cached decision when the uid has one and either has no explicit-package set or
     * the set holds this name. Otherwise it re-evaluates from scratch. For example, uid 10123
     * cached as granted with set {a} and asked about b falls through and is recomputed for b.
     */
    public boolean check(int uid, String packageName){
        synchronized (this) {
            Boolean granted = mUidCache.get(uid);
            HashSet<String> packages = mPackageCache.get(uid);
            if (granted != null) {
                // Check if cache is up-to-date by looking at the package name
                if (packages == null || packages.contains(packageName)) {
                    return granted;
                }
                if(DBG) Log.d(TAG, "cache != null");
                // Different package, validate that package
            }

            PackageManager pm = mContext.getPackageManager();;
            String packageToCheck = null;
            String[] packages_uid = pm.getPackagesForUid(uid);
            // getPackagesForUid may return null; num is then 0, the loop is skipped, and only the
            // shared-uid rule below can grant.
            int num = packages_uid != null ? packages_uid.length : 0;

            granted = false;
            for(int i = 0;i<num;i++){
                // Only a name registered to this uid reaches the signature check; any other name
                // leaves granted false.
                if (packages_uid[i].equals(packageName)) {
                    packageToCheck = packages_uid[i];
                    if (this.checkPackageAccess(uid,packageToCheck)) {
                        granted = true;
                    }
                    else {
                        granted = false;
                    }
                    break;
                }
            }

            // A shared-uid name of the form android.uid.nfc:... is granted when the package
            // manager reports exactly that name for this uid, overriding the loop's result.
            if (packageName.startsWith("android.uid.nfc:")
                    && packageName.equals(pm.getNameForUid(uid))) {
                granted = true;
            }

            // Denials are cached too, unless the uid holds explicitly granted packages whose
            // cached result must stay.
            if (granted || mPackageCache.get(uid) == null) {
                mUidCache.put(uid, granted);
            }
            return granted;
        }
    }

    /**
     * Uses the Binder calling uid, so the result is meaningful only while handling an incoming
     * binder call. A null name from getNameForUid yields false and records nothing. Each outcome
     * is reported to the recorder with a hash of the name rather than the name itself.
     */
    public boolean checkPackageAccess(){
        String packageToCheck = null;
        boolean result = false;
        int uid = Binder.getCallingUid();
        PackageManager pm = mContext.getPackageManager();

        packageToCheck = pm.getNameForUid(uid);
        if(DBG) Log.d(TAG, " PackageName == " + packageToCheck);

        if(packageToCheck != null){
            if (this.check(uid, packageToCheck)) {
                if(DBG) Log.d(TAG, " PackageName == " + packageToCheck + ",Grand access when no permission rules available...");
                NfcRecorderFactory.getInstance().uploadAppAccessNfcEvent(NfcUtils.stringHash(packageToCheck), true);
                result = true;
            }else{
                if(DBG) Log.d(TAG, " PackageName == " + packageToCheck + ",Deny access when no permission rules available...");
                NfcRecorderFactory.getInstance().uploadAppAccessNfcEvent(NfcUtils.stringHash(packageToCheck), false);
            }
        }
        return result;
    }
    /**
     * Check if a request come from a trust application.
     * @param info
     * @return boolean: true, if request from trust application.
     *                  false, if request from not trust application.
     */

    public boolean check(ApplicationInfo info) {
        synchronized (this) {
            // Unlike check(int, String), this version does not confirm that the package belongs to
            // the uid, and it caches the computed grant before the package set is consulted. A uid
            // with no explicit-package set returns the grant; a uid whose set lacks the name gets
            // false.
            Boolean granted = mUidCache.get(info.uid);
            HashSet<String> packages = mPackageCache.get(info.uid);
            if (granted == null) {
                granted = checkPackageAccess(info.uid, info.packageName);
                mUidCache.put(info.uid, granted);
            }
            // Check if cache is up-to-date by looking at the package name
            if (packages == null || packages.contains(info.packageName)) {
                return granted;
            }
        }
        return false;
    }

    /**
     * Returns true outright in the China region. Elsewhere it returns true only when the
     * COOKIE_CHECK_IS_AVALIABLE feature is enabled and the top activity's package is in that
     * feature's white_list.
     */
    public boolean OplusIsTagUpToDate() {
        /* the cookie check is skipped in the china region */
        boolean ret = false;
        if (NfcUtils.isRegionCN()) {
            if(DBG) {
                Log.d(TAG, "cookie check is not support");
            }
            return true;
        }

        /* get NFC card cookie check feature */
        NfcFeature cookieCheckFeature = NfcFeatureManager.getInstance().getFeature("COOKIE_CHECK_IS_AVALIABLE");
        ComponentName cn = NfcUtils.getTopActivityComponentName();
        String topAppName = null;
        if (cn != null) {
            topAppName = cn.getPackageName();
        } else {
            // With no top activity, the placeholder name matches only a white_list entry with that
            // same literal text.
            topAppName = "unknown";
        }

        if(DBG) {
            Log.d(TAG, "application " + topAppName + " is top application");
        }

        if (cookieCheckFeature.isEnable()) {
            if(DBG) {
                Log.d(TAG, "cookie check white list is support");
            }

            List<String> appwhiteList = cookieCheckFeature.getList("white_list");
            for(int i=0; i< appwhiteList.size(); i++) {
                if(DBG) {
                    Log.d(TAG, "whitle list application>>>" + appwhiteList.get(i));
                }

                // This is an exact, case-sensitive comparison, and the first hit ends the scan.
                if(appwhiteList.get(i).equals(topAppName)) {
                    ret = true;
                    if(DBG) {
                        Log.d(TAG, "topApp:" + topAppName + " is in white list");
                    }
                    break;
                }
            }
        } else{
            if(DBG) {
                Log.d(TAG, "cookie check white list is not support");
            }
        }
        return ret;
    }
    /**
     * Clears the uid cache.
     */
    public void invalidateCache() {
        synchronized (this) {
            // mPackageCache is left intact, so explicit grants recorded earlier still steer the
            // cache-freshness test in check.
            mUidCache.clear();
        }
    }

    /**
     * Walks the package's signatures and stops at the first signature present in mAccess whose
     * list is empty (grant any) or names this package (grant, and record the name in the uid's
     * explicit set). A signature whose list lacks the name does not end the search, so later
     * signatures are still tried. An unknown package falls into the NameNotFoundException catch
     * and yields false.
     */
    boolean checkPackageAccess(int uid, String packageName) {
        final PackageManager pm = mContext.getPackageManager();
        try {
            final PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                if(DBG) {
                   Log.d(TAG, "info.signatures == null");
                }
                return false;
            }
            for (Signature sig : info.signatures) {
                if (sig == null) continue;
                String[] all = mAccess.get(sig);
                if (all == null) continue;
                HashSet<String> cachedPkgNames = mPackageCache.get(uid);
                if (all.length == 0) {
                    // wildcard, just return true and allow all applications
                    if(DBG) {
                        Log.d(TAG, "Granted access to " + packageName + " (wildcard)");
                    }
                    return true;
                }
                for (String p : all) {
                    if (packageName.equals(p)) {
                        // The set is created lazily and put back so that a newly made set is
                        // stored for the uid.
                        if (cachedPkgNames == null) {
                            cachedPkgNames = new HashSet<String>();
                        }
                        cachedPkgNames.add(packageName);
                        mPackageCache.put(uid, cachedPkgNames);
                        if(DBG) {
                            Log.d(TAG, "Granted access to " + packageName + " (explicit)");
                        }
                        return true;
                    }
                }
                if(DBG) {
                    Log.d(TAG, "all == null");
                }
            }
            // Reached only when no signature granted access. The signatures are logged in the same
            // hex character form that the signer element's attribute takes.
            if (mDebugPrintSignature) {
                Log.w(TAG, "denied access for " + packageName + " with signature:");
                for (Signature sig : info.signatures) {
                    if (sig == null) continue;
                    Log.w(TAG, sig.toCharsString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }

        return false;
    }

    /**
     * Streams the XML with a pull parser. Each signer element opens a group keyed by its
     * android:signature value, and nested package elements add android:name entries. The closing
     * signer tag stores the group, so a signer with no package children becomes a wildcard. A
     * debug element anywhere makes the method return true. Malformed XML or a read error clears
     * the whole map so that nothing is granted.
     */
    boolean parseAccess() {
        boolean printSignatures = false;
        final File accessFile = new File(Environment.getRootDirectory(), mAccessPath);
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(accessFile), StandardCharsets.UTF_8);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(reader);
            ArrayList<String> pkgNames = new ArrayList<String>();
            Signature curSig = null;
            // With namespaces off, attribute names keep their android: prefix, which the literal
            // comparisons below depend on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            while (true) {
                int ev = parser.next();
                String tag = parser.getName();
                if (ev == XmlPullParser.START_TAG && "signer".equals(tag)) {
                    // Resets per signer so that names from an earlier group cannot leak into this
                    // one.
                    pkgNames.clear();
                    curSig = null;
                    for (int i = 0; i < parser.getAttributeCount(); ++i) {
                        if ("android:signature".equals(parser.getAttributeName(i))) {
                            curSig = new Signature(parser.getAttributeValue(i));
                            break;
                        }
                    }
                    if (curSig == null) {
                        Log.w(TAG, "signer tag is missing android:signature attribute, igorning");
                        // curSig stays null, so the group's package tags are logged as unnested
                        // and its end tag as mis-matched.
                        continue;
                    }
                    if (mAccess.containsKey(curSig)) {
                        Log.w(TAG, "duplicate signature, ignoring");
                        // Nulling curSig drops the whole later group, and the first definition of
                        // the signature stays in force.
                        curSig = null;
                    }
                } else if (ev == XmlPullParser.END_TAG && "signer".equals(tag)) {
                    if (curSig == null) {
                        Log.w(TAG, "mis-matched signer tag");
                        continue;
                    }
                    // toArray copies the names, so the clear that follows does not alter the
                    // stored array.
                    mAccess.put(curSig, pkgNames.toArray(new String[0]));
                    pkgNames.clear();
                } else if (ev == XmlPullParser.START_TAG && "package".equals(tag)) {
                    if (curSig == null) {
                        Log.w(TAG, "ignoring unnested packge tag");
                        continue;
                    }
                    String pkgName = null;
                    for (int i = 0; i < parser.getAttributeCount(); ++i) {
                        if ("android:name".equals(parser.getAttributeName(i))) {
                            pkgName = parser.getAttributeValue(i);
                            break;
                        }
                    }
                    if (pkgName == null) {
                        Log.w(TAG, "package missing android:name, ignoring signer group");
                        // Dropping curSig discards the entire group: names collected so far are
                        // never stored, and the closing tag logs as mis-matched.
                        curSig = null;
                    } else if (pkgNames.contains(pkgName)) {
                        Log.w(TAG, "duplicate package name in signer group, ignoring");
                    } else {
                        pkgNames.add(pkgName);
                    }
                } else if (ev == XmlPullParser.START_TAG && "debug".equals(tag)) {
                    printSignatures = true;
                } else if (ev == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (XmlPullParserException e) {
            Log.w(TAG, "failed to load access list", e);
            mAccess.clear();
        } catch (FileNotFoundException e) {
            Log.w(TAG, "could not find " + mAccessPath + ", no access allowed");
        } catch (IOException e) {
            Log.e(TAG, "Failed to load access list", e);
            mAccess.clear();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        Log.i(TAG, "read " + mAccess.size() + " signature(s) for access");

        return printSignatures;
    }

    /**
     * Returns the first PATH_LIST prefix joined with the name that exists on disk. For example,
     * when both exist, /etc/nfcee_access.xml is returned rather than
     * /system_ext/etc/nfcee_access.xml.
     */
    private String getXmlFullPath(String path) {
        File file = null;

        for(int i = 0; i < PATH_LIST.length; ++i) {
            String xmlFullPath = PATH_LIST[i] + path;
            file = new File(xmlFullPath);
            if(file.exists()) {
                return xmlFullPath;
            }
        }

        Log.e(TAG, path + " not exists, return empty string");
        return "";
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String []args) {
        pw.println("mAccess=");
        // mAccess is printed outside the lock; it is filled only by parseAccess during
        // construction.
        for(Signature key: mAccess.keySet()) {
            pw.printf("\t%s [", key.toCharsString());
            String values[] = mAccess.get(key);
            // Wildcard signers print as empty brackets.
            int length = values.length;
            for(int i = 0; i < length; ++i) {
                pw.printf("%s, ", values[i]);
            }
            pw.println("]");
        }

        synchronized (this) {
            pw.println("mUidCache=");
            for (Integer key : mUidCache.keySet()) {
                pw.printf("\t%d %s\n", key, mUidCache.get(key));
            }
        }

        synchronized (this) {
            pw.println("mPkgUidCache=");
            for (Integer uid : mPackageCache.keySet()) {
                HashSet<String> pkgs = mPackageCache.get(uid);
                pw.printf("uid : \t%d ", uid);
                for (String pkg : pkgs) {
                    pw.printf("\tpkg: %s\n", pkg);
                }
            }
        }
    }
}
