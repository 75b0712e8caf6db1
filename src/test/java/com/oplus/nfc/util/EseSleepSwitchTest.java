package com.oplus.nfc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.NfcAdapter;
import android.os.Handler;
import android.provider.Settings;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcEse;
import com.android.nfc.host.NfcHost;
import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class EseSleepSwitchTest {
    static final String SLEEP_APPLET = "A000000396545400000001400101";

    @BeforeClass
    public static void cnPhone() throws Exception {
        OplusFeatureConfigManager.getInstance().enableFeature("oplus.software.connectivity.region_CN");
    }

    @Test
    public void nfcComingOnSendsTheDisableSleepScriptOnceTheFeatureIsOn() throws Exception {
        NfcService service = NfcService.getInstance();
        NfcEse.Applet applet = NfcEse.ESE1.install(SLEEP_APPLET);
        // the label (the CPLC's last three bytes) that has the built-in scripts
        NfcEse.ESE1.cplc[39] = 0x35;
        NfcEse.ESE1.cplc[40] = 0x46;
        NfcEse.ESE1.cplc[41] = 0x47;
        List<String> apdus = NfcEse.ESE1.apdus;

        // NFC starts off in the CN region; the user turns it on: the feature is off, nothing is sent
        service.enable();
        assertTrue(NfcHost.waitFor(() -> service.getState() == NfcAdapter.STATE_ON, 20000));
        settle();
        assertTrue(apdus.isEmpty());

        // a remote config update switched the feature on; NFC goes off and on
        Constructor<NfcFeature> feature = NfcFeature.class.getDeclaredConstructor(String.class, boolean.class);
        feature.setAccessible(true);
        NfcFeatureManager.getInstance().updateFeature("ESE_SLEEP_FEATURE", feature.newInstance("ESE_SLEEP_FEATURE", true));
        offAndOn(service);

        assertTrue(NfcHost.waitFor(() -> "false".equals(Settings.Global.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), "com.android.nfc.ese.sleep.flag")), 10000));
        assertEquals("80CA9F7F00", apdus.get(0));
        assertTrue(apdus.get(apdus.size() - 1).startsWith("00D60000874049EE"));
        assertEquals(0x49, applet.data[1] & 0xFF);

        // the stored flag says the script went out: nothing is sent again
        int sent = apdus.size();
        offAndOn(service);
        assertEquals(sent, apdus.size());
    }

    private static void offAndOn(NfcService service) {
        service.disable(true);
        assertTrue(NfcHost.waitFor(() -> service.getState() == NfcAdapter.STATE_OFF, 10000));
        service.enable();
        assertTrue(NfcHost.waitFor(() -> service.getState() == NfcAdapter.STATE_ON, 10000));
        settle();
    }

    /** Lets the vendor layer's thread finish what NFC coming on gave it. */
    private static void settle() {
        NfcHost.waitFor(() -> false, 300);
        AtomicBoolean done = new AtomicBoolean();
        new Handler(OplusNfcInjector.getInstance().getThreadHandlerThread().getLooper()).post(() -> done.set(true));
        assertTrue(NfcHost.waitFor(done::get, 5000));
    }
}
