// Stand-in for the OEM services SDK's connection listener (com.oplus.ocs.base.common.api).
package com.oplus.ocs.base.common.api;

public interface OnConnectionSucceedListener {
    void onConnectionSucceed();
}
