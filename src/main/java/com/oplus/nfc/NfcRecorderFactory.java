/*
 * Reports NFC usage and fault events to the OplusTrack statistics service and tracks which
 * NFC-capable apps have already been reported. Every event method builds a string map and hands it
 * to uploadEvent, which forwards it to OplusTrack.onCommon under one log tag. App reporting is
 * driven by package-install broadcasts: the receiver posts the package name to a handler thread,
 * which refreshes the card-emulation and tag-dispatch package lists and uploads a per-app record.
 * Packages already reported are kept in a set that is saved to SharedPreferences, so they are not
 * sent again after a restart. A separate pair of preference values holds a user-switch upload date
 * and counter that callers read and update.
 */
package com.oplus.nfc;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.INfcCardEmulation;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.ApduServiceInfo;
import android.nfc.cardemulation.CardEmulation;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.ArraySet;

import com.android.nfc.NfcChipManager;
import com.android.nfc.NfcInjector;
import com.android.nfc.NfcService;
import com.android.nfc.cardemulation.CardEmulationManager;
import com.android.nfc.cardemulation.RegisteredAidCache;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.util.NfcUtils;
import com.oplus.statistics.OplusTrack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NfcRecorderFactory {
    /**
     * Log tag passed to every OplusTrack.onCommon call made by uploadEvent; all event ids in this
     * class are sent under it.
     */
    public static final String LOGTAG_NFC = "2017701";

    public static final String TYPE_SCREEN_PREFER = "userScreenPrefer";
    public static final String REASON_SCREEN_PREFER_ON = "ScreenPrefer_On";
    public static final String REASON_SCREEN_PREFER_OFF = "ScreenPrefer_Off";
    public static final String REASON_SCREEN_PREFER_USER = "ScreenPrefer_UserPresent";
    public static final String USER_SWITCHKEY_EVENT_TOTAL_NUMBER = "totalNumber";
    public static final String USER_SWITCHKEY_EVENT_TIME = "eventTime";
    public static final String USER_SWITCHKEY_EVENT_REASON = "eventReason";
    public static final String USER_SWITCHKEY_EVENT_TYPE = "eventType";

    public static final String NFC_FW_UPDATE = "fwUpdate";
    //route reset
    public static final String USER_ROUTEKEY_EVENT_LAST_ACTIVE_SE = "lastActiveSe";
    public static final String USER_ROUTEKEY_EVENT_DEFAULT_PAYMENT_SERVICE = "defaultPaymentService";
    public static final String USER_EOUTEKEY_EVENT_ACTIVE_SE = "activeSe";
    public static final String USER_ROUTEKEY_EVENT_CONTENT_SE = "contentProviderActiveSe";

    public static final String EVENT_ID_ROUTE_RESET = "routeResetId";

    //app access nfc
    public static final String EVENT_ID_APP_ACCESS_NFC_PACKAGE_NAME = "appAccessNfcId";
    public static final String MSG_APP_ACCESS_NFC_PACKAGE_NAME = "accessNfcPackageName";
    public static final String ALLOW_ACCESS_NFC = "allowAccessNfc";

    // aid active / deactive
    public static final String EVENT_ID_AID_ACTIVE_DEACTIVE = "aidActiveOrDeActiveID";
    public static final String ACTIVE_OR_DEACTIVE_RESULT = "activeOrDeActiveResult";
    public static final String ACTIVE_OR_DEACTIVE_OR_NOTICE = "CommandName";
    public static final String ACTIVE_OR_DEACTIVE_SPEND_TIME = "spendTime";

    //wireless charging force nfc off
    public static final String EVENT_ID_WIRELESS_CHARGING_FORCE_OFF = "wirelessChargingForceNfcOffId";
    public static final String FORCE_NFC_OFF = "forceNfcOff";

    //nfc rf log switch
    public static final String EVENT_ID_NFC_RFLOG_SWITCH = "nfcRfLogSwitchId";
    public static final String NFC_RFLOG_STATE = "nfcRfLogState";
    public static final String NFC_RFLOG_RUS_INFO = "nfcRfLogRusInfo";



    /**
     * Preference keys for the user-switch counter and date, kept in the same preference file as
     * the reported-app set.
     */
    private static final String NFC_TRACK_EVENT_COUNT_UPLOADLIST = "user_switch_card_count";
    private static final String NFC_TRACK_EVENT_DATE_UPLOADLIST = "user_switch_card_date";

    public static final String USER_SWIPE_CITY = "swipe_city";

    public static final String USER_ACTION_REQUEST_ENABLEID = "nfcEnableEventID";
    public static final String USER_ACTION_REQUEST_PAYAPP = "nfcPayAppEventID";
    public static final String USER_ACTION_REQUEST_TRANSACTION = "nfcTransactionEventID";
    public static final String USER_ACTION_REQUEST_CEUSING = "nfcCeUsingEventID";
    public static final String USER_ACTION_REQUEST_DPDUSING = "nfcDpdUsingEventID";
    public static final String USER_ACTION_REQUEST_PROTOCOL = "nfcProtocolStackEventID";
    public static final String USER_ACTION_REQUEST_RESET = "nfcResetUsingEventID";
    public static final String USER_ACTION_REQUEST_PUTSETTINGSPROVIDER = "nfcPutSettingsProviderEventID";


    public static final String EVENT_NFC_SIM_USER = "nfcSIM_User";
    public static final String EVENT_INTERVAL_UPLOAD = "IntervalUpload";

    public static final String EVENT_PROTOCOL_STACK_CRASH = "protocolStackCrash";

    public static final String USER_TRANSACTION_EVENT_TIME = "transaction_time";
    public static final String USER_TRANSACTION_EVENT_TYPE = "transaction_type";
    public static final String USER_TRANSACTION_EVENT_PACKAGE = "transaction_package";
    public static final String USER_TRANSACTION_EVENT_CATEGORY = "transaction_category";
    public static final String USER_TRANSACTION_EVENT_AID = "transaction_aid";
    public static final String USER_TRANSACTION_EVENT_DATA = "transaction_data";

    public static final String USER_TRANSACTION_TYPE_OFFHOST_ESE = "offhost_ese";
    public static final String USER_TRANSACTION_TYPE_OFFHOST_GSMA = "offhost_gsma";
    public static final String USER_TRANSACTION_TYPE_HOST_F = "host_f";
    public static final String USER_TRANSACTION_TYPE_HOST_NO_F = "host_no_f";
    public static final String USER_TRANSACTION_CATEGORY_NONE = "none";
    public static final String USER_TRANSACTION_CATEGORY_PAYMENT = "payment";
    public static final String USER_TRANSACTION_CATEGORY_OTHER = "other";

    public static final String USER_PAYMENT_EVNET_APPNAME = "app_name";
    public static final String USER_PAYMENT_EVENT_DEFAULT = "default_payment";
    public static final String USER_PAYMENT_EVNET_APPTYPE = "app_type";
    public static final String USER_PAYMENT_EVENT_ISHOST = "host_offhost";
    public static final String USER_PAYMENT_EVENT_CATEGORY = "category";

    public static final String USER_CEKEY_EVENT_TYPE = "ceType";
    public static final String USER_CEKEY_EVENT_UPLOAD_REASON = "ceReason";
    public static final String USER_CEKEY_EVENT_TOTAL_NUMBER = "ceNumber";

    public static final String USER_DPDKEY_EVENT_BEGIN_COUNT_TIME = "beginCountTime";
    public static final String USER_DPDKEY_EVENT_INTERVAL_TIME = "intervalTime";
    public static final String USER_DPDKEY_EVENT_TOTAL_NUMBER = "dpdNumber";
    public static final String USER_DPDKEY_EVENT_RESET_FAIL_REASON = "resetFailReason";
    public static final String USER_DPDKEY_EVENT_DPD_STRING = "dpdString";
    public static final String USER_DPDKEY_EVENT_IS_ESE_RESET = "isEseReset";

    public static final String USER_PROTOCOL_EVENT_TYPE = "protocolType";
    public static final String USER_PROTOCOL_EVENT_UPLOAD_REASON = "protocolReason";
    public static final String USER_PROTOCOL_EVENT_TOTAL_NUMBER = "protocolNumber";

    public static final String CHIPSET_TYPE = "chipset_type";

    public static final String USER_RESET_EVENT_PKG_NAME = "pkgName";
    public static final String USER_RESET_EVENT_IS_SUCCESS = "resetResult";

    public static final String USER_PUTSETTINGSPROVIDER_EVENT_IS_SUCCESS = "putSettingsProviderResult";

    /**
     * Name of the private SharedPreferences file; PREF_NFC_UPLOAD_LIST is the key under which the
     * reported-package set is saved.
     */
    public static final String PREF = "NfcRecorderFactoryPrefs";
    public static final String PREF_NFC_UPLOAD_LIST = "NfcUploaderList";

    private static final String TAG = "NfcRecorderFactory";
    private static final int MSG_INSTALLAPP = 1;

    /**
     * Filled from NfcChipManager.CHIP_SET when getInstance creates the instance, and added to
     * every protocol-stack event.
     */
    private static String sChipsetType = "";

    private static final int USER_PAYMENT_EVNET_APPTYPE_PAY = 1;
    private static final int USER_PAYMENT_EVNET_APPTYPE_TECH = 2;
    private static final int USER_PAYMENT_EVNET_APPTYPE_PAY_AND_TECH = 3;

    /**
     * Used by nfcTransactionEvent to map an AID to a package when the caller gives no package;
     * cleared to null in cleanUp, which makes that method return early.
     */
    private RegisteredAidCache mAidCache;
    /**
     * Package names from card-emulation services and tag-dispatch activities, refreshed by
     * updateLocalServicesList. They stay null until the first refresh and may list one package
     * more than once when it has several services.
     */
    List<String> mOffHostPaymentCategoryServices;
    List<String> mHostPaymentCategoryServices;
    List<String> mOtherCategoryServices;
    List<String> mTechNfcList;

    private static NfcRecorderFactory sNfcRecorderFactory;
    private Context mContext;
    /**
     * True only when the device has host card emulation (plain or NFC-F) and NfcUtils.isRegionCN()
     * is true; fixed at construction.
     */
    private final boolean mUploadEnable;
    private DeviceRecorderMessageHandler mHandler;
    private SharedPreferences mNfcRecordPrefs;
    private SharedPreferences.Editor mNfcRecordPrefsEditor;
    /**
     * Packages already reported by uploadAppToDCS; loaded from preferences in init and written
     * back by nfcAppListUpload.
     */
    private final Set<String> mNfcAppPackPassList;
    private CardEmulationManager mCardEmulationManager;
    private INfcCardEmulation mCardEmulationInterface;

    /**
     * Runs on the thread that delivers broadcasts, so it only extracts the package name and hands
     * the real work to mHandler's own thread.
     */
    BroadcastReceiver mRecorderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NfcService.DBG) Log.d(TAG, "[RecorderReceiver] onReceive:" + action);
            // PACKAGE_REMOVED is also in the filter, but only the added action leads to any work
            // here.
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                String packageAddName = null;
                Uri packageAddData = intent.getData();
                // Package broadcasts carry a package: URI, so the scheme-specific part is the bare
                // package name.
                if (packageAddData != null) {
                    packageAddName = packageAddData.getSchemeSpecificPart();
                }
                if (NfcService.DBG) Log.d(TAG,"[RecorderReceiver] packageAddName:" + packageAddName);
                if (packageAddName != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_INSTALLAPP;
                    msg.obj = packageAddName;
                    mHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Lazily builds the shared instance from the injector's context; synchronized so two first
     * callers cannot create two instances.
     */
    public static synchronized NfcRecorderFactory getInstance() {
        if (sNfcRecorderFactory == null) {
            Context context = OplusNfcInjector.getInstance().getContext();
            sNfcRecorderFactory = new NfcRecorderFactory(context);
            // The chipset type is only read from NfcChipManager here, after the constructor has
            // run.
            sChipsetType = Integer.toString(NfcChipManager.CHIP_SET);
        }
        return sNfcRecorderFactory;
    }

    /**
     * Setup order matters: OplusTrack is initialised first so later uploads have a target, and the
     * card-emulation manager must be fetched before its interface and AID cache are taken from it.
     */
    public NfcRecorderFactory(Context context) {
        OplusTrack.init(context);
        mContext = context;
        mCardEmulationManager = NfcInjector.getInstance().getCardEmulationManager();
        mNfcRecordPrefs = mContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // One editor is reused by every write in this class; putStringSet, putString and putInt
        // all go through it.
        mNfcRecordPrefsEditor = mNfcRecordPrefs.edit();
        mCardEmulationInterface = mCardEmulationManager.getNfcCardEmulationInterface();
        mNfcAppPackPassList = new ArraySet<>();
        mAidCache = mCardEmulationManager.getRegisteredAidCache();

        PackageManager pm = mContext.getPackageManager();
        // Example: a device with the plain HCE feature but without NFC-F emulation still
        // qualifies, as long as the region check also passes.
        mUploadEnable = (pm.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
                || pm.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION_NFCF)
                ) && NfcUtils.isRegionCN();
        // init registers the receiver and needs mNfcRecordPrefs and mNfcAppPackPassList, which is
        // why it runs after they are assigned.
        init();

        // Also stores the instance in the singleton field, so a caller using the constructor
        // directly makes getInstance return this object.
        sNfcRecorderFactory = this;
    }

    /**
     * Starts the worker thread, registers the package receiver and restores the reported-package
     * set; called once from the constructor.
     */
    private void init () {
        if (NfcService.DBG) Log.i(TAG, "init()");

        // The thread is never stored; its looper is reached later through mHandler.getLooper()
        // when cleanUp shuts it down.
        HandlerThread thread = new HandlerThread("DeviceRecorderThread");
        thread.start();
        Looper looper = thread.getLooper();
        // getLooper returns null only if the thread has died, in which case no handler is created.
        if (looper != null) {
            mHandler = new DeviceRecorderMessageHandler(looper);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addCategory("oplusBrEx@android.intent.action.PACKAGE_ADDED@PACKAGE=NOREPLACING");
        filter.addCategory("oplusBrEx@android.intent.action.PACKAGE_REMOVED@PACKAGE=NOREPLACING");
        // Without a data scheme the filter would not match package broadcasts, which always carry
        // a package: URI.
        filter.addDataScheme("package");
        mContext.registerReceiver(mRecorderReceiver,filter,Context.RECEIVER_EXPORTED);
        // Falls back to an empty set when nothing is stored yet, so a first run starts with no
        // reported packages.
        mNfcAppPackPassList.addAll(mNfcRecordPrefs.getStringSet(PREF_NFC_UPLOAD_LIST, Collections.emptySet()));
    }

    /**
     * Single exit point for every event in this class: the map is passed as is to
     * OplusTrack.onCommon with LOGTAG_NFC and the given event id.
     */
    public void uploadEvent(String eventId, Map<String, String> logMap, boolean realTime) {
        if (NfcService.DBG) Log.d(TAG,"[NfcRecorderFactory] uploadEvent()");
        OplusTrack.onCommon(mContext, LOGTAG_NFC, eventId,logMap);
        return;
    }

    /**
     * Tears down in order: drop queued messages and stop the worker looper, stop receiving
     * broadcasts, then clear the singleton and card-emulation references so the next getInstance
     * builds a new instance.
     */
    public void cleanUp () {
        if (NfcService.DBG) Log.i(TAG, "cleanUp()");
        synchronized (this) {
            // Removing queued work before quitting means no pending install message is processed
            // after cleanup starts.
            mHandler.removeCallbacksAndMessages(null);
            Looper looper = mHandler.getLooper();
            if (looper != null) {
                looper.quit();
            }
        }
        mContext.unregisterReceiver(mRecorderReceiver);
        // Clearing mAidCache and mCardEmulationInterface makes nfcTransactionEvent and
        // getCardEmulationCategoryServices take their early-return paths if this instance is still
        // used.
        synchronized (NfcRecorderFactory.class) {
            sNfcRecorderFactory = null;
            mCardEmulationManager = null;
            mCardEmulationInterface = null;
            mAidCache = null;
        }
    }

    /**
     * Decides whether an installed package should trigger an upload. A package already in the
     * reported set returns false without touching the lists; otherwise the lists are refreshed,
     * and the result is true only when the reported set is empty. Every later branch returns
     * false.
     */
    boolean checkNfcAppNeedUpload(String appName) {
        if(mNfcAppPackPassList != null && !mNfcAppPackPassList.isEmpty() && mNfcAppPackPassList.contains(appName)) {
            return false;
        }
        // Refreshing here also fills the lists that nfcAppListUpload and uploadAppToDCS read next,
        // so this call must come before them.
        updateLocalServicesList();
        // An empty reported set means nothing has been reported yet, which nfcAppListUpload treats
        // as the signal to send the full list.
        if(mNfcAppPackPassList != null && mNfcAppPackPassList.isEmpty()) {
            return true;
        } else if(mOtherCategoryServices != null && mOtherCategoryServices.contains(appName)) {
            return false;
        } else if(mOffHostPaymentCategoryServices != null && mOffHostPaymentCategoryServices.contains(appName)) {
            return false;
        } else if(mHostPaymentCategoryServices != null && mHostPaymentCategoryServices.contains(appName)) {
            return false;
        } else if(mTechNfcList != null && mTechNfcList.contains(appName)) {
            return false;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds all four package lists; skipped when the card-emulation interface has been cleared,
     * leaving the previous lists in place.
     */
    private void updateLocalServicesList() {
        if(mCardEmulationInterface != null) {
            mOtherCategoryServices = getCardEmulationCategoryServices(CardEmulation.CATEGORY_OTHER, false);
            // The payment category is queried twice, split by the isHost flag into off-host
            // (false) and host (true) services.
            mOffHostPaymentCategoryServices = getCardEmulationCategoryServices(CardEmulation.CATEGORY_PAYMENT, false);
            mHostPaymentCategoryServices = getCardEmulationCategoryServices(CardEmulation.CATEGORY_PAYMENT, true);
            mTechNfcList = getTechPackageList();
        }
    }

    /**
     * With an empty reported set, every NFC-related package from the refreshed lists is uploaded;
     * otherwise only pkgName is, if it is not yet in the set. Either way, the set is then saved so
     * the reported packages survive a restart.
     */
    private void nfcAppListUpload(final String pkgName) {

        List<String> result = getNfcAppTypePackList();
        if(mNfcAppPackPassList != null && mNfcAppPackPassList.isEmpty()) {
            // A package repeated in result is sent once, because uploadAppToDCS adds it to the
            // reported set on its first visit.
            for (String packageName : result) {
                uploadAppToDCS(packageName);
            }
        } else if(mNfcAppPackPassList != null && !mNfcAppPackPassList.contains(pkgName)) {
            uploadAppToDCS(pkgName);
        }
        // apply writes asynchronously; the in-memory set is already updated, so later checks see
        // the new entries at once.
        mNfcRecordPrefsEditor.putStringSet(PREF_NFC_UPLOAD_LIST, mNfcAppPackPassList).apply();
    }

    /**
     * Builds one app record from the current lists and uploads it once. The package name is hashed
     * before it is sent, and it is added to the reported set just before the upload.
     */
    private void uploadAppToDCS(final String pkgName) {
        boolean isTechApp = false;

        boolean isHostPayApp = false;
        boolean isoffHostPayApp = false;
        boolean isOtherCategory = false;
        boolean isPayApp = false;

        Map<String, String> logMap = new HashMap<String, String>();
        ComponentName defaultService = null;
        // The default payment component is stored as a flattened ComponentName string; only its
        // package part is compared below.
        final String paymentField =
                Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT);
        if (paymentField !=null) {
            defaultService = ComponentName.unflattenFromString(paymentField);
        }
        if (pkgName != null && mHostPaymentCategoryServices != null
                && mHostPaymentCategoryServices.contains(pkgName)) {
            isHostPayApp = true;
        }
        if (pkgName != null && mOffHostPaymentCategoryServices != null
                && mOffHostPaymentCategoryServices.contains(pkgName)) {
            isoffHostPayApp = true;
        }
        if (pkgName != null && mOtherCategoryServices != null
                && mOtherCategoryServices.contains(pkgName)) {
            isOtherCategory = true;
        }
        // Apps handling tag dispatch are reported as host apps
        if(pkgName != null && mTechNfcList !=null && mTechNfcList.contains(pkgName)) {
            isHostPayApp = true;
        }

        // Example: a package found only in the tech-dispatch list is marked host, so it becomes a
        // pay app with type 1, category payment and host_offhost Host.
        if(isoffHostPayApp || isHostPayApp) {
            isPayApp = true;
        }

        if (isPayApp) {
            logMap.put(USER_PAYMENT_EVNET_APPTYPE, Integer.toString(USER_PAYMENT_EVNET_APPTYPE_PAY));
        }
        if (pkgName != null) {
            logMap.put(USER_PAYMENT_EVNET_APPNAME, NfcUtils.stringHash(pkgName));
        }
        // Marked default only when the saved default payment component belongs to this package; a
        // missing setting always gives "false".
        if (defaultService != null && defaultService.getPackageName().equals(pkgName)) {
            logMap.put(USER_PAYMENT_EVENT_DEFAULT, "true");
        } else {
            logMap.put(USER_PAYMENT_EVENT_DEFAULT, "false");
        }
        // Category precedence is payment, then Other, then NA, so a package in both the payment
        // and other lists reports payment.
        if (isPayApp) {
            logMap.put(USER_PAYMENT_EVENT_CATEGORY, "payment");
        } else if (isOtherCategory) {
            logMap.put(USER_PAYMENT_EVENT_CATEGORY, "Other");
        } else {
            logMap.put(USER_PAYMENT_EVENT_CATEGORY, "NA");
        }
        // Off-host wins over host when a package has services of both kinds.
        if (isoffHostPayApp) {
            logMap.put(USER_PAYMENT_EVENT_ISHOST, "offHost");
        } else if (isHostPayApp) {
            logMap.put(USER_PAYMENT_EVENT_ISHOST, "Host");
        } else {
            logMap.put(USER_PAYMENT_EVENT_ISHOST, "NA");
        }
        // The contains check makes repeated calls for the same package upload at most once per
        // reported-set lifetime.
        if(!mNfcAppPackPassList.contains(pkgName)) {
            mNfcAppPackPassList.add(pkgName);
            if (NfcService.DBG) {
                Log.d(TAG, "["+USER_ACTION_REQUEST_PAYAPP + "] appName:"
                    + pkgName + " isOffHostPayApp = " + isoffHostPayApp + " isHostPayApp = "
                    + isHostPayApp + " isOtherCategory= " + isOtherCategory +" isTechApp = " + isTechApp);
            }
            uploadEvent(USER_ACTION_REQUEST_PAYAPP, logMap, true);
        }
    }

    /**
     * Merges the four package lists into one upload candidate list. The three card-emulation lists
     * are de-duplicated against the result, while tag-dispatch packages are filtered only against
     * the reported set.
     */
    private List<String> getNfcAppTypePackList() {
        List<String> result = new ArrayList<String>();
        if(mHostPaymentCategoryServices != null && !mHostPaymentCategoryServices.isEmpty()) {
            for(String pkgName: mHostPaymentCategoryServices) {
                if(!result.contains(pkgName))
                    result.add(pkgName);
            }
        }
        if(mOffHostPaymentCategoryServices != null && !mOffHostPaymentCategoryServices.isEmpty()) {
            for(String pkgName: mOffHostPaymentCategoryServices) {
                if(!result.contains(pkgName))
                    result.add(pkgName);
            }
        }
        if(mOtherCategoryServices != null && !mOtherCategoryServices.isEmpty()) {
            for(String pkgName: mOtherCategoryServices) {
                if(!result.contains(pkgName))
                    result.add(pkgName);
            }
        }
        // The tech list is queried again here, independent of the last updateLocalServicesList
        // call; a null return skips this part.
        mTechNfcList = getTechPackageList();
        if(mTechNfcList != null && !mTechNfcList.isEmpty()) {
            for(String pkgName: mTechNfcList) {
                if(!mNfcAppPackPassList.contains(pkgName)) {
                    result.add(pkgName);
                }
            }
        }

        return result;
    }

    /**
     * Called to tell when turn on or turn off the NFC MODE.
     * @param type the type of switch MODE.
     * @param reason the reason of switch MODE.
     * @param switchNum the number of switches.
     */
    public void nfcProcessSwitchEvent(String type, String reason, int switchNum) {
        // Each switch event carries its type, reason, count and a coarse hour stamp.
        Map<String, String> logMap = new HashMap<String, String>();
        Calendar calendar = Calendar.getInstance();
        // Fields are concatenated without padding or separators; Calendar months start at 0, hence
        // the +1. Example: month index 2, day 7, hour 9 append "3", "7" and "9" after the year.
        String time = Integer.toString(calendar.get(Calendar.YEAR)) +
                Integer.toString(calendar.get(Calendar.MONTH) + 1) +
                Integer.toString(calendar.get(Calendar.DAY_OF_MONTH))
                + Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        logMap.put(USER_SWITCHKEY_EVENT_TYPE, type);
        logMap.put(USER_SWITCHKEY_EVENT_REASON, reason);
        logMap.put(USER_SWITCHKEY_EVENT_TIME, time);
        logMap.put(USER_SWITCHKEY_EVENT_TOTAL_NUMBER, Integer.toString(switchNum));
        uploadEvent(USER_ACTION_REQUEST_ENABLEID, logMap, true);

        if (NfcService.DBG) {
            Log.d(TAG, "[nfcProcessSwitchEvent] eventType = " + type +
                ", eventReason = " + reason + ", eventNum = " +
                switchNum + ".");
        }
    }

    /**
     * Upload nfc transaction info.
     */
    public void nfcTransactionEvent(String aid,String packageName,
                                    byte[] data,String transactionType,String category) {
        // The cache is null after cleanUp, and the log text treats it as the sign of running in a
        // child process; no event is sent then.
        if (mAidCache == null) {
            Log.e(TAG, "nfcTransactionEvent -- mAidCache is null, is child process?");
            return;
        }

        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String pkgName = packageName;

        // When the caller gives no package, the AID is resolved through the registered AID cache;
        // the result may still be null.
        if (pkgName == null) {
            pkgName = mAidCache.resolveAidToPackageName(aid, false);
        }
        // Payload bytes are sent as upper-case hex, two digits per byte. Example: bytes 0x0A and
        // 0xFF give "0AFF"; a null array is sent as the text NULL.
        StringBuilder hexString = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                hexString.append(String.format("%02X", b));
            }
        } else {
            hexString.append("NULL");
        }

        // category must be non-null. Only "none" is refined from the cached lists: host payment,
        // then off-host payment, then other. If the lists have not been filled yet, the value
        // stays "none".
        if (category.equals(USER_TRANSACTION_CATEGORY_NONE)) {
            if (pkgName != null && mHostPaymentCategoryServices != null
                    && mHostPaymentCategoryServices.contains(pkgName)) {
                category = USER_TRANSACTION_CATEGORY_PAYMENT;
            } else if (pkgName != null && mOffHostPaymentCategoryServices != null
                    && mOffHostPaymentCategoryServices.contains(pkgName)) {
                category = USER_TRANSACTION_CATEGORY_PAYMENT;
            } else if (pkgName != null && mOtherCategoryServices != null
                    && mOtherCategoryServices.contains(pkgName)) {
                category = USER_TRANSACTION_CATEGORY_OTHER;
            }
        }

        Map<String, String> logMap = new HashMap<String, String>();
        logMap.put(USER_TRANSACTION_EVENT_PACKAGE, pkgName);
        logMap.put(USER_TRANSACTION_EVENT_TYPE, transactionType);
        logMap.put(USER_TRANSACTION_EVENT_CATEGORY, category);
        logMap.put(USER_TRANSACTION_EVENT_AID, aid);
        logMap.put(USER_TRANSACTION_EVENT_DATA, hexString.toString());
        logMap.put(USER_TRANSACTION_EVENT_TIME, format.format(date));

        uploadEvent(USER_ACTION_REQUEST_TRANSACTION, logMap, true);

        if (NfcService.DBG) Log.d(TAG, "[nfcTransactionEvent] PackageName = " + pkgName
                    + ", TYPE = " + transactionType
                    + ", CATEGORY = " + category
                    + ", AID = " + aid
                    + ", DATA = " + hexString.toString()
                    + ", TIME = " + format.format(date) + ".");
    }

    /**
     * Sends one card-emulation usage record; totalNum is sent as its decimal string.
     */
    public void nfcCeUsingEvent(String cetype, String uploadReason, int totalNum) {
        Map<String, String> logMap = new HashMap<String, String>();
        logMap.put(USER_CEKEY_EVENT_TYPE, cetype);
        logMap.put(USER_CEKEY_EVENT_UPLOAD_REASON, uploadReason);
        logMap.put(USER_CEKEY_EVENT_TOTAL_NUMBER, Integer.toString(totalNum));

        uploadEvent(USER_ACTION_REQUEST_CEUSING, logMap, true);

        if (NfcService.DBG) {
            Log.d(TAG, "[" + USER_ACTION_REQUEST_CEUSING + "] ceType = " + cetype
                    + ", uploadReason = " + uploadReason
                    + ", totalNum = " + totalNum + ".");
        }
    }

    /**
     * Sends one DPD record: the interval as a decimal long, the count as a decimal int and the eSE
     * reset result as "true" or "false".
     */
    public void nfcDpdUsingEvent(String beginCountTime, long intervalTime, int dpdCount, final String failReason, final String dpdString, boolean isEseResetSuccess) {
        Map<String, String> logMap = new HashMap<String, String>();
        logMap.put(USER_DPDKEY_EVENT_BEGIN_COUNT_TIME, beginCountTime);
        logMap.put(USER_DPDKEY_EVENT_INTERVAL_TIME, Long.toString(intervalTime));
        logMap.put(USER_DPDKEY_EVENT_TOTAL_NUMBER, Integer.toString(dpdCount));
        logMap.put(USER_DPDKEY_EVENT_RESET_FAIL_REASON, failReason);
        logMap.put(USER_DPDKEY_EVENT_DPD_STRING, dpdString);
        logMap.put(USER_DPDKEY_EVENT_IS_ESE_RESET, Boolean.toString(isEseResetSuccess));

        uploadEvent(USER_ACTION_REQUEST_DPDUSING, logMap, true);

        if(NfcService.DBG) Log.d(TAG, "[DpdUsingEvent] beginCountTime = " + beginCountTime
                + ", intervalTime = " + intervalTime
                + ", dpdNumMax = " + dpdCount
                + ", failReason = " + failReason
                + ", dpdString = " + dpdString
                + ", isEseResetSuccess = " + isEseResetSuccess + ".");
    }

    //route reset
    public void uploadRouteResetEvent(String lastActiveSe, String defaultPaymentService, String activeSe, String contentActiveSe) {
        // Records the secure-element routing state around a reset; the log line below is written
        // even when debug logging is off.
        Map<String, String> logMap = new HashMap<String, String>();
        logMap.put(USER_ROUTEKEY_EVENT_LAST_ACTIVE_SE, lastActiveSe);
        logMap.put(USER_ROUTEKEY_EVENT_DEFAULT_PAYMENT_SERVICE, defaultPaymentService);
        logMap.put(USER_EOUTEKEY_EVENT_ACTIVE_SE, activeSe);
        logMap.put(USER_ROUTEKEY_EVENT_CONTENT_SE, contentActiveSe);
        uploadEvent(EVENT_ID_ROUTE_RESET, logMap, true /*realtime*/);
        Log.i(TAG, "[uploadRouteResetEvent] "
                + " lastActiveSe = " + lastActiveSe
                + ", default_payment = " + defaultPaymentService
                + ", activeSe = " + activeSe
                + ", contentActiveSe = " + contentActiveSe + ".");
    }

    /**
     * Reports whether writing to the settings provider succeeded, as "true" or "false".
     */
    public void nfcPutSettingsProviderUsingEvent(boolean result) {
        Map<String, String> logMap = new HashMap<String, String>();
        logMap.put(USER_PUTSETTINGSPROVIDER_EVENT_IS_SUCCESS, Boolean.toString(result));
        uploadEvent(USER_ACTION_REQUEST_PUTSETTINGSPROVIDER, logMap, true);
        if(NfcService.DBG) Log.d(TAG,"[PutSettingsProviderUsingEvent] PutSettingsProvider result is  = "+ result + " .");
    }
    /**
     * Reports an eSE reset request by package, with its outcome as "true" or "false".
     */
    public void uploadEseResetEvent(String pkgName, boolean isSuccess) {
        Map<String,String> logMap = new HashMap<String, String>();
        logMap.put(USER_RESET_EVENT_PKG_NAME, pkgName);
        logMap.put(USER_RESET_EVENT_IS_SUCCESS, Boolean.toString(isSuccess));

        uploadEvent(USER_ACTION_REQUEST_RESET, logMap, true);

        if(NfcService.DBG) Log.d(TAG, "[ResetUsingEvent] packagename = " + pkgName + ",  is success = " + isSuccess + " .");
    }

    /**
     * Same record as the three-argument overload plus the firmware-update field.
     */
    public void nfcProtocolStackEvent(final String protocolStack, String uploadReason, int totalNum, String fwUpdate) {
        Map<String, String> logMap = new HashMap<String, String>();
        logMap.put(USER_PROTOCOL_EVENT_TYPE, protocolStack);
        logMap.put(USER_PROTOCOL_EVENT_UPLOAD_REASON, uploadReason);
        logMap.put(USER_PROTOCOL_EVENT_TOTAL_NUMBER, Integer.toString(totalNum));
        logMap.put(CHIPSET_TYPE, sChipsetType);
        logMap.put(NFC_FW_UPDATE, fwUpdate);

        uploadEvent(USER_ACTION_REQUEST_PROTOCOL, logMap, true);

        if(NfcService.DBG) {
            Log.d(TAG, "[ProtocolStackEvent] ProtocolStackEvent = " + protocolStack
                    + ", uploadReason = " + uploadReason
                    + ", totalNum = " + totalNum + ".chipset_type = " + sChipsetType + ", fw update = " + fwUpdate);
        }
    }


    /**
     * Each protocol-stack record includes the chipset type read when the instance was created.
     */
    public void nfcProtocolStackEvent(String protocolStack, String uploadReason, int totalNum) {
        Map<String, String> logMap = new HashMap<String, String>();
        logMap.put(USER_PROTOCOL_EVENT_TYPE, protocolStack);
        logMap.put(USER_PROTOCOL_EVENT_UPLOAD_REASON, uploadReason);
        logMap.put(USER_PROTOCOL_EVENT_TOTAL_NUMBER, Integer.toString(totalNum));
        logMap.put(CHIPSET_TYPE, sChipsetType);

        uploadEvent(USER_ACTION_REQUEST_PROTOCOL, logMap, true);

        if(NfcService.DBG) {
            Log.d(TAG, "[ProtocolStackEvent] ProtocolStackEvent = " + protocolStack
                    + ", uploadReason = " + uploadReason
                    + ", totalNum = " + totalNum + ".chipset_type = " + sChipsetType);
        }
    }

    /**
     * Collects the packages of the current user's activities that handle TECH_DISCOVERED,
     * NDEF_DISCOVERED or TAG_DISCOVERED, each package listed once. Returns null if a context for
     * the current user cannot be created.
     */
    public List<String> getTechPackageList () {
        Context currentUserContext;
        List<String> allTechPkgs = new ArrayList<String>();
        try {
            // The package context is made for the foreground user, so the queries below see that
            // user's installed apps rather than the calling process's user.
            currentUserContext = mContext.createPackageContextAsUser(
                    "android", 0, new UserHandle(ActivityManager.getCurrentUser()));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not create user package context");
            return null;
        }
        PackageManager pm = currentUserContext.getPackageManager();
        Intent intent = new Intent();
        // The same Intent is reused for all three queries; only its action changes, and data and
        // type stay null.
        intent.setData(null);
        intent.setType(null);

        intent.setAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        List<ResolveInfo> activities = pm.queryIntentActivitiesAsUser(
                intent, 0, ActivityManager.getCurrentUser());
        for (ResolveInfo info : activities) {
            // Entries without activity info are skipped, since only activities carry the package
            // name read here.
            if (info.activityInfo == null) {
                continue;
            }
            if (info.activityInfo.packageName != null && !allTechPkgs.contains(info.activityInfo.packageName)) {
                allTechPkgs.add(info.activityInfo.packageName);
            }
        }
        intent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        activities = pm.queryIntentActivitiesAsUser(
                intent, 0, ActivityManager.getCurrentUser());
        for (ResolveInfo info : activities) {
            if (info.activityInfo == null) {
                continue;
            }
            if (info.activityInfo.packageName != null && !allTechPkgs.contains(info.activityInfo.packageName)) {
                allTechPkgs.add(info.activityInfo.packageName);
            }
        }

        intent.setAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        activities = pm.queryIntentActivitiesAsUser(
                intent, 0, ActivityManager.getCurrentUser());
        for (ResolveInfo info : activities) {
            if (info.activityInfo == null) {
                continue;
            }
            if (info.activityInfo.packageName != null && !allTechPkgs.contains(info.activityInfo.packageName)) {
                allTechPkgs.add(info.activityInfo.packageName);
            }
        }

        return allTechPkgs;
    }

    /**
     * Returns the package names of the current user's card-emulation services in the given
     * category. For payment, only services whose on-host flag equals isHost are kept; for other,
     * all are kept. The result is empty when the interface is gone or a user check fails, and
     * partial if the remote call fails.
     */
    public List<String> getCardEmulationCategoryServices(String category, boolean isHost) {
        List<String> result = new ArrayList<String>();
        if (mCardEmulationInterface == null) {
            Log.e(TAG, "getCardEmulationCategoryServices -- mCardEmulationInterface is null, is in child process?");
            return result;
        }
        // UserManager is taken from a context of the current user, so getEnabledProfiles lists
        // that user's profiles.
        UserManager um = mContext.createContextAsUser(UserHandle.of(ActivityManager.getCurrentUser()),
                0).getSystemService(UserManager.class);
        List<UserHandle> profiles = um.getEnabledProfiles();
        boolean valid = false;
        // The current user must be among its own enabled profiles before services are queried.
        for (UserHandle userHandle : profiles) {
            if (ActivityManager.getCurrentUser() == userHandle.getIdentifier()) {
                valid = true;
                break;
            }
        }
        if (!valid) {
            if(NfcService.DBG) Log.e(TAG, "getCardEmulationCategoryServices: isValidateProfileId false, directly return apuduinfo");
            return result;
        }
        try {
            // The query is only made when the calling user is also the foreground user; otherwise
            // the empty list is returned.
            if (ActivityManager.getCurrentUser() != UserHandle.getCallingUserId()) {
                if (NfcService.DBG) Log.e(TAG, "getCardEmulationCategoryServices: getCurrentUser() is not the calling user, directly return apuduinfo");
                return result;
            }
            List<ApduServiceInfo> services = mCardEmulationInterface.getServices(ActivityManager.getCurrentUser(), category);
            for(ApduServiceInfo serviceInfo: services) {
                if(serviceInfo == null || serviceInfo.getComponent() == null) {
                    continue;
                }
                // Categories other than other and payment add nothing, so such a call returns an
                // empty list.
                if(CardEmulation.CATEGORY_OTHER.equals(category)) {
                    result.add(serviceInfo.getComponent().getPackageName());
                } else if(CardEmulation.CATEGORY_PAYMENT.equals(category)) {
                    if(serviceInfo.isOnHost() == isHost) {
                        result.add(serviceInfo.getComponent().getPackageName());
                    }
                }
            }
        } catch (RemoteException e) {
            // On a remote failure, whatever was collected before the exception is still returned.
            e.printStackTrace();
        }
        if(NfcService.DBG) Log.d(TAG, "getCardEmulationCategoryServices:" + packageListEncode2String(result)+ "category = " + category + " isHost =  " + isHost);
        return result;
    }

    /**
     * Joins package names for debug logging with a comma after each one. Example: ["a","b"] gives
     * "a,b,"; null or empty input gives an empty string.
     */
    private String packageListEncode2String(List<String> packageName) {
        String encodeString = "";
        if(packageName != null && !packageName.isEmpty()) {
            for(String p: packageName) {
                encodeString = encodeString + p;
                encodeString += ",";
            }
        }
        return encodeString;
    }

    /**
     * Upload app access nfc info
     * @param packageName the package which access the nfc.
     * @param isAllowAccessNfc Whether it is allowed to access NFC.
     */
    public void uploadAppAccessNfcEvent(final String packageName, boolean isAllowAccessNfc) {
        // The flag is turned into "true" or "false" by string concatenation.
        Map<String, String> logMap = new HashMap<String, String>();
        logMap.put(MSG_APP_ACCESS_NFC_PACKAGE_NAME, packageName);
        logMap.put(ALLOW_ACCESS_NFC, "" + isAllowAccessNfc);

        uploadEvent(EVENT_ID_APP_ACCESS_NFC_PACKAGE_NAME, logMap, true /*realtime*/);
        if (NfcService.DBG) Log.d(TAG, "[" + EVENT_ID_APP_ACCESS_NFC_PACKAGE_NAME + "] logMap = " + logMap.toString());
    }

    /**
     * Upload aid active or deactive info.
     * @param name the name of the command.
     * @param isSuccess the result.
     * @param spendTime the time spent, in milliseconds.
     */

    public void aidActiveOrDeActiveEvent(final String name, boolean isSuccess, final long spendTime) {
        Map<String, String> logMap = new HashMap<String, String>();
        logMap.put(ACTIVE_OR_DEACTIVE_RESULT, "" + isSuccess);
        logMap.put(ACTIVE_OR_DEACTIVE_OR_NOTICE, "" + name);
        // The time is sent with a unit suffix. Example: 120 becomes "120ms".
        logMap.put(ACTIVE_OR_DEACTIVE_SPEND_TIME, "" + spendTime + "ms");
        uploadEvent(EVENT_ID_AID_ACTIVE_DEACTIVE, logMap, true /*realtime*/);
        Log.d(TAG, "[" + EVENT_ID_AID_ACTIVE_DEACTIVE + "] logMap = " + logMap.toString());
    }

    /*wireless charging force off nfc*/
    public void wirelessChargingEvent() {
        // Records one forced NFC-off event; the only field is always "true".
        Map<String, String> logMap = new HashMap<String, String>();
        logMap.put(FORCE_NFC_OFF, "" + true);

        uploadEvent(EVENT_ID_WIRELESS_CHARGING_FORCE_OFF, logMap, true /*realtime*/);
        if(NfcService.DBG ) Log.d(TAG,"[" + EVENT_ID_WIRELESS_CHARGING_FORCE_OFF + "] logMap = " + logMap.toString());
    }

    /**
     * Upload the nfc rf log switch state.
     * @param nfcState "enable" or "disable".
     * @param nfcRusInfo the sub-switches, e.g. "apdu_logging:true,L1_debug:false".
     */
    public void uploadNfcRfLogSwitchEvent(final String nfcState, final String nfcRusInfo) {
        // Both values are passed through unchanged.
        Map<String, String> logMap = new HashMap<String, String>();
        logMap.put(NFC_RFLOG_STATE, nfcState);
        logMap.put(NFC_RFLOG_RUS_INFO, nfcRusInfo);

        uploadEvent(EVENT_ID_NFC_RFLOG_SWITCH, logMap, true /*realtime*/);
        if (NfcService.DBG) Log.d(TAG, "[" + EVENT_ID_NFC_RFLOG_SWITCH + "] logMap = " + logMap.toString());
    }

    /**
     * Returns the chipset type captured by getInstance.
     */
    public String getChipsetType() {
        return sChipsetType;
    }


    /**
     * commit writes synchronously, so the date is on disk when this returns.
     */
    public void putUserSwitchUploadDate(String date) {
        mNfcRecordPrefsEditor.putString(NFC_TRACK_EVENT_DATE_UPLOADLIST, date);
        mNfcRecordPrefsEditor.commit();
    }

    /**
     * Sets the counter to 1 on reset or when none is stored yet (read as -1); otherwise it adds
     * one. Example: a stored 4 becomes 5.
     */
    public void addUserSwitchUploadCount(boolean isReset) {
        int nfcUserSwitchUploadCount = 1;
        if (!isReset && getUserSwitchUploadCount() != -1) {
            nfcUserSwitchUploadCount = getUserSwitchUploadCount() + 1;
        }
        mNfcRecordPrefsEditor.putInt(NFC_TRACK_EVENT_COUNT_UPLOADLIST, nfcUserSwitchUploadCount);
        mNfcRecordPrefsEditor.commit();
    }

    /**
     * Returns the stored date, or the fixed default when none has been saved.
     */
    public String getUserSwitchUploadDate() {
        String date = "1900-01-01";
        return mNfcRecordPrefs.getString(NFC_TRACK_EVENT_DATE_UPLOADLIST, date);
    }

    /**
     * -1 means no count has been stored yet; addUserSwitchUploadCount relies on this.
     */
    public int getUserSwitchUploadCount() {
        int nfcUserSwitchUploadCount = -1;
        return mNfcRecordPrefs.getInt(NFC_TRACK_EVENT_COUNT_UPLOADLIST, nfcUserSwitchUploadCount);
    }

    /**
     * Compares the given date with the stored one by exact string equality, so both must use the
     * same format.
     */
    public boolean isSameDay(String date) {
        return getUserSwitchUploadDate().equals(date);
    }

    /**
     * Runs install work on DeviceRecorderThread, so list refreshes, remote service queries and
     * uploads stay off the broadcast thread.
     */
    private final class DeviceRecorderMessageHandler extends RunnerHandler {

        private DeviceRecorderMessageHandler (Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (NfcService.DBG)
                Log.d(TAG, "handle message, msg = " + msg.what);
            // Only MSG_INSTALLAPP is handled; other message codes are ignored.
            switch (msg.what) {
                case MSG_INSTALLAPP: {
                    String pkgAddName = (String) msg.obj;
                    // The check refreshes the package lists before nfcAppListUpload reads them,
                    // which is why the two calls run in this order.
                    if (checkNfcAppNeedUpload(pkgAddName)) {
                        nfcAppListUpload(pkgAddName);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }
}
