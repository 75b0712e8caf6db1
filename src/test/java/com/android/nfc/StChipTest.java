/*
 * Boots the NFC service with the chip-version property set to 7 and checks what follows from it.
 * The checks cover the vendor name and native library chosen, the HAL events seen while opening, a
 * routing rebuild after an NFCEE list change, the permission check on the extension's config
 * command, and the dispatch of a URI read from a tag. Each step waits on state the host exposes,
 * such as counters, event lists and started activities, rather than on timing alone.
 */
package com.android.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.nfc.V1_0.NfcEvent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;
import android.os.ServiceManager;

import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;
import com.st.android.nfc_extensions.INfcAdapterStExtensions;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StChipTest {
    /**
     * Static and run once before the test, so the property is already set when the test first
     * reaches the service.
     */
    @BeforeClass
    public static void onTheStChip() {
        System.setProperty("vendor.oplus.nfc.chip_version", "7");
    }

    @Test
    public void bootsOnTheStChipThroughItsHalHelperRebuildsTheRoutingAndReadsATag() throws Exception {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));
        assertTrue(NfcChip.initialized);
        // The vendor name and the library name both follow from chip version 7.
        assertEquals("st", NfcService.getVendorNfcService().getVendorName());
        assertEquals("st54nfc_nci", NfcChipManager.LIBRARY_NAME);
        // the library opened the HAL through ST54HalHelper, whose natives got the HAL's events
        assertEquals(Arrays.asList(NfcEvent.OPEN_CPLT, NfcEvent.POST_INIT_CPLT, NfcEvent.PRE_DISCOVER_CPLT),
                NfcChip.halEvents);
        // A half-second pause with a never-true condition lets startup work settle, so the commit
        // count taken next is a stable baseline.
        NfcHost.waitFor(() -> false, 500);
        int commits = NfcChip.commits;
        // the library reports a changed NFCEE list: message 104 rebuilds the routing table in the chip
        NfcChip.report("notifyEeUpdated");
        // Compared with > rather than ==, so any number of further commits passes as long as at
        // least one follows the report.
        assertTrue(NfcHost.waitFor(() -> NfcChip.commits > commits, 10000));

        // the ST extension sends a config command to the chip only for a caller holding
        // WRITE_SECURE_SETTINGS
        Application app = RuntimeEnvironment.getApplication();
        // Looks up the extension binder by its service name and wraps it in its AIDL interface, as
        // a client would.
        INfcAdapterStExtensions st = INfcAdapterStExtensions.Stub.asInterface(ServiceManager.getService("nfc.st_ext"));
        byte[] config = {0x01};
        // Without WRITE_SECURE_SETTINGS the same call throws, so the grant below is what lets it
        // through.
        assertThrows(SecurityException.class, () -> st.sendPropSetConfig(0x0B, 0x01, config));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        st.sendPropSetConfig(0x0B, 0x01, config);
        // Reading back the same two parameters returns the array just written.
        assertArrayEquals(config, st.sendPropGetConfig(0x0B, 0x01));

        // the chip finds a tag: the library's StNativeNfcTag is read and its URI dispatched
        ComponentName reader = new ComponentName("com.example.reader", "com.example.reader.LinkActivity");
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filter.addDataScheme("https");
        // A reader activity with an https NDEF filter gives the tag's URI an app to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(reader);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(reader, filter);
        NfcChip.reportTag(new byte[] {0x04, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06},
                new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
                new byte[][] {{0x44, 0x00}, {}}, new byte[][] {{0x00}, {0x00}},
                new NdefMessage(NdefRecord.createUri("https://example.com/st")).toByteArray());
        // The root intent wraps the real launch in its "launchIntent" extra, and the URI is
        // checked there.
        assertTrue(NfcHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent root = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/st"),
                root.getParcelableExtra("launchIntent", Intent.class).getData());
    }
}
