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

        // with the bus card as the default, the same door switches to the access card (the
        // dispatcher asks for a switch at most every 5 s of wall time)
        NfcHost.waitFor(() -> false, 5000);
        SwitchCardPhone.walletShows(SwitchCardPhone.BUS_AID, "buscard");
        StrReaderProfileTest.readerSwipes(StrReaderProfileTest.DOOR);
        assertTrue(SwitchCardPhone.waitForClock(() -> !SwitchCardPhone.switchRequests().isEmpty(), 3));
        assertEquals(List.of(SwitchCardPhone.ACCESS_AID), SwitchCardPhone.switchRequests());
    }
}
