package com.oplus.nfc.diagnose;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Handler of the vendor layer. In strict debug mode each message is timed, and one that runs longer
 * than the threshold is logged; it is never interrupted or skipped.
 */
public class RunnerHandler extends Handler {
    private static final String TAG = "RunnerHandler";
    private static final int RUNNING_TIME_THRESHOLD_MILLIS = 1000;

    /**
     * Volatile because it is set by the diagnostics toggle while handler threads run messages.
     */
    private static volatile boolean sStrictDebugModeOn = false;

    public RunnerHandler(Looper looper) {
        super(looper);
    }

    public static void setStrictDebugMode(boolean enable) {
        sStrictDebugModeOn = enable;
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (sStrictDebugModeOn) {
            // Read before dispatching, as the handler may change the message.
            final int what = msg.what;
            final Runnable callback = msg.getCallback();
            final long beginningTime = SystemClock.uptimeMillis();
            super.dispatchMessage(msg);
            final long timeElapsed = SystemClock.uptimeMillis() - beginningTime;
            if (timeElapsed > RUNNING_TIME_THRESHOLD_MILLIS) {
                Log.e(TAG, this + " message " + (callback != null ? callback : "what=" + what)
                        + " was running for " + timeElapsed + " ms");
            }
        } else {
            super.dispatchMessage(msg);
        }
    }
}
