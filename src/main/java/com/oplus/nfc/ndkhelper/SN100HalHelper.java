/*
 * Chooses one NFC HAL when constructed and forwards each NFC stack call to it. If an AIDL INfc
 * service is registered, it uses that service plus the vendor INxpNfc service. Otherwise it falls
 * back to HIDL INfc 1.2, then 1.1, then 1.0, plus the vendor INqNfc 1.1 or 1.0, and exits the
 * process with code 2 when no HIDL NFC HAL can be reached. Every hal method tests the AIDL handle
 * first and then the newest HIDL version present. Events and data from the HAL come back through
 * the AIDL stub or NfcClientCallback and go to the native sendData and sendEvent methods.
 * mIsAidHalClose is shared open/closed state that gates AIDL writes.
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

import java.io.File;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import vendor.nxp.hardware.nfc.V1_1.INqNfc;
import vendor.nxp.nxpnfc_aidl.INxpNfc;

public class SN100HalHelper {

    private static final String TAG = "SN100HalHelper";
    /**
     * Process exit status used whenever the HAL cannot be found, cannot be reached or dies.
     */
    private static final int EXCEPTION_EXIT = 2;

    /**
     * AIDL instances are looked up as the interface descriptor plus "/default".
     */
    private static final String NFC_AIDL_HAL_SERVICE_NAME = INfc.DESCRIPTOR + "/default";
    private static final String NXPNFC_AIDL_HAL_SERVICE_NAME = INxpNfc.DESCRIPTOR + "/default";

    private android.hardware.nfc.V1_0.INfc mHal;
    /**
     * When HIDL 1.2 is present, mHal, mHal_1_1 and mHal_1_2 all point to the same object, so a
     * mHal_1_1 != null test is also true on 1.2 devices.
     */
    private android.hardware.nfc.V1_1.INfc mHal_1_1;
    private android.hardware.nfc.V1_2.INfc mHal_1_2;
    private INfc mNfcAidlHal = null;
    private INxpNfc mNxpNfcAidl;

    /**
     * Starts true so AIDL writes are dropped until halOpen succeeds. halClose and deviceShutdown
     * set it back to true, and only halWrite reads it.
     */
    private boolean mIsAidHalClose = true;
    private NfcDeathRecipient mNfcDeathRecipient;
    /**
     * Callback handed to the AIDL open call. It forwards data and events straight to the native
     * layer without converting them.
     */
    private INfcClientCallback.Stub mAidlCallback =  new INfcClientCallback.Stub() {
        @Override
        public void sendData(byte[] data) {
            SN100HalHelper.this.sendData(data);
        }
        @Override
        public void sendEvent(int event, int status) {
            SN100HalHelper.this.sendEvent(event, status);
        }
    };
    private vendor.nxp.hardware.nfc.V1_0.INqNfc mNqHal;
    private vendor.nxp.hardware.nfc.V1_1.INqNfc mNqHal_1_1;
    private NfcClientCallback mNfcClientCallBack;

    public SN100HalHelper(){
        try {
            // If the AIDL service is not registered, this yields null or throws, and either way
            // mNfcAidlHal stays null, which selects the HIDL branch below.
            mNfcAidlHal = INfc.Stub.asInterface(
                ServiceManager.getService(NFC_AIDL_HAL_SERVICE_NAME));
        } catch (Exception e) {
            Log.d(TAG, "NFC AIDL Hal is not supported");
        }

        // On the AIDL path every HIDL field stays null, so each method below must check
        // mNfcAidlHal before it touches mHal.
        if (mNfcAidlHal != null) {
           // use AIDL NFC HAL
            try {
               // get the vendor INxpNfc
                mNxpNfcAidl = INxpNfc.Stub.asInterface(
                    ServiceManager.getService(NXPNFC_AIDL_HAL_SERVICE_NAME));
                // A missing INxpNfc is not fatal; halSetProperty and halGetProperty then fall back
                // to mNqHal_1_1, which is also null here.
                if (mNxpNfcAidl == null) {
                    Log.d(TAG, "Failed to retrieve the vendor INxpNfc!");
                }

            } catch (Exception e) {
                Log.d(TAG, "INxpNfc AIDL Hal is not supported");
            }
        } else {
            // use HIDL NFC HAL
            try {
                try {
                    // HIDL getService throws NoSuchElementException when the version is not
                    // declared, so the exception is turned into null and the next version is
                    // tried.
                    mHal_1_2 = android.hardware.nfc.V1_2.INfc.getService();
                } catch (NoSuchElementException e) {
                    mHal_1_2 = null;
                }
                // Fallback example: if only 1.1 exists, mHal_1_2 is null and mHal_1_1 and mHal are
                // the same 1.1 object. If only 1.0 exists, mHal_1_1 is null and mHal is the 1.0
                // service.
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
                            // Unlike the lookups above, a NoSuchElementException here is not
                            // caught locally; the outer catch turns it into a process exit.
                            mHal = android.hardware.nfc.V1_0.INfc.getService(); // try GetService() without any param.
                    }
                }
                // With no HIDL NFC HAL at all, the process exits rather than run with a null mHal.
                if (mHal == null) {
                    Log.d(TAG, "Hal Service not avaliable, abort");
                    System.exit(EXCEPTION_EXIT);
                }
                Log.d(TAG, "INfc::getService returned successfully");

                // get the INqNfc V1_1 HAL
                try {
                    // The unqualified INqNfc is the V1_1 import. A missing 1.1 is turned into null
                    // so the 1.0 lookup can run.
                    mNqHal_1_1 = INqNfc.getService();
                } catch (NoSuchElementException e) {
                    mNqHal_1_1 = null;
                }
                // mNqHal is the handle halIoctl uses. It keeps the 1.1 object when 1.1 exists, and
                // 1.1 inherits ioctl from 1.0.
                mNqHal = mNqHal_1_1;

                if (mNqHal_1_1 == null) {
                    Log.d(TAG, "Failure in INqNfcV1_1 getService. Try INqNfc::getService()");
                    // An exception thrown from this lookup reaches the outer catch and ends the
                    // process. A null result is only logged below.
                    mNqHal = vendor.nxp.hardware.nfc.V1_0.INqNfc.getService();
                }

                if (mNqHal == null) {
                    Log.d(TAG, "Failed to retrieve the vendor NFC HAL!");
                } else {
                    Log.d(TAG, "INqNfc::getService returned successfully");
                }

            } catch (Exception e) {
                // Any exception during the HIDL lookups ends the process with EXCEPTION_EXIT.
                Log.e(TAG, "FATAL ERROR, can't find the vendor NFC HIDL HAL, exit!");
                e.printStackTrace();
                System.exit(EXCEPTION_EXIT);
            }
        }
    }

    /**
     * Sets up the HwBinder thread pool, which delivers HIDL callbacks and death notices.
     */
    void configureRpcThreadpool(long maxThreads, boolean willJoin){
        HwBinder.configureRpcThreadpool(maxThreads, willJoin);
    }

    /**
     * Implemented natively; receives NCI data from the HAL callbacks.
     */
    native void sendData(byte[] data);

    native void sendEvent(int event, int status);

    /**
     * Native check consulted only on the HIDL 1.1 factory-reset path.
     */
    native boolean isNXPExtns();

    /**
     * Only the HIDL 1.1 path (1.1 present without 1.2) also deletes the storage file, and only
     * when the native check returns true. A device with only HIDL 1.0 does nothing here.
     */
    void factoryReset(){
        try {
            if (mNfcAidlHal != null) {
                mNfcAidlHal.factoryReset();
                return;
            }
            if (mHal_1_2 != null) {
                mHal_1_2.factoryReset();
                return;
            }
            if (mHal_1_1 != null) {
                mHal_1_1.factoryReset();
                if (isNXPExtns()) {
                    File f = new File("/data/nfc/nfaStorage.bin1");
                    if (f.delete()) {
                        Log.d(TAG, "Storage file deleted...");
                    } else {
                        Log.d(TAG, "Storage file delete failed...");
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * AIDL close type 1 marks a power-off close and also marks the HAL closed for halWrite. A
     * device with only HIDL 1.0 has no power-off close, so nothing happens.
     */
    void deviceShutdown(){
        try {
            if (mNfcAidlHal != null) {
                // close type 1: power-off case
                mNfcAidlHal.close(1);
                mIsAidHalClose = true;
                return;
            }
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
     * A new callback and death recipient are created on each call. The recipient stored here is
     * the one halClose later unlinks, so halOpen must run before halClose.
     */
    void halOpen(){
        mNfcClientCallBack = new NfcClientCallback();
        mNfcDeathRecipient = new NfcDeathRecipient();
        try {
            if (mNfcAidlHal != null) {
                // open comes first, so if it throws a RemoteException the link and the flag reset
                // are skipped and writes stay blocked.
                mNfcAidlHal.open(mAidlCallback);
                mNfcAidlHal.asBinder().linkToDeath(mNfcDeathRecipient, 0);
                mIsAidHalClose = false;
                return;
            }
            if (mHal_1_1 != null) {
                mHal_1_1.open_1_1(mNfcClientCallBack);
                // Also taken on 1.2 devices, because mHal_1_1 aliases mHal_1_2.
                mHal_1_1.linkToDeath(mNfcDeathRecipient, 0);
                return;
            }

            // Reached only with a HIDL 1.0 HAL; mHal is the 1.0 service here.
            mHal.open(mNfcClientCallBack);
            mHal.linkToDeath(mNfcDeathRecipient, 0);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * AIDL close type 0 is the normal close, as opposed to the power-off close in deviceShutdown.
     */
    void halClose(){
        try {
            if (mNfcAidlHal != null) {
                // close type 0: normal close
                mNfcAidlHal.close(0);
                // Unlinks the recipient stored by halOpen, so the death of the HAL after a normal
                // close no longer exits the process.
                mNfcAidlHal.asBinder().unlinkToDeath(mNfcDeathRecipient, 0);
                mIsAidHalClose = true;
                return;
            }

            // On HIDL, mHal is the newest version found, so the inherited 1.0 close is used for
            // all versions.
            mHal.close();
            mHal.unlinkToDeath(mNfcDeathRecipient);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void halControlGranted(){
        try {
            // The AIDL interface has no control-granted call, so this is a no-op there.
            if (mNfcAidlHal != null) {
                return;
            }

            mHal.controlGranted();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void halPrediscover(){
        try {
            if (mNfcAidlHal != null) {
                mNfcAidlHal.preDiscover();
                return;
            }

            mHal.prediscover();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (ServiceSpecificException e) {
            Log.e(TAG, "AIDL HAL preDiscover always fail");
        }
    }

    void halPowerCycle(){
        try {
            if (mNfcAidlHal != null) {
                mNfcAidlHal.powerCycle();
                return;
            }

            mHal.powerCycle();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The boxed list feeds the HIDL write, which takes a list of bytes. The AIDL path sends the
     * raw array.
     */
    void halWrite(byte[] data){
        ArrayList<Byte> mData = new ArrayList<>();
        for (byte b : data) {
            mData.add(b);
        }
        try {
            if (mNfcAidlHal != null) {
                // While the AIDL HAL is closed (before halOpen, or after halClose or
                // deviceShutdown) the data is dropped silently.
                if (mIsAidHalClose == true) {
                    return;
                }
                mNfcAidlHal.write(data);
                return;
            }

            mHal.write(mData);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (ServiceSpecificException e) {
            e.printStackTrace();
            Log.e(TAG, "AIDL HAL write fail");
        }
    }

    /**
     * AIDL coreInitialized takes no argument, so data only reaches the HIDL call.
     */
    void halCoreInitialized(byte[] data){
        ArrayList<Byte> mData = new ArrayList<>();
        for (byte b : data) {
            mData.add(b);
        }
        try {
            if (mNfcAidlHal != null) {
                mNfcAidlHal.coreInitialized();
                return;
            }

            mHal.coreInitialized(mData);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when neither vendor HAL exists or a RemoteException occurs. If both handles
     * exist, the INqNfc result overwrites the INxpNfc one.
     */
    boolean halSetProperty(String key, String value){
        boolean ret = false;
        try {
            if(mNxpNfcAidl!=null) {
                ret = mNxpNfcAidl.setVendorParam(key, value);
            }
            if (mNqHal_1_1 != null) {
                ret = mNqHal_1_1.setSystemProperty(key, value);
            } else {
                Log.d(TAG, "mNqNfc_1_1 is NULL, setProperty failed");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Prefers INxpNfc and falls back to INqNfc 1.1. An empty value is logged as not found but
     * still returned as is. The result is null when neither handle exists or the call throws.
     */
    String halGetProperty(String key){
        String value = null;
        try {
            if(mNxpNfcAidl!=null) {
                value = mNxpNfcAidl.getVendorParam(key);
            } else if (mNqHal_1_1 != null) {
                value = mNqHal_1_1.getSystemProperty(key);
            } else {
                Log.d(TAG, "mNqNfc_1_1 is NULL, getProperty failed");
            }

            if ((value != null) && (value.equals("") == false)) {
                Log.d(TAG, "Key Found, received value -> [" + key + ":" + value + "]");
            } else {
                Log.d(TAG, "No Key [" + key + "]  found in HAL");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Only the HIDL vendor handle is used. Without it, or on a RemoteException, the result is an
     * empty array rather than null. Example: a returned list of three bytes becomes a three-byte
     * array in the same order.
     */
    byte[] halIoctl(long ioctlType, byte[] buf) {
        byte[] b = null;
        ArrayList<Byte> mBuf = new ArrayList<>();
        ArrayList<Byte> mRet = null;
        for (byte bb : buf) {
            mBuf.add(bb);
        }
        try {
            if (mNqHal != null) {
                mRet = mNqHal.ioctl(ioctlType, mBuf);
                Log.d(TAG, "halIoctl, Ioctl Type = " + ioctlType);
            } else {
                Log.d(TAG, "mNqNfc is NULL, halIoctl failed");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        int length = mRet == null ? 0 : mRet.size();
        b = new byte[length];
        for(int i = 0; (mRet != null) && i < mRet.size(); i++) {
            b[i] = mRet.get(i);
        }
        return b;
    }

    /**
     * AIDL configs are converted to the HIDL 1.2 struct and HIDL 1.2 configs are returned
     * directly. A 1.1 config is wrapped with defaultIsoDepRoute set to 0. On HIDL 1.0, or after a
     * RemoteException, the result is null.
     */
    NfcConfig getVendorConfigs() {
        NfcConfig conf = null;
        try {
            if (mNfcAidlHal != null) {
                android.hardware.nfc.NfcConfig aidlnfcConfig = mNfcAidlHal.getConfig();
                if (aidlnfcConfig != null) {
                    return (convConfFromAIDL2HIDL(aidlnfcConfig));
                } else {
                    return null;
                }
            }
            if (mHal_1_2 != null) {
                return (mHal_1_2.getConfig_1_2());
            }
            if (mHal_1_1 != null) {
                conf = new NfcConfig();
                conf.v1_1 = mHal_1_1.getConfig();
                conf.defaultIsoDepRoute = 0;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return conf;
    }

    /**
     * Copies each AIDL config field into a new HIDL 1.2 struct, so callers see one type whatever
     * HAL is in use. The byte arrays are appended to the struct's lists, and hostAllowlist feeds
     * hostWhitelist.
     */
    private NfcConfig convConfFromAIDL2HIDL(android.hardware.nfc.NfcConfig aidlnfcConfig) {
        NfcConfig hidlnfcConfig = new NfcConfig();
        hidlnfcConfig.v1_1.nfaPollBailOutMode = aidlnfcConfig.nfaPollBailOutMode;
        hidlnfcConfig.v1_1.presenceCheckAlgorithm = aidlnfcConfig.presenceCheckAlgorithm;
        hidlnfcConfig.v1_1.defaultOffHostRoute = aidlnfcConfig.defaultOffHostRoute;
        hidlnfcConfig.v1_1.defaultOffHostRouteFelica = aidlnfcConfig.defaultOffHostRouteFelica;
        hidlnfcConfig.v1_1.defaultSystemCodeRoute = aidlnfcConfig.defaultSystemCodeRoute;
        hidlnfcConfig.v1_1.defaultSystemCodePowerState = aidlnfcConfig.defaultSystemCodePowerState;
        hidlnfcConfig.v1_1.defaultRoute = aidlnfcConfig.defaultRoute;
        hidlnfcConfig.v1_1.offHostESEPipeId = aidlnfcConfig.offHostESEPipeId;
        hidlnfcConfig.v1_1.offHostSIMPipeId = aidlnfcConfig.offHostSIMPipeId;
        hidlnfcConfig.v1_1.maxIsoDepTransceiveLength = aidlnfcConfig.maxIsoDepTransceiveLength;
        for (byte b : aidlnfcConfig.hostAllowlist) {
            hidlnfcConfig.v1_1.hostWhitelist.add(b);
        }
        // Writing through this local reference fills the nested struct inside hidlnfcConfig.
        ProtocolDiscoveryConfig nfaProprietaryCfg = hidlnfcConfig.v1_1.nfaProprietaryCfg;
        nfaProprietaryCfg.protocol18092Active = aidlnfcConfig.nfaProprietaryCfg.protocol18092Active;
        nfaProprietaryCfg.protocolBPrime = aidlnfcConfig.nfaProprietaryCfg.protocolBPrime;
        nfaProprietaryCfg.protocolDual = aidlnfcConfig.nfaProprietaryCfg.protocolDual;
        nfaProprietaryCfg.protocol15693 = aidlnfcConfig.nfaProprietaryCfg.protocol15693;
        nfaProprietaryCfg.protocolKovio = aidlnfcConfig.nfaProprietaryCfg.protocolKovio;
        nfaProprietaryCfg.protocolMifare = aidlnfcConfig.nfaProprietaryCfg.protocolMifare;
        nfaProprietaryCfg.discoveryPollKovio = aidlnfcConfig.nfaProprietaryCfg.discoveryPollKovio;
        nfaProprietaryCfg.discoveryPollBPrime = aidlnfcConfig.nfaProprietaryCfg.discoveryPollBPrime;
        nfaProprietaryCfg.discoveryListenBPrime = aidlnfcConfig.nfaProprietaryCfg.discoveryListenBPrime;
        for (byte b : aidlnfcConfig.offHostRouteUicc) {
            hidlnfcConfig.offHostRouteUicc.add(b);
        }
        for (byte b : aidlnfcConfig.offHostRouteEse) {
            hidlnfcConfig.offHostRouteEse.add(b);
        }
        hidlnfcConfig.defaultIsoDepRoute = aidlnfcConfig.defaultIsoDepRoute;
        return hidlnfcConfig;
    }

    /**
     * One recipient type serves both binder kinds: serviceDied is called by HwBinder for HIDL and
     * binderDied by IBinder for AIDL. Either one ends the process with EXCEPTION_EXIT.
     */
    private class NfcDeathRecipient implements IHwBinder.DeathRecipient, IBinder.DeathRecipient{
        @Override
        // @Override for HIDL
        public void serviceDied(long cookie) {
            Log.d(TAG, "NfcDeathRecipient::serviceDied - Nfc Hal service died");
            System.exit(EXCEPTION_EXIT);
        }

        @Override
        // @Override for AIDL
        public void binderDied() {
            Log.d(TAG, "NfcDeathRecipient::serviceDied - Nfc Hal service died");
            System.exit(EXCEPTION_EXIT);
        }
    }

    /**
     * HIDL callback passed to open and open_1_1. Both event versions map to the same native
     * sendEvent.
     */
    private class NfcClientCallback extends android.hardware.nfc.V1_1.INfcClientCallback.Stub{
        @Override
        // @Override for HIDL
        public void sendEvent_1_1(int event, int status) {
            SN100HalHelper.this.sendEvent(event, status);
        }

        @Override
        // @Override for HIDL
        public void sendEvent(int event, int status) {
            SN100HalHelper.this.sendEvent(event, status);
        }

        @Override
        // @Override for HIDL
        public void sendData(ArrayList <Byte> data) {
            // HIDL delivers data as boxed Bytes, so they are unboxed into a primitive array in the
            // same order for the native call.
            byte[] mData = new byte[data.size()];

            for (int i = 0; i < data.size(); i++) {
                mData[i] = data.get(i).byteValue();
            }
            SN100HalHelper.this.sendData(mData);
        }
    }
}
