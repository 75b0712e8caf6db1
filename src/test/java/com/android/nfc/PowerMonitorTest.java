/*
 * Checks that a change event from the NFC device node makes the service restart the NFC stack, but
 * no more than once per day of system clock. A receiver on adapter-state broadcasts adds one to
 * mTurnedOff for each turning-off state, and restarts() reads that count. The test waits for NFC
 * to be on and for the device path to be watched, then sends one event and waits for exactly one
 * restart with NFC back on. It sends a second event that must change nothing, then moves the
 * shadow clock forward a day and expects a second restart.
 */
package com.android.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;

import com.android.nfc.host.NfcHost;
import com.android.nfc.host.ShadowNfcUEventObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PowerMonitorTest {
    /**
     * The device path each event carries; an event only counts once the observer watches this
     * exact string.
     */
    static final String NFC_DEVICE = "DEVPATH=/devices/virtual/misc/nfc";

    /**
     * Starts at zero and only grows, by one per turning-off broadcast.
     */
    final AtomicInteger mTurnedOff = new AtomicInteger();

    @Test
    public void anNfcUeventRestartsTheStackAtMostOncePerDay() {
        NfcService service = NfcService.getInstance();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only STATE_TURNING_OFF counts, so the other broadcasts of one restart add
                // nothing; a broadcast without the extra reads as 0, which is no adapter state,
                // and is ignored.
                if (intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, 0) == NfcAdapter.STATE_TURNING_OFF) {
                    mTurnedOff.incrementAndGet();
                }
            }
        }, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        assertTrue(NfcHost.waitFor(service::isNfcEnabled, 20000));
        assertTrue(NfcHost.waitFor(() -> ShadowNfcUEventObserver.isWatched(NFC_DEVICE), 10000));

        ShadowNfcUEventObserver.send("ACTION=change", NFC_DEVICE, "clkreq high=1");
        assertTrue(NfcHost.waitFor(() -> restarts() == 1 && service.isNfcEnabled(), 10000));
        // The path is watched anew after the restart, and the next event is sent only once this
        // holds.
        assertTrue(NfcHost.waitFor(() -> ShadowNfcUEventObserver.isWatched(NFC_DEVICE), 10000));

        ShadowNfcUEventObserver.send("ACTION=change", NFC_DEVICE, "clkreq high=1");
        // Lets half a second pass with a condition that never holds, so a wrongly started second
        // restart would have time to show in the count.
        NfcHost.waitFor(() -> false, 500);
        assertEquals(1, restarts());

        // A full day on the shadow clock puts the next event outside the once-per-day limit, so it
        // restarts the stack again.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        ShadowNfcUEventObserver.send("ACTION=change", NFC_DEVICE, "clkreq high=1");
        assertTrue(NfcHost.waitFor(() -> restarts() == 2 && service.isNfcEnabled(), 10000));
    }

    /** How often NFC went off: each restart turns it off and on again. */
    int restarts() {
        return mTurnedOff.get();
    }
}
