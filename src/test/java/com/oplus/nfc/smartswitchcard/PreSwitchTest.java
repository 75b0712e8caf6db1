package com.oplus.nfc.smartswitchcard;

import static com.oplus.nfc.smartswitchcard.SwitchCardPhone.ACCESS_AID;
import static com.oplus.nfc.smartswitchcard.SwitchCardPhone.BUS_AID;
import static com.oplus.nfc.smartswitchcard.SwitchCardPhone.HOME;
import static com.oplus.nfc.smartswitchcard.SwitchCardPhone.STREET;
import static com.oplus.nfc.smartswitchcard.SwitchCardPhone.fix;
import static com.oplus.nfc.smartswitchcard.SwitchCardPhone.preSwitchBasis;
import static com.oplus.nfc.smartswitchcard.SwitchCardPhone.scan;
import static com.oplus.nfc.smartswitchcard.SwitchCardPhone.switchRequests;
import static com.oplus.nfc.smartswitchcard.SwitchCardPhone.walletShows;
import static com.oplus.nfc.smartswitchcard.SwitchCardPhone.wifiHears;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.nfc.host.ShadowNfcGeocoder;
import com.oplus.deepthinker.sdk.app.DeepThinkerBridge;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreSwitchTest {
    @BeforeClass
    public static void phone() throws Exception {
        SwitchCardPhone.beforeBoot();
    }

    @Test
    public void theFencesWifiSubwayAndCityOfASwipeAskTheWalletForTheCard() {
        SwitchCardPhone.boot();
        SwitchCardPhone.walletWithAccessAndBusCard();
        assertTrue(SwitchCardPhone.completeBoot());
        wifiHears("home");
        assertTrue(SwitchCardPhone.swipeAtHome() > 0);

        // out in the street: its Wi-Fi is below the similarity threshold, and out of the fences
        // the access card gives way to the bus card
        wifiHears("street");
        scan();
        assertEquals(List.of(), switchRequests());
        fix(STREET);
        assertEquals(List.of(BUS_AID), switchRequests());
        assertEquals("not_in_geofence_to_buscard", preSwitchBasis());
        walletShows(BUS_AID, "buscard");

        // back inside the fence
        fix(HOME);
        assertEquals(List.of(BUS_AID, ACCESS_AID), switchRequests());
        assertEquals("in_geofence_by_swipeday", preSwitchBasis());

        // the user takes the bus card again; a scan of home's Wi-Fi is similar enough
        SwitchCardPhone.userPicks(BUS_AID, "buscard");
        assertEquals("switchByUser", AidSwitchManager.getInstance().getSwitchType());
        wifiHears("home");
        scan();
        assertEquals(List.of(BUS_AID, ACCESS_AID, ACCESS_AID), switchRequests());
        assertEquals("passive_wifi_scan_by_similarity", preSwitchBasis());

        // going down into the subway
        walletShows(ACCESS_AID, "accesscard");
        wifiHears("street");
        scan();
        DeepThinkerBridge.getInstance().reportNearFieldEvent(1, true, "Line 2");
        assertTrue(SwitchCardPhone.waitForClock(() -> switchRequests().size() == 4, 3));
        assertEquals(BUS_AID, switchRequests().get(3));
        assertEquals("deepthinker_detect_subway", preSwitchBasis());

        // the first fix that the geocoder places in a city asks for that city's bus card
        walletShows(ACCESS_AID, "accesscard");
        ShadowNfcGeocoder.addPlace(HOME[0], HOME[1], "上海市");
        fix(HOME);
        assertEquals(5, switchRequests().size());
        assertEquals(BUS_AID, switchRequests().get(4));
        assertEquals("city_changed", preSwitchBasis());

        // in Beijing (010) the T-Union card is asked for, though its aid begins the current one's
        String tUnionAid = "A000000632010105";
        AidSwitchManager.NfcCard tUnion = new AidSwitchManager.NfcCard(tUnionAid, "", "buscard", "T-Union", "", "010");
        tUnion.mIsActive = true;
        AidSwitchManager.getInstance().mBusCardMap.put(tUnionAid, tUnion);
        AidSwitchManager.getInstance().mPrefsEditor.putString(LocationRequestHandler.CITY_CODE, "010").commit();
        walletShows(BUS_AID, "buscard");
        DeepThinkerBridge.getInstance().reportNearFieldEvent(1, true, "Line 1");
        assertTrue(SwitchCardPhone.waitForClock(() -> switchRequests().size() == 6, 3));
        assertEquals(tUnionAid, switchRequests().get(5));
    }
}
