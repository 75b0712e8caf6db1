package com.oppo.nfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.android.nfc.NfcService;
import com.android.nfc.dhimpl.NativeNfcManager;

import java.util.ArrayList;

/**
 * Select secure element route id when setting update event comes
 */
public class SecureElementSelector implements NfcSimStateObserver$SimEventListener {
    private static final String TAG = "SecureElementSelector";
    /**
     * Read once at construction. The handler, the observer and the helper classes all read
     * selector.DBG rather than NfcService.DBG.
     */
    boolean DBG = NfcService.DBG;
    /* route ids */
    private static final int ROUTE_ID_SMX = 0x01;
    /**
     * Route ids sent to the listener. seRouteStringToId maps each setting string onto one of
     * these.
     */
    private static final int ROUTE_ID_UICC = 0x02;
    private static final int ROUTE_ID_HOST = 0x00;
    private static final int ROUTE_ID_UICC2 = 0x04;
    /* ids passed with sim events: UICC for SIM1, UICC2 for SIM2 */
    private static final int ACTIVE_SE_UICC = 1;
    /**
     * Matched with contains() against the default payment component, so a longer component string
     * that holds it also counts.
     */
    private static final String WALLET_SERVICE_Q = "com.finshell.wallet/com.nearme.wallet.nfc.CardService";
    /* save last active se */
    String mLastActiveSe;
    /*
    if controller selected se changed by user, should send the new info to nfcservice
    so that the nfcservice can do routine transaction
    */
    SecureElementSelector$SecureElementCallBackListener mSecureElementCallBackListener;
    private boolean isSwpUiccRetry = false;
    private NativeNfcManager mNativeNfcManager;
    Context mContext;
    SecureElementSelector$MyContentProviderUtil mContentProviderUtil;
    private SecureElementSelector$MyContentObserverUtil mContentObserverUtil;
    private boolean mSeSelectorInit = false;
    /**
     * SecureElementHandler switches on the literals 2 and 3, so MSG_SWP_SIM1_SELECT and
     * MSG_SWP_SIM2_SELECT must keep these values.
     */
    private static final int MSG_SE_HCE_SELECT = 1;//HCE
    private static final int MSG_SWP_SIM1_SELECT = 2;// sim1
    private static final int MSG_SWP_SIM2_SELECT = 3;// sim2
    private static final int MSG_SE_ESE_SELECT = 4;// eSE
    private static final int MSG_SWP_SIM_TIMEOUT = 5;
    /**
     * Created during construction, so the handler binds to the constructing thread's Looper.
     * Construction fails on a thread that has none.
     */
    private Handler mHandler = new SecureElementHandler(this);
    private Object mSyncLock;
    // settings keys and values for the multi-SE state
    public static final String NFC_MULTISE_LIST = "nfc_multise_list";
    public static final String NFC_MULTISE_ACTIVE = "nfc_multise_active";
    public static final String NFC_MULTISE_PRE_ACTIVE = "nfc_multise_pre_active";
    public static final String NFC_MULTISE_ACTIVE_BYUSER = "nfc_multise_active_by_user";
    /**
     * Values of NFC_MULTISE_ACTIVE_BYUSER: 0 lets init pick a SIM automatically, 1 keeps the
     * stored choice if it is still available.
     */
    public static final int NFC_MULTISE_ACTIVE_DEFAULT = 0;
    public static final int NFC_MULTISE_ACTIVE_BY_USER = 1;
    public static final String SETTING_STR_HCE = "HCE";
    public static final String SETTING_STR_SIM1 = "SIM1";
    /**
     * Sent as arg2 with SIM2 events; ACTIVE_SE_UICC is sent with SIM1 events.
     */
    private static final int ACTIVE_SE_UICC2 = 2;
    public static final String SETTING_STR_SIM2 = "SIM2";
    public static final String SETTING_STR_ESE = "Embedded SE";
    //for cypress upLoad
    public static final String SETTING_FIRST = "First";
    public static final String SETTING_FIRST_RUN = "FirstRun";

    /**
     * The SIM observer singleton is created here because init() and deInit() only call
     * getInstance().
     */
    public SecureElementSelector(Context context, NativeNfcManager nativeNfcManager, Object syncLock){
        mContext = context;
        mNativeNfcManager = nativeNfcManager;
        mSyncLock = syncLock;
        NfcSimStateObserver.createSingleton(context);
        mContentProviderUtil = new SecureElementSelector$MyContentProviderUtil(this);
        mContentObserverUtil = new SecureElementSelector$MyContentObserverUtil(this);
    }

    /*
     check default payment setting value in system settings provider
     if the default payment service is the wallet, make eSE the active se
    */
    final void checkSeFromSettings() {
        // Only acts when the wallet is the default and eSE is not already active. The observer
        // calls this again after the write, and the second call stops because eSE is now active.
        String defApp = Settings.Secure.getString(mContext.getContentResolver(), "nfc_payment_default_component");
        String curActiveSe = Settings.Global.getString(mContext.getContentResolver(), NFC_MULTISE_ACTIVE);
        if (defApp != null && defApp.contains(WALLET_SERVICE_Q) &&
                !SETTING_STR_ESE.equals(curActiveSe)) {
            if (mContentProviderUtil != null) {
                mContentProviderUtil.setActiveSeString(SETTING_STR_ESE);
            }
            if (mContentProviderUtil != null) {
                // Marked as chosen by the user so initSecurityElementContent keeps eSE instead of
                // switching to a SIM.
                mContentProviderUtil.setActiveSeChangeByUser(NFC_MULTISE_ACTIVE_BY_USER);
            }
            if (DBG) Log.d(TAG,"default_payment == " + defApp + ", mLastActiveSe = " + mLastActiveSe
                    + ", activeSe == " + curActiveSe + ", NFC_MULTISE_ACTIVE == " +
                    Settings.Global.getString(mContext.getContentResolver(), NFC_MULTISE_ACTIVE));
        }
    }
    /*
    set active secure element to last active secure element
    */
    private void initSecurityElementContent() {
        // On first use, seed both active and previous with HCE so the later reads have a value.
        String newActiveSe = mContentProviderUtil.getActiveSeString();
        if (newActiveSe == null) {
            mContentProviderUtil.setActiveSeString(SETTING_STR_HCE);
            mContentProviderUtil.setPreActiveSeString(SETTING_STR_HCE);
        }
        // A null list from the controller leaves HCE as the only available SE.
        int[] seList = mNativeNfcManager.doGetActiveSecureElementList();
        ArrayList<String> activeSeList = new ArrayList<String>();
        if(seList != null) {
            for (int j = 0; j < seList.length; j++) {
                // controller reports 1 for eSE and 2 for SIM1
                if (seList[j] == 1) {
                    activeSeList.add(SETTING_STR_ESE);
                } else if (seList[j] == 2) {
                    activeSeList.add(SETTING_STR_SIM1);
                    // Runs for every SIM1 entry, but it only reports once, on the first run ever.
                    uploadIfFirstRun();
                }
            }
        }
        // HCE is always available
        activeSeList.add(SETTING_STR_HCE);
        // Stored comma-joined, e.g. controller {1, 2} gives "Embedded SE,SIM1,HCE".
        mContentProviderUtil.setAvailableSeList(activeSeList);
        // get current changebyuser value
        int activeSeChangeByUser = mContentProviderUtil.getActiveSeChangeByUser();
        String prevActivateSeNew = mContentProviderUtil.getActiveSeString();
        String newActiveSeNew = prevActivateSeNew;
        // In default mode the order of preference is SIM1, then SIM2, then HCE. eSE is never
        // picked automatically.
        if (activeSeChangeByUser == NFC_MULTISE_ACTIVE_DEFAULT) {
            if (activeSeList.contains(SETTING_STR_SIM1)) {
                newActiveSeNew = SETTING_STR_SIM1;
            } else if (activeSeList.contains(SETTING_STR_SIM2)) {
                newActiveSeNew = SETTING_STR_SIM2;
            } else {
                newActiveSeNew = SETTING_STR_HCE;
            }
        } else {
            // A user choice is kept while it is listed, otherwise the previous SE, otherwise HCE.
            // A null value is never in the list, so newActiveSeNew is non-null after this block.
            if (!activeSeList.contains(newActiveSeNew)) {
                newActiveSeNew = mContentProviderUtil.getPreActiveSeString();
                if (!activeSeList.contains(newActiveSeNew)) {
                    newActiveSeNew = SETTING_STR_HCE;
                }
            }
        }
        mLastActiveSe = mContentProviderUtil.getActiveSeString();
        if (mLastActiveSe == null || mLastActiveSe.equals("")) {
            //default the previous active se to HCE if last active is empty
            mContentProviderUtil.setPreActiveSeString(SETTING_STR_HCE);
        }
        // Previous is only overwritten on a real change, so it still names the SE to fall back to.
        if (!newActiveSeNew.equals(mLastActiveSe)) {
        /* store previous active selected SE type */
            mContentProviderUtil.setPreActiveSeString(mLastActiveSe);
        }
        mContentProviderUtil.setActiveSeString(newActiveSeNew);
        if (DBG) Log.d(TAG, "candidate SE = " + newActiveSeNew + ", last active SE = " + mLastActiveSe);
        // Updated before init() returns and releases the lock. When the observer then sees the
        // write, the value matches and is not taken as a user change.
        mLastActiveSe = newActiveSeNew;
        //notify controller to do ce routine
        mSecureElementCallBackListener.onSecureElementChangeByUser(seRouteStringToId(newActiveSeNew), false);
    }

    /* handle a SIM turning off (action 0) or on (action 1) for the given route */
    private void onSeRefresh(int value, int action) {
        if (DBG) Log.d(TAG,"onSeRefresh, updatedSe = " + value + ", event = " + action);
        String newActiveSe = mContentProviderUtil.getActiveSeString();
        if (action == 0) {
            if (newActiveSe != null && ROUTE_ID_UICC == value && newActiveSe.equals(SETTING_STR_SIM1)) {
                mContentProviderUtil.setActiveSeString(mContentProviderUtil.getPreActiveSeString());
                mContentProviderUtil.setPreActiveSeString(SETTING_STR_SIM1);
            } else if (newActiveSe != null && ROUTE_ID_UICC2 == value && newActiveSe.equals(SETTING_STR_SIM2)) {
                mContentProviderUtil.setActiveSeString(mContentProviderUtil.getPreActiveSeString());
                mContentProviderUtil.setPreActiveSeString(SETTING_STR_SIM2);
            }
        } else if (action == 1) {
            /* delay to make sure controller is ready
            notify controller to enable listen again when controller is ready*/
            if (newActiveSe != null && ROUTE_ID_UICC == value && !newActiveSe.equals(SETTING_STR_SIM1)) {
                mHandler.sendEmptyMessageDelayed(MSG_SWP_SIM1_SELECT, 2);
            } else if (newActiveSe != null && ROUTE_ID_UICC2 == value && !newActiveSe.equals(SETTING_STR_SIM2)) {
                mHandler.sendEmptyMessageDelayed(MSG_SWP_SIM2_SELECT, 4);
            }
        }
    }
    /* convert route id to route string*/
    private String seRouteIdToString(int routeId) {
        switch (routeId) {
            case ROUTE_ID_HOST:
                return SETTING_STR_HCE;
            case ROUTE_ID_SMX:
                return SETTING_STR_ESE;
            case ROUTE_ID_UICC:
                return SETTING_STR_SIM1;
            case ROUTE_ID_UICC2:
                return SETTING_STR_SIM2;
            default:
                return SETTING_STR_HCE;
        }
    }
    /* convert route string to route id */
    final int seRouteStringToId(String seRoute) {
        // 0xff matches no route id. Unknown non-null strings map to the host route.
        if(seRoute == null){
            return 0xff;
        }
        if (seRoute.equals(SETTING_STR_ESE)) {
            return ROUTE_ID_SMX;
        } else if (seRoute.equals(SETTING_STR_SIM1)) {
            return ROUTE_ID_UICC;
        } else if (seRoute.equals(SETTING_STR_SIM2)) {
            return ROUTE_ID_UICC2;
        } else if(seRoute.equals(SETTING_STR_HCE)) {
            return ROUTE_ID_HOST;
        }
        return ROUTE_ID_HOST;
    }
    /*
     refresh the available se list; SIM1 is listed only when
     its route has just turned on
     */
    final void updateSecurityElementContent(int value, int action) {
        // SIM1 is listed only for value ROUTE_ID_UICC with action 1. For example, controller {1,
        // 2} with (2, 0) stores "Embedded SE,HCE".
        if (DBG) Log.d(TAG," updateSecurityElementContent" + " route_id = " + value + " ; " + "event = " + action);
        // get current se list
        int list[] = mNativeNfcManager.doGetActiveSecureElementList();
        ArrayList<String> alActiveSeList = new ArrayList<String>();
        if(list != null) {
            for (int j = 0; j < list.length; j++) {
                // controller reports 1 for eSE and 2 for SIM1
                if (list[j] == 1) {
                    alActiveSeList.add(SETTING_STR_ESE);
                } else if (list[j] == 2) {
                    if (value == ROUTE_ID_UICC && action == 1) {
                        alActiveSeList.add(SETTING_STR_SIM1);
                    }
                }
            }
        }
        // HCE is always available
        alActiveSeList.add(SETTING_STR_HCE);
        // set nfc_multise_list to available list
        mContentProviderUtil.setAvailableSeList(alActiveSeList);
    }
    /* if first run, record the SIM user event
    * return true if first run
    */
    private boolean uploadIfFirstRun() {
        // commit() writes synchronously, so a second call in this process already reads false.
        SharedPreferences preferences = mContext.getSharedPreferences(SETTING_FIRST_RUN, mContext.MODE_PRIVATE);
        boolean isFirst = preferences.getBoolean(SETTING_FIRST, true);
        if (isFirst) {
            preferences.edit().putBoolean(SETTING_FIRST, false).commit();
            if (DBG) Log.d(TAG, "uploadIfFirstRun: cypress is first user, do upLoad");
            //record the first SIM card emulation user
            if (NfcRecorderFactory.getInstance() != null) {
                NfcRecorderFactory.getInstance().nfcCeUsingEvent("nfcSIM_User", "nfcSIM_User", 1);
            }
        } else {
            if (DBG) Log.d(TAG, "uploadIfFirstRun: cypress not first user");
        }
        return isFirst;
    }
    // disable all events when nfc turns off or nfc service destroy
    public synchronized void deInit() {
        if (DBG) Log.d(TAG, "deInit");
        // Cleared first, so SIM events that arrive during teardown return early in
        // onSimStateChanged.
        mSeSelectorInit = false;
        // unregister settings provider observer
        mContentObserverUtil.unregister();
        // unregister sim card receiver
        NfcSimStateObserver.getInstance().unregisterSimEventListener();
        // delete msg from msg queue
        mHandler.removeCallbacksAndMessages(null);
    }
    /**
     * Order matters. checkSeFromSettings writes before the observer is registered. The write from
     * initSecurityElementContent reaches the observer, which waits on this lock until init
     * returns. SIM events are accepted only after the active SE is settled.
     */
    public synchronized void init() {
        if (DBG) Log.d(TAG, "init");
        // set activeSE if not set
        checkSeFromSettings();
        // set initialized true
        mSeSelectorInit = true;
        // register settings provider
        mContentObserverUtil.register();
        // read route from settings
        initSecurityElementContent();
        // register sim card broadcast receiver
        NfcSimStateObserver.getInstance().registerSimEventListener(this);
    }
    // When sim card broadcast comes
    @Override
    public void onSimStateChanged(int subId, int simEvent){
        // Same lock as deInit, so no message is posted after deInit has emptied the queue.
        synchronized (this) {
            if (DBG) Log.d(TAG, "onSimStateChanged" + " simId = " + subId + " ; " + "event  = " + simEvent);
            // return directly when not initialized
            if (mSeSelectorInit == false) {
                return;
            }
            // send msg to msg queue; subId 0 is SIM1
            Message msg = mHandler.obtainMessage();
            // subId 0 is SIM1; any other subId is treated as SIM2.
            msg.what = subId == 0 ? MSG_SWP_SIM1_SELECT : MSG_SWP_SIM2_SELECT;
            // The handler treats arg1 == 1 as SIM ready and any other value as not ready.
            msg.arg1 = simEvent;
            msg.arg2 = subId == 0 ? ACTIVE_SE_UICC : ACTIVE_SE_UICC2;
            mHandler.sendMessage(msg);
        }
    }
    public void registerSecureElementCallBackListener(
            SecureElementSelector$SecureElementCallBackListener cbListener){
        mSecureElementCallBackListener = cbListener;
    }
    public void unregisterSecureElementCallBackListener(){
        mSecureElementCallBackListener = null;
    }
}
