/*
 * Checks that NFC start-up reads the saved listen mask and the wallet's type A ATQA, SAK and UID
 * values from global settings and gives them to the chip. The values are written while NFC is on;
 * they are expected only after a full off and on cycle.
 */
package com.android.nfc.cardemulation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListenConfigTest {
    @Test
    public void nfcOnHandsTheSavedListenMaskAndTheWalletsDhParametersToTheChip() {
        NfcService service = NfcService.getInstance();
        // The default mask 7 covers A, B and F; no type A values or 0x85 config have been sent
        // yet.
        assertTrue(NfcHost.waitFor(() -> NfcChip.listenTechMask == 7, 20000));
        assertTrue(NfcChip.hceTypeA == null && !NfcChip.dh85Config);
        // the user kept listen A+B only; the wallet emulates its card on the host with its own ATQA/SAK/UID
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // 3 keeps bits 0x01 and 0x02, type A and B, and drops F.
        Settings.Global.putInt(cr, "listenMask", 3);
        Settings.Global.putString(cr, "set_atqa_value", "4400");
        Settings.Global.putString(cr, "set_sak_value", "20");
        Settings.Global.putString(cr, "set_uid_value", "08A1B2C3");

        service.disable(false);
        // Waiting for STATE_OFF makes the enable a fresh start from a fully off stack.
        assertTrue(NfcHost.waitFor(() -> service.getState() == NfcAdapter.STATE_OFF, 10000));
        service.enable();
        assertTrue(NfcHost.waitFor(() -> NfcChip.listenTechMask == 3 && NfcChip.dh85Config, 10000));
        // The chip gets the three strings in the order ATQA, SAK, UID, exactly as stored.
        assertArrayEquals(new String[] {"4400", "20", "08A1B2C3"}, NfcChip.hceTypeA);
    }
}
