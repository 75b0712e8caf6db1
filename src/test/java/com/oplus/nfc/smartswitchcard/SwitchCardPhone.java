package com.oplus.nfc.smartswitchcard;

import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;
import android.os.Looper;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcHost;
import com.android.nfc.host.OcsLocationService;
import com.oplus.content.OplusFeatureConfigManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

/** A CN-region phone whose location service is the stand-in: boots, then completes the boot. */
final class SwitchCardPhone {
    private SwitchCardPhone() {
    }

    /** Called from @BeforeClass, before Robolectric creates the program. */
    static void beforeBoot() throws Exception {
        OplusFeatureConfigManager.getInstance().enableFeature("oplus.software.connectivity.region_CN");
        ShadowSystemProperties.override("ro.build.version.oplus.os_version", "30");
    }

    /** Waits for NFC on and binds the location service stand-in. */
    static OcsLocationService boot() {
        NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000);
        return OcsLocationService.bind(RuntimeEnvironment.getApplication());
    }

    /** The system completes its boot; the smart switch card gate retries every 5 s. */
    static boolean completeBoot() {
        ShadowSystemProperties.override("sys.boot_completed", "1");
        return waitForClock(() -> OplusLocationManager.getInstance().mGeofenceHandler != null, 40);
    }

    /** Lets the clock run in steps of a second until the condition holds. */
    static boolean waitForClock(java.util.function.BooleanSupplier condition, int seconds) {
        for (int i = 0; i < seconds; i++) {
            if (NfcHost.waitFor(condition, 200)) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return NfcHost.waitFor(condition, 200);
    }
}
