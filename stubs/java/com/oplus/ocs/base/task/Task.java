// Stand-in for the OEM services SDK's task (com.oplus.ocs.base.task.Task): the outcome of an asynchronous
// call, to which success and failure listeners are attached.
package com.oplus.ocs.base.task;

public abstract class Task<TResult> {
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
