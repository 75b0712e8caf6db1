// Stand-in for the NFC controller's HIDL HAL service (android.hardware.nfc@1.2::INfc, which also serves
// 1.1 and 1.0). It keeps what the stack opens, writes and sets and answers from that: open and power
// cycle report OPEN_CPLT, core initialisation POST_INIT_CPLT, pre-discovery PRE_DISCOVER_CPLT and close
// CLOSE_CPLT to the callback given at open (through sendEvent_1_1 when it was opened with open_1_1);
// write takes the packet while the HAL is open and returns its length; the configuration is the one
// this HAL holds.
package android.hardware.nfc.V1_2;

import android.hardware.nfc.V1_0.NfcEvent;
import android.hardware.nfc.V1_0.NfcStatus;
import android.os.IHwBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;

public final class NfcHal implements INfc {
    private static NfcHal sInstance;

    private final NfcConfig mConfig = new NfcConfig();
    private final HashMap<IHwBinder.DeathRecipient, Long> mDeathRecipients = new HashMap<>();
    private android.hardware.nfc.V1_0.INfcClientCallback mCallback;
    private android.hardware.nfc.V1_1.INfcClientCallback mCallback_1_1;
    private boolean mOpen;
    private ArrayList<Byte> mCoreInitData;
    private ArrayList<Byte> mLastWrite;

    private NfcHal() {
    }

    public static synchronized NfcHal getInstance() {
        if (sInstance == null) {
            sInstance = new NfcHal();
        }
        return sInstance;
    }

    private void sendEvent(int event) throws RemoteException {
        if (mCallback_1_1 != null) {
            mCallback_1_1.sendEvent_1_1(event, NfcStatus.OK);
        } else if (mCallback != null) {
            mCallback.sendEvent(event, NfcStatus.OK);
        }
    }

    @Override
    public synchronized int open(android.hardware.nfc.V1_0.INfcClientCallback clientCallback)
            throws RemoteException {
        mCallback = clientCallback;
        mCallback_1_1 = null;
        mOpen = true;
        sendEvent(NfcEvent.OPEN_CPLT);
        return NfcStatus.OK;
    }

    @Override
    public synchronized int open_1_1(android.hardware.nfc.V1_1.INfcClientCallback clientCallback)
            throws RemoteException {
        mCallback = clientCallback;
        mCallback_1_1 = clientCallback;
        mOpen = true;
        sendEvent(NfcEvent.OPEN_CPLT);
        return NfcStatus.OK;
    }

    @Override
    public synchronized int write(ArrayList<Byte> data) {
        if (!mOpen) {
            return 0;
        }
        mLastWrite = new ArrayList<>(data);
        return data.size();
    }

    /** The last packet written, as the controller received it. */
    public synchronized byte[] getLastWrite() {
        byte[] bytes = new byte[mLastWrite == null ? 0 : mLastWrite.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = mLastWrite.get(i);
        }
        return bytes;
    }

    @Override
    public synchronized int coreInitialized(ArrayList<Byte> data) throws RemoteException {
        if (!mOpen) {
            return NfcStatus.FAILED;
        }
        mCoreInitData = new ArrayList<>(data);
        sendEvent(NfcEvent.POST_INIT_CPLT);
        return NfcStatus.OK;
    }

    @Override
    public synchronized int prediscover() throws RemoteException {
        if (!mOpen) {
            return NfcStatus.FAILED;
        }
        sendEvent(NfcEvent.PRE_DISCOVER_CPLT);
        return NfcStatus.OK;
    }

    @Override
    public synchronized int close() throws RemoteException {
        if (!mOpen) {
            return NfcStatus.FAILED;
        }
        mOpen = false;
        sendEvent(NfcEvent.CLOSE_CPLT);
        return NfcStatus.OK;
    }

    @Override
    public synchronized int closeForPowerOffCase() throws RemoteException {
        return close();
    }

    @Override
    public synchronized int controlGranted() {
        return mOpen ? NfcStatus.OK : NfcStatus.FAILED;
    }

    @Override
    public synchronized int powerCycle() throws RemoteException {
        if (!mOpen) {
            return NfcStatus.FAILED;
        }
        sendEvent(NfcEvent.OPEN_CPLT);
        return NfcStatus.OK;
    }

    /** Forgets what the stack has written and initialised. */
    @Override
    public synchronized void factoryReset() {
        mLastWrite = null;
        mCoreInitData = null;
    }

    @Override
    public synchronized android.hardware.nfc.V1_1.NfcConfig getConfig() {
        return mConfig.v1_1;
    }

    @Override
    public synchronized NfcConfig getConfig_1_2() {
        return mConfig;
    }

    @Override
    public synchronized boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
        mDeathRecipients.put(recipient, cookie);
        return true;
    }

    @Override
    public synchronized boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) {
        return mDeathRecipients.remove(recipient) != null;
    }
}
