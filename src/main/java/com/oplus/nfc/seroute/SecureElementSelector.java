/*
 * Chooses which secure element NFC card emulation is routed to: HCE, SIM1, SIM2 or the embedded
 * SE. It keeps that choice in four Settings.Global keys: the active SE, the one before it, a
 * by-user flag and a comma-joined list of available SEs. init() seeds those keys from the vendor
 * service's SE list and picks an active SE. It then starts watching SIM events and, unless GP
 * Felica is supported, edits to the active key. SIM events are posted to a main-looper handler,
 * and the content observer, the handler, init() and deInit() all run under this object's monitor,
 * with mSeSelectorInit telling the handler whether to act. Route changes are reported to the
 * single registered listener as route ids, and the default payment component is checked against
 * the active SE so that the two agree.
 */
package com.oplus.nfc.seroute;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.OplusSystemProperties;
import android.os.SystemClock;
import android.provider.Settings;

import com.android.nfc.NfcService;
import com.android.nfc.VendorNfcService;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.util.NfcUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the SIM event callback so that NfcSimStateObserver can call onSimStateChanged once
 * init has registered this object.
 */
public class SecureElementSelector implements NfcSimStateObserver.SimEventListener {
    private static final String TAG = "SecureElementSelector";

    /**
     * Route ids passed to the listener and to getAvailableSeList; seRouteStringToId and
     * seRouteIdToString map them to and from the setting strings below.
     */
    private static final int ROUTE_ID_HOST = 0x00;
    private static final int ROUTE_ID_SMX = 0x01;
    private static final int ROUTE_ID_UICC = 0x02;
    private static final int ROUTE_ID_UICC2 = 0x04;

    // Handler message ids
    private static final int MSG_SE_HCE_SELECT = 1;
    /**
     * SIM messages carry the SIM event in arg1; handleMessage treats 1 as an insert and any other
     * value as a removal.
     */
    private static final int MSG_SWP_SIM1_SELECT = 2;
    private static final int MSG_SWP_SIM2_SELECT = 3;
    private static final int MSG_SE_ESE_SELECT = 4;

    public static final String NFC_MULTISE_ACTIVE = "nfc_multise_active"; // currently active/default SE
    public static final String NFC_MULTISE_PRE_ACTIVE = "nfc_multise_pre_active"; // default SE before active SE
                                                                                  // changes
    public static final String NFC_MULTISE_ACTIVE_BYUSER = "nfc_multise_active_by_user"; // whether the active SE
                                                                                         // was chosen by the user
    public static final String NFC_MULTISE_LIST = "nfc_multise_list"; // available SE string
    /**
     * Values stored in the active and pre-active keys and joined into the list key; the list is
     * later tested with String.contains, so a name is found anywhere in the joined string.
     */
    public static final String SETTING_STR_HCE = "HCE";
    public static final String SETTING_STR_SIM1 = "SIM1";
    public static final String SETTING_STR_SIM2 = "SIM2";
    public static final String SETTING_STR_ESE = "Embedded SE";

    /**
     * SharedPreferences file and key used by uploadIfFirstRun; the key defaults to true and is set
     * to false on the first SIM1 sighting.
     */
    public static final String SETTING_FIRST_RUN = "FirstRun";
    public static final String SETTING_FIRST = "First";

    /**
     * Values of the by-user key; computerActiveSe treats any value other than 0 as a user choice.
     */
    public static final int NFC_MULTISE_ACTIVE_DEFAULT = 0;
    public static final int NFC_MULTISE_ACTIVE_BY_USER = 1;

    /**
     * Observer polling: the active key is re-read every 150 ms for up to 2000 ms, so there are at
     * most about 14 reads before it gives up.
     */
    private static final int GET_ACTIVE_SE_STRING_POLL_MS = 150;
    private static final int WAIT_FOR_GET_ACTIVE_SE_STRING_OPERATIONS_MS = 2000;

    private ContentProviderUtil mContentProviderUtil;
    private ContentObserverUtil mContentObserverUtil;
    private Context mContext;
    /**
     * Cached active SE, as last written or accepted by this class; it is volatile because several
     * threads read it. While it is null, the observer records no user change.
     */
    private volatile String mLastActiveSe;
    private VendorNfcService mVendorNfcService;
    private boolean mIsSwpUiccRetry = false;

    private static final int ACTIVE_SE_UICC = 1;
    private static final int ACTIVE_SE_UICC2 = 2;
    private static final int MSG_SWP_SIM_TIMEOUT = 5;

    /**
     * Read once per instance. When true, the active-key observer is never registered, SIM1 is
     * dropped from the published list, and computerActiveSe falls back to the embedded SE instead
     * of HCE and forces it whenever the user flag is set.
     */
    private boolean mIsSupportGpFelica = OplusSystemProperties
            .getBoolean("ro.oplus.nfc.gpfelica.support", false);

    private SecureElementCallBackListener mSecureElementCallBackListener;

    private Object mSyncLock;
    /**
     * Set by init and cleared by deInit under the monitor; the handler drops any message that
     * arrives while it is false.
     */
    private boolean mSeSelectorInit = false;

    /**
     * Creates the NfcSimStateObserver singleton here so that init and deInit can reach it through
     * getInstance.
     */
    public SecureElementSelector(Context context, VendorNfcService vendorNfcService, Object syncLock) {
        mContext = context;
        mVendorNfcService = vendorNfcService;
        mSyncLock = syncLock;
        NfcSimStateObserver.createSingleton(mContext);
        mContentProviderUtil = new ContentProviderUtil();
        mContentObserverUtil = new ContentObserverUtil();
    }

    /**
     * Receives route changes as route ids from seRouteStringToId, which gives 0xff if the SE
     * string was null. isStartActive is true only for SIM insert messages, and active_by_default
     * only for the call made during init.
     */
    public interface SecureElementCallBackListener {
        public void onSecureElementChangeByUser(int route_id, boolean isStartActive, boolean active_by_default);
    }

    /**
     * Holds one listener; a new call replaces the old one. It must be set before init for the
     * initial route to be reported.
     */
    public void registerSecureElementCallBackListener(SecureElementCallBackListener
            secureElementCallBackListener) {
        mSecureElementCallBackListener = secureElementCallBackListener;
    }

    public void unregisterSecureElementCallBackListener() {
        mSecureElementCallBackListener = null;
    }

    /**
     * Static so it works without an instance: it reads the active and pre-active keys directly and
     * returns true when either is SIM1; a missing key simply does not match.
     */
    public static boolean isShouldCheckDefaultServiceeForCategory(Context context) {
        String activeSe = Settings.Global.getString(context.getContentResolver(),
                SecureElementSelector.NFC_MULTISE_ACTIVE);
        String preActiveSe = Settings.Global.getString(context.getContentResolver(),
                SecureElementSelector.NFC_MULTISE_PRE_ACTIVE);
        if (SecureElementSelector.SETTING_STR_SIM1.equals(activeSe)
                || SecureElementSelector.SETTING_STR_SIM1.equals(preActiveSe)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only posts a message, with no routing work here: simId 0 maps to the SIM1 message and any
     * other id to SIM2, with the event in arg1. The work happens in handleMessage under the
     * monitor.
     */
    @Override
    public void onSimStateChanged(int simId, int event) {
        if (NfcService.DBG) {
            Log.d(TAG, "onSimStateChanged " + "simId = " + simId
                    + " ; " + "event  = " + event);
        }
        Message msg = mHandler.obtainMessage();
        msg.what = (simId == 0 ? MSG_SWP_SIM1_SELECT : MSG_SWP_SIM2_SELECT);
        msg.arg1 = event;
        msg.arg2 = (simId == 0 ? ACTIVE_SE_UICC : ACTIVE_SE_UICC2);
        mHandler.sendMessage(msg);
    }

    /**
     * Order matters here. The flag is set first so that handler messages posted by the SIM
     * listener are not dropped. The payment check runs last because it reads the active key and
     * the list that initSecurityElementContent has just written.
     */
    public synchronized void init() {
        if (NfcService.DBG) {
            Log.d(TAG, "init");
        }
        mSeSelectorInit = true;
        if (!mIsSupportGpFelica) {
            if (NfcService.DBG) {
                Log.d(TAG, "is not gpfelica, register observer");
            }
            mContentObserverUtil.register();
        }
        NfcSimStateObserver.getInstance().registerSimEventListener(this);
        initSecurityElementContent();
        checkDefaultPaymentAppFromSettings();
    }

    /**
     * Clears the flag before unregistering, so a message waiting on the monitor is ignored once it
     * gets in. Every pending handler message, including delayed ones, is then removed.
     */
    public synchronized void deInit() {
        if (NfcService.DBG) {
            Log.d(TAG, "deInit");
        }
        mSeSelectorInit = false;
        if (!mIsSupportGpFelica) {
            if (NfcService.DBG) {
                Log.d(TAG, "is not gpfelica, unregister observer");
            }
            mContentObserverUtil.unregister();
        }
        NfcSimStateObserver.getInstance().unregisterSimEventListener();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Watches only the active key itself, not descendants; GP Felica devices never register it.
     */
    private class ContentObserverUtil {
        public void register() {
                if (NfcService.DBG)
                    Log.d(TAG, " MyContentObserverUtil register");
                mContext.getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor(NFC_MULTISE_ACTIVE), false, mObserver);
        }

        public void unregister() {
                if (NfcService.DBG)
                Log.d(TAG, " MyContentObserverUtil unregister");
            mContext.getContentResolver().unregisterContentObserver(mObserver);
        }

        /**
         * Any write to the active key lands here, including writes made by this class. Writes that
         * also set mLastActiveSe to the new value, as computerActiveSe and the SIM removal path
         * do, compare equal below and are not treated as user changes.
         */
        private final ContentObserver mObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                    // The monitor is held for the whole pass, including the sleeps, so init,
                    // deInit and the handler wait until it ends.
                    synchronized (SecureElementSelector.this) {
                    long startTime = SystemClock.elapsedRealtime();
                    String activeSe;
                    // Poll until the active SE setting becomes readable or the wait time runs out
                    do {
                        activeSe = mContentProviderUtil.getActiveSeString();
                        if (activeSe != null) {
                            break;
                        }
                        try {
                            Thread.sleep(GET_ACTIVE_SE_STRING_POLL_MS);
                        } catch (InterruptedException e) {  }
                    } while (SystemClock.elapsedRealtime() - startTime
                            < WAIT_FOR_GET_ACTIVE_SE_STRING_OPERATIONS_MS);
                    // If the key stays null for the whole window, the notification is skipped and
                    // mLastActiveSe is left as it was.
                    if (activeSe == null) {
                        Log.e(TAG, "activeSe is still null,bypass the ContentObserver onchanged routine!");
                        return;
                    }
                        if (NfcService.DBG) {
                            Log.d(TAG, " MyContentObserverUtil mObserver " + " mLastActiveSe = "
                                + mLastActiveSe + " activeSe = " + activeSe);
                        }
                        // A change is recorded only when a previous value is known and differs.
                        // The old value becomes pre-active, the cache is refreshed from the key,
                        // the listener gets the new route and the by-user flag becomes 1. Example:
                        // cache HCE and key SIM2 give pre-active HCE, cache SIM2 and route 0x04.
                        if (mLastActiveSe != null && !mLastActiveSe.equals(activeSe)) {
                            mContentProviderUtil.setPreActiveSeString(mLastActiveSe);
                            // Re-reads the key rather than reusing activeSe, so a value written
                            // since the poll is what gets cached.
                            mLastActiveSe = mContentProviderUtil.getActiveSeString();
                            if (mSecureElementCallBackListener != null) {
                                mSecureElementCallBackListener.onSecureElementChangeByUser(
                                        seRouteStringToId(mLastActiveSe), false, false);
                            }
                            if (mContentProviderUtil != null) {
                                mContentProviderUtil.setActiveSeChangeByUser(NFC_MULTISE_ACTIVE_BY_USER);
                            }
                        }
                        // Runs on every accepted notification, even when nothing changed, and may
                        // itself rewrite the active key to match the payment app.
                        checkDefaultPaymentAppFromSettings();
                }
            }
        };
    }

    /**
     * Deletes the stored file if it exists and only logs whether that worked; each SIM insert
     * message calls it.
     */
    private void updateEseInfo() {
        File eSEStorage = new File("/data/nfc/nfaStorage.bin1");
        if (eSEStorage.exists()) {
            if (eSEStorage.delete()) {
                Log.e(TAG, "Removing /data/nfc/nfaStorage.bin1 successfully.");
            } else {
                Log.e(TAG, "Removing /data/nfc/nfaStorage.bin1 failed.");
            }
        }
    }

    /**
     * Makes the active SE follow the current user's default payment component. A listed payment
     * package moves the route to the embedded SE when the user has an eSE app, to SIM1 for a SIM
     * app, to HCE for any other non-off-host service, and leaves it alone for an off-host one.
     * With no component set, a by-user flag of 1 and SIM1 listed, the route goes back to SIM1. A
     * package outside the payment list changes nothing.
     */
    private void checkDefaultPaymentAppFromSettings() {
            String defaultPaymentService = Settings.Secure.getStringForUser(
                    mContext.getContentResolver(), Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT, 
                    OplusNfcInjector.getInstance().getUserId());
            String activeSe = Settings.Global.getString(mContext.getContentResolver(),
                    NFC_MULTISE_ACTIVE);
            // This block only logs whether the payment component is empty, set or null.
            if (defaultPaymentService != null) {
                if (defaultPaymentService.isEmpty()) {
                    Log.i(TAG, "checkDefaultPaymentAppFromSettings" + " defaultPaymentService.length \n"
                    + defaultPaymentService.length() + " defaultPaymentService.isEmpty!");
                } else {
                    Log.i(TAG, "checkDefaultPaymentAppFromSettings" + " defaultPaymentService.length \n"
                    + defaultPaymentService.length() + " defaultPaymentService = " + defaultPaymentService);
                }
            } else {
                Log.i(TAG, "checkDefaultPaymentAppFromSettings" + "\n"
                + "defaultPaymentService == null : " + ", activeSe : " + activeSe + ", mLastActiveSe : "
                + mLastActiveSe);
            }
            if (defaultPaymentService != null && !defaultPaymentService.isEmpty()) {
                if (NfcUtils.isInPaymentPackages(defaultPaymentService)) {
                    if (NfcUtils.isNfcEseApp(OplusNfcInjector.getInstance().getUserId())) {
                        if (!SETTING_STR_ESE.equals(activeSe)) {
                            forceResetChangeByUser(defaultPaymentService, SETTING_STR_ESE, activeSe);
                        }
                    } else if (NfcUtils.isNfcSimApp(defaultPaymentService)) {
                        if (!SETTING_STR_SIM1.equals(activeSe)) {
                            forceResetChangeByUser(defaultPaymentService, SETTING_STR_SIM1, activeSe);
                        }
                    } else if (NfcUtils.isOffHostService(defaultPaymentService)) {
                        // off-host services keep the current route
                    } else {
                        if (!SETTING_STR_HCE.equals(activeSe)) {
                            forceResetChangeByUser(defaultPaymentService, SETTING_STR_HCE, activeSe);
                        }
                    }
                }
            } else if (Settings.Global.getInt(mContext.getContentResolver(),
                    NFC_MULTISE_ACTIVE_BYUSER, NFC_MULTISE_ACTIVE_DEFAULT)
                    == NFC_MULTISE_ACTIVE_BY_USER
                    && Settings.Global.getString(mContext.getContentResolver(),
                    NFC_MULTISE_LIST).contains(SETTING_STR_SIM1)
                    && !SETTING_STR_SIM1.equals(activeSe)) {
                // The literal "null" labels the reset event when no payment component is set.
                forceResetChangeByUser("null", SETTING_STR_SIM1, activeSe);
            }
    }

    /**
     * Writes only the active key, not pre-active, the flag or mLastActiveSe. Where the observer is
     * registered and the cache still holds the old value, the observer then treats this write as a
     * user change. The event records the cached SE, the payment component, the target and the SE
     * that was active before the reset.
     */
    private void forceResetChangeByUser(String defaultPaymentService, String targetSe,
            String activeSe) {
        if (mContentProviderUtil != null) {
            mContentProviderUtil.setActiveSeString(targetSe);
        }
        NfcRecorderFactory.getInstance().uploadRouteResetEvent(mLastActiveSe,
                defaultPaymentService, targetSe, activeSe);
    }

    /**
     * Seeds both keys with HCE when the active key has never been written, then fetches the full
     * SE list. The first-run check sees the list before filtering. setAvailableSeList removes SIM1
     * from this same ArrayList, so computerActiveSe chooses from the filtered list. The result is
     * reported with active_by_default true.
     */
    private void initSecurityElementContent() {
        ArrayList<String> availableSeList;

        if (mContentProviderUtil.getActiveSeString() == null) {
            mContentProviderUtil.setActiveSeString(SETTING_STR_HCE);
            mContentProviderUtil.setPreActiveSeString(SETTING_STR_HCE);
        }
        availableSeList = mVendorNfcService.getAvailableSeList(true, -1, -1);
        if (availableSeList.contains(SETTING_STR_SIM1)) {
            uploadIfFirstRun();
        }
        mContentProviderUtil.setAvailableSeList(availableSeList);

        String activeSe = computerActiveSe(availableSeList);
        if (mSecureElementCallBackListener != null) {
            int route_id = seRouteStringToId(activeSe);
            mSecureElementCallBackListener.onSecureElementChangeByUser(route_id, false, true);
        }
    }

    /**
     * Picks the SE to route to and stores it. Without a user choice, the CN region prefers SIM1,
     * then SIM2; otherwise it picks the embedded SE on GP Felica devices or HCE. With a user
     * choice, the stored SE is kept if still available, else the pre-active one, else HCE, and GP
     * Felica forces the embedded SE. Example: flag 0, CN, list [HCE, SIM2] and active HCE give
     * SIM2 with pre-active HCE.
     */
    private String computerActiveSe(ArrayList<String> availableSeList) {
        String retSe;
        boolean isActiveSeChangeByUser = (mContentProviderUtil .getActiveSeChangeByUser() !=
                NFC_MULTISE_ACTIVE_DEFAULT);
        String seLast = mContentProviderUtil.getActiveSeString();
        boolean isRegionCN = NfcUtils.isRegionCN();

        if (!isActiveSeChangeByUser) {
            if (availableSeList.contains(SETTING_STR_SIM1) && isRegionCN ) {
                retSe = SETTING_STR_SIM1;
            } else if (availableSeList.contains(SETTING_STR_SIM2) && isRegionCN) {
                retSe = SETTING_STR_SIM2;
            } else {
                retSe = mIsSupportGpFelica ? SETTING_STR_ESE : SETTING_STR_HCE;
            }
        } else {
            if (!availableSeList.contains(seLast)) {
                seLast = mContentProviderUtil.getPreActiveSeString();
                if (!availableSeList.contains(seLast)) {
                    seLast = SETTING_STR_HCE;
                }
            }
            if (mIsSupportGpFelica) {
                if (NfcService.DBG) {
                    Log.d(TAG, "[computerActiveSe] is gpfelica, set route to ese");
                }
                retSe = SETTING_STR_ESE;
            } else {
                retSe = seLast;
            }
        }

        // The cache is refreshed from the key before comparing, so pre-active receives the value
        // actually stored. A missing key leaves pre-active as HCE, because the setter ignores
        // null.
        mLastActiveSe = mContentProviderUtil.getActiveSeString();
        if (mLastActiveSe == null || mLastActiveSe.equals("")) {
            mContentProviderUtil.setPreActiveSeString(SETTING_STR_HCE);
        }

        if (!retSe.equals(mLastActiveSe)) {
            mContentProviderUtil.setPreActiveSeString(mLastActiveSe);
        }

        // Writing a SIM here can also clear the default payment component; see setActiveSeString.
        mContentProviderUtil.setActiveSeString(retSe);
        if (NfcService.DBG) {
            Log.d(TAG, "candidate SE = " + retSe + ", last active SE = " + mLastActiveSe);
        }
        mLastActiveSe = retSe;
        return retSe;
    }

    /**
     * Republishes the SE list for a route event. Only a SIM route (0x02 or 0x04) with event 1 also
     * recomputes the active SE, clears the payment component if a SIM won and the user has no SIM
     * app, and notifies the listener. Event 0, as sent from the handler's removal path, only
     * refreshes the list.
     */
    public void updateSecurityElementContent(int route_id, int event) {
        if (NfcService.DBG) {
            Log.d(TAG, " updateSecurityElementContent " + "route_id = " + route_id + " ; "
                    + "event = " + event);
        }
        ArrayList<String> availableSeList = mVendorNfcService
                .getAvailableSeList(false, route_id, event);
        mContentProviderUtil.setAvailableSeList(availableSeList);
        if (((route_id == ROUTE_ID_UICC) || (route_id == ROUTE_ID_UICC2)) && (event == 1)) {
            String activeSe = computerActiveSe(availableSeList);
            // Clear the default payment component when a SIM becomes the active SE
            if ((SETTING_STR_SIM1.equals(activeSe) || SETTING_STR_SIM2.equals(activeSe))
                    && !NfcUtils.isNfcSimApp(OplusNfcInjector.getInstance().getUserId())) {
                Log.i(TAG, "set NFC_PAYMENT_DEFAULT_COMPONENT to null");
                Settings.Secure.putStringForUser(mContext.getContentResolver(),
                        Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT, null,
                        OplusNfcInjector.getInstance().getUserId());
            }
            if (mSecureElementCallBackListener != null) {
                int outRoute_id = seRouteStringToId(activeSe);
                mSecureElementCallBackListener.onSecureElementChangeByUser(outRoute_id, false, false);
            }
        }
    }

    /**
     * On removal (event 0) of the SIM that is currently active, the pre-active SE becomes active
     * and the removed SIM becomes pre-active; a null pre-active leaves the active key unchanged.
     * On arrival (event 1) of a SIM that is not active, that SIM's select message is posted after
     * a 2 or 4 ms delay. A null active key does nothing.
     */
    private void onSeRefresh(int route, int event) {
        if (NfcService.DBG) {
            Log.d(TAG, "onSeRefresh, updatedSe = " + route + ", event = " + event);
        }

        String activeSe = mContentProviderUtil.getActiveSeString();
        if (event == 0) {
            if (activeSe != null && ROUTE_ID_UICC == route && activeSe.equals(SETTING_STR_SIM1)) {
                mContentProviderUtil.setActiveSeString(mContentProviderUtil.getPreActiveSeString());
                mContentProviderUtil.setPreActiveSeString(SETTING_STR_SIM1);
            } else if (activeSe != null && ROUTE_ID_UICC2 == route
                    && activeSe.equals(SETTING_STR_SIM2)) {
                mContentProviderUtil.setActiveSeString(mContentProviderUtil.getPreActiveSeString());
                mContentProviderUtil.setPreActiveSeString(SETTING_STR_SIM2);
            }
        } else if (1 == event) {
            if ((activeSe != null) && (ROUTE_ID_UICC == route) && !activeSe.equals(SETTING_STR_SIM1)) {
                mHandler.sendEmptyMessageDelayed(MSG_SWP_SIM1_SELECT, 2L);
            } else if ((activeSe != null) && (ROUTE_ID_UICC2 == route)
                    && !activeSe.equals(SETTING_STR_SIM2)) {
                mHandler.sendEmptyMessageDelayed(MSG_SWP_SIM2_SELECT, 4L);
            }
        }
    }

    /**
     * Unknown ids map to HCE, the same as the host id.
     */
    private String seRouteIdToString(int route_id) {
        switch (route_id) {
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

    /**
     * Null maps to 0xff, which lies outside the route ids; any unrecognised string maps to host.
     */
    private int seRouteStringToId(String se) {
        if (se == null) {
            return 0xff;
        } else if (se.equals(SETTING_STR_SIM1)) {
            return ROUTE_ID_UICC;
        } else if (se.equals(SETTING_STR_SIM2)) {
            return ROUTE_ID_UICC2;
        } else if (se.equals(SETTING_STR_ESE)) {
            return ROUTE_ID_SMX;
        } else if (se.equals(SETTING_STR_HCE)) {
            return ROUTE_ID_HOST;
        } else {
            return ROUTE_ID_HOST;
        }
    }

    /**
     * Returns the stored flag, which stays true until the first call flips it. That call stores
     * false with apply, which writes asynchronously, and records one SIM-user event if the
     * recorder exists. Mode 0 is MODE_PRIVATE.
     */
    private boolean uploadIfFirstRun() {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(SETTING_FIRST_RUN, 0);
        boolean firstrun = sharedPrefs.getBoolean(SETTING_FIRST, true);
        if (firstrun) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SETTING_FIRST, false).apply();
            if (NfcService.DBG) {
                Log.d(TAG, "uploadIfFirstRun: cypress is first user, do upLoad");
            }
            if (NfcRecorderFactory.getInstance() != null) {
                NfcRecorderFactory.getInstance().nfcCeUsingEvent("nfcSIM_User",
                        "nfcSIM_User", 1);
            }
        } else {
            if (NfcService.DBG) {
                Log.d(TAG, "uploadIfFirstRun: cypress not first user");
            }
        }
        return firstrun;
    }

    /**
     * Runs on the main looper, under the same lock as init(), deInit() and the observer.
     */
    private Handler mHandler = new RunnerHandler(Looper.getMainLooper()) {
        // Reads the active key, the pre-active key and the payment component once, before any
        // writes, so the removal branches below work with the values from before the change. The
        // init check drops messages left over after deInit.
        public void handleMessage(Message msg) {
            synchronized (SecureElementSelector.this) {
                if (!mSeSelectorInit) {
                    return;
                }
            String activeSe = mContentProviderUtil.getActiveSeString();
            String preActiveSe = mContentProviderUtil.getPreActiveSeString();
            String nfcPaymentDefaultName = Settings.Secure.getStringForUser(
                    mContext.getContentResolver(), Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT,
                    OplusNfcInjector.getInstance().getUserId());

            boolean is_region_cn = NfcUtils.isRegionCN();
            int event = msg.arg1;
            if (NfcService.DBG) {
                Log.d(TAG, "nfcPaymentDefaultName=" + nfcPaymentDefaultName
                        + " activeSe=" + activeSe + " preActiveSe = " + preActiveSe);
            }
            switch (msg.what) {
                case MSG_SWP_SIM1_SELECT:
                    // SIM1 insert: the flag is set to 1 only if some payment component exists, and
                    // the active key is not touched here. The listener gets route 0x02 with
                    // isStartActive true.
                    if (event == 1) {
                        if (nfcPaymentDefaultName != null && mContentProviderUtil != null) {
                            mContentProviderUtil.setActiveSeChangeByUser(NFC_MULTISE_ACTIVE_BY_USER);
                        }
                        updateEseInfo();
                        if (NfcService.DBG) {
                            Log.d(TAG, "mSecureElementCallBackListener=" + mSecureElementCallBackListener);
                        }
                        if (mSecureElementCallBackListener != null) {
                            mSecureElementCallBackListener.onSecureElementChangeByUser(ROUTE_ID_UICC,
                                    true, false);
                        }
                    } else {
                        // SIM1 removal while SIM1 is active: SIM1 becomes pre-active and the old
                        // pre-active becomes active, or HCE if that was SIM1 too, and the flag
                        // goes back to 0. preActiveSe still holds the value read before the write
                        // above. Example: active SIM1 and pre-active HCE give active HCE and
                        // pre-active SIM1.
                        if (activeSe != null && activeSe.equals(SETTING_STR_SIM1)) {
                            mContentProviderUtil.setPreActiveSeString(SETTING_STR_SIM1);
                            if (SETTING_STR_SIM1.equals(preActiveSe)) {
                                preActiveSe = SETTING_STR_HCE;
                            }
                            mLastActiveSe = preActiveSe;
                            mContentProviderUtil.setActiveSeString(mLastActiveSe);
                            mContentProviderUtil.setActiveSeChangeByUser(NFC_MULTISE_ACTIVE_DEFAULT);
                            if (NfcService.DBG) {
                                Log.d(TAG, "mSecureElementCallBackListener=" + mSecureElementCallBackListener);
                            }
                            if (mSecureElementCallBackListener != null) {
                                mSecureElementCallBackListener.onSecureElementChangeByUser(
                                        seRouteStringToId(mLastActiveSe), false, false);
                            }
                        }
                        // If the published list still names SIM1, the list is refreshed for route
                        // 0x02 with event 0, which republishes it without picking a new SE.
                        String availiableSeListString = Settings.Global.getString(
                                mContext.getContentResolver(), SecureElementSelector.NFC_MULTISE_LIST);
                        if (availiableSeListString != null
                                && availiableSeListString.contains(SETTING_STR_SIM1)) {
                            updateSecurityElementContent(ROUTE_ID_UICC, 0);
                        }
                    }
                    break;
                case MSG_SWP_SIM2_SELECT:
                    // Same as SIM1, except that the flag is set only in the CN region.
                    if (event == 1) {
                        if (nfcPaymentDefaultName != null && is_region_cn && mContentProviderUtil != null) {
                            mContentProviderUtil.setActiveSeChangeByUser(NFC_MULTISE_ACTIVE_BY_USER);
                        }
                        updateEseInfo();
                        if (NfcService.DBG) {
                            Log.d(TAG, "mSecureElementCallBackListener=" + mSecureElementCallBackListener);
                        }
                        if (mSecureElementCallBackListener != null) {
                            mSecureElementCallBackListener.onSecureElementChangeByUser(ROUTE_ID_UICC2,
                                    true, false);
                        }
                    } else {
                        // Mirrors the SIM1 removal path with SIM2 and route 0x04.
                        if (activeSe != null && activeSe.equals(SETTING_STR_SIM2)) {
                            mContentProviderUtil.setPreActiveSeString(SETTING_STR_SIM2);
                            if (SETTING_STR_SIM2.equals(preActiveSe)) {
                                preActiveSe = SETTING_STR_HCE;
                            }
                            mLastActiveSe = preActiveSe;
                            mContentProviderUtil.setActiveSeString(mLastActiveSe);
                            mContentProviderUtil.setActiveSeChangeByUser(NFC_MULTISE_ACTIVE_DEFAULT);
                            if (NfcService.DBG) {
                                Log.d(TAG, "mSecureElementCallBackListener=" + mSecureElementCallBackListener);
                            }
                            if (mSecureElementCallBackListener != null) {
                                mSecureElementCallBackListener.onSecureElementChangeByUser(
                                        seRouteStringToId(mLastActiveSe), false, false);
                            }
                        }
                        String availiableSeListString = Settings.Global.getString(
                                mContext.getContentResolver(), SecureElementSelector.NFC_MULTISE_LIST);
                        if (availiableSeListString != null
                                && availiableSeListString.contains(SETTING_STR_SIM2)) {
                            updateSecurityElementContent(ROUTE_ID_UICC2, 0);
                        }
                    }
                    break;
                default:
                    break;
            }
            }
        }
    };

    /**
     * Thin accessors over the Settings.Global keys that log each access when NfcService.DBG is
     * set; the two string setters ignore null, so a missing value never erases a key.
     */
    private class ContentProviderUtil {
        public ContentProviderUtil() {}

        /**
         * A missing key reads as 0, the default rather than by user.
         */
        public int getActiveSeChangeByUser() {
            int returnVal = Settings.Global.getInt(mContext.getContentResolver(),
                    NFC_MULTISE_ACTIVE_BYUSER, NFC_MULTISE_ACTIVE_DEFAULT);

            if (NfcService.DBG) {
                Log.d(TAG, "getActiveSeChangeByUser(), return = " + returnVal);
            }
            return returnVal;
        }

        public void setActiveSeChangeByUser(int data) {
            if (NfcService.DBG) {
                Log.d(TAG, "setActiveSeChangeByUser(), value = " + data);
            }
            Settings.Global.putInt(mContext.getContentResolver(),
                    NFC_MULTISE_ACTIVE_BYUSER, data);
        }

        public String getActiveSeString() {
            String returnVal = Settings.Global.getString(mContext.getContentResolver(),
                    NFC_MULTISE_ACTIVE);
            if (NfcService.DBG) {
                Log.d(TAG, "getActiveSeString(), return = " + returnVal);
            }
            return returnVal;
        }

        public void setActiveSeString(String seStr) {
            if (NfcService.DBG) {
                Log.d(TAG, "setActiveSeString(), seStr = " + seStr);
            }
            // Null is ignored. Activating SIM1 or SIM2 also clears the current user's default
            // payment component unless that user has an NFC SIM app, so every path that selects a
            // SIM through here does that.
            if (seStr != null)
            {
                Settings.Global.putString(mContext.getContentResolver(),
                            NFC_MULTISE_ACTIVE, seStr);
                if ((seStr.equals(SETTING_STR_SIM1) || seStr.equals(SETTING_STR_SIM2))
                        && !NfcUtils.isNfcSimApp(OplusNfcInjector.getInstance().getUserId())) {
                    Log.i(TAG, "set NFC_PAYMENT_DEFAULT_COMPONENT to null when activating SE "
                            + seStr);
                    Settings.Secure.putStringForUser(mContext.getContentResolver(),
                            Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT, null,
                            OplusNfcInjector.getInstance().getUserId());
                }
            }
        }

        public String getPreActiveSeString() {

            String returnVal = Settings.Global.getString(mContext.getContentResolver(),
                    NFC_MULTISE_PRE_ACTIVE);
            if (NfcService.DBG) {
                Log.d(TAG, "getPreActiveSeString(), return = " + returnVal);
            }
            return returnVal;
        }

        public void setPreActiveSeString(String seStr) {
            if (NfcService.DBG) {
                Log.d(TAG, "setPreActiveSeString(), seStr = " + seStr);
            }
            if (seStr != null)
            {
                Settings.Global.putString(mContext.getContentResolver(),
                        NFC_MULTISE_PRE_ACTIVE, seStr);
            }
        }

        /**
         * Drops SIM1 when the device lacks the UICC feature or supports GP Felica, changing the
         * caller's list, then joins the rest with commas. Example: [HCE, SIM1, Embedded SE] on a
         * non-Felica device with the feature becomes "HCE,SIM1,Embedded SE"; an empty list stores
         * an empty string.
         */
        public void setAvailableSeList(ArrayList<String> availableSeList) {

                if ((!mContext.getPackageManager().hasSystemFeature("android.hardware.nfc.uicc", 0) || mIsSupportGpFelica) &&
                        availableSeList.contains(SETTING_STR_SIM1)) {
                    if (NfcService.DBG) {
                        Log.d(TAG, "gpfelica or Not support NFC-SIM but Hardware support NFC-SIM , remove sim1");
                    }
                    availableSeList.remove(SETTING_STR_SIM1);
                }

            String outSting = "";
            boolean first = true;
            for (String se : availableSeList) {
                if (!first) {
                    outSting += ",";

                }
                first = false;
                outSting += se;
            }
            if (NfcService.DBG)
            Log.d(TAG, "setAvailableSeList, outStr = " + outSting);
            Settings.Global.putString(mContext.getContentResolver(),
                    NFC_MULTISE_LIST, outSting);
        }
    }
}
