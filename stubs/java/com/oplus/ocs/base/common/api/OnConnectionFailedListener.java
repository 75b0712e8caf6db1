// Stand-in for the OEM services SDK's connection-failure listener (com.oplus.ocs.base.common.api).
package com.oplus.ocs.base.common.api;

import com.oplus.ocs.base.common.ConnectionResult;

public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult connectionResult);
}
