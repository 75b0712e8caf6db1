package com.android.nfc.cardemulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;
import com.oplus.nfc.common.NfcStackEventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AidTableFullTest {
    @Test
    public void routesTheChipRefusesMarkTheAidTableFull() {
        assertTrue(NfcHost.waitFor(() -> NfcChip.committedAidTable.containsKey("A000000809434544"), 20000));
        boolean[] full = new boolean[1];
        NfcStackEventDispatcher.getInstance().registerNfcStackObserver(
                new NfcStackEventDispatcher.INfcStackCallback() {
                    @Override
                    public void onRoutingTableFull() {
                        full[0] = true;
                    }
                });
        // the chip's table has room for one more AID only
        while (NfcChip.aidTable.size() < 63) {
            NfcChip.aidTable.put("A0" + NfcChip.aidTable.size(), 1);
        }
        WalletApp.install();
        assertTrue(NfcHost.waitFor(() -> full[0], 5000));
        assertEquals(1, NfcService.getVendorNfcService().getRouteManager().prefs()
                .getAidRoutingTableStatus());
        assertFalse(NfcChip.committedAidTable.containsKey("F0574C4C455402")
                && NfcChip.committedAidTable.containsKey("F0574C4C455401"));
    }
}
