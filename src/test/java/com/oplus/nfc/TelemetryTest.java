/*
 * Checks that the NFC recorders post events with the expected fields to the statistics SDK model.
 * One part installs a tag-reading app and reads the app event it produces. The other sends
 * screen-off broadcasts and reads the screen-preference event. Events are read back through
 * OplusTrack.getEvents, by log tag and event id, in the two helpers at the end.
 */
package com.oplus.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NfcAdapter;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcHost;
import com.oplus.nfc.util.NfcUtils;
import com.oplus.statistics.OplusTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    @Test
    public void recordersSendTheirEventsWithTheirFieldsToTheStatisticsSdk() {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));
        Application context = RuntimeEnvironment.getApplication();

        // a newly installed app reading tags gives the NFC-categories event
        ComponentName reader = new ComponentName("com.example.reader", "com.example.reader.Main");
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.addActivityIfNotPresent(reader);
        // A TECH_DISCOVERED filter is what makes the new package a tag reader; the added broadcast
        // then triggers the app event.
        packages.addIntentFilterForActivity(reader, new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED));
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.reader")));
        // The event stores the package name as a hash, so the expected value is computed with the
        // same NfcUtils.stringHash.
        String appName = NfcUtils.stringHash("com.example.reader");
        assertTrue(NfcHost.waitFor(() -> events("nfcPayAppEventID").stream()
                .anyMatch(e -> appName.equals(e.get("app_name"))), 10000));
        Map<String, String> app = events("nfcPayAppEventID").stream()
                .filter(e -> appName.equals(e.get("app_name"))).findFirst().get();
        assertEquals("payment", app.get("category"));
        assertEquals("Host", app.get("host_offhost"));
        assertEquals("1", app.get("app_type"));
        assertEquals("false", app.get("default_payment"));

        // the service counts screen events; the 20th screen-off is reported
        for (int i = 0; i < 20; i++) {
            context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        }
        assertTrue(NfcHost.waitFor(() -> !screenPrefer().isEmpty(), 10000));
        assertEquals("ScreenPrefer_Off", screenPrefer().get(0).get("ceReason"));
        assertEquals("1", screenPrefer().get(0).get("ceNumber"));
    }

    private static List<Map<String, String>> events(String eventId) {
        // Returns the events recorded under the NFC log tag with the given id, each event as a map
        // from field name to string value.
        return OplusTrack.getEvents(NfcRecorderFactory.LOGTAG_NFC, eventId);
    }

    private static List<Map<String, String>> screenPrefer() {
        // Of the CE-using request events, only those whose ceType is userScreenPrefer are kept, so
        // other CE-using events do not count.
        return events(NfcRecorderFactory.USER_ACTION_REQUEST_CEUSING).stream()
                .filter(e -> "userScreenPrefer".equals(e.get("ceType"))).collect(Collectors.toList());
    }
}
