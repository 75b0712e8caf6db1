/*
 * Restores a fingerprint from a backup file that holds the JSON of one OplusFingerprint.
 * Completing the boot afterwards must turn it into a collected fingerprint for the wallet's access
 * card, with geofences around it, and leave no restore entry for the card's uid. The restore runs
 * before completeBoot, so the restored data waits in the service until the gate lets the location
 * side start.
 */
package com.oplus.nfc.smartswitchcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.gson.Gson;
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
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RestoredFingerprintTest {
    @BeforeClass
    public static void phone() throws Exception {
        SwitchCardPhone.beforeBoot();
        // Both backup tests set this build property in @BeforeClass, before Robolectric creates
        // the program, next to what beforeBoot sets.
        ShadowSystemProperties.override("ro.build.version.oplusrom.confidential", "V14.0");
    }

    @Test
    public void aRestoredFingerprintIsTheCardsWithItsFencesOnceTheStartLoadsTheCard() throws Exception {
        SwitchCardPhone.boot();
        SwitchCardPhone.walletWithAccessAndBusCard();
        // the old phone's backup: the access card (another aid there) swiped at home
        OplusFingerprint old = new OplusFingerprint("A0000003964D344D1061707056434D02", "11223344",
                "accesscard", System.currentTimeMillis());
        old.setGps(new double[] {SwitchCardPhone.HOME[0], SwitchCardPhone.HOME[1], 20});
        File root = RuntimeEnvironment.getTempDirectory().create("br").toFile();
        // The restore plugin is given the temporary root below, and the backup is placed in
        // BACKUP_FOLDER under it. The folder must be created first because the root is new. The
        // file holds JSON even though it is named .xml.
        File backup = new File(root, PhoneMovingBackupPlugin.BACKUP_FOLDER + "/SmartSwitchCard.xml");
        backup.getParentFile().mkdirs();
        Files.writeString(backup.toPath(), new Gson().toJson(old));
        PhoneMovingRestorePlugin restore = new PhoneMovingRestorePlugin();
        // onCreate, onPrepare and onRestore are called in that order, each with a fresh Bundle.
        restore.onCreate(RuntimeEnvironment.getApplication(), new BRPluginHandler(), new BREngineConfig(root.toString()));
        restore.onPrepare(new Bundle());
        restore.onRestore(new Bundle());

        assertTrue(SwitchCardPhone.completeBoot());
        Map<Integer, OplusFingerprint> fps = OplusLocationManager.getInstance().mAllCollectedFps;
        // The fingerprint only shows up after the boot completes, and two clock seconds are
        // allowed for it.
        assertTrue(SwitchCardPhone.waitForClock(() -> fps.size() == 1, 2));
        OplusFingerprint fp = fps.values().iterator().next();
        // The backed-up aid differs from the wallet's access aid, but both cards share uid
        // 11223344, and the stored fingerprint carries the wallet's aid.
        assertEquals(SwitchCardPhone.ACCESS_AID, fp.getAid());
        assertEquals(fp.getFpId(), DatabaseImpl.getInstance().loadAllGeofences().get(0).mFpId);
        // Reading with "" as the default means that an entry which was removed and one left blank
        // both pass.
        assertEquals("", AidSwitchManager.getInstance().mPrefs.getString("restore_11223344_fpIds", ""));
    }
}
