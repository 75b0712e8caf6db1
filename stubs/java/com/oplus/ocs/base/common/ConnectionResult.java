// Stand-in for the OEM services SDK's connection result (com.oplus.ocs.base.common.ConnectionResult): why a
// connection to the services platform failed.
package com.oplus.ocs.base.common;

public class ConnectionResult {
    private final int mErrorCode;
    private final String mErrorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
