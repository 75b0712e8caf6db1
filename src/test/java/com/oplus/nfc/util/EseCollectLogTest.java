/*
 * Checks that after NFC is on, writing the exception marker into the global setting
 * "isSecureElementPresent" makes the program set it back to "normal" and file exactly one
 * OlcManager report with id 0x10010500.
 */
package com.oplus.nfc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.nfc.NfcAdapter;
import android.os.olc.OlcManager;
import android.provider.Settings;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EseCollectLogTest {
    @Test
    public void theSecureElementServiceMarkingTheEseAbsentRaisesOneReport() {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // the secure-element service writes its error marker
        Settings.Global.putString(resolver, "isSecureElementPresent", "OMA_ESE1_Present_Exception");

        // The setting turning back to "normal" is the sign the marker was handled; the test waits
        // up to 10 s for it.
        assertTrue(NfcHost.waitFor(() -> "normal".equals(
                Settings.Global.getString(resolver, "isSecureElementPresent")), 10000));
        // The condition never holds, so this just runs the main looper for 300 ms, letting a late
        // second report show up before the count is checked.
        NfcHost.waitFor(() -> false, 300);
        assertEquals(1, OlcManager.getReports().size());
        assertEquals(0x10010500, OlcManager.getReports().get(0).getId());
    }
}
