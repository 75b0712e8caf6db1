/*
 * Checks that when the secure element service's binder is replaced, the NFC service connects to
 * the new one and the injector builds a new mActiveOrDeactive task. The old task is captured
 * before the restart so assertNotSame can prove it was replaced rather than reused.
 */
package com.android.nfc;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.nfc.NfcAdapter;

import com.android.nfc.host.NfcHost;
import com.android.nfc.host.SecureElementServiceHost;
import com.oplus.nfc.ActiveOrDeactiveTask;
import com.oplus.nfc.OplusNfcInjector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeServiceUpTest {
    @Test
    public void theSecureElementServiceComingUpAgainIsReconnected() {
        NfcService service = NfcService.getInstance();
        assertTrue(NfcHost.waitFor(() -> service.getState() == NfcAdapter.STATE_ON, 20000));
        // Before the restart the service holds the very binder the host currently publishes.
        assertSame(SecureElementServiceHost.get(), service.mSEService.asBinder());
        ActiveOrDeactiveTask task = OplusNfcInjector.getInstance().mActiveOrDeactive;

        SecureElementServiceHost.restart();

        // Compared by identity, so only the binder get() returns after the restart ends the wait.
        assertTrue(NfcHost.waitFor(() -> service.mSEService.asBinder() == SecureElementServiceHost.get(), 5000));
        assertNotSame(task, OplusNfcInjector.getInstance().mActiveOrDeactive);
    }
}
