/*
 * Holds NFC helper routines: reading a Bluetooth connection count property, mapping a pid to a
 * process name, checking whether the default payment component is in a prefix list, and checking
 * whether a package is installed. An instance keeps the context and package manager that
 * getAppInfoUseBeam uses to log the foreground app and calling process, reusing
 * getProcessNameByPid. The instance also exposes mHCEObserver, which sends a broadcast to a fixed
 * package whenever it is notified of a change.
 */
package com.oppo.nfc;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.android.nfc.NfcService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NfcUtils {

    private final static String TAG = "NfcUtils";
    private static final String ACTION_OPPO_DEFAULT_PAY_CHANGED="com.nfc.action.default_pay.changed";
    private static final String OPPO_WALLET_PACKAGE_NAME="com.finshell.wallet";
    Context mContext;
    static final boolean DBG = NfcService.DBG;
    private PackageManager mPackageManager;
    /* package prefixes of default payment apps treated as NFC SIM apps */
    private final static String[] NfcSimAppList = new String[] {
        "com.cmcc.hebao",
    };
    public NfcUtils(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
    }
    /**
     * Returns the raw property string without parsing it; an unset property comes back as whatever
     * SystemProperties.get yields for a missing key.
     */
    public static String getBtConnectCount() {
        String count = SystemProperties.get("oppo.bt.conn.count");
        if(DBG)Log.d(TAG,"bt connection count is " + count);
        return count ;
    }
    /**
     * Scans the running processes and returns the name of the first one whose pid matches; returns
     * null when am is null, the list is null, or no entry matches.
     */
    public static String getProcessNameByPid(ActivityManager am, int pid) {
        if(am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if(appProcesses == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if ( appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null ;
    }
    public static boolean isNfcSimApp(Context context) {
        String app = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT);
        if(DBG)Log.d(TAG,"componentString == "+ app);
        // A missing setting counts as an NFC SIM app, so callers get true when no default payment
        // component has been stored.
        if(app == null) return true;
        boolean recall = false;
        for(int i=0; i<NfcSimAppList.length; i++) {
            if(app.startsWith(NfcSimAppList[i])) {
                recall = true;
                break;
            }
        }
        return recall;
    }
    public static boolean isPackageInstalled(Context context, String packagename) {
        // Null or empty names are rejected before querying, so the package manager is never asked
        // about them.
        if (packagename == null || "".equals(packagename))
            return false;
        try {
            context.getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            if (DBG) Log.d(TAG, packagename + " is uninstalled");
            return false;
        }
    }
    //for cta 4.0
    private boolean mIsCtaVersion = SystemProperties.getBoolean("persist.sys.cta",false);
    /**
     * Logs one line under tag "ctaifs" with the time, the foreground app's label and the calling
     * process name, e.g. "<label>[nfc][proc]:[invokeBeam]".
     */
    public void getAppInfoUseBeam() {
        if(false == mIsCtaVersion) {
            return;
        }
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间

        // Must be read on the binder thread serving the caller, otherwise it reports this
        // process's own pid.
        int mPid = Binder.getCallingPid();
        String pkgName = "";
        CharSequence topAppName = "";
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName topN = am.getTopAppName();
        if(topN != null) {
            pkgName = topN.getPackageName();
            topAppName = topN.getPackageName();//falls back to the package name if the label lookup fails
        }
        ApplicationInfo info;
        try{
            // If the label lookup throws, topAppName keeps the package name set above, or stays
            // empty when there was no top app.
            info = mPackageManager.getApplicationInfo(pkgName, 0);
            topAppName = mPackageManager.getApplicationLabel(info);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Only pids from 1 to 32768 are looked up; for example a pid of 0 skips the lookup and
        // logs an error instead.
        if(mPid > 0 && mPid <= 32768) {
            String proc = getProcessNameByPid(am, mPid);
            Log.d("ctaifs", formatter.format(curDate) + " <" + topAppName + ">[nfc][" +
                proc + "]:[invokeBeam]");
        } else {
            Log.e(TAG, "getAppInfoUseBeam: pid out of range, pid:" + String.valueOf(mPid));
        }
    }

    /**
     * Ignores the changed uri and selfChange flag, so every notification sends the same explicit
     * broadcast, restricted by setPackage to the one wallet package.
     */
    public final ContentObserver mHCEObserver = new ContentObserver(null) {

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Intent intent =new Intent()
                             .setPackage(NfcUtils.OPPO_WALLET_PACKAGE_NAME)
                             .setAction(NfcUtils.ACTION_OPPO_DEFAULT_PAY_CHANGED);
            NfcUtils.this.mContext.sendBroadcast(intent);
            if(DBG) Log.d(TAG, "send default pay change action success!");
        };
    };

}
