package com.android.nfc.cardemulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.nfc.cardemulation.AidGroup;
import android.nfc.cardemulation.CardEmulation;

import com.android.nfc.NfcInjector;
import com.android.nfc.NfcService;
import com.android.nfc.IRouteManager;
import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AidRoutingTest {
    @Test
    public void theAidsOfInstalledServicesAndTheDefaultRoutesReachTheChip() throws Exception {
        // NFC on: the car-detect service's prefix AID, committed; once the boot's secure-element
        // choice has settled, NFC coming on again adds the T4T NFCEE AID
        assertTrue(NfcHost.waitFor(() -> NfcChip.committedAidTable.containsKey("A000000809434544"), 20000));
        NfcService.getInstance().disable(false);
        NfcService.getInstance().enable();
        assertTrue(NfcHost.waitFor(() -> NfcChip.committedAidTable.containsKey("D2760000850101")
                && NfcChip.committedAidTable.containsKey("A000000809434544"), 20000));
        assertEquals(0x7F, (int) NfcChip.committedAidTable.get("D2760000850101"));
        assertEquals(0, (int) NfcChip.committedAidTable.get("A000000809434544"));
        // default routes from the route manager's prefs: ISO-DEP protocol, techs A/B/F, empty AID
        assertTrue(NfcChip.routingEntries.stream().anyMatch(e -> e[0] == 0x02 && e[1] == 0x01));
        assertTrue(NfcChip.routingEntries.stream().anyMatch(e -> e[0] == 0x04 && e[1] == 0x07));
        assertEquals(0, NfcChip.emptyAidRoute >> 8);

        // a wallet app comes: its HCE AIDs go to the host, its off-host AID to the eSE
        WalletApp.install();
        assertTrue(NfcHost.waitFor(() -> NfcChip.committedAidTable.containsKey("F0574C4C455402"), 5000));
        assertEquals(0, (int) NfcChip.committedAidTable.get("F0574C4C455401"));
        assertEquals(IRouteManager.SE.ESE.routeValue(),
                (int) NfcChip.committedAidTable.get("F0574C4C455402"));
        assertEquals(0, NfcService.getVendorNfcService().getRouteManager().prefs()
                .getAidRoutingTableStatus());

        // it adds an AID to its own service at run time; another app cannot add one to the wallet's
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.NFC);
        CardEmulationManager.CardEmulationInterface binder =
                NfcInjector.getInstance().getCardEmulationManager().mCardEmulationInterface;
        AidGroup group = new AidGroup(List.of("F0574C4C455403"), CardEmulation.CATEGORY_OTHER);
        assertThrows(SecurityException.class,
                () -> binder.registerAidGroupForService(0, WalletApp.HCE, group));
        ShadowBinder.setCallingUid(app.getPackageManager().getPackageUid(WalletApp.PACKAGE, 0));
        assertTrue(binder.registerAidGroupForService(0, WalletApp.HCE, group));
        assertTrue(NfcHost.waitFor(() -> NfcChip.committedAidTable.containsKey("F0574C4C455403"), 5000));

        // it goes: its AIDs leave the chip's table, the others stay
        WalletApp.uninstall();
        assertTrue(NfcHost.waitFor(() -> !NfcChip.committedAidTable.containsKey("F0574C4C455401"), 5000));
        assertNull(NfcChip.committedAidTable.get("F0574C4C455402"));
        assertTrue(NfcChip.committedAidTable.containsKey("A000000809434544"));
    }
}
