/*
 * Follows one NDEF URI tag from the chip to an app. The reported tag starts NfcRootActivity, which
 * carries the NDEF_DISCOVERED launch intent with the URI and the Tag, and the Tag is then read
 * back through Ndef with and without the NFC permission. Removing the tag must broadcast the
 * disconnect action and leave the service with no tag present. A second tag that lists only NfcA
 * then checks the NDEF type given to it.
 */
package com.android.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;

import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;
import com.oplus.nfc.dispatch.NfcDispatchManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TagDispatchTest {
    /**
     * Bytes above 0x7F need the casts because Java bytes are signed.
     */
    static final byte[] UID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, 0x06};

    @Test
    public void anNdefUriTagStartsTheAppForItsUriAndItsLeavingIsBroadcast() throws Exception {
        assertTrue(NfcHost.waitFor(() -> NfcChip.discoveryEnabled, 20000));
        Application app = RuntimeEnvironment.getApplication();
        // the reader app holds the NFC permission
        shadowOf(app).grantPermissions(Manifest.permission.NFC);
        ComponentName reader = new ComponentName("com.example.reader", "com.example.reader.LinkActivity");
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(reader);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(reader, filter);

        NdefMessage uri = new NdefMessage(NdefRecord.createUri("https://example.com/t/1"));
        // The two byte arrays run in step with the technology list, their first entries for NFC_A
        // and their second for MIFARE_ULTRALIGHT; the returned handle later takes the tag out of
        // the field.
        NfcChip.FieldTag fieldTag = NfcChip.reportTag(UID,
                new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
                new byte[][] {{0x44, 0x00}, {}}, new byte[][] {{0x00}, {0x00}}, uri.toByteArray());
        // peek leaves the intent in place so getNextStartedActivity can take it next.
        assertTrue(NfcHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));

        // NfcRootActivity starts the NDEF intent of the URI, with the tag read from the chip
        Intent root = shadowOf(app).getNextStartedActivity();
        assertEquals(NfcRootActivity.class.getName(), root.getComponent().getClassName());
        Intent launch = root.getParcelableExtra("launchIntent", Intent.class);
        assertEquals(NfcAdapter.ACTION_NDEF_DISCOVERED, launch.getAction());
        assertEquals(Uri.parse("https://example.com/t/1"), launch.getData());
        Tag tag = launch.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class);
        // The tag's id is the UID given to reportTag.
        assertArrayEquals(UID, tag.getId());
        // the app reads the tag through its Tag, answered by the chip
        Ndef ndef = Ndef.get(tag);
        ndef.connect();
        // The message read back equals the one encoded, by NdefMessage equality.
        assertEquals(uri, ndef.getNdefMessage());
        // an app without it may not use the tag
        shadowOf(app).denyPermissions(Manifest.permission.NFC);
        // The same connected Ndef object now throws, so the permission is checked on each read,
        // not only at connect.
        assertThrows(SecurityException.class, ndef::getNdefMessage);

        fieldTag.remove();
        assertTrue(NfcHost.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> NfcDispatchManager.ACTION_TAG_DISCONNECTED.equals(i.getAction())), 5000));
        // Once the disconnect broadcast has gone out, the service no longer reports a tag.
        assertFalse(NfcService.getInstance().isTagPresent());

        // a Type 2 tag that shows only NfcA reads as a Type 2 NDEF tag
        NfcChip.reportTag(UID, new int[] {TagTechnology.NFC_A}, new byte[][] {{0x44, 0x00}},
                new byte[][] {{0x00}}, uri.toByteArray());
        // The earlier started activity was consumed, so this wait ends only on the new launch.
        assertTrue(NfcHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        launch = shadowOf(app).getNextStartedActivity().getParcelableExtra("launchIntent", Intent.class);
        tag = launch.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class);
        // Even without the MIFARE_ULTRALIGHT entry the tag gets Ndef, typed as NFC Forum Type 2.
        assertEquals(Ndef.NFC_FORUM_TYPE_2, Ndef.get(tag).getType());
    }
}
