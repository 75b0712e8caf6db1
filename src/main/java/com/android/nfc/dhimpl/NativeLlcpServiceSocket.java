package com.android.nfc.dhimpl;

import com.android.nfc.DeviceHost;

import java.io.IOException;

/**
 * An LLCP server socket. The chip library creates it and fills the fields.
 */
public class NativeLlcpServiceSocket implements DeviceHost.LlcpServerSocket {
    private int mHandle;
    private int mLocalMiu;
    private int mLocalRw;
    private int mLocalLinearBufferLength;
    private int mSap;
    private String mServiceName;

    /**
     * Blocks until a client connects; returns null when the socket is closed or the link fails.
     */
    private native NativeLlcpSocket doAccept(int miu, int rw, int linearBufferLength);

    private native boolean doClose();

    @Override
    public DeviceHost.LlcpSocket accept() throws IOException {
        NativeLlcpSocket socket = doAccept(mLocalMiu, mLocalRw, mLocalLinearBufferLength);
        if (socket == null) {
            throw new IOException();
        }
        return socket;
    }

    @Override
    public void close() throws IOException {
        if (!doClose()) {
            throw new IOException();
        }
    }
}
