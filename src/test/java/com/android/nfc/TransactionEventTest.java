/*
 * Sends a card-emulation transaction from the chip and follows where it goes: a broadcast to the
 * one app the secure element allows, the registered stack observer, and the parser's amount. Two
 * packages request the transaction permission, the AID is installed and allowed for one of them,
 * and the parser's AID map is delivered as a remote config file and loaded by broadcast before the
 * event. A second event after a user switch must again reach an app and the observer, and a third,
 * on an AID the map does not name, must set the amount to -1. The config files are deleted in the
 * finally block whether or not the wait succeeds.
 */
package com.android.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.UserManager;

import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcEse;
import com.android.nfc.host.NfcHost;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.util.NciParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TransactionEventTest {
    /**
     * hexStringToBytes turns each pair of hex digits into one byte, so AID is seven bytes long.
     */
    static final byte[] AID = NfcService.hexStringToBytes("A0000000031010");
    /** Amount 0x1000 in bytes 1-4, POS id in bytes 6-11 (the SnowballV1 layout). */
    static final byte[] DATA = NfcService.hexStringToBytes("0000001000001122334455660000");

    @Test
    public void transactionReachesTheAllowedAppTheParserAndTheVendorHooks() throws Exception {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));
        Application app = RuntimeEnvironment.getApplication();
        // Each package is installed with the permission granted and announced with PACKAGE_ADDED,
        // so the service learns of it as of any install.
        for (String pkg : new String[] {"com.example.wallet", "com.example.other"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.requestedPermissions = new String[] {Manifest.permission.NFC_TRANSACTION_EVENT};
            info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
            shadowOf(app.getPackageManager()).installPackage(info);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        }
        NfcEse.ESE1.install("A0000000031010");
        // Only the wallet is allowed for this AID, so the other package, holding the same
        // permission, must get nothing.
        NfcEse.ESE1.allowEvents("A0000000031010", "com.example.wallet");
        // the parser's AID map arrives as a remote config update
        File rus = new File("/data/vendor/nfc/rus/nci_parser_config.xml");
        File data = new File("/data/vendor/nfc/parser/nci_parser_config.xml");
        List<String> hooked = new ArrayList<>();
        try {
            rus.getParentFile().mkdirs();
            // update_time is the current time in seconds; the map puts this AID under the parser
            // whose layout DATA follows.
            Files.writeString(rus.toPath(), "<nci_parser update_time=\"" + System.currentTimeMillis() / 1000
                    + "\"><aid_map><hci_parser name=\"SnowballV1HciDataParser\"><aid name=\"t\">"
                    + "A0000000031010</aid></hci_parser></aid_map></nci_parser>");
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
            app.sendBroadcast(new Intent("com.nfc.action.rus_completed"));
            // A short pause lets the config load before the observer is registered and the event
            // sent.
            NfcHost.waitFor(() -> false, 200);
            NfcStackEventDispatcher.getInstance().registerNfcStackObserver(
                    new NfcStackEventDispatcher.INfcStackCallback() {
                        @Override
                        public void onNfcTransactionEvent(byte[] aid, byte[] d, String evtSrc) {
                            // Records only the event source; the list is read from the test after
                            // the wait.
                            hooked.add(evtSrc);
                        }
                    });

            // Reports the event as the chip would, with the AID, the data and the source name.
            NfcChip.report("notifyTransactionListeners", AID, DATA, "eSE1");

            assertTrue(NfcHost.waitFor(() -> !hooked.isEmpty(), 5000));
        } finally {
            rus.delete();
            data.delete();
        }
        assertEquals("eSE1", hooked.get(0));
        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> NfcAdapter.ACTION_TRANSACTION_DETECTED.equals(i.getAction()))
                .collect(Collectors.toList());
        // A single broadcast, addressed to the wallet package, shows the other package was left
        // out.
        assertEquals(1, sent.size());
        assertEquals("com.example.wallet", sent.get(0).getPackage());
        assertArrayEquals(AID, sent.get(0).getByteArrayExtra(NfcAdapter.EXTRA_AID));
        assertArrayEquals(DATA, sent.get(0).getByteArrayExtra(NfcAdapter.EXTRA_DATA));
        // The amount comes from DATA because the loaded map tied this AID to its parser.
        assertEquals(0x1000, NciParser.getInstance().getTransAmount());

        // after a switch to another user, that user's allowed app gets the transaction too
        UserManager users = app.getSystemService(UserManager.class);
        shadowOf(users).addUser(10, "second", 0);
        shadowOf(users).switchUser(10);
        // The broadcast tells the service of the switch, and the pause lets it act before the next
        // event.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_SWITCHED));
        NfcHost.waitFor(() -> false, 200);
        NfcChip.report("notifyTransactionListeners", AID, DATA, "eSE1");
        assertTrue(NfcHost.waitFor(() -> hooked.size() == 2, 5000));
        // Two in all: one for each event so far, the second after the switch.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> NfcAdapter.ACTION_TRANSACTION_DETECTED.equals(i.getAction())).count());

        // the next transaction, on an AID without a parser, has no amount
        NfcChip.report("notifyTransactionListeners", NfcService.hexStringToBytes("A0000000041010"), DATA, "eSE1");
        // -1 is what the parser reports once a transaction has no parser for its AID.
        assertTrue(NfcHost.waitFor(() -> NciParser.getInstance().getTransAmount() == -1, 2000));
    }
}
