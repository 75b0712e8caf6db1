/*
 * Writes a remote-config feature file that turns NFC_RFLOG_OPEN on with APDU logging and L1 debug.
 * It has the feature manager reload the file, then sends the update-completed broadcast. The
 * service must restart NFC, which shows as "Disabling NFC" in its log, and must init the chip with
 * rfLogConf at 3. The finally block removes the file and its folder even when an assertion fails.
 */
package com.oplus.nfc.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.romupdate.NfcRomUpdateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RfLogSwitchTest {
    /**
     * The feature file goes into the folder where the update helper unpacks updates.
     */
    private static final File RUS_FEATURES = new File(NfcRomUpdateHelper.RUS_PATH, "nfc_feature.xml");

    @Test
    public void remoteConfigSwitchSetsTheRfLogMaskAndRestartsNfc() throws Exception {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().isNfcEnabled(), 20000));
        // This baseline of 0 shows that no RF log bits are set before the update.
        assertEquals(0, NfcChip.rfLogConf);
        try {
            // a remote-config update as the update helper unpacks and announces it
            RUS_FEATURES.getParentFile().mkdirs();
            Files.write(RUS_FEATURES.toPath(), ("<features><feature name=\"NFC_RFLOG_OPEN\" enable=\"true\">"
                    + "<property name=\"apdu_logging\" value=\"enable\" />"
                    + "<property name=\"L1_debug\" value=\"enable\" />"
                    + "</feature></features>").getBytes(StandardCharsets.UTF_8));
            // The reload comes before the broadcast, so the features already hold the new values
            // when the service reacts.
            NfcFeatureManager.getInstance().onFeatureUpdate();
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(NfcRomUpdateHelper.ACTION_NFC_RUS_COMPLETED),
                    Manifest.permission.WRITE_SECURE_SETTINGS);
            // NFC goes off and on again, and the chip gets APDU logging | L1 debug at its init
            assertTrue(NfcHost.waitFor(() -> NfcChip.rfLogConf == 3
                    && NfcService.getInstance().isNfcEnabled(), 10000));
            assertTrue(ShadowLog.getLogsForTag("NfcService").stream()
                    .anyMatch(l -> l.msg.equals("Disabling NFC")));
        } finally {
            // The folder delete succeeds only if the folder is empty, which it is once the file
            // has been removed.
            RUS_FEATURES.delete();
            RUS_FEATURES.getParentFile().delete();
        }
    }
}
