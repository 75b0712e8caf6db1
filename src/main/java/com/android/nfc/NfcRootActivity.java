package com.android.nfc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Log;

import com.oplus.nfc.dispatch.NfcDispatchManager;

/**
 * Starts the launchIntent extra from the NFC process's own task, then closes: as an activity, or as
 * a foreground (1) or background (2) service when the vendor rules' component type says so, for
 * the launchIntentUserHandle extra's user when there is one.
 */
public class NfcRootActivity extends Activity {
    static final String TAG = "NfcRootActivity";
    static final String EXTRA_LAUNCH_INTENT = "launchIntent";
    static final String EXTRA_LAUNCH_INTENT_USER_HANDLE = "launchIntentUserHandle";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intent launchIntent = intent.getParcelableExtra(EXTRA_LAUNCH_INTENT, Intent.class);
        if (launchIntent != null) {
            UserHandle user = intent.hasExtra(EXTRA_LAUNCH_INTENT_USER_HANDLE)
                    ? intent.getParcelableExtra(EXTRA_LAUNCH_INTENT_USER_HANDLE, UserHandle.class)
                    : UserHandle.CURRENT;
            int componentType = intent.getIntExtra(NfcDispatchManager.EXTRA_COMPONENT_TYPE, 0);
            try {
                if (componentType == 1) {
                    startForegroundServiceAsUser(launchIntent, user);
                } else if (componentType == 2) {
                    startServiceAsUser(launchIntent, user);
                } else {
                    startActivityAsUser(launchIntent, user);
                }
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No activity for " + launchIntent);
            }
        }
        finish();
    }
}
