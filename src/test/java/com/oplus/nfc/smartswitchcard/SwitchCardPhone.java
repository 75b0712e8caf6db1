package com.oplus.nfc.smartswitchcard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.os.Looper;
import android.os.SystemClock;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;
import com.android.nfc.host.OcsLocationService;
import com.oplus.content.OplusFeatureConfigManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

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
        walletShows(ACCESS_AID, "accesscard");
        // the phone's NFC service holds the location permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The wallet's default card, as it writes it when it switches. */
    static void walletShows(String aid, String cardType) {
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "aid", aid);
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "cardType", cardType);
    }

    /** The user picks the card in the wallet, which tells the NFC service. */
    static void userPicks(String aid, String cardType) {
        walletShows(aid, cardType);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(RealTimeSwitchCardManager.ACTION_USER_SWITCH_CARD).putExtra("user_switch", true));
        NfcHost.waitFor(() -> false, 100);
    }

    static final double[] HOME = {31.2300, 121.4700};
    /** 3.3 km north of home. */
    static final double[] STREET = {31.2600, 121.4700};

    /** The location service reports a fix, to the requests and the passive listeners. */
    static void fix(double[] at) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at[0]);
        location.setLongitude(at[1]);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        NfcHost.waitFor(() -> false, 100);
    }

    /** The Wi-Fi radio hears four access points named after the place. */
    static void wifiHears(String place) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ScanResult result = new ScanResult();
            result.SSID = place + i;
            result.BSSID = (place.equals("home") ? "00:11:22:33:44:5" : "00:66:77:88:99:a") + i;
            result.level = -50 - 6 * i;
            result.frequency = 2412;
            results.add(result);
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setScanResults(results);
    }

    /** Some app scans; the results reach every scan callback. */
    static void scan() {
        RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).startScan();
        NfcHost.waitFor(() -> false, 200);
    }

    /**
     * The default card is swiped at a reader at home: a field-on, a fix while the swipe is
     * checked; returns the id of the fingerprint stored, or -1.
     */
    static int swipeAtHome() {
        Map<Integer, OplusFingerprint> fps = OplusLocationManager.getInstance().mAllCollectedFps;
        Set<Integer> before = new HashSet<>(fps.keySet());
        NfcChip.report("notifyRfFieldActivated");
        waitForClock(() -> false, 2);
        fix(HOME);
        NfcChip.report("notifyRfFieldDeactivated");
        if (!waitForClock(() -> !before.containsAll(fps.keySet()), 40)) {
            return -1;
        }
        // the location thread goes on to set up the fences
        AtomicBoolean saved = new AtomicBoolean();
        OplusLocationManager.getInstance().mHandler.post(() -> saved.set(true));
        waitForClock(saved::get, 2);
        Set<Integer> added = new HashSet<>(fps.keySet());
        added.removeAll(before);
        return added.iterator().next();
    }

    /** The reason the last pre-switch was decided for. */
    static String preSwitchBasis() {
        return AidSwitchManager.getInstance().getRecordInfo()
                .get(com.oplus.nfc.records.switchcard.NfcSwitchCardRecorder.PRE_SWITCH_CARD_BASIS);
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
