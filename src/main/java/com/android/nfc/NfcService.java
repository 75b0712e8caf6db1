/*
 * Runs NFC's lifecycle and event handling around one DeviceHost, which it takes from the vendor
 * service. Enable, disable, boot and restart requests run one after another on a dedicated task
 * thread, each wrapped in OEM extension start and finish notifications, and updateState reports
 * every state change to the OEM extension, to the card-emulation callbacks and as a broadcast.
 * Chip events arrive through the DeviceHostListener methods; tag discovery, AID routing and
 * transaction events are posted to a main-looper handler that runs them in order and passes
 * unknown message codes to the vendor service. The state, the tag endpoint map and the per-user
 * package cache are guarded by the service's own monitor. A binder published under the "nfc" name
 * handles the vendor-interface lookup itself and leaves every other transaction code to the
 * default Binder handling.
 */
package com.android.nfc;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.net.Uri;
import android.nfc.cardemulation.PollingFrame;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.se.omapi.ISecureElementService;
import android.util.Log;

import com.android.nfc.cardemulation.CardEmulationManager;
import com.android.nfc.cardemulation.TableFullDialogActivity;
import com.android.nfc.x.android.nfc.NfcOemExtension;
import com.android.nfc.x.android.nfc.cardemulation.CardEmulation;
import com.oplus.nfc.NfcFrequencyRecorder;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.cardetectce.CarDetectManager;
import com.oplus.nfc.cardetectce.CccManager;
import com.oplus.nfc.operator.OperatorCustomize;
import com.oplus.nfc.operator.OplusNfcDefaultStatusCtrlCarrier;
import com.oplus.nfc.usermanagercache.OplusUserManagerCache;
import com.oplus.nfc.util.NfcUtils;
import com.oplus.nfc.dispatch.NfcDispatchManager;
import com.oplus.nfc.records.rw.NfcRwRecorder;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.log.NfcLogCollection;
import com.oplus.nfc.log.NfcRfLogController;
import com.oplus.nfc.log.ScriptManager;
import com.quanenix.nfc.IVendorNfcAdapter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The NFC service: owns the device host of the chip the vendor service drives, turns NFC on and off,
 * keeps the discovery and routing state, and hands the chip's events to the card-emulation manager
 * and, through the OEM extension callbacks, to the vendor layer.
 */
public class NfcService implements DeviceHost.DeviceHostListener {
    static final String TAG = "NfcService";
    /**
     * Read once when the class loads, so changing the property later has no effect until the
     * process restarts; it is on when the property is unset.
     */
    public static boolean DBG = SystemProperties.getBoolean("persist.nfc.debug_enabled", true);
    static boolean mFirstUserTurnOn;

    static final String PREF = "NfcServicePrefs";
    /**
     * The saved on or off choice; TASK_BOOT restores it, enable() writes true, and disable(true)
     * writes false.
     */
    static final String PREF_NFC_ON = "nfc_on";
    static final boolean NFC_ON_DEFAULT = true;

    /**
     * Task codes for executeTask; any other value only logs an error on the task thread.
     */
    public static final int TASK_ENABLE = 1;
    public static final int TASK_DISABLE = 2;
    public static final int TASK_BOOT = 3;
    public static final int TASK_RESTART = 31;

    static final String SERVICE_NAME = "nfc";
    static final String NFC_ADAPTER_DESCRIPTOR = "android.nfc.INfcAdapter";
    /**
     * The only binder transaction code mNfcAdapter handles itself; VENDOR_INTERFACE_NAME is the
     * name that returns this service's own vendor stub.
     */
    static final int TRANSACTION_GET_VENDOR_INTERFACE = 6;
    static final String VENDOR_INTERFACE_NAME = "vendor";

    /**
     * Message codes for NfcServiceHandler; codes not listed in its switch go to the vendor
     * service's handleMessage, so a new code must not collide with the vendor service's codes.
     */
    static final int MSG_NDEF_TAG = 0;
    static final int MSG_ROUTE_AID = 5;
    static final int MSG_UNROUTE_AID = 6;
    static final int MSG_COMMIT_ROUTING = 7;
    static final int MSG_RF_FIELD_ACTIVATED = 9;
    static final int MSG_RF_FIELD_DEACTIVATED = 10;
    static final int MSG_TRANSACTION_EVENT = 17;

    static final String PREF_NDEF_DETECTION = "ndef_detection";
    static final String PREF_FELICA_ACCESS_MODE = "felica_access_mode";
    static final String PREF_FELICA_SYSTEM_CODE = "felica_system_code";
    /**
     * Return codes for the FeliCa and NDEF detection setters, which fail only when NFC is not on.
     */
    static final int RESULT_SUCCESS = 0;
    static final int RESULT_FAIL = -1;
    /**
     * The only popup answer that turns NFC on; every other value is logged and ignored.
     */
    static final int GSMA_POPUP_ALLOW = 1;
    /** Status, device code (16), version (10), serial (12), firmware id (8), firmware version (8). */
    static final int DEVICE_INFO_LENGTH = 55;
    /**
     * The offsets follow from the layout above: status 1 + device code 16 + version 10 + serial 12
     * = 39, firmware id 8 more gives 47, and firmware version 8 more gives the total of 55.
     */
    static final int DEVICE_INFO_FIRM_ID = 39;
    static final int DEVICE_INFO_FIRM_VERSION = 47;
    // Sent, NFC permission required, when a reader's field starts and ends a transaction
    // (NfcRfEventStateMachine's on and off reports).
    static final String ACTION_RF_FIELD_ON_DETECTED = "com.android.nfc_extras.action.RF_FIELD_ON_DETECTED";
    static final String ACTION_RF_FIELD_OFF_DETECTED = "com.android.nfc_extras.action.RF_FIELD_OFF_DETECTED";

    /**
     * One bit per state; computeDiscoveryParameters compares with >= SCREEN_STATE_ON_UNLOCKED, so
     * of these four values only 8 (on and unlocked) enables polling.
     */
    static final int SCREEN_STATE_OFF_UNLOCKED = 1;
    static final int SCREEN_STATE_OFF_LOCKED = 2;
    static final int SCREEN_STATE_ON_LOCKED = 4;
    static final int SCREEN_STATE_ON_UNLOCKED = 8;
    /** NFC-A, B, F, V and Kovio. */
    static final int DEFAULT_POLL_TECH_MASK = 0x2F;
    /**
     * Passed to startPresenceChecking for each tag handleNdefTag receives.
     */
    static final int DEFAULT_PRESENCE_CHECK_DELAY = 125;
    /** How long a tag waits for the vendor layer's answer to an OEM extension query. */
    static final int OEM_CALLBACK_TIMEOUT_MS = 300;

    /**
     * Set by the constructor; getInstance returns null until the constructor has begun.
     */
    private static NfcService sService;
    private static VendorNfcService sVendorNfcService;

    final Context mContext;
    /**
     * Main-looper handler: tag dispatch, AID routing, commits and transaction events run here in
     * the order they are posted.
     */
    final Handler mHandler;
    /**
     * Task thread for executeTask, so turning the chip on or off never blocks the main looper and
     * enable, disable, boot and restart never overlap.
     */
    final HandlerThread mTaskThread;
    final Handler mTaskHandler;
    final SharedPreferences mPrefs;
    /**
     * Tag endpoints keyed by their handle, guarded by this; filled on discovery and emptied on
     * loss or disable.
     */
    final HashMap<Integer, Object> mObjectMap = new HashMap<>();
    final DeviceHost mDeviceHost;
    final boolean mIsHceCapable;
    final CardEmulationManager mCardEmulationManager;
    final OplusNfcInjector mOplusNfcInjector;
    final NfcFrequencyRecorder mNfcFrequencyRecorder;
    /**
     * The discovery last sent to the chip; applyRouting compares against it to skip redundant
     * updates, and disableInternal resets it to the empty builder result.
     */
    public NfcDiscoveryParameters mCurrentDiscoveryParameters =
            NfcDiscoveryParameters.newBuilder().build();
    ISecureElementService mSEService;
    /**
     * Per-user lists of packages holding NFC_TRANSACTION_EVENT, guarded by this; only the current
     * user's entry is refreshed by updatePackageCache.
     */
    HashMap<Integer, List<String>> mNfcEventInstalledPackages = new HashMap<>();
    int mScreenState;
    /**
     * Guarded by this; change it only through updateState so every listener hears about the
     * change.
     */
    int mState = NfcAdapter.STATE_OFF;
    /**
     * Cleared through setPollingMode; while false, computeDiscoveryParameters sets no poll
     * technologies whatever the screen state.
     */
    boolean mPollingEnabled = true;
    boolean mSeInterfaceActivated;
    final TagService mTagService = new TagService(this);
    NfcDispatcher mNfcDispatcher;
    /** The cookie of the Tag of the tag in the field; -1 when none is. */
    volatile long mCookieUpToDate = -1;
    // an AID the chip refused since the last commit
    boolean mAidRouteRefused;

    public NfcService(Context context, NfcInjector injector) {
        // Published first, so from here on getInstance returns this instance to the components
        // built below.
        sService = this;
        mContext = context;
        // Both handlers run on their own loopers: tag and routing messages on the main looper,
        // power tasks on the NfcServiceTask thread started just below.
        mHandler = new NfcServiceHandler(Looper.getMainLooper());
        mTaskThread = new HandlerThread("NfcServiceTask");
        mTaskThread.start();
        mTaskHandler = new Handler(mTaskThread.getLooper());
        mPrefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        mIsHceCapable = context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
        mScreenState = checkScreenState();

        // The vendor service must exist before mDeviceHost is read from it; everything the rest of
        // this class sends to the chip goes through that device host.
        sVendorNfcService = NfcChipManager.createNfcService(context, this);
        mDeviceHost = sVendorNfcService.getDeviceHost();
        mCardEmulationManager = injector.getCardEmulationManager();
        // Built after mDeviceHost and the card-emulation manager exist, and before the dispatcher;
        // its restart lock is the one TASK_RESTART holds.
        mOplusNfcInjector = new OplusNfcInjector(context, Looper.getMainLooper(), this,
                sVendorNfcService, 0);
        mOplusNfcInjector.initOplusNfcService();
        mNfcDispatcher = new NfcDispatcher(context, mTagService);
        NfcLogCollection.getInstance().init();
        ScriptManager.getInstance().init();
        NfcRfLogController.getInstance().init();
        // A failure to reach the secure-element service is only logged; construction continues.
        try {
            injector.connectToSeService();
        } catch (android.os.RemoteException e) {
            Log.e(TAG, "connectToSeService failed", e);
        }
        sVendorNfcService.onNfcServiceInitDone();
        mNfcFrequencyRecorder = new NfcFrequencyRecorder(context);
        mNfcFrequencyRecorder.init();
        mNfcFrequencyRecorder.uploadIfNfcCrash();
        // Fills the current user's transaction-event package list before any receiver or chip
        // event can need it.
        updatePackageCache();
        OplusUserManagerCache.getInstance().init(context, getUserId());

        // Screen changes re-route discovery; shutdown and user switch are handled without touching
        // the screen state.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_USER_SWITCHED);
        context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addDataScheme("package");
        // Any package added, removed or changed refreshes the cache, since an app may gain or lose
        // the transaction-event permission.
        context.registerReceiver(mPackageReceiver, packageFilter, Context.RECEIVER_EXPORTED);
        // Publishing the binder makes the service reachable by others before NFC is turned on.
        ServiceManager.addService(SERVICE_NAME, mNfcAdapter);
        sVendorNfcService.onNfcServiceRegister();
        // Posted last, so the boot task starts only after every field is set and both receivers
        // are registered.
        executeTask(TASK_BOOT);
    }

    public static NfcService getInstance() {
        return sService;
    }

    public static VendorNfcService getVendorNfcService() {
        return sVendorNfcService;
    }

    /**
     * Parses two hex digits per byte; an odd length gets a leading 0, so "ABC" becomes "0ABC" and
     * gives {0x0A, 0xBC}; null or empty input gives null.
     */
    public static byte[] hexStringToBytes(String s) {
        if (s == null || s.length() == 0) return null;
        int len = s.length();
        if (len % 2 != 0) {
            s = '0' + s;
            len++;
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The first digit of each pair is shifted into the high nibble: "BC" gives 11 << 4 +
            // 12 = 188, stored as the byte 0xBC.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * The lock matches the one updateState writes under, so readers on other threads see the
     * newest state.
     */
    public int getState() {
        synchronized (this) {
            return mState;
        }
    }

    public boolean isNfcEnabled() {
        synchronized (this) {
            return mState == NfcAdapter.STATE_ON;
        }
    }

    /** Turns NFC on and keeps it on across restarts of the service. */
    public boolean enable() {
        // Asked on the caller's thread, before anything is saved, so a refusal leaves both the
        // preference and the chip unchanged.
        if (!isOemAllowed(NfcOemExtension.Callback::onEnableRequested)) {
            Log.e(TAG, "enable refused by the OEM extension");
            return false;
        }
        // Saved before the task is posted, so a boot that follows before the task runs also turns
        // NFC on.
        mPrefs.edit().putBoolean(PREF_NFC_ON, true).apply();
        executeTask(TASK_ENABLE);
        return true;
    }

    /**
     * With saveState false the saved choice stays as it was, so a later boot can turn NFC back on.
     */
    public boolean disable(boolean saveState) {
        if (!isOemAllowed(NfcOemExtension.Callback::onDisableRequested)) {
            Log.e(TAG, "disable refused by the OEM extension");
            return false;
        }
        if (saveState) {
            mPrefs.edit().putBoolean(PREF_NFC_ON, false).apply();
        }
        executeTask(TASK_DISABLE);
        return true;
    }

    /** Runs an enable, disable, boot or restart task on the service's task thread, in order. */
    public void executeTask(int task) {
        // A single handler thread runs the posted tasks strictly in order; a disable posted after
        // an enable always sees the enable's result.
        mTaskHandler.post(() -> {
            switch (task) {
                case TASK_BOOT:
                    notifyOemExtension(NfcOemExtension.Callback::onBootStarted);
                    // Only when no choice has ever been saved; the operator's default is written
                    // once, and every later boot reads the saved value.
                    if (!mPrefs.contains(PREF_NFC_ON)) {
                        // first boot: the operator's default, kept from now on
                        mPrefs.edit().putBoolean(PREF_NFC_ON,
                                OplusNfcDefaultStatusCtrlCarrier.getNfcDefaultStatusByCarriers(
                                        OperatorCustomize.getOperatorDefaultStatus(mContext,
                                                !NfcUtils.isRegionCN()))).apply();
                    }
                    // A saved on can still be vetoed by the OEM extension at boot, in which case
                    // NFC stays off and nothing is saved.
                    boolean on = mPrefs.getBoolean(PREF_NFC_ON, NFC_ON_DEFAULT)
                            && isOemAllowed(NfcOemExtension.Callback::onEnableRequested);
                    // The boot status is 0 both when NFC starts and when it is meant to stay off;
                    // only a failed start reports 1.
                    int status = on ? (enableInternal() ? 0 : 1) : 0;
                    notifyOemExtension(cb -> cb.onBootFinished(status));
                    break;
                case TASK_ENABLE:
                    notifyOemExtension(NfcOemExtension.Callback::onEnableStarted);
                    boolean enabled = enableInternal();
                    notifyOemExtension(cb -> cb.onEnableFinished(enabled ? 0 : 1));
                    break;
                case TASK_DISABLE:
                    if (getState() == NfcAdapter.STATE_OFF) {
                        break; // already off: nothing comes off, so no disable hooks run
                    }
                    notifyOemExtension(NfcOemExtension.Callback::onDisableStarted);
                    boolean disabled = disableInternal();
                    notifyOemExtension(cb -> cb.onDisableFinished(disabled ? 0 : 1));
                    break;
                case TASK_RESTART:
                    // Holds the vendor injector's restart lock for the whole off-then-on cycle;
                    // the enable half runs even when the disable half reported failure.
                    synchronized (mOplusNfcInjector.mRestartNfcLock) {
                        notifyOemExtension(NfcOemExtension.Callback::onDisableStarted);
                        boolean off = disableInternal();
                        notifyOemExtension(cb -> cb.onDisableFinished(off ? 0 : 1));
                        notifyOemExtension(NfcOemExtension.Callback::onEnableStarted);
                        boolean back = enableInternal();
                        notifyOemExtension(cb -> cb.onEnableFinished(back ? 0 : 1));
                    }
                    break;
                default:
                    Log.e(TAG, "Unknown task " + task);
            }
        });
    }

    /** Asks the OEM extension whether NFC may be turned on or off; each callback must allow it. */
    boolean isOemAllowed(BiConsumer<NfcOemExtension.Callback, Consumer<Boolean>> request) {
        return com.android.nfc.x.android.nfc.NfcAdapter.getDefaultAdapter(mContext).getNfcOemExtension()
                .ask(request);
    }

    /**
     * Called only from the task thread through executeTask; returns true at once when NFC is
     * already on.
     */
    boolean enableInternal() {
        if (getState() == NfcAdapter.STATE_ON) {
            return true;
        }
        Log.i(TAG, "Enabling NFC");
        // Listeners see TURNING_ON before the chip is initialized; on failure the state falls back
        // to OFF with no ON in between.
        updateState(NfcAdapter.STATE_TURNING_ON);
        if (!mDeviceHost.initialize()) {
            Log.e(TAG, "Error enabling NFC");
            updateState(NfcAdapter.STATE_OFF);
            return false;
        }
        // The vendor service hears of initialization before the state becomes ON and before any
        // routing is computed.
        sVendorNfcService.onNfcInitialized();
        updateState(NfcAdapter.STATE_ON);
        sVendorNfcService.computeAndSetRoutingParameters();
        // the chip starts from an empty AID table; the card-emulation manager then routes every AID
        sVendorNfcService.clearRouting();
        if (mCardEmulationManager != null) {
            mCardEmulationManager.onNfcEnabled();
        }
        // Forced, so discovery is sent even if the computed parameters equal the ones left from
        // before.
        applyRouting(true);
        return true;
    }

    /**
     * Only the task thread calls this; it returns true at once when NFC is already off.
     */
    boolean disableInternal() {
        if (getState() == NfcAdapter.STATE_OFF) {
            return true;
        }
        Log.i(TAG, "Disabling NFC");
        updateState(NfcAdapter.STATE_TURNING_OFF);
        // Tags are dropped and card emulation stopped before discovery ends and the chip is shut
        // down.
        maybeDisconnectTarget();
        if (mCardEmulationManager != null) {
            mCardEmulationManager.onNfcDisabled();
        }
        mDeviceHost.disableDiscovery();
        // Reset so that the first applyRouting after a later enable starts from the empty builder
        // result.
        mCurrentDiscoveryParameters = NfcDiscoveryParameters.newBuilder().build();
        boolean result = mDeviceHost.deinitialize();
        // The state becomes OFF even when deinitialize failed; only the returned value reports the
        // failure.
        updateState(NfcAdapter.STATE_OFF);
        return result;
    }

    /**
     * Setting the current state again does nothing and sends no notification.
     */
    void updateState(int newState) {
        synchronized (this) {
            if (newState == mState) {
                return;
            }
            mState = newState;
        }
        // Notifications and the broadcast are sent outside the lock, in this order: OEM extension,
        // card-emulation callbacks, then the broadcast with the new state as its extra.
        notifyOemExtension(cb -> cb.onStateUpdated(newState));
        notifyCardEmulation(cb -> cb.onNfcStateChanged(newState));
        mContext.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, newState));
    }

    void notifyOemExtension(Consumer<NfcOemExtension.Callback> event) {
        com.android.nfc.x.android.nfc.NfcAdapter.getDefaultAdapter(mContext).getNfcOemExtension()
                .notify(event);
    }

    void notifyCardEmulation(Consumer<CardEmulation.NfcEventCallback> event) {
        CardEmulation.getInstance(com.android.nfc.x.android.nfc.NfcAdapter.getDefaultAdapter(mContext))
                .notify(event);
    }

    /** What the chip should discover for this screen state: polling when unlocked, HCE routing. */
    NfcDiscoveryParameters computeDiscoveryParameters(int screenState) {
        NfcDiscoveryParameters.Builder builder = NfcDiscoveryParameters.newBuilder();
        // Polling needs the screen on and unlocked, polling not switched off, and NDEF detection
        // not turned off, with detection on while its preference is unset; a locked screen with
        // state 4 gets no tech mask.
        if (screenState >= SCREEN_STATE_ON_UNLOCKED && mPollingEnabled
                && mPrefs.getBoolean(PREF_NDEF_DETECTION, true)) {
            builder.setTechMask(DEFAULT_POLL_TECH_MASK);
        }
        // Host routing depends only on the HCE feature, so it is set even when no poll
        // technologies are.
        builder.setEnableHostRouting(mIsHceCapable);
        return builder.build();
    }

    /** Brings the chip's discovery in line with the current state. */
    void applyRouting(boolean force) {
        // Holds the service lock for the whole update, so two callers cannot interleave their
        // discovery commands.
        synchronized (this) {
            if (!isNfcEnabled()) {
                return;
            }
            NfcDiscoveryParameters params = computeDiscoveryParameters(mScreenState);
            // Without force, unchanged parameters send nothing; screen events and NDEF detection
            // changes use the non-forced path.
            if (force || !params.equals(mCurrentDiscoveryParameters)) {
                if (params.shouldEnableDiscovery()) {
                    mDeviceHost.enableDiscovery(params, force);
                } else {
                    mDeviceHost.disableDiscovery();
                }
                // Stored whether discovery was enabled or disabled, so the next comparison is made
                // against what was actually applied.
                mCurrentDiscoveryParameters = params;
            }
        }
    }

    /**
     * The flag is written first, then discovery is re-sent with force on the caller's thread.
     */
    public void setPollingMode(boolean enable) {
        mPollingEnabled = enable;
        applyRouting(true);
    }

    /** Tag detection on or off, as an app asks through NdefDetectionSettingsReceiver. */
    public int changeNdefDetectionSettings(boolean enable) {
        // Refused while NFC is not on; the preference is then left unchanged.
        if (!isNfcEnabled()) {
            return RESULT_FAIL;
        }
        mPrefs.edit().putBoolean(PREF_NDEF_DETECTION, enable).apply();
        // The re-route runs on the task thread, after any enable or disable already queued there.
        mTaskHandler.post(() -> applyRouting(false));
        return RESULT_SUCCESS;
    }

    /** The user's answer to NfcGsmaPopup: allowed turns NFC on. */
    public void sendGsmaPopup(int decision) {
        Log.i(TAG, "GSMA enable popup answered " + decision);
        // Goes through enable(), so the OEM extension can still refuse, and the saved choice
        // becomes on.
        if (decision == GSMA_POPUP_ALLOW) {
            enable();
        }
    }

    /**
     * The mode is saved even when NFC is off; only the returned code reflects the state.
     */
    public int setFelicaAccessMode(int mode) {
        mPrefs.edit().putInt(PREF_FELICA_ACCESS_MODE, mode).apply();
        return isNfcEnabled() ? RESULT_SUCCESS : RESULT_FAIL;
    }

    /**
     * Gives null when no system code has been saved, since the missing preference reads as null.
     */
    public byte[] loadSystemCode() {
        return hexStringToBytes(mPrefs.getString(PREF_FELICA_SYSTEM_CODE, null));
    }

    /**
     * Stored as upper-case hex, two digits per byte: {0x12, 0xFC} becomes "12FC", which
     * loadSystemCode turns back into the same bytes.
     */
    public void saveSystemCode(byte[] systemCode) {
        StringBuilder hex = new StringBuilder();
        for (byte b : systemCode) {
            hex.append(String.format("%02X", b));
        }
        mPrefs.edit().putString(PREF_FELICA_SYSTEM_CODE, hex.toString()).apply();
    }

    /** The reader answers to the saved system code; it takes it while NFC is on. */
    public int setFelicaSystemCode(byte[] systemCode) {
        return isNfcEnabled() ? RESULT_SUCCESS : RESULT_FAIL;
    }

    /** The reader's device information, in the layout FelicaSecurityAccessReceiver reads. */
    public byte[] getDeviceInfo() {
        // Only the firmware id and firmware version fields are filled; every other byte of the 55
        // stays zero.
        byte[] info = new byte[DEVICE_INFO_LENGTH];
        // The chip name fills the firmware id, cut to its first 8 bytes.
        byte[] firmId = mDeviceHost.getName().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(firmId, 0, info, DEVICE_INFO_FIRM_ID, Math.min(8, firmId.length));
        // The NCI version written as lowercase hex text: 0x20 becomes "20", stored as the two
        // ASCII bytes '2' and '0'.
        byte[] firmVersion = Integer.toString(mDeviceHost.getNciVersion(), 16)
                .getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(firmVersion, 0, info, DEVICE_INFO_FIRM_VERSION, Math.min(8, firmVersion.length));
        return info;
    }

    /**
     * The route goes in arg1 and the AID info in arg2, the AID string in obj and the power state
     * in the message's data bundle, all read back by MSG_ROUTE_AID.
     */
    public void routeAids(String aid, int route, int aidInfo, int power) {
        Message msg = mHandler.obtainMessage(MSG_ROUTE_AID, route, aidInfo, aid);
        msg.getData().putInt("power", power);
        mHandler.sendMessage(msg);
    }

    public void unrouteAids(String aid) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UNROUTE_AID, aid));
    }

    /**
     * Without force, a commit is queued only if none is pending, so three quick non-forced calls
     * before the handler runs give one commit.
     */
    public void commitRouting(boolean force) {
        // A commit runs after every route and unroute message posted before it, since all of them
        // share the main-looper queue.
        if (force || !mHandler.hasMessages(MSG_COMMIT_ROUTING)) {
            mHandler.sendEmptyMessage(MSG_COMMIT_ROUTING);
        }
    }

    public boolean sendData(byte[] data) {
        return mDeviceHost.sendRawFrame(data);
    }

    /**
     * The three hex strings are joined before parsing, so the byte count is half their total
     * length, with an odd total padded by one leading zero; the result is always true.
     */
    public boolean registerT3tIdentifierWithBlocking(String systemCode, String nfcid2, String t3tPmm) {
        mDeviceHost.registerT3tIdentifier(hexStringToBytes(systemCode + nfcid2 + t3tPmm));
        return true;
    }

    public boolean deregisterT3tIdentifierWithBlocking(String systemCode, String nfcid2, String t3tPmm) {
        mDeviceHost.deregisterT3tIdentifier(hexStringToBytes(systemCode + nfcid2 + t3tPmm));
        return true;
    }

    int getT4tNfceePowerState() {
        return mDeviceHost.getT4TNfceePowerState();
    }

    /**
     * Returns true as soon as any stored tag endpoint reports that it is present.
     */
    public boolean isTagPresent() {
        synchronized (this) {
            for (Object object : mObjectMap.values()) {
                if (object instanceof DeviceHost.TagEndpoint
                        && ((DeviceHost.TagEndpoint) object).isPresent()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The map is copied and cleared under the lock, and each tag is disconnected outside it, so
     * disconnect calls never run while the service lock is held.
     */
    void maybeDisconnectTarget() {
        List<Object> objects;
        synchronized (this) {
            objects = new ArrayList<>(mObjectMap.values());
            mObjectMap.clear();
        }
        for (Object object : objects) {
            if (object instanceof DeviceHost.TagEndpoint) {
                ((DeviceHost.TagEndpoint) object).disconnect();
            }
        }
    }

    /** To the apps of the current user holding the NFC permission, with the reader type if known. */
    void sendNfcPermissionProtectedBroadcast(Intent intent) {
        mContext.sendBroadcastAsUser(CccManager.getInstance().setReaderType(intent),
                UserHandle.CURRENT, android.Manifest.permission.NFC);
    }

    int getUserId() {
        return ActivityManager.getCurrentUser();
    }

    public int getUserIdNoLock() {
        return ActivityManager.getCurrentUser();
    }

    /**
     * True only after mSEService has been set; until then sendOffHostTransactionEvent drops every
     * event.
     */
    boolean isSEServiceAvailable() {
        return mSEService != null;
    }

    public boolean isOverSeaRegion() {
        return SystemProperties.getBoolean("ro.oplus.connectivity.oversea", false);
    }

    public void setActivateSeInterfaceStatus(boolean activated) {
        mSeInterfaceActivated = activated;
    }

    /** Keeps what the chip's stack holds after a command timeout, for the bug report. */
    public void storeNativeCrashLogs() {
        // Opened in append mode, so each command timeout adds to the file kept in the app's files
        // directory.
        File file = new File(mContext.getFilesDir(), "native_crash_logs");
        try (FileOutputStream out = new FileOutputStream(file, true);
             PrintWriter pw = new PrintWriter(out)) {
            mDeviceHost.dump(pw, out.getFD());
        } catch (IOException e) {
            Log.e(TAG, "storeNativeCrashLogs failed", e);
        }
    }

    /** The packages of each user that asked for NFC transaction events. */
    void updatePackageCache() {
        // Collected outside the lock; only the put into the map is synchronized.
        List<String> packages = new ArrayList<>();
        for (PackageInfo info : mContext.getPackageManager().getPackagesHoldingPermissions(
                new String[] {android.Manifest.permission.NFC_TRANSACTION_EVENT}, 0)) {
            packages.add(info.packageName);
        }
        synchronized (this) {
            // The list is stored under the current user's id; entries of other users stay as they
            // were.
            mNfcEventInstalledPackages.put(getUserId(), packages);
        }
    }

    /**
     * One of the four SCREEN_STATE values; a missing PowerManager counts as screen on and a
     * missing KeyguardManager as unlocked.
     */
    int checkScreenState() {
        PowerManager power = mContext.getSystemService(PowerManager.class);
        KeyguardManager keyguard = mContext.getSystemService(KeyguardManager.class);
        boolean locked = keyguard != null && keyguard.isKeyguardLocked();
        if (power == null || power.isInteractive()) {
            return locked ? SCREEN_STATE_ON_LOCKED : SCREEN_STATE_ON_UNLOCKED;
        }
        return locked ? SCREEN_STATE_OFF_LOCKED : SCREEN_STATE_OFF_UNLOCKED;
    }

    /**
     * Runs on the main thread; only screen on, screen off and user present reach the re-route at
     * the end.
     */
    final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shutdown is passed to the frequency recorder and vendor service, and the screen
            // state is left unchanged.
            if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                mNfcFrequencyRecorder.resetShutDownFlag();
                sVendorNfcService.onShutDownReceive();
                return;
            }
            // A user switch refreshes the cached current user and the new user's package list,
            // without re-routing.
            if (Intent.ACTION_USER_SWITCHED.equals(intent.getAction())) {
                OplusUserManagerCache.getInstance().updateCurrentUser(mContext);
                updatePackageCache();
                return;
            }
            mNfcFrequencyRecorder.uploadScreen(intent.getAction(), true);
            mScreenState = checkScreenState();
            // The screen state is read here, but discovery is re-sent on the task thread,
            // non-forced, so an unchanged result sends nothing.
            mTaskHandler.post(() -> applyRouting(false));
        }
    };

    /** An app installed, removed or changed may have asked for transaction events. */
    final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePackageCache();
        }
    };

    /**
     * Sends the transaction of an off-host applet to each app of the current user that asked for
     * transaction events and that the secure element's access rules allow for this AID.
     */
    void sendOffHostTransactionEvent(byte[] aid, byte[] data, String seName) {
        // Nothing is sent while the secure-element service is absent, or when the current user has
        // no listed packages.
        if (!isSEServiceAvailable()) {
            return;
        }
        int userId = getUserId();
        List<String> packages;
        synchronized (this) {
            // Read for the user current at event time; a user without a cached entry gets nothing.
            packages = mNfcEventInstalledPackages.get(userId);
        }
        if (packages == null || packages.isEmpty()) {
            return;
        }
        boolean[] allowed;
        try {
            // The returned array lines up with the package array, one answer per package in the
            // same order.
            allowed = mSEService.isNfcEventAllowed(seName, aid, packages.toArray(new String[0]), userId);
        } catch (RemoteException e) {
            Log.e(TAG, "isNfcEventAllowed failed", e);
            return;
        }
        // A null answer sends nothing, and a remote failure is only logged.
        if (allowed == null) {
            return;
        }
        Intent intent = new Intent(NfcAdapter.ACTION_TRANSACTION_DETECTED);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra(NfcAdapter.EXTRA_AID, aid);
        intent.putExtra(NfcAdapter.EXTRA_DATA, data);
        intent.putExtra(NfcAdapter.EXTRA_SECURE_ELEMENT_NAME, seName);
        intent.setData(Uri.parse("nfc://secure:0/" + seName + "/" + toHex(aid)));
        // Bounded by both lengths, so a shorter or longer answer array never indexes past either
        // list.
        for (int i = 0; i < allowed.length && i < packages.size(); i++) {
            if (allowed[i]) {
                // The same intent is reused and re-targeted, so each allowed package gets its own
                // broadcast for the current user.
                intent.setPackage(packages.get(i));
                mContext.sendBroadcastAsUser(intent, UserHandle.of(userId));
            }
        }
    }

    /**
     * Upper-case hex, two digits per byte; null and an empty array both give an empty string.
     */
    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format("%02X", b));
            }
        }
        return sb.toString();
    }

    /**
     * Prints this service's state, screen, discovery and chip name, then the vendor injector's,
     * log collection's and script manager's own dumps, in that order.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("NFC state: " + stateToString(getState()));
        pw.println("Screen state: " + mScreenState + ", polling " + (mPollingEnabled ? "on" : "off"));
        pw.println("Discovery: " + mCurrentDiscoveryParameters);
        pw.println("Chip: " + mDeviceHost.getName());
        mOplusNfcInjector.dump(fd, pw, args);
        NfcLogCollection.getInstance().dump(fd, pw, args);
        ScriptManager.getInstance().dump(fd, pw, args);
    }

    /**
     * Any value other than the three named states prints as "turning off".
     */
    static String stateToString(int state) {
        switch (state) {
            case NfcAdapter.STATE_OFF:
                return "off";
            case NfcAdapter.STATE_TURNING_ON:
                return "turning on";
            case NfcAdapter.STATE_ON:
                return "on";
            default:
                return "turning off";
        }
    }

    /**
     * Called by the device host; the endpoint is stored by handle so findObject and isTagPresent
     * can see it before the main looper handles the tag.
     */
    @Override
    public void onRemoteEndpointDiscovered(DeviceHost.TagEndpoint tag) {
        synchronized (this) {
            mObjectMap.put(tag.getHandle(), tag);
        }
        notifyOemExtension(cb -> cb.onTagConnected(true));
        // The read and dispatch run on the main looper through MSG_NDEF_TAG, not on the thread
        // that reported the tag.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_NDEF_TAG, tag));
    }

    /**
     * Synchronized on the same lock as every other access to mObjectMap; gives null for an unknown
     * handle.
     */
    synchronized Object findObject(int handle) {
        return mObjectMap.get(handle);
    }

    /**
     * Asks the vendor layer through the OEM extension and waits for its answer; no answer in time
     * counts as false.
     */
    boolean receiveOemCallbackResult(BiConsumer<NfcOemExtension.Callback, Consumer<Boolean>> query) {
        // The latch frees the waiter on the first answer; the flag starts false, so no answer
        // within 300 ms, or an interrupt, gives false.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean result = new AtomicBoolean();
        // Each answering callback overwrites the flag, so the returned value is the last answer
        // written before the wait ended; answers arriving after the timeout are ignored.
        notifyOemExtension(cb -> query.accept(cb, answer -> {
            result.set(answer);
            latch.countDown();
        }));
        try {
            latch.await(OEM_CALLBACK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see it; the method then returns
            // whatever answer arrived.
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    /**
     * A tag the chip found: fast dispatch from its UID, the NDEF read (unless the vendor layer
     * skips it), presence checking until it leaves, then the dispatch (unless skipped).
     */
    void handleNdefTag(DeviceHost.TagEndpoint tag) {
        // Runs on the main looper and can wait up to twice OEM_CALLBACK_TIMEOUT_MS for the two
        // vendor answers below.
        NfcRwRecorder.getInstance().onTagDetect(tag);
        NfcDispatchManager.getInstance().tryFastDispatch(tag.getUid());
        // A true answer from the vendor layer means it handles the read, so findAndReadNdef is
        // skipped.
        if (!receiveOemCallbackResult(NfcOemExtension.Callback::onNdefRead)) {
            tag.findAndReadNdef();
        }
        // Started before the dispatch decision, so a tag leaves through onTagLost even when its
        // dispatch is skipped; the loss is posted back to the main looper.
        tag.startPresenceChecking(DEFAULT_PRESENCE_CHECK_DELAY,
                () -> mHandler.post(() -> onTagLost(tag)));
        if (receiveOemCallbackResult(NfcOemExtension.Callback::onTagDispatch)) {
            Log.i(TAG, "Tag dispatch skipped by the vendor layer");
            return;
        }
        // The time since boot serves as the cookie, and mCookieUpToDate holds it until onTagLost
        // resets it to -1.
        long cookie = SystemClock.elapsedRealtime();
        mCookieUpToDate = cookie;
        mNfcDispatcher.dispatchTag(tag, cookie);
    }

    /**
     * Runs on the main looper, posted by the presence check; the endpoint is dropped from the map
     * before the recorders and the OEM extension hear of the loss.
     */
    void onTagLost(DeviceHost.TagEndpoint tag) {
        synchronized (this) {
            mObjectMap.remove(tag.getHandle());
        }
        mCookieUpToDate = -1;
        NfcRwRecorder.getInstance().onTagDisconnect(tag);
        NfcDispatchManager.getInstance().onTagDisconnected();
        notifyOemExtension(cb -> cb.onTagConnected(false));
    }

    /**
     * The card-emulation manager is told first, then the OEM extension; a missing manager skips
     * only its step.
     */
    @Override
    public void onHostCardEmulationActivated(int technology) {
        if (mCardEmulationManager != null) {
            mCardEmulationManager.onHostCardEmulationActivated(technology);
        }
        notifyOemExtension(cb -> cb.onCardEmulationActivated(true));
    }

    @Override
    public void onHostCardEmulationData(int technology, byte[] data) {
        if (mCardEmulationManager != null) {
            mCardEmulationManager.onHostCardEmulationData(technology, data);
        }
    }

    @Override
    public void onHostCardEmulationDeactivated(int technology) {
        if (mCardEmulationManager != null) {
            mCardEmulationManager.onHostCardEmulationDeactivated(technology);
        }
        notifyOemExtension(cb -> cb.onCardEmulationActivated(false));
    }

    /**
     * Field changes go to the OEM extension and the card-emulation callbacks directly; no message
     * is posted for them here.
     */
    @Override
    public void onRemoteFieldActivated() {
        notifyOemExtension(cb -> cb.onRfFieldDetected(true));
        notifyCardEmulation(cb -> cb.onRemoteFieldChanged(true));
    }

    @Override
    public void onRemoteFieldDeactivated() {
        notifyOemExtension(cb -> cb.onRfFieldDetected(false));
        notifyCardEmulation(cb -> cb.onRemoteFieldChanged(false));
    }

    /**
     * Called by the device host; the event is logged at once, while the broadcast and recording
     * run later on the main looper.
     */
    @Override
    public void onNfcTransactionEvent(byte[] aid, byte[] data, String seName) {
        Log.d(TAG, "onNfcTransactionEvent from " + seName);
        // The three values travel as one byte array per field in the message, with the name
        // encoded as UTF-8 and decoded again in MSG_TRANSACTION_EVENT.
        byte[][] event = {aid, data, seName.getBytes(StandardCharsets.UTF_8)};
        mHandler.sendMessage(mHandler.obtainMessage(MSG_TRANSACTION_EVENT, event));
        NfcLogCollection.getInstance().logHci(aid, data, seName);
    }

    @Override
    public void onEeUpdated() {
        notifyOemExtension(NfcOemExtension.Callback::onEeUpdated);
    }

    /**
     * The restart is queued on the task thread like any other task, so it runs after any enable or
     * disable already waiting.
     */
    @Override
    public void onHwErrorReported() {
        Log.e(TAG, "Hardware error reported, restart NFC");
        executeTask(TASK_RESTART);
    }

    @Override
    public void onPollingLoopDetected(List<PollingFrame> frames) {
        Log.d(TAG, "onPollingLoopDetected " + frames.size() + " frames");
    }

    @Override
    public void onVendorSpecificEvent(int gid, int oid, byte[] payload) {
        Log.d(TAG, "onVendorSpecificEvent gid " + gid + " oid " + oid);
    }

    /**
     * Only the OEM extension hears of the removal; the tag map and cookie are left to onTagLost.
     */
    @Override
    public void onEndpointRemoved(int reason) {
        notifyOemExtension(cb -> cb.onTagConnected(false));
    }

    @Override
    public void onObserveModeDisabledInFirmware(PollingFrame exitFrame) {
    }

    @Override
    public void onObserveModeEnabledInFirmware() {
    }

    /**
     * Each timeout appends another device-host dump to the native crash log file.
     */
    @Override
    public void onCommandTimeout() {
        storeNativeCrashLogs();
    }

    @Override
    public void onEeListenActivated(boolean isActivated) {
        notifyOemExtension(cb -> cb.onEeListenActivated(isActivated));
    }

    @Override
    public void onObserveModeStateChanged(boolean enable) {
    }

    /**
     * Forced, so the current parameters are sent again even though they equal the ones last
     * applied.
     */
    @Override
    public void onRestartRfDiscovery() {
        applyRouting(true);
    }

    @Override
    public void onRfDiscoveryEvent(boolean isDiscoveryStarted) {
        notifyOemExtension(cb -> cb.onRfDiscoveryStarted(isDiscoveryStarted));
    }

    @Override
    public void onSeSelected(int seId) {
    }

    @Override
    public void onTagRfDiscovered(boolean discovered) {
    }

    @Override
    public void onWlcStopped(int reason) {
    }

    /** The "nfc" system service; transaction 6 hands out a vendor extension by name. */
    final Binder mNfcAdapter = new Binder() {
        // Runs on a binder thread for every call to the published "nfc" service.
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only code 6 is handled here; every other code goes to the default Binder handling.
            if (code != TRANSACTION_GET_VENDOR_INTERFACE) {
                return super.onTransact(code, data, reply, flags);
            }
            // The caller's interface token must match the adapter descriptor before the vendor
            // name is read.
            data.enforceInterface(NFC_ADAPTER_DESCRIPTOR);
            IBinder vendorInterface = getNfcAdapterVendorInterface(data.readString());
            // The reply is always no exception followed by the binder, which is null when no
            // vendor interface has the requested name.
            reply.writeNoException();
            reply.writeStrongBinder(vendorInterface);
            return true;
        }
    };

    /**
     * Both methods forward straight to their managers; this stub is what transaction 6 returns for
     * the name "vendor".
     */
    final IVendorNfcAdapter.Stub mVendorNfcAdapter = new IVendorNfcAdapter.Stub() {
        @Override
        public int getNfcWorkMode() {
            return CccManager.getInstance().getNfcWorkMode();
        }

        @Override
        public boolean hasFeature(String feature) {
            return sVendorNfcService.getOplusFeatureValue(feature);
        }
    };

    /**
     * "vendor" gives the local stub; otherwise the name must equal the vendor service's own name,
     * and anything else, null included, gives null.
     */
    IBinder getNfcAdapterVendorInterface(String vendor) {
        if (VENDOR_INTERFACE_NAME.equals(vendor)) {
            return mVendorNfcAdapter;
        }
        return sVendorNfcService.getVendorName().equals(vendor)
                ? sVendorNfcService.getNfcAdapterVendorInterface() : null;
    }

    /**
     * Every case runs on the main looper, one message at a time, in the order the messages were
     * posted.
     */
    final class NfcServiceHandler extends Handler {
        NfcServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The obj is the endpoint stored by onRemoteEndpointDiscovered.
                case MSG_NDEF_TAG:
                    handleNdefTag((DeviceHost.TagEndpoint) msg.obj);
                    break;
                // A refused route only sets the flag; the dialog waits for the next commit, so a
                // batch of refused AIDs raises it once.
                case MSG_ROUTE_AID:
                    if (!sVendorNfcService.routeAid(hexStringToBytes((String) msg.obj), msg.arg1,
                            msg.arg2, msg.getData().getInt("power"))) {
                        Log.e(TAG, "AID table full, " + msg.obj + " not routed");
                        mAidRouteRefused = true;
                    }
                    break;
                // The AID hex from obj is parsed and removed from the chip with no check of the
                // result.
                case MSG_UNROUTE_AID:
                    mDeviceHost.unrouteAid(hexStringToBytes((String) msg.obj));
                    break;
                // While NFC is off, nothing is committed and the refused flag carries over to the
                // next commit made while NFC is on.
                case MSG_COMMIT_ROUTING:
                    if (isNfcEnabled()) {
                        mDeviceHost.commitRouting();
                        // The vendor route manager records 1 when an AID was refused since the
                        // last commit and 0 otherwise.
                        sVendorNfcService.getRouteManager().prefs()
                                .setAidRoutingTableStatus(mAidRouteRefused ? 1 : 0);
                        // A refusal reaches both the OEM extension and the current user, through
                        // the table-full dialog started in a new task.
                        if (mAidRouteRefused) {
                            notifyOemExtension(NfcOemExtension.Callback::onRoutingTableFull);
                            mContext.startActivityAsUser(new Intent(mContext, TableFullDialogActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), UserHandle.CURRENT);
                        }
                        // Cleared after each commit, so the next batch of routes starts with no
                        // refusal.
                        mAidRouteRefused = false;
                    }
                    break;
                // The on broadcast is sent only when CarDetectManager expects a wallet
                // notification; the reader type is cleared in both cases, after the broadcast when
                // there is one.
                case MSG_RF_FIELD_ACTIVATED:
                    if (CarDetectManager.getInstance().isExpectedNotifyWallet()) {
                        sendNfcPermissionProtectedBroadcast(new Intent(ACTION_RF_FIELD_ON_DETECTED));
                    }
                    CccManager.getInstance().clearReaderType();
                    break;
                // The off broadcast is sent every time, with no CarDetectManager check.
                case MSG_RF_FIELD_DEACTIVATED:
                    sendNfcPermissionProtectedBroadcast(new Intent(ACTION_RF_FIELD_OFF_DETECTED));
                    break;
                case MSG_TRANSACTION_EVENT: {
                    byte[][] event = (byte[][]) msg.obj;
                    // The name is rebuilt from the UTF-8 bytes onNfcTransactionEvent packed.
                    String seName = new String(event[2], StandardCharsets.UTF_8);
                    sendOffHostTransactionEvent(event[0], event[1], seName);
                    // A name starting with "eSE" is recorded as an eSE transaction and any other
                    // name as a GSMA one, both with no category.
                    NfcRecorderFactory.getInstance().nfcTransactionEvent(toHex(event[0]), null, event[1],
                            seName.startsWith("eSE") ? NfcRecorderFactory.USER_TRANSACTION_TYPE_OFFHOST_ESE
                                    : NfcRecorderFactory.USER_TRANSACTION_TYPE_OFFHOST_GSMA,
                            NfcRecorderFactory.USER_TRANSACTION_CATEGORY_NONE);
                    NfcStackEventDispatcher.getInstance().notifyNfcTransactionEvent(event[0], event[1], seName);
                    break;
                }
                // Any code not handled above, including codes sent by the vendor layer to this
                // handler, goes to the vendor service.
                default:
                    sVendorNfcService.handleMessage(msg);
            }
        }
    }
}
