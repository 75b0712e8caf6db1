package com.android.nfc;

import static org.junit.Assert.assertTrue;

import android.nfc.NfcAdapter;

import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;
import com.oplus.content.OplusFeatureConfigManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisableWhileOffTest {
    @BeforeClass
    public static void cnPhone() throws Exception {
        OplusFeatureConfigManager.getInstance().enableFeature("oplus.software.connectivity.region_CN");
    }

    @Test
    public void offWhileOffRunsNoDisableHooksAndALaterOnRunsTheVendorEnableWork() {
        NfcService service = NfcService.getInstance();
        // NFC starts off in the CN region; the user's first toggle is "off", then "on"
        assertTrue(NfcHost.waitFor(() -> service.mPrefs.contains(NfcService.PREF_NFC_ON), 20000));
        NfcChip.listenTechMask = -1;
        service.disable(true);
        service.enable();
        assertTrue(NfcHost.waitFor(() -> service.getState() == NfcAdapter.STATE_ON, 20000));
        // the vendor thread is still alive and sets the listen techs as NFC comes on
        assertTrue(NfcHost.waitFor(() -> NfcChip.listenTechMask != -1, 10000));
    }
}
