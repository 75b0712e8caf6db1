/*
 * Installs and removes the wallet in Robolectric's package manager. install loads the compiled
 * wallet resources, registers them under the package name and adds both services with their
 * meta-data XML ids and intent filters. Only then does it send the added broadcast, so receivers
 * see a complete package. uninstall deletes the package first and then sends the removed
 * broadcast.
 */
package com.android.nfc.cardemulation;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.nfc.cardemulation.HostApduService;
import android.nfc.cardemulation.OffHostApduService;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * A wallet app (built from src/test/app) installed on the device the way the package manager
 * installs one: its payment HostApduService and an off-host service, each with its apduservice
 * meta-data in the app's own resources, then the package-added broadcast.
 */
final class WalletApp {
    static final String PACKAGE = "com.example.wallet";
    static final ComponentName HCE = new ComponentName(PACKAGE, PACKAGE + ".PayService");
    static final ComponentName OFF_HOST = new ComponentName(PACKAGE, PACKAGE + ".EseService");

    /** The wallet's payment service: answers each command APDU with its last byte and 9000. */
    public static class PayService extends HostApduService {
        @Override
        public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
            // Example: for 80CA9F7F05 the reply is 05 90 00. An empty APDU would throw, because it
            // reads index length minus 1.
            return new byte[] {apdu[apdu.length - 1], (byte) 0x90, 0x00};
        }

        @Override
        public void onDeactivated(int reason) {
        }
    }

    /**
     * A private constructor means the class holds only static helpers and is never created.
     */
    private WalletApp() {
    }

    @SuppressWarnings("deprecation")
    static void install() {
        Context context = RuntimeEnvironment.getApplication();
        AssetManager assets = new AssetManager();
        assets.addAssetPath("test-app/wallet.ap_");  // built by the pom from src/test/app, in target/
        Resources res = new Resources(assets, null, null);
        // Resources are keyed by package name, so lookups for the wallet's package resolve in the
        // wallet's own resources, where the XML ids below point.
        ShadowPackageManager.resources.put(PACKAGE, res);
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = PACKAGE;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PACKAGE;
        pkg.applicationInfo = app;
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.installPackage(pkg);
        // getIdentifier returns 0 when the XML is not in the loaded resources, so a missing or
        // stale build leaves the meta-data pointing at no resource.
        pm.addOrUpdateService(service(app, HCE, HostApduService.SERVICE_META_DATA,
                res.getIdentifier("hce_service", "xml", PACKAGE)));
        pm.addOrUpdateService(service(app, OFF_HOST, OffHostApduService.SERVICE_META_DATA,
                res.getIdentifier("offhost_service", "xml", PACKAGE)));
        // These filters let queries for the HCE and off-host service actions find the two
        // components.
        pm.addIntentFilterForService(HCE, new IntentFilter(HostApduService.SERVICE_INTERFACE));
        pm.addIntentFilterForService(OFF_HOST, new IntentFilter(OffHostApduService.SERVICE_INTERFACE));
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE)));
    }

    static void uninstall() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).deletePackage(PACKAGE);
        // The broadcast comes after deletion, so a receiver that queries the package manager no
        // longer finds the wallet.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PACKAGE)));
    }

    private static ServiceInfo service(ApplicationInfo app, ComponentName name, String metaData, int xml) {
        ServiceInfo info = new ServiceInfo();
        info.packageName = name.getPackageName();
        info.name = name.getClassName();
        info.applicationInfo = app;
        info.exported = true;
        // Card emulation lists a service only if it requires this permission, and exported lets
        // the NFC process bind to it.
        info.permission = "android.permission.BIND_NFC_SERVICE";
        info.metaData = new Bundle();
        info.metaData.putInt(metaData, xml);
        return info;
    }
}
