/*
 * Server-side LLCP socket that hands accept and close to the MiBeamSocketAdapter singleton and
 * records the peer's link parameters when a connection arrives. mConnectState, guarded by mObj,
 * links the calls. accept resets it to waiting, waitForConnect blocks until onServiceConnect sets
 * it to connected or close sets it to closed, and each change wakes all waiters. The remote
 * parameters are filled by onServiceConnect and read through the getters.
 */
package com.android.nfc.mibeam;

import com.android.nfc.DeviceHost;

import java.io.IOException;

public class MiBeamLlcpServiceSocket implements DeviceHost.LlcpServerSocket {
    private int mSap;
    private int mLocalMiu;
    private int mLocalRw;
    private String mServiceName;
    private int mLocalLinearBufferLength;

    private int mRemoteSap;
    private int mRemoteMiu;
    private int mRemoteRw;
    private int mRemoteLinearBufferLength;
    // -1: waiting, 0: closed, 1: connected
    private int mConnectState;
    /**
     * Lock and condition for mConnectState; every change of state is followed by notifyAll on it.
     */
    private Object mObj = new Object();

    public MiBeamLlcpServiceSocket(int sap, String sn, int miu, int rw, int linearBufferLength) {
        mSap = sap;
        mLocalMiu = miu;
        mLocalRw = rw;
        mLocalLinearBufferLength = linearBufferLength;

        mServiceName = sn;
        // -1 means no peer has connected yet.
        mRemoteSap = -1;
        mConnectState = -1;
    }

    @Override
    public DeviceHost.LlcpSocket accept() throws IOException {
        synchronized (mObj) {
            // Resetting to waiting before each accept keeps an earlier connect or close from
            // satisfying the next wait.
            mConnectState = -1;
        }

        DeviceHost.LlcpSocket socket = MiBeamSocketAdapter.getInstance().doServiceAccept(this, mLocalMiu, mLocalRw, mLocalLinearBufferLength);
        // A null socket from the adapter means no connection was made, and it is reported as
        // IOException.
        if (socket == null) {
            throw new IOException();
        }

        return socket;
    }

    public void waitForConnect() throws IOException {
        try {
            synchronized (mObj) {
                // The loop skips spurious wakeups and ends only when the state is 0 or 1; on
                // interrupt the flag is restored and the check below decides the outcome.
                while (mConnectState < 0) {
                    mObj.wait();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // -1 left by an interrupt and 0 left by close both throw; only 1 returns normally.
        if (mConnectState != 1) {
            throw new IOException();
        }
    }

    public void onServiceConnect(int remoteSap, int remoteMiu, int remoteRw, int remoteLinerBuffLen) {
        // The remote parameters are filled first, and then the socket is marked connected and
        // waitForConnect is woken.
        mRemoteSap = remoteSap;
        mRemoteMiu = remoteMiu;
        mRemoteRw = remoteRw;
        mRemoteLinearBufferLength = remoteLinerBuffLen;

        synchronized (mObj) {
            mConnectState = 1;
            mObj.notifyAll();
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (mObj) {
            // The socket is marked closed and waiters are woken before the adapter is asked to
            // close, so a thread in waitForConnect throws instead of blocking.
            mConnectState = 0;
            mObj.notifyAll();
        }

        if (!MiBeamSocketAdapter.getInstance().doServiceClose(this)) {
            throw new IOException();
        }
    }

    public int getLocalMiu() {
        return mLocalMiu;
    }

    public int getLocalRw() {
        return mLocalRw;
    }

    public int getLocalLinearBufferLength() {
        return mLocalLinearBufferLength;
    }

    public int getAcceptSap() {
        return mSap;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public int getRemoteMiu() {
        return mRemoteMiu;
    }

    public int getRemoteRw() {
        return mRemoteRw;
    }

    public int getRemoteLinearBufferLength() {
        return mRemoteLinearBufferLength;
    }

    public int getRemoteSap() {
        return mRemoteSap;
    }
}
