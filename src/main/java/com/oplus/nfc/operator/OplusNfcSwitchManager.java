/*
 * Vetoes NFC enable and disable requests according to device policy values, and decides whether
 * NFC should default to on. The constructor registers a stack callback that refuses enabling while
 * the always-disable policy matches NFC_VALUE_FORCE_OFF, and refuses disabling while the
 * always-enable policy matches NFC_VALUE_FORCE_ON. It then publishes itself as the instance that
 * getInstance returns. Both policy getters share one lazily fetched, statically cached policy
 * manager.
 */
package com.oplus.nfc.operator;

import android.os.SystemProperties;
import android.os.oplusdevicepolicy.OplusDevicepolicyManager;

import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.util.NfcUtils;

public class OplusNfcSwitchManager {
    static final String TAG = "OplusNfcSwitchManager";

    /**
     * Assigned only at the end of the constructor, without synchronization.
     */
    private static OplusNfcSwitchManager sInstance;

    private static final String PROP_MODEL = "ro.product.model";
    private static final String ENGINEERING_TYPE_FACTORY = "factory";

    private static final String OPLUS_IMAGE_ENGINEERING_TYPE = "ro.oplus.image.my_engineering.type";
    private static OplusDevicepolicyManager sOplusDevicepolicyManager;
    public static final String NFC_VALUE_FORCE_ON = "1";
    public static final String NFC_VALUE_FORCE_OFF = "1";
    public static final String NFC_VALUE_DEFAULT_ON = "1";
    public static final String BEAM_VALUE_FORCE_OFF = "1";
    private static final String MODEL_RMX = "RMX";

    /**
     * Throws until the constructor has run once; it never creates an instance itself.
     */
    public static OplusNfcSwitchManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("OplusNfcSwitchManager injector instance null");
        }
        return sInstance;
    }

    public OplusNfcSwitchManager() {
        // Each callback returns true to let the request proceed, so a matching force policy turns
        // the opposite request into a refusal.
        NfcStackEventDispatcher.getInstance().registerNfcStackObserver(new NfcStackEventDispatcher.INfcStackCallback() {
            @Override
            public boolean onEnableRequested() {
                return !getOperatorForceOff();
            }

            @Override
            public boolean onDisableRequested() {
                return !getOperatorForceOn();
            }
        });
        sInstance = this;
    }

    public boolean getOperatorForceOff() {
        boolean forceOff = false;
        // Fetched on first use by either getter and kept for the life of the process.
        if(sOplusDevicepolicyManager == null){
            sOplusDevicepolicyManager = OplusDevicepolicyManager.getInstance();
        }
        // Reads the policy value for the always-disable key and returns true only when it equals
        // NFC_VALUE_FORCE_OFF; any other value, including null, leaves the result false.
        if(NFC_VALUE_FORCE_OFF.equals(sOplusDevicepolicyManager.getData("persist.sys.oplus.nfc.always_disable", 1))){
            Log.e(TAG, "get PROPERTY_NFC_ALWAYS_DISABLE, direct return ");
            return true;
        }
        return forceOff;
    }

    public boolean getOperatorForceOn() {
        boolean forceOn = false;
        if(sOplusDevicepolicyManager == null){
            sOplusDevicepolicyManager = OplusDevicepolicyManager.getInstance();
        }
        // Same pattern as the force-off check, for the always-enable key and NFC_VALUE_FORCE_ON.
        if(NFC_VALUE_FORCE_ON.equals(sOplusDevicepolicyManager.getData("persist.sys.oplus.nfc.always_enable", 1))){
            Log.e(TAG, "get PROPERTY_NFC_ALWAYS_ENABLE, direct return ");
            return true;
        }
        return forceOn;
    }

    /**
     * Starts from true. A factory engineering image makes it false, and so does a China-region
     * build whose model starts with MODEL_RMX. An unset model property is empty and never matches
     * the prefix.
     */
    private boolean shouldDefaultOn() {
        boolean defaultOn = true;
        String sEngineeringType = SystemProperties.get(OPLUS_IMAGE_ENGINEERING_TYPE);
        if (ENGINEERING_TYPE_FACTORY.equals(sEngineeringType)) {
            Log.i(TAG, "ENGINEERING_TYPE_FACTORY = " + ENGINEERING_TYPE_FACTORY + " ,Nfc default_on --> false !!");
            defaultOn = false;
        }

        boolean isPreInstalled = NfcUtils.isRegionCN();
        String model = SystemProperties.get(PROP_MODEL);
        // Do not default on Nfc in RMX projects in China
        if (isPreInstalled && model.startsWith(MODEL_RMX)) {
            defaultOn = false;
        }
        return defaultOn;
    }
}
