/*
 * Bridges a native NFC stack to whichever NFC HAL service the device offers and passes HAL
 * callbacks back into native code. The constructor tries the AIDL NFC HAL through ServiceManager
 * first, and falls back to the HIDL 1.2, 1.1 and 1.0 interfaces through getService; the vendor
 * ITmsNfc extension is looked up in the matching AIDL or HIDL flavour. Each hal* method sends its
 * request to the AIDL handle when one is bound, and otherwise to the newest HIDL handle it checks.
 * Incoming data and events arrive through mAidlCallback or NfcClientCallback and are forwarded to
 * the native sendData and sendEvent methods. halOpen creates the death recipient that halClose
 * later unlinks, so it must run first; if the HAL service dies, the process exits.
 */
package com.oplus.nfc.ndkhelper;

import android.hardware.nfc.INfc;
import android.hardware.nfc.INfcClientCallback;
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

import vendor.tms.tmsnfc_aidl.ITmsNfc;

public class THN31HalHelper {

    /**
     * Exit status used both when no HIDL HAL can be found during construction and when a bound HAL
     * service dies.
     */
    private static final int EXCEPTION_EXIT = 2;
    /**
     * AIDL instances are registered as the interface descriptor plus "/default", which is the name
     * ServiceManager.getService is queried with.
     */
    private static final String NFC_AIDL_HAL_SERVICE_NAME = INfc.DESCRIPTOR + "/default";
    private static final String TAG = "THN31HalHelper";
    private static final String TMSNFC_AIDL_HAL_SERVICE_NAME =
            ITmsNfc.DESCRIPTOR + "/default";
    private static THN31HalHelper sInstance;
    /**
     * When HAL 1.2 is present, mHal_1_2, mHal_1_1 and mHal all refer to the same object, because
     * each newer interface extends the older one. Older handles stay non-null as long as any newer
     * one is.
     */
    private android.hardware.nfc.V1_2.INfc mHal_1_2;
    private android.hardware.nfc.V1_1.INfc mHal_1_1;
    private android.hardware.nfc.V1_0.INfc mHal;
    /**
     * True only between a successful AIDL open and the next close or shutdown; halWrite uses it to
     * drop AIDL writes while the HAL is closed.
     */
    private boolean mIsAidlHalOpen = false;
    private vendor.tms.tmsnfc.V1_0.ITmsNfc mTmsNfc;
    private ITmsNfc mTmsNfcAidl;
    private NfcClientCallback mNfcClientCallBack;
    private NfcDeathRecipient mNfcDeathRecipient;
    private INfc mNfcAidlHal;
    /**
     * The AIDL callback already delivers byte arrays, so it forwards straight to native code with
     * no list conversion, unlike NfcClientCallback.
     */
    private INfcClientCallback.Stub mAidlCallback = new INfcClientCallback.Stub() {
        public void sendData(byte[] buf) {
            THN31HalHelper.this.sendData(buf);
        }

        public void sendEvent(int event, int status) {
            THN31HalHelper.this.sendEvent(event, status);
        }
    };

    public THN31HalHelper() {
        try {
            // Failures are caught so that devices without the AIDL HAL continue to the HIDL path.
            // A missing service gives a null binder, which asInterface turns into a null handle
            // with the same effect.
            this.mNfcAidlHal = INfc.Stub.asInterface(ServiceManager.getService(NFC_AIDL_HAL_SERVICE_NAME));
        } catch (Exception e) {
            Log.d(TAG, "NFC AIDL Hal is not supported");
        }
        if (this.mNfcAidlHal != null) {
            try {
                // The vendor AIDL extension is only looked up when the AIDL NFC HAL exists; the
                // HIDL vendor extension is only looked up on the HIDL path.
                this.mTmsNfcAidl = ITmsNfc.Stub.asInterface(ServiceManager.getService(TMSNFC_AIDL_HAL_SERVICE_NAME));
                if (this.mTmsNfcAidl == null) {
                    Log.d(TAG, "Failed to retrieve the vendor ITmsNfc!");
                }
            } catch (Exception e) {
                Log.d(TAG, "ITmsNfc AIDL Hal is not supported");
            }
        } else {
            try {
                android.hardware.nfc.V1_2.INfc service = null;
                try {
                    // HIDL getService throws NoSuchElementException when the version is not
                    // declared; catching it lets the next older version be tried.
                    service = android.hardware.nfc.V1_2.INfc.getService();
                } catch (NoSuchElementException e) {
                    Log.d(TAG, "NFC HAL 1.2 is not available");
                }
                // A single V1_2 object fills all three fields, so later dispatch sees it as 1.1
                // and 1.0 as well.
                this.mHal_1_2 = service;
                this.mHal_1_1 = service;
                this.mHal = service;
                if (this.mHal_1_2 == null) {
                    // getService is a static member of each HAL version's interface: V1_1 here and
                    // V1_0 at the next fallback.
                    try {
                        this.mHal_1_1 = android.hardware.nfc.V1_1.INfc.getService();
                    } catch (NoSuchElementException e) {
                        Log.d(TAG, "NFC HAL 1.1 is not available");
                    }
                    this.mHal = this.mHal_1_1;
                    if (this.mHal_1_1 == null) {
                        try {
                            this.mHal = android.hardware.nfc.V1_0.INfc.getService();
                        } catch (NoSuchElementException e) {
                            Log.d(TAG, "NFC HAL 1.0 is not available");
                        }
                    } else {
                        this.mHal = this.mHal_1_1;
                    }
                }
                // Without any HAL, the helper cannot work, so the process exits with status 2
                // instead of continuing with a null mHal.
                if (this.mHal == null) {
                    Log.d(TAG, "Hal Service not avaliable, abort");
                    System.exit(EXCEPTION_EXIT);
                }
                Log.d(TAG, "INfc::getService returned successfully");
                try {
                    // The vendor HAL is optional; a missing one only disables halGetProperty,
                    // halIsConfigModified and halSetTransitConfig.
                    this.mTmsNfc = vendor.tms.tmsnfc.V1_0.ITmsNfc.getService();
                } catch (NoSuchElementException e) {
                    this.mTmsNfc = null;
                }
                if (this.mTmsNfc == null) {
                    Log.d(TAG, "Failed to retrieve the vendor NFC HAL!");
                } else {
                    Log.d(TAG, "ITmsNfc::getService returned successfully");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    void configureRpcThreadpool(long maxThreads, boolean willJoinThreadpool) {
        HwBinder.configureRpcThreadpool(maxThreads, willJoinThreadpool);
    }

    /**
     * Tries AIDL, then 1.2, then 1.1, so a HAL that offers only 1.0 gets no factory reset call.
     * The storage file is only deleted on the 1.1 branch and only when isNXPExtns() reports true.
     */
    void factoryReset() {
        try {
            if (this.mNfcAidlHal != null) {
                this.mNfcAidlHal.factoryReset();
            } else if (this.mHal_1_2 != null) {
                this.mHal_1_2.factoryReset();
            } else if (this.mHal_1_1 != null) {
                this.mHal_1_1.factoryReset();
                if (isNXPExtns()) {
                    File file = new File("/data/nfc/nfaStorage.bin1");
                    if (file.delete()) {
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

    void deviceShutdown() {
        try {
            if (this.mNfcAidlHal != null) {
                // Passes 1 where halClose passes 0, so the HAL can tell a power-off close from an
                // ordinary one. The flag is cleared only if close does not throw.
                this.mNfcAidlHal.close(1);
                this.mIsAidlHalOpen = false;
            } else if (this.mHal_1_2 != null) {
                // HIDL versions below 1.1 have no power-off close, so a 1.0-only HAL gets no call
                // here.
                this.mHal_1_2.closeForPowerOffCase();
            } else if (this.mHal_1_1 != null) {
                this.mHal_1_1.closeForPowerOffCase();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (ServiceSpecificException e) {
            Log.e(TAG, "AIDL HAL deviceShutdown fail");
        }
    }

    void halOpen() {
        // A fresh callback and death recipient are made on every open, overwriting the fields, so
        // halClose unlinks the most recent recipient.
        this.mNfcClientCallBack = new NfcClientCallback();
        this.mNfcDeathRecipient = new NfcDeathRecipient();
        try {
            if (this.mNfcAidlHal != null) {
                // open runs before the flag is set and the death link is made; if it throws
                // ServiceSpecificException, the flag stays false and no death link exists.
                this.mNfcAidlHal.open(this.mAidlCallback);
                this.mIsAidlHalOpen = true;
                this.mNfcAidlHal.asBinder().linkToDeath(this.mNfcDeathRecipient, 0);
            } else if (this.mHal_1_1 != null) {
                this.mHal_1_1.open_1_1(this.mNfcClientCallBack);
                this.mHal_1_1.linkToDeath(this.mNfcDeathRecipient, 0);
            } else {
                this.mHal.open(this.mNfcClientCallBack);
                this.mHal.linkToDeath(this.mNfcDeathRecipient, 0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (ServiceSpecificException e) {
            Log.e(TAG, "AIDL HAL open fail");
        }
    }

    void halClose() {
        try {
            if (this.mNfcAidlHal != null) {
                // Closing first and then unlinking keeps the death recipient active while the HAL
                // is shutting down.
                this.mNfcAidlHal.close(0);
                this.mIsAidlHalOpen = false;
                this.mNfcAidlHal.asBinder().unlinkToDeath(this.mNfcDeathRecipient, 0);
            } else {
                this.mHal.close();
                this.mHal.unlinkToDeath(this.mNfcDeathRecipient);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (ServiceSpecificException e) {
            Log.e(TAG, "AIDL HAL close fail");
        }
    }

    void halControlGranted() {
        try {
            // The AIDL HAL has no controlGranted call, so this is a no-op on that path.
            if (this.mNfcAidlHal == null) {
                this.mHal.controlGranted();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void halPrediscover() {
        try {
            if (this.mNfcAidlHal != null) {
                this.mNfcAidlHal.preDiscover();
            } else {
                this.mHal.prediscover();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (ServiceSpecificException e) {
            Log.e(TAG, "AIDL HAL preDiscover always fail");
        }
    }

    void halPowerCycle() {
        try {
            if (this.mNfcAidlHal != null) {
                this.mNfcAidlHal.powerCycle();
            } else {
                this.mHal.powerCycle();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (ServiceSpecificException e) {
            Log.e(TAG, "AIDL HAL halPowerCycle fail");
        }
    }

    void halWrite(byte[] data) {
        // The HIDL write takes an ArrayList<Byte>, so the array is boxed element by element; for
        // example, {0x20, 0x00} becomes a two-element list. The list is built even when the AIDL
        // path ends up using the raw array.
        ArrayList<Byte> dataAsList = new ArrayList<>();
        for (byte item : data) {
            dataAsList.add(item);
        }
        try {
            if (this.mNfcAidlHal == null) {
                this.mHal.write(dataAsList);
            } else if (this.mIsAidlHalOpen) {
                this.mNfcAidlHal.write(data);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (ServiceSpecificException e) {
            e.printStackTrace();
        }
    }

    void halCoreInitialized(byte[] data) {
        // Only the HIDL coreInitialized takes the data; the AIDL call takes no arguments, so the
        // bytes go unused there.
        ArrayList<Byte> dataAsList = new ArrayList<>();
        for (byte item : data) {
            dataAsList.add(item);
        }
        try {
            if (this.mNfcAidlHal != null) {
                this.mNfcAidlHal.coreInitialized();
            } else {
                this.mHal.coreInitialized(dataAsList);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (ServiceSpecificException e) {
            Log.e(TAG, "AIDL HAL halCoreInitialized fail");
        }
    }

    boolean halSetProperty(String key, String value) {
        return false;
    }

    /**
     * Prefers the vendor AIDL extension over HIDL and returns null when neither is bound. An empty
     * string is logged as "not found" but is still returned as it is.
     */
    String halGetProperty(String key) {
        String value = null;
        try {
            if (this.mTmsNfcAidl != null) {
                value = this.mTmsNfcAidl.getVendorParam(key);
            } else if (this.mTmsNfc != null) {
                value = this.mTmsNfc.getVendorParam(key);
            } else {
                Log.d(TAG, "mTmsNfc is NULL, getProperty failed");
            }
            if (value == null || value.equals("")) {
                Log.d(TAG, "No Key [" + key + "]  found in HAL");
            } else {
                Log.d(TAG, "Key Found, received value -> [" + key + ":" + value + "]");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Every result is returned in the HIDL V1_2 NfcConfig shape: AIDL configs are converted, 1.2
     * is returned directly, and a 1.1 config is wrapped with defaultIsoDepRoute set to 0. A
     * 1.0-only HAL, or an AIDL HAL that returns a null config, yields null.
     */
    NfcConfig getVendorConfigs() {
        NfcConfig config = null;
        try {
            if (this.mNfcAidlHal != null) {
                android.hardware.nfc.NfcConfig configsAidl = this.mNfcAidlHal.getConfig();
                if (configsAidl != null) {
                    return convConfFromAIDL2HIDL(configsAidl);
                }
            } else if (this.mHal_1_2 != null) {
                return this.mHal_1_2.getConfig_1_2();
            } else {
                if (this.mHal_1_1 != null) {
                    config = new NfcConfig();
                    config.v1_1 = this.mHal_1_1.getConfig();
                    config.defaultIsoDepRoute = 0;
                    return config;
                }
            }
            return null;
        } catch (RemoteException e) {
            e.printStackTrace();
            // Non-null only when the 1.1 getConfig call threw after the wrapper was created; the
            // caller then receives an NfcConfig with default field values.
            return config;
        }
    }

    /**
     * The vendor AIDL result is preferred; the answer is only logged on the HIDL path, and it is
     * false when no vendor HAL is bound.
     */
    boolean halIsConfigModified(byte tmsConfig) {
        boolean value = false;
        try {
            if (this.mTmsNfcAidl != null) {
                value = this.mTmsNfcAidl.isConfigModified(tmsConfig);
            } else if (this.mTmsNfc != null) {
                value = this.mTmsNfc.isConfigModified(tmsConfig);
                Log.d(TAG, "halIsConfigModified -> [" + tmsConfig + ":" + value + "]");
            } else {
                Log.d(TAG, "mTmsNfc is NULL, isConfigModified failed");
                return false;
            }
            return value;
        } catch (RemoteException e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * Follows the same AIDL-then-HIDL order as halIsConfigModified and returns false when no
     * vendor HAL exists or before a RemoteException.
     */
    public boolean halSetTransitConfig(String configStr) {
        boolean value = false;
        try {
            if (this.mTmsNfcAidl != null) {
                value = this.mTmsNfcAidl.setTmsTransitConfig(configStr);
            } else if (this.mTmsNfc != null) {
                value = this.mTmsNfc.setTmsTransitConfig(configStr);
                Log.d(TAG, "halSetTransitConfig -> [" + configStr + ":" + value + "]");
            } else {
                Log.d(TAG, "mTmsNfc is NULL, halSetTransitConfig failed");
                return false;
            }
            return value;
        } catch (RemoteException e) {
            e.printStackTrace();
            return value;
        }
    }

    public static THN31HalHelper getInstance() {
        return sInstance;
    }

    /**
     * Copies each field into a freshly constructed HIDL struct. This relies on the generated HIDL
     * constructor pre-creating the nested v1_1 and nfaProprietaryCfg structs and the list fields
     * that are appended to.
     */
    private NfcConfig convConfFromAIDL2HIDL(android.hardware.nfc.NfcConfig configs) {
        NfcConfig configsHidl = new NfcConfig();
        configsHidl.v1_1.nfaPollBailOutMode = configs.nfaPollBailOutMode;
        configsHidl.v1_1.presenceCheckAlgorithm = configs.presenceCheckAlgorithm;
        configsHidl.v1_1.defaultOffHostRoute = configs.defaultOffHostRoute;
        configsHidl.v1_1.defaultOffHostRouteFelica = configs.defaultOffHostRouteFelica;
        configsHidl.v1_1.defaultSystemCodeRoute = configs.defaultSystemCodeRoute;
        configsHidl.v1_1.defaultSystemCodePowerState = configs.defaultSystemCodePowerState;
        configsHidl.v1_1.defaultRoute = configs.defaultRoute;
        configsHidl.v1_1.offHostESEPipeId = configs.offHostESEPipeId;
        configsHidl.v1_1.offHostSIMPipeId = configs.offHostSIMPipeId;
        configsHidl.v1_1.maxIsoDepTransceiveLength = configs.maxIsoDepTransceiveLength;
        // AIDL byte arrays become HIDL ArrayList<Byte> values through element-by-element appends;
        // the AIDL hostAllowlist fills the HIDL hostWhitelist.
        for (byte host : configs.hostAllowlist) {
            configsHidl.v1_1.hostWhitelist.add(host);
        }
        configsHidl.v1_1.nfaProprietaryCfg.protocol18092Active = configs.nfaProprietaryCfg.protocol18092Active;
        configsHidl.v1_1.nfaProprietaryCfg.protocolBPrime = configs.nfaProprietaryCfg.protocolBPrime;
        configsHidl.v1_1.nfaProprietaryCfg.protocolDual = configs.nfaProprietaryCfg.protocolDual;
        configsHidl.v1_1.nfaProprietaryCfg.protocol15693 = configs.nfaProprietaryCfg.protocol15693;
        configsHidl.v1_1.nfaProprietaryCfg.protocolKovio = configs.nfaProprietaryCfg.protocolKovio;
        configsHidl.v1_1.nfaProprietaryCfg.protocolMifare = configs.nfaProprietaryCfg.protocolMifare;
        configsHidl.v1_1.nfaProprietaryCfg.discoveryPollKovio = configs.nfaProprietaryCfg.discoveryPollKovio;
        configsHidl.v1_1.nfaProprietaryCfg.discoveryPollBPrime = configs.nfaProprietaryCfg.discoveryPollBPrime;
        configsHidl.v1_1.nfaProprietaryCfg.discoveryListenBPrime = configs.nfaProprietaryCfg.discoveryListenBPrime;
        for (byte route : configs.offHostRouteUicc) {
            configsHidl.offHostRouteUicc.add(route);
        }
        for (byte route : configs.offHostRouteEse) {
            configsHidl.offHostRouteEse.add(route);
        }
        configsHidl.defaultIsoDepRoute = configs.defaultIsoDepRoute;
        return configsHidl;
    }

    /**
     * Implemented in native code and used only by factoryReset to decide whether the storage file
     * is deleted.
     */
    native boolean isNXPExtns();

    /**
     * Native entry points that receive every HAL data packet and event, whichever callback flavour
     * delivered them.
     */
    native void sendData(byte[] data);

    native void sendEvent(int event, int status);

    /**
     * HIDL callback object passed to open or open_1_1; both event variants map to the same native
     * sendEvent.
     */
    private class NfcClientCallback extends android.hardware.nfc.V1_1.INfcClientCallback.Stub {
        private NfcClientCallback() {
        }

        @Override // android.hardware.nfc.V1_1.INfcClientCallback
        public void sendEvent_1_1(int event, int status) {
            THN31HalHelper.this.sendEvent(event, status);
        }

        @Override // android.hardware.nfc.V1_0.INfcClientCallback
        public void sendEvent(int event, int status) {
            THN31HalHelper.this.sendEvent(event, status);
        }

        @Override // android.hardware.nfc.V1_0.INfcClientCallback
        public void sendData(ArrayList<Byte> data) {
            // HIDL delivers data as a boxed list, which is unboxed into a same-length array; a
            // three-element list becomes a byte[3].
            byte[] dataAsArr = new byte[data.size()];
            for (int i = 0; i < data.size(); i++) {
                dataAsArr[i] = data.get(i);
            }
            THN31HalHelper.this.sendData(dataAsArr);
        }
    }

    /**
     * Implements both the HIDL and AIDL death interfaces, so one object can be linked to either
     * kind of HAL handle in halOpen.
     */
    private class NfcDeathRecipient implements IHwBinder.DeathRecipient, IBinder.DeathRecipient {
        private NfcDeathRecipient() {
        }

        public void serviceDied(long cookie) {
            Log.d(THN31HalHelper.TAG, "NfcDeathRecipient::serviceDied - Nfc Hal service died");
            // The process exits with status 2 when the HIDL HAL dies, rather than keeping stale
            // handles.
            System.exit(EXCEPTION_EXIT);
        }

        public void binderDied() {
            Log.d(THN31HalHelper.TAG, "NfcDeathRecipient::serviceDied - Nfc AIDL Hal service died");
            // Exits the same way as serviceDied, using the AIDL binder death notification.
            System.exit(EXCEPTION_EXIT);
        }
    }
}
