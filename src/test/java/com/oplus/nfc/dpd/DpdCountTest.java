/*
 * Sends DPD events from the chip and checks that the twelfth event, not the eleventh, makes the
 * service write to the DPD applet on the first eSE and then reset it. Eleven events, a pause and a
 * reset count of zero pin the threshold. The twelfth event must then give exactly one reset, with
 * the UPDATE BINARY as the first APDU.
 */
package com.oplus.nfc.dpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.NfcAdapter;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcEse;
import com.android.nfc.host.NfcHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DpdCountTest {
    static final String DPD_APPLET = "A000000396545400000001400101";

    @Test
    public void twelveResetPrefixedDpdEventsSwitchDpdReportOffAndResetTheEse() {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));
        NfcEse.Applet applet = NfcEse.ESE1.install(DPD_APPLET);
        byte[] dpd = NfcService.hexStringToBytes("0108000102");

        for (int i = 0; i < 11; i++) {
            NfcChip.report("notifyNoDpdLog", dpd.length, dpd);
        }
        // This pause lets any handling of the eleven events finish before the reset count is read.
        NfcHost.waitFor(() -> false, 300);
        assertEquals(0, NfcEse.ESE1.resets);

        NfcChip.report("notifyNoDpdLog", dpd.length, dpd);

        assertTrue(NfcHost.waitFor(() -> NfcEse.ESE1.resets == 1, 10000));
        // the disable command (UPDATE BINARY) reached the DPD applet before the reset
        assertTrue(NfcEse.ESE1.apdus.get(0).startsWith("00D600008640F301A5"));
        // Reads the applet's stored data after the write and checks that its first byte is 0x40.
        assertEquals(0x40, applet.data[0] & 0xFF);
    }
}
