package com.oplus.nfc.smartswitchcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;

import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;
import com.oplus.nfc.seroute.SecureElementSelector;
import com.oplus.nfc.str.ProfileCompare;
import com.oplus.nfc.str.StrProfileMatch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StrReaderProfileTest {
    /** A security gate (the asset's security_sz20): field on, A, B, A, B 20 ms apart, field off. */
    static final int[][] GATE = {{0, 0x08}, {10, 0x11}, {30, 0x21}, {50, 0x11}, {70, 0x21}, {100, 0x09}};
    /** A door reader no asset profile knows: field on, F, A every 300 ms, field off. */
    static final int[][] DOOR = {{0, 0x08}, {300, 0x31}, {600, 0x11}, {900, 0x31}, {1200, 0x09}};

    @BeforeClass
    public static void phone() throws Exception {
        SwitchCardPhone.beforeBoot();
    }

    /** The chip's STR trace: each event a type-1 record (s, ms, trigger) from second 7 on. */
    static byte[] trace(int[][] events) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] event : events) {
            out.write(0x17);
            out.writeBytes(new byte[] {7, 0, (byte) event[0], (byte) (event[0] >> 8), 0, 0, (byte) event[1]});
        }
        return out.toByteArray();
    }

    /** The reader polls: its field goes on and off three times. */
    static void readerPolls() {
        for (int i = 0; i < 3; i++) {
            NfcChip.report("notifyRfFieldActivated");
            NfcChip.report("notifyRfFieldDeactivated");
        }
    }

    /** STR turns on after three field-ons; what the chip sees while the reader goes on polling. */
    static void readerSwipes(int[][] events) {
        readerPolls();
        assertTrue(SwitchCardPhone.waitForClock(() -> NfcChip.fieldDetectTimeout == 1000, 2));
        readerPolls();
        NfcHost.waitFor(() -> false, 200);
        byte[] trace = trace(events);
        NfcChip.report("notifyNfcDebugInfo", trace.length, trace);
    }

    /** Boots the phone with smart switching on and the wallet's cards on the eSE, as STR needs. */
    static void bootWithCardsOnTheEse() {
        SwitchCardPhone.boot();
        SwitchCardPhone.walletWithAccessAndBusCard();
        assertTrue(SwitchCardPhone.completeBoot());
        // the user picks the eSE, where the wallet's cards are
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                SecureElementSelector.NFC_MULTISE_ACTIVE, "Embedded SE");
        // the service holds the NFC permission its manifest asks for, as a system app does
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NFC);
    }

    @Test
    public void strMatchesAGateToTheAssetAndADoorToTheCardsSavedProfile() {
        bootWithCardsOnTheEse();
        StrProfileMatch str = StrProfileMatch.getInstance();

        // a security gate: matched to the asset's profile (a mis-pop-up scene: no bus-card record)
        readerSwipes(GATE);
        assertTrue(SwitchCardPhone.waitForClock(str::isMatchMissPopProfile, 1));
        assertEquals(ProfileCompare.KEY_SECURITY_SZ, ProfileCompare.getInstance().getEndpointReaderType());
        // the chip watches the field for its window only; the match lasts the polling wait (5 s)
        assertTrue(SwitchCardPhone.waitForClock(() -> NfcChip.fieldDetectTimeout == 0, 2));
        assertTrue(SwitchCardPhone.waitForClock(() -> !str.isMatchMissPopProfile(), 6));

        // the access card's door, whose trace an earlier swipe saved under the card's uid: the
        // switch-card match
        String uidProfile = "11223344_0";
        RuntimeEnvironment.getApplication().getSharedPreferences(StrProfileSave.PREF_UID_PROFILE_CONFIG,
                Context.MODE_PRIVATE).edit().putString(uidProfile, "[{\"timediff\":0.0,\"type\":8},"
                + "{\"timediff\":0.3,\"type\":3},{\"timediff\":0.3,\"type\":1},{\"timediff\":0.3,\"type\":3},"
                + "{\"timediff\":0.3,\"type\":9}]").commit();
        readerSwipes(DOOR);
        assertTrue(SwitchCardPhone.waitForClock(str::isMatchSwitchCardProfile, 1));
        assertFalse(str.isMatchMissPopProfile());
        assertEquals(uidProfile, ProfileCompare.getInstance().getMatchedUid());
    }
}
