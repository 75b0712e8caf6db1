/*
 * Keeps the chip's HCE type-A emulation settings in line with the user's settings. init registers
 * an NFC stack observer. After a successful enable or boot, the observer posts
 * hceAccessCardPreConfig to the injector's handler thread. That method either applies the ATQA,
 * SAK and UID stored in global settings or turns the custom config off, depending on the default
 * payment app and the mode flag. On each detected RF field, hceAccessCardAbnormalDetectAndHandling
 * turns off a config left on while a non-listed app is the default. isHceAccessCardEnabled applies
 * the same test without touching the chip.
 */
package com.oplus.nfc.hceaccesscard;

import android.content.Context;
import android.provider.Settings;

import com.android.nfc.NfcService;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.common.NfcChipDeviceImpl;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.util.CplcUtils;
import com.oplus.nfc.util.NfcUtils;

import java.util.List;

public class HceAccessCard {
    /**
     * Packages that, when chosen as the default payment app, allow the custom type-A config. Each
     * is matched exactly against the part of the default component before '/'.
     */
    public static final List<String> HCE_ACCESS_CARD_APP_LIST =
            List.of("com.fintech.life", "com.oplus.accesscard", "com.heytap.wallet");
    public static final String HCE_ACCESSCARD_FEATURE = "HCE_ACCESSCARD";
    public static final String OVERSEA_HEYTAP_WALLET_FEATURE = "OVERSEA_HEYTAP_WALLET";
    public static final String SYSTEM_HCE_ACCESSCARD_FEATURE = "SYSTEM_HCE_ACCESSCARD";
    private static final String TAG = "HceAccessCard";
    private static HceAccessCard sHceAccessCard = null;
    /**
     * Global settings keys. The mode key must be 1 to enable; the other three hold strings that
     * CplcUtils.toByteArray turns into the bytes passed to doSetHceTypeAConfig.
     */
    public static final String HCE_ACCESS_CARD_MODE = "hce_access_card_mode";
    public static final String HCE_ACCESS_CARD_ATQA = "hce_access_card_atqa";
    public static final String HCE_ACCESS_CARD_SAK = "hce_access_card_sak";
    public static final String HCE_ACCESS_CARD_UID = "hce_access_card_uid";

    /**
     * Creates the shared instance lazily; synchronized so that concurrent first calls still get
     * one object. init must be called separately to hook into stack events.
     */
    public static synchronized HceAccessCard getInstance() {
        if (sHceAccessCard == null) {
            sHceAccessCard = new HceAccessCard();
        }
        return sHceAccessCard;
    }

    public void HceAccessCard() {
    }

    public void init() {
        NfcStackEventDispatcher.getInstance().registerNfcStackObserver(new NfcStackEventDispatcher.INfcStackCallback() {
            @Override
            public void onEnableFinished(int status) {
                if (NfcService.DBG) Log.d(TAG, "onEnableFinished callback, status == " + status);

                // Only a zero status triggers the config. The work is posted to the injector's
                // handler thread rather than run inside the callback.
                if (status == 0) {
                    new RunnerHandler(OplusNfcInjector.getInstance().getThreadHandlerThread().getLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            hceAccessCardPreConfig();
                        }
                    });
                }
            }

            @Override
            public void onBootFinished(int status) {
                if (NfcService.DBG) Log.d(TAG, "onBootFinished callback, status == " + status);

                // Same path as onEnableFinished, so the config is applied again after boot as well
                // as after each successful enable.
                if (status == 0) {
                    new RunnerHandler(OplusNfcInjector.getInstance().getThreadHandlerThread().getLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            hceAccessCardPreConfig();
                        }
                    });
                }
            }

            @Override
            public void onRfFieldDetected(boolean fieldDetected) {
                Log.i(TAG, "onRfFieldDetected callback");
                // Runs inside the callback itself, not posted. Only field-on events on devices
                // that report HCE access card support are checked.
                if (fieldDetected
                        && NfcUtils.colorOsIsSupportHceAccessCard()) {
                    hceAccessCardAbnormalDetectAndHandling();
                }
            }
        });
    }

    private void hceAccessCardPreConfig() {
        boolean isSuccess = false;
        final Context context = OplusNfcInjector.getInstance().getContext();
        // Any one of the three feature flags is enough; with all three off, the chip config is
        // left untouched.
        if (!NfcUtils.hceAccessCardFeatureIsEnable(HCE_ACCESSCARD_FEATURE)
                && !NfcUtils.hceAccessCardFeatureIsEnable(SYSTEM_HCE_ACCESSCARD_FEATURE)
                && !NfcUtils.hceAccessCardFeatureIsEnable(OVERSEA_HEYTAP_WALLET_FEATURE)) {
            return;
        }

        final String defaultPaymentApp = Settings.Secure.getStringForUser(
                context.getContentResolver(),
                "nfc_payment_default_component",
                OplusNfcInjector.getInstance().getUserId());
        String packageName = null;
        if (defaultPaymentApp != null) {
            // Keeps the package part of a flattened component, e.g. "pkg.a/pkg.a.Svc" gives
            // "pkg.a"; a value without '/' is used whole.
            packageName = defaultPaymentApp.split("/")[0];
            Log.i(TAG, "defaultPaymentApp: " + packageName);
        }

        // No default payment app, or one outside the list, turns the custom config off; a listed
        // app defers to the mode setting.
        if (packageName == null
                || !HCE_ACCESS_CARD_APP_LIST.contains(packageName)) {
            isSuccess = NfcChipDeviceImpl.getInstance().doSetHceTypeAConfig(false, null, null, null);
        } else {
            // Mode defaults to 0, so a missing setting counts as disabled.
            boolean isEnable = Settings.Global.getInt(
                    context.getContentResolver(), HCE_ACCESS_CARD_MODE, 0) == 1;
            if (isEnable) {
                byte[] atqa = CplcUtils.toByteArray(Settings.Global.getString(
                        context.getContentResolver(), HCE_ACCESS_CARD_ATQA));
                byte[] sak = CplcUtils.toByteArray(Settings.Global.getString(
                        context.getContentResolver(), HCE_ACCESS_CARD_SAK));
                byte[] uid = CplcUtils.toByteArray(Settings.Global.getString(
                        context.getContentResolver(), HCE_ACCESS_CARD_UID));

                // Applies the stored ATQA, SAK and UID together with the enable flag; the result
                // is only logged.
                isSuccess = NfcChipDeviceImpl.getInstance().doSetHceTypeAConfig(true, atqa, sak, uid);
            } else {
                isSuccess = NfcChipDeviceImpl.getInstance().doSetHceTypeAConfig(false, null, null, null);
            }
        }
        Log.i(TAG, "doSetHceTypeAConfig:" + isSuccess);
    }

    private void hceAccessCardAbnormalDetectAndHandling() {
        final Context context = OplusNfcInjector.getInstance().getContext();
        if (!NfcUtils.hceAccessCardFeatureIsEnable(HCE_ACCESSCARD_FEATURE)
                && !NfcUtils.hceAccessCardFeatureIsEnable(SYSTEM_HCE_ACCESSCARD_FEATURE)
                && !NfcUtils.hceAccessCardFeatureIsEnable(OVERSEA_HEYTAP_WALLET_FEATURE)) {
            return;
        }

        final String defaultPaymentApp = Settings.Secure.getStringForUser(
                context.getContentResolver(),
                "nfc_payment_default_component",
                OplusNfcInjector.getInstance().getUserId());
        String packageName = null;
        if (defaultPaymentApp != null) {
            packageName = defaultPaymentApp.split("/")[0];
            if (NfcService.DBG) Log.d(TAG, "defaultPaymentApp: " + packageName);
        }

        // Unlike the pre-config, a null package leaves things as they are. Only a known,
        // non-listed default app with mode still set to 1 counts as abnormal.
        if (packageName != null
                && !HCE_ACCESS_CARD_APP_LIST.contains(packageName)) {
            boolean isEnable = Settings.Global.getInt(
                    context.getContentResolver(), HCE_ACCESS_CARD_MODE, 0) == 1;
            if (isEnable) {
                // Clears the custom type-A config, then sets the listen tech mask to 7. Each
                // result is only logged, and only when debugging.
                boolean isSuccess = NfcChipDeviceImpl.getInstance().doSetHceTypeAConfig(false, null, null, null);
                if (NfcService.DBG) Log.d(TAG, "doSetHceTypeAConfig:" + isSuccess);
                boolean isDoApiSuccess = NfcChipDeviceImpl.getInstance().setListenTechMask(7);
                if (NfcService.DBG) Log.d(TAG, "setListenTechMask:" + isDoApiSuccess);
            }
        }
    }

    /**
     * Returns true only when a feature flag is on, the default payment app is in the list and the
     * mode setting is 1. It reads settings only and never calls the chip.
     */
    public boolean isHceAccessCardEnabled() {
        boolean isEnable = false;
        final Context context = OplusNfcInjector.getInstance().getContext();
        if (!NfcUtils.hceAccessCardFeatureIsEnable(HCE_ACCESSCARD_FEATURE)
                && !NfcUtils.hceAccessCardFeatureIsEnable(SYSTEM_HCE_ACCESSCARD_FEATURE)
                && !NfcUtils.hceAccessCardFeatureIsEnable(OVERSEA_HEYTAP_WALLET_FEATURE)) {
            return isEnable;
        }

        final String defaultPaymentApp = Settings.Secure.getStringForUser(
                context.getContentResolver(),
                "nfc_payment_default_component",
                OplusNfcInjector.getInstance().getUserId());
        String packageName = null;
        if (defaultPaymentApp != null) {
            packageName = defaultPaymentApp.split("/")[0];
            Log.i(TAG, "defaultPaymentApp: " + packageName);
        }

        if (packageName != null
                && HCE_ACCESS_CARD_APP_LIST.contains(packageName)) {
            isEnable = Settings.Global.getInt(
                    context.getContentResolver(), HCE_ACCESS_CARD_MODE, 0) == 1;
        }
        return isEnable;
    }
}
