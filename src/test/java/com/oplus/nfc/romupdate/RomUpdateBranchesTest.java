/*
 * Covers three update paths that must leave the features unchanged. The first is an update list
 * without the filter name, the second an UNZIP_RUS with no zip on disk, and the third a provider
 * serving bytes that are not a zip. The first path adds no tracking event, and each of the other
 * two adds one with result "failed" and reason "unzip_error". At the end, NFC_DISPATCH must read
 * as before and no update-completed broadcast may have been sent. The helpers are shared with
 * RomUpdateTest.
 */
package com.oplus.nfc.romupdate;

import static com.oplus.nfc.romupdate.RomUpdateTest.rusEvents;
import static com.oplus.nfc.romupdate.RomUpdateTest.sendUpdate;
import static com.oplus.nfc.romupdate.RomUpdateTest.serve;
import static com.oplus.nfc.romupdate.RomUpdateTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcHost;
import com.android.nfc.host.RomUpdateProvider;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.util.NfcUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RomUpdateBranchesTest {
    @After
    public void removeUpdate() {
        // Removes the unpacked folder and the zip so each test starts with no update on disk.
        NfcUtils.deleteFile(new File(NfcRomUpdateHelper.RUS_PATH));
        new File("/data/vendor/nfc/rus.zip").delete();
    }

    @Test
    public void noZipABrokenZipAndAListWithoutTheFilterNameLeaveTheFeaturesAsTheyAre() throws Exception {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));
        Application context = RuntimeEnvironment.getApplication();
        // Registers the test provider from which the service fetches updates.
        Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
        // This snapshot of the feature is compared again at the end.
        String features = NfcFeatureManager.getInstance().getFeature("NFC_DISPATCH").toString();
        byte[] update = zip("<features><feature name=\"NFC_DISPATCH\" enable=\"false\" /></features>");

        // a list that does not name the filter: the provider is not read
        serve(context, "20240101", update);
        sendUpdate(context, "sys_other_list");
        // No condition is awaited, so this waits 1 s and then checks that no event came.
        NfcHost.waitFor(() -> false, 1000);
        assertTrue(rusEvents().isEmpty());

        // no zip to unpack
        new File("/data/vendor/nfc/rus.zip").delete();
        // The zip was just deleted, so UNZIP_RUS has nothing to unpack and the first event is a
        // failure.
        context.sendBroadcast(new Intent("com.oplus.nfc.action.UNZIP_RUS"));
        assertTrue(NfcHost.waitFor(() -> rusEvents().size() == 1, 10000));
        assertEquals("failed", rusEvents().get(0).get("rusResult"));
        assertEquals("unzip_error", rusEvents().get(0).get("rusReason"));

        // a broken zip from the provider
        serve(context, "20240102", "not a zip".getBytes("UTF-8"));
        sendUpdate(context, "sys_nfc_config_list");
        // Events accumulate, so the broken zip's event is the second one.
        assertTrue(NfcHost.waitFor(() -> rusEvents().size() == 2, 10000));
        assertEquals("failed", rusEvents().get(1).get("rusResult"));
        assertEquals("unzip_error", rusEvents().get(1).get("rusReason"));

        assertEquals(features, NfcFeatureManager.getInstance().getFeature("NFC_DISPATCH").toString());
        assertFalse(shadowOf(context).getBroadcastIntents().stream()
                .anyMatch(i -> NfcRomUpdateHelper.ACTION_NFC_RUS_COMPLETED.equals(i.getAction())));
    }
}
