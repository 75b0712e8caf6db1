/*
 * Connects native NFC code to the NFC hardware service, which the constructor picks once: the AIDL
 * NFC HAL with its INxpNfc AIDL ioctl companion, or else HIDL 1.2, 1.1 or 1.0 with a HIDL vendor
 * ioctl interface. Each hal method checks those handles in a fixed order and calls whichever
 * exists, copying byte arrays into ArrayList<Byte> for HIDL. Data and events from the HAL come
 * back through mAidlCallback or NfcClientCallback into the native sendData and sendEvent. halOpen
 * must run before writes reach an AIDL HAL, and if the HAL process dies the death recipient exits
 * with status 2.
 */
package com.oplus.nfc.ndkhelper;

import android.hardware.nfc.INfc;
import android.hardware.nfc.INfcClientCallback;
import android.hardware.nfc.V1_1.ProtocolDiscoveryConfig;
import android.hardware.nfc.V1_2.NfcConfig;
import android.os.HwBinder;
import android.os.IBinder;
import android.os.IHwBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.ServiceSpecificException;

import com.oplus.nfc.diagnose.Log;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import vendor.nxp.nxpnfc_pnaidl.INxpNfc;

public class NQ330HalHelper {
    private static final String TAG = "NQ330HalHelper";
    /**
     * Non-null only when the AIDL NFC service was found; most methods test it first, so it wins
     * over every HIDL handle.
     */
    private INfc mNfcAidlHal = null;
    /**
     * Looked up only when mNfcAidlHal exists; halIoctl prefers it over mNxpHal.
     */
    private INxpNfc mNxpNfcAidl = null;
    private vendor.nxp.nxpnfc.V1_0.INxpNfc mNxpHal = null; 
    /**
     * mHal holds the newest HIDL version found, and mHal_1_1 and mHal_1_2 point to the same object
     * when that version exists, so version-specific calls can pick the highest one.
     */
    private android.hardware.nfc.V1_0.INfc mHal = null;
    private android.hardware.nfc.V1_1.INfc mHal_1_1 = null;
    private android.hardware.nfc.V1_2.INfc mHal_1_2 = null;
    private NfcClientCallback mNfcClientCallBack = null;
    private NfcDeathRecipient mNfcDeathRecipient = new NfcDeathRecipient();
    /**
     * Starts true, becomes false only after a successful AIDL open, and returns to true on
     * halClose or deviceShutdown; halWrite drops AIDL writes while it is true.
     */
    private boolean mIsAidHalClose = true;
    /**
     * Exit status used both when no HIDL HAL is found and when the HAL dies.
     */
    private static final int EXCEPTION_EXIT = 2;
    /**
     * Service names are the interface descriptor plus the "/default" instance.
     */
    private static final String NFC_AIDL_HAL_SERVICE_NAME = INfc.DESCRIPTOR + "/default";
    private static final String NXPNFC_AIDL_HAL_SERVICE_NAME = INxpNfc.DESCRIPTOR + "/default";
    public NQ330HalHelper() {
        try {
            // ServiceManager.getService returns null when the service is not registered, and
            // asInterface(null) gives null, which sends the constructor down the HIDL branch.
            mNfcAidlHal = INfc.Stub.asInterface(ServiceManager.getService(NFC_AIDL_HAL_SERVICE_NAME));
        } catch (Exception e) {
            Log.d(TAG, "NFC AIDL Hal is not supported");
        }
        if (mNfcAidlHal != null) {
            try {
            mNxpNfcAidl = INxpNfc.Stub.asInterface(ServiceManager.getService(NXPNFC_AIDL_HAL_SERVICE_NAME));
                if (mNxpNfcAidl == null) {
                    Log.d(TAG, "Failed to retrieve the vendor INxpNfc!");
                }
            } catch (Exception e) {
                Log.d(TAG, "INxpNfc AIDL Hal is not supported");
            }
        } else {
            // Tries HIDL 1.2, then 1.1, then 1.0; for 1.2 and 1.1 a NoSuchElementException from
            // getService is treated as the version being absent.
            try{
                try {
                    mHal_1_2 = android.hardware.nfc.V1_2.INfc.getService();
                } catch (NoSuchElementException e) {
                    mHal_1_2 = null;
                }
                // A 1.2 handle is also a 1.1 and 1.0 handle, so one lookup fills all three fields.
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
                        mHal = android.hardware.nfc.V1_0.INfc.getService();
                    }
                }
                // With no HIDL version at all the process exits instead of continuing with null
                // handles.
                if (mHal == null) {
                    Log.d(TAG,"Hal Service not avaliable, abort");
                    java.lang.System.exit(EXCEPTION_EXIT);
                }
                Log.d(TAG, "INfc::getService returned successfully");
                // On the HIDL path the death link is made once, here, rather than in halOpen.
                mHal.linkToDeath(mNfcDeathRecipient, 0);
                try {
                    mNxpHal = vendor.nxp.nxpnfc.V1_0.INxpNfc.getService();
                } catch (NoSuchElementException e) {
                    mNxpHal = null;
                }
                // A missing vendor HAL is not fatal; only halIoctl needs it, and it then returns
                // null.
                if (mNxpHal == null) {
                    Log.d(TAG, "Failed to retrieve the vendor NFC HAL!");
                } else {
                    Log.d(TAG, "INxpNfc::getService returned successfully");
                }
            }catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Sets how many HwBinder threads serve incoming HIDL calls, such as the client callbacks.
     */
    void configureRpcThreadpool(long maxThreads, boolean willJoinThreadpool) {
        HwBinder.configureRpcThreadpool(maxThreads, willJoinThreadpool);
    }
    
    /**
     * Opens the HAL with the callback that fits the chosen interface: AIDL gets mAidlCallback,
     * HIDL 1.1 and later use open_1_1, and 1.0 uses plain open. A new death recipient is made on
     * each call, so halClose unlinks the same object linked here.
     */
    void halOpen() {
        mNfcClientCallBack = new NfcClientCallback();
        mNfcDeathRecipient = new NfcDeathRecipient();
        try {
            if (mNfcAidlHal != null) {
                mNfcAidlHal.open(mAidlCallback);
                // The HAL counts as open only after the death link succeeds; a RemoteException
                // leaves mIsAidHalClose true.
                mNfcAidlHal.asBinder().linkToDeath(mNfcDeathRecipient, 0);
                mIsAidHalClose = false;
            } else if (mHal_1_1 != null) {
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
            if (mNfcAidlHal != null) {
                // Passes 0 here, whereas deviceShutdown passes 1 to the same close call.
                mNfcAidlHal.close(0);
                mNfcAidlHal.asBinder().unlinkToDeath(mNfcDeathRecipient, 0);
                mIsAidHalClose = true;
            } else {
                // The HIDL death link made in the constructor is left in place.
                mHal.close();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented in native code; both callback classes forward HAL events and data here.
     */
    native void sendEvent(int event, int status);

    native void sendData(byte[] data);
    
    /**
     * The ArrayList copy is built on both paths but only HIDL uses it, since AIDL takes the array
     * directly. Null data throws in the copy loop before any HAL call.
     */
    void halWrite(byte[] data) {
        ArrayList<Byte> bytes = new ArrayList<Byte>();
            for (byte b : data) {
                bytes.add(b);
            }
        try {
            if (mNfcAidlHal == null) {
                mHal.write(bytes);
            } else {
                if (!mIsAidHalClose) {
                    mNfcAidlHal.write(data);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }catch (ServiceSpecificException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null when neither vendor interface exists or a RemoteException occurs. Otherwise it
     * returns the reply bytes, so an empty byte[] means the HIDL HAL replied with null or nothing.
     */
    byte[] halIoctl(long ioCtlType, byte[] data) {
        byte[] result = null;
        ArrayList<Byte> bytesIn = new ArrayList<Byte>();
            for (byte b : data) {
                bytesIn.add(b);
            }
        try {
            if (mNxpNfcAidl != null) {
                result = mNxpNfcAidl.ioctl(ioCtlType, data);
                Log.d(TAG,"halIoctl, Ioctl Type = " + ioCtlType);
            } else if (mNxpHal != null) {
                ArrayList<Byte> bytesOut = mNxpHal.ioctl(ioCtlType,bytesIn);
                Log.d(TAG,"halIoctl, Ioctl Type = " + ioCtlType);
                // A HIDL reply of 3 Bytes gives a byte[3] with the same values; a null reply gives
                // byte[0] and the loop is skipped.
                int size = bytesOut == null ? 0 : bytesOut.size();
                result = new byte[size];
                for (int i = 0; bytesOut != null && i < bytesOut.size(); i++) {
                    result[i] = bytesOut.get(i);
                }
            } else {
                Log.d(TAG, "mNxpHal is NULL, halIoctl failed");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "halIoctl, exit");
        return result;
    }
    void halPrediscover() {
        try {
            if (mNfcAidlHal != null) {
                mNfcAidlHal.preDiscover();
            } else {
                mHal.prediscover();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }catch (ServiceSpecificException e){
            Log.e(TAG,"AIDL HAL preDiscover always fail");
        }
    }
    /**
     * Has an effect only on the HIDL path; with AIDL it does nothing.
     */
    void halControlGranted() {
        try {
            if (mNfcAidlHal == null) {
                mHal.controlGranted();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    void halPowerCycle() {
        try {
            if (mNfcAidlHal != null) {
                mNfcAidlHal.powerCycle();
            } else {
                mHal.powerCycle();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Does nothing on HIDL 1.0, which has no factoryReset.
     */
    void factoryReset() {
        try {
            if (mNfcAidlHal != null) {
                mNfcAidlHal.factoryReset();
            } else if (mHal_1_2 != null) {
                mHal_1_2.factoryReset();
            } else if (mHal_1_1 != null) {
                mHal_1_1.factoryReset();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Unlike halClose, this leaves the AIDL death link in place, and on HIDL 1.0 it does nothing.
     */
    void deviceShutdown() {
        try {
            if (mNfcAidlHal != null) {
                mNfcAidlHal.close(1);
                mIsAidHalClose = true;
            } else if (mHal_1_2 != null) {
                mHal_1_2.closeForPowerOffCase();
            } else if (mHal_1_1 != null) {
                mHal_1_1.closeForPowerOffCase();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Always returns the HIDL 1.2 NfcConfig shape, converting AIDL data into it. It returns null
     * on HIDL 1.0, when the AIDL config is null, or on a RemoteException.
     */
    NfcConfig getVendorConfigs() {
        NfcConfig nfcConfig = null;
        try {
            if (mNfcAidlHal != null) {
                android.hardware.nfc.NfcConfig nfcAidlConfig = mNfcAidlHal.getConfig();
                if (nfcAidlConfig != null) {
                    nfcConfig = convConfFromAIDL2HIDL(nfcAidlConfig);
                }
            } else if (mHal_1_2 != null) {
                nfcConfig = mHal_1_2.getConfig_1_2();
            } else if (mHal_1_1 != null) {
                nfcConfig = new NfcConfig();
                nfcConfig.v1_1 = mHal_1_1.getConfig();
                /*
                * v1.1 has no IsoDep route of its own, so it is set to 0
                */
                nfcConfig.defaultIsoDepRoute =  0;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return nfcConfig;
    }
    /**
     * The AIDL coreInitialized takes no arguments, so the copied bytes are used only by HIDL.
     */
    void halCoreInitialized(byte[] data) {
        ArrayList<Byte> bytes = new ArrayList<Byte>();
            for (byte b : data) {
                bytes.add(b);
            }
        try {
            if (mNfcAidlHal != null) {
                mNfcAidlHal.coreInitialized();
            } else {
                mHal.coreInitialized(bytes);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the AIDL config field by field into a new HIDL 1.2 struct, writing hostAllowlist into
     * hostWhitelist. It relies on a fresh NfcConfig already having its nested v1_1 struct,
     * proprietary config and lists allocated.
     */
    private NfcConfig convConfFromAIDL2HIDL(final android.hardware.nfc.NfcConfig in) {
        NfcConfig out = new NfcConfig();
        out.v1_1.nfaPollBailOutMode = in.nfaPollBailOutMode;
        out.v1_1.presenceCheckAlgorithm = in.presenceCheckAlgorithm;
        out.v1_1.defaultOffHostRoute = in.defaultOffHostRoute;
        out.v1_1.defaultOffHostRouteFelica = in.defaultOffHostRouteFelica;
        out.v1_1.defaultSystemCodeRoute = in.defaultSystemCodeRoute;
        out.v1_1.defaultSystemCodePowerState = in.defaultSystemCodePowerState;
        out.v1_1.defaultRoute = in.defaultRoute;
        out.v1_1.offHostESEPipeId = in.offHostESEPipeId;
        out.v1_1.offHostSIMPipeId = in.offHostSIMPipeId;
        out.v1_1.maxIsoDepTransceiveLength = in.maxIsoDepTransceiveLength;
        for (byte targetByte: in.hostAllowlist) {
            out.v1_1.hostWhitelist.add(Byte.valueOf(targetByte));
        }
        // This is a reference into out, so the writes below fill out.v1_1.nfaProprietaryCfg
        // directly.
        ProtocolDiscoveryConfig outProprietaryCfg = out.v1_1.nfaProprietaryCfg;
        outProprietaryCfg.protocol18092Active = in.nfaProprietaryCfg.protocol18092Active;
        outProprietaryCfg.protocolBPrime = in.nfaProprietaryCfg.protocolBPrime;
        outProprietaryCfg.protocolDual = in.nfaProprietaryCfg.protocolDual;
        outProprietaryCfg.protocol15693 = in.nfaProprietaryCfg.protocol15693;
        outProprietaryCfg.protocolKovio = in.nfaProprietaryCfg.protocolKovio;
        outProprietaryCfg.protocolMifare = in.nfaProprietaryCfg.protocolMifare;
        outProprietaryCfg.discoveryPollKovio = in.nfaProprietaryCfg.discoveryPollKovio;
        outProprietaryCfg.discoveryPollBPrime = in.nfaProprietaryCfg.discoveryPollBPrime;
        outProprietaryCfg.discoveryListenBPrime = in.nfaProprietaryCfg.discoveryListenBPrime;

        for (byte targetByte: in.offHostRouteUicc) {
            out.offHostRouteUicc.add(Byte.valueOf(targetByte));
        }

        for (byte targetByte: in.offHostRouteEse) {
            out.offHostRouteEse.add(Byte.valueOf(targetByte));
        }

        out.defaultIsoDepRoute = in.defaultIsoDepRoute;
        return out;
    }

    /**
     * Passes AIDL callbacks unchanged to the native methods; halOpen hands it to the AIDL open.
     */
    private  INfcClientCallback.Stub mAidlCallback =
            new INfcClientCallback.Stub() {
        @Override
        public void sendData(byte[] data) {
            NQ330HalHelper.this.sendData(data);
        }
        @Override
        public void sendEvent(int event, int status) {
            NQ330HalHelper.this.sendEvent(event, status);
        }
    };

    /**
     * Implements both death interfaces so one object can be linked to either a HIDL handle
     * (serviceDied) or an AIDL binder (binderDied). Either event exits the process with status 2.
     */
    private class NfcDeathRecipient implements IHwBinder.DeathRecipient, IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            Log.d(TAG, "NfcDeathRecipient::serviceDied - Nfc Hal service died");
            java.lang.System.exit(EXCEPTION_EXIT);
        }
        @Override
        public void serviceDied(long cookie) {
            Log.d(TAG, "NfcDeathRecipient::serviceDied - Nfc Hal service died");
            java.lang.System.exit(EXCEPTION_EXIT);
        }
    }

    /**
     * HIDL callback. sendEvent_1_1 and sendEvent both reach the same native method, and sendData
     * unboxes the list into a byte array first.
     */
    private class NfcClientCallback extends android.hardware.nfc.V1_1.INfcClientCallback.Stub {
        @Override
        public void sendEvent_1_1(int event, int status) {
            NQ330HalHelper.this.sendEvent(event, status);
        }

        @Override
        public void sendEvent(int event, int status) {
            NQ330HalHelper.this.sendEvent(event, status);
        }

        @Override
        public void sendData(ArrayList<Byte> data) {
            byte[] dataByte = new byte[data.size()];
            for (int i = 0; i < data.size(); i++) {
                dataByte[i] = data.get(i);
            }
            NQ330HalHelper.this.sendData(dataByte);
        }
    }
}
