package com.android.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.NfcAdapter;

import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StChipTest {
    @BeforeClass
    public static void onTheStChip() {
        System.setProperty("vendor.oplus.nfc.chip_version", "7");
    }

    @Test
    public void bootsOnTheStChipAndRebuildsTheRoutingWhenTheEeListChanges() {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));
        assertTrue(NfcChip.initialized);
        assertEquals("st", NfcService.getVendorNfcService().getVendorName());
        assertEquals("st54nfc_nci", NfcChipManager.LIBRARY_NAME);
        NfcHost.waitFor(() -> false, 500);
        int commits = NfcChip.commits;
        // the library reports a changed NFCEE list: message 104 rebuilds the routing table in the chip
        NfcChip.report("notifyEeUpdated");
        assertTrue(NfcHost.waitFor(() -> NfcChip.commits > commits, 10000));
    }
}
