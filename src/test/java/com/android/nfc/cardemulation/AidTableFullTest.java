/*
 * Checks what happens when the chip's AID table cannot take a new app's AIDs. The
 * routing-table-full callback fires, the route manager's prefs record status 1, and a dialog
 * activity is started. The test fills the modelled chip table by hand, installs the wallet, then
 * builds the started dialog with Robolectric and taps its only list entry.
 */
package com.android.nfc.cardemulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.android.nfc.R;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;
import com.oplus.nfc.common.NfcStackEventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AidTableFullTest {
    @Test
    public void routesTheChipRefusesMarkTheAidTableFullAndOpenTheTableFullScreen() {
        assertTrue(NfcHost.waitFor(() -> NfcChip.committedAidTable.containsKey("A000000809434544"), 20000));
        // A one-element array lets the anonymous observer set a flag that the waiting lambda
        // reads; a plain local would have to be effectively final.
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
            // Keys stay unique because size grows by one with each put: A00, A01 and so on up to
            // A062, which leaves 63 entries. The wallet brings two AIDs, so its commit cannot fit.
            NfcChip.aidTable.put("A0" + NfcChip.aidTable.size(), 1);
        }
        WalletApp.install();
        assertTrue(NfcHost.waitFor(() -> full[0], 5000));
        // The status is 1 here, where AidRoutingTest sees 0 after an install that fits.
        assertEquals(1, NfcService.getVendorNfcService().getRouteManager().prefs()
                .getAidRoutingTableStatus());
        // This only requires that the two wallet AIDs are not both committed; it does not check
        // which one, if either, was written.
        assertFalse(NfcChip.committedAidTable.containsKey("F0574C4C455402")
                && NfcChip.committedAidTable.containsKey("F0574C4C455401"));

        // the screen lists the wallet only (the NFC service is a system app) and uninstalls it on a tap
        Application app = RuntimeEnvironment.getApplication();
        // peek leaves the intent in place while waiting; getNextStartedActivity then takes it off
        // the queue.
        assertTrue(NfcHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TableFullDialogActivity.class.getName(), started.getComponent().getClassName());
        TableFullDialogActivity screen =
                Robolectric.buildActivity(TableFullDialogActivity.class, started).setup().get();
        ListView list = screen.findViewById(R.id.hce_app_list);
        assertEquals(1, list.getCount());
        // A tap on position 0 starts an activity whose data is the wallet's package URI.
        list.performItemClick(null, 0, 0);
        assertEquals("package:" + WalletApp.PACKAGE,
                shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
