/*
 * Checks that with chip version 14 set before the class runs, NFC boots to on, the TMS vendor
 * service and chip library are chosen, and the saved listen mask reaches the chip.
 */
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
public class TmsChipTest {
    @BeforeClass
    public static void onTheTmsChip() {
        // Set in the class setup so the property exists before the test first asks NfcService for
        // its instance.
        System.setProperty("vendor.oplus.nfc.chip_version", "14");
    }

    @Test
    public void bootsOnTheTmsChipAndHandsTheListenMaskToIt() {
        // Boot runs asynchronously, so the state is polled up to the 20000 limit rather than
        // checked once.
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));
        assertTrue(NfcChip.initialized);
        assertEquals("tms", NfcService.getVendorNfcService().getVendorName());
        assertEquals("thn31nfc_nci", NfcChipManager.LIBRARY_NAME);
        // the TMS library takes the NXP calls: the saved listen mask (7) reaches the chip
        assertTrue(NfcHost.waitFor(() -> NfcChip.listenTechMask == 7, 10000));
    }
}
