/*
 * Lazily created singleton that decides whether a card-emulation service is excluded: a service
 * from one specific package is excluded when none of the two listed packages is installed.
 * checkIfServiceInBlackList delegates that test to isPackageInstalled, which queries
 * PackageManager.
 */
package com.oplus.nfc.opluscardemulation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.cardemulation.ApduServiceInfo;

import com.android.nfc.NfcService;
import com.oplus.nfc.diagnose.Log;

public class OplusRegisteredServicesCache {
    String TAG = "OplusRegisteredServicesCache";
    private String[] mSpecialPkgList = {
        "com.google.android.apps.walletnfcrel",
        "com.google.android.apps.nbu.paisa.user"
    };

    static OplusRegisteredServicesCache mInstance;

    private OplusRegisteredServicesCache() {
    }

    public static OplusRegisteredServicesCache getInstance() {
        if (mInstance == null) {
            mInstance = new OplusRegisteredServicesCache();
        }
        return mInstance;
    }

    /**
     * Returns true only for the checked package name when isPackageInstalled finds no listed
     * package; any other package returns false without querying PackageManager.
     */
    public boolean checkIfServiceInBlackList(ApduServiceInfo service, Context context) {
        if (service.getComponent().getPackageName().equals("com.google.android.gms")) {
            if (!isPackageInstalled(context)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPackageInstalled(Context context) {
        // Stops at the first installed package; NameNotFoundException means that entry is absent,
        // so false results only when every entry is missing.
        for (String pkg : mSpecialPkgList) {
            try {
                PackageManager packageManager = context.getPackageManager();
                packageManager.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                if (NfcService.DBG) Log.d(TAG, pkg + "is uninstalled");
            }
        }
        return false;
    }
}
