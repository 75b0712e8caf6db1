/*
 * Answers NFC and Beam policy questions by reading device-policy values through one
 * OplusDevicepolicyManager that all methods share and that is fetched lazily. Each force query
 * compares one persist.sys.oplus.nfc value with "1". getOperatorDefaultStatus starts from the
 * policy default, or the caller's oversea flag when there is none. It then lets force-off or
 * force-on override that value, and finally turns NFC off for model A303OP.
 */
package com.oplus.nfc.operator;

import android.content.Context;
import android.os.SystemProperties;
import android.os.oplusdevicepolicy.OplusDevicepolicyManager;
import android.util.Log;

/**
 * 运营商的定制化需求特殊处理接口<br>
 * 1. 提供常量给外部调用 <br>
 * 2. 外部调用对应的获取operator信息的接口
 *
 */
public class OperatorCustomize {
    static final String TAG = "OperatorCustomize";

    /**
     * Every constant compared against in this class is "1"; a policy value of null or anything
     * else counts as not set.
     */
    public static final String NFC_VALUE_FORCE_ON = "1";
    public static final String NFC_VALUE_FORCE_OFF = "1";
    public static final String NFC_VALUE_DEFAULT_ON = "1";
    public static final String BEAM_VALUE_FORCE_OFF = "1";

    /**
     * Fetched on the first call of any method and reused after that, so every query goes to the
     * same manager.
     */
    private static OplusDevicepolicyManager sOplusDevicepolicyManager = null;
    /*
     * Return operator config:force nfc off.
     */
    public static boolean getOperatorForceOff(Context context) {
        if (sOplusDevicepolicyManager == null) {
            sOplusDevicepolicyManager = OplusDevicepolicyManager.getInstance();
        }
        final String prop = "persist.sys.oplus.nfc.always_disable";
        String nfcFeature = sOplusDevicepolicyManager.getData(prop, 1);
        if (NFC_VALUE_FORCE_OFF.equals(nfcFeature)) {
            Log.e(TAG, "get PROPERTY_NFC_ALWAYS_DISABLE, direct return ");
            return true;
        }
        return false;
    }

    /*
     * Return operator config: force nfc on.
     */
    public static boolean getOperatorForceOn(Context context) {
        if (sOplusDevicepolicyManager == null) {
            sOplusDevicepolicyManager = OplusDevicepolicyManager.getInstance();
        }
        final String prop = "persist.sys.oplus.nfc.always_enable";
        String nfcFeature = sOplusDevicepolicyManager.getData(prop, 1);
        if (NFC_VALUE_FORCE_ON.equals(nfcFeature)) {
            Log.e(TAG, "get PROPERTY_NFC_ALWAYS_ENABLE, direct return ");
            return true;
        }
        return false;
    }

    /**
     * Method to get the default status depending on the operator
     */
    public static boolean getOperatorDefaultStatus(Context context, boolean oversea) {
        // Fallback used when the policy holds no default; with oversea true and no defnfc value
        // the result starts as true.
        boolean defaultOn = oversea;
        if (sOplusDevicepolicyManager == null) {
            sOplusDevicepolicyManager = OplusDevicepolicyManager.getInstance();
        }
        final String prop = "persist.sys.oplus.nfc.defnfc";
        String nfcFeature = sOplusDevicepolicyManager.getData(prop, 1);
        if (nfcFeature == null) {
            Log.i(TAG, "no operator default, isOversea:" + defaultOn);
        } else {
            defaultOn = NFC_VALUE_DEFAULT_ON.equals(nfcFeature);
            Log.i(TAG, "operator default:" + defaultOn);
        }
        // Force-off is checked only when the value is on, and force-on only when it is off, so if
        // both are set the starting value decides which one applies. Example: oversea false and
        // defnfc "1" give true, then always_disable "1" turns it to false.
        if (defaultOn && getOperatorForceOff(context)) {
            defaultOn = false;
        } else if (!defaultOn && getOperatorForceOn(context)) {
            defaultOn = true;
        }
        // Model A303OP: NFC default off
         if ("A303OP".equals(SystemProperties.get("ro.product.model", ""))) {
             // This model check runs last, so it overrides every policy result above.
             defaultOn = false;
             Log.i(TAG, "devuser Y!Mobile operater special demand,Nfc default_on --> false !!");
         }
        return defaultOn;
    }

    /**
     * Same pattern as the NFC force queries, applied to the Beam disable value.
     */
    public static boolean getOperatorBeamForceOff(Context context) {
        if (sOplusDevicepolicyManager == null) {
            sOplusDevicepolicyManager = OplusDevicepolicyManager.getInstance();
        }
        final String prop = "persist.sys.oplus.nfc.beam_disable";
        String nfcFeature = sOplusDevicepolicyManager.getData(prop, 1);
        if (BEAM_VALUE_FORCE_OFF.equals(nfcFeature)) {
            Log.e(TAG, "get PROPERTY_BEAM_ALWAYS_DISABLE, direct return ");
            return true;
        }
        return false;
    }
}
