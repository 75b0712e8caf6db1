// Host stand-in for the device's feature list and system image: the phone this service runs on has NFC
// (so any NFC) and host card emulation hardware, so the package manager reports those system features from
// the start; and the service itself is part of the system image, so its package is a system app.
package com.android.nfc.host;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowNfcDevicePackageManager extends ShadowApplicationPackageManager {
    @Override
    @Implementation
    protected boolean hasSystemFeature(String name) {
        return name.equals(PackageManager.FEATURE_NFC)
                || name.equals(PackageManager.FEATURE_NFC_ANY)
                || name.equals(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
                || super.hasSystemFeature(name);
    }

    /** The test environment adds the program's own package here, from its manifest. */
    @Override
    public void addPackageInternal(PackageParser.Package appPackage) {
        appPackage.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        super.addPackageInternal(appPackage);
    }
}
