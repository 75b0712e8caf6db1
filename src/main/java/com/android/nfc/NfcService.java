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
import android.os.SystemProperties;
import android.se.omapi.ISecureElementService;
import android.util.Log;

import com.android.nfc.cardemulation.CardEmulationManager;
import com.android.nfc.x.android.nfc.NfcOemExtension;
import com.android.nfc.x.android.nfc.cardemulation.CardEmulation;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.cardetectce.CccManager;
import com.oplus.nfc.log.NfcLogCollection;
import com.oplus.nfc.log.NfcRfLogController;
import com.oplus.nfc.log.ScriptManager;
import com.quanenix.nfc.IVendorNfcAdapter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * The NFC service: owns the device host of the chip the vendor service drives, turns NFC on and off,
 * keeps the discovery and routing state, and hands the chip's events to the card-emulation manager
 * and, through the OEM extension callbacks, to the vendor layer.
 */
public class NfcService implements DeviceHost.DeviceHostListener {
    static final String TAG = "NfcService";
    public static boolean DBG = SystemProperties.getBoolean("persist.nfc.debug_enabled", true);
    static boolean mFirstUserTurnOn;

    static final String PREF = "NfcServicePrefs";
    static final String PREF_NFC_ON = "nfc_on";
    static final boolean NFC_ON_DEFAULT = true;

    public static final int TASK_ENABLE = 1;
    public static final int TASK_DISABLE = 2;
    public static final int TASK_BOOT = 3;
    public static final int TASK_RESTART = 31;

    static final String SERVICE_NAME = "nfc";
    static final String NFC_ADAPTER_DESCRIPTOR = "android.nfc.INfcAdapter";
    static final int TRANSACTION_GET_VENDOR_INTERFACE = 6;
    static final String VENDOR_INTERFACE_NAME = "vendor";

    static final int MSG_ROUTE_AID = 5;
    static final int MSG_UNROUTE_AID = 6;
    static final int MSG_COMMIT_ROUTING = 7;
    static final int MSG_RF_FIELD_ACTIVATED = 9;
    static final int MSG_RF_FIELD_DEACTIVATED = 10;

    static final int SCREEN_STATE_OFF_UNLOCKED = 1;
    static final int SCREEN_STATE_OFF_LOCKED = 2;
    static final int SCREEN_STATE_ON_LOCKED = 4;
    static final int SCREEN_STATE_ON_UNLOCKED = 8;
    /** NFC-A, B, F, V and Kovio. */
    static final int DEFAULT_POLL_TECH_MASK = 0x2F;

    private static NfcService sService;
    private static VendorNfcService sVendorNfcService;

    final Context mContext;
    final Handler mHandler;
    final HandlerThread mTaskThread;
    final Handler mTaskHandler;
    final SharedPreferences mPrefs;
    final HashMap<Integer, Object> mObjectMap = new HashMap<>();
    final DeviceHost mDeviceHost;
    final boolean mIsHceCapable;
    final CardEmulationManager mCardEmulationManager;
    final OplusNfcInjector mOplusNfcInjector;
    public NfcDiscoveryParameters mCurrentDiscoveryParameters =
            NfcDiscoveryParameters.newBuilder().build();
    ISecureElementService mSEService;
    HashMap<Integer, List<String>> mNfcEventInstalledPackages = new HashMap<>();
    int mScreenState;
    int mState = NfcAdapter.STATE_OFF;
    boolean mPollingEnabled = true;
    boolean mSeInterfaceActivated;

    public NfcService(Context context, NfcInjector injector) {
        sService = this;
        mContext = context;
        mHandler = new NfcServiceHandler(Looper.getMainLooper());
        mTaskThread = new HandlerThread("NfcServiceTask");
        mTaskThread.start();
        mTaskHandler = new Handler(mTaskThread.getLooper());
        mPrefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        mIsHceCapable = context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
        mScreenState = checkScreenState();

        sVendorNfcService = NfcChipManager.createNfcService(context, this);
        mDeviceHost = sVendorNfcService.getDeviceHost();
        mCardEmulationManager = injector.getCardEmulationManager();
        mOplusNfcInjector = new OplusNfcInjector(context, Looper.getMainLooper(), this,
                sVendorNfcService, 0);
        mOplusNfcInjector.initOplusNfcService();
        NfcLogCollection.getInstance().init();
        ScriptManager.getInstance().init();
        NfcRfLogController.getInstance().init();
        try {
            injector.connectToSeService();
        } catch (android.os.RemoteException e) {
            Log.e(TAG, "connectToSeService failed", e);
        }
        sVendorNfcService.onNfcServiceInitDone();
        updatePackageCache();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        ServiceManager.addService(SERVICE_NAME, mNfcAdapter);
        sVendorNfcService.onNfcServiceRegister();
        executeTask(TASK_BOOT);
    }

    public static NfcService getInstance() {
        return sService;
    }

    public static VendorNfcService getVendorNfcService() {
        return sVendorNfcService;
    }

    public static byte[] hexStringToBytes(String s) {
        if (s == null || s.length() == 0) return null;
        int len = s.length();
        if (len % 2 != 0) {
            s = '0' + s;
            len++;
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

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
        mPrefs.edit().putBoolean(PREF_NFC_ON, true).apply();
        executeTask(TASK_ENABLE);
        return true;
    }

    public boolean disable(boolean saveState) {
        if (saveState) {
            mPrefs.edit().putBoolean(PREF_NFC_ON, false).apply();
        }
        executeTask(TASK_DISABLE);
        return true;
    }

    /** Runs an enable, disable, boot or restart task on the service's task thread, in order. */
    public void executeTask(int task) {
        mTaskHandler.post(() -> {
            switch (task) {
                case TASK_BOOT:
                    notifyOemExtension(NfcOemExtension.Callback::onBootStarted);
                    boolean on = mPrefs.getBoolean(PREF_NFC_ON, NFC_ON_DEFAULT);
                    int status = on ? (enableInternal() ? 0 : 1) : 0;
                    notifyOemExtension(cb -> cb.onBootFinished(status));
                    break;
                case TASK_ENABLE:
                    notifyOemExtension(NfcOemExtension.Callback::onEnableStarted);
                    boolean enabled = enableInternal();
                    notifyOemExtension(cb -> cb.onEnableFinished(enabled ? 0 : 1));
                    break;
                case TASK_DISABLE:
                    notifyOemExtension(NfcOemExtension.Callback::onDisableStarted);
                    boolean disabled = disableInternal();
                    notifyOemExtension(cb -> cb.onDisableFinished(disabled ? 0 : 1));
                    break;
                case TASK_RESTART:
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

    boolean enableInternal() {
        if (getState() == NfcAdapter.STATE_ON) {
            return true;
        }
        Log.i(TAG, "Enabling NFC");
        updateState(NfcAdapter.STATE_TURNING_ON);
        if (!mDeviceHost.initialize()) {
            Log.e(TAG, "Error enabling NFC");
            updateState(NfcAdapter.STATE_OFF);
            return false;
        }
        sVendorNfcService.onNfcInitialized();
        updateState(NfcAdapter.STATE_ON);
        sVendorNfcService.computeAndSetRoutingParameters();
        if (mCardEmulationManager != null) {
            mCardEmulationManager.onNfcEnabled();
        }
        applyRouting(true);
        return true;
    }

    boolean disableInternal() {
        if (getState() == NfcAdapter.STATE_OFF) {
            return true;
        }
        Log.i(TAG, "Disabling NFC");
        updateState(NfcAdapter.STATE_TURNING_OFF);
        maybeDisconnectTarget();
        if (mCardEmulationManager != null) {
            mCardEmulationManager.onNfcDisabled();
        }
        mDeviceHost.disableDiscovery();
        mCurrentDiscoveryParameters = NfcDiscoveryParameters.newBuilder().build();
        boolean result = mDeviceHost.deinitialize();
        updateState(NfcAdapter.STATE_OFF);
        return result;
    }

    void updateState(int newState) {
        synchronized (this) {
            if (newState == mState) {
                return;
            }
            mState = newState;
        }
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
        if (screenState >= SCREEN_STATE_ON_UNLOCKED && mPollingEnabled) {
            builder.setTechMask(DEFAULT_POLL_TECH_MASK);
        }
        builder.setEnableHostRouting(mIsHceCapable);
        return builder.build();
    }

    /** Brings the chip's discovery in line with the current state. */
    void applyRouting(boolean force) {
        synchronized (this) {
            if (!isNfcEnabled()) {
                return;
            }
            NfcDiscoveryParameters params = computeDiscoveryParameters(mScreenState);
            if (force || !params.equals(mCurrentDiscoveryParameters)) {
                if (params.shouldEnableDiscovery()) {
                    mDeviceHost.enableDiscovery(params, force);
                } else {
                    mDeviceHost.disableDiscovery();
                }
                mCurrentDiscoveryParameters = params;
            }
        }
    }

    public void setPollingMode(boolean enable) {
        mPollingEnabled = enable;
        applyRouting(true);
    }

    public void routeAids(String aid, int route, int aidInfo, int power) {
        Message msg = mHandler.obtainMessage(MSG_ROUTE_AID, route, aidInfo, aid);
        msg.getData().putInt("power", power);
        mHandler.sendMessage(msg);
    }

    public void unrouteAids(String aid) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UNROUTE_AID, aid));
    }

    public void commitRouting(boolean force) {
        if (force || !mHandler.hasMessages(MSG_COMMIT_ROUTING)) {
            mHandler.sendEmptyMessage(MSG_COMMIT_ROUTING);
        }
    }

    public boolean sendData(byte[] data) {
        return mDeviceHost.sendRawFrame(data);
    }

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

    int getUserId() {
        return ActivityManager.getCurrentUser();
    }

    public int getUserIdNoLock() {
        return ActivityManager.getCurrentUser();
    }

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
        List<String> packages = new ArrayList<>();
        for (PackageInfo info : mContext.getPackageManager().getPackagesHoldingPermissions(
                new String[] {android.Manifest.permission.NFC_TRANSACTION_EVENT}, 0)) {
            packages.add(info.packageName);
        }
        synchronized (this) {
            mNfcEventInstalledPackages.put(getUserId(), packages);
        }
    }

    int checkScreenState() {
        PowerManager power = mContext.getSystemService(PowerManager.class);
        KeyguardManager keyguard = mContext.getSystemService(KeyguardManager.class);
        boolean locked = keyguard != null && keyguard.isKeyguardLocked();
        if (power == null || power.isInteractive()) {
            return locked ? SCREEN_STATE_ON_LOCKED : SCREEN_STATE_ON_UNLOCKED;
        }
        return locked ? SCREEN_STATE_OFF_LOCKED : SCREEN_STATE_OFF_UNLOCKED;
    }

    final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                sVendorNfcService.onShutDownReceive();
                return;
            }
            mScreenState = checkScreenState();
            mTaskHandler.post(() -> applyRouting(false));
        }
    };

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("NFC state: " + stateToString(getState()));
        pw.println("Screen state: " + mScreenState + ", polling " + (mPollingEnabled ? "on" : "off"));
        pw.println("Discovery: " + mCurrentDiscoveryParameters);
        pw.println("Chip: " + mDeviceHost.getName());
        mOplusNfcInjector.dump(fd, pw, args);
        NfcLogCollection.getInstance().dump(fd, pw, args);
        ScriptManager.getInstance().dump(fd, pw, args);
    }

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

    @Override
    public void onRemoteEndpointDiscovered(DeviceHost.TagEndpoint tag) {
        synchronized (this) {
            mObjectMap.put(tag.getHandle(), tag);
        }
        notifyOemExtension(cb -> cb.onTagConnected(true));
    }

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

    @Override
    public void onNfcTransactionEvent(byte[] aid, byte[] data, String seName) {
        Log.d(TAG, "onNfcTransactionEvent from " + seName);
        NfcLogCollection.getInstance().logHci(aid, data, seName);
    }

    @Override
    public void onEeUpdated() {
        notifyOemExtension(NfcOemExtension.Callback::onEeUpdated);
    }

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
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code != TRANSACTION_GET_VENDOR_INTERFACE) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(NFC_ADAPTER_DESCRIPTOR);
            IBinder vendorInterface = getNfcAdapterVendorInterface(data.readString());
            reply.writeNoException();
            reply.writeStrongBinder(vendorInterface);
            return true;
        }
    };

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

    IBinder getNfcAdapterVendorInterface(String vendor) {
        if (VENDOR_INTERFACE_NAME.equals(vendor)) {
            return mVendorNfcAdapter;
        }
        return sVendorNfcService.getVendorName().equals(vendor)
                ? sVendorNfcService.getNfcAdapterVendorInterface() : null;
    }

    final class NfcServiceHandler extends Handler {
        NfcServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ROUTE_AID:
                    sVendorNfcService.routeAid(hexStringToBytes((String) msg.obj), msg.arg1, msg.arg2,
                            msg.getData().getInt("power"));
                    break;
                case MSG_UNROUTE_AID:
                    mDeviceHost.unrouteAid(hexStringToBytes((String) msg.obj));
                    break;
                case MSG_COMMIT_ROUTING:
                    if (isNfcEnabled()) {
                        mDeviceHost.commitRouting();
                    }
                    break;
                case MSG_RF_FIELD_ACTIVATED:
                case MSG_RF_FIELD_DEACTIVATED:
                    Log.d(TAG, "RF field " + (msg.what == MSG_RF_FIELD_ACTIVATED ? "on" : "off"));
                    break;
                default:
                    sVendorNfcService.handleMessage(msg);
            }
        }
    }
}
