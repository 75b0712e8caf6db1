/*
 * Sends one of two fixed hex-encoded commands to a secure element applet, which it selects by its
 * AID over an OMAPI basic channel; the flag picks the enable or the disable command.
 * controlDpdReport opens a session on the given Reader, selects the applet, transmits the command,
 * hex-encodes the response and strips the trailing status word. Channel and session are closed on
 * every path. The result is false only for a null reader or an IOException.
 */
package com.oplus.nfc.dpd;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.Session;

import com.android.nfc.NfcService;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.util.CplcUtils;

import java.io.IOException;

public class NfcControlDpdReport {
    private static final String TAG = "NfcControlDpdReport";
    private static final String DPD_AID = "A000000396545400000001400101"; /* dpd plugin AID */
    private static final String DPD_ENABLE = "00D600008640F3015A81806621C0A0104E6984E5A8D55FC01E"
            + "23AB312E3D60D8BEF8BAE5685A39B11396499723F4B61CEE4072202FF34709447A22211BBA4F6B2E08F"
            + "CFED27CF769FAA0D9AA90402B8CAAC3D87AA02351502186B06CAC025D1B053B055E665113066DFDB593"
            + "57DBE854B0F79D41A36066B419703F7295F4709B0C3C4467B0DB91F772E8A400";  /* dpd enable */
    private static final String DPD_DISABLE = "00D600008640F301A58180050AAD2F2E0BEC8061D0C0C8B8E"
            + "D626EBE70F2CA5E07DC045400A6BE83ADF8783C4D4879B7FA8972D3E0C1E155F2D53277D84B095CD9B87"
            + "FB25B583883F86D44E98C3609ABCEF5B16E8B2A773EE4002E2FE12E8BA044054D7A21579336D7C6F0229"
            + "4C3CC8FD517240A993583C7BA75B19BE18D25B512F2E47D6C5BC9526D986F00"; /* dpd disable */
    /**
     * Four hex characters stand for the two status bytes SW1 SW2 at the end of each response.
     */
    private static final int LEN_SW1SW2 = 4;                                     /* sw1sw2 two byte */

    /**
     * The context is not kept, and the class holds no state between calls.
     */
    public NfcControlDpdReport(Context context) {
    }

    public Boolean controlDpdReport(Reader reader, boolean isEnable) {
        String resTransit = "";
        byte[] selectCommand;
        byte[] cmd;
        byte[] select = null;
        Channel channel = null;
        Session session = null;
        try {
            if (reader == null) {
                return false;
            }
            session = reader.openSession();
            if (session != null) {
                selectCommand = CplcUtils.toByteArray(DPD_AID);
                channel = session.openBasicChannel(selectCommand);
            }
            // A null channel returns true, and so does a session that could not be opened, because
            // the channel then stays null.
            if (channel == null) {
                return true;
            }
            if (isEnable) {
                cmd = CplcUtils.toByteArray(DPD_ENABLE);
            } else {
                cmd = CplcUtils.toByteArray(DPD_DISABLE);
            }
            select = channel.transmit(cmd);
            resTransit = CplcUtils.toHexString(select);
            if (NfcService.DBG) {
                Log.d(TAG, "resTransit === " + resTransit);
            }
            // For example, response hex "0102" + "9000" becomes "0102". A response of exactly four
            // characters is kept as it is.
            if ((resTransit != null) && (resTransit.length() > LEN_SW1SW2)) {
                resTransit = resTransit.substring(0, resTransit.length() - LEN_SW1SW2);
            }
            channel.close();
            session.close();
        } catch (IOException e) {
            // The text "failed" in this marker is what the check after the finally block turns
            // into a false result.
            resTransit = "resTransit failed";
            if (session != null) {
                if (!session.isClosed()) {
                    session.closeChannels();
                    session.close();
                }
            }
        } finally {
            // This runs on every path. After the normal close above, these checks skip handles
            // that are already closed.
            if (channel != null && channel.isOpen()) {
                channel.close();
            }
            if (session != null) {
                if (!session.isClosed()) {
                    session.close();
                }
            }
        }
        if (resTransit != null && resTransit.contains("failed")) {
            return false;
        }
        return true;
    }
}
