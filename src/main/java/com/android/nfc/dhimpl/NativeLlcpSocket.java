/*
 * Exposes a connection-oriented LLCP socket over the chip library, turning false or -1 native
 * results into IOException. Local SAP, MIU and RW come from fields the library filled when
 * creating the socket. The remote values are asked of the library on every call.
 */
package com.android.nfc.dhimpl;

import com.android.nfc.DeviceHost;

import java.io.IOException;

/**
 * An LLCP connection-oriented socket. The chip library creates it and fills the fields.
 */
public class NativeLlcpSocket implements DeviceHost.LlcpSocket {
    private int mHandle;
    private int mSap;
    private int mLocalMiu;
    private int mLocalRw;

    private native boolean doConnect(int nSap);

    private native boolean doConnectBy(String sn);

    private native boolean doClose();

    private native boolean doSend(byte[] data);

    /**
     * Returns the number of bytes received into the buffer, or -1 on failure.
     */
    private native int doReceive(byte[] recvBuff);

    private native int doGetRemoteSocketMiu();

    private native int doGetRemoteSocketRw();

    @Override
    public void connectToSap(int sap) throws IOException {
        if (!doConnect(sap)) {
            throw new IOException();
        }
    }

    @Override
    public void connectToService(String serviceName) throws IOException {
        if (!doConnectBy(serviceName)) {
            throw new IOException();
        }
    }

    @Override
    public void close() throws IOException {
        if (!doClose()) {
            throw new IOException();
        }
    }

    @Override
    public void send(byte[] data) throws IOException {
        if (!doSend(data)) {
            throw new IOException();
        }
    }

    @Override
    public int receive(byte[] recvBuff) throws IOException {
        // Only -1 counts as failure; a return of 0 is handed back as a valid length.
        int len = doReceive(recvBuff);
        if (len == -1) {
            throw new IOException();
        }
        return len;
    }

    @Override
    public int getRemoteMiu() {
        // Queried from the library each time rather than cached, so it reflects the connected
        // peer.
        return doGetRemoteSocketMiu();
    }

    @Override
    public int getRemoteRw() {
        return doGetRemoteSocketRw();
    }

    @Override
    public int getLocalSap() {
        // Read from the field the library filled at creation; no native call is made.
        return mSap;
    }

    @Override
    public int getLocalMiu() {
        return mLocalMiu;
    }

    @Override
    public int getLocalRw() {
        return mLocalRw;
    }
}
