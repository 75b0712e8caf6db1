/*
 * Adapts the generic NfcService to a vendor NFC controller. The constructor builds the native
 * extension, device-host manager and secure-element objects, and onNfcServiceRegister publishes
 * the extension and settings binder interfaces depending on two system properties. Most binder
 * calls first check isNfcEnabled, and many of the calls that change controller state also enforce
 * WRITE_SECURE_SETTINGS. They then delegate to mStExtensions or mStDeviceHost, several of them
 * while holding the mNfcService monitor. Default routes are kept as preferences in mRouteManager;
 * computeAndSetRoutingParameters pushes them to the device host, and the onDefaultRoutesSet
 * callback records the routes actually applied for getEffectiveRoutes. Wallet mute requests live
 * in three flags that applyWalletConfigIfNeeded turns into controller settings, while device-host
 * callbacks are forwarded to NfcService or the wallet adapter, or turned into handler messages.
 */
package com.android.nfc.st;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.ApduServiceInfo;
import android.nfc.cardemulation.PollingFrame;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;

import com.android.nfc.DeviceHost;
import com.android.nfc.ExitFrame;
import com.android.nfc.IRouteManager;
import com.android.nfc.NfcChipManager;
import com.android.nfc.NfcDiscoveryParameters;
import com.android.nfc.NfcService;
import com.android.nfc.VendorNfcService;
import com.android.nfc.dhimpl.INativeNfcSecureElement;
import com.android.nfc.dhimpl.NativeNfcStDtaExtensions;
import com.android.nfc.dhimpl.NativeNfcStExtensions;
import com.android.nfc.dhimpl.StNativeNfcManager;
import com.android.nfc.dhimpl.StNativeNfcSecureElement;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.rfconfig.NfcUpdateConfigUtil;
import com.oplus.nfc.util.NciParser;
import com.oplus.nfc.util.NfcUtils;
import com.st.android.nfc_dta_extensions.INfcAdapterStDtaExtensions;
import com.st.android.nfc_extensions.DefaultRouteEntry;
import com.st.android.nfc_extensions.INfcAdapterStExtensions;
import com.st.android.nfc_extensions.INfcSettingsAdapter;
import com.st.android.nfc_extensions.INfcSettingsCallback;
import com.st.android.nfc_extensions.INfcWalletAdapter;
import com.st.android.nfc_extensions.INfcWalletLogCallback;
import com.st.android.nfc_extensions.INfceeActionNtfCallback;
import com.st.android.nfc_extensions.ServiceEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StNfcService extends VendorNfcService implements StDeviceHost.StDeviceHostListener, DeviceHost.DeviceHostListener {
    /**
     * Checked through mContext.enforceCallingPermission by many binder entry points; a caller that
     * lacks it gets a SecurityException carrying ADMIN_PERM_ERROR, and wherever the check appears
     * it comes before the NFC-state check, so it fires even while NFC is off.
     */
    private static final String ADMIN_PERM = "android.permission.WRITE_SECURE_SETTINGS";
    private static final String ADMIN_PERM_ERROR = "WRITE_SECURE_SETTINGS permission required";
    /**
     * Extensions are on unless the property reads exactly "1"; XOR with true is plain negation, so
     * any other value keeps them on. Being static final, the value is read once when the class
     * loads, and later property changes take effect only in a new process.
     */
    public static final boolean HAS_ST_EXTENSIONS = (true ^ "1".equals(SystemProperties.get("persist.st_nfc_no_extensions")));
    /**
     * Opposite default to HAS_ST_EXTENSIONS: the settings binder is registered only when the
     * property is exactly "1".
     */
    public static final boolean HAS_ST_SETTINGS_SRV = "1".equals(SystemProperties.get("persist.st_nfc_settings_service"));
    private static final String PREF_WALLET_MUTE_A = "wallet_mute_A";
    private static final String PREF_WALLET_MUTE_B = "wallet_mute_B";
    private static final String PREF_WALLET_MUTE_F = "wallet_mute_F";
    /**
     * Preference key for the SE Felica card switch: setSEFelicaCardEnabled writes it and
     * applyWalletConfigIfNeeded reads it back with a default of true, so a key never written means
     * enabled.
     */
    private static final String PREF_WALLET_SE_FELICA_CARD = "wallet_se_felica_card";
    /**
     * Set by the constructor and returned by getInstance, so it is null until an instance exists
     * and refers to the most recently constructed one after that.
     */
    private static StNfcService sService = null;
    private static final String TAG = "StNfcService";
    private static final String VENDOR_NAME = "st";
    private final StNativeNfcSecureElement mSecureElement;
    private final StDeviceHost mStDeviceHost;
    StDtaExtrasService mStDtaExtras;
    /**
     * Created lazily by getNfcAdapterStDtaExtensionsInterface just before mStDtaExtras. Every
     * StDtaExtrasService method dereferences it, which works because, in the code shown, that
     * getter is where the wrapper is created.
     */
    private NativeNfcStDtaExtensions mStDtaExtensions;
    /**
     * The NfcService passed to the constructor; the DeviceHostListener callbacks near the end
     * forward tag, HCE, field and transaction events to it.
     */
    protected final DeviceHost.DeviceHostListener mStDeviceHostListener;
    private final NativeNfcStExtensions mStExtensions;
    StExtrasService mStExtras;
    /**
     * Set either by onNfcServiceRegister when HAS_ST_SETTINGS_SRV is true or lazily by
     * getNfcSettingsAdapterInterface; once non-null, the getter hands out the same object that was
     * registered.
     */
    NfcSettingsAdapterService mNfcSettingsAdapterService;
    /**
     * Created eagerly in the constructor, so the lazy path in getNfcWalletAdapterInterface and the
     * null checks in onStLogData and onActionNtfReceived find it already set; its callbacks and
     * eSE handle therefore live as long as the service.
     */
    NfcWalletAdapterService mNfcWalletAdapter;
    /**
     * Taken from StNativeNfcManager.getInstance() after mStDeviceHost is constructed; used for
     * deinitialize at shutdown and for the AID table size.
     */
    private final DeviceHost mDeviceHost;

    /**
     * Human-readable names of the routes last reported through onDefaultRoutesSet ("HCE", "eSE",
     * "UICC" or "Default"). They stay null until that callback fires, and getEffectiveRoutes
     * returns them unchanged, nulls included.
     */
    private String mUsedAidRoute;
    private String mUsedMifareRoute;
    private String mUsedIsoDepRoute;
    private String mUsedFelicaRoute;
    private String mUsedAbTechRoute;
    private String mUsedScRoute;

    /**
     * Package-name fragments checked by specialAppSkipMifare with String.contains, so any calling
     * package whose name includes one of them matches.
     */
    private final String mSpecialReaderList[] = {
            "com.CitizenCard.lyg",
            "com.txmpay.csewallet",
            "com.eg.android.AlipayGphone",
    };

    /**
     * Holds -1 until onNotifyHciEvent stores a protocol, then keeps the latest value for
     * getTagProtocol.
     */
    private int mTagProtocol = -1;

    /**
     * Together with muteBRequested and muteFRequested, the requested mute state per listen
     * technology, where true means mute. setMuteTech, doSetListenTechMask and
     * loadWalletConfigFromPref write them. applyWalletConfigIfNeeded applies them when an eSE is
     * connected, and programHceParameters and seteSEInCardSwitching restore them after muting
     * everything temporarily.
     */
    private boolean muteARequested = false;

    private boolean muteBRequested = false;

    private boolean muteFRequested = false;

    /**
     * Binder wrapper that logs its arguments and forwards each call unchanged to mStDtaExtensions,
     * returning the native result as is. It does no permission or NFC-state check itself; the
     * permission check happens once, in getNfcAdapterStDtaExtensionsInterface, which is how
     * callers obtain it.
     */
    final class StDtaExtrasService extends INfcAdapterStDtaExtensions.Stub {
        StDtaExtrasService() {
        }

        public boolean initialize() {
            Log.i(StNfcService.TAG, "initialize()");
            return StNfcService.this.mStDtaExtensions.initialize();
        }

        public boolean deinitialize() {
            Log.i(StNfcService.TAG, "deinitialize()");
            return StNfcService.this.mStDtaExtensions.deinitialize();
        }

        public void setPatternNb(int pattern) {
            Log.i(StNfcService.TAG, "setPatternNb() " + pattern);
            StNfcService.this.mStDtaExtensions.setPatternNb(pattern);
        }

        public void setCrVersion(byte crVersion) {
            Log.i(StNfcService.TAG, "setCrVersion() " + crVersion);
            StNfcService.this.mStDtaExtensions.setCrVersion(crVersion);
        }

        public void setConnectionDevicesLimit(byte type_A, byte type_B, byte type_F, byte type_V) {
            Log.i(StNfcService.TAG, "setConnectionDevicesLimit() typeA: " + type_A + ", typeB: " + type_B + ", typeF: " + type_F + ", typeV: " + type_V);
            StNfcService.this.mStDtaExtensions.setConnectionDevicesLimit(type_A, type_B, type_F, type_V);
        }

        public void setListenNfcaUidMode(byte mode) {
            Log.i(StNfcService.TAG, "setListenNfcaUidMode() mode: " + mode);
            StNfcService.this.mStDtaExtensions.setListenNfcaUidMode(mode);
        }

        public void setT4atNfcdepPrio(byte prio) {
            Log.i(StNfcService.TAG, "setT4atNfcdepPrio() priority: " + prio);
            StNfcService.this.mStDtaExtensions.setT4atNfcdepPrio(prio);
        }

        public void setFsdFscExtension(boolean support) {
            Log.i(StNfcService.TAG, "setFsdFscExtension() extension support: " + support);
            StNfcService.this.mStDtaExtensions.setFsdFscExtension(support);
        }

        public void setLlcpMode(int miux_mode) {
            Log.i(StNfcService.TAG, "setLlcpMode() miux_mode: " + miux_mode);
            StNfcService.this.mStDtaExtensions.setLlcpMode(miux_mode);
        }

        public void setSnepMode(byte role, byte server_type, byte request_type, byte data_type, boolean disc_incorrect_len) {
            Log.i(StNfcService.TAG, "setSnepMode() role: " + role + ", server_type: " + server_type + ", request_type: " + request_type + ", data_type: " + data_type + ", disc_incorrect_len: " + disc_incorrect_len);
            StNfcService.this.mStDtaExtensions.setSnepMode(role, server_type, request_type, data_type, disc_incorrect_len);
        }

        /**
         * The con_* arguments are passed through in the same order, and the int result comes
         * straight from the native call.
         */
        public int enableDiscovery(byte con_poll, byte con_listen_dep, byte con_listen_t4tp, boolean con_listen_t3tp, boolean con_listen_acm, byte con_bitr_f, byte con_bitr_acm) {
            Log.i(StNfcService.TAG, "enableDiscovery() con_poll: " + con_poll + ", con_listen_dep: " + con_listen_dep + ", con_listen_t4tp: " + con_listen_t4tp + ", con_listen_t3tp: " + con_listen_t3tp + ", con_listen_acm: " + con_listen_acm + ", con_bitr_f: " + con_bitr_f + ", con_bitr_acm: " + con_bitr_acm);
            return StNfcService.this.mStDtaExtensions.enableDiscovery(con_poll, con_listen_dep, con_listen_t4tp, con_listen_t3tp, con_listen_acm, con_bitr_f, con_bitr_acm);
        }

        public boolean disableDiscovery() {
            Log.i(StNfcService.TAG, "disableDiscovery()");
            return StNfcService.this.mStDtaExtensions.disableDiscovery();
        }
    }

    /**
     * Binder service registered as "nfc.st_ext" and returned by getNfcAdapterVendorInterface.
     * Calls that change controller state or talk to an execution environment enforce ADMIN_PERM.
     * Every call except getHceCapability and the three interface getters returns a sentinel (null,
     * -1, false or nothing) while NFC is off. Otherwise the work is delegated to mStExtensions or
     * mStDeviceHost.
     */
    final class StExtrasService extends INfcAdapterStExtensions.Stub {
        StExtrasService() {
        }

        /**
         * Returns null while NFC is off; getHWVersion and getSWVersion below follow the same
         * check-then-delegate shape.
         */
        @Override
        public byte[] getFirmwareVersion() {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return null;
            }
            return StNfcService.this.mStExtensions.getFirmwareVersion();
        }

        @Override
        public byte[] getHWVersion() {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return null;
            }
            return StNfcService.this.mStExtensions.getHWVersion();
        }

        @Override
        public byte[] getSWVersion() {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return null;
            }
            return StNfcService.this.mStExtensions.getSWVersion();
        }

        /**
         * The permission is enforced before the state check, so an unauthorized caller gets a
         * SecurityException even while NFC is off; an authorized caller gets -1 when NFC is off.
         */
        @Override
        public int loopback() {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return -1;
            }
            return StNfcService.this.mStExtensions.loopback();
        }

        /**
         * Reads the inherited mIsHceCapable flag without checking NFC state, so it answers while
         * NFC is off.
         */
        @Override
        public boolean getHceCapability() {
            return StNfcService.this.mIsHceCapable;
        }

        @Override
        public void setRfConfiguration(int modeBitmap, byte[] bitmap) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            Log.i(StNfcService.TAG, "setRfConfiguration() -  modeBitmap" + String.valueOf(modeBitmap));
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return;
            }
            // The native write runs under the mNfcService monitor, the same lock held by
            // programHceParameters, applyWalletConfigIfNeeded and keepEseSwpActive, so it cannot
            // interleave with their controller writes.
            synchronized (StNfcService.this.mNfcService) {
                StNfcService.this.mStExtensions.setRfConfiguration(modeBitmap, bitmap);
            }
        }

        @Override
        public int getRfConfiguration(byte[] bitmap) {
            Log.i(StNfcService.TAG, "getRfConfiguration() ");
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return -1;
            }
            return StNfcService.this.mStExtensions.getRfConfiguration(bitmap);
        }

        @Override
        public void setRfBitmap(int modeBitmap) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            Log.i(StNfcService.TAG, "setRfBitmap() - modeBitmap: " + Integer.toHexString(modeBitmap));
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return;
            }
            StNfcService.this.mStExtensions.setRfBitmap(modeBitmap);
        }

        /**
         * False is returned both while NFC is off and when the bit is clear, so the value alone
         * does not show which; the status line is logged only in the second case.
         */
        @Override
        public boolean getProprietaryConfigSettings(int SubSet_id, int index, int bit) {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return false;
            }
            boolean status = StNfcService.this.mStExtensions.getProprietaryConfigSettings(SubSet_id, index, bit);
            Log.i(StNfcService.TAG, "getProprietaryConfigSettings() SubSet ID " + Integer.toHexString(SubSet_id) + "- status =  " + status);
            return status;
        }

        @Override
        public void setProprietaryConfigSettings(int SubSet_id, int index, int bit, boolean status) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return;
            }
            Log.i(StNfcService.TAG, "setProprietaryConfigSettings() - byteNb = " + index + " bitNb = " + bit + " status =  " + status);
            StNfcService.this.mStExtensions.setProprietaryConfigSettings(SubSet_id, index, bit, status);
        }

        @Override
        public int getPipesList(int host_id, byte[] pipeList) {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return -1;
            }
            Log.i(StNfcService.TAG, "getPipesList() - hostId = " + host_id);
            // The native call fills pipeList and returns how many entries it wrote. The loop logs
            // pipeList[0] to pipeList[count-1], so pipeList must hold at least count bytes; a
            // negative count skips the loop and is returned as is.
            int count = StNfcService.this.mStExtensions.getPipesList(host_id, pipeList);
            for (int i = 0; i < count; i++) {
                Log.i(StNfcService.TAG, "getPipesList() - list[" + i + "] = " + pipeList[i]);
            }
            return count;
        }

        @Override
        public void getPipeInfo(int host_id, int pipe_id, byte[] info) {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return;
            }
            Log.i(StNfcService.TAG, "getPipeInfo() - hostId =  " + host_id + "pipeId = " + pipe_id);
            StNfcService.this.mStExtensions.getPipeInfo(host_id, pipe_id, info);
            // Logs info[0] to info[3], so the caller must pass a buffer of at least four bytes.
            for (int i = 0; i < 4; i++) {
                Log.i(StNfcService.TAG, "getPipesList() - info[" + i + "] = " + info[i]);
            }
        }

        @Override
        public byte[] getATR() {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return null;
            }
            Log.i(StNfcService.TAG, "getATR()");
            return StNfcService.this.mStExtensions.getATR();
        }

        /**
         * Opens a connection to the execution environment whose id is then passed to transceiveEE
         * and disconnectEE; all three require ADMIN_PERM and return false or null while NFC is
         * off.
         */
        @Override
        public boolean connectEE(int SE_id) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return false;
            }
            Log.i(StNfcService.TAG, "connectEE() - ceeId =  " + SE_id);
            return StNfcService.this.mStExtensions.connectEE(SE_id);
        }

        @Override
        public byte[] transceiveEE(int SE_id, byte[] apduCmd) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return null;
            }
            Log.i(StNfcService.TAG, "transceiveEE() - ceeId =  " + SE_id);
            return StNfcService.this.mStExtensions.transceiveEE(SE_id, apduCmd);
        }

        @Override
        public boolean disconnectEE(int SE_id) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return false;
            }
            Log.i(StNfcService.TAG, "disconnectEE() - ceeId =  " + SE_id);
            return StNfcService.this.mStExtensions.disconnectEE(SE_id);
        }

        @Override
        public int connectGate(int host_id, int gate_id) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return -1;
            }
            Log.i(StNfcService.TAG, "connectGate() - host_id =  " + host_id + " - gate_id = " + gate_id);
            return StNfcService.this.mStExtensions.connectGate(gate_id, host_id);
        }

        @Override
        public byte[] transceive(int pipe_id, int hci_cmd, byte[] data) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return null;
            }
            Log.i(StNfcService.TAG, "transceive() - pipe_id =  " + pipe_id + " - HCI cmd = " + hci_cmd);
            return StNfcService.this.mStExtensions.transceive(pipe_id, hci_cmd, data);
        }

        @Override
        public void disconnectGate(int pipe_id) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return;
            }
            Log.i(StNfcService.TAG, "disconnectGate() - pipe_id =  " + pipe_id);
            StNfcService.this.mStExtensions.disconnectGate(pipe_id);
        }

        @Override
        public void setNciConfig(int configId, byte[] cfg) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return;
            }
            // The payload length is taken from cfg.length, so the whole array is sent;
            // getNciConfig reads a value back by the same configId.
            StNfcService.this.mStExtensions.setNciConfig(configId, cfg, cfg.length);
        }

        @Override
        public byte[] getNciConfig(int configId) {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return null;
            }
            return StNfcService.this.mStExtensions.getNciConfig(configId);
        }

        @Override
        public int getAvailableHciHostList(byte[] nfcEeList, byte[] conInfo) {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return -1;
            }
            return StNfcService.this.mStExtensions.getAvailableHciHostList(nfcEeList, conInfo);
        }

        /**
         * Same native query as getProprietaryConfigSettings, without the status logging.
         */
        @Override
        public boolean getBitPropConfig(int SubSet_id, int index, int bit) {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return false;
            }
            return StNfcService.this.mStExtensions.getProprietaryConfigSettings(SubSet_id, index, bit);
        }

        @Override
        public void setBitPropConfig(int SubSet_id, int index, int bit, boolean status) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return;
            }
            StNfcService.this.mStExtensions.setProprietaryConfigSettings(SubSet_id, index, bit, status);
        }

        @Override
        public void forceRouting(int routeId, int route) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return;
            }
            StNfcService.this.mStDeviceHost.forceRouting(routeId);
        }

        @Override
        public void stopforceRouting() {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return;
            }
            StNfcService.this.mStDeviceHost.stopforceRouting();
        }

        @Override
        public void sendPropSetConfig(int SubSet_id, int config_id, byte[] config) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return;
            }
            // Sends the whole config array; setRfConfig in the outer class pairs this native call
            // with sendPropGetConfig to verify each write.
            StNfcService.this.mStExtensions.sendPropSetConfig(SubSet_id, config_id, config, config.length);
        }

        @Override
        public byte[] sendPropGetConfig(int SubSet_id, int config_id) {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return null;
            }
            Log.d(StNfcService.TAG, "sendPropGetConfig() ");
            return StNfcService.this.mStExtensions.sendPropGetConfig(SubSet_id, config_id);
        }

        @Override
        public byte[] sendPropTestCmd(int Command_id, byte[] PropTestCmdData) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return null;
            }
            // Like sendPropSetConfig, sends the whole PropTestCmdData array, but returns the
            // native reply, or null while NFC is off.
            return StNfcService.this.mStExtensions.sendPropTestCmd(Command_id, PropTestCmdData, PropTestCmdData.length);
        }

        @Override
        public byte[] getCustomerData() {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return null;
            }
            Log.d(StNfcService.TAG, "getCustomerData() ");
            return StNfcService.this.mStExtensions.getCustomerData();
        }

        /**
         * This permission check is the gate in front of the returned wrapper, which checks nothing
         * itself. The native object is created before the wrapper so wrapper calls find
         * mStDtaExtensions set, and both are reused on later calls.
         */
        @Override
        public INfcAdapterStDtaExtensions getNfcAdapterStDtaExtensionsInterface() {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            if (StNfcService.this.mStDtaExtensions == null) {
                StNfcService.this.mStDtaExtensions = new NativeNfcStDtaExtensions(StNfcService.this.mContext);
            }
            if (StNfcService.this.mStDtaExtras == null) {
                StNfcService.this.mStDtaExtras = new StDtaExtrasService();
            }
            return StNfcService.this.mStDtaExtras;
        }

        /**
         * Returns the adapter created in the constructor; the creation branch runs only if the
         * field is null. There is no permission or NFC-state check.
         */
        @Override
        public INfcWalletAdapter getNfcWalletAdapterInterface() {
            if (StNfcService.this.mNfcWalletAdapter == null) {
                StNfcService.this.mNfcWalletAdapter = new NfcWalletAdapterService();
            }
            return StNfcService.this.mNfcWalletAdapter;
        }

        /**
         * Returns the object registered as "nfc_settings" by onNfcServiceRegister, or creates one
         * when that registration did not happen; there is no permission check here, because the
         * settings methods check individually.
         */
        @Override
        public INfcSettingsAdapter getNfcSettingsAdapterInterface() {
            if (StNfcService.this.mNfcSettingsAdapterService == null) {
                StNfcService.this.mNfcSettingsAdapterService = new NfcSettingsAdapterService();
            }
            return StNfcService.this.mNfcSettingsAdapterService;
        }

        /**
         * Writes the HCE parameters as NCI config values while A, B and F listening are muted,
         * then restores the requested mute flags, all under the mNfcService monitor. With enable
         * true it writes 1 to id 255, the routing, options and appTech bytes to ids 48, 49 and 50,
         * rats to 51, appTech2 to 88 and loaderRoute to 89. With enable false it writes 0 to 255
         * and empty values to 51, 88 and 89. rats and loaderRoute are sent with their full length,
         * so they must be non-null when enabling.
         */
        @Override
        public void programHceParameters(boolean enable, byte routing, byte options, byte appTech, byte[] rats, byte appTech2, byte[] loaderRoute) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);
            Log.i(StNfcService.TAG, "programHceParameters() - setConfig: " + enable);
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return;
            }
            // One-byte buffer reused for every single-byte value; each such write passes length 1,
            // while the empty writes in the disable branch pass length 0, so its content is
            // ignored there.
            byte[] serviceList = new byte[1];
            synchronized (StNfcService.this.mNfcService) {
                // Mutes A, B and F before any config write; the last argument false is the commit
                // flag that applyWalletConfigIfNeeded passes as commitNeeded.
                StNfcService.this.mStDeviceHost.doSetMuteTech(true, true, true, false);
                if (enable) {
                    serviceList[0] = 1;
                    StNfcService.this.mStExtensions.setNciConfig(255, serviceList, 1);
                    serviceList[0] = routing;
                    StNfcService.this.mStExtensions.setNciConfig(48, serviceList, 1);
                    serviceList[0] = options;
                    StNfcService.this.mStExtensions.setNciConfig(49, serviceList, 1);
                    serviceList[0] = appTech;
                    StNfcService.this.mStExtensions.setNciConfig(50, serviceList, 1);
                    StNfcService.this.mStExtensions.setNciConfig(51, rats, rats.length);
                    serviceList[0] = appTech2;
                    StNfcService.this.mStExtensions.setNciConfig(88, serviceList, 1);
                    StNfcService.this.mStExtensions.setNciConfig(89, loaderRoute, loaderRoute.length);
                } else {
                    serviceList[0] = 0;
                    StNfcService.this.mStExtensions.setNciConfig(255, serviceList, 1);
                    StNfcService.this.mStExtensions.setNciConfig(51, serviceList, 0);
                    StNfcService.this.mStExtensions.setNciConfig(88, serviceList, 0);
                    StNfcService.this.mStExtensions.setNciConfig(89, serviceList, 0);
                }
                // Restores the requested flags rather than unmuting, so a mute chosen through
                // setMuteTech or a listen mask survives; unlike applyWalletConfigIfNeeded, this
                // does not look at whether an eSE is connected.
                StNfcService.this.mStDeviceHost.doSetMuteTech(StNfcService.this.muteARequested, StNfcService.this.muteBRequested, StNfcService.this.muteFRequested, false);
            }
        }
    }

    /**
     * Wallet-facing binder. Its two callbacks are guarded by this adapter's own monitor, while
     * mHandle is read and changed only under the mNfcService monitor. Controller events reach it
     * through the outer class's onStLogData and onActionNtfReceived.
     */
    final class NfcWalletAdapterService extends INfcWalletAdapter.Stub {
        private INfcWalletLogCallback mLogCallback;
        private INfceeActionNtfCallback mActionNtfCallback;
        /**
         * Handle of the eSE connection opened by keepEseSwpActive; 0 means none is open, and
         * negative open results are stored as 0.
         */
        private int mHandle;

        NfcWalletAdapterService() {
        }

        /**
         * Keeps at most one eSE connection open. Enabling closes any handle already held and opens
         * a new one, returning false and leaving mHandle at 0 when the open call returns a
         * negative value; disabling closes the held handle if there is one. Example: with mHandle
         * 5, keepEseSwpActive(true) disconnects 5 and stores the new handle, while
         * keepEseSwpActive(false) with mHandle 0 does nothing and still returns true.
         */
        @Override
        public boolean keepEseSwpActive(boolean enabled) {
            Log.i(TAG, "keepEseSwpActive(" + enabled + ")");
            synchronized (StNfcService.this.mNfcService) {
                if (!StNfcService.this.isNfcEnabled()) {
                    Log.e(StNfcService.TAG, "keepEseSwpActive - NFC is not enabled");
                    return false;
                }
                if (enabled) {
                    if (this.mHandle != 0) {
                        StNfcService.this.doDisconnect(this.mHandle);
                        this.mHandle = 0;
                    }
                    this.mHandle = StNfcService.this.doOpenSecureElementConnection();
                    if (this.mHandle < 0) {
                        this.mHandle = 0;
                        return false;
                    }
                } else if (this.mHandle != 0) {
                    StNfcService.this.doDisconnect(this.mHandle);
                    this.mHandle = 0;
                }
                return true;
            }
        }

        /**
         * The flags are stored before anything else, even when the apply step then fails because
         * NFC is off, so the request is kept for the next applyWalletConfigIfNeeded; the returned
         * value is the result of applying now, with commit.
         */
        @Override
        public boolean setMuteTech(boolean A, boolean B, boolean F) {
            Log.i(TAG, "setMuteTech(" + A + ", " + B + ", " + F + ")");
            StNfcService.this.muteARequested = A;
            StNfcService.this.muteBRequested = B;
            StNfcService.this.muteFRequested = F;
            return StNfcService.this.applyWalletConfigIfNeeded(true);
        }

        @Override
        public boolean setObserverMode(boolean enabled) {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return false;
            }
            Log.i(TAG, "setObserverMode(" + enabled + ")");
            return StNfcService.this.mStDeviceHost.setObserverMode(enabled);
        }

        /**
         * Replaces any earlier callback, so only one client receives logs, and turns native
         * logging on; returns false while NFC is off without touching the callback.
         */
        @Override
        public boolean registerStLogCallback(INfcWalletLogCallback callback) {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return false;
            }
            synchronized (this) {
                this.mLogCallback = callback;
                StNfcService.this.mStDeviceHost.enableStLog(true);
            }
            return true;
        }

        /**
         * Delivers each entry in its own callback call while holding the adapter monitor, so
         * registration changes wait until delivery ends. A RemoteException on one entry is
         * swallowed and the loop goes on to the rest; with no callback registered, the data is
         * dropped.
         */
        @Override
        public void onStLogData(int option, byte[][] data) {
            Log.d(TAG, "onStLogData : Number of entries = " + data.length);
            synchronized (this) {
                if (this.mLogCallback != null) {
                    for (byte[] bArr : data) {
                        try {
                            this.mLogCallback.onFwLogReceived(option, bArr);
                        } catch (RemoteException ignored) {
                        }
                    }
                }
            }
        }

        /**
         * The callback is cleared whatever the NFC state, but native logging is switched off only
         * when NFC is on; the result is always true.
         */
        @Override
        public boolean unregisterStLogCallback() {
            synchronized (this) {
                if (StNfcService.this.isNfcEnabled()) {
                    StNfcService.this.mStDeviceHost.enableStLog(false);
                }
                this.mLogCallback = null;
            }
            return true;
        }

        @Override
        public boolean rotateRfParameters(boolean swiping) {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return false;
            }
            Log.i(TAG, "rotateRfParameters(" + swiping + ")");
            return StNfcService.this.mStDeviceHost.rotateRfParameters(swiping);
        }

        @Override
        public boolean setSEFelicaCardEnabled(boolean enabled) {
            Log.i(TAG, "setSEFelicaCardEnabled(" + enabled + ")");
            // The preference is written and committed synchronously before the NFC check, so the
            // choice is kept while NFC is off and re-applied by applyWalletConfigIfNeeded later;
            // only the immediate controller update is skipped.
            StNfcService.this.mVendorPrefsEditor = StNfcService.this.mVendorPrefs.edit();
            StNfcService.this.mVendorPrefsEditor.putBoolean(StNfcService.PREF_WALLET_SE_FELICA_CARD, enabled);
            StNfcService.this.mVendorPrefsEditor.commit();

            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return false;
            }
            return StNfcService.this.mStDeviceHost.setSEFelicaCardEnabled(enabled);
        }

        /**
         * Mirrors registerStLogCallback for NFCEE action notifications: replaces the callback and
         * enables the notifications, or returns false while NFC is off.
         */
        @Override
        public boolean registerNfceeActionNtfCallback(INfceeActionNtfCallback callback) {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return false;
            }
            synchronized (this) {
                this.mActionNtfCallback = callback;
                StNfcService.this.mStDeviceHost.enableActionNtf(true);
            }
            return true;
        }

        /**
         * Called from the outer onActionNtfReceived; forwards to the registered callback under the
         * adapter monitor, ignores RemoteException and drops the event when no callback is set.
         */
        public void onActionNtf(int option, byte[] data) {
            Log.d(TAG, "onActionNtf");
            synchronized (this) {
                if (this.mActionNtfCallback != null) {
                    try {
                        this.mActionNtfCallback.onNfceeActionNtfReceived(option, data);
                    } catch (RemoteException e) {
                        // ignore
                    }
                }
            }
        }

        /**
         * Like unregisterStLogCallback: clears the callback in any state, disables notifications
         * only when NFC is on, and returns true.
         */
        @Override
        public boolean unregisterNfceeActionNtfCallback() {
            synchronized (this) {
                if (StNfcService.this.isNfcEnabled()) {
                    StNfcService.this.mStDeviceHost.enableActionNtf(false);
                }
                this.mActionNtfCallback = null;
            }
            return true;
        }

        @Override
        public boolean setForceSAK(boolean enabled, int iSak2) {
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "NFC is not enabled, ignore");
                return false;
            }
            Log.d(TAG, "setForceSAK() - enabled: " + enabled + ", sak: " + iSak2);
            return StNfcService.this.mStDeviceHost.setForceSAK(enabled, iSak2);
        }

        /**
         * Switching true mutes A, B and F listening. Switching false first calls
         * rotateRfParameters(true), which re-checks NFC state and whose result is not used, and
         * then restores the requested mute flags. The returned value is the doSetMuteTech result.
         * This locks the adapter monitor, not mNfcService.
         */
        @Override
        public boolean seteSEInCardSwitching(boolean iSwitching) {
            boolean ret;
            if (!StNfcService.this.isNfcEnabled()) {
                Log.e(StNfcService.TAG, "seteSEInCardSwitching() - NFC is not enabled, ignore");
                return false;
            } else {
                Log.d(TAG, "seteSEInCardSwitching() - inswitching: " + iSwitching);
                synchronized (this) {
                    if (iSwitching) {
                        ret = StNfcService.this.mStDeviceHost.doSetMuteTech(true, true, true, false);
                    } else {
                        rotateRfParameters(true);
                        ret = StNfcService.this.mStDeviceHost.doSetMuteTech(
                                StNfcService.this.muteARequested, StNfcService.this.muteBRequested, StNfcService.this.muteFRequested, false);
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Settings binder. getServiceEntryList rebuilds the three component-keyed maps on every call,
     * so they describe only the most recent listing. Routing defaults go through mRouteManager,
     * and the mode, secure element and callback methods delegate to the NfcAddonWrapper singleton.
     */
    final class NfcSettingsAdapterService extends INfcSettingsAdapter.Stub {

        final HashMap<ComponentName, ServiceEntry> mServiceEntryMap = new HashMap<>();
        final HashMap<ComponentName, ApduServiceInfo> mStApduServiceInfoMap = new HashMap<>();
        final HashMap<ComponentName, Integer> mLmrtOccupiedSize = new HashMap<>();

        NfcSettingsAdapterService() {
        }

        @Override
        public int getModeFlag(int mode) {
            Log.d(TAG, "NfcSettingsAdapterService - getModeFlag() - mode: " + mode);
            return NfcAddonWrapper.getInstance().getModeFlag(mode, StNfcService.this.mNfcService);
        }

        /**
         * Requires ADMIN_PERM, checked after logging. For mode 2, which the code's comment names
         * card emulation, the previous flag is read first. After the new flag is stored, discovery
         * parameters are recomputed for the current screen state and applied only if they differ.
         * When mode 2 changes value, the card emulation manager re-evaluates routing: previous 1
         * and flag 0 triggers it, previous 1 and flag 1 does not. For other modes previousMode
         * stays 0 and is not compared.
         */
        @Override
        public void setModeFlag(int mode, int flag) {
            Log.d(TAG, "NfcSettingsAdapterService - setModeFlag() - set mode: " + mode + ", flag: " + flag);
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);

            int previousMode = 0;
            if (mode == 2) {
                // if mode is NFC_MODE_CARDEMULATION, get previous mode value to check if mode value has changed
                previousMode = NfcAddonWrapper.getInstance().getModeFlag(2, StNfcService.this.mNfcService);
            }

            // set new mode value
            NfcAddonWrapper.getInstance().setModeFlag(isNfcEnabled(), mode, flag, StNfcService.this.mNfcService);

            // computeDiscoveryParameters is invoked by name through callNfcServiceMethod with the
            // screen state read from the NfcService field, and the result is cast to
            // NfcDiscoveryParameters.
            NfcDiscoveryParameters params = (NfcDiscoveryParameters) callNfcServiceMethod("computeDiscoveryParameters",
                    OplusNfcInjector.getInstance().getNfcServiceField("mScreenState"));
            // Comparing and setting under the mNfcService monitor keeps another thread from
            // changing the current parameters between the equals check and the set.
            synchronized (mNfcService) {
                // Check if RF parameters need to change
                if (!params.equals(getCurrentDiscoveryParameters())) {
                    Log.d(TAG, "NfcSettingsAdapterService - setModeFlag() - NewParamRF");
                    setCurrentDiscoveryParameters(params);
                }
            }

            // If CE mode has changed, check if routing table is still valid
            if (mode == 2 && previousMode != flag) {
                Log.d(TAG, "NfcSettingsAdapterService - setModeFlag() - HCE mode has changed, update routing table");
                mCardEmulationManager.onUserSettingsChanged();
            }
        }

        /**
         * True when the route preferences report a nonzero AID routing table status.
         */
        @Override
        public boolean isRoutingTableOverflow() {
            boolean status = StNfcService.this.getAidRoutingTableStatus();
            if (NfcService.DBG) {
                Log.d(TAG, "NfcSettingsAdapterService - isRoutingTableOverflow() - status: " + status);
            }
            return status;
        }

        /**
         * The returned value is the overflow status from isRoutingTableOverflow. When there is no
         * overflow, the service list is still fetched for the injector's user and category
         * "other", with a dead binder logged and treated as an empty list.
         */
        @Override
        public boolean isShowOverflowMenu() {
            boolean isRtOverflow = isRoutingTableOverflow();

            if (!isRtOverflow) {
                List<ApduServiceInfo> services;
                try {
                    services = mCardEmulationManager.getNfcApduServices(
                            OplusNfcInjector.getInstance().getUserId(),
                            "other");
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote binder has already died.");
                    services = new ArrayList<>();
                }
                for (ApduServiceInfo serviceInfo : services) {
                }
            }

            if (NfcService.DBG) {
                Log.d(TAG, "NfcSettingsAdapterService - isShowOverflowMenu() - status: " + isRtOverflow);
            }

            return isRtOverflow;
        }

        /**
         * Requires ADMIN_PERM. The three maps are cleared and refilled from the card emulation
         * manager's "other" services for the user id supplied by the injector. Each entry is
         * marked wanted and enabled, with the flattened component name as label, an empty
         * description, banner 0 and occupied size 0. If a component appears twice, the maps keep
         * the last one while the returned list holds both.
         */
        @Override
        public List<ServiceEntry> getServiceEntryList(int user) {
            if (NfcService.DBG) {
                Log.d(TAG, "NfcSettingsAdapterService - getServiceEntryList()");
            }

            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);

            mServiceEntryMap.clear();
            mStApduServiceInfoMap.clear();
            mLmrtOccupiedSize.clear();
            StNfcService.this.mContext.getPackageManager();
            ArrayList<ServiceEntry> systemServiceList = new ArrayList<>();

            List<ApduServiceInfo> services;
            try {
                services = mCardEmulationManager.getNfcApduServices(
                        OplusNfcInjector.getInstance().getUserId(),
                        "other");
            } catch (RemoteException e) {
                Log.e(TAG, "Remote binder has already died.");
                services = new ArrayList<>();
            }

            for (ApduServiceInfo serviceInfo : services) {
                ComponentName component = serviceInfo.getComponent();
                Integer occupiedSize = Integer.valueOf(0);
                Boolean wantEnable = Boolean.valueOf(true);
                Boolean isServiceEnable = Boolean.valueOf(true);
                String componentName = component.flattenToString();
                String description = "";
                Integer bannerId = Integer.valueOf(0);

                ServiceEntry serviceEntry = new ServiceEntry(component, componentName, description, bannerId, wantEnable, isServiceEnable);
                mStApduServiceInfoMap.put(component, serviceInfo);
                mServiceEntryMap.put(component, serviceEntry);
                mLmrtOccupiedSize.put(component, occupiedSize);
                systemServiceList.add(serviceEntry);
            }
            return systemServiceList;
        }

        /**
         * Builds a map from flattened component name to the entry's wantEnabled value, so for
         * duplicate components the last entry wins, and passes it to the card emulation manager
         * for UserHandle.myUserId().
         */
        @Override
        public void commitServiceEntryList(List<ServiceEntry> adjustedList) {
            if (NfcService.DBG) {
                Log.d(TAG, "NfcSettingsAdapterService - commitServiceEntryList()");
            }

            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);

            Map<String, Boolean> serviceState = new HashMap<>();
            for (ServiceEntry entry : adjustedList) {
                String s = entry.getComponent().flattenToString();
                boolean state = entry.getWantEnabled().booleanValue();
                serviceState.put(s, Boolean.valueOf(state));
            }
            mCardEmulationManager.updateServiceState(UserHandle.myUserId(), serviceState);
        }

        /**
         * This and the next two connection queries call mStExtensions directly, without a
         * permission or NFC-state check.
         */
        @Override
        public boolean isUiccConnected() {
            return StNfcService.this.mStExtensions.isUiccConnected();
        }

        @Override
        public boolean iseSEConnected() {
            return StNfcService.this.mStExtensions.iseSEConnected();
        }

        @Override
        public boolean isSEConnected(int SE_id) {
            return StNfcService.this.mStExtensions.isSEConnected(SE_id);
        }

        /**
         * Requires ADMIN_PERM, checked after logging. The exact, case-sensitive id "CEE" is sent
         * to mStExtensions.EnableSE with host value 16; any other id is handed to
         * NfcAddonWrapper.EnableSecureElement as the original string.
         */
        @Override
        public boolean EnableSE(String SE_id, boolean enable) {
            Log.i(StNfcService.TAG, "EnableSE() - se_id =  " + SE_id + ", enable = " + enable);

            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);

            if (SE_id.equals("CEE")) {
                Log.i(StNfcService.TAG, "EnableSE() - CEE ");
                return StNfcService.this.mStExtensions.EnableSE(16, enable);
            } else {
                return NfcAddonWrapper.getInstance().EnableSecureElement(SE_id, enable);
            }
        }

        @Override
        public List<String> getSecureElementsStatus() {
            return NfcAddonWrapper.getInstance().getSecureElementsStatus();
        }

        /**
         * The permission is enforced first, then a null callback is ignored without error;
         * unregisterNfcSettingsCallback below behaves the same way.
         */
        @Override
        public void registerNfcSettingsCallback(INfcSettingsCallback callback) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);

            if (callback != null) {
                NfcAddonWrapper.getInstance().registerNfcSettingsCallback(callback);
            }
        }

        @Override
        public void unregisterNfcSettingsCallback(INfcSettingsCallback callback) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);

            if (callback != null) {
                NfcAddonWrapper.getInstance().unregisterNfcSettingsCallback(callback);
            }
        }

        /**
         * Returns null, not an empty list, so callers must check for null; the commit and test
         * methods below likewise do nothing, and the test returns false.
         */
        @Override
        public List<ServiceEntry> getNonAidBasedServiceEntryList(int user) {
            return null;
        }

        @Override
        public void commitNonAidBasedServiceEntryList(List<ServiceEntry> adjustedList) {
        }

        @Override
        public boolean testServiceEntryList(List<ServiceEntry> testList) {
            return false;
        }


        /**
         * Requires ADMIN_PERM. Each entry name is matched against six fixed route names, and its
         * location is turned into an IRouteManager.SE with valueOf; names outside the switch are
         * skipped. Routing is recomputed and the table rebuilt once, after all entries. Example:
         * ("default_felica_route", "eSE") stores SE.valueOf("eSE") for RouteType.TECH_F. A
         * location that is not an SE constant makes valueOf throw IllegalArgumentException,
         * leaving earlier entries stored before the final recompute and rebuild run.
         */
        @Override
        public void setDefaultUserRoutes(List<DefaultRouteEntry> newRoutes) {
            StNfcService.this.mContext.enforceCallingPermission(StNfcService.ADMIN_PERM, StNfcService.ADMIN_PERM_ERROR);

            for (DefaultRouteEntry defaultRoute : newRoutes) {
                String routeName = defaultRoute.getRouteName();
                String routeVal = defaultRoute.getRouteLoc();
                if (NfcService.DBG) {
                    Log.d(TAG,
                            "StNfcAdapterService - setDefaultUserRoutes() - " + routeName + ": " + routeVal);
                }

                IRouteManager.RouteType routeTech = null;
                switch (routeName) {
                    case "default_aid_route":
                        routeTech = IRouteManager.RouteType.AID;
                        break;
                    case "default_mifare_route":
                        routeTech = IRouteManager.RouteType.MIFARE;
                        break;
                    case "default_iso_dep_route":
                        routeTech = IRouteManager.RouteType.ISODEP;
                        break;
                    case "default_felica_route":
                        routeTech = IRouteManager.RouteType.TECH_F;
                        break;
                    case "default_ab_tech_route":
                        routeTech = IRouteManager.RouteType.TECH_AB;
                        break;
                    case "default_sc_route":
                        routeTech = IRouteManager.RouteType.SC;
                        break;
                    default:
                        break;
                }

                if (routeTech != null) {
                    IRouteManager.SE route = IRouteManager.SE.valueOf(routeVal);
                    mRouteManager.setRoute(routeTech, route);
                }
            }
            computeAndSetRoutingParameters();
            updateRoutingTable(true);
        }

        /**
         * Reports the stored preference routes, converted to names by getSeFamilly, whereas
         * getEffectiveRoutes reports what onDefaultRoutesSet last recorded; for example, a stored
         * 0x84 reads back as "eSE" and an unknown value as "Default".
         */
        @Override
        public List<DefaultRouteEntry> getDefaultUserRoutes() {
            List<DefaultRouteEntry> userRoutes = new ArrayList<>();
            if (NfcService.DBG) {
                Log.d(TAG, "StNfcAdapterService - getDefaultUserRoutes()");
            }

            userRoutes
                    .add(new DefaultRouteEntry("default_aid_route", getSeFamilly(mRouteManager.prefs().getPrefsRoute(IRouteManager.RouteType.AID))));
            userRoutes.add(new DefaultRouteEntry("default_mifare_route",
                    getSeFamilly(mRouteManager.prefs().getPrefsRoute(IRouteManager.RouteType.MIFARE))));
            userRoutes.add(new DefaultRouteEntry("default_iso_dep_route",
                    getSeFamilly(mRouteManager.prefs().getPrefsRoute(IRouteManager.RouteType.ISODEP))));
            userRoutes.add(new DefaultRouteEntry("default_felica_route",
                    getSeFamilly(mRouteManager.prefs().getPrefsRoute(IRouteManager.RouteType.TECH_F))));
            userRoutes
                    .add(new DefaultRouteEntry("default_ab_tech_route", getSeFamilly(mRouteManager.prefs().getPrefsRoute(IRouteManager.RouteType.TECH_AB))));
            userRoutes.add(new DefaultRouteEntry("default_sc_route",
                    getSeFamilly(mRouteManager.prefs().getPrefsRoute(IRouteManager.RouteType.SC))));

            return userRoutes;
        }

        /**
         * Values come from onDefaultRoutesSet and are null until it has been called.
         */
        @Override
        public List<DefaultRouteEntry> getEffectiveRoutes() {
            List<DefaultRouteEntry> effectiveRoutes = new ArrayList<DefaultRouteEntry>();
            if (NfcService.DBG) {
                Log.d(TAG, "StNfcAdapterService - getEffectiveRoutes()");
            }

            effectiveRoutes
                    .add(new DefaultRouteEntry("default_aid_route", mUsedAidRoute));
            effectiveRoutes.add(
                    new DefaultRouteEntry("default_mifare_route", mUsedMifareRoute));
            effectiveRoutes.add(
                    new DefaultRouteEntry("default_iso_dep_route", mUsedIsoDepRoute));
            effectiveRoutes.add(
                    new DefaultRouteEntry("default_felica_route", mUsedFelicaRoute));
            effectiveRoutes.add(
                    new DefaultRouteEntry("default_ab_tech_route", mUsedAbTechRoute));
            effectiveRoutes
                    .add(new DefaultRouteEntry("default_sc_route", mUsedScRoute));

            return effectiveRoutes;
        }

        /**
         * Returns 0 on overflow, otherwise the table size from the device host minus
         * getRoutingTableSizeNotFull. Because that method returns 0, a table of size 200 reports
         * 200.
         */
        @Override
        public int getAvailableSpaceForAid() {
            if (NfcService.DBG) {
                Log.d(TAG, "StNfcAdapterService - getAvailableSpaceForAid()");
            }

            if (isRoutingTableOverflow()) {
                Log.d(TAG, "StNfcAdapterService - getAvailableSpaceForAid(): overflow");
                return 0;
            } else {
                int maxSpace = StNfcService.this.getAidRoutingTableSize();
                int currentSpace = StNfcService.this.getRoutingTableSizeNotFull();

                Log.d(TAG, "StNfcAdapterService - getAvailableSpaceForAid(): max:" + maxSpace + ", cur:" + currentSpace);
                return maxSpace - currentSpace;
            }
        }
    }

    public static StNfcService getInstance() {
        return sService;
    }

    /**
     * Order matters: sService is published first, mStExtensions must exist before the manager that
     * receives it, and the manager gets this object as both StDeviceHostListener and
     * DeviceHostListener. The mRouteManager field initializer has already run, after the super
     * constructor and before this body.
     */
    public StNfcService(Context ctx, NfcService nfcService) {
        super(ctx, nfcService);
        sService = this;
        mStExtensions = new NativeNfcStExtensions(mContext);
        mStDeviceHost = new StNativeNfcManager(mContext, this, this, mStExtensions);
        mDeviceHost = StNativeNfcManager.getInstance();
        mSecureElement = new StNativeNfcSecureElement(mContext);

        mNfcWalletAdapter = new NfcWalletAdapterService();
        mStDeviceHostListener = nfcService;
    }

    /**
     * Registers the settings binder as "nfc_settings" and the extension binder as "nfc.st_ext",
     * each depending on its property; when HAS_ST_EXTENSIONS is false, mStExtras stays null and
     * getNfcAdapterVendorInterface returns null.
     */
    @Override
    public void onNfcServiceRegister() {
        super.onNfcServiceRegister();
        if (HAS_ST_SETTINGS_SRV) {
            mNfcSettingsAdapterService = new NfcSettingsAdapterService();
            ServiceManager.addService("nfc_settings", mNfcSettingsAdapterService);
        }

        if (HAS_ST_EXTENSIONS) {
            mStExtras = new StExtrasService();
            ServiceManager.addService("nfc.st_ext", mStExtras);
        }
    }

    /**
     * Messages the superclass handles stop here. Code 62 clears the AID table on the device host
     * and code 104 rebuilds the routing table; any other code is logged and reported as unhandled
     * with false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }

        switch (msg.what) {
            case 62: {
                // clear the AID routing table
                if (NfcService.DBG) {
                    Log.d(TAG, "NfcServiceHandler - handleMessage(MSG_CLEAR_ROUTING)");
                }
                mStDeviceHost.clearAidTable();
                break;
            }
            case 104: {
                // EE list changed, rebuild the routing table
                updateRoutingTable(true);
                break;
            }
            default: {
                Log.e(TAG, "Unknown message received -- " + TAG);
                return false;
            }
        }
        return true;
    }

    /**
     * Under the mNfcService monitor, stops presence checking on every tag endpoint in mObjectMap,
     * iterating a copy taken with toArray. It then returns unless the user's app check passes and
     * the global "cardType" setting is exactly "cupcard"; a missing setting reads as null and
     * fails the equals. When both hold, it writes 1 to the global "listenMask" setting and
     * deinitializes the device host.
     */
    @Override
    public void onShutDownReceive() {
        super.onShutDownReceive();
        synchronized (mNfcService) {
            for (Object obj : mObjectMap.values().toArray()) {
                if (obj instanceof StDeviceHost.StTagEndpoint) {
                    ((StDeviceHost.StTagEndpoint)obj).stopPresenceChecking(true);
                }
            }

            String cardType = Settings.Global.getString(mContext.getContentResolver(), "cardType");
            if (!NfcUtils.isNfcEseApp(OplusNfcInjector.getInstance().getUserId())
                || (!"cupcard".equals(cardType))) {
                Log.i(TAG, "not wallet or cardType is not cupcard | eidcard, do nothing.");
                return;
            }
            Log.i(TAG, "is wallet and cardType is cupcard, set abf prefs to 1, and disable card emulation.");
            Settings.Global.putInt(mContext.getContentResolver(), "listenMask", 1);
            mDeviceHost.deinitialize();
        }
    }

    /**
     * Clears out all entries in the dynamic routing table
     */
    @Override
    public void clearRouting() {
        super.clearRouting();
        // Drops pending messages with codes 7, 5, 62 and 6, code 7 being the one
        // updateRoutingTable posts, and then queues a single 62. Repeated calls therefore collapse
        // into one clear, and no routing update queued before the clear runs after it.
        mHandler.removeMessages(7);
        mHandler.removeMessages(5);
        mHandler.removeMessages(62);
        mHandler.removeMessages(6);
        mHandler.sendEmptyMessage(62);
    }

    /**
     * Returns the singleton fetched from StNativeNfcManager, while getChipDeviceHost returns the
     * manager built in the constructor.
     */
    @Override
    public DeviceHost getDeviceHost() {
        return mDeviceHost;
    }

    @Override
    public StDeviceHost getChipDeviceHost() {
        return mStDeviceHost;
    }

    @Override
    public INativeNfcSecureElement getNativeNfcSecureElement() {
        return this.mSecureElement;
    }

    /**
     * Returns null when HAS_ST_EXTENSIONS is false or before onNfcServiceRegister has run.
     */
    @Override
    public IBinder getNfcAdapterVendorInterface() {
        return mStExtras;
    }

    public String getVendorName() {
        return VENDOR_NAME;
    }

    /**
     * Bits of the mask enable listening: 4 for A, 2 for B and 1 for F, and a clear bit means mute.
     * Example: mask 5 leaves A and F listening and mutes B. NFC must be on; otherwise the method
     * returns false without changing the flags, unlike setMuteTech, which stores them first.
     */
    public boolean doSetListenTechMask(int listenTechMask, int reason) {
        if (!isNfcEnabled()) {
            Log.e(TAG, "NFC is not enabled, ignore");
            return false;
        }
        muteARequested = ((listenTechMask & 4) != 4);
        muteBRequested = ((listenTechMask & 2) != 2);
        muteFRequested = ((listenTechMask & 1) != 1);
        return applyWalletConfigIfNeeded(true);
    }

    /**
     * Reads the six preference routes in one order but passes them to setUserDefaultRoutesPref as
     * mifare, isoDep, felica, abTech, sc, aid, so that argument order must be kept when editing;
     * dump() logs the preferences before the push.
     */
    public void computeAndSetRoutingParameters() {
        Log.d(TAG, "computeAndSetRoutingParameters() called");
        int aidRoute = mRouteManager.prefs().getPrefsRoute(IRouteManager.RouteType.AID);
        int mifareRoute = mRouteManager.prefs().getPrefsRoute(IRouteManager.RouteType.MIFARE);
        int isoDepRoute = mRouteManager.prefs().getPrefsRoute(IRouteManager.RouteType.ISODEP);
        int abTechRoute = mRouteManager.prefs().getPrefsRoute(IRouteManager.RouteType.TECH_AB);
        int felicaTechRoute = mRouteManager.prefs().getPrefsRoute(IRouteManager.RouteType.TECH_F);
        int scRoute = mRouteManager.prefs().getPrefsRoute(IRouteManager.RouteType.SC);
        mRouteManager.prefs().dump();
        mStDeviceHost.setUserDefaultRoutesPref(mifareRoute, isoDepRoute, felicaTechRoute, abTechRoute, scRoute, aidRoute);
    }

    public IRouteManager getRouteManager() {
        return mRouteManager;
    }

    /**
     * Field initializer that runs right after the super constructor, so mVendorPrefs must already
     * be set by then. applyRoute recomputes and pushes all six routes whichever type changed, and
     * clearRoute does nothing.
     */
    private IRouteManager mRouteManager = new IRouteManager.Default(this.mVendorPrefs, new IRouteManager.IRouteToPrefsConvert.Default()) {
        @Override
        public void applyRoute(IRouteManager.RouteType route) {
            computeAndSetRoutingParameters();
        }

        @Override
        public void clearRoute(IRouteManager.RouteType route) {
            //In this variant will do nothing
        }
    };

    /**
     * Applies configuration text line by line. Lines are split on LF or CRLF, and lines starting
     * with "REM" or rejected by the parser are skipped. For each parsed line, the values left in
     * the NfcUpdateConfigUtil singleton are written with sendPropSetConfig, read back with
     * sendPropGetConfig and compared with Arrays.equals. The first mismatch returns false and
     * leaves earlier lines applied. A null string returns false, and text with nothing to apply
     * returns true.
     */
    public boolean setRfConfig(String configStr) {
        if (null == configStr) {
            Log.w(StNfcService.TAG, "setRfConfig configStr = null");
            return false;
        }
        String[] strs = configStr.split("\\r?\\n");
        int len = strs.length;
        String lineStr = null;
        int i = 0;
        while (i < len) {
            lineStr = strs[i];
            if (lineStr.startsWith("REM")) {
                // skip comment lines
                i++;
            } else {
                // The parse result is held in mSubSetId, mConfigId and mConfParam of the shared
                // singleton, so they are read right after parsing and before the next line is
                // parsed.
                if (NfcUpdateConfigUtil.getInstance().parseSetConfigCmd(lineStr)) {
                    mStExtensions.sendPropSetConfig(NfcUpdateConfigUtil.getInstance().mSubSetId,
                            NfcUpdateConfigUtil.getInstance().mConfigId, NfcUpdateConfigUtil.getInstance().mConfParam,
                            NfcUpdateConfigUtil.getInstance().mConfParam.length);
                    byte[] result = mStExtensions.sendPropGetConfig(NfcUpdateConfigUtil.getInstance().mSubSetId,
                            NfcUpdateConfigUtil.getInstance().mConfigId);
                    if (Arrays.equals(NfcUpdateConfigUtil.getInstance().mConfParam, result)) {
                        i++;
                    } else {
                        Log.d(StNfcService.TAG, "set Rfconfig failed");
                        return false;
                    }
                } else {
                    i++;
                }
            }
        }
        Log.d(StNfcService.TAG, "set Rfconfig success");
        return true;
    }


    /**
     * Only the protocol is kept; evtSrc is ignored.
     */
    @Override
    public void onNotifyHciEvent(int evtSrc, int protocol) {
        mTagProtocol = protocol;
    }

    public int getTagProtocol() {
        return mTagProtocol;
    }

    public String getUnionPayChipInfo() {
        return "03";
    }

    /**
     * Rediscovers the NFCEEs, queries the host list, and enables every nonzero host, except that
     * 0x81 is disabled when from is 2 and carringSub is 0. It then queries again and builds names
     * from hosts whose connection info is 0: 0x81 gives "SIM1" when isPayment is true or when from
     * is 2 with carringSub 1, 0x82 and 0x86 give "Embedded SE", and other ids give nothing. "HCE"
     * is appended last. Example: ids 0x81 and 0x82, both with connection info 0 and isPayment
     * true, give [SIM1, Embedded SE, HCE].
     */
    public ArrayList<String> getAvailableSeList(boolean isPayment, int from, int carringSub) {
        Log.d(TAG, "getAvailableSeList() called with: routeId = [" + from + "], event = [" + carringSub + "]");
        // Three-byte buffers, so the native host list must report at most three entries; the log
        // lines below read indexes 0 and 1 whatever the returned length.
        byte[] nfceeidList = new byte[3];
        byte[] nfcConvalist = new byte[3];
        mStDeviceHost.NfceeDiscover();
        int length = mStExtensions.getAvailableHciHostList(nfceeidList, nfcConvalist);
        Log.d(TAG, "RefreshSeStatus(start, 1) - nfceeid[0]: " + String.format("0x%02X", nfceeidList[0]) + " conInfo[0]: " + String.format("0x%02X", nfcConvalist[0]) + ", nfceeid[1]: " + String.format("0x%02X", nfceeidList[1]) + " conInfo[1]: " + String.format("0x%02X", nfcConvalist[1]));

        // The & 0xFF turns the signed byte into its unsigned value: 0x81 is stored as -127 and
        // masked back to 129, which the comparison with 0x81 needs.
        for (int indx = 0; indx < length; indx++) {
            // SIM1 is disabled for this event, every other present host is enabled
            if ((nfceeidList[indx] & 0xFF) == 0x81 && (from == 2) && (carringSub == 0x00)) {
                mStExtensions.EnableSE(nfceeidList[indx] & 0xFF, false);
            } else if (nfceeidList[indx] != 0) {
                mStExtensions.EnableSE(nfceeidList[indx] & 0xFF, true);
            }
        }
        int length1 = mStExtensions.getAvailableHciHostList(nfceeidList, nfcConvalist);
        Log.d(TAG, "RefreshSeStatus(start, 2) - nfceeid[0]: " + String.format("0x%02X", nfceeidList[0]) + " conInfo[0]: " + String.format("0x%02X", nfcConvalist[0]) + ", nfceeid[1]: " + String.format("0x%02X", nfceeidList[1]) + " conInfo[1]: " + String.format("0x%02X", nfcConvalist[1]));

        ArrayList<String> list = new ArrayList<String>();

        for (int indx = 0; indx < length1; indx++) {
            int nfceeid = (int) (nfceeidList[indx]) & 0xFF;
            // Only hosts whose connection info byte is 0 are listed, using the values from the
            // second query, taken after the enable and disable calls.
            if (nfcConvalist[indx] == 0x00) {
                switch (nfceeid) {
                    case 0x81:
                        if (isPayment || ((from == 2) && (carringSub == 0x01))) {
                            list.add("SIM1");
                        }
                        break;
                    case 0x83:
                        break;
                    case 0x85:
                        break;
                    case 0x82:
                    case 0x86:
                        list.add("Embedded SE");
                        break;
                    default:
                        break;
                }
            }
        }

        // CE is supported Let's add it
        list.add("HCE");
        Log.d(TAG, list.toString());

        return list;
    }

    /**
     * With force true nothing changes; otherwise every route preference is set to se, pushed to
     * the device host, and the routing table is rebuilt.
     */
    public void applySelectSecurityElement(IRouteManager.SE se, boolean force) {
        Log.i(TAG, "applySelectSecurityElement() called with: se = [" + se + "], init = [" + force + "]");
        if (force) {
            Log.i(TAG, "applySelectSecurityElement: init, do noting");
        } else {
            mRouteManager.setAllRouteToPrefs(se);
            computeAndSetRoutingParameters();
            updateRoutingTable(true);
        }
    }

    /**
     * Only carringSub 2 goes on, and the selector is then asked to update with (2, 1); other ids
     * are logged and ignored.
     */
    public void onSimActive(int carringSub) {
        Log.d(TAG, "onSimActive() called with: simId = [" + carringSub + "]");
        if (carringSub != 2) {
            Log.d(TAG, "onSimActive: simId is not SIM1, do noting");
            return;
        }
        mSecureElementSelector.updateSecurityElementContent(carringSub, 1);
    }

    /**
     * Delegates to the wallet adapter's keepEseSwpActive, with its locking and single-handle rule.
     */
    public boolean keepEseSwpActive(boolean swpActive) {
        return mNfcWalletAdapter.keepEseSwpActive(swpActive);
    }

    /**
     * Converts each raw route id with getSeFamilly into the mUsed*Route fields read by
     * getEffectiveRoutes, and logs each id in hex with its name, for example 0x81/UICC.
     */
    @Override
    public void onDefaultRoutesSet(int aidRoute, int mifareRoute, int isoDepRoute, int felicaRoute, int abTechRoute, int scRoute) {
        mUsedAidRoute = getSeFamilly(aidRoute);
        mUsedMifareRoute = getSeFamilly(mifareRoute);
        mUsedIsoDepRoute = getSeFamilly(isoDepRoute);
        mUsedFelicaRoute = getSeFamilly(felicaRoute);
        mUsedAbTechRoute = getSeFamilly(abTechRoute);
        mUsedScRoute = getSeFamilly(scRoute);

        if (NfcService.DBG) {
            Log.d(TAG, "onDefaultRoutesSet() - aidRoute: " + String.format("0x%02X", aidRoute) + "/" + mUsedAidRoute
                    + ", mifareRoute: " + String.format("0x%02X", mifareRoute) + "/" + mUsedMifareRoute
                    + ", isoDepRoute: " + String.format("0x%02X", isoDepRoute) + "/" + mUsedIsoDepRoute
                    + ", felicaRoute: " + String.format("0x%02X", felicaRoute) + "/" + mUsedFelicaRoute
                    + ", abTechRoute" + String.format("0x%02X", abTechRoute) + "/" + mUsedAbTechRoute
                    + ", scRoute" + String.format("0x%02X", scRoute) + "/" + mUsedScRoute);
        }
    }

    /**
     * Posts message 22 with no object to the vendor handler; nothing else is done here.
     */
    @Override
    public void onESEUnrecoverableError() {
        if (NfcService.DBG) {
            Log.d(TAG, "onESEUnrecoverableError()");
        }
        mVendorNfcserviceHandler.sendMessage(mVendorNfcserviceHandler.obtainMessage(22, null));
    }

    /**
     * Hands firmware log data to the wallet adapter, which passes each entry to its registered
     * callback.
     */
    @Override
    public void onStLogData(int option, byte[][] data) {
        if (mNfcWalletAdapter != null) {
            mNfcWalletAdapter.onStLogData(option, data);
        }
    }

    @Override
    public void onActionNtfReceived(int handle, byte[] infoByte) {
        if (mNfcWalletAdapter != null) {
            mNfcWalletAdapter.onActionNtf(handle, infoByte);
        }
    }

    /**
     * While the adapter state is STATE_TURNING_ON the update is skipped; otherwise code 104 is
     * posted, the same code handleMessage answers with updateRoutingTable(true).
     */
    @Override
    public void onEeUpdated() {
        if (OplusNfcInjector.getInstance().getState() != NfcAdapter.STATE_TURNING_ON) {
            if (NfcService.DBG) {
                Log.d(TAG, "onEeUpdated()");
            }
            mVendorNfcserviceHandler.sendMessage(mVendorNfcserviceHandler.obtainMessage(104, null));
        } else if (NfcService.DBG) {
            Log.d(TAG, "onEeUpdated() - mState is STATE_TURNING_ON, skipping");
        }
    }

    /**
     * After the superclass step, and only when NfcChipManager reports eSE support, the
     * configuration for the current card and keypara is built and applied with setRfConfig;
     * success is logged, and failure passes silently.
     */
    @Override
    public void applyPreRfConfig() {
        super.applyPreRfConfig();
        String currentcard;
        String keypara;
        if (NfcChipManager.isStChipSupportEse()) {
            currentcard = NfcUtils.getCurrentCard();
            keypara = NfcUtils.getCurrentKeypara();

            if (setRfConfig(NfcUpdateConfigUtil.getInstance().updateConfig(currentcard, keypara))) {
                Log.d(StNfcService.TAG, "reapply [" + currentcard + "] RF config success!");
            }
        }
    }

    /**
     * Like applySelectSecurityElement without the routing table rebuild: all route preferences are
     * set to the SE named defaultDest and pushed. A name that is not an SE constant makes valueOf
     * throw IllegalArgumentException.
     */
    public void updateDefaultRoutesTo(String defaultDest) {
        Log.d(TAG, "updateDefaultRoutesTo() - " + defaultDest);

        IRouteManager.SE route = IRouteManager.SE.valueOf(defaultDest);
        mRouteManager.setAllRouteToPrefs(route);
        computeAndSetRoutingParameters();
    }

    public int getAidRoutingTableSize() {
        int aidTableSize = mDeviceHost.getAidTableSize();
        if (NfcService.DBG) {
            Log.d(TAG, "getAidRoutingTableSize() - aidTableSize: " + aidTableSize);
        }
        return aidTableSize;
    }

    /**
     * Returns 0, so getAvailableSpaceForAid reports the full table size whenever there is no
     * overflow.
     */
    public int getRoutingTableSizeNotFull() {
        return 0;
    }

    public boolean getAidRoutingTableStatus() {
        return mRouteManager.prefs().getAidRoutingTableStatus() != 0;
    }

    /**
     * Tells the AID routing manager that the controller table was cleared and the card emulation
     * manager that routing changed. With nfcisOn true, it also posts code 7 unless one is already
     * queued, so repeated calls queue at most one update; with false, only the notifications
     * happen.
     */
    public void updateRoutingTable(boolean nfcisOn) {

        Log.i(TAG, "updateRoutingTable() ");
        mAidRoutingManager.onNfccRoutingTableCleared();
        mCardEmulationManager.onRoutingTableChanged();

        if (nfcisOn) {
            // force a routing table update unless one is already pending
            if (!mHandler.hasMessages(7)) {
                Log.i(TAG, "updateRoutingTable() - No AID to route, force RT update");
                mHandler.sendEmptyMessage(7);
            }
        }
    }

    // Method used to translate route value to a human readable string
    private String getSeFamilly(int route) {
        // Maps controller route ids to family names: 0x00 is "HCE"; 0x82, 0x84 and 0x86 are "eSE";
        // 0x81, 0x83 and 0x85 are "UICC"; and any other value, 0xFF for example, is "Default".
        String seFamilly = null;
        switch (route) {
            case 0x00:
                seFamilly = "HCE";
                break;
            case 0x82:
            case 0x84:
            case 0x86:
                seFamilly = "eSE";
                break;
            case 0x81:
            case 0x83:
            case 0x85:
                seFamilly = "UICC";
                break;
            default:
                seFamilly = "Default";
        }

        return seFamilly;
    }

    /**
     * Looks up the packages of the binder caller's uid. On the first package containing an entry
     * of mSpecialReaderList, it sets the device host's skip-MIFARE mode to isEnable and returns;
     * callers with no match change nothing.
     */
    private void specialAppSkipMifare(boolean isEnable) {
        PackageManager pm = mContext.getPackageManager();
        String[] packages = pm.getPackagesForUid(Binder.getCallingUid());
        if (NfcService.DBG) {
            Log.d(TAG, "specialAppSkipMifare() called, isEnable = " + isEnable + ", appName = " + Arrays.toString(packages));
        }
        for (String packageName : packages) {
            for (String appName : mSpecialReaderList) {
                if (packageName.contains(appName)) {
                    if (NfcService.DBG) {
                        Log.d(TAG, String.format("specialAppSkipMifare() - %s special MIFARE SAK handling mode ", (isEnable ? "enable" : "disable")));
                    }
                    mStDeviceHost.enableSkipMifareInterface(isEnable);
                    return;
                }
            }
        }
    }

    /**
     * Decodes the stored listen tech mask with the same bit rule as doSetListenTechMask, then
     * applies it without commit and ignores the result.
     */
    public void loadWalletConfigFromPref() {
        int listenTechMask = loadListenTechMask();
        muteARequested = ((listenTechMask & 4) != 4);
        muteBRequested = ((listenTechMask & 2) != 2);
        muteFRequested = ((listenTechMask & 1) != 1);
        applyWalletConfigIfNeeded(false);
    }

    /**
     * Reads eSE status before taking the mNfcService monitor. Returns false only in STATE_OFF. In
     * other states, turning on included, it applies the requested mutes when an eSE is connected
     * and unmutes all three otherwise. The Felica preference, default true, is re-sent each time,
     * and the returned result is that of the mute call alone.
     */
    public boolean applyWalletConfigIfNeeded(boolean commitNeeded) {
        Log.i(TAG, "applyWalletConfigIfNeeded() - isCommitNeeded: " + commitNeeded);

        boolean muteStatus = true;
        boolean seStatus = mStExtensions.iseSEConnected();

        synchronized (mNfcService) {
            if (OplusNfcInjector.getInstance().getState() == NfcAdapter.STATE_OFF) {
                Log.e(TAG, "NFC is not enabled, ignore");
                return false;
            } else {
                if (seStatus) {
                    // SE active, we apply muteTech setting
                    muteStatus = mStDeviceHost.doSetMuteTech(muteARequested, muteBRequested, muteFRequested, commitNeeded);
                } else {
                    // No SE active, we unmute tech
                    muteStatus = mStDeviceHost.doSetMuteTech(false, false, false, commitNeeded);
                }

                // Re-apply FelicaAvailability, just in case
                boolean felicaStatus = mVendorPrefs.getBoolean(PREF_WALLET_SE_FELICA_CARD, true);
                mStDeviceHost.setSEFelicaCardEnabled(felicaStatus);

                return muteStatus;
            }
        }
    }

    /**
     * Maps the stored route name to a controller id: "UICC" to 0x81, "eSE" to 0x82, "HCE" to 0x00,
     * and anything else, the "Default" fallback included, to 0xFF; the final & 0xFF leaves these
     * values unchanged.
     */
    private int convertPrefRouteToNfceeIdType(String prefRouteId) {
        String prefRoute = mVendorPrefs.getString(prefRouteId, "Default");
        int route = 0xFF;

        if (prefRoute.equals("UICC")) {
            route = 0x81;
        } else if (prefRoute.equals("eSE")) {
            route = 0x82;
        } else if (prefRoute.equals("HCE")) {
            route = 0x00;
        }

        if (NfcService.DBG) {
            Log.d(TAG, "convertPrefRouteToNfceeIdType() - route Id: " + prefRouteId + ", prefRoute: " + prefRoute + ", route: " + String.format("0x%02X", route));
        }

        return (route & 0xFF);
    }

    /**
     * Only logs the deactivation reason.
     */
    @Override
    public void onEndpointRemoved(int reason) {
        Log.d(TAG, "onEndpointRemoved() - Deactivation reason is " + reason);
    }

    /**
     * This callback and the ones below, through onNfcTransactionEvent, forward their arguments
     * unchanged to the NfcService listener.
     */
    @Override
    public void onRemoteEndpointDiscovered(DeviceHost.TagEndpoint tag) {
        this.mStDeviceHostListener.onRemoteEndpointDiscovered(tag);
    }

    @Override
    public void onHostCardEmulationActivated(int technology) {
        this.mStDeviceHostListener.onHostCardEmulationActivated(technology);
    }

    @Override
    public void onHostCardEmulationData(int technology, byte[] data) {
        this.mStDeviceHostListener.onHostCardEmulationData(technology, data);
    }

    @Override
    public void onHostCardEmulationDeactivated(int technology) {
        this.mStDeviceHostListener.onHostCardEmulationDeactivated(technology);
    }

    @Override
    public void onRemoteFieldActivated() {
        this.mStDeviceHostListener.onRemoteFieldActivated();
    }

    @Override
    public void onRemoteFieldDeactivated() {
        this.mStDeviceHostListener.onRemoteFieldDeactivated();
    }

    @Override
    public void onNfcTransactionEvent(byte[] aid, byte[] aidData, String seName) {
        this.mStDeviceHostListener.onNfcTransactionEvent(aid, aidData, seName);
        // After forwarding, the AID and its data are also parsed by the NciParser singleton.
        NciParser.getInstance().parseHciData(aid, aidData);
    }

    /**
     * The callbacks from here on are empty unless they say otherwise; doNormalPollingMode returns
     * 0, and setFirmwareExitFrameTable returns false without touching the controller.
     */
    @Override
    public void onTagRfDiscovered(boolean discovered) {

    }

    @Override
    public void onRestartRfDiscovery() {

    }

    @Override
    public void onRfDiscoveryEvent(boolean discoveryEnabled) {

    }

    @Override
    public void onEeListenActivated(boolean isActivated) {

    }

    @Override
    public void onSeSelected(int event) {

    }

    @Override
    public void onWlcStopped(int reason) {

    }

    @Override
    public void onCommandTimeout() {

    }

    @Override
    public void onPollingLoopDetected(List<PollingFrame> frames) {

    }

    @Override
    public int doNormalPollingMode(boolean start) {
        return 0;
    }

    @Override
    public void onObserveModeStateChanged(boolean isEnabled) {

    }

    @Override
    public void onHwErrorReported() {

    }

    /**
     * Passes the frame to the card emulation manager and then calls
     * onObserveModeStateChanged(false), which is empty in this class.
     */
    @Override
    public void onObserveModeDisabledInFirmware(PollingFrame frame) {
        mCardEmulationManager.onObserveModeDisabledInFirmware(frame);
        onObserveModeStateChanged(false);
    }

    @Override
    public void onVendorSpecificEvent(int gid, int oid, byte[] payload) {

    }

    @Override
    public void onObserveModeEnabledInFirmware() {
        onObserveModeStateChanged(true);
    }

    public boolean setFirmwareExitFrameTable(List<ExitFrame> newExitFrameTable, int maxTableLength) {
        return false;
    }
}
