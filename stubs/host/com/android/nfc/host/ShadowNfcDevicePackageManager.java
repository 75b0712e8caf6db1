// Host stand-in for the device's feature list: the phone this service runs on has NFC (so any NFC) and
// host card emulation hardware, so the package manager reports those system features from the start.
package com.android.nfc.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;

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
}
