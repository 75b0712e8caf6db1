package com.oplus.nfc.util;

import android.os.Handler;
import android.os.Looper;

import com.oplus.nfc.diagnose.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task on the thread of its handler and waits for the result. On the handler's own thread
 * the task runs at once.
 */
public class NfcThreadRunner {
    private static final String TAG = "NfcThreadRunner";
    private static final long CALL_TIMEOUT_MILLIS = 4000;

    private final Handler mHandler;
    /**
     * Volatile because strict debug mode sets it from another thread than the callers'.
     */
    private volatile boolean mTimeoutsAreErrors = false;

    public NfcThreadRunner(Handler handler) {
        mHandler = handler;
    }

    /**
     * When true, a call that times out throws instead of returning its fallback value.
     */
    public void setTimeoutsAreErrors(boolean timeoutsAreErrors) {
        Log.d(TAG, "setTimeoutsAreErrors " + timeoutsAreErrors);
        mTimeoutsAreErrors = timeoutsAreErrors;
    }

    /**
     * Returns what the task returns, or valueOnFailure when the task throws or does not finish
     * within the timeout. A task that timed out may still run later.
     */
    public <T> T call(Callable<T> task, T valueOnFailure, String taskName) {
        if (Looper.myLooper() == mHandler.getLooper()) {
            return runTask(task, valueOnFailure, taskName);
        }
        final Object[] result = new Object[] {valueOnFailure};
        final CountDownLatch done = new CountDownLatch(1);
        boolean posted = mHandler.post(() -> {
            result[0] = runTask(task, valueOnFailure, taskName);
            done.countDown();
        });
        if (!posted) {
            Log.e(TAG, taskName + " could not be posted, the looper is quitting");
            return valueOnFailure;
        }
        boolean finished = false;
        try {
            finished = done.await(CALL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!finished) {
            Log.e(TAG, taskName + " timed out after " + CALL_TIMEOUT_MILLIS + " ms");
            if (mTimeoutsAreErrors) {
                throw new RuntimeException(taskName + " timed out");
            }
            return valueOnFailure;
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    private static <T> T runTask(Callable<T> task, T valueOnFailure, String taskName) {
        try {
            return task.call();
        } catch (Exception e) {
            Log.e(TAG, taskName + " failed", e);
            return valueOnFailure;
        }
    }
}
