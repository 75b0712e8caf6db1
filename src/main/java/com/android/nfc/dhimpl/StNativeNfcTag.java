package com.android.nfc.dhimpl;

import com.android.nfc.st.StDeviceHost;

/**
 * A tag found by the ST controller. The ST chip library creates it and fills the fields of
 * NxpNativeNfcTag as the NXP library does; the tag works the same way, with the ST library's
 * natives.
 */
public class StNativeNfcTag extends NxpNativeNfcTag implements StDeviceHost.StTagEndpoint {
    @Override
    native boolean doConnect(int handle);

    @Override
    native boolean doReconnect();

    @Override
    native boolean doDisconnect();

    @Override
    native byte[] doTransceive(byte[] data, boolean raw, int[] returnCode);

    @Override
    native boolean doCheckNdef(int[] ndefinfo);

    @Override
    native byte[] doRead();

    @Override
    native boolean doWrite(byte[] data);

    @Override
    native boolean doPresenceCheck();

    @Override
    native boolean doIsNdefFormatable();

    @Override
    native boolean doNdefFormat(byte[] key);

    @Override
    native boolean doMakeReadOnly();
}
