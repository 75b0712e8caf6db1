/*
 * Client-side LLCP socket whose requests go to the MiBeamSocketAdapter singleton and whose results
 * come back through on...Rsp callbacks. Connect by SAP, connect by name, send, close and receive
 * each have their own lock object and result field: -1 pending, 0 failed, 1 succeeded. A request
 * method sets its result to -1 before calling the adapter, and the matching waitFor method blocks
 * on that lock until a callback sets 0 or 1 and notifies. onClose sets the pending results to 0
 * and wakes every waiter, and close calls it before asking the adapter to close.
 */
package com.android.nfc.mibeam;

import com.android.nfc.DeviceHost;

import java.io.IOException;

public class MiBeamLlcpSocket implements DeviceHost.LlcpSocket {
    /**
     * Each wait for a send response lasts at most this long before the result is checked again.
     */
    private static final int WAIT_FOR_SEND_RSP_TIMEOUT_MS = 500;
    /**
     * Timeout of one wait for the close response; waitForCloseRsp allows three such waits, about
     * 1500 ms in all.
     */
    private static final int WAIT_FOR_CLOSE_RSP_TIMEOUT_MS = 500;
    private int mSap;
    private int mLocalMiu;
    private int mLocalRw;
    private int mLocalLinearBufferLength;

    private int mRemoteSap;
    private int mRemoteMiu;
    private int mRemoteRw;
    private int mRemoteLinearBufferLength;

    /**
     * Each operation has its own lock, so a pending send does not hold up a connect or receive
     * wait.
     */
    private Object mConnectObj = new Object();
    private Object mConnectByObj = new Object();
    private Object mCloseObj = new Object();
    private Object mSendObj = new Object();
    private Object mReceiveObj = new Object();

    /**
     * Result codes: -1 pending, 0 failed, 1 succeeded; for receive, 0 also means that no data
     * arrived.
     */
    private int mConnectResult;
    private int mConnectByResult;
    private int mCloseResult;
    private int mSendResult;
    private int mReceiveResult;

    /**
     * Last payload passed to onReceive and returned by waitForData; onClose sets it back to null.
     */
    private byte[] mReceiveData = null;


    private String mServiceName;


    public MiBeamLlcpSocket(int sap, int miu, int rw, int linearBufferLength) {
        mSap = sap;
        mLocalMiu = miu;
        mLocalRw = rw;
        mLocalLinearBufferLength = linearBufferLength;

        mConnectResult = -1;
        mConnectByResult = -1;
        mCloseResult = -1;
        mSendResult = -1;
        mReceiveResult = -1;
    }

    @Override
    public void connectToSap(int sap) throws IOException {
        synchronized (mConnectObj) {
            // The reset comes before the adapter call, so a response that arrives during doConnect
            // is kept and an old result is not taken for this connect's outcome.
            mConnectResult = -1;
        }

        // A false return from the adapter means the request was not issued and becomes an
        // IOException.
        if (!MiBeamSocketAdapter.getInstance().doConnect(this, sap)) {
            throw new IOException();
        }
    }

    boolean waitForAccept() {
        boolean result = false;
        try {
            synchronized (mConnectObj) {
                // Loops past spurious wakeups until onConnectRsp or onClose sets 0 or 1; it
                // returns true only for 1, and an interrupt restores the flag and returns false.
                while (mConnectResult < 0) {
                    mConnectObj.wait();
                }

                result = (mConnectResult == 1);
            }
        } catch (InterruptedException e){
            Thread.currentThread().interrupt();
        }

        return result;
    }

    public void onConnectRsp(boolean result, int remoteSap, int remoteMiu, int remoteRw, int remoteLinerBuffLen) {
        // Remote parameters are stored only on success; after a failure the earlier values remain.
        if (result) {
            mRemoteSap = remoteSap;
            mRemoteMiu = remoteMiu;
            mRemoteRw = remoteRw;
            mRemoteLinearBufferLength = remoteLinerBuffLen;
        }

        synchronized (mConnectObj) {
            mConnectResult = (result) ? 1 : 0;
            mConnectObj.notifyAll();
        }
    }

    @Override
    public void connectToService(String serviceName) throws IOException {
        synchronized (mConnectByObj) {
            // Same reset-before-request order as connectToSap, for the connect-by-name result.
            mConnectByResult = -1;
        }

        if (!MiBeamSocketAdapter.getInstance().doConnectBy(this, serviceName)) {
            throw new IOException();
        }
    }

    boolean waitForAcceptBy() {
        boolean result = false;
        try {
            synchronized (mConnectByObj) {
                // Waits for onConnectByRsp or onClose; true only when the result is 1.
                while (mConnectByResult < 0) {
                    mConnectByObj.wait();
                }

                result = (mConnectByResult == 1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return result;
    }

    public void onConnectByRsp(boolean result, int remoteSap, int remoteMiu, int remoteRw, int remoteLinerBuffLen) {
        if (result) {
            mRemoteSap = remoteSap;
            mRemoteMiu = remoteMiu;
            mRemoteRw = remoteRw;
            mRemoteLinearBufferLength = remoteLinerBuffLen;
        }

        synchronized (mConnectByObj) {
            mConnectByResult = (result) ? 1 : 0;
            mConnectByObj.notifyAll();
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (mCloseObj) {
            mCloseResult = -1;
        }

        // onClose runs first, so threads waiting on connect, send or receive wake with a failure
        // before the close request goes out; mCloseResult stays -1 until onCloseRsp.
        onClose();

        if (!MiBeamSocketAdapter.getInstance().doClose(this)) {
            throw new IOException();
        }
    }

    boolean waitForCloseRsp() {
        boolean result = false;
        try {
            synchronized (mCloseObj) {
                // wait at most three timeouts for the close response
                int stryCount = 0;
                // Example: with no response, each wait runs 500 ms, so after three waits (about
                // 1500 ms) the loop ends and returns false. Any notify also counts as a try,
                // including the one from onClose.
                while (mCloseResult < 0 && stryCount < 3) {
                    mCloseObj.wait(WAIT_FOR_CLOSE_RSP_TIMEOUT_MS);
                    stryCount++;
                }
                result = (mCloseResult == 1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return result;
    }

    public void onCloseRsp(boolean result) {
        synchronized (mCloseObj) {
            mCloseResult = (result) ? 1 : 0;
            mCloseObj.notifyAll();
        }
    }

    @Override
    public void send(byte[] data) throws IOException {
        synchronized (mSendObj) {
            mSendResult = -1;
        }

        if (!MiBeamSocketAdapter.getInstance().doSend(this, data)) {
            throw new IOException();
        }
    }

    boolean waitForSendRsp() {
        boolean result = false;
        try {
            synchronized (mSendObj) {
                // There is no try limit here: the loop ends only when onSendRsp or onClose sets 0
                // or 1, and the timeout just makes it check again every 500 ms.
                while (mSendResult < 0) {
                    mSendObj.wait(WAIT_FOR_SEND_RSP_TIMEOUT_MS);
                }
                result = (mSendResult == 1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return result;
    }

    public void onSendRsp(boolean result) {
        synchronized (mSendObj) {
            mSendResult = (result)?1:0;
            mSendObj.notifyAll();
        }
    }

    @Override
    public int getRemoteMiu() {
        return mRemoteMiu;
    }

    @Override
    public int getRemoteRw() {
        return mRemoteRw;
    }

    @Override
    public int getLocalSap() {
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

    public int getLocalLinearBufferLength() {
        return mLocalLinearBufferLength;
    }

    /**
     * Sets the remote parameters directly, without touching any result field or waking any waiter.
     */
    void setRemote(int remoteSap, int remoteMiu, int remoteRw, int remoteLinerBuffLen) {
        mRemoteSap = remoteSap; 
        mRemoteMiu = remoteMiu;
        mRemoteRw = remoteRw;
        mRemoteLinearBufferLength = remoteLinerBuffLen;
    }

    @Override
    public int receive(byte[] recvBuff) throws IOException {
        synchronized (mReceiveObj) {
            mReceiveResult = -1;
        }

        // -1 from the adapter becomes an IOException; any other value, including 0, is returned as
        // the length.
        int receiveLength = MiBeamSocketAdapter.getInstance().doReceive(this, recvBuff);

        if (receiveLength == -1) {
            throw new IOException();
        }      

        return receiveLength;
    }

    public byte[] waitForData() {
        byte[] result = null;
        try {
            synchronized (mReceiveObj) {
                // Waits until onReceive or onClose sets the result, then returns the stored data,
                // which is null when the result is 0 or after an interrupt.
                while (mReceiveResult < 0) {
                    mReceiveObj.wait();
                }

                result = mReceiveData;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return result;
    }

    public void onReceive(byte[] data) {
        synchronized (mReceiveObj) {
            // A null payload counts as a failure (0) but still wakes the waiters, so waitForData
            // returns null.
            mReceiveResult = (data != null)?1:0;
            mReceiveData = data;
            mReceiveObj.notifyAll();
        }
    }

    public int getRemoteSap() {
        return mRemoteSap;
    }

    public int getRemoteLinearBufferLength() {
        return mRemoteLinearBufferLength;
    }


    public String getConnectBySn() {
        return mServiceName;
    }

    public void setConnectBySn(String sn) {
        mServiceName = sn;
    }

    // wake up every pending wait so blocked callers return on close
    public void onClose() {
        // Setting each result to 0 makes the waitFor methods report failure instead of blocking.
        synchronized (mConnectObj){
            mConnectResult = 0;	
            mConnectObj.notifyAll();
        }
        synchronized (mConnectByObj){
            mConnectByResult = 0;
            mConnectByObj.notifyAll();
        }
        synchronized (mSendObj){
            mSendResult = 0;
            mSendObj.notifyAll();
        }
        synchronized (mReceiveObj){
            mReceiveResult = 0;
            mReceiveData = null;
            mReceiveObj.notifyAll();
        }
        // The close lock gets only a notify and no result, so waitForCloseRsp wakes but keeps
        // waiting for onCloseRsp until its three tries run out.
        synchronized (mCloseObj){
            mCloseObj.notifyAll();
        }
    }
}
