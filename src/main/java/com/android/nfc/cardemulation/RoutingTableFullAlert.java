/*
 * One-button alert activity that tells the user the NFC service could not be used and asks them to
 * retry. It sets no button listener and can't be closed by touching outside.
 */
package com.android.nfc.cardemulation;

import android.os.Bundle;
import android.util.Log;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.android.nfc.R;

public class RoutingTableFullAlert extends AlertActivity {
	private static final String TAG = "RoutingTableFullAlert";

	   @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        // The theme must be set before super.onCreate builds the window.
	        setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
	        super.onCreate(savedInstanceState);

	        final AlertController.AlertParams ap = mAlertParams;
	        Log.d(TAG, "onCreate");

	        ap.mTitle = getString(R.string.nfc_unable_service_title);
	        ap.mMessage = getString(R.string.nfc_unable_service_retry);
	        ap.mPositiveButtonText = getString(R.string.btn_ok);
	        setFinishOnTouchOutside(false);

	        setupAlert();
	    }
}
