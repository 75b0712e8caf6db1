// Stand-in for the phone-moving app's backup SDK plugin handler (com.oplus.backup.sdk.component): the host's
// end of a running plugin; keeps and logs the progress the plugin reports.
package com.oplus.backup.sdk.component;

import android.os.Bundle;
import android.util.Log;

public class BRPluginHandler {
    private static final String TAG = "BRPluginHandler";

    private Bundle mProgress;

    public synchronized void updateProgress(Bundle progress) {
        mProgress = new Bundle(progress);
        Log.d(TAG, "updateProgress " + mProgress);
    }
}
