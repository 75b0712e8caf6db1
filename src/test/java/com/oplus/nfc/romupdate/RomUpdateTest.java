/*
 * Runs a remote-config update end to end. serve puts a zip into the test provider under FILTER,
 * sendUpdate broadcasts the names of the updated lists, and the service then fetches, unpacks and
 * applies the update. The test follows one feature through three steps. Version 20240101, whose
 * list is named among others, turns it on, and 20240102 turns it off. After 20240103 is served,
 * UNZIP_RUS unpacks the zip already on disk, so the feature stays off. Each step adds one tracking
 * event read by rusEvents. @After removes the unpacked folder and the zip.
 */
package com.oplus.nfc.romupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcHost;
import com.android.nfc.host.RomUpdateProvider;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.nearsensor.NfcNearSensorControlPollingManager;
import com.oplus.nfc.util.NfcUtils;
import com.oplus.statistics.OplusTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RomUpdateTest {
    /**
     * The service fetches from the provider only when a broadcast list names this filter.
     */
    static final String FILTER = "sys_nfc_config_list";
    static final String NEAR_SENSOR = "NFC_NEARSENSOR_CONTROL_POLLING";

    @After
    public void removeUpdate() {
        NfcUtils.deleteFile(new File(NfcRomUpdateHelper.RUS_PATH));
        new File("/data/vendor/nfc/rus.zip").delete();
    }

    @Test
    public void anUpdateServedByTheProviderSwitchesAFeatureAndTheListenersFollow() throws Exception {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
        NfcNearSensorControlPollingManager nearSensor = NfcNearSensorControlPollingManager.getInstance();

        serve(context, "20240101", zip("<features><feature name=\"" + NEAR_SENSOR + "\" enable=\"true\" /></features>"));
        sendUpdate(context, "sys_other_list", FILTER);
        // The near-sensor manager follows the feature, so its isFeatureEnable becoming true shows
        // the update was applied.
        assertTrue(NfcHost.waitFor(nearSensor::isFeatureEnable, 10000));
        assertTrue(NfcHost.waitFor(() -> rusEvents().size() == 1, 10000));
        assertEquals("success", rusEvents().get(0).get("rusResult"));
        assertEquals("file_wrote_success", rusEvents().get(0).get("rusReason"));
        StringWriter dump = new StringWriter();
        // The dump shows the new version and both features. NFC_DISPATCH is not in the update and
        // still reads enabled.
        NfcService.getInstance().dump(new FileDescriptor(), new PrintWriter(dump), new String[0]);
        assertTrue(dump.toString().contains("version = 20240101"));
        assertTrue(dump.toString().contains(NEAR_SENSOR + ": enable=true"));
        assertTrue(dump.toString().contains("NFC_DISPATCH: enable=true"));
        // a file in a folder that has no entry of its own is unpacked too
        assertTrue(new File(NfcRomUpdateHelper.RUS_PATH, "notes/readme.txt").exists());

        // a newer update switching the feature off turns it off again
        serve(context, "20240102", zip("<features><feature name=\"" + NEAR_SENSOR + "\" enable=\"false\" /></features>"));
        sendUpdate(context, FILTER);
        assertTrue(NfcHost.waitFor(() -> !nearSensor.isFeatureEnable(), 10000));

        // UNZIP_RUS unpacks the zip already there without asking the provider
        serve(context, "20240103", zip("<features><feature name=\"" + NEAR_SENSOR + "\" enable=\"true\" /></features>"));
        // The served 20240103 zip is not fetched. The third event succeeds while the feature stays
        // off, as set by the previous update.
        context.sendBroadcast(new Intent("com.oplus.nfc.action.UNZIP_RUS"));
        assertTrue(NfcHost.waitFor(() -> rusEvents().size() == 3, 10000));
        assertEquals("success", rusEvents().get(2).get("rusResult"));
        assertFalse(NfcFeatureManager.getInstance().getFeature(NEAR_SENSOR).isEnable());
    }

    /**
     * Returns the tracking events recorded under this app id and event id, indexed in the order of
     * the assertions above.
     */
    static List<Map<String, String>> rusEvents() {
        return OplusTrack.getEvents("2017701", "nfcRusReceiveEventID");
    }

    /**
     * Deletes earlier rows for FILTER before inserting, so successive calls do not leave older
     * versions behind.
     */
    static void serve(Context context, String version, byte[] binary) {
        context.getContentResolver().delete(RomUpdateProvider.UPDATE_LIST, "filtername=?", new String[] {FILTER});
        ContentValues values = new ContentValues();
        values.put("filtername", FILTER);
        values.put("version", version);
        values.put("binary", binary);
        context.getContentResolver().insert(RomUpdateProvider.UPDATE_LIST, values);
    }

    /**
     * The list names go into a string ArrayList extra, and the test can name FILTER alone or
     * together with other lists.
     */
    static void sendUpdate(Context context, String... lists) {
        Intent intent = new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
        intent.putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", new ArrayList<>(List.of(lists)));
        context.sendBroadcast(intent);
    }

    /**
     * Builds a zip holding the feature file and an empty notes/readme.txt with no directory entry
     * for notes/. The first test checks that the unpack still creates that file.
     */
    static byte[] zip(String featureXml) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("nfc_feature.xml"));
            zip.write(featureXml.getBytes("UTF-8"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("notes/readme.txt"));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
