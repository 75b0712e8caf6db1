/*
 * Base for the per-chip services. It shares NfcService's context, handler, object map and
 * preferences, and adds a private preferences file and a HandlerThread of its own. Chip-specific
 * work is left to abstract methods that subclasses supply. Most concrete methods pass a call on to
 * NfcService, to the DeviceHost or chip host a subclass returns, or to injector singletons. The
 * card-emulation fields stay null until onNfcServiceInitDone runs, so clearRouting and the secure
 * element selector depend on that call. Feature switches the chip host accepts are cached in a
 * map, which getOplusFeatureValue reads and dump prints.
 */
package com.android.nfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;

import com.android.nfc.cardemulation.AidRoutingManager;
import com.android.nfc.cardemulation.CardEmulationManager;
import com.android.nfc.dhimpl.INativeNfcSecureElement;
import com.android.nfc.nxp.NxpDeviceHost;
import com.android.nfc.vendor.VendorDeviceHost;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.antenna.NfcAntennaGuider;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.log.NfcRfLogController;
import com.oplus.nfc.seroute.SecureElementSelector;
import com.oplus.nfc.util.EseSleepSwitch;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The chip vendor's part of the NFC service. NfcChipManager creates one subclass per chip family;
 * NfcService drives its hooks, and the vendor layer reaches the chip through it.
 */
public abstract class VendorNfcService implements VendorDeviceHost.VendorDeviceHostListener {
    private static final String TAG = "VendorNfcService";
    /**
     * Name of the vendor preferences file, opened in private mode in the constructor.
     */
    static final String VENDOR_PREF = "NfcVendorPrefs";
    /**
     * Settings.Global key read by loadListenTechMask; DEFAULT_LISTEN_MASK is used when the key is
     * unset.
     */
    static final String SETTINGS_LISTEN_MASK = "listenMask";
    static final int DEFAULT_LISTEN_MASK = 7;
    /**
     * Code of the message that handleMessage answers by restarting NFC.
     */
    static final int MSG_ESE_UNRECOVERABLE_ERROR = 22;

    protected final Context mContext;
    protected final NfcService mNfcService;
    /**
     * NfcService's own handler, shared as-is; it is a different handler from
     * mVendorNfcserviceHandler below.
     */
    protected final Handler mHandler;
    /**
     * Runs on the thread this constructor starts and passes each message to handleMessage.
     */
    protected final Handler mVendorNfcserviceHandler;
    protected final SharedPreferences mPrefs;
    protected final SharedPreferences.Editor mPrefsEditor;
    protected final SharedPreferences mVendorPrefs;
    protected SharedPreferences.Editor mVendorPrefsEditor;
    /**
     * The same map object NfcService holds, so entries either side adds are seen by both.
     */
    protected final HashMap<Integer, Object> mObjectMap;
    /**
     * This field, mAidRoutingManager, mNfcRecorderFactory and mSecureElementSelector are all null
     * until onNfcServiceInitDone sets them.
     */
    protected CardEmulationManager mCardEmulationManager;
    protected AidRoutingManager mAidRoutingManager;
    protected boolean mIsHceCapable;
    protected NfcRecorderFactory mNfcRecorderFactory;
    protected SecureElementSelector mSecureElementSelector;
    /**
     * Holds only features the chip host accepted, keyed by feature name.
     */
    private final HashMap<String, Boolean> mFeatureValues = new HashMap<>();

    public VendorNfcService(Context context, NfcService nfcService) {
        mContext = context;
        mNfcService = nfcService;
        mHandler = nfcService.mHandler;
        mObjectMap = nfcService.mObjectMap;
        mPrefs = nfcService.mPrefs;
        mPrefsEditor = mPrefs.edit();
        mVendorPrefs = context.getSharedPreferences(VENDOR_PREF, Context.MODE_PRIVATE);
        mVendorPrefsEditor = mVendorPrefs.edit();
        // Copied once here, so a later change to NfcService's flag is not seen.
        mIsHceCapable = nfcService.mIsHceCapable;
        // Each instance starts its own thread, whose looper backs mVendorNfcserviceHandler.
        HandlerThread thread = new HandlerThread("VendorNfcServiceHandler");
        thread.start();
        mVendorNfcserviceHandler = new Handler(thread.getLooper(), this::handleMessage);
    }

    public abstract DeviceHost getDeviceHost();

    public abstract VendorDeviceHost getChipDeviceHost();

    public abstract INativeNfcSecureElement getNativeNfcSecureElement();

    public abstract android.os.IBinder getNfcAdapterVendorInterface();

    public abstract String getVendorName();

    public abstract boolean doSetListenTechMask(int listenTechMask, int reason);

    public abstract void computeAndSetRoutingParameters();

    public abstract IRouteManager getRouteManager();

    public abstract boolean setRfConfig(String config);

    public abstract ArrayList<String> getAvailableSeList(boolean forTypeSIMMenu, int containerType,
            int opStatus);

    public abstract void applySelectSecurityElement(IRouteManager.SE se, boolean inline);

    public abstract void onSimActive(int simId);

    public abstract int getTagProtocol();

    public abstract int doNormalPollingMode(boolean normalMode);

    public abstract String getUnionPayChipInfo();

    public boolean routeAid(byte[] aid, int route, int aidInfo, int power) {
        // Goes to whatever DeviceHost the subclass returns, so its result is that host's answer.
        return getDeviceHost().routeAid(aid, route, aidInfo, power);
    }

    public boolean setFirmwareExitFrameTable(List<ExitFrame> exitFrames, int protectFrameSize) {
        // By default exit-frame tables are not supported; subclasses that support them override
        // this.
        return false;
    }

    /** NfcService has made its card-emulation manager; the vendor parts that need it start here. */
    public void onNfcServiceInitDone() {
        mCardEmulationManager = mNfcService.mCardEmulationManager;
        // If NfcService made no card-emulation manager, the routing manager also stays null and
        // clearRouting then does nothing.
        mAidRoutingManager = mCardEmulationManager != null
                ? mCardEmulationManager.getAidRoutingManager() : null;
        mNfcRecorderFactory = NfcRecorderFactory.getInstance();
        // The selector gets the restart lock held by the injector, so its work and NFC restarts
        // share one lock.
        mSecureElementSelector = new SecureElementSelector(mContext, this, getRestartNfcLock());
        // the selector's route ids are the NXP ones (host 0, eSE 1, UICC 2, UICC2 4); its report at
        // start-up (active by default) is the init call
        mSecureElementSelector.registerSecureElementCallBackListener(
                (routeId, isStartActive, activeByDefault) -> applySelectSecurityElement(
                        IRouteManager.SE.fromNxp(routeId), activeByDefault));
        // The listener is registered before init, so the start-up report made during init reaches
        // applySelectSecurityElement.
        mSecureElementSelector.init();
    }

    public void onNfcInitialized() {
        Log.d(TAG, "onNfcInitialized, vendor " + getVendorName());
        // The RF log configuration is pushed to the chip only when that logging feature is on;
        // otherwise the chip is left untouched.
        if (NfcRfLogController.getInstance().isFeatureEnable()) {
            getChipDeviceHost().setRfLogConfig(NfcRfLogController.getInstance().getRfLogConf());
        }
    }

    public void onNfcServiceRegister() {
        Log.d(TAG, "onNfcServiceRegister");
        EseSleepSwitch.getInstance().onNfcServiceRegister();
    }

    public void onNfcEnabled() {
        // The AID is added before routing is committed, so that the commit which follows can
        // include it.
        OplusNfcInjector.getInstance().addT4TNfceeAid();
        mNfcService.commitRouting(false);
    }

    public void beforeNfcDisable() {
        Log.d(TAG, "beforeNfcDisable");
    }

    /** Messages of the vendor handler and those NfcService does not handle itself. */
    public boolean handleMessage(Message msg) {
        // Any other message returns false, leaving it for the caller to handle.
        if (msg.what == MSG_ESE_UNRECOVERABLE_ERROR) {
            Log.e(TAG, "eSE unrecoverable error, restart NFC");
            restartNfc();
            return true;
        }
        return false;
    }

    public void onShutDownReceive() {
        Log.d(TAG, "onShutDownReceive");
        OplusNfcInjector.getInstance().mActiveOrDeactive.doPowerOffActive();
    }

    public void clearRouting() {
        // Null both before onNfcServiceInitDone and when NfcService has no card-emulation manager.
        if (mAidRoutingManager != null) {
            mAidRoutingManager.onNfccRoutingTableCleared();
        }
    }

    public void applyPreRfConfig() {
        Log.d(TAG, "applyPreRfConfig");
    }

    @Override
    public void onRfFieldValueNotify(String type, int value) {
        Log.d(TAG, "onRfFieldValueNotify " + type + "=" + value);
        if (NfcAntennaGuider.getInstance().isFeatureEnable()) {
            // The computed level is only logged; nothing else here uses it.
            int level = NfcAntennaGuider.getInstance().fieldLevelTransform(type, value);
            Log.d(TAG, "field level " + type + "=" + level);
        }
    }

    @Override
    public void notifyRfCriticalLog(String type, String data) {
        Log.e(TAG, "notifyRfCriticalLog " + type + ": " + data);
    }

    public boolean isNfcEnabled() {
        return mNfcService.isNfcEnabled();
    }

    public int loadListenTechMask() {
        // Read fresh on each call, so dump shows the stored setting rather than a cached value.
        return Settings.Global.getInt(mContext.getContentResolver(), SETTINGS_LISTEN_MASK,
                DEFAULT_LISTEN_MASK);
    }

    public SharedPreferences getVendorPrefs() {
        return mVendorPrefs;
    }

    public Object getRestartNfcLock() {
        return OplusNfcInjector.getInstance().mRestartNfcLock;
    }

    public void executeTask(int task) {
        mNfcService.executeTask(task);
    }

    public void restartNfc() {
        // The restart runs as an NfcService task rather than inline on the caller's thread.
        executeTask(NfcService.TASK_RESTART);
    }

    public void maybeDisconnectTarget() {
        mNfcService.maybeDisconnectTarget();
    }

    public void applyRouting(boolean force) {
        mNfcService.applyRouting(force);
    }

    public <T> T callNfcServiceMethod(String methodName, Object... args) {
        return OplusNfcInjector.getInstance().callNfcServiceMethod(methodName, args);
    }

    public NfcDiscoveryParameters getCurrentDiscoveryParameters() {
        return OplusNfcInjector.getInstance().getCurrentDiscoveryParameters();
    }

    public void setCurrentDiscoveryParameters(NfcDiscoveryParameters params) {
        OplusNfcInjector.getInstance().setCurrentDiscoveryParameters(params);
    }

    public int doOpenSecureElementConnection() {
        return getNativeNfcSecureElement().doOpenSecureElementConnection();
    }

    public void doDisconnect(int handle) {
        getNativeNfcSecureElement().doDisconnect(handle);
    }

    public boolean setForceSAK(boolean enable, int sak) {
        return getChipDeviceHost().setForceSAK(enable, sak);
    }

    public boolean setListenTechMask(int mask) {
        // Always passes reason 0 to the subclass.
        return doSetListenTechMask(mask, 0);
    }

    public boolean doSetHceTypeAConfig(boolean enable, byte[] atqa, byte[] sak, byte[] uid) {
        return getChipDeviceHost().setHceTypeAConfig(enable, atqa, sak, uid);
    }

    public boolean doSetDHAtqaSakUid(boolean enable, byte[] atqa, byte[] sak, byte[] uid) {
        // Makes the same chip-host call as doSetHceTypeAConfig with the same arguments.
        return getChipDeviceHost().setHceTypeAConfig(enable, atqa, sak, uid);
    }

    public boolean doSetDH85Config(boolean enable) {
        return getDeviceHost().setDH85Config(enable);
    }

    public boolean setPollingTechMask(int techMask) {
        // Only the host-routing flag is taken from the parameters NfcService computes for the
        // current screen state. The tech mask is the caller's, and every other field keeps its
        // builder default.
        NfcDiscoveryParameters params = mNfcService.computeDiscoveryParameters(mNfcService.mScreenState);
        return setDiscoveryParameter(NfcDiscoveryParameters.newBuilder().setTechMask(techMask)
                .setEnableHostRouting(params.shouldEnableHostRouting()).build(), true);
    }

    public boolean setDiscoveryParameter(NfcDiscoveryParameters params, boolean enable) {
        if (enable) {
            // The result of the DeviceHost call is not checked, so this method returns true
            // whether discovery was enabled or disabled.
            getDeviceHost().enableDiscovery(params, true);
        } else {
            getDeviceHost().disableDiscovery();
        }
        return true;
    }

    public boolean setNfcScreenState(int screenState, boolean isColdBoot) {
        // Also returns true without checking the DeviceHost's outcome.
        getDeviceHost().doSetScreenState(screenState, isColdBoot);
        return true;
    }

    public boolean startNxpExtendedFieldDetectMode(int detectionTimeout) {
        // Works only on an NxpDeviceHost chip host and succeeds when it returns 0; any other chip
        // host gives false.
        return getChipDeviceHost() instanceof NxpDeviceHost
                && ((NxpDeviceHost) getChipDeviceHost()).startExtendedFieldDetectMode(detectionTimeout) == 0;
    }

    public boolean stopNxpExtendedFieldDetectMode() {
        return getChipDeviceHost() instanceof NxpDeviceHost
                && ((NxpDeviceHost) getChipDeviceHost()).stopExtendedFieldDetectMode() == 0;
    }

    public boolean startTmsExtendedFieldDetectMode(int detectionTimeout) {
        // Default for chips without this mode; this and the three methods below return false
        // unless a subclass overrides them.
        return false;
    }

    public boolean stopTmsExtendedFieldDetectMode() {
        return false;
    }

    public boolean startTmsPrivateExtendedFieldDetectMode(int detectionTimeout) {
        return false;
    }

    public boolean stopTmsPrivateExtendedFieldDetectMode() {
        return false;
    }

    public boolean setFeature(String feature, boolean value) {
        // The cache changes only on success. E.g. if setFeature("x", true) succeeds and a later
        // setFeature("x", false) fails, getOplusFeatureValue("x") still returns true.
        boolean result = getChipDeviceHost().setFeature(feature, value);
        if (result) {
            mFeatureValues.put(feature, value);
        }
        return result;
    }

    public boolean getOplusFeatureValue(String feature) {
        // A feature never set successfully reads as false.
        return mFeatureValues.getOrDefault(feature, false);
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        // The listen mask printed here is the stored setting from loadListenTechMask, which may
        // differ from what was last sent to the chip.
        pw.println("Vendor NFC service: " + getVendorName() + ", chip " + NfcChipManager.CHIP_SET);
        pw.println("  listen mask: " + loadListenTechMask() + ", features: " + mFeatureValues);
    }
}
