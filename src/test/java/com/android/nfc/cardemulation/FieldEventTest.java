package com.android.nfc.cardemulation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FieldEventTest {
    static boolean sent(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Lets the device's clock run in 50 ms steps, up to 3 s, until the condition holds. */
    static boolean afterSomeTime(BooleanSupplier condition) {
        for (int i = 0; i < 60; i++) {
            if (NfcHost.waitFor(condition, 20)) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return false;
    }

    @Test
    public void aReadersFieldIsBroadcastOnceItLastsAndWhenItEnds() {
        assertTrue(NfcHost.waitFor(() -> NfcChip.listenTechMask >= 0, 20000));
        NfcChip.report("notifyRfFieldActivated");
        // the state machine reports a field that lasts (500 + 100 ms)
        assertTrue(afterSomeTime(() -> sent("com.android.nfc_extras.action.RF_FIELD_ON_DETECTED")));
        NfcChip.report("notifyRfFieldDeactivated");
        // the end of the transaction: the field stays off for the state machine's overtime (1 s)
        assertTrue(afterSomeTime(() -> sent("com.android.nfc_extras.action.RF_FIELD_OFF_DETECTED")));
    }
}
