/*
 * Checks that the injector's wallet read-card flag follows the wallet's foreground activity only
 * while NFC is on. After an off/on cycle, the door-identify screen sets the flag and another
 * wallet screen clears it. Once NFC is off, the same screen leaves the flag false.
 */
package com.oplus.nfc.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.NfcAdapter;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcHost;
import com.oplus.app.OplusAppSwitchManager;
import com.oplus.nfc.OplusNfcInjector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WalletReadCardTest {
    static final String WALLET = "com.finshell.wallet";
    static final String DOOR_IDENTIFY = "com.finshell.wallet.doorx.ui.DoorIdentifyActivity";

    /**
     * Drives the public NfcAdapter, asserts it accepted the request, then polls NfcService for up
     * to 10 s until it reaches the matching state.
     */
    static void nfcTurnsTo(boolean on) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        assertTrue(on ? adapter.enable() : adapter.disable());
        int state = on ? NfcAdapter.STATE_ON : NfcAdapter.STATE_OFF;
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == state, 10000));
        // the vendor layer hears the end of the enable or disable
        NfcHost.waitFor(() -> false, 500);
    }

    @Test
    public void theWalletsDoorReadingScreenIsSeenWhileNfcIsOn() {
        // NFC is not enabled by the test itself, so it waits up to 20 s for the boot to bring it
        // on.
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));
        OplusAppSwitchManager apps = OplusAppSwitchManager.getInstance();
        OplusNfcInjector injector = OplusNfcInjector.getInstance();
        // the user turns NFC off and on: the monitor watches the wallet from the enable on
        nfcTurnsTo(false);
        nfcTurnsTo(true);

        // The flag is keyed on this package and activity pair; a different activity of the same
        // package clears it below.
        apps.onForegroundChanged(WALLET, DOOR_IDENTIFY);
        assertTrue(injector.isEntryWalletReadCard());
        apps.onForegroundChanged(WALLET, WALLET + ".MainActivity");
        assertFalse(injector.isEntryWalletReadCard());

        // NFC off: the wallet is no longer watched
        nfcTurnsTo(false);
        // The same screen as before, but NFC is now off, so the flag must stay false.
        apps.onForegroundChanged(WALLET, DOOR_IDENTIFY);
        assertFalse(injector.isEntryWalletReadCard());
    }
}
