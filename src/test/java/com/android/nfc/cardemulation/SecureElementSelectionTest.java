package com.android.nfc.cardemulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;
import com.oplus.nfc.seroute.SecureElementSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureElementSelectionTest {
    /** The route of the chip's ISO-DEP protocol entry. */
    static int isoDepRoute() {
        return NfcChip.routingEntries.stream().filter(e -> e[0] == 0x02 && e[1] == 0x01)
                .mapToInt(e -> e[2]).findFirst().orElse(-1);
    }

    @Test
    public void aUserChoiceAndASimRemovalMoveTheRoute() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        assertTrue(NfcHost.waitFor(() -> NfcChip.listenTechMask >= 0, 20000));
        // the chip reports an eSE; the phone has no NFC-SIM feature, so the list has no SIM1
        assertEquals("Embedded SE,HCE", Settings.Global.getString(cr, SecureElementSelector.NFC_MULTISE_LIST));
        assertEquals("HCE", Settings.Global.getString(cr, SecureElementSelector.NFC_MULTISE_ACTIVE));
        assertEquals(0, isoDepRoute());

        // the user picks the SIM: default, ISO-DEP, tech and empty-AID routes go to the UICC
        Settings.Global.putString(cr, SecureElementSelector.NFC_MULTISE_ACTIVE, "SIM1");
        assertTrue(NfcHost.waitFor(() -> isoDepRoute() == 2, 5000));
        assertEquals(2, NfcChip.emptyAidRoute >> 8);
        assertEquals("HCE", Settings.Global.getString(cr, SecureElementSelector.NFC_MULTISE_PRE_ACTIVE));
        assertEquals(1, Settings.Global.getInt(cr, SecureElementSelector.NFC_MULTISE_ACTIVE_BYUSER, 0));

        // the SIM is taken out: back to the SE active before, no longer a user choice
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("phone", 0).putExtra("ss", "ABSENT"));
        assertTrue(NfcHost.waitFor(() -> isoDepRoute() == 0, 5000));
        assertEquals("HCE", Settings.Global.getString(cr, SecureElementSelector.NFC_MULTISE_ACTIVE));
        assertEquals(0, Settings.Global.getInt(cr, SecureElementSelector.NFC_MULTISE_ACTIVE_BYUSER, 1));
        assertEquals(0, NfcChip.emptyAidRoute >> 8);
    }
}
