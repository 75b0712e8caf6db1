package com.oplus.nfc.log;

import static org.junit.Assert.assertTrue;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;
import com.oplus.nfc.ndkhelper.LogCollectionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class RollingLogTest {
    private static final File LOG_FOLDER = new File("/data/vendor/nfc/log/");

    /** True when one of the rolling NFC log files holds a line with all the parts. */
    private static boolean logged(String... parts) {
        File[] files = LOG_FOLDER.listFiles((dir, name) -> name.startsWith("nfc_log_") && name.endsWith(".log"));
        if (files == null) {
            return false;
        }
        for (File file : files) {
            try {
                for (String line : Files.readAllLines(file.toPath())) {
                    boolean all = true;
                    for (String part : parts) {
                        all &= line.contains(part);
                    }
                    if (all) {
                        return true;
                    }
                }
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    @Test
    public void hciTransactionAndNciPacketReachTheRollingLog() {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().isNfcEnabled(), 20000));
        // values of this run only, so lines of earlier runs in the same files do not count
        byte[] aid = new byte[8];
        byte[] packet = new byte[6];
        new Random().nextBytes(aid);
        new Random().nextBytes(packet);
        String aidHex = hex(aid);

        NfcChip.report("notifyTransactionListeners", aid, new byte[] {(byte) 0x81, 0x01, 0x00}, "eSE1");
        assertTrue(NfcHost.waitFor(() -> logged(" I NfcHci ", "HCI{\"aid\":\"" + aidHex + "\", \"reader\":\"eSE1\""), 5000));

        // the NFC library hands its NCI traffic to the log through the helper
        LogCollectionHelper.logNci(1, packet);
        assertTrue(NfcHost.waitFor(() -> logged(" I NfcNci ", "RX " + hex(packet)), 5000));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
