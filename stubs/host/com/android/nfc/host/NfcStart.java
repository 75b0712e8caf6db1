// The start command's runner: Robolectric creates the program from its manifest (NfcApplication), the
// service boots on the chip stand-in; this prints the log and the service's dump. The chip type comes
// from -Dvendor.oplus.nfc.chip_version, chip events from -Dnfc.events (comma-separated up-calls of the
// device host without arguments, e.g. notifyRfFieldActivated,notifyRfFieldDeactivated); -Dnfc.tag=URI makes
// the chip find an NFC-A (Type 2) tag holding that URI record, which the service reads and dispatches.
package com.android.nfc.host;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;

import com.android.nfc.NfcService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileDescriptor;
import java.io.PrintWriter;

@RunWith(RobolectricTestRunner.class)
public class NfcStart {
    @Test
    public void start() {
        NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000);
        NfcHost.waitFor(() -> false, 2000); // the vendor layer finishes its enable work
        for (String event : System.getProperty("nfc.events", "").split(",")) {
            if (!event.isEmpty()) {
                NfcChip.report(event);
                NfcHost.waitFor(() -> false, 500);
            }
        }
        String tagUri = System.getProperty("nfc.tag", "");
        if (!tagUri.isEmpty()) {
            NfcChip.reportTag(new byte[] {0x04, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06},
                    new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
                    new byte[][] {{0x44, 0x00}, {}}, new byte[][] {{0x00}, {0x00}},
                    new NdefMessage(NdefRecord.createUri(tagUri)).toByteArray());
            NfcHost.waitFor(() -> false, 1000);
        }
        PrintWriter pw = new PrintWriter(System.out);
        NfcService.getInstance().dump(new FileDescriptor(), pw,
                System.getProperty("nfc.dump", "").isEmpty() ? new String[0]
                        : System.getProperty("nfc.dump").split(" "));
        pw.flush();
    }
}
