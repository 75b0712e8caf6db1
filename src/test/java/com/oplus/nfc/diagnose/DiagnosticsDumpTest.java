/*
 * Checks that the "diagnostics enable" and "diagnostics disable" dump arguments switch strict mode
 * through a system property. It also checks that a Log.wtf sends an exception-report broadcast and
 * logs the assert tip only while strict mode is on. dump captures the service's dump text, and
 * reports counts report broadcasts recorded so far, so its value accumulates over the whole test.
 * The last step writes an eSE presence error into global settings and waits for the resulting OLC
 * report in the log.
 */
package com.oplus.nfc.diagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.nfc.NfcService;
import com.android.nfc.host.NfcHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsDumpTest {
    /**
     * The dump argument writes this property, and the test reads it back after each switch.
     */
    private static final String PROP = "persist.sys.oplus.nfc.strict_mode_on";

    private static String dump(String... args) {
        StringWriter out = new StringWriter();
        // The PrintWriter is created with autoflush, so the dump text is already in the
        // StringWriter when it is returned.
        NfcService.getInstance().dump(new FileDescriptor(), new PrintWriter(out, true), args);
        return out.toString();
    }

    /**
     * Counts every exception-report broadcast since the test began, so later checks compare
     * against a running total.
     */
    private static long reports(Application app) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> OplusNfcDiagnostics.ACTION_NFC_EXCEPTION_REPORT.equals(i.getAction()))
                .count();
    }

    @Test
    public void diagnosticsArgumentSwitchesStrictModeAndItsReports() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().isNfcEnabled(), 20000));

        String plain = dump();
        assertTrue(plain, plain.contains("NFC state: on"));
        assertTrue(plain, plain.contains("sStrictDebugModeOn = false"));
        assertTrue(plain, plain.contains("--- BEGIN:NfcLogCollection ---"));
        // With strict mode off, this wtf must send no report, which sets the baseline of zero.
        Log.wtf("DiagTest", "off");
        assertEquals(0, reports(app));

        dump("diagnostics", "enable");
        assertEquals("true", SystemProperties.get(PROP));
        assertTrue(dump().contains("sStrictDebugModeOn = true"));
        // strict mode: a wtf sends the exception report and asks for the assert tip
        Log.wtf("DiagTest", "boom");
        // Takes the first report, which must be the "boom" one because the earlier wtf sent none.
        Intent report = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> OplusNfcDiagnostics.ACTION_NFC_EXCEPTION_REPORT.equals(i.getAction()))
                .findFirst().orElseThrow();
        assertEquals("DiagTest", report.getStringExtra(OplusNfcDiagnostics.EXCEPTION_TAG));
        assertEquals("boom", report.getStringExtra(OplusNfcDiagnostics.EXCEPTION_REASON));
        assertTrue(ShadowLog.getLogsForTag("OplusAssertTip").stream()
                .anyMatch(l -> l.msg.contains("Please send this log to Nfc team")));

        dump("diagnostics", "disable");
        assertEquals("false", SystemProperties.get(PROP));
        assertTrue(dump().contains("sStrictDebugModeOn = false"));
        // After disable, this wtf must add nothing, leaving the total at the single strict-mode
        // report.
        Log.wtf("DiagTest", "off again");
        assertEquals(1, reports(app));

        // the eSE presence error in the settings raises the OLC report
        Settings.Global.putString(app.getContentResolver(), "isSecureElementPresent",
                "OMA_ESE1_Present_Exception");
        // The settings change is handled asynchronously, so the OlcManager log is polled for up to
        // 5 s.
        assertTrue(NfcHost.waitFor(() -> ShadowLog.getLogsForTag("OlcManager").stream()
                .anyMatch(l -> l.msg.contains("id=0x10010500")), 5000));
    }
}
