/*
 * Checks that operator policy flags override the public adapter toggles. With always-disable set,
 * disable succeeds, while enable returns false and leaves NFC off. With always-enable set instead,
 * enable succeeds, while disable returns false and leaves NFC on.
 */
package com.android.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.NfcAdapter;
import android.os.oplusdevicepolicy.OplusDevicepolicyManager;

import com.android.nfc.host.NfcHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OperatorPolicyTest {
    @Test
    public void alwaysDisableRefusesAnEnableAndAlwaysEnableADisable() {
        NfcService service = NfcService.getInstance();
        assertTrue(NfcHost.waitFor(service::isNfcEnabled, 20000));
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        OplusDevicepolicyManager policy = OplusDevicepolicyManager.getInstance();

        policy.setData("persist.sys.oplus.nfc.always_disable", "1", 1);
        assertTrue(adapter.disable());
        assertTrue(NfcHost.waitFor(() -> service.getState() == NfcAdapter.STATE_OFF, 10000));
        assertFalse(adapter.enable());
        // A fixed wait, so that a late state change would show up in the next assert.
        NfcHost.waitFor(() -> false, 500);
        assertEquals(NfcAdapter.STATE_OFF, service.getState());

        // Always-disable is cleared first, so only always-enable is active for the second half.
        policy.setData("persist.sys.oplus.nfc.always_disable", "0", 1);
        policy.setData("persist.sys.oplus.nfc.always_enable", "1", 1);
        assertTrue(adapter.enable());
        assertTrue(NfcHost.waitFor(service::isNfcEnabled, 10000));
        assertFalse(adapter.disable());
        NfcHost.waitFor(() -> false, 500);
        assertEquals(NfcAdapter.STATE_ON, service.getState());
    }
}
