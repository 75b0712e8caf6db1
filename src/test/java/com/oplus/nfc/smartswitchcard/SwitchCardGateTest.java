/*
 * Boots without any wallet cards. Completing the boot must let the switch card gate set up the
 * location manager on the plain GeofenceHandler, with no Wi-Fi fence handler, and with the cell
 * side reporting no low-power fence support.
 */
package com.oplus.nfc.smartswitchcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchCardGateTest {
    @BeforeClass
    public static void phone() throws Exception {
        SwitchCardPhone.beforeBoot();
    }

    @Test
    public void initialisesOnTheSoftwareFencesOnceBootedAndTheLocationServiceAnswers() {
        SwitchCardPhone.boot();
        assertTrue(SwitchCardPhone.completeBoot());
        OplusLocationManager manager = OplusLocationManager.getInstance();
        // the stand-in reports no low-power fences
        assertEquals(GeofenceHandler.class, manager.mGeofenceHandler.getClass());
        assertNull(manager.mOcsWifiFenceHandler);
        // The cell fence handler is asked directly, through its static method.
        assertEquals(0, OcsCellFenceHandler.isSupportLowPowerFence());
    }
}
