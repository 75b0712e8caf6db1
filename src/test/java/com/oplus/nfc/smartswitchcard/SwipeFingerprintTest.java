/*
 * Swipes the default access card at home twice and checks what the location side stores. The first
 * swipe stores one fingerprint with the home position, three Wi-Fi scans of the four home access
 * points, and two geofences that point at it. A second swipe of the same place soon after replaces
 * the first fingerprint rather than adding a new one.
 */
package com.oplus.nfc.smartswitchcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SwipeFingerprintTest {
    @BeforeClass
    public static void phone() throws Exception {
        SwitchCardPhone.beforeBoot();
    }

    @Test
    public void aSwipeStoresAFingerprintWithItsFencesAndWifiAndASecondWithin45sReplacesIt() {
        SwitchCardPhone.boot();
        SwitchCardPhone.walletWithAccessAndBusCard();
        assertTrue(SwitchCardPhone.completeBoot());
        SwitchCardPhone.wifiHears("home");

        // swipeAtHome returns the new fingerprint's id once the location handler has run, or -1 if
        // none appears within 40 clock seconds.
        int first = SwitchCardPhone.swipeAtHome();
        Map<Integer, OplusFingerprint> stored = DatabaseImpl.getInstance().loadAllOplusFingerprints();
        OplusFingerprint fp = stored.get(first);
        assertEquals(SwitchCardPhone.ACCESS_AID, fp.getAid());
        assertEquals(SwitchCardPhone.HOME[0], fp.getGps()[0], 1e-6);
        // three scans of the four access points, and a small and a big fence around it
        assertEquals(3, fp.getCollectedWifiFpList().size());
        assertEquals(4, fp.getCollectedWifiFpList().get(0).getApList().size());
        List<GeofenceHandler.LocalGeoFence> fences = DatabaseImpl.getInstance().loadAllGeofences();
        assertEquals(2, fences.size());
        assertEquals(first, fences.get(0).mFpId);

        // the same door again within 45 s: the first one counts as a wrong save
        int second = SwitchCardPhone.swipeAtHome();
        // The replacement is a new record with a larger id, not the first one updated in place.
        assertTrue(second > first);
        // The key set of the database holds the second id alone.
        assertEquals(List.of(second), List.copyOf(DatabaseImpl.getInstance().loadAllOplusFingerprints().keySet()));
    }
}
