/*
 * Drives the NFC prompt screens under Robolectric against the running NfcService. The
 * tag-connection popup turns NFC off; in the GSMA popup, cancel keeps it off and OK turns it on.
 * In the turn-on activity, the expand view shows the long message, and OK turns NFC on and marks
 * the first user turn-on. A shared text intent makes the beam-share activity finish at once. Each
 * step waits on the service state through NfcHost.waitFor, and the steps depend on running in this
 * order.
 */
package com.android.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import com.android.nfc.host.NfcHost;
import com.oppo.nfc.OppoBeamShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogScreensTest {
    @Test
    public void nfcDialogsTurnNfcOffAndOnAsTheUserAnswers() {
        NfcService service = NfcService.getInstance();
        // Waits up to 20 seconds for the service to come on before any dialog is shown.
        assertTrue(NfcHost.waitFor(() -> service.getState() == NfcAdapter.STATE_ON, 20000));

        // the tag-connection popup offers to turn NFC off
        Robolectric.setupActivity(NfcTagConnectionPopup.class);
        // getLatestDialog returns the dialog shown most recently, which is the one setupActivity
        // has just created.
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(RuntimeText.get(R.string.Tag_Connection_Popup_msg),
                ((TextView) popup.findViewById(R.id.custom_dialog_warning_textView)).getText().toString());
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(NfcHost.waitFor(() -> service.getState() == NfcAdapter.STATE_OFF, 10000));

        // the GSMA popup: cancel keeps NFC off, OK turns it on
        Robolectric.setupActivity(NfcGsmaPopup.class);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
                .performClick();
        // A fixed 500 ms wait on a condition that never holds, so the next assert checks that the
        // state stayed off rather than that it changed.
        NfcHost.waitFor(() -> false, 500);
        assertEquals(NfcAdapter.STATE_OFF, service.getState());
        Robolectric.setupActivity(NfcGsmaPopup.class);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        assertTrue(NfcHost.waitFor(() -> service.getState() == NfcAdapter.STATE_ON, 10000));

        // the turn-on dialog after NFC is off again: "view more" shows the long text, OK turns it on
        service.disable(true);
        assertTrue(NfcHost.waitFor(() -> service.getState() == NfcAdapter.STATE_OFF, 10000));
        Robolectric.setupActivity(NfcTurnOnActivity.class);
        AlertDialog turnOn = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        turnOn.findViewById(R.id.nfc_more_layout).performClick();
        assertEquals(RuntimeText.get(R.string.vzw_enable_popup_msg2),
                ((TextView) turnOn.findViewById(R.id.custom_dialog_warning_textView)).getText().toString());
        turnOn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(NfcHost.waitFor(() -> service.getState() == NfcAdapter.STATE_ON, 10000));
        assertTrue(NfcService.mFirstUserTurnOn);

        // a share sent to the beam-share screen is read and the screen closes
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://example.com");
        // isFinishing is checked right after create, so the activity must finish while it handles
        // the share during creation.
        assertTrue(Robolectric.buildActivity(OppoBeamShareActivity.class, share).create().get().isFinishing());
    }

    static final class RuntimeText {
        /**
         * Resolves strings from the test application's resources, so the expected text follows the
         * resource values.
         */
        static String get(int id) {
            return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
        }
    }
}
