// Stand-in for the OEM services SDK's success listener (com.oplus.ocs.base.task).
package com.oplus.ocs.base.task;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
