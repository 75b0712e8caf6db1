package com.android.nfc;

import android.nfc.ErrorCodes;

/**
 * An LLCP socket could not be created; carries the android.nfc.ErrorCodes value.
 */
public class LlcpException extends Exception {

    public LlcpException(int error) {
        super(ErrorCodes.asString(error));
    }
}
