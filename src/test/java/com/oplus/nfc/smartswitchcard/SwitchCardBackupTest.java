/*
 * Backs up fingerprints through the phone-moving plugins and restores them in the same run. Two
 * access-card fingerprints are added, and one is removed between onCreate and onPrepare. The
 * backup must then write a single line under the engine root and report br_result 1. The restore
 * stores the remaining fingerprint in the shared preferences as JSON under restore_, its uid and
 * its fpId. Gson reads it back there with its aid and latitude intact.
 */
package com.oplus.nfc.smartswitchcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;
import com.oplus.nfc.smartswitchcard.backup.PhoneMovingBackupPlugin;
import com.oplus.nfc.smartswitchcard.backup.PhoneMovingRestorePlugin;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SwitchCardBackupTest {
    @BeforeClass
    public static void phone() throws Exception {
        SwitchCardPhone.beforeBoot();
        ShadowSystemProperties.override("ro.build.version.oplusrom.confidential", "V14.0");
    }

    @Test
    public void aBackupWritesTheFingerprintsUnderTheRootAndARestoreGivesThemBack() throws Exception {
        SwitchCardPhone.boot();
        SwitchCardPhone.walletWithAccessAndBusCard();
        assertTrue(SwitchCardPhone.completeBoot());
        OplusFingerprint fp = new OplusFingerprint(SwitchCardPhone.ACCESS_AID, "11223344", "accesscard",
                System.currentTimeMillis());
        fp.setGps(new double[] {31.23, 121.47, 20});
        // Both fingerprints share the access aid but have different uids; only the first one gets
        // a position.
        OplusLocationManager.getInstance().addMoveInFingerprint(fp);
        OplusFingerprint gone = new OplusFingerprint(SwitchCardPhone.ACCESS_AID, "55667788", "accesscard",
                System.currentTimeMillis());
        OplusLocationManager.getInstance().addMoveInFingerprint(gone);

        String root = RuntimeEnvironment.getTempDirectory().create("br").toString();
        PhoneMovingBackupPlugin backup = new PhoneMovingBackupPlugin();
        backup.onCreate(RuntimeEnvironment.getApplication(), new BRPluginHandler(), new BREngineConfig(root));
        // a fingerprint removed before the backup runs leaves the other written once
        OplusLocationManager.getInstance().removeFp(gone, null);
        backup.onPrepare(new Bundle());
        backup.onBackup(new Bundle());
        assertEquals(1, backup.onDestroy(new Bundle()).getInt("br_result"));
        // The path is written out literally here, while the restore test builds it from
        // BACKUP_FOLDER. One line is expected because one fingerprint is left.
        assertEquals(1, Files.readAllLines(new File(root, "Setting/NFC/SmartSwitchCard.xml").toPath()).size());

        PhoneMovingRestorePlugin restore = new PhoneMovingRestorePlugin();
        // A new restore plugin reads from the same root the backup wrote to.
        restore.onCreate(RuntimeEnvironment.getApplication(), new BRPluginHandler(), new BREngineConfig(root));
        restore.onPrepare(new Bundle());
        restore.onRestore(new Bundle());
        // an access card's fingerprint comes back keyed by its uid
        String key = "restore_11223344_" + fp.getFpId();
        OplusFingerprint back = new com.google.gson.Gson().fromJson(
                AidSwitchManager.getInstance().mPrefs.getString(key, null), OplusFingerprint.class);
        assertEquals(SwitchCardPhone.ACCESS_AID, back.getAid());
        // With a zero delta, the latitude must survive the JSON round trip exactly.
        assertEquals(31.23, back.getGps()[0], 0);
    }
}
