package com.oplus.nfc.smartswitchcard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.os.Looper;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcHost;
import com.android.nfc.host.OcsLocationService;
import com.oplus.content.OplusFeatureConfigManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

    static final String ACCESS_AID = "A0000003964D344D1061707056434D01";
    static final String BUS_AID = "A00000063201010599";

    /**
     * What an earlier run left: the wallet's access card (the default) and bus card in the card
     * table, and smart card switching turned on.
     */
    static void walletWithAccessAndBusCard() {
        AidSwitchManager.NfcCard access = new AidSwitchManager.NfcCard(ACCESS_AID, "11223344", "accesscard", "Door", "08", "");
        AidSwitchManager.NfcCard bus = new AidSwitchManager.NfcCard(BUS_AID, "", "buscard", "Metro", "", "021");
        access.mIsActive = true;
        bus.mIsActive = true;
        ConcurrentHashMap<String, AidSwitchManager.NfcCard> accessCards = new ConcurrentHashMap<>(Map.of(ACCESS_AID, access));
        ConcurrentHashMap<String, AidSwitchManager.NfcCard> busCards = new ConcurrentHashMap<>(Map.of(BUS_AID, bus));
        DatabaseImpl.getInstance().updateCardMap(accessCards, new ConcurrentHashMap<>(), busCards, null);
        AidSwitchManager.getInstance().mPrefsEditor.putBoolean("smartSwitchCardEnabled", true).commit();
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "aid", ACCESS_AID);
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "cardType", "accesscard");
    }

    /** The aids the wallet was asked to switch to. */
    static List<String> switchRequests() {
        List<String> aids = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("switch_to_default_aid".equals(intent.getAction())) {
                aids.add(intent.getStringExtra("aid"));
            }
        }
        return aids;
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
