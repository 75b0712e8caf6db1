/*
 * Writes a five-line log file and sends the EXECUTE_SCRIPT broadcast naming it. The file holds one
 * NCI TX, one NCI RX, one HCI, one error line and one line that is not a log line. The script's
 * result comes back as JSON in a ScriptManager log message after RESULT. The test parses that JSON
 * with fastjson and checks the per-kind counts and that neither an error nor an upload is flagged.
 * Last, it waits for the tracking log of the LogParseResult event naming log_parse.js.
 */
package com.oplus.nfc.log;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.nfc.NfcService;
import com.android.nfc.host.NfcHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogParseScriptTest {
    /**
     * This is the prefix of the log message carrying the result, and the JSON is everything after
     * it.
     */
    private static final String RESULT = "script exec result = ";

    @Test
    public void executeScriptBroadcastRunsLogParseOverTheLogFile() throws Exception {
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().isNfcEnabled(), 20000));
        // The temporary file is removed when the JVM exits, so repeated runs leave no files
        // behind.
        File log = File.createTempFile("nfc_log_", ".log");
        log.deleteOnExit();
        Files.write(log.toPath(), List.of(
                "06-01 10:00:00.000  1234   987 I NfcNci : TX 20040301 0101",
                "06-01 10:00:00.010  1234   987 I NfcNci : RX 40040100",
                "06-01 10:00:01.000  1234   987 I NfcHci : HCI{\"aid\":\"A000000003\", \"reader\":\"eSE1\"}",
                "06-01 10:00:02.000  1234   987 E NfcService : something failed",
                "not a log line"));

        Intent intent = new Intent("com.oplus.nfc.action.EXECUTE_SCRIPT")
                .putExtra(ScriptManager.PARAM_LOG_FILE, log.getAbsolutePath());
        // The broadcast is sent with WRITE_SECURE_SETTINGS as the required receiver permission, so
        // only receivers holding it get it.
        RuntimeEnvironment.getApplication().sendBroadcast(intent, Manifest.permission.WRITE_SECURE_SETTINGS);
        assertTrue(NfcHost.waitFor(() -> ShadowLog.getLogsForTag("ScriptManager").stream()
                .anyMatch(l -> l.msg.startsWith(RESULT)), 10000));

        String result = ShadowLog.getLogsForTag("ScriptManager").stream()
                .filter(l -> l.msg.startsWith(RESULT)).findFirst().get().msg.substring(RESULT.length());
        JSONObject out = JSON.parseObject(result);
        JSONObject counts = out.getJSONObject("counts");
        assertTrue(result, !out.getBooleanValue("error") && !out.getBooleanValue("need_upload"));
        // The "lines" count includes the non-log line, so it is 5, while each kind of line counts
        // once.
        assertTrue(result, counts.getIntValue("lines") == 5 && counts.getIntValue("nci_tx") == 1
                && counts.getIntValue("nci_rx") == 1 && counts.getIntValue("hci") == 1
                && counts.getIntValue("errors") == 1);
        // the manager reports the script's event with its result
        assertTrue(NfcHost.waitFor(() -> ShadowLog.getLogsForTag("OplusTrack").stream()
                .anyMatch(l -> l.msg.contains("eventId=LogParseResult") && l.msg.contains("script=log_parse.js")), 2000));
    }
}
