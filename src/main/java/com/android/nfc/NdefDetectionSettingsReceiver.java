/*
 * Handles a broadcast request to turn NDEF detection on or off. It validates the PACKAGE and
 * NDEF_DETECTION extras, passes the flag to NfcService, and answers every such request with a
 * CHANGE_NDEF_DETECTION_SETTINGS_RESULT broadcast. Other actions are only logged.
 */
package com.android.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class NdefDetectionSettingsReceiver extends BroadcastReceiver {
    private static final String TAG = "NdefRcv";

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = -1;

    private static final String ACTION_CHANGE_NDEF_DETECTION_SETTINGS =
            "com.android.nfc.CHANGE_NDEF_DETECTION_SETTINGS";
    private static final String ACTION_CHANGE_NDEF_DETECTION_SETTINGS_RESULT =
            "com.android.nfc.CHANGE_NDEF_DETECTION_SETTINGS_RESULT";

    private static final String KEY_PACKAGE = "PACKAGE";
    private static final String KEY_NDEF_DETECTION = "NDEF_DETECTION";
    private static final String KEY_RESULT = "RESULT";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "onRcv: " + action);
        if (ACTION_CHANGE_NDEF_DETECTION_SETTINGS.equals(action)) {
            onReceiveChangeNdefSettings(context, intent);
        }
    }

    private void onReceiveChangeNdefSettings(Context context, Intent intent) {
        // Presence is tested with hasExtra, so a missing flag is rejected instead of defaulting to
        // false. Checks run in order: a missing package replies with a null package, a missing
        // flag echoes the given package, and an empty package replies with null.
        if (!intent.hasExtra(KEY_PACKAGE)) {
            Log.w(TAG, "NDEF setting change skip: invalid package name");
            notifyChangeNdefSettingsResult(context, RESULT_FAIL, null, false);
            return;
        }
        String packageName = intent.getStringExtra(KEY_PACKAGE);

        if (!intent.hasExtra(KEY_NDEF_DETECTION)) {
            Log.w(TAG, "NDEF setting change skip: invalid param");
            // At this point packageName may still be null or empty, and it is echoed as received.
            notifyChangeNdefSettingsResult(context, RESULT_FAIL, packageName, false);
            return;
        }
        boolean ndefDetectionSetting = intent.getBooleanExtra(KEY_NDEF_DETECTION, false);

        if (TextUtils.isEmpty(packageName)) {
            Log.w(TAG, "NDEF setting change skip: package name is empty");
            notifyChangeNdefSettingsResult(context, RESULT_FAIL, null, false);
            return;
        }


        // The service's return value becomes the reply RESULT unchanged; only 0 counts as success.
        int result = NfcService.getInstance().changeNdefDetectionSettings(ndefDetectionSetting);

        notifyChangeNdefSettingsResult(context, result, packageName, ndefDetectionSetting);
    }

    private void notifyChangeNdefSettingsResult(Context context, int result, String packageName, boolean ndefDetectionSetting) {
        Intent i = new Intent(ACTION_CHANGE_NDEF_DETECTION_SETTINGS_RESULT);
        i.putExtra(KEY_RESULT, result);
        i.putExtra(KEY_PACKAGE, packageName);
        // The applied flag is reported only on success, so a failure reply carries RESULT and
        // PACKAGE alone.
        if (result == RESULT_SUCCESS) {
            i.putExtra(KEY_NDEF_DETECTION, ndefDetectionSetting);
        }
        context.sendBroadcast(i);
    }
}
