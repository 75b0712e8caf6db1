/*
 * Exercises two failures of the eSE activate/deactivate task, using an AID the applet registry
 * does not hold. With no free channel the task fails before any APDU is sent. With channels free
 * it sends the command and still fails on the card's refusal.
 */
package com.oplus.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcEse;
import com.android.nfc.host.NfcHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeApduBranchesTest {
    @Test
    public void aRefusedChannelSendsNothingAndARefusedApduFails() {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));
        ActiveOrDeactiveTask task = OplusNfcInjector.getInstance().mActiveOrDeactive;
        // an AID the card does not hold: the registry answers 6A88
        RuntimeEnvironment.getApplication().getSharedPreferences("NfcServiceAIDPrefs", Context.MODE_PRIVATE)
                .edit().putString("dcep", "A0000003330101FF").commit();

        // Zero free channels: the call returns false and the eSE log stays empty.
        NfcEse.ESE1.freeChannels = 0;
        assertFalse(task.activeOrDeactive(false));
        assertTrue(NfcEse.ESE1.apdus.isEmpty());

        NfcEse.ESE1.freeChannels = 3;
        assertFalse(task.activeOrDeactive(false));
        // The first logged APDU has the same layout as at boot: Lc 0x0A, tag 4F, length 08, then
        // the 8-byte AID.
        assertEquals("80F001000A4F08A0000003330101FF", NfcEse.ESE1.apdus.get(0));
    }
}
