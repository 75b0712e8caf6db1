/*
 * Shows a single OK/Cancel dialog and reports the user's answer to NfcService.sendGsmaPopup. OK
 * sends 1. Cancel, Back, or leaving the screen before answering all send 2. mEventDecision records
 * that an answer has been sent, so onPause does not send a second one after a button has already
 * finished the activity.
 */
package com.android.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.secutil.Log;
import android.view.KeyEvent;

public class NfcGsmaPopup extends Activity {

    private static final String TAG = "NfcGsmaPopup";

	private AlertDialog mNfcEnablePopup = null;
    private AlertDialog.Builder mPopup = null;

    /**
     * Set before every send, so the fallback in onPause fires only when the user never answered.
     */
    private boolean mEventDecision = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		mPopup = new AlertDialog.Builder(this);

		mPopup.setMessage(R.string.gsma_enable_popup);

		mPopup.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mEventDecision = true;
				NfcService.getInstance().sendGsmaPopup(2);
				finish();
			}
		});

		mPopup.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mEventDecision = true;
				NfcService.getInstance().sendGsmaPopup(1);
				finish();
			}
		});

		mNfcEnablePopup = mPopup.create();
        mNfcEnablePopup.setCanceledOnTouchOutside(false);
		mNfcEnablePopup.setOnKeyListener(
		new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Reacts to the key release only. Returning false still lets the dialog run its
				// own Back handling.
				if((event.getAction()==KeyEvent.ACTION_UP)
					&& (keyCode==KeyEvent.KEYCODE_BACK)) {

					mEventDecision = true;
					NfcService.getInstance().sendGsmaPopup(2);
					finish();
				}
				return false;
			}
		}
		);

		mNfcEnablePopup.show();
    }

    @Override
    protected void onDestroy() {
		if (mNfcEnablePopup != null) {

			mNfcEnablePopup.dismiss();
			mNfcEnablePopup = null;

		}
		super.onDestroy();
    }

    @Override
    protected void onPause() {

		// Leaving the activity without an answer counts as a decline (2), and the activity closes
		// so the dialog is not left behind.
		if ((mNfcEnablePopup != null) && (mEventDecision == false)) {
			Log.d(TAG, "onPause- mEventDecision yet close popup");
			mEventDecision = true;
			NfcService.getInstance().sendGsmaPopup(2);
			finish();
		}
		super.onPause();
    }
}
