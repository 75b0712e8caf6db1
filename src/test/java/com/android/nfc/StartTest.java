/*
 * Checks the default boot: NFC reaches STATE_ON, the chip is initialised, discovery is turned on
 * and the vendor layer reports its default name. Discovery and the listen mask get waits of their
 * own, as the state may turn on before they reach the chip.
 */
package com.android.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.NfcAdapter;

import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void bootsOnTheNxpChipWithNfcOnAndTheVendorLayerInitialised() {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));
        assertTrue(NfcChip.initialized);
        assertTrue(NfcHost.waitFor(() -> NfcChip.discoveryEnabled, 10000));
        assertEquals("nxp", NfcService.getVendorNfcService().getVendorName());
        // initWhenNfcEnabled hands the saved listen mask (7 by default) to the chip
        assertTrue(NfcHost.waitFor(() -> NfcChip.listenTechMask == 7, 10000));
    }
}
