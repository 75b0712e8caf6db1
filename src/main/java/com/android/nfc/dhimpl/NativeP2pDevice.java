package com.android.nfc.dhimpl;

/**
 * A peer found in NFC-DEP (peer-to-peer) mode, as the chip library reports it with the LLCP
 * link events. The library creates it and fills the fields.
 */
public class NativeP2pDevice {
    private int mHandle;
    private int mMode;
    private byte[] mGeneralBytes;
}
