/*
 * Drives host card emulation end to end. The wallet is installed and its PayService binder is
 * handed to the bind call. The test then feeds reader events through NfcChip.report and reads the
 * chip's sent frames. Later steps check that a response from an unbound messenger stays off the
 * air, that an unknown AID and the car-detect SELECT get their own answers, and the permission and
 * foreground rules on the default and preferred service calls.
 */
package com.android.nfc.cardemulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.cardemulation.HostApduService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.android.nfc.NfcInjector;
import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class HostCardEmulationTest {
    /**
     * This technology value goes with every host-emulation event; it is the same 0x01 bit
     * ListenConfigTest counts as listen type A.
     */
    static final int TECH_A = 0x01;

    /**
     * parseHex throws IllegalArgumentException on odd length or non-hex characters.
     */
    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    static String lastFrame() {
        // Returns the newest frame in upper-case hex, so it matches the expected strings. It reads
        // index size minus 1, so it throws on an empty list, and the first check waits for a frame
        // before calling it.
        return HexFormat.of().withUpperCase().formatHex(NfcChip.sentFrames.get(NfcChip.sentFrames.size() - 1));
    }

    @Test
    public void aReadersApdusReachTheWalletsServiceAndItsAnswerGoesBack() throws Exception {
        assertTrue(NfcHost.waitFor(() -> NfcChip.committedAidTable.containsKey("A000000809434544"), 20000));
        WalletApp.install();
        assertTrue(NfcHost.waitFor(() -> NfcChip.committedAidTable.containsKey("F0574C4C455401"), 5000));
        // binding the wallet's service yields its binder, as the system would
        Intent bind = new Intent(HostApduService.SERVICE_INTERFACE).setComponent(WalletApp.HCE);
        // Any bindService with this exact intent now returns the binder the set-up PayService
        // gives from onBind, so the NFC stack talks to a running service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, WalletApp.HCE, Robolectric.setupService(WalletApp.PayService.class).onBind(bind));

        NfcChip.report("notifyHostEmuActivated", TECH_A);
        // A SELECT of F0574C4C455401 ends with a 00 byte. PayService echoes the last byte and adds
        // 9000, so the expected frame is 009000.
        NfcChip.report("notifyHostEmuData", TECH_A, hex("00A4040007F0574C4C45540100"));
        assertTrue(NfcHost.waitFor(() -> !NfcChip.sentFrames.isEmpty(), 5000));
        assertEquals("009000", lastFrame());
        // Last byte 05, so the answer is 059000; that the frame changes shows the APDU went to the
        // same bound service.
        NfcChip.report("notifyHostEmuData", TECH_A, hex("80CA9F7F05"));
        assertTrue(NfcHost.waitFor(() -> "059000".equals(lastFrame()), 5000));

        // an answer from a service other than the one the APDUs go to stays off the air
        CardEmulationManager manager = NfcInjector.getInstance().getCardEmulationManager();
        // The reply carries 0A9000 from a messenger that is not the bound service's, so the frame
        // must stay 059000.
        Message other = Message.obtain(null, HostApduService.MSG_RESPONSE_APDU);
        other.getData().putByteArray(HostApduService.KEY_DATA, hex("0A9000"));
        other.replyTo = new Messenger(new Handler(Looper.getMainLooper()));
        manager.mMessenger.send(other);
        // The message is handled on the main looper; idling it makes sure it was processed before
        // the frame is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("059000", lastFrame());

        // an AID no service registers
        NfcChip.report("notifyHostEmuData", TECH_A, hex("00A4040005A0000000AA"));
        // No service registers this AID, so the stack answers by itself with 6A82, the ISO 7816
        // status for a file or application not found.
        assertTrue(NfcHost.waitFor(() -> "6A82".equals(lastFrame()), 5000));

        // a car reader's detect SELECT is answered by the car-detect manager: CED, open wallet, 9000
        NfcChip.report("notifyHostEmuData", TECH_A, hex("00A4040009A0000008094345447900"));
        assertTrue(NfcHost.waitFor(() -> "434544799000".equals(lastFrame()), 5000));
        NfcChip.report("notifyHostEmuDeactivated", TECH_A);

        // the default payment service is a setting: only a holder of WRITE_SECURE_SETTINGS sets it
        Application app = RuntimeEnvironment.getApplication();
        CardEmulationManager.CardEmulationInterface binder = manager.mCardEmulationInterface;
        // The test has not been granted WRITE_SECURE_SETTINGS yet, so the first call throws and
        // the same call succeeds after the grant.
        assertThrows(SecurityException.class, () -> binder.setDefaultServiceForCategory(0,
                WalletApp.HCE, CardEmulation.CATEGORY_PAYMENT));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        assertTrue(binder.setDefaultServiceForCategory(0, WalletApp.HCE, CardEmulation.CATEGORY_PAYMENT));

        // only the wallet, and only in the foreground, makes its service the preferred one
        shadowOf(app).grantPermissions(Manifest.permission.NFC);
        // The calling uid is still the test's own, not the wallet's, so naming the wallet's
        // service throws.
        assertThrows(SecurityException.class, () -> binder.setPreferredService(WalletApp.HCE));
        int walletUid = app.getPackageManager().getPackageUid(WalletApp.PACKAGE, 0);
        ShadowBinder.setCallingUid(walletUid);
        // Right uid, but the wallet is not in the foreground, so the call returns false instead of
        // throwing.
        assertFalse(binder.setPreferredService(WalletApp.HCE));
        shadowOf(app.getSystemService(ActivityManager.class)).setUidImportance(walletUid,
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        assertTrue(binder.setPreferredService(WalletApp.HCE));
        // After success the foreground service is reported as the wallet's package name.
        assertEquals(WalletApp.PACKAGE, manager.getForegroundService());
    }
}
