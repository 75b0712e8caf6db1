/*
 * Wraps the chip library's connectionless LLCP calls, turning a false or null native result into
 * an IOException.
 */
package com.android.nfc.dhimpl;

import com.android.nfc.DeviceHost;
import com.android.nfc.LlcpPacket;

import java.io.IOException;

/**
 * An LLCP connectionless socket. The chip library creates it and fills the fields.
 */
public class NativeLlcpConnectionlessSocket implements DeviceHost.LlcpConnectionlessSocket {
    private int mHandle;
    private int mSap;
    private int mLinkMiu;

    private native boolean doSendTo(int sap, byte[] data);

    /**
     * Returns null on failure.
     */
    private native LlcpPacket doReceiveFrom(int linkMiu);

    private native boolean doClose();

    public void send(int sap, byte[] data) throws IOException {
        if (!doSendTo(sap, data)) {
            throw new IOException();
        }
    }

    public LlcpPacket receive() throws IOException {
        // The link MIU comes from the field the library filled; a null packet means the receive
        // failed.
        LlcpPacket packet = doReceiveFrom(mLinkMiu);
        if (packet == null) {
            throw new IOException();
        }
        return packet;
    }

    public void close() throws IOException {
        if (!doClose()) {
            throw new IOException();
        }
    }
}
