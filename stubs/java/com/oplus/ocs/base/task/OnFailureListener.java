// Stand-in for the OEM services SDK's failure listener (com.oplus.ocs.base.task).
package com.oplus.ocs.base.task;

public interface OnFailureListener {
    void onFailure(Exception e);
}
