/*
 * Drives the NFC service through a simulated chip to check the touch flow for the app named by
 * AlipayTouchManager.ALIPAY_PKG_NAME. A helper reports an lxdebug touch frame, then a tag carrying
 * a URI record and an application record, and nextStarted waits for the next activity the shadowed
 * application starts. With the keyguard unlocked, the tag goes to normal dispatch. With it locked,
 * the frame turns on touch mode and changes the poll mask, and the tag opens the guide dialog.
 * Confirming the dialog and a later ACTION_USER_PRESENT hand the tag's intent to the app. Every
 * step shares the singleton manager and the simulated chip, so the steps must run in this order.
 */
package com.oplus.nfc.alipayTouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;

import com.android.nfc.NfcRootActivity;
import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class AlipayTouchTest {
    /** The lxdebug frame of a reader asking for the wallet by touch (18 ... 0301). */
    static final byte[] TOUCH_FRAME = HexFormat.of().parseHex("18A1B2C3D4E5F60301");
    /**
     * The URI record gives the https scheme that the test's intent filter matches, and the
     * application record names the app's package.
     */
    static final NdefMessage ALIPAY_TAG = new NdefMessage(
            NdefRecord.createUri("https://render.example.com/p/s/ulink/?code=1"),
            NdefRecord.createApplicationRecord(AlipayTouchManager.ALIPAY_PKG_NAME));

    /**
     * Polls for up to 5 s until an activity start is recorded, then pops it. Each call therefore
     * takes the oldest start off the shadow's queue, and the next call sees the one after it.
     */
    static Intent nextStarted(Application app) {
        NfcHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Reports the touch frame as a debug notification and waits 100 ms. It then presents a tag
     * whose second UID byte is uidByte, with NFC-A and Ultralight technologies and the message as
     * its NDEF content. The returned FieldTag lets the caller take the tag out of the field.
     */
    static NfcChip.FieldTag readerTouchesAndTagIsRead(byte uidByte) {
        NfcChip.report("notifyNfcDebugInfo", TOUCH_FRAME.length, TOUCH_FRAME);
        // The condition never holds, so this only waits 100 ms, giving the service time to handle
        // the frame before the tag arrives.
        NfcHost.waitFor(() -> false, 100);
        return NfcChip.reportTag(new byte[] {0x04, uidByte, 0x02, 0x03, 0x04, 0x05, 0x06},
                new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
                new byte[][] {{0x44, 0x00}, {}}, new byte[][] {{0x00}, {0x00}}, ALIPAY_TAG.toByteArray());
    }

    @Test
    public void aLockedPhoneTouchedByAReaderShowsTheGuideWhoseConfirmOpensTheApp() {
        // Waits up to 20 s for the simulated chip to report discovery enabled, because nothing
        // below works before that.
        assertTrue(NfcHost.waitFor(() -> NfcChip.discoveryEnabled, 20000));
        Application app = RuntimeEnvironment.getApplication();
        // the service holds the NFC permission for its own reads of the tag, as on a device
        shadowOf(app).grantPermissions(Manifest.permission.NFC);
        // Installs the app's package and a component with an NDEF_DISCOVERED https filter, so the
        // package manager has a match for the tag's intent.
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = AlipayTouchManager.ALIPAY_PKG_NAME;
        shadowOf(app.getPackageManager()).installPackage(alipay);
        ComponentName pay = new ComponentName(AlipayTouchManager.ALIPAY_PKG_NAME, "com.example.pay.NfcActivity");
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(pay);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(pay, filter);
        // This shadowed keyguard is switched below between the unlocked and locked paths.
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);

        // unlocked: the frame changes nothing and the tag is dispatched as any other
        NfcChip.FieldTag first = readerTouchesAndTagIsRead((byte) 1);
        Intent dispatched = nextStarted(app);
        assertEquals(NfcRootActivity.class.getName(), dispatched.getComponent().getClassName());
        // Takes the first tag out of the field before the locked pass and checks that the unlocked
        // frame left touch mode off.
        first.remove();
        assertFalse(AlipayTouchManager.getInstance().isAliPayTouchMode());

        // locked: the frame turns the screen's polling on, and the tag opens the guide screen
        shadowOf(keyguard).setIsDeviceLocked(true);
        shadowOf(keyguard).setKeyguardLocked(true);
        // frames less than a second apart count once
        NfcHost.waitFor(() -> false, 1100);
        readerTouchesAndTagIsRead((byte) 2);
        // Touch mode is set asynchronously, so it is polled for up to 2 s before the chip's poll
        // mask is compared with 47.
        assertTrue(NfcHost.waitFor(() -> AlipayTouchManager.getInstance().isAliPayTouchMode(), 2000));
        assertEquals(47, NfcChip.pollTechMask);
        Intent guide = nextStarted(app);
        assertEquals(HceGuideDialogActivity.class.getName(), guide.getComponent().getClassName());

        // Builds the guide activity from the intent that started it, then clicks the confirm
        // button of the latest dialog it showed.
        HceGuideDialogActivity activity = Robolectric.buildActivity(HceGuideDialogActivity.class, guide)
                .setup().get();
        ShadowDialog.getLatestDialog().findViewById(com.android.nfc.R.id.btnConfirm).performClick();
        // the user unlocks: the tag's intent goes to the app
        shadowOf(keyguard).setIsDeviceLocked(false);
        shadowOf(keyguard).setKeyguardLocked(false);
        // Confirming finishes the activity right away, while the tag's intent waits for
        // USER_PRESENT, which is sent only after the keyguard is cleared.
        assertTrue(activity.isFinishing());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Intent root = nextStarted(app);
        assertEquals(NfcRootActivity.class.getName(), root.getComponent().getClassName());
        // The root activity carries the real target in its "launchIntent" extra, and that intent's
        // package must be the app's.
        Intent launch = root.getParcelableExtra("launchIntent", Intent.class);
        assertEquals(AlipayTouchManager.ALIPAY_PKG_NAME, launch.getPackage());
    }
}
