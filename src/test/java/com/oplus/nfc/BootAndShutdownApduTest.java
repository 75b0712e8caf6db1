/*
 * Checks that the stored AIDs in the "NfcServiceAIDPrefs" prefs are switched off on the eSE at
 * boot and switched back on at shutdown. Two applets are installed in the modelled eSE, and the
 * prefs name them and the "boot" power state. The boot and shutdown broadcasts then drive the
 * task, and the applet flags, the logged APDUs and the notice are checked.
 */
package com.oplus.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcEse;
import com.android.nfc.host.NfcHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootAndShutdownApduTest {
    static final String DCEP = "A000000333010102";
    static final String CCC = "A000000809434343444B417631";

    @Test
    public void storedAidsAreDeactivatedAtBootAndActivatedWithANoticeAtShutdown() {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));
        Application app = RuntimeEnvironment.getApplication();
        NfcEse.Applet dcep = NfcEse.ESE1.install(DCEP);
        NfcEse.Applet ccc = NfcEse.ESE1.install(CCC);
        app.getSharedPreferences("NfcServiceAIDPrefs", Context.MODE_PRIVATE).edit()
                .putString("dcep", DCEP).putString("ccc", CCC).putString("powerState", "boot").commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(NfcHost.waitFor(() -> !dcep.contactlessActive && !ccc.contactlessActive, 10000));
        // The length bytes follow from the AID length. DCEP is 8 bytes, giving 4F 08 and Lc 0x0A
        // (2 + 8). CCC is 13 bytes, giving 4F 0D and Lc 0x0F (2 + 13).
        assertTrue(NfcEse.ESE1.apdus.contains("80F00100" + "0A4F08" + DCEP));
        assertTrue(NfcEse.ESE1.apdus.contains("80F00100" + "0F4F0D" + CCC));

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));

        assertTrue(NfcHost.waitFor(() -> dcep.contactlessActive && ccc.contactlessActive, 10000));
        assertEquals("shutdown", dcep.notice);
        // At least three channels are free again once the shutdown pass is done.
        assertFalse(NfcEse.ESE1.freeChannels < 3);
    }
}
