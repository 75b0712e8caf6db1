/*
 * Checks the real-time switch path. The phone boots with smart switching on and both wallet cards
 * in the card table. A field-on, followed by a reader selecting the PPSE application, then makes
 * the service broadcast exactly one switch request, for the bus card's aid.
 */
package com.oplus.nfc.smartswitchcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.nfc.host.NfcChip;
import com.oplus.nfc.util.CplcUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RealTimeSwitchTest {
    @BeforeClass
    public static void phone() throws Exception {
        SwitchCardPhone.beforeBoot();
    }

    @Test
    public void aTransitReaderSelectingItsAidSwitchesTheAccessCardToTheBusCard() {
        SwitchCardPhone.boot();
        SwitchCardPhone.walletWithAccessAndBusCard();
        assertTrue(SwitchCardPhone.completeBoot());

        NfcChip.report("notifyRfFieldActivated");
        // the gate selects the transit application (PPSE)
        String ppse = RealTimeSwitchCardManager.PPSE_AID;
        // The chip event carries the selected aid twice: once as the bytes from
        // CplcUtils.toByteArray and once as text.
        NfcChip.report("notifyRFSelectApplet", CplcUtils.toByteArray(ppse), ppse);
        // waitForClock checks for 200 ms, then idles the main looper one second, up to five times
        // before a last check.
        assertTrue(SwitchCardPhone.waitForClock(() -> !SwitchCardPhone.switchRequests().isEmpty(), 5));
        assertEquals(List.of(SwitchCardPhone.BUS_AID), SwitchCardPhone.switchRequests());
    }
}
