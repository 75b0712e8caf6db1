/*
 * Sends broadcasts and direct onReceive calls to the FeliCa, device-info, NDEF detection and boot
 * receivers. It checks each result broadcast and the state left in the service or preferences. The
 * steps run in order on one service: FeliCa and NDEF requests while NFC is on, then the boot
 * receiver, then a FeliCa request after NFC is turned off, which must fail. The last helper
 * flushes the main looper and picks the newest broadcast with the wanted action.
 */
package com.android.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.android.nfc.host.NfcHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtherStackReceiversTest {
    @Test
    public void receiversAnswerWithTheirResultBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        NfcService service = NfcService.getInstance();
        assertTrue(NfcHost.waitFor(() -> service.getState() == NfcAdapter.STATE_ON, 20000));

        // FeliCa, sent to the running program: the access mode and system code are kept, device info
        // carries the firmware id and version
        app.sendBroadcast(new Intent("com.android.nfc.CHANGE_FELICA_ACCESS_MODE")
                .putExtra("PACKAGE", "jp.example.wallet").putExtra("MODE", 1));
        // The result echoes the requested mode, and the service keeps that mode in its
        // preferences.
        assertEquals(1, last(app, "com.android.nfc.CHANGE_FELICA_ACCESS_MODE_RESULT").getIntExtra("MODE", 0));
        assertEquals(1, service.mPrefs.getInt(NfcService.PREF_FELICA_ACCESS_MODE, 0));
        app.sendBroadcast(new Intent("com.android.nfc.CHANGE_TARGET_FELICA_SYSTEM_CODE")
                .putExtra("PACKAGE", "jp.example.wallet")
                .putExtra("SYSTEM_CODE", new byte[] {(byte) 0x88, (byte) 0xB4}));
        Intent result = last(app, "com.android.nfc.CHANGE_TARGET_FELICA_SYSTEM_CODE_RESULT");
        assertEquals(0, result.getIntExtra("RESULT", -1));
        // Both system-code bytes are stored as sent and read back through loadSystemCode.
        assertArrayEquals(new byte[] {(byte) 0x88, (byte) 0xB4}, service.loadSystemCode());
        app.sendBroadcast(new Intent("com.android.nfc.GET_DEVICE_INFO"));
        Intent info = last(app, "com.android.nfc.GET_DEVICE_INFO_RESULT");
        assertEquals("android-", new String(info.getByteArrayExtra("FIRM_ID")));
        // trim strips surrounding whitespace from the version bytes before comparing.
        assertEquals("20", new String(info.getByteArrayExtra("FIRM_VERSION")).trim());

        // NDEF detection: off stops polling; a request without the setting fails
        new NdefDetectionSettingsReceiver().onReceive(app,
                new Intent("com.android.nfc.CHANGE_NDEF_DETECTION_SETTINGS")
                        .putExtra("PACKAGE", "com.example.reader").putExtra("NDEF_DETECTION", false));
        assertEquals(0, last(app, "com.android.nfc.CHANGE_NDEF_DETECTION_SETTINGS_RESULT")
                .getIntExtra("RESULT", -1));
        // A tech mask of 0 means discovery polls nothing, and the wait allows for the discovery
        // update to finish.
        assertTrue(NfcHost.waitFor(() -> service.mCurrentDiscoveryParameters.getTechMask() == 0, 10000));
        // The NDEF_DETECTION extra is left out here, so the receiver must answer with -1; the
        // default of 0 in getIntExtra makes a missing RESULT fail as well.
        new NdefDetectionSettingsReceiver().onReceive(app,
                new Intent("com.android.nfc.CHANGE_NDEF_DETECTION_SETTINGS").putExtra("PACKAGE", "x"));
        assertEquals(-1, last(app, "com.android.nfc.CHANGE_NDEF_DETECTION_SETTINGS_RESULT")
                .getIntExtra("RESULT", 0));

        // at boot the Bluetooth address is kept for sharing
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("AA:BB:CC:DD:EE:FF");
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The address is read back through BootReceiver's own shared-preference helper.
        assertEquals("AA:BB:CC:DD:EE:FF", BootReceiver.getOnSharedPreference(app,
                BootReceiver.PREF_BEAM_BT_ADDRESS));

        // with NFC off, the FeliCa access mode change fails
        service.disable(false);
        assertTrue(NfcHost.waitFor(() -> service.getState() == NfcAdapter.STATE_OFF, 10000));
        app.sendBroadcast(
                new Intent("com.android.nfc.CHANGE_FELICA_ACCESS_MODE").putExtra("PACKAGE", "p").putExtra("MODE", 1));
        Intent modeResult = last(app, "com.android.nfc.CHANGE_FELICA_ACCESS_MODE_RESULT");
        // With NFC off, the result is -1 and carries no MODE extra, unlike the reply on success.
        assertEquals(-1, modeResult.getIntExtra("RESULT", 0));
        assertFalse(modeResult.hasExtra("MODE"));
    }

    private static Intent last(Application app, String action) {
        // Idling first delivers pending broadcasts and their replies before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the end, so the most recent broadcast with that action is returned rather
        // than one from an earlier step.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        // When nothing matches, the test fails with the missing action in the message.
        throw new AssertionError("no " + action);
    }
}
