/*
 * Drives share mode on a phone set up as chip version 13 with the tap_to_share_with_ios property
 * on. Enabling share mode narrows the chip's poll mask to 0x08 and sets the silent tag-notify
 * property. A VAS frame reported by the chip then marks the RF event state machine's profile as
 * matched. Disabling share mode restores mask 0x0F and clears the property. Unlike the switch card
 * tests, no region or boot setup is done; the test only waits for NFC to turn on and for discovery
 * to start.
 */
package com.oplus.nfc.taptoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.nfc.NfcAdapter;
import android.os.SystemProperties;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;
import com.oplus.nfc.rfevents.NfcRfEventStateMachine;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class TapToShareModeTest {
    static final String SILENT = "persist.sys.oplus.nfc.disable_tag_notify.mode";

    @BeforeClass
    public static void anSn2xxPhoneSharingWithIos() {
        // The chip version is set as a Java system property, while the share flag is overridden on
        // the shadowed SystemProperties.
        System.setProperty("vendor.oplus.nfc.chip_version", "13");
        ShadowSystemProperties.override("ro.oplus.nfc.tap_to_share_with_ios", "true");
    }

    @Test
    public void shareModePollsOnlyNfcVUntilItEndsAndAnIphonesFramesMarkThePeerAPhone() {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));
        // Waits up to 5 s for discovery so that the poll mask read below is the one share mode
        // sets.
        assertTrue(NfcHost.waitFor(() -> NfcChip.discoveryEnabled, 5000));
        // the service holds the NFC permission its manifest asks for, as a system app does
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NFC);
        TapToShareEvent share = TapToShareEvent.getInstance();

        share.enableNfcShareMode(true);
        assertTrue(share.isNfcShareMode());
        assertEquals(0x08, NfcChip.pollTechMask);
        // The default here is false, and after disabling it is true, so each check fails if the
        // property was never written.
        assertTrue(SystemProperties.getBoolean(SILENT, false));

        // an iPhone's reader frames (VAS) seen by the chip: the peer is a phone, no card pop-up
        assertFalse(NfcRfEventStateMachine.getInstance().getProfileMatchResult());
        byte[] vas = HexFormat.of().parseHex("7E6A028905");
        // The frame goes through notifyNfcDebugInfo with its length, the same entry point the STR
        // traces use.
        NfcChip.report("notifyNfcDebugInfo", vas.length, vas);
        assertTrue(NfcRfEventStateMachine.getInstance().getProfileMatchResult());

        share.enableNfcShareMode(false);
        assertFalse(share.isNfcShareMode());
        assertEquals(0x0F, NfcChip.pollTechMask);
        assertFalse(SystemProperties.getBoolean(SILENT, true));
    }
}
