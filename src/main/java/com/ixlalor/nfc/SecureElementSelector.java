/*
 * Decides which secure element NFC card-emulation traffic is routed to: host, embedded SE, SIM1 or
 * SIM2. The choice is kept in Settings.Global as four entries: the active element, the previous
 * one, a flag telling whether the user picked it, and the list of available terminals. init picks
 * an initial element from those settings and the terminal list. After that, a ContentObserver
 * treats outside writes of the active entry as user choices, and a Handler reacts to SIM terminals
 * connecting or disconnecting. Decisions reach the registered callback as route ids, so the
 * callback must be set before init to receive the initial route; deInit stops both event sources.
 */
package com.ixlalor.nfc;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.util.OpFeatures;

import com.android.nfc.dhimpl.NativeNfcManager;

public class SecureElementSelector  implements TerminalListProvider.TerminalStateListener{

    private static final String TAG = "SecureElementSelector";

    /**
     * Route ids handed to the callback; seRouteStringToId maps the setting strings onto these
     * values.
     */
    private static final int ROUTE_ID_HOST = 0;
    private static final int ROUTE_ID_SMX = 1;
    private static final int ROUTE_ID_UICC = 2;
    private static final int ROUTE_ID_UICC2 = 3;
    private static final int ACTIVE_SE_UICC = 1;
    private static final int ACTIVE_SE_UICC2 = 2;

    /**
     * Global setting that holds 1 when the active element was picked by the user and 0 when it was
     * chosen automatically; an unset value reads as 0.
     */
    public static final String NFC_MULTISE_ACTIVE_BYUSER = "nfc_multise_active_by_user";
    public static final int NFC_MULTISE_ACTIVE_BY_USER = 1;
    public static final int NFC_MULTISE_ACTIVE_DEFAULT = 0;

    public static final String SETTING_STR_HCE = "HCE";
    public static final String SETTING_STR_SIM1 = "SIM1";
    public static final String SETTING_STR_SIM2 = "SIM2";
    public static final String SETTING_STR_ESE = "Embedded SE";

    private static final String AVAILABLE_TERMINAL_LIST = "available_terminal_list";
    /**
     * Not final: in GCF mode the constructor appends "_GCF" to this key and to NFC_MULTISE_ACTIVE,
     * so test runs store their list and selection apart, while the previous-active and by-user
     * keys stay shared.
     */
    public static String NFC_MULTISE_LIST = "nfc_multise_list";
    public static String NFC_MULTISE_ACTIVE = "nfc_multise_active";
    public static final String NFC_MULTISE_PRE_ACTIVE = "nfc_multise_pre_active";

    /**
     * Fallback element when nothing better is available; initDefaultSE may replace HCE with the
     * embedded SE during construction.
     */
    public String SETTINGS_STR_DEFAULT = SETTING_STR_HCE;
    private boolean DBG = true;
    private Context mContext;
    private SecureElementCallBackListener mSecureElementCallBackListener;
    /**
     * In-memory copy of the element last applied; the observer compares each new setting value
     * against it to tell whether the selection really changed.
     */
    private String mLastActiveSe;
    private boolean isGCFTest = false;
    private boolean isSwpUiccRetry = false;
    /**
     * Gates terminal events: they are dropped unless init has run and deInit has not run since.
     */
    private boolean mSeSelectorInit = false;
    /**
     * Set just before the handler writes the active setting, so the observer skips the
     * notification caused by that write; the observer clears it when it consumes it.
     */
    boolean isAutoUpdate = false;
    private NativeNfcManager mNativeNfcManager;
    private MyContentProviderUtil mContentProviderUtil;
    private MyContentObserverUtil mContentObserverUtil;
    private Object mSyncLock;

    // Messages for state machine that handles preference changes
    private static final int MSG_SE_HCE_SELECT = 1;
    private static final int MSG_SWP_SIM1_SELECT = 2;
    private static final int MSG_SWP_SIM2_SELECT = 3;
    private static final int MSG_SE_ESE_SELECT = 4;
    private static final int MSG_SWP_SIM_TIMEOUT = 5;


    public interface SecureElementCallBackListener {
        /**
         * routeId is a ROUTE_ID value, 0xFF for a null string, or -1 for a SIM connect in GCF
         * mode; Swpterminal is true only when the change comes from a SIM terminal connecting.
         */
        void onSecureElementChangeByUser(int routeId, boolean Swpterminal);
    }
    public SecureElementSelector (Context context,
            NativeNfcManager nfcManager, Object lock) {
        mContext = context;
        mNativeNfcManager = nfcManager;
        mSyncLock = lock;
        initDefaultSE();
        isGCFTest = SystemProperties.getBoolean("persist.nfc.gcf", false);
        if (isGCFTest) {
            NFC_MULTISE_ACTIVE = NFC_MULTISE_ACTIVE + "_GCF";
            NFC_MULTISE_LIST = NFC_MULTISE_LIST + "_GCF";
        }
        // The terminal-list singleton must exist before init, which asks it for the available
        // elements and registers this object as its listener.
        TerminalListProvider.createSingleton(context);
        mContentProviderUtil = new MyContentProviderUtil();
        mContentObserverUtil = new MyContentObserverUtil();
    }

    @Override
    public void onTerminalStateChanged(String terminal, int isConnected) {
        // Only posts a message, so the settings work runs later in mHandler; locking on this
        // object orders the post against init, deInit and the observer.
        synchronized (SecureElementSelector.this) {
            if (DBG) Log.d(TAG, "onTerminalStateChanged terminal = " + terminal +
                    " ; isConnected  = " + isConnected);
            // The embedded SE's connection state never changes the selection.
            if (terminal.equals("eSE1")) {
                return;
            }
            if (!mSeSelectorInit) return;

            Message msg = mHandler.obtainMessage();
            if (terminal.equals("SIM1")) {
                msg.what = MSG_SWP_SIM1_SELECT;
            } else if (terminal.equals("SIM2")) {
                msg.what = MSG_SWP_SIM2_SELECT;
            }
            // arg1 carries isConnected; handleMessage treats exactly 1 as connected and any other
            // value as disconnected.
            msg.arg1 = isConnected;
            mHandler.sendMessage(msg);
        }
    }

    private void initDefaultSE() {
        if (OpFeatures.isSupport(new int[] {
                0
        })) {
            SETTINGS_STR_DEFAULT = SETTING_STR_ESE;
        }
    }

    /**
     * The flag is set first so terminal events are accepted, and the observer is registered before
     * initSecurityElementContent writes the active setting; that write still reaches the observer,
     * which finds mLastActiveSe already holding the new value and does nothing.
     */
    public synchronized void init() {
        if (DBG) Log.d(TAG, "init" );
        mSeSelectorInit = true;
        mContentObserverUtil.register();
        initSecurityElementContent();
        TerminalListProvider.getInstance().registerTerminalStateListener(this);
    }

    /**
     * Stops observer and terminal events but leaves the stored settings unchanged.
     */
    public synchronized void deInit() {
        if (DBG) Log.d(TAG, "deInit");
        mSeSelectorInit = false;
        mContentObserverUtil.unregister();
        TerminalListProvider.getInstance().unregisterTerminalStateListener();
    }

    /**
     * registerSecureElementCallBackListener
     */
    public void registerSecureElementCallBackListener(SecureElementCallBackListener seCallbackListener) {
        mSecureElementCallBackListener = seCallbackListener;
    }

    /**
     * unregisterSecureElementCallBackListener
     */
    public void unregisterSecureElementCallBackListener() {
        mSecureElementCallBackListener = null;
    }


    /**
     * initSecurityElementContent
     *
     * If the active secure element was not chosen by the user, SIM1 or SIM2 is preferred when available,
     * otherwise the default secure element is used. If it was chosen by the user, it stays active while
     * available, falling back to the previous active one and then to the default secure element.
     *
     */
    private void initSecurityElementContent() {
        String candidateSE = SETTINGS_STR_DEFAULT;

        // An unset active string marks the first run; seeding both entries with the default keeps
        // later reads from returning null.
        if (mContentProviderUtil.getActiveSeString() == null) { // first run
                mContentProviderUtil.setActiveSeString(SETTINGS_STR_DEFAULT);
                mContentProviderUtil.setPreActiveSeString(SETTINGS_STR_DEFAULT);
        }
        String seList = TerminalListProvider.getInstance().updateAvailableSEList();
        // The list is rewritten on every init, so the stored list matches what the provider
        // reports now.
        mContentProviderUtil.setAvailableSeList(seList);
        int selectBydefault = mContentProviderUtil.getActiveSeChangeByUser();
        candidateSE = mContentProviderUtil.getActiveSeString();
        // In automatic mode SIM1 beats SIM2, which beats the default, e.g. a list containing SIM2
        // but not SIM1 yields SIM2 even when HCE was active; the contains checks are substring
        // tests on the list string.
        if (selectBydefault == NFC_MULTISE_ACTIVE_DEFAULT){
            if (seList.contains(SETTING_STR_SIM1)) {
                candidateSE = SETTING_STR_SIM1;
            } else if (seList.contains(SETTING_STR_SIM2)) {
                candidateSE = SETTING_STR_SIM2;
            } else {
                candidateSE = SETTINGS_STR_DEFAULT;
            }
        } else {
            // In user mode the user's choice is kept while present, otherwise the previous
            // element, otherwise the default.
            if (!seList.contains(candidateSE)) {
                candidateSE = mContentProviderUtil.getPreActiveSeString();
                if (!seList.contains(candidateSE)){
                    candidateSE = SETTINGS_STR_DEFAULT;
                }
            }
        }

        mLastActiveSe = mContentProviderUtil.getActiveSeString();
        // An empty stored active string resets the previous entry to the default.
        if (mLastActiveSe == null || mLastActiveSe.equals("")){
            mContentProviderUtil.setPreActiveSeString(SETTINGS_STR_DEFAULT);
        }

        // Only a real change shifts the old element into the previous slot, e.g. last SIM1 and
        // candidate HCE store SIM1 as previous, while an unchanged candidate leaves that entry
        // alone.
        if (!candidateSE.equals(mLastActiveSe)){
            mContentProviderUtil.setPreActiveSeString(mLastActiveSe);
        }
        mContentProviderUtil.setActiveSeString(candidateSE);

        if (DBG) Log.d(TAG, "candidate SE = " + candidateSE + ", last active SE = " + mLastActiveSe);
        mLastActiveSe = candidateSE;

        // In GCF mode no route is sent from here.
        if (mSecureElementCallBackListener != null && isGCFTest == false) {
            /* Set route id of the candidate SE */
            mSecureElementCallBackListener.onSecureElementChangeByUser(seRouteStringToId(candidateSE), false);
        }
    }


    /**
     * seRouteIdToString
     * returns the The SE interface string based on the routing index.
     * returns string
     */
    private String seRouteIdToString(int route_id) {
        switch (route_id) {
            case ROUTE_ID_SMX:
                return SETTING_STR_ESE;
            case ROUTE_ID_UICC:
                return SETTING_STR_SIM1;
            case ROUTE_ID_UICC2:
                return SETTING_STR_SIM2;
            case ROUTE_ID_HOST:
            default:
                return SETTING_STR_HCE;
        }
    }

    /**
     * seRouteStringToId
     * returns the routing index based on the SE interface string.
     * returns int
     */
    private int seRouteStringToId(String value) {
        // Unknown non-null strings fall through to 0, the host route; e.g. SIM2 gives 3, Embedded
        // SE gives 1 and null gives 0xFF.
        int route_id = 0x00;

        if (value == null) {
            return 0xFF;
        }

        if (value.equals(SETTING_STR_ESE)) {
            route_id = ROUTE_ID_SMX;
        } else if (value.equals(SETTING_STR_SIM1)) {
            route_id = ROUTE_ID_UICC;
        } else if (value.equals(SETTING_STR_SIM2)) {
            route_id = ROUTE_ID_UICC2;
        } else if (value.equals(SETTING_STR_HCE)) {
            route_id = ROUTE_ID_HOST;
        }
        return route_id;
    }


    /**
     * Thin wrappers over Settings.Global that read the key fields at call time, so the GCF suffix
     * applies; the setters for the active and previous strings ignore null, so neither entry can
     * be cleared through them.
     */
    private class MyContentProviderUtil {
        public MyContentProviderUtil(){}
        public int getActiveSeChangeByUser() {
            int outInt = Settings.Global.getInt(mContext.getContentResolver(), NFC_MULTISE_ACTIVE_BYUSER, 0);
            if (DBG) Log.d(TAG, "getActiveSeChangeByUser(), return = " +outInt);
            return outInt;
        }

        public void setActiveSeChangeByUser(int outInt) {
            if (DBG) Log.d(TAG, "setActiveSeChangeByUser(), value = " + outInt);
            Settings.Global.putInt(mContext.getContentResolver(), NFC_MULTISE_ACTIVE_BYUSER, outInt);
        }
        public String getActiveSeString() {
            String outStr = Settings.Global.getString(mContext.getContentResolver(), NFC_MULTISE_ACTIVE);
            if (DBG) Log.d(TAG, "getActiveSeString(), return = " +outStr);
            return outStr;
        }

        public void setActiveSeString(String outStr) {
            if (DBG) Log.d(TAG, "setActiveSeString(), seStr = " + outStr);
            if(outStr != null)Settings.Global.putString(mContext.getContentResolver(), NFC_MULTISE_ACTIVE, outStr);
        }

        public String getPreActiveSeString() {
            String outStr = Settings.Global.getString(mContext.getContentResolver(), NFC_MULTISE_PRE_ACTIVE);
            if (DBG) Log.d(TAG, "getPreActiveSeString(), return = " +outStr);
            return outStr;
        }

        public void setPreActiveSeString(String outStr) {
            if (DBG) Log.d(TAG, "setPreActiveSeString(), seStr = " + outStr);
            if(outStr != null)Settings.Global.putString(mContext.getContentResolver(), NFC_MULTISE_PRE_ACTIVE, outStr);
        }

        public void setAvailableSeList(String seList) {
            if (DBG) Log.d(TAG, "setAvailableSeList, outStr = " + seList);
            Settings.Global.putString(mContext.getContentResolver(), NFC_MULTISE_LIST, seList);
        }
    }

    private class MyContentObserverUtil {
        public MyContentObserverUtil(){}

        public void register() {
            if (DBG) Log.d(TAG, " MyContentObserverUtil register");
            mContext.getContentResolver().registerContentObserver(Settings.Global.getUriFor(NFC_MULTISE_ACTIVE),
                false, mObserver);
        }

        public void unregister() {
            if (DBG) Log.d(TAG, " MyContentObserverUtil unregister");
            mContext.getContentResolver().unregisterContentObserver(mObserver);
        }

        /**
         * Fires on every change of the active setting, including this class's own writes; the flag
         * checks and the comparison below keep only changes that differ from mLastActiveSe.
         */
        private final ContentObserver mObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean isSelfChange, Uri uri) {
                synchronized (SecureElementSelector.this) {

                    if (isGCFTest) {
                        Log.e(TAG, "in GCF, dont update route by ppeyment settings");
                        return;
                    }

                    // Swallows the notification caused by the handler's own write and resets the
                    // flag.
                    if (isAutoUpdate == true) {
                        isAutoUpdate = false;
                        return;
                    }

                    // Waits for a non-null value for up to 2000 ms, re-reading every 150 ms, so
                    // roughly 14 reads at most; the monitor stays held while sleeping, so terminal
                    // events, init and deInit wait meanwhile.
                    int WAIT_FOR_GET_ACTIVE_SE_STRING_OPERATIONS_MS = 2000;
                    int GET_ACTIVE_SE_STRING_POLL_MS = 150;
                    Long startTime = SystemClock.elapsedRealtime();
                    String activeSe;

                    do {
                        activeSe = mContentProviderUtil.getActiveSeString();
                        if (activeSe != null) {
                            break;
                        }
                        try {
                            Thread.sleep(GET_ACTIVE_SE_STRING_POLL_MS);
                        } catch (InterruptedException ie) { }
                    } while (SystemClock.elapsedRealtime() - startTime < WAIT_FOR_GET_ACTIVE_SE_STRING_OPERATIONS_MS);

                    if (activeSe == null) {
                        Log.e(TAG, "activeSe is still null,bypass the ContentObserver onchanged routine!");
                        return;
                    }

                    if (DBG) Log.d(TAG, " MyContentObserverUtil mObserver  mLastActiveSe = "+ mLastActiveSe
                            + " activeSe = " + activeSe + " isSelfChange = "+isSelfChange);
                    // A differing value counts as a user choice: the old element becomes the
                    // previous one, the new one is applied, and the by-user flag makes a later
                    // init keep it.
                    if (mLastActiveSe != null && !mLastActiveSe.equals(activeSe)) {
                        mContentProviderUtil.setPreActiveSeString(mLastActiveSe);
                        mLastActiveSe = mContentProviderUtil.getActiveSeString();
                        if (mSecureElementCallBackListener != null) {
                          mSecureElementCallBackListener.onSecureElementChangeByUser(seRouteStringToId(mLastActiveSe), false);
                        }

                        if (mContentProviderUtil != null) mContentProviderUtil.setActiveSeChangeByUser(NFC_MULTISE_ACTIVE_BY_USER);
                    }
                }
            }
       };
     }

    /**
     * Created while the selector is constructed, so it uses that thread's Looper, and terminal
     * events are processed there in posting order.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String activeSe = mContentProviderUtil.getActiveSeString();
            String preActiveSe = mContentProviderUtil.getPreActiveSeString();
            mContentProviderUtil.getActiveSeChangeByUser();
            // Only SIM1 messages map to SIM1; every other message is handled as SIM2.
            String currentSIM = (msg.what == MSG_SWP_SIM1_SELECT)?SETTING_STR_SIM1:SETTING_STR_SIM2;
            int targetRouteId = (msg.what == MSG_SWP_SIM1_SELECT)?ROUTE_ID_UICC:ROUTE_ID_UICC2;
            if (DBG) Log.d(TAG, "handleMessage currentSIM = "
                    + currentSIM + " ; isConnected  = " + msg.arg1);

            // In GCF mode a connect reports -1 and leaves the settings unchanged.
            if (msg.arg1 == 1) {
                if(isGCFTest == true) {
                    if (mSecureElementCallBackListener != null) mSecureElementCallBackListener.onSecureElementChangeByUser(-1, true);
                    return;
                }

                // A connecting SIM becomes active, e.g. active HCE with SIM1 connecting gives
                // previous HCE, active SIM1 and route 2; isAutoUpdate is set before the write so
                // the observer does not record it as a user choice.
                if (activeSe != null && !activeSe.equals(currentSIM)) {
                    isAutoUpdate = true;
                    mContentProviderUtil.setPreActiveSeString(activeSe);
                    mContentProviderUtil.setActiveSeString(currentSIM);
                    mLastActiveSe = currentSIM;
                }
                // Even when the SIM was already active, the choice is marked automatic and the
                // route is sent again.
                if (mContentProviderUtil != null) mContentProviderUtil.setActiveSeChangeByUser(NFC_MULTISE_ACTIVE_DEFAULT);
                if (mSecureElementCallBackListener != null) mSecureElementCallBackListener.onSecureElementChangeByUser(targetRouteId, true);

            } else {
                // A disconnect matters only for the active SIM, e.g. active SIM1 with previous HCE
                // becomes active HCE, previous SIM1 and route 0; if the previous element was this
                // same SIM, the default is used instead.
                if (activeSe != null && activeSe.equals(currentSIM)) {
                    mContentProviderUtil.setPreActiveSeString(currentSIM);
                    if (preActiveSe.equals(currentSIM)) {
                            preActiveSe = SETTINGS_STR_DEFAULT;
                    }
                    isAutoUpdate = true;
                    mContentProviderUtil.setActiveSeString(preActiveSe);
                    mLastActiveSe = preActiveSe;
                    mContentProviderUtil.setActiveSeChangeByUser(NFC_MULTISE_ACTIVE_DEFAULT);
                    if (mSecureElementCallBackListener != null) mSecureElementCallBackListener.onSecureElementChangeByUser(seRouteStringToId(preActiveSe), false);
                }
            }
        }
    };
}
