/*
 * Checks the HAL path through NFC bring-up and teardown. Opening yields the open, post-init and
 * pre-discover completions in that order. A raw frame sent through the service reaches the HAL
 * unchanged, and disable ends in a close completion.
 */
package com.android.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.nfc.V1_0.NfcEvent;
import android.hardware.nfc.V1_2.NfcHal;
import android.nfc.NfcAdapter;

import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HalHelperTest {
    @Test
    public void theChipsHalHelperOpensWritesToAndClosesTheHal() {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));
        // The whole list is compared at once, so any extra or reordered event fails the test.
        assertEquals(Arrays.asList(NfcEvent.OPEN_CPLT, NfcEvent.POST_INIT_CPLT, NfcEvent.PRE_DISCOVER_CPLT),
                NfcChip.halEvents);

        // Only the frame's arrival at the HAL unchanged is checked, not its meaning.
        byte[] frame = {0x20, 0x00, 0x01, 0x00};
        assertTrue(NfcService.getInstance().sendData(frame));
        assertArrayEquals(frame, NfcHal.getInstance().getLastWrite());

        NfcService.getInstance().disable(false);
        assertTrue(NfcHost.waitFor(() -> NfcChip.halEvents.contains(NfcEvent.CLOSE_CPLT), 10000));
    }
}
