package com.android.nfc.st;

import android.content.SharedPreferences;
import android.os.RemoteCallbackList;

import com.android.nfc.NfcApplication;
import com.android.nfc.NfcService;
import com.android.nfc.dhimpl.NativeNfcStExtensions;
import com.oplus.nfc.diagnose.Log;
import com.st.android.nfc_extensions.INfcSettingsCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The ST settings add-on behind the settings adapter: the on/off flag of each NFC mode (kept in
 * the vendor preferences), the secure elements the user switches on and off, and the settings
 * callbacks registered by the settings app.
 */
public class NfcAddonWrapper {
    private static final String TAG = "NfcAddonWrapper";

    public static final int MODE_READER = 1;
    public static final int MODE_CARDEMULATION = 2;
    public static final int FLAG_OFF = 0;
    public static final int FLAG_ON = 1;

    private static final String PREF_MODE_FLAG = "nfc_addon_mode_flag_";

    /** Names of the secure elements, as the settings adapter passes them, and their NFCEE id. */
    private static final String SE_SIM1 = "SIM1";
    private static final String SE_SIM2 = "SIM2";
    private static final String SE_ESE = "eSE";
    private static final int NFCEE_SIM1 = 0x81;
    private static final int NFCEE_ESE = 0x82;
    private static final int NFCEE_SIM2 = 0x83;
    private static final int MAX_HCI_HOSTS = 6;

    private static NfcAddonWrapper sInstance;

    private final RemoteCallbackList<INfcSettingsCallback> mSettingsCallbacks =
            new RemoteCallbackList<>();
    private NativeNfcStExtensions mStExtensions;

    private NfcAddonWrapper() {
    }

    public static synchronized NfcAddonWrapper getInstance() {
        if (sInstance == null) {
            sInstance = new NfcAddonWrapper();
        }
        return sInstance;
    }

    private SharedPreferences prefs() {
        return StNfcService.getInstance().getVendorPrefs();
    }

    private synchronized NativeNfcStExtensions extensions() {
        if (mStExtensions == null) {
            mStExtensions = new NativeNfcStExtensions(NfcApplication.sNfcApplication);
        }
        return mStExtensions;
    }

    /**
     * A mode that was never set is on.
     */
    public int getModeFlag(int mode, NfcService nfcService) {
        synchronized (nfcService) {
            return prefs().getInt(PREF_MODE_FLAG + mode, FLAG_ON);
        }
    }

    /**
     * Keeps the flag; the caller recomputes discovery and routing from it.
     */
    public void setModeFlag(boolean isNfcOn, int mode, int flag, NfcService nfcService) {
        synchronized (nfcService) {
            prefs().edit().putInt(PREF_MODE_FLAG + mode, flag).apply();
        }
        Log.d(TAG, "setModeFlag() - mode: " + mode + ", flag: " + flag + ", nfc on: " + isNfcOn);
    }

    /**
     * se is "SIM1", "SIM2" or "eSE".
     */
    public boolean EnableSecureElement(String se, boolean enable) {
        int nfceeId;
        switch (se) {
            case SE_SIM1:
                nfceeId = NFCEE_SIM1;
                break;
            case SE_SIM2:
                nfceeId = NFCEE_SIM2;
                break;
            case SE_ESE:
                nfceeId = NFCEE_ESE;
                break;
            default:
                Log.e(TAG, "EnableSecureElement() - unknown secure element " + se);
                return false;
        }
        boolean result = extensions().EnableSE(nfceeId, enable);
        Log.d(TAG, "EnableSecureElement() - " + se + ", enable: " + enable + ", result: " + result);
        return result;
    }

    /**
     * The names of the secure elements the controller reports as present.
     */
    public List<String> getSecureElementsStatus() {
        byte[] nfceeId = new byte[MAX_HCI_HOSTS];
        byte[] conInfo = new byte[MAX_HCI_HOSTS];
        int count = extensions().getAvailableHciHostList(nfceeId, conInfo);
        List<String> status = new ArrayList<>();
        for (int i = 0; i < count && i < MAX_HCI_HOSTS; i++) {
            switch (nfceeId[i] & 0xFF) {
                case NFCEE_SIM1:
                    status.add(SE_SIM1);
                    break;
                case NFCEE_SIM2:
                    status.add(SE_SIM2);
                    break;
                case NFCEE_ESE:
                    status.add(SE_ESE);
                    break;
                default:
                    break;
            }
        }
        return status;
    }

    public void registerNfcSettingsCallback(INfcSettingsCallback callback) {
        mSettingsCallbacks.register(callback);
    }

    public void unregisterNfcSettingsCallback(INfcSettingsCallback callback) {
        mSettingsCallbacks.unregister(callback);
    }
}
