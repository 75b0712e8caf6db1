/*
 * Alert activity that explains the routing table and offers a way into advanced NFC settings.
 * onCreate chooses the title, message and button labels from the product-name system property and
 * a feature string, then builds the alert. Only the positive button has a listener; it starts the
 * advanced-settings activity.
 */
package com.android.nfc.cardemulation;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.android.nfc.R;
import com.sec.android.app.CscFeature;

public class RoutingTableAlert extends AlertActivity implements DialogInterface.OnClickListener {
    private static final String TAG = "RoutingTabletAlert";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, which builds the window.
        setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        super.onCreate(savedInstanceState);
        final AlertController.AlertParams ap = mAlertParams;

        ap.mTitle = getString(R.string.route_table_title);
        String buildcarrier = SystemProperties.get ( "ro.product.name" );

        // Two product-name substrings get the NFC-and-payment message with plain cancel and OK
        // buttons. Other products get route_table_alert_explain with ignore and advanced-settings
        // labels.
        if (buildcarrier.contains("zerolte") || buildcarrier.contains("zeroflte")) {
            Log.i(TAG, "Zero product");
            ap.mMessage = getString(R.string.route_table_alert_explain_nfc_and_payment);
        }
        else {
            if ("GRIDLIST".equals("DEFAULT")) {
                Log.i(TAG, "SETTINGS ACTIVITY STYLE : DEFAULT");
                ap.mMessage = getString(R.string.route_table_alert_explain_nfc_and_sharing);
            } else {
                Log.i(TAG, "Other models");
                ap.mMessage = getString(R.string.route_table_alert_explain);
            }
        }

        if (buildcarrier.contains("zerolte") || buildcarrier.contains("zeroflte")) {
            ap.mNegativeButtonText = getString(R.string.cancel);
            ap.mPositiveButtonText = getString(R.string.btn_ok);
        } else {
            ap.mNegativeButtonText = getString(R.string.route_table_ignore);
            ap.mPositiveButtonText = getString(R.string.route_table_advanced_settings);
        }

        String salesCode = CscFeature.getInstance().getString("CscFeature_NFC_StatusBarIconType");

        // A case-insensitive match on this feature value overrides the title, message and both
        // button labels set above, so it takes precedence over the product check.
        if ("Vzw".equalsIgnoreCase(salesCode)) {
            ap.mTitle = getString(R.string.route_table_title_vzw);
            ap.mMessage = getString(R.string.route_table_alert_explain_vzw);
            ap.mNegativeButtonText = getString(R.string.btn_ok);
            ap.mPositiveButtonText = getString(R.string.route_table_advanced_settings_vzw);
        }

        ap.mPositiveButtonListener = this;
        // Touching outside the dialog doesn't close it; the user has to press a button.
        setFinishOnTouchOutside(false);

        setupAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, " onResume");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Runs for the positive button only. A missing handler is logged rather than thrown.
        Intent intent = new Intent("com.samsung.settings.SEC_NFC_ADVANCED_SETTING");
        try {
            startActivity(intent);
        } catch ( android.content.ActivityNotFoundException ex ){
            Log.d(TAG, "There is no activty to handle " + intent);
        }
    }
}
