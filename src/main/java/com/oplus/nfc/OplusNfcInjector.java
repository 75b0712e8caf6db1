/*
 * Provides a single vendor extension object for the platform NfcService. The constructor stores
 * the context, looper, NfcService and VendorNfcService, listens for the SE service-up broadcast,
 * and tries to build an NfcExtnsService by reflection. initOplusNfcService must run next: it
 * creates the handlers, starts the feature singletons, and registers an NFC stack observer that
 * reruns enable-time setup on a background HandlerThread. Other code reaches NfcService's private
 * fields and methods through getNfcServiceField and callNfcServiceMethod, which return null when
 * reflection fails. getInstance throws until the constructor has run, and a second construction
 * also throws.
 */
package com.oplus.nfc;

import android.annotation.NonNull;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;

import com.android.nfc.NfcDiscoveryParameters;
import com.android.nfc.NfcInjector;
import com.android.nfc.NfcService;
import com.android.nfc.VendorNfcService;
import com.android.nfc.vendor.VendorUtils;
import com.oplus.nfc.alipayTouch.AlipayTouchManager;
import com.oplus.nfc.antenna.NfcAntennaGuider;
import com.oplus.nfc.cardetectce.CarDetectManager;
import com.oplus.nfc.cardetectce.CccManager;
import com.oplus.nfc.common.NfcCardEmulationEventDispatcher;
import com.oplus.nfc.common.NfcChipDeviceImpl;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.OplusNfcDiagnostics;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.dispatch.NfcDispatchManager;
import com.oplus.nfc.dispatch.OplusNotificationManager;
import com.oplus.nfc.hceaccesscard.HceAccessCard;
import com.oplus.nfc.log.NfcOlcManager;
import com.oplus.nfc.nearsensor.NfcNearSensorControlPollingManager;
import com.oplus.nfc.operator.OplusNfcSwitchManager;
import com.oplus.nfc.records.NfcAccessCardRecorder;
import com.oplus.nfc.records.NfcBusCardRecorder;
import com.oplus.nfc.rfconfig.NfcUpdateConfigUtil;
import com.oplus.nfc.rfevents.NfcRfEventStateMachine;
import com.oplus.nfc.romupdate.NfcRomUpdateHelper;
import com.oplus.nfc.smartswitchcard.AidSwitchManager;
import com.oplus.nfc.smartswitchcard.NfcSwitchCardDispatcher;
import com.oplus.nfc.smartswitchcard.StrProfileSave;
import com.oplus.nfc.str.StrProfileMatch;
import com.oplus.nfc.str.StrProfileParser;
import com.oplus.nfc.taptoshare.TapToShareEvent;
import com.oplus.nfc.util.EseCollectLog;
import com.oplus.nfc.util.NciParser;
import com.oplus.nfc.util.NfcAppAccessControl;
import com.oplus.nfc.util.NfcAppSwitchMonitor;
import com.oplus.nfc.util.NfcPowerMonitor;
import com.oplus.nfc.util.NfcThreadRunner;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Vendor layer for
 * {@link android.content.Context#NFC_SERVICE} (NfcService).
 */
public class OplusNfcInjector {
    private static final String TAG = "OplusNfcInjector";
    static final String T4T_NFCEE_AID = "D2760000850101";
    public static String mAddOrRemovePackageName = "";
    public Object mRestartNfcLock = new Object();
    /**
     * Set once by the constructor and never cleared here, so only one injector can exist per
     * process.
     */
    private static OplusNfcInjector sInstance;
    /**
     * Static so getVendorNfcService works without an instance. It may be null, which is why each
     * use below checks it first.
     */
    private static VendorNfcService mVendorNfcService;
    /**
     * Background thread whose looper backs mThreadHandler. Every stack-event callback posts its
     * work there rather than running it on the dispatcher's thread.
     */
    private HandlerThread mThreadHandlerThread;
    private Handler mThreadHandler;
    protected final NfcService mNfcService;
    /**
     * Bound to the looper given to the constructor, and wrapped by mNfcThreadRunner.
     */
    private Handler mNfcHandler;
    private Looper mMainLooper;
    private final Context mContext;
    /**
     * Filled in initCoreContext. getState and isNfcEnabled fetch it again if it is still null.
     */
    private NfcAdapter mNfcAdapter;
    private NfcThreadRunner mNfcThreadRunner;
    private OplusNfcSwitchManager mNfcSwitchManager;
    private NfcAppSwitchMonitor mNfcAppSwitchMonitor;

    /**
     * Together with ROUTE_ID_T4T_NFCEE, this is passed to routeAids by addT4TNfceeAid as the
     * matching option and route for T4T_NFCEE_AID.
     */
    private int AID_MATCHING_EXACT_ONLY = 0x02;
    private int ROUTE_ID_T4T_NFCEE = 0x7F;
    private static final String ACTION_SE_SERVICE_UP =
            "android.nfc.seservice.intent.action.SERVICE_UP";
    /**
     * When the SE service comes up, reconnects through NfcInjector and replaces mActiveOrDeactive
     * with a freshly initialised task. With a null scheduler, onReceive runs on the main thread.
     */
    private final BroadcastReceiver mSeServiceUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,
                Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_SE_SERVICE_UP)) {
                if(NfcService.DBG) {
                   Log.e(TAG, "ACTION_SE_SERVICE_UP received, rebind");
                }
                // A RemoteException is only logged, and the task below is still rebuilt.
                try {
                   NfcInjector.getInstance().connectToSeService();
                } catch  (RemoteException e) {
                   Log.e(TAG, "RemoteException", e);
                }
                mActiveOrDeactive = new  ActiveOrDeactiveTask(mContext);
                mActiveOrDeactive.init();
            }
        }
    };
    /* optional NfcExtnsService instance, created by reflection */
    Object mNfcExtnsObj;
    /**
     * Can be set even when construction fails, for example when the constructor is missing. Test
     * mNfcExtnsObj, not this field, to know whether the extension exists.
     */
    Class mNfcExtnsClass;
    public static final String PREF = "NfcServicePrefs";
    public static final int MSG_EFDM_EVT_TIMEOUT = 0x56;
    public ActiveOrDeactiveTask mActiveOrDeactive;
    public NfcAppAccessControl mNfcAppAccessControl;

    /**
     * Throws if an instance already exists. It does only light setup; the handlers and feature
     * objects wait for initOplusNfcService.
     */
    public OplusNfcInjector(@NonNull Context context, @NonNull Looper looper,
            NfcService nfcService, VendorNfcService vendorService, int bondBlePluginType) {
        if (sInstance != null) {
            throw new IllegalStateException("Oplus Nfc injector instance not null");
        }
        mContext = context;
        mMainLooper = looper;
        mNfcService = nfcService;
        // Published before the receiver and reflection steps. If a later step throws, the instance
        // stays registered, and a second attempt fails with IllegalStateException.
        sInstance = this;
        mVendorNfcService = vendorService;
        // Exported so the broadcast from the SE service's own process can arrive.
        context.registerReceiver(mSeServiceUpReceiver, new IntentFilter(ACTION_SE_SERVICE_UP),
                null, null, Context.RECEIVER_EXPORTED);

        try {
            Object [] parm = new Object[1];
            parm[0] = mContext;
            // The extension is optional. A missing class is logged at debug level, while other
            // failures are logged as errors and leave mNfcExtnsObj null.
            mNfcExtnsClass = Class.forName("com.android.nfc.NfcExtnsService");
            Constructor<?> nfcServiceExtnsConstructor = mNfcExtnsClass.
                    getDeclaredConstructor(Context.class);
            mNfcExtnsObj = nfcServiceExtnsConstructor.newInstance(parm);
        } catch (ClassNotFoundException | IllegalAccessException e) {
                Log.d(TAG, "NfcExtnsService not found");
        } catch (java.lang.InstantiationException e) {
               Log.e(TAG, "NfcExtnsService object Instantaiation failed");
        } catch (NoSuchMethodException e) {
               Log.e(TAG, " NoSuchMethodException");
        } catch (InvocationTargetException e) {
               Log.e(TAG, " InvocationTargetException");
        }
        mNfcAppAccessControl = new NfcAppAccessControl(mContext, "nfcsvc_access.xml");
        mNfcAppSwitchMonitor = new NfcAppSwitchMonitor(mContext);
    }

    /**
     * Throws instead of returning null, so callers can't use the injector before construction.
     */
    public static OplusNfcInjector getInstance() {
        OplusNfcInjector injector = sInstance;
        if (injector == null) {
            throw new IllegalStateException("Oplus Nfc injector instance null");
        }
        return injector;
    }


    /**
     * The core context comes first because initFeatureContext registers a stack observer that
     * posts to mThreadHandler, which is created in initCoreContext.
     */
    public void initOplusNfcService() {
        initCoreContext();
        initFeatureContext();
        Log.d(TAG, "OplusNfcService init completed");
    }

    /**
     * 初始化必要的Context
     */
    private void initCoreContext() {
        mNfcHandler = new Handler(this.mMainLooper);
        mThreadHandlerThread = new HandlerThread("OplusNfcThreadHandler");
        mThreadHandlerThread.start();
        // The feature and stack callbacks post their background work to this handler.
        mThreadHandler = new RunnerHandler(mThreadHandlerThread.getLooper());
        mNfcThreadRunner = new NfcThreadRunner(mNfcHandler);
        // The dispatchers register their callbacks here, before initFeatureContext adds observers
        // to them.
        NfcStackEventDispatcher.getInstance().registerCallback();
        NfcCardEmulationEventDispatcher.getInstance().registerCallback();
        NfcRomUpdateHelper.getInstance().init();
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        OplusNfcDiagnostics.setStrictDebugModeIfNeed();
    }

    /**
     * 初始化个性化功能相关数据
     */
    private void initFeatureContext() {
        NfcUpdateConfigUtil.getInstance().init(mContext);
        mNfcSwitchManager = new OplusNfcSwitchManager();
        StrProfileMatch.getInstance();
        StrProfileParser.getInstance().init();
        NfcOlcManager.getInstance(mContext);
        // Uses the singleton's context, which is the same object as mContext.
        StrProfileSave mStrProfileSave = new StrProfileSave(OplusNfcInjector.getInstance().getContext());
        mStrProfileSave.copyAidProfileToUidProfile();
        NfcSwitchCardDispatcher.getInstance();
        NfcAccessCardRecorder.getInstance().init();
        NciParser.getInstance().init();
        NfcBusCardRecorder.getInstance().init();
        NfcAccessCardRecorder.getInstance().init();
        HceAccessCard.getInstance().init();
        NfcDispatchManager.getInstance().init();
        OplusNotificationManager.getInstance().init(mContext);
        NfcNearSensorControlPollingManager.getInstance();
        OplusWalletObserver.getInstance();
        CarDetectManager.getInstance();
        CccManager.getInstance();
        // This task may later be replaced by mSeServiceUpReceiver when the SE service comes up.
        mActiveOrDeactive = new  ActiveOrDeactiveTask(mContext);
        mActiveOrDeactive.init();
        // Must run after initCoreContext, because the callbacks it registers post to
        // mThreadHandler.
        initNfcStackRegister();
        TapToShareEvent.getInstance();
        AlipayTouchManager.getInstance();
        NfcPowerMonitor.getInstance();
        NfcAntennaGuider.getInstance().init();
        NfcRfEventStateMachine.getInstance();
        EseCollectLog.getInstance(mContext).init();
    }

    /**
     * Routes T4T_NFCEE_AID to ROUTE_ID_T4T_NFCEE with exact matching. The power state is read from
     * NfcService's private getT4tNfceePowerState by reflection.
     */
    public void addT4TNfceeAid() {
        Log.i(TAG, "Add T4T Nfcee AID");
        Integer T4TPowerState = callNfcServiceMethod("getT4tNfceePowerState");
        mNfcService.routeAids(T4T_NFCEE_AID, ROUTE_ID_T4T_NFCEE,
                              AID_MATCHING_EXACT_ONLY, T4TPowerState);
    }

    private void initNfcStackRegister() {
        NfcStackEventDispatcher.getInstance().registerNfcStackObserver(new NfcStackEventDispatcher.INfcStackCallback() {
            @Override
            public void onBootFinished(int status) {
                if(NfcService.DBG) {
                   Log.d(TAG, "onBootFinished callback, status == " + status);
                }
                // The check runs later on the background thread, so setup happens only if boot
                // succeeded (status 0) and the adapter still reports enabled at that moment.
                mThreadHandler.post(new Runnable() {
                   @Override
                   public void run() {
                        if (status == 0 && isNfcEnabled()) {
                            initWhenNfcEnabled();
                        }
                   }
                });
            }

            @Override
            public void onEnableFinished(int status) {
                if(NfcService.DBG) {
                   Log.d(TAG, "onEnableFinished callback, status == " + status);
                }
                // A successful enable runs the setup without checking isNfcEnabled again.
                if (status == 0) {
                    mThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initWhenNfcEnabled();
                        }
                    });
                }
            }

            @Override
            public void onDisableFinished(int status) {
                if(NfcService.DBG) {
                  Log.d(TAG, "onDisableFinished callback, status == " + status);
                }
                // Runs only after the stack reports a successful disable, even though the vendor
                // method is named beforeNfcDisable.
                if (status == 0) {
                    mThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                           if (mVendorNfcService != null) {
                               mVendorNfcService.beforeNfcDisable();
                           }
                        }
                    });
                }
            }
        });
    }

    /**
     * Re-fetches the default adapter when none is cached, then returns its state.
     */
    public int getState() {
        if (mNfcAdapter != null) {
            return mNfcAdapter.getAdapterState();
        } else {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
            return mNfcAdapter.getAdapterState();
        }
    }

    public boolean isNfcEnabled() {
        if (mNfcAdapter != null) {
            return mNfcAdapter.isEnabled();
        } else {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
            return mNfcAdapter.isEnabled();
        }
    }

    /**
     * Delegates to NfcService's private method through callNfcServiceMethod.
     */
    public boolean isTagPresent() {
        return callNfcServiceMethod("isTagPresent");
    }

    /**
     * The Boolean argument's class is turned into a parameter type by VendorUtils.getObjectClass.
     * The lookup succeeds only if that matches the declared signature.
     */
    public void commitRouting(boolean force) {
        callNfcServiceMethod("commitRouting", force);
    }

    public int getUserId() {
        return callNfcServiceMethod("getUserId");
    }

    public static VendorNfcService getVendorNfcService() {
        return mVendorNfcService;
    }

    public boolean isSEServiceAvailable() {
        return callNfcServiceMethod("isSEServiceAvailable");
    }

    /**
     * Reads the private field under the NfcService monitor. setCurrentDiscoveryParameters writes
     * it under the same lock.
     */
    public NfcDiscoveryParameters getCurrentDiscoveryParameters() {
        synchronized (mNfcService) {
            return getNfcServiceField("mCurrentDiscoveryParameters");
        }
    }

    public void setCurrentDiscoveryParameters(NfcDiscoveryParameters nfcDiscoveryParameters) {
        synchronized (mNfcService) {
            mNfcService.mCurrentDiscoveryParameters = nfcDiscoveryParameters;
        }
    }

    public Context getContext() {
        return mContext;
    }

    public Looper getMainLooper() {
        return mMainLooper;
    }

    /**
     * Looks up only fields declared on NfcService itself. Any failure, such as a missing name, is
     * logged and gives null. The cast is unchecked, so a wrong T fails with ClassCastException
     * where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public <T> T getNfcServiceField(String fileName) {
        try {
            Field f = NfcService.class.getDeclaredField(fileName);
            f.setAccessible(true);
            return (T) f.get(mNfcService);
        } catch (Exception e) {
            Log.e(TAG, String.format("get field [%s] failed, %s", fileName,
                    e.getLocalizedMessage()));
        }
        return null;
    }

    public HandlerThread getThreadHandlerThread() {
        return mThreadHandlerThread;
    }

    @SuppressWarnings("unchecked")
    public <T> T callNfcServiceMethod(String methodName, Object... args) {
        Method method;
        try {
            method = NfcService.class.getDeclaredMethod(
                    methodName, Arrays.stream(args).map(VendorUtils::getObjectClass).toArray(Class[]::new));
            method.setAccessible(true);
            // Void methods return null here. Exceptions thrown inside the target arrive wrapped in
            // InvocationTargetException and are logged like lookup failures, so null can mean
            // either outcome.
            return (T) method.invoke(mNfcService, args);
        } catch (Exception e) {
            Log.e(TAG, "callNfcServiceMethod " + methodName + ", failed:" + e.getLocalizedMessage());
        }
        return null;
    }
    
    public NfcThreadRunner getNfcThreadRunner() {
        return mNfcThreadRunner;
    }

    /**
     * Runs on the background thread and does nothing without a vendor service. The listen tech
     * mask is loaded from the vendor and set on the chip before the pre-RF config is applied. The
     * tap-to-share and DH-parameter steps follow.
     */
    private void initWhenNfcEnabled() {
        if (mVendorNfcService != null) {
            mVendorNfcService.onNfcEnabled();
            int listenTechMask = mVendorNfcService.loadListenTechMask();
            if(NfcService.DBG) {
               Log.d(TAG, "setListenTechMask in Nfc enable,listenMask == " + listenTechMask);
            }
            NfcChipDeviceImpl.getInstance().setListenTechMask(listenTechMask);
            mVendorNfcService.applyPreRfConfig();
            TapToShareEvent.getInstance().enableAPLWhenOnlyFPL();
            TapToShareEvent.getInstance().applySTR();
            Log.i(TAG, "setDhParametersWhenNfcEnabled when nfc enable");
            AidSwitchManager.getInstance().setDhParametersWhenNfcEnabled();
        }
    }

    public boolean isEntryWalletReadCard(){
       return mNfcAppSwitchMonitor.isEntryWalletReadCard();
    }

    /**
     * Writes diagnostics, then dispatch and ROM-update state, and finally the vendor dump if a
     * vendor service is present.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        OplusNfcDiagnostics.dump(fd, pw, args);
        NfcDispatchManager.getInstance().dump(fd, pw, args);
        NfcRomUpdateHelper.getInstance().dump(fd, pw, args);
        if (mVendorNfcService != null) {
            mVendorNfcService.dump(fd, pw, args);
        }
    }
}
