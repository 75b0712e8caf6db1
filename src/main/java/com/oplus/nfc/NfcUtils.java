/*
 * Gathers static helpers used by the NFC service, plus a small instance part. The payment
 * classifiers read the default payment component from secure settings and match its package
 * against the SIM1 or eSE1 lists of the SECURE_ELEMENT_LIST feature. When the list gives no
 * answer, the String overload of isNfcSimApp and isNfcEseApp fall back to the off-host element of
 * the matching CardEmulation payment service, and isNfcEseApp calls isNfcSimApp. Foreground checks
 * use running tasks or a reflective top-activity query, and the file helpers zip, unzip with a
 * containment check, copy, delete and read the first line of files. Feature gates read system
 * properties, the feature manager and the NfcService singleton, while an instance keeps the
 * context and package manager for CTA beam logging and for an observer that broadcasts
 * default-payment changes to a wallet app.
 */
package com.oplus.nfc;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.ApduServiceInfo;
import android.nfc.cardemulation.CardEmulation;
import android.os.Binder;
import android.os.OplusSystemProperties;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.nfc.NfcApplication;
import com.android.nfc.NfcService;
import com.android.nfc.vendor.NfcChipManager;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class NfcUtils {
    private static final String TAG = "NfcUtils";
    /**
     * Bounds used by md5Encode16 on the 32-character hex digest: characters 8 inclusive to 24
     * exclusive give the middle 16 hex digits, which are digest bytes 4 through 11.
     */
    private static final int MD5_16_START = 8;
    private static final int MD5_16_END = 24;
    static final boolean DBG = NfcService.DBG;
    /**
     * Read once when the class is initialized, with 2000 as the default when the property is
     * unset; as a static final value, later property changes are not seen by this process.
     */
    public static final int SIM_PLUGIN_DELAY_TIME = SystemProperties.getInt("nfc.sim_plugin.delay", 2000);
    public static final String PROP_OPLUSROM_CONFIDENTIAL = "ro.build.version.oplusrom.confidential";
    private static final String PROP_PROJECT_NAME = "ro.separate.soft";
    private static final String PROP_PROJECT_PRODUCT = "ro.build.product";
    /**
     * Upper bound checked in getAppInfoUseBeam before the calling pid is resolved to a process
     * name; pids outside 1..32768 are only logged.
     */
    public static final int MAX_PID_NUM = 32768;
    /**
     * Order matters: getAppList and mHCEObserver treat index 0 as the primary wallet and index 1
     * as the alternate.
     */
    public static final String[]
            WALLET_PACKAGES_LIST = {"com.finshell.wallet", "com.heytap.tas"};
    public static final String[]
            OVER_SEA_WALLET_PACKAGES_LIST = {"com.fintech.life"};
    private static final String OPLUS_WALLET_PACKAGE_NAME = "com.finshell.wallet";
    private static final String ACTION_OPLUS_DEFAULT_PAY_CHANGED = "com.nfc.action.default_pay.changed";
    public static final String WALLET_UNINSTALL_SUPPORT_COLOROS = "V13.1.0";
    private boolean mIsCtaVersion;
    private Context mContext;
    /**
     * Exact, case-sensitive AID strings matched by isSendNdefAid.
     */
    private static final List<String> NDEF_LIST = List.of(
            "D2760000850101",
            "D2760000850100"
    );

    private PackageManager mPackageManager;

    public static final String PROP_SYS_BOOT_COMPLETE = "sys.boot_completed";

    /**
     * The CTA flag is sampled once here, so getAppInfoUseBeam follows the property value at
     * construction time.
     */
    public NfcUtils(Context context) {
        mIsCtaVersion = SystemProperties.getBoolean("persist.sys.cta", false);
        mContext = context;
        mPackageManager = context.getPackageManager();
    }

    /**
     * Linear scan of the running app processes; returns null when the manager is null, the list is
     * null or no entry has the pid.
     */
    public static String getProcessNameByPid(ActivityManager activityManager, int pid) {
        if (activityManager != null) {
            List l = activityManager.getRunningAppProcesses();
            if (l != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : (List<ActivityManager.RunningAppProcessInfo>) l) {
                    if (appProcess.pid == pid) {
                        return appProcess.processName;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Reads the default payment component for the given user and reports whether its package is
     * listed under SIM1 in the SECURE_ELEMENT_LIST feature. An unset default (null) counts as SIM,
     * but an explicitly empty value does not. When the feature is absent or disabled the answer is
     * false, with no fallback to the service metadata that the String overload uses.
     */
    public static boolean isNfcSimApp(Context context, int userId) {
        String defaultPayPackage = Settings.Secure.getStringForUser(context.getContentResolver(),
                Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT, userId);
        if (DBG) Log.d(TAG, "componentString == " + defaultPayPackage + ",userId == " + userId);
        if (defaultPayPackage == null) {
            return true;
        } else if (defaultPayPackage.isEmpty()) {
            return false;
        }
        NfcFeature secureList = NfcFeatureManager.getInstance().getFeature("SECURE_ELEMENT_LIST");
        if (secureList != null && secureList.isEnable()) {
            List<String> sim = secureList.getList("SIM1");
            if (sim == null || sim.size() == 0) {
                return false;
            }
            for (int i = 0; i < sim.size(); i++) {
                // The setting may hold a flattened component such as
                // com.a.pay/com.a.pay.PayService or a bare package; only the part before the first
                // slash is compared, so a list entry com.a.pay matches either form.
                if (!defaultPayPackage.contains("/")) {
                    if (defaultPayPackage.equals(sim.get(i))) {
                        return true;
                    }
                } else {
                    String packageName = defaultPayPackage.substring(0, defaultPayPackage.indexOf("/"));
                    if (packageName.equals(sim.get(i))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs the same SIM1 list check for an already known component string, but a miss on the list
     * falls back to the payment service's declared off-host secure element; a null string still
     * counts as SIM.
     */
    public static boolean isNfcSimApp(Context context, String defaultPayPackage) {
        NfcFeature secureList = NfcFeatureManager.getInstance().getFeature("SECURE_ELEMENT_LIST");
        if (defaultPayPackage == null) {
            return true;
        }
        if (secureList != null && secureList.isEnable()) {
            List<String> sim = secureList.getList("SIM1");
            if (sim != null && sim.size() != 0) {
                if (DBG) Log.d(TAG, "rus SIM1 : " + sim.toString());
                for (int i = 0; i < sim.size(); i++) {
                    String packageName = defaultPayPackage.contains("/")
                            ? defaultPayPackage.substring(0, defaultPayPackage.indexOf("/")) : defaultPayPackage;
                    if (packageName.equals(sim.get(i))) {
                        return true;
                    }
                }
            }
        }
        // Reached when the list is absent, disabled or empty, or has no match; only a service
        // whose off-host element is exactly SIM1 qualifies.
        ApduServiceInfo currentService = getDefaultService(context, defaultPayPackage);
        return currentService != null && "SIM1".equals(currentService.getOffHostSecureElement());
    }

    /**
     * eSE counterpart of isNfcSimApp: a null or empty default is never eSE. A package listed under
     * eSE1 wins first; otherwise the matching payment service decides.
     */
    public static boolean isNfcEseApp(Context context, int userId) {
        String defaultPayPackage = Settings.Secure.getStringForUser(context.getContentResolver(),
                Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT, userId);
        if (DBG)
            Log.d(TAG, "componentString == " + defaultPayPackage + ",userId == " + userId);
        if (defaultPayPackage == null) {
            return false;
        } else if (defaultPayPackage.isEmpty()) {
            return false;
        }
        NfcFeature secureList = NfcFeatureManager.getInstance().getFeature("SECURE_ELEMENT_LIST");
        if (secureList != null && secureList.isEnable()) {
            List<String> sim = secureList.getList("eSE1");
            if (sim != null && sim.size() != 0) {
                if (DBG) Log.d(TAG, "rus eSE1 : " + sim.toString());
                for (int i = 0; i < sim.size(); i++) {
                    if (!defaultPayPackage.contains("/")) {
                        if (defaultPayPackage.equals(sim.get(i))) {
                            return true;
                        }
                    } else {
                        String packageName = defaultPayPackage.substring(0, defaultPayPackage.indexOf("/"));
                        if (packageName.equals(sim.get(i))) {
                            return true;
                        }
                    }
                }
            }
        }
        ApduServiceInfo currentServiceInfo = getDefaultService(context, defaultPayPackage);
        if (currentServiceInfo != null) {
            if ("eSE1".equals(currentServiceInfo.getOffHostSecureElement()))
                return true;
            // Off-host services whose element is not eSE1 count as eSE unless the String overload
            // of isNfcSimApp classifies them as SIM. For example, an off-host service that names
            // no element and has no SIM1 list entry returns true here.
            if (!currentServiceInfo.isOnHost() && !NfcUtils.isNfcSimApp(context, defaultPayPackage))
                return true;
        }
        return false;
    }

    /**
     * Returns the first payment service, for the current foreground user rather than any caller's
     * user, whose package name occurs as a substring of defaultPayPackage. A bare package and a
     * pkg/class string therefore both match. The result is null when the service list is null or
     * nothing matches, and defaultPayPackage must be non-null.
     */
    public static ApduServiceInfo getDefaultService(Context context, String defaultPayPackage) {
        ApduServiceInfo apduServiceInfo = null;
        CardEmulation instance = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(context));
        List<ApduServiceInfo> services = instance.getServices(
                CardEmulation.CATEGORY_PAYMENT, ActivityManager.getCurrentUser());
        if (services == null) {
            return null;
        }
        for (ApduServiceInfo subInfo : services) {
            if (defaultPayPackage.contains(subInfo.getComponent().getPackageName())) {
                apduServiceInfo = subInfo;
                return apduServiceInfo;
            }
        }
        return apduServiceInfo;
    }

    /**
     * True only when a matching payment service exists and is not on-host; an unknown package
     * gives false.
     */
    public static boolean isOffHostService(Context context, String packageName) {
        ApduServiceInfo defaultService = getDefaultService(context, packageName);
        if (defaultService != null) {
            return !defaultService.isOnHost();
        }
        return false;
    }

    /**
     * The substring test runs the opposite way to getDefaultService: the argument must contain a
     * payment package name, so a component string such as pkg/class matches its package.
     */
    public static boolean isInPaymentPackages(Context context, String packageName) {
        List<String> packages = getpaymentPackages(context);
        if (packages != null && packages.size() != 0) {
            for (String subPackageName : packages) {
                if (packageName.contains(subPackageName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Adds one entry per payment service, so a package with several services appears more than
     * once; the result is never null and is empty when the service list is null.
     */
    public static List<String> getpaymentPackages(Context context) {
        CardEmulation instance = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(context));
        List<ApduServiceInfo> services = instance.getServices(
                CardEmulation.CATEGORY_PAYMENT, ActivityManager.getCurrentUser());
        List<String> packages = new ArrayList<String>();
        if (services != null) {
            for (ApduServiceInfo subInfo : services) {
                ComponentName component = subInfo.getComponent();
                String packageName = component.getPackageName();
                packages.add(packageName);
            }
        }
        return packages;
    }

    /**
     * Null or empty names are rejected before the lookup; any other name counts as installed
     * exactly when getPackageInfo does not throw NameNotFoundException.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            if (DBG) Log.d(TAG, packageName + " is uninstalled");
            return false;
        }
    }

    /**
     * Reads a declared field of the running NfcService singleton by name, bypassing access checks.
     * A null result is ambiguous: it comes back when the singleton is absent, when the field does
     * not exist or is inaccessible, and also when the field itself holds null.
     */
    public static Object getNfcServiceField(String fieldName) {
        try {
            NfcService service = NfcService.getInstance();
            if (service == null) {
                Log.e(TAG, "getNfcServiceField -- nfcService is null, maybe in child process");
                return null;
            }
            Class<?> clazz = NfcService.class;
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object result = field.get(service);
            return result;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(TAG, "getNfcServiceField failed");
            return null;
        }
    }


    /**
     * Invokes the platform method reflectively on a fresh instance of the class. Any failure,
     * including the class being absent, is printed and yields null, and isAppOnForeground and
     * getAppInfoUseBeam rely on that null result.
     */
    public static ComponentName getTopActivityComponentName() {
        ComponentName componentName = null;
        try {
            Class clazz = Class.forName("android.app.OplusActivityManager");
            Method method = clazz.getMethod("getTopActivityComponentName");
            method.setAccessible(true);
            componentName = (ComponentName) method.invoke(clazz.newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return componentName;
    }

    /**
     * Only on CTA builds, logs a timestamped line naming the foreground app and the calling
     * process of a beam call. Binder.getCallingPid identifies a remote caller only while an
     * incoming binder call is being handled.
     */
    public void getAppInfoUseBeam() {
        if (!mIsCtaVersion) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        int callingPid = Binder.getCallingPid();
        ComponentName componentName = NfcUtils.getTopActivityComponentName();
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        CharSequence foreground = "";
        String packageName = "";
        if (componentName != null) {
            packageName = componentName.getPackageName();
            foreground = packageName;
        }
        // A successful lookup replaces the package name with the app label. When no top component
        // was found, the empty name fails the lookup and foreground stays empty.
        try {
            ApplicationInfo appInfo = mPackageManager.getApplicationInfo(packageName, 0);
            foreground = mPackageManager.getApplicationLabel(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String processName = "";
        // processName can still be null when the pid is not among the running app processes, and
        // it then appears as null in the log text.
        if (callingPid > 0 && callingPid <= MAX_PID_NUM) {
            processName = getProcessNameByPid(am, callingPid);
            Log.d("cnalifs", sdf.format(curDate) + " <" + foreground + ">[nfc]" + "[" + processName + "]:[invokeBeam]");
        } else {
            Log.e(TAG, "getAppInfoUseBeam: pid out of range, pid:" + callingPid);
        }
    }

    /**
     * Every failure path yields an empty string, never null; a task whose topActivity is null
     * throws inside the try and also ends as empty.
     */
    public static String getTopAppPackageName(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager == null) {
            return "";
        }
        try {
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = mActivityManager.getRunningTasks(1);
            if (runningTaskInfos == null || runningTaskInfos.size() == 0 || runningTaskInfos.get(0) == null) {
                return "";
            }
            return runningTaskInfos.get(0).topActivity.getPackageName();
        } catch (Exception e) {
            Log.e(TAG, "getTopAppPackageName failure");
        }
        return "";
    }

    /**
     * Creates or truncates the file at path. Returns true only after the write and flush succeed;
     * any exception is logged and gives false.
     */
    public static boolean writeByteArrayToFile(byte[] bytes, String path) {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(bytes);
            fos.flush();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "writeByteArrayToFile failed, path = " + path + ", " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Entry names start with the source's own name: zipping a folder logs that holds a.txt and
     * sub/b.txt yields logs/a.txt and logs/sub/b.txt. Failures, including one while opening dst,
     * are only logged, so callers cannot tell a partial archive from a complete one.
     */
    public static void zip(File src, File dst, FilenameFilter filter) {
        try (FileOutputStream fos = new FileOutputStream(dst); ZipOutputStream zos = new ZipOutputStream(fos)) {
            compress(src, src.getName(), filter, zos);
        } catch (Exception e) {
            Log.e(TAG, "zipFolder failed, " + e.getLocalizedMessage());
        }
    }

    /**
     * Recursive walk in which directories get no entry of their own, so empty folders are left
     * out. The filter is applied in every folder, so a filter that rejects directory names drops
     * whole subtrees.
     */
    private static void compress(File file, String fileName, FilenameFilter filter, ZipOutputStream zos) throws IOException {
        if (file.isDirectory()) {
            File[] files = file.listFiles(filter);
            if (files != null && files.length > 0) {
                for (File subFile : files) {
                    compress(subFile, fileName + "/" + subFile.getName(), filter, zos);
                }
            }
        } else {
            // A putNextEntry failure propagates and ends the whole zip. Read failures are caught
            // per file, and finally closes the entry so the next one can start, keeping whatever
            // bytes were already written.
            zos.putNextEntry(new ZipEntry(fileName));
            try (FileInputStream fis = new FileInputStream(file)) {
                int len;
                byte[] b = new byte[1024];
                while ((len = fis.read(b)) != -1) {
                    zos.write(b, 0, len);
                }
            } catch (Exception e) {
                Log.e(TAG, "zip file " + fileName + " failed, " + e.getLocalizedMessage());
            } finally {
                zos.closeEntry();
            }
        }
    }

    /**
     * Extracts every entry under dstDir, skipping entries whose canonical path escapes it. Returns
     * false only for an IOException outside the per-entry write block, such as opening the archive
     * or resolving a canonical path in isInsideDir, and that also stops extraction. Per-entry
     * write failures still return true.
     */
    public static boolean unzip(String zipFilePath, String dstDir) {
        Log.d(TAG, "unzip called");
        try (ZipFile zipFile = new ZipFile(zipFilePath)) {
            Enumeration<?> enumEntries = zipFile.entries();
            File dstDirFile = new File(dstDir);
            if (!dstDirFile.exists()) {
                dstDirFile.mkdirs();
            }
            // Equivalent to dstDir as a File; it serves as the base for the containment checks
            // below.
            File entryBaseDir = new File(dstDir, "");
            while (enumEntries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enumEntries.nextElement();
                if (zipEntry.isDirectory())  {
                    File dstDirTemp = new File(dstDir, zipEntry.getName());
                    // An entry such as ../outside/ resolves above dstDir and is skipped.
                    if (!isInsideDir(entryBaseDir, dstDirTemp)) {
                        Log.e(TAG, "skip zip entry outside target folder, " + zipEntry.getName());
                        continue;
                    }
                    // mkdirs reports false when the folder already exists as well as on error, so
                    // the failure log does not always mean the folder is missing.
                    boolean mkdirResult = dstDirTemp.mkdirs();
                    if (mkdirResult) {
                        if (DBG) {
                            Log.d(TAG, "create folder : " + dstDirTemp.getAbsolutePath() + " success");
                        }
                    } else {
                        Log.e(TAG, "create folder : " + dstDirTemp.getAbsolutePath() + " failed");
                    }
                    continue;
                }
                String zipName = zipEntry.getName();
                File dstDirFileTemp = new File(dstDir, zipName);
                if (!isInsideDir(entryBaseDir, dstDirFileTemp)) {
                    Log.e(TAG, "skip zip entry outside target folder, " + zipName);
                    continue;
                }
                // Missing parent folders of a file entry are created first; a write failure is
                // logged per entry and the loop goes on.
                File parent = dstDirFileTemp.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try (FileOutputStream out = new FileOutputStream(dstDirFileTemp);
                     InputStream in = zipFile.getInputStream(zipEntry)) {
                    int count;
                    byte[] buffer = new byte[1024];
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.flush();
                    Log.d(TAG, "write zip entry success, " + zipName);
                } catch (Exception e) {
                    Log.e(TAG, "write zip entry failed, " + zipName + ", " + e.getLocalizedMessage());
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "unzip failed, zipFilePath = " + zipFilePath + ", " + e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the prefix test. The separator
     * is appended so that a sibling sharing the prefix fails: with base /data/out, the path
     * /data/output/x does not start with /data/out/ and is rejected, while /data/out/x passes. The
     * base directory itself also fails, because its canonical path lacks the trailing separator.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, always 32 characters because each byte is
     * padded to two digits, so 0x0a becomes 0a. Checked exceptions are wrapped in
     * RuntimeException, and a null text also ends in that RuntimeException.
     */
    public static String md5Encode32(String text) {
        String result;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] bArr = messageDigest.digest(text.getBytes("UTF-8"));
            StringBuilder stringBuilder = new StringBuilder(bArr.length * 2);
            for (byte b : bArr) {
                // The mask turns the signed byte into an int in 0..255, so -1 becomes 255 and
                // prints as ff.
                stringBuilder.append(String.format("%02x", b & 255));
            }
            result = stringBuilder.toString();
        } catch (Exception exception) {
            throw new RuntimeException("MD5 encode failure", exception);
        }
        return result;
    }

    /**
     * Takes the middle 16 hex digits of the 32-digit form and throws the same exceptions as
     * md5Encode32.
     */
    public static String md5Encode16(String text) {
        String substring = md5Encode32(text).substring(MD5_16_START, MD5_16_END);
        return substring;
    }

    /**
     * Checks whether the given package owns the top activity.
     */
    public static boolean isAppOnForeground(Context context, String topAppPackageName) {
        // The manager is only checked for availability; the top package actually comes from
        // getTopActivityComponentName, so a reflection failure reports false.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(
                ActivityManager.class);
        if (activityManager == null) {
            Log.e(TAG, "isAppOnForeground, activityManager is null");
            return false;
        }
        ComponentName top = getTopActivityComponentName();
        if (top == null) {
            Log.i(TAG, "isAppOnForeground return false, caller app : " + topAppPackageName);
            return false;
        }
        String foreground = top.getPackageName();
        if (DBG) Log.d(TAG, "isAppOnForeground caller = " + topAppPackageName + ", top = " + foreground);
        if (TextUtils.equals(foreground, topAppPackageName)) {
            return true;
        }
        Log.i(TAG, "isAppOnForeground return false, caller app : " + topAppPackageName);
        return false;
    }

    /**
     * Prefers ro.separate.soft and falls back to ro.build.product only when the first is empty or
     * unset; the result can be an empty string.
     */
    public static String getProjectName() {
        String name = SystemProperties.get(PROP_PROJECT_NAME, "");
        if (name.equals("")) {
            name = SystemProperties.get(PROP_PROJECT_PRODUCT, "");
        }
        return name;
    }

    /**
     * Deletes depth-first. Children whose names start with a dot are never listed, so a folder
     * holding one stays non-empty and its own delete fails. The result reflects only this file or
     * folder, not its children.
     */
    public static boolean deleteFile(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] children = file.listFiles((FilenameFilter) (dir, name) -> {
                    return !name.startsWith(".");
                });
                if (children != null && children.length != 0) {
                    for (File child : children) {
                        deleteFile(child);
                    }
                }
            }
            if (file.delete()) {
                if (DBG) Log.d(TAG, "delete file : " + file.getAbsolutePath() + " success");
                return true;
            }
            Log.e(TAG, "delete file : " + file.getAbsolutePath() + " failed");
        }
        return false;
    }

    /**
     * Makes a flat copy of the filtered direct children of srcDir into dstDir, overwriting
     * same-named files. It does not recurse: for a subdirectory, Files.copy creates only an empty
     * directory. Each failure is counted and logged, and the method returns nothing, so callers
     * see the outcome only in the log.
     */
    public static void copyFiles(File srcDir, File dstDir, FilenameFilter filter) {
        if (srcDir != null && dstDir != null) {
            if (DBG) {
                Log.d(TAG, "copyFiles, source:" + srcDir.getAbsolutePath() + ", target:" + dstDir.getAbsolutePath());
            }
            if (!srcDir.exists() || !srcDir.isDirectory()) {
                Log.e(TAG, "copyFiles, source[" + srcDir.getAbsolutePath() + "] file not exist or not a directory");
                return;
            }
            boolean mkdirResult;
            if (!dstDir.exists()) {
                mkdirResult = dstDir.mkdirs();
                if (!mkdirResult) {
                    Log.e(TAG, "copyFiles, mkdir " + dstDir.getAbsolutePath() + " failed");
                    return;
                }
            } else if (!dstDir.isDirectory()) {
                Log.e(TAG, "copyFiles, target file exists but is not directory");
                return;
            }
            File[] files = srcDir.listFiles(filter);
            if (files != null && files.length != 0) {
                int success = 0;
                int failed = 0;
                for (File file : files) {
                    File dstFile = new File(dstDir, file.getName());
                    try {
                        Files.copy(file.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        ++success;
                    } catch (IOException e) {
                        Log.e(TAG, "copy file failed, " + file.getAbsolutePath() + " -> " + dstFile.getAbsolutePath());
                        ++failed;
                    }
                }
                Log.i(TAG, "copyFiles, copy result : success=" + success + ", failed=" + failed);
            } else {
                Log.e(TAG, "copyFiles, no file need copy");
            }
        } else {
            Log.e(TAG, "copyFiles, invalid parameter");
        }
    }

    /**
     * Returns the first line decoded as UTF-8, or null for an empty stream or on error. Closing
     * the reader also closes is, so the caller's stream cannot be reused.
     */
    public static String peekFile(InputStream is) {
        try (InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(isr)) {
            return br.readLine();
        } catch (Exception e) {
            Log.e(TAG, "peekFile failed, " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * A missing or unreadable file gives null, and the inner overload also returns null for an
     * empty file.
     */
    public static String peekFile(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            return peekFile(fis);
        } catch (IOException e) {
            Log.e(TAG, "peekFile : " + file.getAbsolutePath() + " failed, " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Gated on boot completion: until sys.boot_completed is exactly 1, this reports false even on
     * devices whose feature property is true.
     */
    public static boolean isSupportSmartSwitchCard() {
        if (!"1".equals(SystemProperties.get(PROP_SYS_BOOT_COMPLETE, "0"))) {
            Log.e(TAG, "sys.boot_completed not set, isSupportSmartSwitchCard = false");
            return false;
        }
        return SystemProperties.getBoolean("ro.oplus.nfc.smart_switch_card", false);
    }

    /**
     * Reads the global setting through the application context; true only for the exact value
     * Embedded SE, false when it is unset or holds any other value.
     */
    public static boolean isEseActived() {
        Context context = NfcApplication.sNfcApplication;
        if ("Embedded SE".equals(Settings.Global.getString(context.getContentResolver(),
                "nfc_multise_active"))) {
            return true;
        }
        return false;
    }

    public static boolean isSupportPollingModeSwitch() {
        return SystemProperties.getBoolean("ro.oplus.nfc.polling_mode_switch", false);
    }

    public static boolean isSupportCCCBmwHMI() {
        return SystemProperties.getBoolean("ro.oplus.nfc.ccc_bmw_hmi_support", false);
    }

    /**
     * Compares only the class name of the top activity of the most recent task, not its package; a
     * null or empty class name gives false.
     */
    public static boolean isForeground(Context context, String componentNameClass) {
        if (context == null || componentNameClass == null
                || TextUtils.isEmpty(componentNameClass)) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks != null && tasks.size() > 0) {
            ActivityManager.RunningTaskInfo task = tasks.get(0);
            ComponentName cn = task.topActivity;
            if (DBG) Log.d(TAG, "componentNameClass == " + cn.getClassName());
            if (componentNameClass.equals(cn.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any AID in the set exactly equals an NDEF_LIST entry; an empty set gives false.
     */
    public static boolean isSendNdefAid(Set<String> categoryAids) {
        for (String categoryAid : categoryAids) {
            if (NDEF_LIST.contains(categoryAid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When both wallet packages are present, removes the WALLET_PACKAGES_LIST[1] entry in place
     * and returns the same list. Otherwise the list comes back untouched, as do lists of zero or
     * one entry.
     */
    public static ArrayList<ResolveInfo> getAppList(ArrayList<ResolveInfo> apps) {
        if (apps != null && apps.size() > 1) {
            boolean findFinshell = false;
            boolean findTas = false;
            int index =0;
            for (ResolveInfo info : apps) {
                if (!findFinshell && WALLET_PACKAGES_LIST[0].equals(
                        info.getComponentInfo().packageName)) {
                    // index holds the position saved when the second wallet was seen, so this
                    // removal drops that entry: [second, x, first] becomes [x, first].
                    if (findTas) {
                        apps.remove(apps.get(index));
                        // Returning right after remove keeps the for-each from advancing over the
                        // modified list, which would throw ConcurrentModificationException.
                        return apps;
                    }
                    findFinshell = true;
                }else if (!findTas && WALLET_PACKAGES_LIST[1].equals(
                        info.getComponentInfo().packageName)) {
                    index = apps.indexOf(info);
                    if (findFinshell) {
                        // Here the second wallet is the current element, so [first, second]
                        // becomes [first].
                        apps.remove(apps.get(index));
                        return apps;
                    }
                    findTas = true;
                }
            }
        }
        return apps;
    }

    /**
     * compareToIgnoreCase compares the two strings character by character. A property of V13.1.0
     * compares equal and gives true. An unset property reads as the empty string, for which the
     * comparison returns 7 and the result is false.
     */
    public static boolean isSupportWalletUninstall() {
        return WALLET_UNINSTALL_SUPPORT_COLOROS.compareToIgnoreCase(
                SystemProperties.get(PROP_OPLUSROM_CONFIDENTIAL, ""))
                <= 0;
    }

    /**
     * Only overseas regions can report support, and elsewhere the property is never read. It calls
     * NfcService.getInstance() directly, so the service singleton must already exist.
     */
    public static boolean colorOsIsSupportHceAccessCard() {
        if (!NfcService.getInstance().isOverSeaRegion()) {
            Log.d(TAG, "not oversea project, don't need hce accesscard");
            return false;
        }
        return SystemProperties.getBoolean("ro.oplus.nfc.hce_accesscard", false);
    }

    /**
     * Three gates must pass in order: the build property, the connectivity property marking the
     * build as not overseas, and an enabled LXDEBUG_POP_CARD feature. Even then, a chip outside
     * the SN2XX family gives false.
     */
    public static boolean isSupportLxdebugPopCard() {
        if(!SystemProperties.getBoolean("ro.oplus.nfc.lxdebug_pop_card", false)) {
            return false;
        }
        if (OplusSystemProperties.getBoolean("ro.oplus.connectivity.oversea", false) == true) {
            return false;
        }

        NfcFeature feature = NfcFeatureManager.getInstance().getFeature("LXDEBUG_POP_CARD");
        if (feature != null && feature.isEnable() == true) {
            if (!NfcChipManager.isSN2XXChip()) {
                if (DBG) Log.d(TAG, "Nfc chip don't support lxdebug pop card");
                return false;
            }
            Log.i(TAG, "isSupportLxdebugPopCard: true");
            return true;
        }

        return false;
    }

    /**
     * Overseas regions never need it; elsewhere only the chip sets that getNfcChipVersion maps to
     * SN100T and SN100U do.
     */
    public static boolean isNeedDisableEseSleep() {
        if (NfcService.getInstance().isOverSeaRegion()) {
            Log.d(TAG, "is oversea project, don't need DisableEseSleep");
            return false;
        }
        // SN100T and SN100U chips
        if (NfcChipManager.CHIP_SET == 2
                || NfcChipManager.CHIP_SET == 4) {
            return true;
        }
        return false;
    }

    /**
     * Maps NfcChipManager.CHIP_SET to a display name; any value without a case gives unknowed. It
     * logs at error level on every call.
     */
    public static String getNfcChipVersion() {
        String version;
        switch (NfcChipManager.CHIP_SET) {
            case 0:
                version = "NQ330";
                break;
            case 1:
                version = "NQ310";
                break;
            case 2:
                version = "SN100T";
                break;
            case 4:
                version = "SN100U";
                break;
            case 5:
                version = "ST21H";
                break;
            case 6:
                version = "ST54H";
                break;
            case 7:
                version = "ST54J";
                break;
            case 10:
                version = "PN557";
                break;
            case 12:
                version = "PN560";
                break;
            case 13:
                version = "SN220T";
                break;
            case 14:
                version = "THN31";
                break;
            case 15:
                version = "GSN11";
                break;
            case 18:
                version = "SN220F";
                break;
            case 19:
                version = "SN220P";
                break;
            case 20:
                version = "SN220U";
                break;
            default:
                version = "unknowed";
                break;
        }
        Log.e(TAG, "alex chipVersion = " + version + " NfcChipManager.CHIP_SET = " + NfcChipManager.CHIP_SET);
        return version;
    }

    public static boolean isSupportDisableTagNotify() {
        return SystemProperties.getBoolean("ro.oplus.nfc.feature_disable_tag_notify", false);
    }

    /**
     * The user mode property is ignored unless the device feature property is set, so a leftover
     * mode on a device without the feature reads false.
     */
    public static boolean isUserDisableTagNotify() {
        if (isSupportDisableTagNotify()) {
            return SystemProperties.getBoolean("persist.sys.oplus.nfc.disable_tag_notify.mode", false);
        }
        return false;
    }

    /**
     * On any change of the observed content, and only while NFC is enabled, sends an explicit
     * broadcast to one wallet package. The selfChange and uri arguments are not used, and nothing
     * is sent while NFC is off.
     */
    public final ContentObserver mHCEObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String defaultPayment = WALLET_PACKAGES_LIST[0];
            if (NfcService.getInstance().isNfcEnabled()) {
                // Falls back to the second wallet without checking whether it is installed.
                if (!isPackageInstalled(mContext, defaultPayment)) {
                    defaultPayment = WALLET_PACKAGES_LIST[1];
                }
                NfcFeature accessCard = NfcFeatureManager.getInstance().getFeature("HCE_ACCESSCARD");
                // Overseas with HCE_ACCESSCARD enabled overrides both domestic choices.
                if (NfcService.getInstance().isOverSeaRegion() && (accessCard != null)
                     && accessCard.isEnable() == true) {
                    defaultPayment = OVER_SEA_WALLET_PACKAGES_LIST[0];
                }
                // setPackage limits delivery to the chosen package, and the broadcast goes to the
                // current foreground user.
                Intent intent = new Intent().setPackage(defaultPayment)
                        .setAction(ACTION_OPLUS_DEFAULT_PAY_CHANGED);
                mContext.sendBroadcastAsUser(intent, UserHandle.CURRENT);
                if (DBG) Log.d(TAG, "send default pay change action success!");
            }
        }
    };
}
