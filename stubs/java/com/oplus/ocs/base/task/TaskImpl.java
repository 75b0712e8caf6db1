// Stand-in for the OEM services SDK's task implementation (com.oplus.ocs.base.task.TaskImpl): keeps the
// result or exception it is settled with and the listeners attached to it. The first settling counts;
// listeners run on the settling thread, or at once on the adding thread when the task is already settled.
package com.oplus.ocs.base.task;

import java.util.ArrayList;
import java.util.List;

public class TaskImpl<TResult> extends Task<TResult> {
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
            listener.onSuccess(result);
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
            listener.onFailure(e);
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
            listener.onSuccess(mResult);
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
            listener.onFailure(mException);
        }
        return this;
    }
}
