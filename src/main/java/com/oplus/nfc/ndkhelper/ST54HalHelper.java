/*
 * Same role as the other NFC HAL helper, but HIDL only and without vendor extensions. The
 * constructor looks up INfc 1.2, then 1.1, then 1.0, exits with code 2 when none is found, and
 * links the death recipient at once. Each method then forwards to the newest version present. HIDL
 * callbacks are unboxed and passed to the native sendData and sendEvent.
 */
package com.oplus.nfc.ndkhelper;

import android.hardware.nfc.V1_1.INfcClientCallback;
import android.hardware.nfc.V1_2.INfc;
import android.hardware.nfc.V1_2.NfcConfig;
import android.os.HwBinder;
import android.os.IHwBinder;
import android.os.RemoteException;

import com.oplus.nfc.diagnose.Log;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public class ST54HalHelper {

    private static final String TAG = "ST54HalHelper";
    private static final int EXCEPTION_EXIT = 2;

    private android.hardware.nfc.V1_0.INfc mHal;
    private android.hardware.nfc.V1_1.INfc mHal_1_1;
    private INfc mHal_1_2;

    private NfcClientCallback mNfcClientCallBack;
    /**
     * Created when the object is built so the constructor can link it before any halOpen call.
     */
    private NfcDeathRecipient mNfcDeathRecipient = new NfcDeathRecipient();

    public ST54HalHelper(){
        try {
            try {
                mHal_1_2 = INfc.getService();
            } catch (NoSuchElementException e) {
                mHal_1_2 = null;
            }
            // When 1.2 exists, all three fields point to the same object, so the 1.1 checks below
            // also pass on 1.2.
            mHal_1_1 = mHal_1_2;
            mHal = mHal_1_2;
            if (mHal_1_2 == null) {
                try {
                    mHal_1_1 = android.hardware.nfc.V1_1.INfc.getService();
                } catch (NoSuchElementException e) {
                    mHal_1_1 = null;
                }
                mHal = mHal_1_1;
                if (mHal_1_1 == null) {
                    // This 1.0 lookup has no NoSuchElementException handler, and the outer catch
                    // only handles RemoteException, so such an exception propagates out of the
                    // constructor.
                    mHal = android.hardware.nfc.V1_0.INfc.getService(); // try GetService() without any param.
                }
            }
            if (mHal == null) {
                Log.d(TAG, "Hal Service not avaliable, abort");
                System.exit(EXCEPTION_EXIT);
            }

            Log.d(TAG, "INfc::getService returned successfully");
            // Linked once for the object's lifetime; halClose does not unlink it, so the HAL dying
            // at any point ends the process.
            mHal.linkToDeath(mNfcDeathRecipient, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void configureRpcThreadpool(long maxThreads, boolean willJoin) {
        HwBinder.configureRpcThreadpool(maxThreads, willJoin);
    }

    void halOpen() {
        mNfcClientCallBack = new NfcClientCallback();
        try {
            // Also taken on 1.2 devices through the alias; only a HIDL 1.0 HAL uses plain open.
            if (mHal_1_1 != null) {
                mHal_1_1.open_1_1(mNfcClientCallBack);
            } else {
                mHal.open(mNfcClientCallBack);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void halClose() {
        try {
            mHal.close();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void halWrite(byte[] buf) {
        ArrayList<Byte> mBuf = new ArrayList<>();
        for (byte b : buf) {
            mBuf.add(b);
        }
        try {
            // HIDL write takes a list of boxed bytes, so the array is copied into one first.
            mHal.write(mBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void halPrediscover() {
        try {
            mHal.prediscover();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void halControlGranted() {
        try {
            mHal.controlGranted();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void halPowerCycle() {
        try {
            mHal.powerCycle();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing on a device with only HIDL 1.0.
     */
    void factoryReset(){
        try {
            if (mHal_1_2 != null) {
                mHal_1_2.factoryReset();
                return;
            } else if (mHal_1_1 != null) {
                mHal_1_1.factoryReset();
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only 1.1 and later have a power-off close; on 1.0 nothing happens.
     */
    void deviceShutdown(){
        try {
            if (mHal_1_2 != null) {
                mHal_1_2.closeForPowerOffCase();
                return;
            }
            if (mHal_1_1 != null) {
                mHal_1_1.closeForPowerOffCase();
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A 1.1 config is wrapped in a 1.2 struct with defaultIsoDepRoute set to 0. On HIDL 1.0, or
     * after a RemoteException, the result is null.
     */
    NfcConfig getVendorConfigs() {
        NfcConfig conf = null;
        try {
            if (mHal_1_2 != null) {
                return (mHal_1_2.getConfig_1_2());
            } else if (mHal_1_1 != null) {
                conf = new NfcConfig();
                conf.v1_1 = mHal_1_1.getConfig();
                conf.defaultIsoDepRoute = 0;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return conf;
    }

    void halCoreInitialized(byte[] data){
        ArrayList<Byte> mData = new ArrayList<>();
        for (byte b : data) {
            mData.add(b);
        }
        try {
            mHal.coreInitialized(mData);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented natively; both receive what the HAL callbacks deliver.
     */
    native void sendData(byte[] data);

    native void sendEvent(int event, int status);

    private class NfcDeathRecipient implements IHwBinder.DeathRecipient {

        @Override
        public void serviceDied(long cookie) {
            Log.d(TAG, "NfcDeathRecipient::serviceDied - Nfc Hal service died");
            System.exit(EXCEPTION_EXIT);
        }
    }

    /**
     * Both event versions go to the same native sendEvent.
     */
    private class NfcClientCallback extends INfcClientCallback.Stub {

        @Override
        public void sendEvent_1_1(int event, int status) {
            ST54HalHelper.this.sendEvent(event, status);
        }

        @Override
        public void sendEvent(int event, int status) {
            ST54HalHelper.this.sendEvent(event, status);
        }

        @Override
        public void sendData(ArrayList<Byte> data) {
            // Unboxes the HIDL byte list in order so the native side gets a primitive array.
            byte[] mData = new byte[data.size()];

            for (int i = 0; i < data.size(); i++) {
                mData[i] = data.get(i).byteValue();
            }
            ST54HalHelper.this.sendData(mData);
        }
    }
}
