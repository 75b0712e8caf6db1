/*
 * Checks that booting after an OTA merges the older location and geofence databases into the
 * current one. The test creates nfclocation.db with two fingerprint rows for the access-card AID,
 * one of them without gps or wifi. It also creates card_and_geofence.db with one fence for that
 * AID. After boot, there must be two fingerprints and one fence tied to the fingerprint that has
 * gps, and the old location file must be gone. The fence capacity is set between boot() and
 * completeBoot().
 */
package com.oplus.nfc.smartswitchcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtaDatabaseMergeTest {
    @BeforeClass
    public static void phone() throws Exception {
        SwitchCardPhone.beforeBoot();
    }

    @Test
    public void theOldDatabasesOfAnOtaMoveIntoTheNewOneOnLowPowerFences() {
        // The capacity of 1 is set after boot() but before completeBoot(), so it is in force when
        // the merge runs.
        SwitchCardPhone.boot().idFenceCapacity = 1;
        File dir = new File(RuntimeEnvironment.getApplication().getDataDir(), "databases");
        dir.mkdirs();
        // the older generation's fingerprints, the first without gps, and its fence around the second
        SQLiteDatabase loc = SQLiteDatabase.openOrCreateDatabase(new File(dir, "nfclocation.db"), null);
        loc.execSQL("create table nfc_location_tables (keyname text, collecttime integer, updatetime integer,"
                + " dooruid text, gps text, wifi text, connectedap text)");
        // Each row's key is the AID plus a suffix, with fixed times and door UID, and its gps and
        // wifi values are bound per row.
        String insert = "insert into nfc_location_tables values (?, 1, 1, '11223344', ?, ?, '')";
        loc.execSQL(insert, new Object[] {SwitchCardPhone.ACCESS_AID + "_0", null, null});
        loc.execSQL(insert, new Object[] {SwitchCardPhone.ACCESS_AID + "_1", "31.23,121.47,10.0",
                "00:11:22:33:44:50,-50|00:11:22:33:44:51,-56#00:11:22:33:44:50,-52"});
        loc.close();
        SQLiteDatabase geo = SQLiteDatabase.openOrCreateDatabase(new File(dir, "card_and_geofence.db"), null);
        geo.execSQL("create table GeoFence (fence_id integer, card_aid text, center_lattitude real,"
                + " center_longtitude real, radius integer, fence_status integer)");
        geo.execSQL("insert into GeoFence values (7, ?, 31.23, 121.47, 300, 1)", new Object[] {SwitchCardPhone.ACCESS_AID});
        geo.close();

        assertTrue(SwitchCardPhone.completeBoot());
        List<OplusFingerprint> fps = List.copyOf(DatabaseImpl.getInstance().loadAllOplusFingerprints().values());
        assertEquals(2, fps.size());
        // Picks the fingerprint that has gps by its content rather than by its position in the
        // list.
        OplusFingerprint fp = fps.get(0).getGps() != null ? fps.get(0) : fps.get(1);
        List<GeofenceHandler.LocalGeoFence> fences = DatabaseImpl.getInstance().loadAllGeofences();
        assertEquals(1, fences.size());
        // The merged fence must point to the id of the fingerprint that has gps, the one the old
        // fence surrounded.
        assertEquals(fp.getFpId(), fences.get(0).mFpId);
        assertFalse(new File(dir, "nfclocation.db").exists());
    }
}
