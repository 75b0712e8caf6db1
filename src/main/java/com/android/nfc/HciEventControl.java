/*
 * Routes contactless transaction events from the SIM and the embedded secure element to
 * applications, and checks callers against certificates held on the SIM. SIM events go through
 * dispatchSecureEvent. It builds two intents, gathers candidate receivers or activities from the
 * package manager, and asks the bound smartcard service through isConnectionAllowed which packages
 * may receive the event. It then broadcasts to every allowed receiver, or starts the first allowed
 * activity. Embedded-element events go to sendOrderedBroadcast, which picks targets from
 * card-emulation registrations and payment settings. Most paths first call waitForSmartcardService
 * so the service binding exists, and isAllowed matches app signatures against mCertCache, which
 * loadCerts fills from the SIM and the hot-swap receiver clears.
 */
package com.android.nfc;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.nfc.INfcHciEventCallback;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;

import com.android.nfc.cardemulation.CardEmulationManager;
import com.samsung.android.nfc.mpos.IMPOSAdapterCallbacks;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.simalliance.openmobileapi.service.ISmartcardService;
import org.simalliance.openmobileapi.service.ISmartcardServiceCallback;
import org.simalliance.openmobileapi.service.SmartcardError;

/**
 * One instance holds the smartcard-service binding, the per-reader multi-event flags and the SIM
 * certificate cache. The constructor must finish before any dispatch, because it may rewrite the
 * intent names and reader strings that later methods read.
 */
public class HciEventControl {
    static final String TAG = "NfcServiceHciEventControl";
    static final boolean DBG = NfcService.DBG;

    private static final String NFC_PERMISSION = android.Manifest.permission.NFC;
    private static final String ADMIN_PERM = android.Manifest.permission.WRITE_SECURE_SETTINGS;
    private static final String ADMIN_PERM_ERROR = "WRITE_SECURE_SETTINGS permission required";
    /**
     * These four fields start with the default names and are replaced by the legacy values in the
     * constructor when mIsLegacy is set. Every intent build, extra lookup and permission check
     * below reads the fields, not the constants.
     */
    private String TRANSACTION_PERMISSION = "com.garvivan.services.nfc.permission.TRANSACTION_EVENT";
    private String ACTION_TRANSACTION_EVENT = "com.garvivan.services.nfc.action.TRANSACTION_EVENT";
    private String TRANSACTION_EXTRA_AID = "com.garvivan.services.nfc.extra.AID";
    private String TRANSACTION_EXTRA_DATA = "com.garvivan.services.nfc.extra.DATA";

    private static final String LEGACY_TRANSACTION_PERMISSION = "android.permission.NFC_TRANSACTION";
    private static final String LEGACY_ACTION_TRANSACTION_EVENT = "android.nfc.action.TRANSACTION_DETECTED";
    private static final String LEGACY_TRANSACTION_EXTRA_AID = "android.nfc.extra.AID";
    private static final String LEGACY_TRANSACTION_EXTRA_DATA = "android.nfc.extra.DATA";

    /**
     * Used only by the two callback overloads of checkAndSendIntent. Those hand an intent to a
     * remote callback instead of broadcasting it.
     */
    private static final String MPOS_ACTION_TRANSACTION_EVENT = "com.samsung.nfc.mpos.action.TRANSACTION_EVENT";
    private static final String MPOS_TRANSACTION_EXTRA_AID = "com.samsung.nfc.mpos.extra.AID";
    private static final String MPOS_TRANSACTION_EXTRA_DATA = "com.samsung.nfc.mpos.extra.DATA";

    private final Context mContext;
    private final CardEmulationManager mCardEmulationManager;
    private final ActivityManager mAM;
    private final IActivityManager mIAM;
    private final PackageManager mPM;
    private static final String ESE = "eSE";
    private static final String SIM = "SIM";
    private static final String HOT_SWAP = "com.samsung.intent.action.QCOMHOTSWAP";
    /**
     * Read once in the constructor, which calls equalsIgnoreCase on it, so getSecureEventType()
     * must not return null.
     */
    private String mSecureEventType = null;
    private boolean mIsLegacy = false;

    /**
     * Integer reader codes accepted by checkAndSendIntent(int, ...). The READER_*_S strings below
     * are the reader names passed to the smartcard service and used as mMultiEvt keys. They are
     * static and mutable, so the constructor's rename affects every instance.
     */
    static final int READER_SIM = 0;
    static final int READER_ESE = 1;

    static String READER_SIM_S = "SIM1";
    static String READER_ESE_S = "eSE1";

    /**
     * Volatile because the connection callback writes it and other threads read it, including the
     * thread polling in waitForSmartcardService.
     */
    private volatile ISmartcardService mSmartcardService;
    /**
     * True when the persisted property is "static" or unset. Static mode binds in the constructor
     * and after emergency mode ends. Dynamic mode binds only through checkBind and unbinds through
     * checkUnBind.
     */
    private boolean mStaticBinding = true;
    /**
     * Set true both when bindService accepts the request and when the connection arrives, and
     * cleared on disconnect or unbind. While it is false, waitForSmartcardService stops waiting
     * early.
     */
    private boolean mServiceBinded = false;
    /**
     * Reader name to flag. A TRUE value makes dispatchSecureEvent broadcast to every allowed
     * receiver instead of starting one activity. A missing key counts as false.
     */
    private final HashMap<String, Boolean> mMultiEvt = new HashMap<String, Boolean>();
    /**
     * Keyed by reader, though only the SIM key is ever stored. It holds raw certificate signature
     * bytes read from the SIM, and an empty map means nothing is loaded yet. Writes and the clear
     * are guarded by the map's own lock.
     */
    private final HashMap<String, List<byte[]>> mCertCache = new HashMap<String, List<byte[]>>();

    private final ServiceConnection mSmartcardConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (DBG) Log.i(TAG, "onServiceConnected");
            try {
                // If the interface class cannot be loaded, the error is logged and
                // mSmartcardService stays null, so later waits time out instead of crashing the
                // service.
                mSmartcardService = ISmartcardService.Stub.asInterface(service);
                mServiceBinded = true;
            } catch (NoClassDefFoundError e) {
                Log.e(TAG, "NoClassDefFoundError", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (DBG) Log.i(TAG, "onServiceDisconnected");
            mSmartcardService = null;
            mServiceBinded = false;
        }
    };

    /**
     * Handles two broadcasts: the end of emergency mode, which restores the binding, and SIM
     * hot-swap, which drops cached SIM certificates.
     */
    private final BroadcastReceiver mBroadcastReceiverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            final String action = intent.getAction();
            if ("com.samsung.intent.action.EMERGENCY_STATE_CHANGED".equals(action)) {
                final int reason = intent.getIntExtra("reason", 0);
                // Reason 3 only logs. Reason 5 (disabled) re-establishes the binding, and any
                // other reason is ignored.
                if(reason == 3) {
                    if(DBG) Log.d(TAG,"emergency mode enabled");
                }
                else if(reason == 5) {
                    if(DBG) Log.d(TAG,"emergency mode disabled");
                    // Static mode rebinds unconditionally. Dynamic mode rebinds only if the system
                    // property shows a binding existed, since bindSmartcardService sets it to
                    // "true" and unbindSmartcardService sets it to "false".
                    if (mStaticBinding) {
                        bindSmartcardService();
                    } else {
                        /* rebind only if the service had been bound before */
                        if ("true".equals(SystemProperties.get("nfc.smartcard.binded", "false"))){
                            checkBind();
                        }
                    }
                }
            } else if (HOT_SWAP.equals(action)) {
                boolean reason = false;  // true if a SIM card has been inserted
                int slot = 0;

                // A missing REASON extra reads as false and is handled as a removal.
                reason = intent.getBooleanExtra("REASON", false);
                slot = intent.getIntExtra("SIMSLOT", 0);

                if (reason) {
                    Log.i(TAG, "SIM inserted, slot:" + slot);
                } else {
                    Log.i(TAG, "SIM removed, slot:" + slot);
                    // Clearing on removal forces isAllowed to reload certificates, so a later SIM
                    // is never matched against the previous card's list.
                    synchronized (mCertCache) {
                        mCertCache.clear();
                    }
                }
            }
        }
    };

    /**
     * The order matters: feature values decide the reader strings and intent names before the
     * receiver is registered, and static-mode binding comes last.
     */
    public HciEventControl(Context context, CardEmulationManager emulationManager) {
            mContext = context;
            mCardEmulationManager = emulationManager;
            mAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            mIAM = ActivityManagerNative.getDefault();
            mPM = mContext.getPackageManager();
            mStaticBinding = "static".equals(SystemProperties.get("persist.nfc.smartcard.bind", "static"));

            mSecureEventType = NfcFeatureUtil.getInstance().getSecureEventType();
            mIsLegacy = mSecureEventType.equalsIgnoreCase("GSMA");
            // Either condition renames both reader strings, and the new values then key mMultiEvt
            // and drive URI selection in buildIntent and buildPartIntent.
            if(mSecureEventType.equalsIgnoreCase("ISIS") || NfcFeatureUtil.getInstance().supportFelica()){
                READER_SIM_S = "SIM - UICC";
                READER_ESE_S = "eSE - SmartMX";
            }

            if(mIsLegacy){
                Log.i(TAG, "use a legacy name");
                TRANSACTION_PERMISSION = LEGACY_TRANSACTION_PERMISSION;
                ACTION_TRANSACTION_EVENT = LEGACY_ACTION_TRANSACTION_EVENT;
                TRANSACTION_EXTRA_AID = LEGACY_TRANSACTION_EXTRA_AID;
                TRANSACTION_EXTRA_DATA = LEGACY_TRANSACTION_EXTRA_DATA;
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.samsung.intent.action.EMERGENCY_STATE_CHANGED");
            filter.addAction(HOT_SWAP);
            mContext.registerReceiver(mBroadcastReceiverReceiver, filter);
            if(mStaticBinding)
            	bindSmartcardService();
    }

    /**
     * No-op in static mode, where the binding is managed by the constructor and the emergency
     * receiver.
     */
    void checkBind() {
        /*
         * If the service is in dynamic binding mode
         */
        if (!mStaticBinding && mSmartcardService == null) {
            bindSmartcardService();
        }
    }

    /**
     * Only drops a live connection in dynamic mode. Static bindings are never released here.
     */
    void checkUnBind() {
        /*
         * If the service is in dynamic binding mode
         */
        if (!mStaticBinding && mSmartcardService != null) {
            unbindSmartcardService();
        }
    }

    /**
     * Tries the BIND_SERVICE action first, then the interface-name action, both restricted to the
     * service package. A true return from bindService only means the request was accepted, and
     * mSmartcardService is filled later by onServiceConnected.
     */
    private void bindSmartcardService() {
        if (DBG) Log.d(TAG, "bindSmartcardService");
        final String PACKAGE = "org.simalliance.openmobileapi.service";

        Intent intent = new Intent("org.simalliance.openmobileapi.BIND_SERVICE");
        intent.setPackage(PACKAGE);
        if (mContext.getApplicationContext().bindService(intent, mSmartcardConnection, Context.BIND_AUTO_CREATE)) {
            if (DBG) Log.i(TAG, "bindService success");
            mServiceBinded = true;
        } else {
            intent = new Intent("org.simalliance.openmobileapi.service.ISmartcardService");
            intent.setPackage(PACKAGE);
            if (mContext.getApplicationContext().bindService(intent, mSmartcardConnection, Context.BIND_AUTO_CREATE)) {
                if (DBG) Log.i(TAG, "bindService success");
                mServiceBinded = true;
            } else {
                if (DBG) Log.i(TAG, "bindService failed");
                mServiceBinded = false;
            }
        }
        if (mServiceBinded) {
            // The property records a successful bind so the emergency-mode receiver can decide
            // whether to rebind in dynamic mode.
            SystemProperties.set("nfc.smartcard.binded", "true");
        }

    }

    private void unbindSmartcardService() {
        if (DBG) Log.d(TAG, "unbindSmartcardService");
        // unbindService is called only when a binding was recorded. The state and property are
        // always reset, even without a binding.
        if (mServiceBinded && mSmartcardConnection != null) {
            mContext.getApplicationContext().unbindService(mSmartcardConnection);
        }
        mSmartcardService = null;
        mServiceBinded = false;

        SystemProperties.set("nfc.smartcard.binded", "false");
    }

    /**
     * Returns true at once when connected. Otherwise it binds if needed and polls up to 6 times
     * with a 500 ms wait each, about 3 s at most, stopping early on connection or when the binding
     * flag drops. The caller's thread blocks meanwhile. Connection callbacks arrive on the main
     * thread, so a caller on that thread cannot see the connection appear during the wait.
     */
    private boolean waitForSmartcardService() {
        if (mSmartcardService == null) {
            if (!mServiceBinded) bindSmartcardService();
            final int MAX_COUNT = 6;

            for (int i = 0; i < MAX_COUNT; i++) {
                if (mSmartcardService != null || !mServiceBinded) break;
                if (DBG) Log.i(TAG, "waiting for connection");
                synchronized (mSmartcardConnection) {
                    try {
                        // The wait needs the monitor of mSmartcardConnection, hence the
                        // synchronized block. An interrupt is logged and the loop goes on to its
                        // next pass.
                        mSmartcardConnection.wait(500);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "error", e);
                    }
                }
            }

            if (mServiceBinded && mSmartcardService != null) {
                return true;
            } else {
                Log.w(TAG, "service not connected");
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an all-false array of pkgs.length when the service cannot be reached, so callers can
     * index it by package position either way.
     */
    boolean[] isEvtAllowed(String reader, Intent intent, String[] pkgs) {
        if (!waitForSmartcardService()) {
            boolean[] boolArray = new boolean[pkgs.length];
            return boolArray;
        }
        return isConnectionAllowed(reader, intent, pkgs);
    }

    /**
     * Asks the service about one package with a null AID and returns its single answer. It returns
     * false on null arguments, a null result or any exception. It does not wait for the binding,
     * so a null service lands in the catch and yields false.
     */
    boolean checkPermission(String reader, String pkg) {
        boolean res = false;
        if (reader != null && pkg != null) {
            Log.i(TAG, "check and send intent for mPOS");
            try {
                ISmartcardServiceCallback callback = new ISmartcardServiceCallback.Stub() {};
                SmartcardError error = new SmartcardError();
                String[] pkgs = new String[1];
                pkgs[0] = pkg;
                boolean[] result = mSmartcardService.isNFCEventAllowed(reader, null, pkgs, callback, error);
                if (result == null) {
                    Log.w(TAG, "return null by " + checkForException(error));
                } else {
                    Log.d(TAG, "result is " + result[0]);
                    res = result[0];
                }
            } catch (Exception e) {
                Log.e(TAG,
                        "there was a problem during executing permission check",
                        e);
            }
        } else {
            Log.e(TAG, "reader or pkg is null");
        }
        return res;
    }

    /**
     * Hands the event to the registered mPOS callback without any package permission check.
     * resumeAppSwitches comes first so the receiving app can bring up UI right away. Callback
     * failures are logged and not rethrown.
     */
    void checkAndSendIntent(INfcHciEventCallback callback,
            NfcDispatcher dispatcher, byte[] aid, byte[] data) {
        Log.i(TAG, "check and send intent for mPOS");
        if (callback != null && dispatcher != null) {
            dispatcher.resumeAppSwitches();

            Intent intent = new Intent();
            intent.setAction(MPOS_ACTION_TRANSACTION_EVENT);
            intent.putExtra(MPOS_TRANSACTION_EXTRA_AID, aid);
            intent.putExtra(MPOS_TRANSACTION_EXTRA_DATA, data);
            // Lets the intent reach packages in the stopped state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            try {
                callback.onHciEvtTrasactionDetected(intent);
            } catch (Exception e) {
                Log.e(TAG, "exception occured", e);
            }
        } else {
            Log.e(TAG, "hciCallback or mNfcDispatcher is null");
        }
    }

    /**
     * Same flow as the overload above, for the adapter callback interface.
     */
    void checkAndSendIntent(IMPOSAdapterCallbacks callbacks,
            NfcDispatcher dispatcher, byte[] aid, byte[] data) {
        Log.i(TAG, "check and send intent for mPOS");
        if (callbacks != null && dispatcher != null) {
            dispatcher.resumeAppSwitches();

            Intent intent = new Intent();
            intent.setAction(MPOS_ACTION_TRANSACTION_EVENT);
            intent.putExtra(MPOS_TRANSACTION_EXTRA_AID, aid);
            intent.putExtra(MPOS_TRANSACTION_EXTRA_DATA, data);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            try {
                callbacks.onHciEvtTrasactionDetected(intent);
            } catch (Exception e) {
                Log.e(TAG, "exception occured", e);
            }
        } else {
            Log.e(TAG, "callbacks or mNfcDispatcher is null");
        }
    }

       /* check a SIM type
     * find and send Broadcast or Start Activity
     */
    void checkAndSendIntent(int reader, byte[] aid, byte[] data) {
        // Dispatches by reader code. If the service is not connected within the wait, the event is
        // dropped silently. Exceptions from either path are logged and swallowed.
        if (DBG) Log.d(TAG, "check and send intent");
        if (waitForSmartcardService()) {
            try{
                if(reader == READER_SIM){
                    dispatchSecureEvent(READER_SIM_S, aid, data);
                }else if (reader == READER_ESE){
                    // The embedded-element path waits for the service but never queries it per
                    // package. Its targets come from card-emulation registrations instead.
                    if(sendOrderedBroadcast(aid,  data)){
                        Log.d(TAG, "transfer success");
                    }else{
                        Log.d(TAG, "transfer failed");
                    }
                }else{
                    Log.e(TAG, "unknown reader " + reader);
                }
            }catch(Exception e){
                Log.e(TAG, "Exception", e);
            }
        }
    }

  
    /**
     * Builds a full intent whose URI ends in the AID, plus a partial one whose URI stops at the
     * reader, so filters matching either form are found. mMultiEvt then selects broadcasting to
     * every allowed receiver or starting one allowed activity.
     */
    private void dispatchSecureEvent(String reader, byte[] aid, byte[] data){
        Intent intent = buildIntent(reader, aid, data);
        Intent intent2 = buildPartIntent(reader, aid, data);
        List<ResolveInfo> ri = null;

        try{
            // Lifts any app-switch block so a started activity is not delayed. A RemoteException
            // here is ignored and dispatch continues.
            mIAM.resumeAppSwitches();
        }catch(RemoteException e){
        }

        if(Boolean.TRUE.equals(mMultiEvt.get(reader))){
            // Merges manifest receivers for both intents, then packages with runtime-registered
            // receivers. The runtime ones are wrapped by buildResolveInfo with only a package
            // name.
            ri = mPM.queryBroadcastReceivers(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
            ri.addAll(mPM.queryBroadcastReceivers(intent2, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER));
            try{
                String[] packageList = mAM.queryRegisteredReceiverPackages(intent);
                for(String packageName : packageList){
                    ri.add(buildResolveInfo(packageName));
                }
                packageList = mAM.queryRegisteredReceiverPackages(intent2);
                for(String packageName : packageList){
                    ri.add(buildResolveInfo(packageName));
                }
            }catch(Exception e){
                Log.e(TAG, "Exception", e);
            }
            // Keeps the first entry per package, so a package matching both intents or both
            // sources gets one broadcast.
            ri = removeDuplicateService(ri);

            if (DBG) logPackages(ri);
            try{
                findAndSendBroadcast(reader, intent, aid, ri);
            }catch(Exception e){
                Log.e(TAG,"Exception", e);
            }
        }else{
            ri = mPM.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
            ri.addAll(mPM.queryIntentActivities(intent2,
                    PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER));

            // Higher priority comes first, and ties go to the earlier firstInstallTime. Example:
            // priorities 10 and 0 put the 10 first, and two priority-0 apps installed at times 100
            // and 200 put the 100 first. If either package lookup fails, the unset times stay 0
            // and the order may shift.
            Comparator<ResolveInfo> comp = new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo obj1, ResolveInfo obj2) {
                    int n1 = obj1.priority;
                    int n2 = obj2.priority;
                    long t1 = 0, t2 = 0;
                    try {
                        t1 = mPM.getPackageInfo(obj1.activityInfo.packageName, 0).firstInstallTime;
                        t2 = mPM.getPackageInfo(obj2.activityInfo.packageName, 0).firstInstallTime;
                    } catch (NameNotFoundException e) {
                        Log.e(TAG, "Can't find package name", e);
                    }
                    return n1 > n2 ? -1 : n1 < n2 ? 1 : t1 < t2 ? -1 : t1 > t2 ? 1 : 0;
                }
            };
            Collections.sort(ri, comp);
            if (DBG) logPackages(ri);
            try{
                // Stops after the first activity that starts. Reaching the warning means no
                // candidate was allowed or every start failed.
                boolean ret = findAndStartActivity(reader, intent, aid, ri);
                if(ret) return;
            }catch(Exception e){
                Log.e(TAG, "Exception", e);
            }
            Log.w(TAG, "there's no activity for a SE");
        }
    }

       /**
        * Picks targets in this order: the foreground service if foreground preference is on and
        * one exists; else the default payment package; else each "other" service registered for
        * this AID. Each target gets a package-restricted broadcast, and the method returns true if
        * at least one was sent.
        */
       private boolean sendOrderedBroadcast(byte[] aid,  byte[] data){
        Intent intent = new Intent("com.android.nfc_extras.action.AID_SELECTED");
        intent.putExtra("com.android.nfc_extras.extra.AID", aid);
        intent.putExtra("com.android.nfc_extras.extra.DATA", data);
        // Registrations are looked up for the current user, keyed by the AID as uppercase hex.
        // Example: bytes A0 00 give "A000".
        HashMap<String, ArrayList<String>> otherServices = mCardEmulationManager.getRegisteredServices(ActivityManager.getCurrentUser(), bytesToString(aid).toUpperCase());
        ArrayList<String> mOtherServices = new ArrayList<String>();
        String mForegroundService = mCardEmulationManager.getForegroundService();
        String defaultService = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT);
        String mPaymentService = null;
        if(defaultService != null){
            // Only the package of the stored default component is used as a broadcast target.
            mPaymentService = ComponentName.unflattenFromString(defaultService).getPackageName();
        }

        boolean foregroundPreferred = false;
        boolean defaultServiceExists = false;
        boolean sentTransaction = false;
        try{
            // A missing setting counts as foreground preference off.
            foregroundPreferred = Settings.Secure.getInt(mContext.getContentResolver(),Settings.Secure.NFC_PAYMENT_FOREGROUND) !=0;
        }catch (SettingNotFoundException e){
            foregroundPreferred = false;
        }
        if(otherServices != null){
            // The payment list only sets defaultServiceExists, which is read by the debug logging
            // alone. The default target is chosen from mPaymentService regardless.
            for(String name : otherServices.get("payment")){
                if(name != null && name.equals(mPaymentService)){
                    defaultServiceExists = true;
                }
            }
            for(String name : otherServices.get("other")){
                mOtherServices.add(name);
            }

        }

        if(DBG){
            Log.d(TAG, "foreground : " + mForegroundService + " (state = " + foregroundPreferred + ")");
            Log.d(TAG, "default : " + mPaymentService + " (exist = " + defaultServiceExists + ")");
            for(String name : mOtherServices) Log.d(TAG,  "other : " + name);
        }

        // The foreground service wins only when the preference is on. Otherwise a configured
        // default payment package suppresses every "other" service.
        if(foregroundPreferred && mForegroundService != null){
            if(DBG) Log.d(TAG, "broadcast to preferred&foreground service : " + mForegroundService);
            intent.setPackage(mForegroundService);
            mContext.sendBroadcast(intent);
            sentTransaction = true;
        }else if(mPaymentService != null){
            if(DBG) Log.d(TAG, "broadcast to default service : " + mPaymentService);
              intent.setPackage(mPaymentService);
              mContext.sendBroadcast(intent);
              sentTransaction = true;
        }else{
              // One intent is re-targeted with setPackage before each send. An empty list sends
              // nothing and leaves the result false.
              for(String name : mOtherServices){
                if(DBG) Log.d(TAG, "broadcast to other service : "  + name);
                intent.setPackage(name);
                mContext.sendBroadcast(intent);
				sentTransaction = true;
              }
        }
        return sentTransaction;
    }

    /**
     * Builds a package array parallel to ri, so access[i] describes ri.get(i). It broadcasts to
     * every package holding both the transaction permission and the NFC permission that the
     * service allowed. The passed intent is mutated by setPackage on each send.
     */
    private void findAndSendBroadcast(String reader, Intent intent,
            byte[] aid, List<ResolveInfo> ri) throws Exception {
        Log.i(TAG, "trying to send a broadcast");
        if (ri == null || ri.size() == 0) {
            Log.w(TAG, "ri is null or size is 0");
            return;
        }
        String[] pkgs = new String[ri.size()];
        for (int i = 0; i < ri.size(); i++) {
            pkgs[i] = ri.get(i).activityInfo.packageName;
        }
        // isConnectionAllowed always returns an array, all false on failure, so the indexing below
        // does not depend on service health.
        boolean[] access = isConnectionAllowed(reader, intent, pkgs);
        for (int i = 0; i < ri.size(); i++) {
            String packageName = ri.get(i).activityInfo.packageName;
            String activityName = ri.get(i).activityInfo.name;
            if (DBG) {
                try {
                    PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                    Log.d(TAG, "package  = " + packageName);
                    Log.d(TAG, "activity = " + activityName);
                    Log.d(TAG, "access   = " + access[i]);
                    Log.d(TAG, "requestedPermissions=" + Arrays.toString(info.requestedPermissions));
                } catch (NameNotFoundException e) {
                    Log.e(TAG, "NameNotFoundException", e);
                }
                // Debug-only warning. The real permission gate is the check below.
                if(mPM.checkPermission(TRANSACTION_PERMISSION, packageName) != PackageManager.PERMISSION_GRANTED){
                    Log.w(TAG, TRANSACTION_PERMISSION + " doesn't exist");
                }
            }
            if (mPM.checkPermission(TRANSACTION_PERMISSION, packageName) == PackageManager.PERMISSION_GRANTED &&
                    mPM.checkPermission(NFC_PERMISSION, packageName) == PackageManager.PERMISSION_GRANTED &&
                    access[i]) {
                intent.setPackage(packageName);
                mContext.sendBroadcast(intent);
                Log.i(TAG, "sent broadcast intent");
            } else {
                Log.w(TAG, "permission denied");
            }
        }
    }

    /**
     * Same candidate and access logic as findAndSendBroadcast, but only the transaction permission
     * is required, not the NFC permission. It returns true at the first activity that starts,
     * walking ri in its sorted order.
     */
    private boolean findAndStartActivity(String reader, Intent intent, byte[] aid, List<ResolveInfo> ri ) throws Exception{
         Log.i(TAG, "trying to start a normal activity");
        if (ri == null || ri.size() == 0) {
            Log.w(TAG, "ri is null or size is 0");
            return false;
        }
        String[] pkgs = new String[ri.size()];
        for (int i = 0; i < ri.size(); i++) {
            pkgs[i] = ri.get(i).activityInfo.packageName;
        }
        boolean[] access = isConnectionAllowed(reader, intent, pkgs);
        for (int i = 0; i < ri.size(); i++) {
            String packageName = ri.get(i).activityInfo.packageName;
            String activityName = ri.get(i).activityInfo.name;
            if (DBG){
                try {
                    PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                    Log.d(TAG, "package  = " + packageName);
                    Log.d(TAG, "activity = " + activityName);
                    Log.d(TAG, "access   = " + access[i]);
                    Log.d(TAG, "requestedPermissions=" + Arrays.toString(info.requestedPermissions));
                } catch (NameNotFoundException e) {
                    Log.e(TAG, "NameNotFoundException", e);
                }
                if(mPM.checkPermission(TRANSACTION_PERMISSION, packageName) != PackageManager.PERMISSION_GRANTED){
                    Log.w(TAG, TRANSACTION_PERMISSION + " doesn't exist");
                }
            }
            if (mPM.checkPermission(TRANSACTION_PERMISSION, packageName) == PackageManager.PERMISSION_GRANTED && access[i]) {
                    // A failed start falls through to the next candidate instead of ending the
                    // search.
                    if(startActivity(intent, packageName, activityName)) return true;
            }else{
                    Log.i(TAG, "permission denied");
            }
        }
        Log.w(TAG, "there's no activity that is allowed to handle SE");
        return false;
    }

    /**
     * Makes the intent explicit for one component and adds NEW_TASK, which a start from a
     * non-activity context needs. The caller's intent is modified in place. Any exception yields
     * false.
     */
    private boolean startActivity(Intent intent, String pkg, String cls){
            intent.setClassName(pkg, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try{
                mContext.startActivity(intent);
                Log.d(TAG, "started activity for a SE");
                return true;
            }catch(Exception e){
                Log.e(TAG, "there were problems starting activity", e);
                return false;
            }
    }

    private Intent buildIntent(String reader, byte[] aid, byte[] data){
        Intent intent = new Intent(ACTION_TRANSACTION_EVENT);
        intent.putExtra(TRANSACTION_EXTRA_AID, aid);
        intent.putExtra(TRANSACTION_EXTRA_DATA, data);
        Uri uri = null;
        if (mIsLegacy) {
            if(READER_SIM_S.equalsIgnoreCase(reader)){
                uri = Uri.parse("nfc://secure:0/" + bytesToString(aid).toLowerCase());
            }
        } else {
            if (READER_SIM_S.equalsIgnoreCase(reader)) {
                // The URI uses literal reader segments chosen here, not READER_*_S, so the path
                // stays fixed after the constructor rename.
                if (NfcFeatureUtil.getInstance().supportFelica()) {
                    uri = Uri.parse("nfc://secure:0/SIM - UICC/" + bytesToString(aid).toLowerCase());
                } else {
            uri = Uri.parse("nfc://secure:0/SIM1/"+ bytesToString(aid).toLowerCase());
                }
            } else if (READER_ESE_S.equalsIgnoreCase(reader)) {
                uri = Uri.parse("nfc://secure:0/eSE1/"+ bytesToString(aid).toLowerCase());
            }
        }
        intent.setData(uri);
        return intent;
    }

    /**
     * In legacy mode the partial intent has no action or extras, only the bare secure URI, and
     * only for SIM. Otherwise it carries the action and extras with a reader-only URI, and an
     * unknown reader falls back to the bare secure URI.
     */
    private Intent buildPartIntent(String reader, byte[] aid, byte[] data){
        Intent intent = new Intent();
        Uri uri = null;
        if (mIsLegacy) {
            if(READER_SIM_S.equalsIgnoreCase(reader)){
                uri = Uri.parse("nfc://secure:0/");
            }
        } else {
            intent.setAction(ACTION_TRANSACTION_EVENT);
            intent.putExtra(TRANSACTION_EXTRA_AID, aid);
            intent.putExtra(TRANSACTION_EXTRA_DATA, data);

            if (READER_SIM_S.equalsIgnoreCase(reader)) {
                if (NfcFeatureUtil.getInstance().supportFelica()) {
                    uri = Uri.parse("nfc://secure:0/SIM - UICC");
                } else {
            uri = Uri.parse("nfc://secure:0/SIM1");
                }
            } else if (READER_ESE_S.equalsIgnoreCase(reader)) {
                uri = Uri.parse("nfc://secure:0/eSE1");
            } else {
                uri = Uri.parse("nfc://secure:0/");
            }
        }
        intent.setData(uri);
        return intent;
    }

    /**
     * Asks the smartcard service for one allow flag per package, in pkgs order. Null arguments, a
     * null result or any exception, including a null service, give an all-false array of
     * pkgs.length.
     */
    private boolean[] isConnectionAllowed(String reader, Intent intent, String[] pkgs) {
        /* basic check of parameters */
        if (reader == null || intent == null) {
            Log.w(TAG, "reader or intent is null");
            return new boolean[pkgs.length];
        }

        boolean[] nfcEventAllowed = null;

        // The AID is read back with the current extra name, so this depends on intents built by
        // buildIntent or buildPartIntent. The legacy partial intent has no extras and sends a null
        // AID.
        byte aid[] = intent.getByteArrayExtra(TRANSACTION_EXTRA_AID);

        try {
            // An empty callback stub gives the service a binder to hold. The error object is
            // filled in by the service when it refuses.
            ISmartcardServiceCallback callback = new ISmartcardServiceCallback.Stub() {};
            SmartcardError error = new SmartcardError();

            nfcEventAllowed = mSmartcardService.isNFCEventAllowed(reader, aid, pkgs, callback, error);
            if (nfcEventAllowed == null) {
                Log.w(TAG, "return null by " + checkForException(error));
                nfcEventAllowed = new boolean[pkgs.length];
            }
        } catch (Exception e) {
            Log.e(TAG,
                    "there was a problem during executing isNFCEventAllowed",
                    e);
            nfcEventAllowed = new boolean[pkgs.length];
        }
        return nfcEventAllowed;
    }

    /**
     * throwException rethrows any error the service recorded, and its message is returned. When
     * nothing is thrown, the result is an empty string.
     */
    private String checkForException(SmartcardError error) {
        String msg = "";
        try {
            error.throwException();
        } catch (Exception exp) {
            if (exp != null) {
                msg = exp.getMessage();
            }
        }
        return msg;
    }

    /**
     * Two lowercase hex digits per byte. The 0xFF mask turns negative bytes positive, so
     * (byte)0xA0, which is -96, becomes "a0". Null or empty input gives an empty string.
     */
    private String bytesToString(byte[] byte_array) {
        String stringToByte = "";
        if (byte_array != null && byte_array.length != 0) {
            StringBuffer hexString = new StringBuffer();
            for (byte element : byte_array) {
              hexString.append(String.format("%02x", 0xFF & element));
            }
            stringToByte = hexString.toString();
        } else {
            stringToByte = new String("");
        }
        return stringToByte;
    }


    /**
     * Only the package name is filled, so priority stays 0 and activityInfo.name is null. That is
     * enough for broadcasting, which targets by package.
     */
    private ResolveInfo buildResolveInfo(String name){
        ResolveInfo ri = new ResolveInfo();
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = name;
        ri.activityInfo = ai;
        return ri;
    }

    /**
     * Returns a new list keeping the first entry per package name in the original order, skipping
     * null entries and entries without activityInfo. The nested scan is quadratic in list size. An
     * exception mid-scan returns whatever was kept so far.
     */
    private List<ResolveInfo> removeDuplicateService(List<ResolveInfo> ri){
        List<ResolveInfo> removed = new ArrayList<ResolveInfo>();
        if(ri == null || ri.size() == 0) return removed;
        try{
            for(int i = 0 ; i < ri.size() ; i++){
                ResolveInfo ni = ri.get(i);
                if(ni == null || ni.activityInfo == null) continue;
                String name = ni.activityInfo.packageName;
                boolean duplicated = false;
                if(removed.size() > 0){
                    for(int j = 0 ; j < removed.size() ; j++){
                        ResolveInfo nri = removed.get(j);
                        String rName = nri.activityInfo.packageName;
                        if(rName != null && rName.equals(name)){
                            duplicated = true;
                            break;
                        }
                    }
                }
                if(duplicated) continue;
                removed.add(ri.get(i));
            }
        }catch(Exception e){
            Log.e(TAG, "Exception", e);
        }
        return removed;
    }

    /**
     * Debug-only. A package missing from the package manager is logged and the remaining entries
     * are still printed.
     */
    private void logPackages(List<ResolveInfo> ri){
        Log.d(TAG, "found " + ri.size() + " suitable applications");
        for(ResolveInfo i : ri){
            if(i == null) continue;
            try {
                Log.d(TAG, i.activityInfo.packageName + " priority = " + Integer.toString(i.priority));
                Log.d(TAG, i.activityInfo.packageName + " install time = " + mPM.getPackageInfo(i.activityInfo.packageName, 0).firstInstallTime);
            } catch (NameNotFoundException e) {
                Log.e(TAG, "can't find package name", e);
            }
        }
    }
    /**
     * Matches the caller's reader by prefix and stores the flag under the current READER_*_S
     * string, the key dispatchSecureEvent looks up. A reader with any other prefix is ignored, and
     * a null reader throws.
     */
    void enableMultiEvt_transactionReception(String reader, boolean b){
        Log.d(TAG, "enable multi event transaction for " + reader);
        if(reader.startsWith(SIM)){
            mMultiEvt.put(HciEventControl.READER_SIM_S, b);
        }else if(reader.startsWith(ESE)){
            mMultiEvt.put(HciEventControl.READER_ESE_S, b);
        }
    }

    /**
     * check validation of the calling NFC app
     * @return true if the app is authorized
     */
    boolean isAllowedForGsma() throws RemoteException{
        /* wait a bit until service is bound */
        /**
         * To determine if cache exists or not is more efficient
         * to prevent time delay calling waitForSmartcardService().
         */
        if(mCertCache.isEmpty() && !waitForSmartcardService()){
            // Returns false only when no certificates are cached and the service did not connect
            // within the wait. With a cache present, authorization proceeds even without the
            // service.
            return false;
        }

        // Callers holding WRITE_SECURE_SETTINGS are authorized directly. Everyone else must pass
        // checkCdfApproved against the SIM certificates. The listed exceptions leave the result
        // false.
        boolean authorized = false;
        try {
            mContext.enforceCallingOrSelfPermission(ADMIN_PERM, ADMIN_PERM_ERROR);
            authorized = true;
        } catch (SecurityException e) {
            /* continue */
            try{
                /* check the permission on SIM */
                if (DBG) Log.d(TAG, "check the permission on SIM");
                // checkCdfApproved returns only on success and throws SecurityException on every
                // failure, so the next line runs only for an approved caller.
                checkCdfApproved(SIM);
                authorized = true;
            } catch (SecurityException e1) {
                Log.e(TAG,"SecurityException", e1);
            } catch (RemoteException e2) {
                Log.e(TAG,"RemoteException", e2);
            }catch (NullPointerException e3) {
                Log.e(TAG,"NullPointerException", e3);
            }
        }

        return authorized;
    }

    /* checks the permission of CDF only */
    private void checkCdfApproved(String reader) throws RemoteException {
        /* the AppProcessInfo is identified by processName which
           is the same as packageName */
        List<ActivityManager.RunningAppProcessInfo> appInfoList = mAM.getRunningAppProcesses();
        // Finds the running process whose pid equals the binder caller's and uses its process name
        // as the package name. It then checks that the package's uid equals the calling uid and
        // that the certificate matches. It must run inside the incoming binder call, because the
        // calling pid and uid are read from the current transaction. A process name that differs
        // from its package name fails the lookup and is rejected.
        for (RunningAppProcessInfo appInfo : appInfoList) {
            /* shall be the same as Binder.getCallingPid() */
            if (appInfo.pid == Binder.getCallingPid()) {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = mPM.getPackageInfo(appInfo.processName, 0);
                } catch (NameNotFoundException e) {
                    Log.e(TAG, "NameNotFoundException", e);
                    throw new SecurityException("certificate authorization failed");
                }
                /* ensure the package name actually matches the Uid */
                if (packageInfo.applicationInfo.uid != Binder.getCallingUid()) {
                    Log.e(TAG, "package does not match uid");
                    throw new SecurityException("certificate authorization failed");
                }
                /* check the certificate */
                if (!isAllowed(reader, appInfo.processName)) {
                    Log.e(TAG, "authorization failed");
                    throw new SecurityException("certificate authorization failed");
                }
                if (DBG) Log.d(TAG, "authorization success");
                return;
            }
        }
        /* no entry */
        Log.e(TAG, "caller package name cannot be determined");
        throw new SecurityException("certificate authorization failed");
    }

    /**
     * check trusted NFC app
     * @param reader name, NFC app package name
     * @return true if the app is trusted       */
    boolean isTrustedPkg(String reader, String pkg) throws RemoteException {
        // Only readers starting with the SIM prefix are checked. Any other non-null reader is
        // trusted. Null arguments give false.
        if (reader == null || pkg == null) return false;
        if (reader.startsWith(SIM)) {

            /* wait a bit until service is bound */
            /**
             * To determine if cache exists or not is more efficient
             * to prevent time delay calling waitForSmartcardService().
             */
            if(!mCertCache.isEmpty() || waitForSmartcardService()) {
                return isAllowed(SIM, pkg);
            }else{
                throw new SecurityException("certificate authorization failed");
            }
        }
        return true;
    }

    private void loadCerts(){
        // No-op when anything is cached. Otherwise it needs the service, throwing
        // SecurityException if it is unreachable, and stores the SIM's hex strings as bytes under
        // the SIM key. An empty list is stored too, which makes the cache non-empty, so no reload
        // happens until a SIM removal clears it. A RemoteException leaves the cache unchanged.
        if(!mCertCache.isEmpty()){
          if(DBG) Log.d(TAG, "cache existed");
        }else{
            if(!waitForSmartcardService()){
                throw new SecurityException("certificate authorization failed");
            }

            List<byte[]> cache = new ArrayList<byte[]>();

            try {
                String[] certs = mSmartcardService.loadCerts(SIM);
                if (certs != null) {
                    for (String cert : certs) {
                        cache.add(NfcService.hexStringToBytes(cert));
                    }
                }
                synchronized (mCertCache) {
                    mCertCache.put(SIM, cache);
                }
            } catch (RemoteException e) {
                Log.e(TAG,"RemoteException", e );
            }
            if(DBG) Log.d(TAG, "SIM has " + cache.size() + " certificates");
        }
    }

    /**
     * verify if the package has matched any of certs
     * @param reader simulated secure element name
     * @param pkgName package name of an application
     * @return true if the package matches any of certs
     */
    private boolean isAllowed(String reader, String pkgName) {
        // Loads the cache on first use, then parses each signing certificate of the package as
        // X.509 and compares its signature bytes with each cached entry. The first exact
        // byte-for-byte match returns true. Empty cache lists, missing packages, unparsable
        // certificates and any other exception all give false.
        List<byte[]> certs;
        synchronized (mCertCache) {
            certs = mCertCache.get(reader);
        }
        // The load only ever fills the SIM key. For another reader, certs stays null and the
        // method returns false.
        if(certs == null){
            loadCerts();
            synchronized (mCertCache) {
                certs = mCertCache.get(reader);
            }
        }
        if( certs == null || certs.size() == 0) {
            Log.w(TAG, "no signatures");
            return false;
        }
        PackageInfo pkgInfo;
        try {
            pkgInfo = mPM.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            if (pkgInfo == null || pkgInfo.signatures == null || pkgInfo.signatures.length == 0) {
                Log.w(TAG, "no application signatures");
                return false;
            }
            if (DBG) Log.d(TAG, "an app has " + pkgInfo.signatures.length + " signatures");
            for (Signature pkgSig : pkgInfo.signatures) {
                if(pkgSig != null){
                    byte[] pkgSigByte = pkgSig.toByteArray();
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509Certificate x509 = (X509Certificate) cf.generateCertificate(
                            new ByteArrayInputStream(pkgSigByte));

                    // Only the certificate's signature value is compared, not the whole encoded
                    // certificate. Cached entries must therefore hold exactly those bytes.
                    byte[] pkgCert = x509.getSignature();
                    if(DBG) Log.d(TAG, "pkgCert="+ bytesToString(pkgCert));
                    for (byte[] cdfCert : certs) {
                        if(cdfCert != null){
                            if(DBG) Log.d(TAG, "cdfCert="+ bytesToString(cdfCert));
                            if (Arrays.equals(pkgCert, cdfCert)) {
                                Log.i(TAG, "signatures match");
                                return true;
                            }
                        }
                    }
                }
            }

        } catch (NameNotFoundException e) {
            Log.e(TAG,pkgName + " package could not be found", e);
            return false;
        } catch (CertificateException e) {
            Log.e(TAG, "specified certificate is not available at any provider", e);
            return false;
        } catch ( Exception e) {
            Log.e(TAG, "Exception", e);
            return false;
        }

        Log.w(TAG, "signatures do not match");
        return false;
    }
}
