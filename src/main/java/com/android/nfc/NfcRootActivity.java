package com.android.nfc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/** Starts the activity of its launchIntent extra from the NFC process's own task, then closes. */
public class NfcRootActivity extends Activity {
    static final String TAG = "NfcRootActivity";
    static final String EXTRA_LAUNCH_INTENT = "launchIntent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getIntent().getParcelableExtra(EXTRA_LAUNCH_INTENT, Intent.class);
        if (launchIntent != null) {
            try {
                startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No activity for " + launchIntent);
            }
        }
        finish();
    }
}
