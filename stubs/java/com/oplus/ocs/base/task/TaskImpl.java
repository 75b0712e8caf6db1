// Stand-in for the OEM services SDK's task implementation (com.oplus.ocs.base.task.TaskImpl): keeps the
// result or exception it is settled with and the listeners attached to it. The first settling counts;
// listeners run on the main thread, posted once the task is settled, as the SDK delivers them.
package com.oplus.ocs.base.task;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TaskImpl<TResult> extends Task<TResult> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Object mLock = new Object();
    private final List<OnSuccessListener<? super TResult>> mSuccessListeners = new ArrayList<>();
    private final List<OnFailureListener> mFailureListeners = new ArrayList<>();
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;

    public void setResult(TResult result) {
        List<OnSuccessListener<? super TResult>> listeners;
        synchronized (mLock) {
            if (mComplete) {
                return;
            }
            mComplete = true;
            mResult = result;
            listeners = new ArrayList<>(mSuccessListeners);
        }
        for (OnSuccessListener<? super TResult> listener : listeners) {
            MAIN.post(() -> listener.onSuccess(result));
        }
    }

    public void setException(Exception e) {
        List<OnFailureListener> listeners;
        synchronized (mLock) {
            if (mComplete) {
                return;
            }
            mComplete = true;
            mException = e;
            listeners = new ArrayList<>(mFailureListeners);
        }
        for (OnFailureListener listener : listeners) {
            MAIN.post(() -> listener.onFailure(e));
        }
    }

    @Override
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        synchronized (mLock) {
            if (!mComplete) {
                mSuccessListeners.add(listener);
                return this;
            }
        }
        if (mException == null) {
            MAIN.post(() -> listener.onSuccess(mResult));
        }
        return this;
    }

    @Override
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        synchronized (mLock) {
            if (!mComplete) {
                mFailureListeners.add(listener);
                return this;
            }
        }
        if (mException != null) {
            MAIN.post(() -> listener.onFailure(mException));
        }
        return this;
    }
}
