/*
 * Checks that an operator policy value set before the application starts decides the first-boot
 * NFC state: the stored on preference is written as false and NFC stays off.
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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = FirstBootOperatorDefaultTest.OperatorDefaultOffDevice.class)
public class FirstBootOperatorDefaultTest {
    /** A device whose operator policy says NFC starts off. */
    public static class OperatorDefaultOffDevice extends NfcApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate so the policy is already in place when NFC start-up reads
            // it.
            OplusDevicepolicyManager.getInstance().setData("persist.sys.oplus.nfc.defnfc", "0", 1);
            super.onCreate();
        }
    }

    @Test
    public void theOperatorsDefaultOffIsTheFirstBootStateAndIsKept() {
        NfcService service = NfcService.getInstance();
        assertTrue(NfcHost.waitFor(() -> service.mPrefs.contains(NfcService.PREF_NFC_ON), 20000));
        // The default is true, so only a stored false passes this assert.
        assertFalse(service.mPrefs.getBoolean(NfcService.PREF_NFC_ON, true));
        // A short fixed wait, so that a late enable would show up in the state check.
        NfcHost.waitFor(() -> false, 500);
        assertEquals(NfcAdapter.STATE_OFF, service.getState());
    }
}
