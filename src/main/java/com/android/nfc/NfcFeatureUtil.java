/*
 * Reads the NFC device configuration once and keeps it for the life of the process. Values come
 * from CscFeature lookups, from constants fixed in code, and from one system property.
 * loadNfcFeature fills the private fields during construction, and the public getters only return
 * them. Nothing shown writes these fields afterwards, so a configuration change is not seen until
 * the process restarts.
 */
package com.android.nfc;

import android.os.SystemProperties;

import com.sec.android.app.CscFeature;

import java.util.StringTokenizer;

public class NfcFeatureUtil {
    /**
     * Holder idiom: INSTANCE is created the first time getInstance touches Singleton. The JVM's
     * class-initialization lock ensures it is built once, even when several threads call at the
     * same time.
     */
    private static class Singleton {
        private static final NfcFeatureUtil INSTANCE = new NfcFeatureUtil();
    }

    private boolean mEnableUce = false;
    private boolean mEnableEce = false;
    private boolean mEnableAidFilter = false;
    private boolean mEnableAutoSwitching = false;
    private boolean mEnableInvalidPopup;
    private boolean mSupportOtherCategory = false;
    private boolean mEnableTechnologyChange = false;
    private String mRoutingTypeForUce;
    private String mRoutingTypeForEce;
    private String mRoutingTypeForHce;
    private String mIsoDepRoute;
    private String mTechnologyRoute;
    private String mSecurityPopupType;
    private boolean mEnableHceWithScreenOff = false;
    private String mNfcChipName;
    private boolean mIsSamsungChip = false;
    private boolean mIsBroadcomChip = false;
    private boolean mIsNxpChip = false;
    private boolean mIsSonyChip = false;
    private boolean mSupportReaderModeApi = false;
    private String mOperatorSettingUiType;
    private boolean mSupportFelica = false;
    private String mSecureEventType = null;
    private String mHideTerminal = null;
    private String mIconType = null;
    private String mDefaultState = null;
    private boolean mSupportUrgentFirmwareUpdate;
    private boolean mSupportAdvancedSettings = true;
    private boolean mSupportChinaNalSecurity;

    /**
     * Private, so the only instance is the one the holder class builds.
     */
    private NfcFeatureUtil() {
        loadNfcFeature();
    }

    public static NfcFeatureUtil getInstance() {
        return Singleton.INSTANCE;
    }

    private void loadNfcFeature() {
        // The returned instance is not kept here; each lookup below fetches it again.
        CscFeature.getInstance();
        // UICC card mode starts enabled and is switched off only when the DisableUiccCardMode
        // feature is set.
        mEnableUce = true;
        if (mEnableUce) {
            mEnableUce =
                    !CscFeature.getInstance().getEnableStatus("CscFeature_NFC_DisableUiccCardMode");
        }

        // mEnableEce is set to false just before the check, so the lookup inside the if never runs
        // and supportEce returns false.
        mEnableEce = false;
        if (mEnableEce) {
            mEnableEce =
                    !CscFeature.getInstance().getEnableStatus("CscFeature_NFC_DisableEseCardMode");
        }

        // With the flag fixed to false, the else branch is taken and HCE routing is always
        // ROUTE_ON_WHEN_SCREEN_ON.
        mEnableHceWithScreenOff = false;
        if (mEnableHceWithScreenOff) {
            mRoutingTypeForHce = CscFeature.getInstance().getString
                    ("CscFeature_NFC_ConfigCardmodeRoutingTypeForHce", "ROUTE_ON_WHEN_POWER_ON");
        } else {
            mRoutingTypeForHce = "ROUTE_ON_WHEN_SCREEN_ON";
        }

        mEnableAidFilter =
                CscFeature.getInstance().getEnableStatus("CscFeature_NFC_SupportAidFiltering");
        mEnableAutoSwitching = true;
        mSupportOtherCategory = false;
        mEnableTechnologyChange = true;
        mRoutingTypeForUce = CscFeature.getInstance().getString
                ("CscFeature_NFC_ConfigCardModeRoutingTypeForUicc", "ROUTE_ON_ALWAYS");
        mRoutingTypeForEce = CscFeature.getInstance().getString
                ("CscFeature_NFC_ConfigCardModeRoutingTypeForEse", "ROUTE_ON_ALWAYS");
        // The value has the form protocolRoute[:technologyRoute]. For example, "ESE:UICC" gives an
        // IsoDep route of ESE and a technology route of UICC. A plain "UICC" gives UICC for both.
        // An empty value, or one made only of colons, makes nextToken throw
        // NoSuchElementException, and the instance is never built.
        String cardModeConfig = CscFeature.getInstance().getString
                ("CscFeature_NFC_DefaultCardModeConfig", "UICC");
        StringTokenizer defaultRouteSpec = new StringTokenizer(cardModeConfig, ":");
        mIsoDepRoute = defaultRouteSpec.nextToken();
        mTechnologyRoute = defaultRouteSpec.hasMoreTokens()
                ? defaultRouteSpec.nextToken() : mIsoDepRoute;
        mEnableInvalidPopup =
                CscFeature.getInstance().getEnableStatus("CscFeature_NFC_EnableInvalidTagPopup");
        mSecurityPopupType = CscFeature.getInstance().getString
                ("CscFeature_NFC_ConfigSecurityPromptPopup", "NONE");
        // The chip name is fixed, and its first letter picks the vendor flag. "NXP_PN547C2" starts
        // with N, so only mIsNxpChip becomes true. A name starting with none of S, N, B or C
        // leaves all four flags false.
        mNfcChipName = "NXP_PN547C2";
        if (mNfcChipName.startsWith("S")) {
            mIsSamsungChip = true;
        } else if (mNfcChipName.startsWith("N")) {
            mIsNxpChip = true;
        } else if (mNfcChipName.startsWith("B")) {
            mIsBroadcomChip = true;
        } else if (mNfcChipName.startsWith("C")) {
            mIsSonyChip = true;
        }
        // The value is upper-cased, so a configured "vzw" is returned as "VZW".
        mOperatorSettingUiType =
                CscFeature.getInstance().getString("CscFeature_NFC_ConfigOperatorSettingUI",
                        "NONE").toUpperCase();
        mSupportReaderModeApi =
                CscFeature.getInstance().getEnableStatus("CscFeature_NFC_SupportReaderModeApi");
        mSupportFelica =
                CscFeature.getInstance().getEnableStatus("CscFeature_NFC_EnableFelica");

        // A non-empty system property takes precedence. If the property is missing or empty, the
        // CSC value is used, defaulting to GSMA_V40. Either source is upper-cased, so "gsma_v40"
        // becomes "GSMA_V40".
        mSecureEventType = SystemProperties.get("persist.nfc.secure_event_type", null);
        if (mSecureEventType == null || mSecureEventType.length() <= 0) {
            mSecureEventType = CscFeature.getInstance().getString(
                    "CscFeature_NFC_SetSecureEventType", "GSMA_V40").toUpperCase();
        } else {
            mSecureEventType = mSecureEventType.toUpperCase();
        }

        mHideTerminal = CscFeature.getInstance().getString(
                "CscFeature_SmartcardSvc_HideTerminalCapability", "NONE").toUpperCase();

        mIconType = CscFeature.getInstance().getString("CscFeature_NFC_StatusBarIconType")
                .toUpperCase();

        // A missing value is treated as ON, and the match ignores case. For example, "off" yields
        // "OFF". Any other value, such as "AUTO", leaves mDefaultState null.
        String state = CscFeature.getInstance().getString("CscFeature_NFC_DefStatus", null);
        if (state == null) {
            state = "ON";
        }
        if (("ON").equalsIgnoreCase(state)) {
            mDefaultState = "ON";
        } else if (("OFF").equalsIgnoreCase(state)) {
            mDefaultState = "OFF";
        }

        mSupportUrgentFirmwareUpdate = false;

        // The comparison is made after upper-casing, so "enable" and "Enable" both turn advanced
        // settings on. Any other value turns them off.
        mSupportAdvancedSettings = CscFeature.getInstance().getString(
                        "CscFeature_NFC_ConfigAdvancedSettings", "ENABLE").toUpperCase()
                        .equals("ENABLE");
        // Unlike the other string checks, this one is case-sensitive: only the exact text
        // ChinaNalSecurity enables it.
        mSupportChinaNalSecurity = CscFeature.getInstance().getString(
                "CscFeature_Common_ConfigLocalSecurityPolicy", "NONE").equals("ChinaNalSecurity");
    }

    public boolean supportUce() {
        return mEnableUce;
    }

    public boolean supportEce() {
        return mEnableEce;
    }

    public boolean supportAidFiltering() {
        return mEnableAidFilter;
    }

    public boolean supportAutoSwitching() {
        return mEnableAutoSwitching;
    }

    public boolean supportOtherCategory() {
        return mSupportOtherCategory;
    }

    public boolean supportTechnologyChange() {
        return mEnableTechnologyChange;
    }

    public boolean supportInvalidPopup() {
        return mEnableInvalidPopup;
    }

    public String getUceRutingInfo() {
        return mRoutingTypeForUce;
    }

    public String getEceRutingInfo() {
        return mRoutingTypeForEce;
    }

    public String getHceRutingInfo() {
        return mRoutingTypeForHce;
    }

    /**
     * Returns the first token of DefaultCardModeConfig.
     */
    public String getDefaultProtocolRoute() {
        return mIsoDepRoute;
    }

    /**
     * Returns the second token of DefaultCardModeConfig, or the same value as the protocol route
     * when there is no second token.
     */
    public String getDefaultTechnologyRoute() {
        return mTechnologyRoute;
    }

    public String getSecurityPopupType() {
        return mSecurityPopupType;
    }

    public String getNfcChipName() {
        return mNfcChipName;
    }

    public boolean isSamsungChip() {
        return mIsSamsungChip;
    }

    public boolean isBroadcomChip() {
        return mIsBroadcomChip;
    }

    public boolean isNxpChip() {
        return mIsNxpChip;
    }

    public boolean isSonyChip() {
        return mIsSonyChip;
    }

    public String getOperatorSettingUiType() {
        return mOperatorSettingUiType;
    }

    public boolean supportReaderModeApi() {
        return mSupportReaderModeApi;
    }

    public boolean supportFelica() {
        return mSupportFelica;
    }

    public String getSecureEventType() {
        return mSecureEventType;
    }

    public String getHideTerminal() {
        return mHideTerminal;
    }

    public String getNfcIconType() {
        return mIconType;
    }

    /**
     * Returns "ON", "OFF", or null when the configured value was neither.
     */
    public String getDefaultState() {
        return mDefaultState;
    }

    public boolean supportUrgentFirmwareUpdate() {
        return mSupportUrgentFirmwareUpdate;
    }

    public boolean supportAdvancedSettings() { return mSupportAdvancedSettings; }

    public boolean supportChinaNalSecurity() { return mSupportChinaNalSecurity; }
}
