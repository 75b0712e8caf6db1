package com.oplus.nfc.smartswitchcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.nfc.host.NfcHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StrDoorLearnTest {
    @BeforeClass
    public static void phone() throws Exception {
        SwitchCardPhone.beforeBoot();
    }

    @Test
    public void aDoorSwipedWithTheAccessCardIsLearnedAndLaterSwitchesToIt() {
        StrReaderProfileTest.bootWithCardsOnTheEse();
        // the access card at the door: its trace is saved under the card's uid once the user has
        // not switched for the user-switch wait (20 s)
        StrReaderProfileTest.readerSwipes(StrReaderProfileTest.DOOR);
        assertTrue(SwitchCardPhone.waitForClock(() -> RuntimeEnvironment.getApplication().getSharedPreferences(
                StrProfileSave.PREF_UID_PROFILE_CONFIG, Context.MODE_PRIVATE).contains("11223344_0"), 25));

        // a second door (another reader: field on, B every 500 ms, field off) goes to the next free
        // slot and the first door's profile stays
        StrReaderProfileTest.readerSwipes(new int[][] {{0, 0x08}, {500, 0x21}, {1000, 0x21}, {1500, 0x21}, {2000, 0x09}});
        assertTrue(SwitchCardPhone.waitForClock(() -> RuntimeEnvironment.getApplication().getSharedPreferences(
                StrProfileSave.PREF_UID_PROFILE_CONFIG, Context.MODE_PRIVATE).getAll().keySet()
                .equals(Set.of("11223344_0", "11223344_1")), 25));

        // with the bus card as the default, the first door switches to the access card (the
        // dispatcher asks for a switch at most every 5 s of wall time)
        NfcHost.waitFor(() -> false, 5000);
        SwitchCardPhone.walletShows(SwitchCardPhone.BUS_AID, "buscard");
        StrReaderProfileTest.readerSwipes(StrReaderProfileTest.DOOR);
        assertTrue(SwitchCardPhone.waitForClock(() -> !SwitchCardPhone.switchRequests().isEmpty(), 3));
        assertEquals(List.of(SwitchCardPhone.ACCESS_AID), SwitchCardPhone.switchRequests());
    }
}
