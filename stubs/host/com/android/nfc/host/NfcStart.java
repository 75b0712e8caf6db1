// The start command's runner: Robolectric creates the program from its manifest (NfcApplication), the
// service boots on the chip stand-in; this prints the log and the service's dump. The chip type comes
// from -Dvendor.oplus.nfc.chip_version, chip events from -Dnfc.events (comma-separated up-calls of the
// device host without arguments, e.g. notifyRfFieldActivated,notifyRfFieldDeactivated).
package com.android.nfc.host;

import android.nfc.NfcAdapter;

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
        NfcHost.waitFor(() -> NfcChip.listenTechMask >= 0, 10000);
        for (String event : System.getProperty("nfc.events", "").split(",")) {
            if (!event.isEmpty()) {
                NfcChip.report(event);
                NfcHost.waitFor(() -> false, 500);
            }
        }
        PrintWriter pw = new PrintWriter(System.out);
        NfcService.getInstance().dump(new FileDescriptor(), pw,
                System.getProperty("nfc.dump", "").isEmpty() ? new String[0]
                        : System.getProperty("nfc.dump").split(" "));
        pw.flush();
    }
}
