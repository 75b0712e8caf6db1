/*
 * Collects static helpers for the NFC service. They classify the default payment service as SIM,
 * embedded-SE or host-based, query the foreground app, and gate features on region, chip family,
 * feature lists and system properties. They also drive the chip's forced SAK and DH parameters and
 * handle files, zip archives, hashes and hex text. Most helpers read live state on each call
 * through the injector's Context, Settings keys, system properties and the feature manager, so
 * results follow that state and no static field is mutable. Several build on each other:
 * isNfcEseApp falls back on getDefaultService and isNfcSimApp, most feature gates share
 * isRegionCN, and setSak and setDhSak pair chip calls with setting writes and switch-card event
 * records.
 */
package com.oplus.nfc.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.ApduServiceInfo;
import android.nfc.cardemulation.CardEmulation;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.nfc.NfcChipManager;
import com.android.nfc.NfcService;
import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.common.NfcChipDeviceImpl;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.records.switchcard.NfcSwitchCardRecorder;
import com.oplus.nfc.smartswitchcard.AidSwitchManager;
import com.oplus.nfc.smartswitchcard.RealTimeSwitchCardManager;
import com.quanenix.nfc.VendorNfcAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class NfcUtils {
    public static final int MAX_PID_NUM = 32768;
    public static final String PROP_OPLUSROM_CONFIDENTIAL = "ro.build.version.oplusrom.confidential";
    public static final String SET_SAK20 = "sak20";
    private static final int DAY_START_HOUR = 6;
    private static final String FEATURE_SELLMODE = "oplus.software.pms_sellmode";
    private static final int MIN_UID_LENGTH = 8;
    /**
     * Exact AID strings that isSendNdefAid looks for; List.of makes the list immutable.
     */
    private static final List<String> NDEF_LIST = List.of("D2760000850101", "D2760000850100");
    /**
     * Start and end indices into the 32-character MD5 hex string used by md5Encode16; the end
     * index is exclusive, so 16 characters are kept.
     */
    private static final int MD5_16_START = 8;
    private static final int MD5_16_END = 24;
    private static final String PROP_PROJECT_NAME = "ro.separate.soft";
    private static final String PROP_PROJECT_PRODUCT = "ro.build.product";
    /**
     * Read once when the class is initialised, so a later change to nfc.sim_plugin.delay is not
     * seen by this field; 2000 is used when the property is unset.
     */
    public static final int SIM_PLUGIN_DELAY_TIME = SystemProperties.getInt("nfc.sim_plugin.delay", 2000);
    /**
     * Returned by hideUid in place of any UID that is null or shorter than eight characters.
     */
    private static final String STR_DEFAULT_HIDE_UID = "**";
    /**
     * Literal text returned by stringHash for empty input, not a null reference.
     */
    private static final String STR_NULL_VALUE = "null";
    private static final String TAG = "NfcUtils";
    private boolean mIsCtaVersion = SystemProperties.getBoolean("persist.sys.cta", false);

    /**
     * Returns the process name of the first running app process with the given pid, or null when
     * no such process is listed or the list itself is null; isAppOnForeground(int) passes that
     * null straight on.
     */
    public static String getProcessNameByPid(int pid) {
        ActivityManager am = (ActivityManager) OplusNfcInjector.getInstance().getContext().getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> info = am.getRunningAppProcesses();
        if (info != null) {
            for (ActivityManager.RunningAppProcessInfo p : info) {
                if (p.pid == pid) {
                    return p.processName;
                }
            }
        }
        return null;
    }

    /**
     * Decides whether the user's default payment component targets SIM1 by reading the per-user
     * secure setting. With no setting at all, the multi-SE mode decides and either SIM1 or SIM2
     * counts. An empty setting means no default and gives false; otherwise the package part is
     * matched against the SIM1 list of the SECURE_ELEMENT_LIST feature. Unlike the String
     * overload, it does not fall back on the payment service's declared secure element.
     */
    public static boolean isNfcSimApp(int userId) {
        String componentString = Settings.Secure.getStringForUser(OplusNfcInjector.getInstance().getContext().getContentResolver(), "nfc_payment_default_component", userId);
        if (NfcService.DBG) {
            Log.d(TAG, "componentString == " + componentString + ",userId == " + userId);
        }
        if (componentString == null) {
            String activeMode = Settings.Global.getString(OplusNfcInjector.getInstance().getContext().getContentResolver(), "nfc_multise_active");
            if ("SIM1".equals(activeMode) || "SIM2".equals(activeMode)) {
                return true;
            }
            return false;
        } else if (componentString.isEmpty()) {
            return false;
        } else {
            NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature("SECURE_ELEMENT_LIST");
            if (nfcFeature != null && nfcFeature.isEnable()) {
                List<String> apps = nfcFeature.getList("SIM1");
                if (apps != null && apps.size() != 0) {
                    for (int i = 0; i < apps.size(); i++) {
                        // A plain package name is compared whole; for a flattened component such
                        // as com.a.b/.PayService only the text before the first slash, com.a.b, is
                        // compared.
                        if (!componentString.contains("/")) {
                            if (componentString.equals(apps.get(i))) {
                                return true;
                            }
                        } else if (componentString.substring(0, componentString.indexOf("/")).equals(apps.get(i))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Same SIM1 test for an explicit component string, with a last check that the matching payment
     * service declares SIM1 as its off-host secure element. A null string is answered by the
     * multi-SE mode setting alone, before the feature list is consulted, so later lines never
     * dereference null.
     */
    public static boolean isNfcSimApp(String componentString) {
        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature("SECURE_ELEMENT_LIST");
        if (componentString == null) {
            String activeMode = Settings.Global.getString(OplusNfcInjector.getInstance().getContext().getContentResolver(), "nfc_multise_active");
            return "SIM1".equals(activeMode) || "SIM2".equals(activeMode);
        }
        if (nfcFeature != null && nfcFeature.isEnable()) {
            List<String> apps = nfcFeature.getList("SIM1");
            if (apps != null && apps.size() != 0) {
                if (NfcService.DBG) {
                    Log.d(TAG, "rus SIM1 : " + apps.toString());
                }
                for (int i = 0; i < apps.size(); i++) {
                    if (!componentString.contains("/")) {
                        if (componentString.equals(apps.get(i))) {
                            return true;
                        }
                    } else if (componentString.substring(0, componentString.indexOf("/")).equals(apps.get(i))) {
                        return true;
                    }
                }
            }
        }
        // Reached when the feature is off, its SIM1 list is empty, or no entry matched.
        ApduServiceInfo apduServiceInfo = getDefaultService(componentString);
        if (apduServiceInfo != null && "SIM1".equals(apduServiceInfo.getOffHostSecureElement())) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether the user's default payment component targets the embedded SE. A missing or
     * empty setting gives false here, with no multi-SE fallback; otherwise the eSE1 list of
     * SECURE_ELEMENT_LIST is matched the same way as in isNfcSimApp.
     */
    public static boolean isNfcEseApp(int userId) {
        String componentString = Settings.Secure.getStringForUser(OplusNfcInjector.getInstance().getContext().getContentResolver(), "nfc_payment_default_component", userId);
        if (NfcService.DBG) {
            Log.d(TAG, "componentString == " + componentString + ",userId == " + userId);
        }
        if (componentString == null) {
            return false;
        }
        if (componentString.isEmpty()) {
            return false;
        }
        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature("SECURE_ELEMENT_LIST");
        if (nfcFeature != null && nfcFeature.isEnable()) {
            List<String> apps = nfcFeature.getList("eSE1");
            if (apps != null && apps.size() != 0) {
                if (NfcService.DBG) {
                    Log.d(TAG, "rus eSE1 : " + apps.toString());
                }
                for (int i = 0; i < apps.size(); i++) {
                    if (!componentString.contains("/")) {
                        if (componentString.equals(apps.get(i))) {
                            return true;
                        }
                    } else if (componentString.substring(0, componentString.indexOf("/")).equals(apps.get(i))) {
                        return true;
                    }
                }
            }
        }
        // Fallback on the payment service itself: it counts when it names eSE1 as its off-host
        // element, or when it is off-host at all and isNfcSimApp does not classify it as a SIM
        // app, so an off-host service with no SIM1 match is treated as embedded.
        ApduServiceInfo apduServiceInfo = getDefaultService(componentString);
        if (apduServiceInfo != null) {
            if ("eSE1".equals(apduServiceInfo.getOffHostSecureElement())) {
                return true;
            }
            if (!apduServiceInfo.isOnHost() && !isNfcSimApp(componentString)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first payment service of the current foreground user whose package name occurs
     * anywhere in componentString, in the order CardEmulation lists them, or null. The test is a
     * substring match, so both a flattened component and a bare package work; componentString must
     * not be null.
     */
    public static ApduServiceInfo getDefaultService(String componentString) {
        List<ApduServiceInfo> apduServiceInfoList = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(OplusNfcInjector.getInstance().getContext())).getServices("payment", ActivityManager.getCurrentUser());
        if (apduServiceInfoList == null) {
            return null;
        }
        for (ApduServiceInfo service : apduServiceInfoList) {
            if (componentString.contains(service.getComponent().getPackageName())) {
                return service;
            }
        }
        return null;
    }

    /**
     * True only when a matching payment service exists and is off-host; no match gives false.
     */
    public static boolean isOffHostService(String componentString) {
        ApduServiceInfo apduServiceInfo = getDefaultService(componentString);
        if (apduServiceInfo != null) {
            return !apduServiceInfo.isOnHost();
        }
        return false;
    }

    /**
     * True when any payment service package of the current user occurs as a substring of
     * componentString; an empty package list gives false.
     */
    public static boolean isInPaymentPackages(String componentString) {
        List<String> servicesPackages = getpaymentPackages();
        if (servicesPackages == null || servicesPackages.size() == 0) {
            return false;
        }
        for (String packageName : servicesPackages) {
            if (componentString.contains(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the package names of the current user's payment services, one per service, so a
     * package with several services appears several times; returns an empty list rather than null.
     */
    public static List<String> getpaymentPackages() {
        List<ApduServiceInfo> apduServiceInfoList = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(OplusNfcInjector.getInstance().getContext())).getServices("payment", ActivityManager.getCurrentUser());
        List<String> sList = new ArrayList<>();
        if (apduServiceInfoList == null) {
            return sList;
        }
        for (ApduServiceInfo service : apduServiceInfoList) {
            sList.add(service.getComponent().getPackageName());
        }
        return sList;
    }

    /**
     * Probes the package manager; only NameNotFoundException maps to false, and null or empty
     * names give false without any lookup.
     */
    public static boolean isPackageInstalled(String packagename) {
        if (packagename == null || "".equals(packagename)) {
            return false;
        }
        PackageManager packageManager = OplusNfcInjector.getInstance().getContext().getPackageManager();
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            if (NfcService.DBG) {
                Log.d(TAG, packagename + " is uninstalled");
            }
            return false;
        }
    }

    /**
     * Reads a declared field of the running NfcService by reflection, bypassing access checks.
     * Returns null when the service instance is absent, the field name is wrong or access fails,
     * so callers must cast and null-check the result; a field that holds null looks the same as a
     * failure.
     */
    public static Object getNfcServiceField(String fieldName) {
        NfcService nfcService = NfcService.getInstance();
        if (nfcService == null) {
            Log.e(TAG, "getNfcServiceField -- nfcService is null, maybe in child process");
            return null;
        }
        try {
            Field field = NfcService.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(nfcService);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "getNfcServiceField failed");
            return null;
        } catch (IllegalAccessException e2) {
            Log.e(TAG, "getNfcServiceField failed");
            return null;
        }
    }

    /**
     * Looks up the top activity through an activity-manager class loaded by name, creating a fresh
     * instance on each call; any failure, including the class being absent, prints the stack trace
     * and yields null.
     */
    public static ComponentName getTopActivityComponentName() {
        try {
            Class<?> oplusActivityManager = Class.forName("android.app.OplusActivityManager");
            Method getTopActivityComponentNameMethod = oplusActivityManager.getMethod("getTopActivityComponentName", new Class[0]);
            getTopActivityComponentNameMethod.setAccessible(true);
            return (ComponentName) getTopActivityComponentNameMethod.invoke(oplusActivityManager.newInstance(), new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the package of the top activity in the most recent task from getRunningTasks(1). An
     * empty string comes back when the service is missing, the task list is empty or the call
     * throws.
     */
    public static String getTopAppPackageName() {
        ActivityManager am = (ActivityManager) OplusNfcInjector.getInstance().getContext().getSystemService("activity");
        if (am == null) {
            return "";
        }
        try {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks == null || tasks.size() == 0 || tasks.get(0) == null) {
                return "";
            }
            return tasks.get(0).topActivity.getPackageName();
        } catch (Exception e) {
            Log.e(TAG, "getTopAppPackageName failure");
            return "";
        }
    }

    /**
     * Overwrites the file at path with the whole array; returns true only when write and flush
     * both succeed, and try-with-resources closes the stream either way.
     */
    public static boolean writeByteArrayToFile(byte[] bytes, String path) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "writeByteArrayToFile failed, path = " + path + ", " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Writes src, a file or a directory tree, into the zip at dst, naming entries from src's own
     * name. Errors are logged and swallowed, so a failure can leave dst partly written with
     * nothing reported to the caller.
     */
    public static void zip(File src, File dst, FilenameFilter filter) {
        try (FileOutputStream fos = new FileOutputStream(dst);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            compress(src, src.getName(), filter, zos);
        } catch (Exception e) {
            Log.e(TAG, "zipFolder failed, " + e.getLocalizedMessage());
        }
    }

    /**
     * Recurses through directories, extending the entry name with each child's name: zipping a
     * folder logs that holds a.txt gives the entry logs/a.txt. The filter applies at every level,
     * so it must accept subdirectory names for their contents to be included. Directories never
     * get an entry of their own, which leaves empty folders out of the archive.
     */
    private static void compress(File srcFile, String entryName, FilenameFilter filter, ZipOutputStream zos) throws IOException {
        if (srcFile.isDirectory()) {
            File[] fileList = srcFile.listFiles(filter);
            if (fileList != null && fileList.length > 0) {
                for (File file : fileList) {
                    compress(file, entryName + "/" + file.getName(), filter, zos);
                }
                return;
            }
            return;
        }
        // An error from putNextEntry propagates to zip and ends the whole archive, while read
        // errors below end only this entry.
        zos.putNextEntry(new ZipEntry(entryName));
        try (FileInputStream fileInputStream = new FileInputStream(srcFile)) {
            byte[] bytes = new byte[1024];
            while (true) {
                int read = fileInputStream.read(bytes);
                if (read == -1) {
                    break;
                }
                zos.write(bytes, 0, read);
            }
        } catch (Exception e) {
            Log.e(TAG, "zip file " + entryName + " failed, " + e.getLocalizedMessage());
        } finally {
            // Closes the entry even after a read failure so the stream can take the next entry;
            // such an entry keeps whatever bytes were written before the error.
            zos.closeEntry();
        }
    }

    /**
     * Extracts every entry of the archive under destPath, creating folders as needed and
     * overwriting existing files. Returns true once the archive has been walked, even if single
     * entries failed, and false only when the archive cannot be opened or iterated.
     */
    public static boolean unzip(String zipFilePath, String destPath) {
        Log.d(TAG, "unzip called");
        try (ZipFile zip = new ZipFile(zipFilePath)) {
            Enumeration entries = zip.entries();
            File dstFile = new File(destPath);
            if (!dstFile.exists()) {
                dstFile.mkdirs();
            }
            while (true) {
                if (!entries.hasMoreElements()) {
                    break;
                }
                ZipEntry ze = (ZipEntry) entries.nextElement();
                // Each entry name is resolved against the destination and checked before anything
                // is created, so a name such as ../x that would land outside destPath is skipped.
                if (!isInsideDir(dstFile, new File(destPath, ze.getName()))) {
                    Log.e(TAG, "skip zip entry outside destination, " + ze.getName());
                    continue;
                }
                if (ze.isDirectory()) {
                    File file = new File(destPath, ze.getName());
                    // mkdirs returns false when the folder already exists, for example after an
                    // earlier file entry created it as a parent, so this failure log does not
                    // always mean the folder is missing.
                    boolean create = file.mkdirs();
                    if (create) {
                        if (NfcService.DBG) {
                            Log.d(TAG, "create folder : " + file.getAbsolutePath() + " success");
                        }
                    } else {
                        Log.e(TAG, "create folder : " + file.getAbsolutePath() + " failed");
                    }
                } else {
                    String name = ze.getName();
                    // Archives may list files before their folders, so the parent is created here
                    // rather than relying on a directory entry.
                    File parent = new File(destPath, name).getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (FileOutputStream fos = new FileOutputStream(new File(destPath, name));
                         InputStream is = zip.getInputStream(ze)) {
                        byte[] bs = new byte[1024];
                        while (true) {
                            int read = is.read(bs);
                            if (read == -1) {
                                break;
                            }
                            fos.write(bs, 0, read);
                        }
                        fos.flush();
                        Log.d(TAG, "write zip entry success, " + name);
                    } catch (Exception e) {
                        Log.e(TAG, "write zip entry failed, " + name + ", " + e.getLocalizedMessage());
                    }
                }
            }
            return true;
        } catch (IOException e2) {
            Log.e(TAG, "unzip failed, zipFilePath = " + zipFilePath + ", " + e2.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The separator is
     * appended to the base before the prefix test, so with base /data/out the path /data/out/a
     * passes but /data/out2/a does not; the base itself also passes. Any resolution error counts
     * as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            Log.e(TAG, "resolve path failed, " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Compares the top activity's package with the given name; a missing activity manager, a
     * failed top-activity lookup or a mismatch all give false. A null name never matches, because
     * TextUtils.equals treats only two nulls as equal.
     */
    public static boolean isAppOnForeground(String packageNames) {
        ActivityManager am = (ActivityManager) OplusNfcInjector.getInstance().getContext().getSystemService(ActivityManager.class);
        if (am == null) {
            Log.e(TAG, "isAppOnForeground, activityManager is null");
            return false;
        }
        ComponentName cn = getTopActivityComponentName();
        if (cn == null) {
            Log.i(TAG, "isAppOnForeground return false, caller app : " + packageNames);
            return false;
        }
        String topPackageName = cn.getPackageName();
        if (NfcService.DBG) {
            Log.d(TAG, "isAppOnForeground caller = " + packageNames + ", top = " + topPackageName);
        }
        if (TextUtils.equals(topPackageName, packageNames)) {
            return true;
        }
        Log.i(TAG, "isAppOnForeground return false, caller app : " + packageNames);
        return false;
    }

    /**
     * Maps the pid to its process name first, so a match happens only when that name equals the
     * package name, as for an app's main process; a process such as pkg:remote, or an unknown pid,
     * gives false.
     */
    public static boolean isAppOnForeground(int pid) {
        return isAppOnForeground(getProcessNameByPid(pid));
    }

    /**
     * Prefers ro.separate.soft and falls back on ro.build.product when the first is unset or
     * empty; both missing gives an empty string.
     */
    public static String getProjectName() {
        String result = SystemProperties.get(PROP_PROJECT_NAME, "");
        if (result.equals("")) {
            return SystemProperties.get(PROP_PROJECT_PRODUCT, "");
        }
        return result;
    }

    /**
     * Deletes a file or directory tree depth first and returns whether the given path itself was
     * removed; results for its children are ignored.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            // Hidden entries are left in place
            File[] files = file.listFiles((dir, name) -> !name.startsWith("."));
            if (!(files == null || files.length == 0)) {
                for (File fileItem : files) {
                    deleteFile(fileItem);
                }
            }
        }
        // A directory is removed only once all its children are gone; one still holding a
        // dot-named entry stays in place and false is returned.
        if (file.delete()) {
            if (NfcService.DBG) {
                Log.d(TAG, "delete file : " + file.getAbsolutePath() + " success");
            }
            return true;
        }
        Log.e(TAG, "delete file : " + file.getAbsolutePath() + " failed");
        return false;
    }

    /**
     * Copies the direct children of source that pass the filter into target, creating target if it
     * is absent. It does not descend into subdirectories, and every problem is logged rather than
     * reported to the caller.
     */
    public static void copyFiles(File source, File target, FilenameFilter filter) {
        if (source == null || target == null) {
            Log.e(TAG, "copyFiles, invalid parameter");
            return;
        }
        if (NfcService.DBG) {
            Log.d(TAG, "copyFiles, source:" + source.getAbsolutePath() + ", target:" + target.getAbsolutePath());
        }
        if (!source.exists() || !source.isDirectory()) {
            Log.e(TAG, "copyFiles, source[" + source.getAbsolutePath() + "] file not exist or not a directory");
            return;
        }
        if (!target.exists()) {
            if (!target.mkdirs()) {
                Log.e(TAG, "copyFiles, mkdir " + target.getAbsolutePath() + " failed");
                return;
            }
        } else if (!target.isDirectory()) {
            Log.e(TAG, "copyFiles, target file exists but is not directory");
            return;
        }
        File[] fileList = source.listFiles(filter);
        if (fileList == null || fileList.length == 0) {
            Log.e(TAG, "copyFiles, no file need copy");
            return;
        }
        int success = 0;
        int failed = 0;
        for (File src : fileList) {
            File dst = new File(target, src.getName());
            try {
                // REPLACE_EXISTING overwrites files of the same name in target; a failure on one
                // file is counted and the loop carries on with the rest.
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                success++;
            } catch (IOException e) {
                Log.e(TAG, "copy file failed, " + src.getAbsolutePath() + " -> " + dst.getAbsolutePath());
                failed++;
            }
        }
        Log.i(TAG, "copyFiles, copy result : success=" + success + ", failed=" + failed);
    }

    /**
     * Reads only the first line as UTF-8, without its terminator; an empty stream gives null, as
     * does a read error. Closing the reader also closes the caller's stream.
     */
    public static String peekFile(InputStream is) {
        try (InputStreamReader streamReader = new InputStreamReader(is, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(streamReader)) {
            return reader.readLine();
        } catch (Exception e) {
            Log.e(TAG, "peekFile failed, " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Opens the file and delegates to the stream overload; a missing or unreadable file gives
     * null.
     */
    public static String peekFile(File file) {
        try (FileInputStream is = new FileInputStream(file)) {
            return peekFile(is);
        } catch (IOException e) {
            Log.e(TAG, "peekFile : " + file.getAbsolutePath() + " failed, " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Smart card switching is gated on the region check alone.
     */
    public static boolean isSupportSmartSwitchCard() {
        return isRegionCN();
    }

    /**
     * True only when the multi-SE mode setting is exactly Embedded SE; an unset setting gives
     * false.
     */
    public static boolean isEseActived() {
        String activeMode = Settings.Global.getString(OplusNfcInjector.getInstance().getContext().getContentResolver(), "nfc_multise_active");
        return "Embedded SE".equals(activeMode);
    }

    /**
     * Exact match on the same multi-SE mode setting that isEseActived reads.
     */
    public static boolean isHceMode() {
        String activeMode = Settings.Global.getString(OplusNfcInjector.getInstance().getContext().getContentResolver(), "nfc_multise_active");
        return "HCE".equals(activeMode);
    }

    /**
     * Read from the system property on each call; false when it is unset.
     */
    public static boolean isSupportPollingModeSwitch() {
        return SystemProperties.getBoolean("ro.oplus.nfc.polling_mode_switch", false);
    }

    /**
     * Compares the full class name of the top activity in the most recent task with className;
     * null or empty input gives false without querying tasks.
     */
    public static boolean isForeground(String className) {
        ComponentName componentNameClass;
        if (className == null || TextUtils.isEmpty(className)) {
            return false;
        }
        List<ActivityManager.RunningTaskInfo> info = ((ActivityManager) OplusNfcInjector.getInstance().getContext().getSystemService("activity")).getRunningTasks(1);
        if (info == null || info.size() <= 0) {
            return false;
        }
        componentNameClass = info.get(0).topActivity;
        if (NfcService.DBG) {
            Log.d(TAG, "componentNameClass == " + componentNameClass.getClassName());
        }
        if (className.equals(componentNameClass.getClassName())) {
            return true;
        }
        return false;
    }

    /**
     * True when any AID in the set exactly equals one of the NDEF_LIST entries; an empty set gives
     * false and a null set throws.
     */
    public static boolean isSendNdefAid(Set<String> hashSet) {
        for (String data : hashSet) {
            if (NDEF_LIST.contains(data)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only non-CN builds qualify, and there the property decides, defaulting to true when unset.
     */
    public static boolean colorOsIsSupportHceAccessCard() {
        if (isRegionCN()) {
            Log.d(TAG, "not oversea project, don't need hce accesscard");
            return false;
        }
        return SystemProperties.getBoolean("ro.oplus.nfc.hce_accesscard", true);
    }

    /**
     * Requires both a non-CN build and the named feature enabled; the feature is looked up even
     * when the region already rules it out.
     */
    public static boolean hceAccessCardFeatureIsEnable(String featureName) {
        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature(featureName);
        return !isRegionCN() && nfcFeature != null && nfcFeature.isEnable();
    }

    /**
     * Forces the card-emulation SAK on the chip and mirrors the outcome in the sak20 global
     * setting: SAK 32 (0x20) writes yes, SAK 8 (0x08) writes no. Each attempt, successful or not,
     * is recorded with the AID. The setting is written only when the chip call succeeds, so it
     * reflects the last SAK the chip accepted.
     */
    public static void setSak(boolean isSmartSwitchCardMode, int sak, String aid) {
        if (isSmartSwitchCardMode) {
            if (sak == 32) {
                if (NfcChipDeviceImpl.getInstance().setForceSAK(true, 32)) {
                    Settings.Global.putString(OplusNfcInjector.getInstance().getContext().getContentResolver(), SET_SAK20, "yes");
                    NfcSwitchCardRecorder.getInstance().uploadSetSakEvent(aid, sak, true);
                } else {
                    Log.e(TAG, "SET_SAK20 to yes failed.");
                    NfcSwitchCardRecorder.getInstance().uploadSetSakEvent(aid, sak, false);
                }
            } else if (sak == 8) {
                if (NfcChipDeviceImpl.getInstance().setForceSAK(false, 8)) {
                    Settings.Global.putString(OplusNfcInjector.getInstance().getContext().getContentResolver(), SET_SAK20, "no");
                    NfcSwitchCardRecorder.getInstance().uploadSetSakEvent(aid, sak, true);
                } else {
                    Log.e(TAG, "SET_SAK20 to no failed.");
                    NfcSwitchCardRecorder.getInstance().uploadSetSakEvent(aid, sak, false);
                }
            }
        } else if (NfcChipDeviceImpl.getInstance().setForceSAK(false, 8)) {
            Settings.Global.putString(OplusNfcInjector.getInstance().getContext().getContentResolver(), SET_SAK20, "no");
            NfcSwitchCardRecorder.getInstance().uploadSetSakEvent(aid, 8, true);
        } else {
            Log.e(TAG, "SET_SAK20 to default(no) failed.");
            NfcSwitchCardRecorder.getInstance().uploadSetSakEvent(aid, 8, false);
        }
    }

    /**
     * This and the next two gates share one shape: CN region, the named feature enabled, and a
     * qualifying chip family from NfcChipManager. The conditions short-circuit left to right, so
     * chip queries run only after the region and feature checks pass.
     */
    public static boolean isSupportSetSak20Feature() {
        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature("SET_ACCESSCARD_SAK20");
        return isRegionCN() && nfcFeature != null && nfcFeature.isEnable() && (NfcChipManager.isSN100ChipAbove() || NfcChipManager.isTmsChip());
    }

    public static boolean isSupportStrFeature() {
        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature("POLLING_DETECTED");
        return isRegionCN() && nfcFeature != null && nfcFeature.isEnable() && (NfcChipManager.isSN100ChipAbove() || NfcChipManager.isTmsChip());
    }

    /**
     * Differs from the two gates above only in its chip test, which accepts the SN2XX family in
     * place of SN100 and above.
     */
    public static boolean isSupportLxdebugSwitchCard() {
        boolean isCnBuild = isRegionCN();
        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature("LXDEBUG_SWITCH_CARD");
        return isCnBuild && nfcFeature != null && nfcFeature.isEnable() && (NfcChipManager.isSN2XXChip() || NfcChipManager.isTmsChip());
    }

    /**
     * Pure chip test, with no region or feature condition.
     */
    public static boolean isChipSupportRfEventState() {
        return NfcChipManager.isSN100PN560ChipAbove() || NfcChipManager.isTmsChip();
    }

    /**
     * Reads a system feature flag on each call rather than the device locale.
     */
    public static boolean isRegionCN() {
        return OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.connectivity.region_CN");
    }

    /**
     * Needs the LXDEBUG_POP_CARD feature and a qualifying chip but, unlike the switch-card gates,
     * no region check.
     */
    public static boolean isSupportLxdebugPopCard() {
        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature("LXDEBUG_POP_CARD");
        if (nfcFeature == null || !nfcFeature.isEnable()) {
            return false;
        }
        if (NfcChipManager.isSN2XXPN560ChipAbove() || NfcChipManager.isTmsChip()) {
            Log.i(TAG, "isSupportLxdebugPopCard: true");
            return true;
        }
        if (NfcService.DBG) {
            Log.d(TAG, "Nfc chip don't support lxdebug pop card");
        }
        return false;
    }

    /**
     * Checks the feature first, then the property, which defaults to true when unset, so an
     * enabled feature alone turns the support on.
     */
    public static boolean isSupportTapToShare() {
        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature("TAP_TO_SHARE");
        boolean isSupportTapToShare = nfcFeature != null && nfcFeature.isEnable();
        if (!isSupportTapToShare) {
            Log.i(TAG, "Feature isSupportTapToShare: false");
            return false;
        } else if (!SystemProperties.getBoolean("ro.oplus.nfc.tap_to_share", true)) {
            Log.i(TAG, "SystemProperties isSupportTapToShare: false");
            return false;
        } else {
            Log.i(TAG, "isSupportTapToShare: true");
            return true;
        }
    }

    /**
     * Three checks in order: feature, chip family, then a property that defaults to false, so the
     * property must be set explicitly. Each failing step logs which check stopped it.
     */
    public static boolean isSupportTapToShareWithIos() {
        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature("TAP_TO_SHARE_WITH_IOS");
        boolean isSupportTapToShareWithIosFeature = nfcFeature != null && nfcFeature.isEnable();
        if (!isSupportTapToShareWithIosFeature) {
            Log.i(TAG, "Feature isSupportTapToShareWithIos: false");
            return false;
        } else if (!NfcChipManager.isSN2XXPN560ChipAbove() && !NfcChipManager.isTmsChip()) {
            if (NfcService.DBG) {
                Log.d(TAG, "Nfc chip don't support tap to share with ios");
            }
            return false;
        } else if (!SystemProperties.getBoolean("ro.oplus.nfc.tap_to_share_with_ios", false)) {
            Log.i(TAG, "SystemProperties isSupportTapToShareWithIos: false");
            return false;
        } else {
            Log.i(TAG, "isSupportTapToShareWithIos: true");
            return true;
        }
    }

    /**
     * Same three-step check as the iOS variant, with its own feature name and property.
     */
    public static boolean isSupportTapToShareV2() {
        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature("TAP_TO_SHARE_V2");
        boolean isSupportTapToShareV2Feature = nfcFeature != null && nfcFeature.isEnable();
        if (!isSupportTapToShareV2Feature) {
            Log.i(TAG, "Feature isSupportTapToShareV2: false");
            return false;
        } else if (!NfcChipManager.isSN2XXPN560ChipAbove() && !NfcChipManager.isTmsChip()) {
            if (NfcService.DBG) {
                Log.d(TAG, "Nfc chip don't support tap to share V2");
            }
            return false;
        } else if (!SystemProperties.getBoolean("ro.oplus.nfc.tap_to_share_v2", false)) {
            Log.i(TAG, "SystemProperties isSupportTapToShareV2: false");
            return false;
        } else {
            Log.i(TAG, "isSupportTapToShareV2: true");
            return true;
        }
    }

    /**
     * Returns true when the feature is on and the chip is anything other than a TMS chip; a TMS
     * chip gives false.
     */
    public static boolean isSupportLxdebugRfFieldDetectForTap() {
        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature("LXDEBUG_RF_FIELD_DETECT_FOR_TAP");
        boolean isSupportLxdebugRfFieldDetectForTapFeature = nfcFeature != null && nfcFeature.isEnable();
        if (!isSupportLxdebugRfFieldDetectForTapFeature) {
            Log.i(TAG, "Feature isSupportLxdebugRfFieldDetectForTap: false");
            return false;
        } else if (!NfcChipManager.isTmsChip()) {
            Log.i(TAG, "isSupportLxdebugRfFieldDetectForTap: true");
            return true;
        } else {
            if (NfcService.DBG) {
                Log.d(TAG, "Nfc chip don't support LXDEBUG_RF_FIELD_DETECT_FOR_TAP");
            }
            return false;
        }
    }

    /**
     * True only for the exact value yes in the superCard global setting; unset gives false.
     */
    public static boolean isEnableSuperCard() {
        return "yes".equals(Settings.Global.getString(OplusNfcInjector.getInstance().getContext().getContentResolver(), "superCard"));
    }

    /**
     * Feature and property must both be on; the property defaults to false.
     */
    public static boolean isSupportSuperCard() {
        NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature("SUPER_CARD");
        boolean isSupportSuperCard = nfcFeature != null && nfcFeature.isEnable();
        if (!isSupportSuperCard) {
            Log.i(TAG, "Feature isHasSuperCardFeature: false");
            return false;
        } else if (!SystemProperties.getBoolean("ro.oplus.nfc.support.supercard", false)) {
            Log.i(TAG, "SystemProperties isSupportSuperCard: false");
            return false;
        } else {
            Log.i(TAG, "isSupportSuperCard: true");
            return true;
        }
    }

    /**
     * True only when the SAK 0x20 feature is supported, smart switching is on, the current AID
     * starts with the fixed prefix, the active card type is accesscard and AidSwitchManager does
     * not report that only access cards are present. A null AID or an unset card type gives false.
     */
    public static boolean shouldSetSak28() {
        String currentAid = AidSwitchManager.getInstance().getCurrentAid();
        String currentMode = Settings.Global.getString(OplusNfcInjector.getInstance().getContext().getContentResolver(), "cardType");
        boolean isSpecialAccessCard = (currentAid == null || !currentAid.startsWith("A0000003964D344D1061707056434D") || !"accesscard".equals(currentMode) || AidSwitchManager.getInstance().isOnlyHasAccesscard()) ? false : true;
        if (isSupportSetSak20Feature() && RealTimeSwitchCardManager.getInstance().isSmartSwitchCardEnabled() && isSpecialAccessCard) {
            return true;
        }
        return false;
    }

    /**
     * Pushes ATQA and UID, read as hex text from the set_atqa_value and set_uid_value global
     * settings, to the chip together with the tool string converted the same way. The attempt is
     * recorded with mode whether or not it succeeds. Only on success is the DH85 config enabled
     * and recorded, and the returned value reflects the first chip call alone.
     */
    public static boolean setDhSak(String tool, String mode) {
        NfcChipDeviceImpl nfcChipDevice = NfcChipDeviceImpl.getInstance();
        String atqaString = Settings.Global.getString(OplusNfcInjector.getInstance().getContext().getContentResolver(), "set_atqa_value");
        byte[] atqaValue = CplcUtils.toByteArray(atqaString);
        String uidString = Settings.Global.getString(OplusNfcInjector.getInstance().getContext().getContentResolver(), "set_uid_value");
        byte[] uidValue = CplcUtils.toByteArray(uidString);
        boolean result = nfcChipDevice.doSetDHAtqaSakUid(true, atqaValue, CplcUtils.toByteArray(tool), uidValue);
        NfcSwitchCardRecorder.getInstance().uploadSetDhParamEvent(atqaString, tool, uidString, mode);
        if (result) {
            nfcChipDevice.doSetDH85Config(true);
            NfcSwitchCardRecorder.getInstance().uploadSetDh85ConfigEvent("true", mode);
        }
        return result;
    }

    /**
     * Only CN builds qualify, and then only when CHIP_SET is 2 or 4; every other chip code gives
     * false.
     */
    public static boolean isNeedDisableEseSleep() {
        if (!isRegionCN()) {
            Log.d(TAG, "is oversea project, don't need DisableEseSleep");
            return false;
        }
        int isNqChip = NfcChipManager.CHIP_SET;
        if (isNqChip == 2 || isNqChip == 4) {
            return true;
        }
        return false;
    }

    /**
     * Maps the CHIP_SET code to a name through a chained conditional in which each tested code
     * returns its own string; codes with no branch, such as 3, give unknowed. The mapping is
     * logged at error level on every call.
     */
    public static String getNfcChipVersion() {
        int i = NfcChipManager.CHIP_SET;
        String chipVersion = i != 0 ? i != 1 ? i != 2 ? i != 4 ? i != 11 ? i != 12 ? i != 13 ? i != 18 ? i != 19 ? i != 20 ? i != 5 ? i != 6 ? i != 7 ? i != 14 ? i != 15 ? i != 10 ? "unknowed" : "PN557" : "GSN11" : "THN31" : "ST54J" : "ST54H" : "ST21H" : "SN220U" : "SN220P" : "SN220F" : "SN220T" : "PN560" : "SN110T" : "SN100U" : "SN100T" : "NQ310" : "NQ330";
        Log.e(TAG, "chipVersion = " + chipVersion + " NfcChipManager.CHIP_SET = " + NfcChipManager.CHIP_SET);
        return chipVersion;
    }

    // Masks everything except the last three characters
    public static String hideUid(String uid) {
        // Anything null or shorter than eight characters becomes the fixed mask **, so none of a
        // short UID is shown.
        if (uid == null || uid.length() < 8) {
            return STR_DEFAULT_HIDE_UID;
        }
        // length counts the masked characters: for uid 1234ABCD it is 5, giving *****BCD, so the
        // output is as long as the input.
        int length = uid.length() - 3;
        StringBuffer buffer = new StringBuffer("");
        for (int i = 0; i < length; i++) {
            buffer.append("*");
        }
        return uid.substring(0, 0) + buffer.toString() + uid.substring(length, uid.length());
    }

    // SHA-256 of the message salted with a digest of the Android release version
    public static String stringHash(String msg) {
        // Empty or null input returns the literal text null; if SHA-256 is unavailable, the
        // message comes back unhashed.
        if (TextUtils.isEmpty(msg)) {
            return STR_NULL_VALUE;
        }
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            Log.e(TAG, "Exception\uff1a" + e.getLocalizedMessage());
            return msg;
        }
        // The salt is the lowercase hex SHA-256 of the release version string, appended to msg
        // before the second digest, and reset clears the digest before reuse. getBytes uses the
        // platform default charset. The same msg therefore hashes differently on builds with
        // different release versions.
        StringBuffer strBuf = new StringBuffer(msg + byteToString(digest.digest(SystemProperties.get("ro.build.version.release").getBytes())));
        digest.reset();
        return byteToString(digest.digest(strBuf.toString().getBytes()));
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters, two per byte with leading
     * zeros kept. The & 255 mask turns a byte of -1 into ff rather than a sign-extended value. Any
     * failure, including a null text, is rethrown unchecked.
     */
    public static String md5Encode32(String text) {
        String result;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] bArr = messageDigest.digest(text.getBytes("UTF-8"));
            StringBuilder stringBuilder = new StringBuilder(bArr.length * 2);
            for (byte b : bArr) {
                stringBuilder.append(String.format("%02x", b & 255));
            }
            result = stringBuilder.toString();
        } catch (Exception exception) {
            throw new RuntimeException("MD5 encode failure", exception);
        }
        return result;
    }

    /**
     * Keeps hex characters 8 to 23 of the 32-character MD5, the middle sixteen, which correspond
     * to digest bytes 4 to 11.
     */
    public static String md5Encode16(String text) {
        String substring = md5Encode32(text).substring(MD5_16_START, MD5_16_END);
        return substring;
    }

    /**
     * Hex-encodes with two lowercase digits per byte; null or empty input gives an empty string.
     */
    public static String byteToString(byte[] inputString) {
        StringBuffer sb = new StringBuffer();
        if (inputString != null && inputString.length > 0) {
            for (int i = 0; i < inputString.length; i++) {
                sb.append(String.format("%02x", Integer.valueOf(inputString[i] & 255)));
            }
        }
        return sb.toString().toLowerCase(Locale.US);
    }

    /**
     * Calendar field 11 is HOUR_OF_DAY in the default time zone, so 06:00 to 23:59 counts as day
     * and 00:00 to 05:59 does not.
     */
    public static boolean isDayTime() {
        return Calendar.getInstance().get(11) >= 6;
    }

    public static boolean isSellMode() {
        return OplusFeatureConfigManager.getInstance().hasFeature(FEATURE_SELLMODE);
    }

    /**
     * Finds the pid of the running process whose name equals the top activity's package, which is
     * the app's main process. Returns 0 when there is no process list, no top activity or no
     * matching process.
     */
    public static int getTopAppPid() {
        ActivityManager activityManager = (ActivityManager) OplusNfcInjector.getInstance().getContext().getSystemService("activity");
        List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
        ComponentName cn = getTopActivityComponentName();
        if (list == null || cn == null) {
            return 0;
        }
        String topPackageName = cn.getPackageName();
        for (int i = 0; i < list.size(); i++) {
            if (topPackageName.equals(list.get(i).processName)) {
                return list.get(i).pid;
            }
        }
        return 0;
    }

    public static String getCurrentCard() {
        String cardType = Settings.Global.getString(OplusNfcInjector.getInstance().getContext().getContentResolver(), "cardType");
        return cardType;
    }

    /**
     * Returns the key parameter for the active card. A buscard gives the city setting. An
     * accesscard gives accesscard_<index> when the vendor adapter has ACCESSCARD_TUNNING and
     * parameter_index is set, so index 3 gives accesscard_3. Otherwise the raw card type comes
     * back, which may be null.
     */
    public static String getCurrentKeypara() {
        Context context = OplusNfcInjector.getInstance().getContext();
        String cityname = Settings.Global.getString(context.getContentResolver(), "city");
        String cardType = Settings.Global.getString(context.getContentResolver(), "cardType");
        String index = Settings.Global.getString(context.getContentResolver(), "parameter_index");
        if (cardType != null && cardType.equals("buscard")) {
            return cityname;
        }
        if (cardType != null && cardType.equals("accesscard")) {
            VendorNfcAdapter vendorAdapter = VendorNfcAdapter.getVendorNfcAdapter();
            if (vendorAdapter != null && vendorAdapter.hasFeature("ACCESSCARD_TUNNING") && index != null && !index.isEmpty()) {
                return cardType + "_" + index;
            }
        }
        return cardType;
    }

    /**
     * Parses hex text two digits per byte, accepting either case; null or empty input gives null,
     * as does any non-hex character.
     */
    public static byte[] hexStringToBytes(String hexString) {
        int firstDigit;
        int secondDigit;
        if (hexString == null || hexString.length() == 0) {
            return null;
        }
        int len = hexString.length();
        // An odd length is padded with a leading zero, so abc becomes 0abc and yields the bytes
        // 0x0a and 0xbc.
        if (len % 2 != 0) {
            hexString = "0" + hexString;
            len++;
        }
        byte[] byteArray = new byte[(len / 2)];
        for (int i = 0; i < len; i += 2) {
            firstDigit = Character.digit(hexString.charAt(i), 16);
            secondDigit = Character.digit(hexString.charAt(i + 1), 16);
            if (firstDigit == -1 || secondDigit == -1) {
                Log.e(TAG, "Invalid hex character found.");
                return null;
            }
            // The high digit shifted four bits plus the low digit; values above 127, such as ff,
            // become negative bytes when cast.
            byteArray[i / 2] = (byte) ((firstDigit << 4) + secondDigit);
        }
        return byteArray;
    }

    /**
     * Inverse of hexStringToBytes but in upper case: a byte of -1 formats as FF, because the
     * formatter treats a negative Byte as unsigned at byte width. A null array throws.
     */
    public static String convertBytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", Byte.valueOf(b)));
        }
        return sb.toString();
    }
}
