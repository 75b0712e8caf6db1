// Stand-in for the OEM services SDK's authentication result (com.oplus.ocs.base.common.AuthResult): the code
// the services platform answered an app's authentication with.
package com.oplus.ocs.base.common;

public class AuthResult {
    private final int mErrorCode;

    public AuthResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrrorCode() {
        return mErrorCode;
    }
}
