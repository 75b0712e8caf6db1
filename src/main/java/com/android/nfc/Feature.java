/*
 * Static feature checks that decide which device-specific NFC behaviour is switched on. Most of
 * them read a system property and compare it with "1", so an unset property means the feature is
 * off. The others read secure or global settings, or query a charging service; each of those
 * catches its failures and returns false. Only the region-based support flag is cached in a static
 * field after the first call. One method sends a broadcast to a fixed receiver component, and only
 * on global builds.
 */
package com.android.nfc;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;

import miui.os.Build;
import miui.util.IMiCharge;

public class Feature {

    /**
     * Cache for isFelicaSupport: -1 means not yet computed, then 1 or 0. The source is a read-only
     * property, so any later call would compute the same value.
     */
    static int isSupportFeliCa = -1;

    public static boolean isGlobalBuild() {
        return Build.IS_GLOBAL_BUILD;
    }

    /**
     * Returns true when either setting is positive. getInt throws SettingNotFoundException for a
     * missing key, so if the first key was never written the result is false and the second key is
     * not read.
     */
    public static boolean hasCardInSe(ContentResolver cr) {
        try {
            if (Settings.Secure.getInt(cr, "key_bank_card_in_ese") <= 0 &&
                    Settings.Secure.getInt(cr, "key_trans_card_in_ese") <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (Settings.SettingNotFoundException e) {
            Log.w("NfcService", "failed to get secure value");
            return false;
        }
    }

    public static boolean isFactoryBuild() {
        return SystemProperties.get("ro.boot.factorybuild", "0").equals("1");
    }

    public static boolean isInMaintenanceMode(Context context) {
        boolean isInMaintenanceMode = false;

        // we could not get the user id yet.
        if (-10000 == NfcApplication.mMaintenanceUserID) {
            Log.e("NfcApplication", "MaintenanceUserID is NULL");
            return false;
        }

        try {
            // The global setting's key name is read by reflection from a static field, which is
            // why get(null) is used; the literal string "null" is treated as no key.
            Class<?> cls = Class.forName("android.provider.MiuiSettings$Secure");
            Field field = cls.getDeclaredField("MAINTENANCE_MODE_USER_ID");
            field.setAccessible(true);

            String secureCode = (String) field.get(null);
            if (!"null".equals(secureCode)) {
                // Maintenance mode holds only when the stored user id equals the id the
                // application recorded.
                isInMaintenanceMode = Settings.Global.getInt(context.getContentResolver(),
                        secureCode, -10000) == NfcApplication.mMaintenanceUserID;
            }
        } catch (Exception e) {
            isInMaintenanceMode = false;
            Log.e("NfcApplication", "can't get MaintenanceMode ID in Settings");
            e.printStackTrace();
        }

        return isInMaintenanceMode;
    }

    public static boolean useOptimizedTagDispatch() {
        return SystemProperties.get("ro.vendor.nfc.dispatch_optim", "0").equals("1");
    }

    /**
     * A null service instance or any exception from it gives false.
     */
    public static boolean isWirelessChargeSupported() {
        boolean isSupported = false;
        try {
            IMiCharge instance = IMiCharge.getInstance();
            if (instance != null) {
                isSupported = instance.isWirelessChargingSupported();
            }
            return isSupported;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isWirelessCharging() {
        boolean isWirelessCharging = false;
        try {
            IMiCharge instance = IMiCharge.getInstance();
            if (instance != null) {
                String txAdapt = instance.getTxAdapt();
                // The TX adapter value is read as a decimal string: "0" or a negative value means
                // not charging, "3" means charging, and non-numeric text throws inside the try and
                // gives false.
                if (!(txAdapt == null || txAdapt.length() == 0)) {
                    int txAdaptValue = Integer.parseInt(txAdapt);
                    if (txAdaptValue > 0) {
                        isWirelessCharging = true;
                    }
                }
            }
            return isWirelessCharging;
        } catch (Exception e) {
            return false;
        }
    }

    public static void sendBroadcastForCCC(Context context) {
        // Does nothing unless this is a global build and a context was given; the explicit
        // component means only that receiver gets the intent.
        try {
            if (isGlobalBuild() && context != null) {
                Intent intent = new Intent("com.miui.tsmclient.action.INVOKE_TSMCLIENT");
                intent.addFlags(16777216);
                intent.addFlags(32);
                ComponentName componentName = new ComponentName("com.miui.tsmclient",
                        "com.miui.tsmclient.receiver.InitSEBroadcastReceiver");
                intent.setComponent(componentName);
                context.sendBroadcast(intent);
                Log.d("NfcService", "sendBroadcastForCCC");
            }
        } catch (Exception e) {
            Log.d("NfcService", "error when sendBroadcastForCCC");
        }
    }

    public static boolean isFelicaSupport() {
        if (isSupportFeliCa == -1) {
            String region = SystemProperties.get("ro.miui.build.region", "");
            // Substring match, so a region of "jp" gives 1 and "global" gives 0.
            isSupportFeliCa = region.contains("jp") ? 1 : 0;
            Log.i("NfcService", "ro.miui.build.region:" + region + " isSupportFeliCa:" + isSupportFeliCa);
        }
        return isSupportFeliCa > 0;
    }

    public static boolean isWalletFusionSupported() {
        return SystemProperties.get("ro.vendor.nfc.wallet_fusion", "0").equals("1");
    }

    public static boolean optimizeSecureDisplay() {
        return SystemProperties.get("ro.vendor.nfc.secure_display_optim", "0").equals("1");
    }

    public static boolean useDebounceFiledOn() {
        return SystemProperties.get("ro.vendor.nfc.debounce_field_on", "0").equals("1");
    }

    public static int getFieldOnDebounceMs() {
        // Falls back to 500 ms when the property is unset or cannot be parsed.
        return SystemProperties.getInt("ro.vendor.nfc.field_on_debounce", 500);
    }

    public static boolean useAcLogDebug() {
        return SystemProperties.get("ro.vendor.nfc.aclog", "0").equals("1");
    }

    public static boolean isBeamSupported() {
        // The same property has three states: "3" means not supported, "1" (also the default)
        // means enabled, and any other value, such as "2", means supported but disabled.
        return !SystemProperties.get("persist.nfc.cloud.beam", "1").equals("3");
    }

    public static boolean isBeamEnabled() {
        return SystemProperties.get("persist.nfc.cloud.beam", "1").equals("1");
    }

    public static boolean isMiBeamSupported() {
        return SystemProperties.get("ro.vendor.nfc.mibeam", "0").equals("1");
    }

    public static boolean isH3GCustomizedRegion() {
        return SystemProperties.get("ro.miui.customized.region", "").contains("h3g");
    }

    public static boolean isOpenCamera() {
        if (SystemProperties.get("ro.miui.nfc.open_camera", "0").equals("1")) {
            return true;
        }
        return false;
    }

    public static boolean isKDDICustomizedRegion() {
        String check = SystemProperties.get("ro.miui.customized.region", "");
        Log.i("NfcService", "ro.miui.customized.region(KDDI):" + check.contains("jp_kd"));
        // Logs the result of the check, then repeats the same substring check on a fresh read.
        return SystemProperties.get("ro.miui.customized.region", "").contains("jp_kd");
    }
}
