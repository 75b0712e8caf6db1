/*
 * Keeps the NFC card-emulation route choice (HCE, Embedded SE, SIM1 or SIM2) in Settings.Global
 * and tells a registered listener which route to use. init() gets the available SE list from
 * VendorNfcService, picks the active SE from stored settings and then matches it to the default
 * payment component. SIM events arrive through onSimStateChanged and are posted to a main-looper
 * handler, which updates the settings and the listener. A content observer on the active-SE key
 * treats writes it did not expect as user choices. The handler, the observer, init and deInit
 * share mSeSelectorInit, mLastActiveSe and the settings keys under the object's monitor.
 */
package com.oplus.nfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.OplusSystemProperties;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.android.nfc.NfcService;
import com.android.nfc.VendorNfcService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements the SIM event listener so that NfcSimStateMachine can hand SIM events to
 * onSimStateChanged once init has registered this object.
 */
public class SecureElementSelector implements NfcSimStateObserver.SimEventListener {
    private static final String TAG = "SecureElementSelector";
    private static final boolean DBG = NfcService.DBG;

    /**
     * Keys in Settings.Global: the active SE label, the comma-joined available list, the previous
     * active SE, and a 0/1 flag saying whether the active SE counts as a user choice.
     */
    public static final String NFC_MULTISE_ACTIVE = "nfc_multise_active";
    public static final String NFC_MULTISE_LIST = "nfc_multise_list";
    public static final String NFC_MULTISE_PRE_ACTIVE = "nfc_multise_pre_active";
    public static final String NFC_MULTISE_ACTIVE_BYUSER = "nfc_multise_active_by_user";
    /**
     * Values for the by-user flag; getActiveSeChangeByUser falls back to 0 when the key is unset.
     */
    public static final int NFC_MULTISE_ACTIVE_BY_USER = 1;
    public static final int NFC_MULTISE_ACTIVE_DEFAULT = 0;
    /**
     * Labels stored in the active, pre-active and list settings; seRouteStringToId and
     * seRouteIdToString map them to and from the route ids below.
     */
    public static final String SETTING_STR_HCE = "HCE";
    public static final String SETTING_STR_ESE = "Embedded SE";
    public static final String SETTING_STR_SIM1 = "SIM1";
    public static final String SETTING_STR_SIM2 = "SIM2";

    /**
     * SharedPreferences file and key read by uploadIfFirstRun.
     */
    public static final String SETTING_FIRST_RUN = "FirstRun";
    public static final String SETTING_FIRST = "First";

    /**
     * Route ids passed to the listener; seRouteStringToId returns 0xff only for a null label.
     */
    private static final int ROUTE_ID_HOST = 0x00;
    private static final int ROUTE_ID_SMX = 0x01;
    private static final int ROUTE_ID_UICC = 0x02;
    private static final int ROUTE_ID_UICC2 = 0x04;

    private Context mContext;
    private VendorNfcService mVendorNfcService;
    private Object mSyncLock;

    private boolean mIsSwpUiccRetry = false;
    private boolean mIsSupportGpFelica = false;
    private boolean mSeSelectorInit = false;
    private SecureElementCallBackListener mSecureElementCallBackListener;
    private MyContentProviderUtil mContentProviderUtil;
    private MyContentObserverUtil mContentObserverUtil;

    /**
     * Handler message codes; handleMessage acts only on the two SIM codes.
     */
    private static final int MSG_SE_HCE_SELECT = 1;
    private static final int MSG_SWP_SIM1_SELECT= 2;
    private static final int MSG_SWP_SIM2_SELECT= 3;
    private static final int MSG_SE_ESE_SELECT = 4;
    private static final int MSG_SWP_SIM_TIMEOUT = 5;

    /**
     * Sent as arg2 with SIM messages: 1 for SIM id 0 and 2 for any other id.
     */
    private static final int ACTIVE_SE_UICC = 1;
    private static final int ACTIVE_SE_UICC2= 2;
    /**
     * The content observer polls the active-SE key every 150 ms and stops after 2000 ms, which is
     * roughly 14 reads.
     */
    private static final int GET_ACTIVE_SE_STRING_POLL_MS = 150;
    private static final int WAIT_FOR_GET_ACTIVE_SE_STRING_OPERATIONS_MS = 2000;

    @Override
    public void onSimStateChanged(int simId, int simEvent) {
        if (DBG) Log.d(TAG, "onSimStateChanged simId = " + simId + " ; event  = " + simEvent);
        Message m = mHandler.obtainMessage();
        m.what = simId == 0 ? MSG_SWP_SIM1_SELECT: MSG_SWP_SIM2_SELECT;
        m.arg1 = simEvent;
        m.arg2 = simId == 0 ? ACTIVE_SE_UICC : ACTIVE_SE_UICC2;

        mHandler.sendMessage(m);
    }

    /**
     * Last active SE label this class applied. The observer's onChange waits on the same monitor,
     * so a write made under the monitor is not seen as an outside change if this field is updated
     * before the monitor is released.
     */
    private volatile String mLastActiveSe;

    /**
     * Built on the main looper, so SIM messages never run at the same time as each other; each one
     * also takes the selector's monitor, which init, deInit and the content observer share.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            synchronized (SecureElementSelector.this) {
                // Messages still queued after deInit, or sent before init, are dropped here.
                if(!mSeSelectorInit) {
                    return;
                }
            String activeSe = mContentProviderUtil.getActiveSeString();
            String preActiveSe = mContentProviderUtil.getPreActiveSeString();
            String defaultPaymentService = null;
            // Read per user id from NfcService; it is null when no default payment component is
            // set.
            defaultPaymentService = Settings.Secure.getStringForUser(mContext.getContentResolver(), Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT, NfcService.getInstance().getUserIdNoLock());
            // CN mode is true unless the oversea property is set; it only gates the by-user flag
            // in the SIM2 path.
            boolean isCnMode =  !OplusSystemProperties.getBoolean("ro.oplus.connectivity.oversea", false);
            int simEvent = msg.arg1;
            int seId = msg.arg2;
            if (DBG) Log.d(TAG, "nfcPaymentDefaultName=" + defaultPaymentService + " activeSe=" + activeSe + " preActiveSe = " + preActiveSe);

            switch (msg.what) {

                case MSG_SWP_SIM1_SELECT:
                    // Event 1: mark the choice as by-user when a default payment component exists,
                    // delete the stored file, and tell the listener to route to UICC with wired
                    // true. The available list and the active SE settings are not recomputed on
                    // this path.
                    if (simEvent == 1) {
                        if(defaultPaymentService != null){
                            if (mContentProviderUtil != null) {
                                mContentProviderUtil.setActiveSeChangeByUser(1);
                            }
                        }
                        updateEseInfo();

                        if (DBG) Log.d(TAG, "mSecureElementCallBackListener=" + mSecureElementCallBackListener);
                        if (mSecureElementCallBackListener != null) {
                            mSecureElementCallBackListener.onSecureElementChangeByUser(ROUTE_ID_UICC, true, false);
                        }

                    } else {
                        // Other events: if SIM1 was active, fall back to the previous SE.
                        // preActiveSe was read before SIM1 is stored as pre-active, so it still
                        // holds the older value; for example active SIM1 with pre HCE gives active
                        // HCE and pre SIM1. If the previous SE was SIM1 itself, HCE is used
                        // instead.
                        if (activeSe != null && activeSe.equals(SETTING_STR_SIM1)) {
                            mContentProviderUtil.setPreActiveSeString(SETTING_STR_SIM1);
                            if(SETTING_STR_SIM1.equals(preActiveSe)) {
                                preActiveSe = SETTING_STR_HCE;
                            }
                            // Set before the settings write so that the content observer, which
                            // waits for this monitor, sees no difference and does not flag the
                            // change as by-user.
                            mLastActiveSe = preActiveSe;

                            mContentProviderUtil.setActiveSeString(mLastActiveSe);
                            // An automatic fallback is marked as not chosen by the user, so
                            // computerActiveSe later picks by SIM presence.
                            mContentProviderUtil.setActiveSeChangeByUser(0);

                            if (DBG) Log.d(TAG, "mSecureElementCallBackListener=" + mSecureElementCallBackListener);
                            if (mSecureElementCallBackListener != null) {
                                mSecureElementCallBackListener.onSecureElementChangeByUser(seRouteStringToId(mLastActiveSe), false, false);
                            }
                        }

                        // Refreshes the list only if SIM1 was listed; with event 0,
                        // updateSecurityElementContent just rewrites the list and skips selection.
                        String listStr = Settings.Global.getString(mContext.getContentResolver(), "nfc_multise_list");
                        if (listStr != null && listStr.contains(SETTING_STR_SIM1)) {
                            updateSecurityElementContent(ROUTE_ID_UICC, 0x00);
                        }

                        // Reports SIM1 as handled whether or not anything changed.
                        NfcSimStateMachine.getInstance().processNewState(NfcSimStateMachine.NfcSimNumEnum.SIM1, NfcSimStateMachine.NfcSimHandleStateEnum.HANDLED);
                    }
                    break;
                // Same flow as SIM1 for the second SIM, except that on event 1 the by-user flag
                // also needs CN mode.
                case MSG_SWP_SIM2_SELECT:
                    if (simEvent == 1) {
                        if(defaultPaymentService != null && isCnMode){
                            if (mContentProviderUtil != null) {
                                mContentProviderUtil.setActiveSeChangeByUser(1);
                            }
                        }
                        updateEseInfo();

                        if (DBG) Log.d(TAG, "mSecureElementCallBackListener=" + mSecureElementCallBackListener);
                        if (mSecureElementCallBackListener != null) {
                            mSecureElementCallBackListener.onSecureElementChangeByUser(ROUTE_ID_UICC2, true, false);
                        }

                    } else {
                        if (activeSe != null && activeSe.equals(SETTING_STR_SIM2)) {
                            mContentProviderUtil.setPreActiveSeString(SETTING_STR_SIM2);
                            if(SETTING_STR_SIM2.equals(preActiveSe)) {
                                preActiveSe = SETTING_STR_HCE;
                            }
                            mLastActiveSe = preActiveSe;

                            mContentProviderUtil.setActiveSeString(mLastActiveSe);
                            mContentProviderUtil.setActiveSeChangeByUser(0);

                            if (DBG) Log.d(TAG, "mSecureElementCallBackListener=" + mSecureElementCallBackListener);
                            if (mSecureElementCallBackListener != null) {
                                mSecureElementCallBackListener.onSecureElementChangeByUser(seRouteStringToId(mLastActiveSe), false, false);
                            }
                        }

                        String listStr = Settings.Global.getString(mContext.getContentResolver(), "nfc_multise_list");
                        if (listStr != null && listStr.contains(SETTING_STR_SIM2)) {
                            updateSecurityElementContent(ROUTE_ID_UICC2, 0x00);
                        }

                        NfcSimStateMachine.getInstance().processNewState(NfcSimStateMachine.NfcSimNumEnum.SIM2, NfcSimStateMachine.NfcSimHandleStateEnum.HANDLED);
                    }
                    break;

                default:
                    break;
            }
            }
        }
    };

    /**
     * Stores the dependencies and reads the GP FeliCa property; no settings are written and no
     * listeners are registered until init.
     */
    public SecureElementSelector(Context context, VendorNfcService vendorNfcService, Object syncLock) {
        mContext = context;
        mVendorNfcService = vendorNfcService;
        mSyncLock = syncLock;

        // Creates the shared SIM state observer singleton for this context before any SIM listener
        // is registered.
        NfcSimStateObserver.createSingleton(context);
        mIsSupportGpFelica = OplusSystemProperties.getBoolean("ro.oplus.nfc.gpfelica.support",
                false);
        mContentProviderUtil = new MyContentProviderUtil();
        mContentObserverUtil = new MyContentObserverUtil();
    }

    /**
     * Sets mSeSelectorInit first so SIM messages are processed, registers the observer (skipped on
     * GP FeliCa devices) and this SIM listener, then writes the SE list and active SE and matches
     * them to the default payment app. Register the callback listener before calling this, or the
     * startup notification with beforeStartup true is skipped.
     */
    public synchronized void init() {
        if (DBG) Log.d(TAG, "init");
        mSeSelectorInit = true;

        // register Settings.Global observer
        if(!mIsSupportGpFelica) {
            if (DBG) Log.d(TAG, "is not gpfelica, register observer");
            mContentObserverUtil.register();
        }

        // register sim event listener
        NfcSimStateMachine.getInstance().registerSimEventListener(this);

        // Must run before checkDefaultPaymentAppFromSettings, which reads the active key that this
        // step seeds.
        initSecurityElementContent();
        checkDefaultPaymentAppFromSettings();
    }

    /**
     * Reverses init under the same monitor; the cleared flag makes a message already being
     * dispatched return early, and removeCallbacksAndMessages drops the queued ones.
     */
    public synchronized void deInit() {
        if (DBG) Log.d(TAG, "deInit");
        mSeSelectorInit = false;

        // unregister Settings.Global observer
        if(!mIsSupportGpFelica) {
            if (DBG) Log.d(TAG, "is not gpfelica, unregister observer");
            mContentObserverUtil.unregister();
        }

        //unregister simEventListener
        NfcSimStateMachine.getInstance().unregisterSimEventListener();

        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Keeps a single listener; a later call replaces the earlier one. Reads of this field are not
     * synchronized.
     */
    public void registerSecureElementCallBackListener(SecureElementCallBackListener l) {
        mSecureElementCallBackListener = l;
    }

    public void unregisterSecureElementCallBackListener() {
        mSecureElementCallBackListener = null;
    }

    public interface SecureElementCallBackListener {
        /**
         * route is one of the ROUTE_ID values, or 0xff for a null label; wired is true only on SIM
         * event 1; beforeStartup is true only for the call from initSecurityElementContent.
         */
        public void onSecureElementChangeByUser(int route, boolean wired, boolean beforeStartup);
    }

    private class MyContentObserverUtil {
        /**
         * Created with a null Handler, so onChange runs on the thread that delivers the
         * notification. It takes the selector's monitor and therefore waits for init or a running
         * handler message to finish.
         */
        private final ContentObserver mObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                synchronized (SecureElementSelector.this) {
                    // check active se value
                    String activeSe = null;
                    Long start = SystemClock.elapsedRealtime();
                    // Polls while the key reads null; the monitor stays held during the sleeps, so
                    // SIM messages wait as well.
                    while ((activeSe = mContentProviderUtil.getActiveSeString()) == null) {
                        try {
                            Thread.sleep(GET_ACTIVE_SE_STRING_POLL_MS);
                        } catch (InterruptedException e) {
                            // do nothing.
                        }

                        // total wait timeout shall not exceed 2s.
                        if (SystemClock.elapsedRealtime() - start >= WAIT_FOR_GET_ACTIVE_SE_STRING_OPERATIONS_MS) {
                            break;
                        }
                    }

                    if (activeSe == null) {
                        Log.e(TAG,
                                "activeSe is still null,bypass the ContentObserver onchanged routine!");
                        return;
                    }
                    if (DBG) Log.d(TAG, " MyContentObserverUtil mObserver "
                            + " mLastActiveSe = " + mLastActiveSe
                            + " activeSe = " + activeSe);

                    // A value different from mLastActiveSe is treated as an outside choice: the
                    // old value becomes pre-active, the key is read again, the listener gets the
                    // new route, and the flag is set to by-user. A null mLastActiveSe skips all of
                    // this.
                    if (mLastActiveSe != null && !mLastActiveSe.equals(activeSe)) {
                        mContentProviderUtil.setPreActiveSeString(mLastActiveSe);
                        mLastActiveSe = mContentProviderUtil.getActiveSeString();
                        if (mSecureElementCallBackListener != null) {
                            mSecureElementCallBackListener.onSecureElementChangeByUser(seRouteStringToId(mLastActiveSe), false, false);
                        }

                        if (mContentProviderUtil != null) {
                            mContentProviderUtil.setActiveSeChangeByUser(NFC_MULTISE_ACTIVE_BY_USER);
                        }
                    }

                    // Runs on every notification, even when nothing changed, so the active SE is
                    // pulled back to match the default payment app.
                    checkDefaultPaymentAppFromSettings();
                }
            }
        };

        public MyContentObserverUtil() {
        }

        public void register() {
            if (DBG) Log.d(TAG, " MyContentObserverUtil register");
            // Watches only the active-SE key and not its descendants.
            mContext.getContentResolver().registerContentObserver(Settings.Global.getUriFor(NFC_MULTISE_ACTIVE), false, mObserver);
        }

        public void unregister() {
            if (DBG) Log.d(TAG, " MyContentObserverUtil unregister");
            mContext.getContentResolver().unregisterContentObserver(mObserver);
        }
    }

    /**
     * Deletes the stored file if it is present and logs the outcome either way; a failed delete is
     * not retried.
     */
    private void updateEseInfo() {
        File FileName = new File("/data/nfc/nfaStorage.bin1");
        if (FileName.exists()) {
            if(FileName.delete()) {
                Log.e(TAG, "Removing /data/nfc/nfaStorage.bin1 successfully.");
            } else {
                Log.e(TAG, "Removing /data/nfc/nfaStorage.bin1 failed.");
            }
        }
    }

    /**
     * Makes the active SE agree with the default payment component. With no component, only a
     * by-user choice with SIM1 listed but not active is forced to SIM1. With a component in the
     * payment packages, an eSE app forces Embedded SE, a SIM app forces SIM1, and any other
     * service that is not off-host forces HCE; an off-host service that is neither an eSE nor a
     * SIM app leaves the setting alone.
     */
    private void checkDefaultPaymentAppFromSettings() {
        String defaultPaymentService = Settings.Secure.getStringForUser(mContext.getContentResolver(), Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT, NfcService.getInstance().getUserIdNoLock());
        String activeSe = Settings.Global.getString(mContext.getContentResolver(), SecureElementSelector.NFC_MULTISE_ACTIVE);
        if(defaultPaymentService != null) {
            Log.i(TAG, "checkDefaultPaymentAppFromSettings defaultPaymentService.length " + defaultPaymentService.length() + " defaultPaymentService.isEmpty " + defaultPaymentService.isEmpty());
        } else {
            Log.i(TAG, "checkDefaultPaymentAppFromSettings\ndefaultPaymentService == null : " + ", activeSe : " + activeSe + ", mLastActiveSe : " + mLastActiveSe);
        }
        if (defaultPaymentService == null || defaultPaymentService.isEmpty()) {
            // Reached for both a null and an empty component.
            if (1 == Settings.Global.getInt(mContext.getContentResolver(), SecureElementSelector.NFC_MULTISE_ACTIVE_BYUSER, SecureElementSelector.NFC_MULTISE_ACTIVE_DEFAULT)) {
                String seList = Settings.Global.getString(mContext.getContentResolver(), SecureElementSelector.NFC_MULTISE_LIST);
                if (seList.contains(SecureElementSelector.SETTING_STR_SIM1) && !SecureElementSelector.SETTING_STR_SIM1.equals(activeSe))
                {
                    forceResetChangeByUser("null", SecureElementSelector.SETTING_STR_SIM1, activeSe);
                }
            }
        } else {
            // if default app is not empty, check defaultapp is in a payment category.
            if (NfcUtils.isInPaymentPackages(mContext, defaultPaymentService)) {
                if (NfcUtils.isNfcEseApp(mContext, NfcService.getInstance().getUserIdNoLock())) {
                    // eSE payment app: make the eSE the active SE.
                    if (!SecureElementSelector.SETTING_STR_ESE.equals(activeSe)) {
                        forceResetChangeByUser(defaultPaymentService, SecureElementSelector.SETTING_STR_ESE, activeSe);
                    }
                }
                // SIM payment app: make SIM1 the active SE.
                else if (NfcUtils.isNfcSimApp(mContext, defaultPaymentService)) {
                    if (!SecureElementSelector.SETTING_STR_SIM1.equals(activeSe)) {
                        forceResetChangeByUser(defaultPaymentService, SecureElementSelector.SETTING_STR_SIM1, activeSe);
                    }
                } else {
                    if (!NfcUtils.isOffHostService(mContext, defaultPaymentService)) {
                        if (!SecureElementSelector.SETTING_STR_HCE.equals(activeSe)) {
                            forceResetChangeByUser(defaultPaymentService, SecureElementSelector.SETTING_STR_HCE, activeSe);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the new label to the active key and reports the reset with mLastActiveSe as it stood.
     * mLastActiveSe is not updated here, so a registered content observer then sees a difference
     * and sets the by-user flag.
     */
    private void forceResetChangeByUser(String defaultPaymentService, String buttonLabelName, String activeSe) {
        if (mContentProviderUtil != null) {
            mContentProviderUtil.setActiveSeString(buttonLabelName);
        }
        NfcRecorderFactory.getInstance().uploadRouteResetEvent(mLastActiveSe, defaultPaymentService, buttonLabelName, activeSe);
    }

    /**
     * Seeds active and pre-active with HCE on first use, then fetches the full SE list, publishes
     * it, picks the active SE and notifies the listener with beforeStartup true. Finally marks
     * SIM1 as handled.
     */
    private void initSecurityElementContent() {

        if (mContentProviderUtil.getActiveSeString() == null) {
            mContentProviderUtil.setActiveSeString(SETTING_STR_HCE);
            mContentProviderUtil.setPreActiveSeString(SETTING_STR_HCE);
        }

        ArrayList<String> seList = mVendorNfcService.getAvailableSeList(true, -1, -1);
        // Checked before setAvailableSeList, which may drop SIM1 from this same list, so the
        // first-run report can still fire on devices where SIM1 is removed.
        if (seList.contains(SETTING_STR_SIM1)) {
            uploadIfFirstRun();
        }
        String activeSe = null;
        // setAvailableSeList removes SIM1 in place, so it must run before computerActiveSe for the
        // selection to use the filtered list.
        mContentProviderUtil.setAvailableSeList(seList);
        activeSe = computerActiveSe(seList);
        if (mSecureElementCallBackListener != null) {
            mSecureElementCallBackListener.onSecureElementChangeByUser(seRouteStringToId(activeSe), false, true);
        }

        NfcSimStateMachine.getInstance().processNewState(NfcSimStateMachine.NfcSimNumEnum.SIM1, NfcSimStateMachine.NfcSimHandleStateEnum.HANDLED);
    }

    /**
     * Picks the active SE and writes it along with the pre-active key. Without the by-user flag
     * the order is SIM1, then SIM2, then HCE, or Embedded SE on GP FeliCa devices; for example
     * list [HCE, SIM1] gives SIM1. With the flag, the stored choice is kept if it is listed,
     * otherwise the pre-active value if it is listed, otherwise HCE; for example stored SIM2, pre
     * Embedded SE and list [HCE, Embedded SE] give Embedded SE. On GP FeliCa devices the by-user
     * branch always ends at Embedded SE.
     */
    private String computerActiveSe(ArrayList<String> seList) {
        String activeSe = null;
        int changedByUser = mContentProviderUtil.getActiveSeChangeByUser();
        String activeSeInDb = mContentProviderUtil.getActiveSeString();

        if (changedByUser == NFC_MULTISE_ACTIVE_DEFAULT) {
            if (seList.contains(SETTING_STR_SIM1)) {
                activeSe = SETTING_STR_SIM1;
            } else if (seList.contains(SETTING_STR_SIM2)) {
                activeSe = SETTING_STR_SIM2;
            } else if (!mIsSupportGpFelica){
                activeSe = SETTING_STR_HCE;
            } else {
                activeSe = SETTING_STR_ESE;
            }
        } else { // UI droplist changed value
            if (!seList.contains(activeSeInDb)) {
                activeSe = mContentProviderUtil.getPreActiveSeString();

                if (!seList.contains(activeSe)) {
                    activeSe = SETTING_STR_HCE;
                }
            } else {
                activeSe = activeSeInDb;
            }

            if(mIsSupportGpFelica) {
                if (DBG) Log.d(TAG, "[computerActiveSe] is gpfelica, set route to ese");
                activeSe = SETTING_STR_ESE;
            }
        }

        // Rereads the stored value as the previous SE. When it is missing or empty, pre-active is
        // seeded with HCE, and the later write of a null previous value is ignored by
        // setPreActiveSeString.
        activeSeInDb = mContentProviderUtil.getActiveSeString();
        mLastActiveSe = activeSeInDb;
        if (mLastActiveSe == null || mLastActiveSe.equals("")) {
            mContentProviderUtil.setPreActiveSeString(SETTING_STR_HCE);
        }

        // Pre-active is only overwritten when the choice changes, so selecting the same SE again
        // keeps the older fallback.
        if (!activeSe.equals(mLastActiveSe)) {
            mContentProviderUtil.setPreActiveSeString(mLastActiveSe);
        }
        mContentProviderUtil.setActiveSeString(activeSe);

        if (DBG) Log.d(TAG, "candidate SE = " + activeSe + ", last active SE = " + mLastActiveSe);

        // When called under the monitor, as from init and the handler, this update happens before
        // the observer can react to the write above, so it finds no difference.
        mLastActiveSe = activeSe;

        return activeSe;
    }

    /**
     * Thin wrappers over the Settings keys; each read and write goes through the content resolver,
     * with no caching.
     */
    private class MyContentProviderUtil {

        public MyContentProviderUtil() {}

        // This method will return whether active se is changed by User.
        public int getActiveSeChangeByUser() {
            int retval = NFC_MULTISE_ACTIVE_DEFAULT;
            retval = Settings.Global.getInt(mContext.getContentResolver(), NFC_MULTISE_ACTIVE_BYUSER, NFC_MULTISE_ACTIVE_DEFAULT);
            if (DBG) Log.d(TAG, "getActiveSeChangeByUser(), return = " + retval);
            return retval;
        }

        // This method stores whether active se is changed by User.
        public void setActiveSeChangeByUser(int value) {
            if (DBG) Log.d(TAG, "setActiveSeChangeByUser(), value = " + value);
            Settings.Global.putInt(mContext.getContentResolver(), NFC_MULTISE_ACTIVE_BYUSER, value);
        }

        public String getActiveSeString() {
            String retval = null;
            retval = Settings.Global.getString(mContext.getContentResolver(), NFC_MULTISE_ACTIVE);
            if (DBG) Log.d(TAG, "getActiveSeString(), return = " + retval);
            return retval;
        }

        public void setActiveSeString(String seStr) {
            if (DBG) Log.d(TAG, "setActiveSeString(), seStr = " + seStr);
            // A null label is ignored, so the key is never cleared through here. Storing SIM1 or
            // SIM2 also clears the user's default payment component unless NfcUtils.isNfcSimApp
            // reports true for the user id.
            if (seStr != null) {
                Settings.Global.putString(mContext.getContentResolver(), NFC_MULTISE_ACTIVE, seStr);
                if((seStr.equals(SETTING_STR_SIM1) || seStr.equals(SETTING_STR_SIM2)) &&
                         !NfcUtils.isNfcSimApp(mContext, NfcService.getInstance().getUserIdNoLock())) {
                    Log.i(TAG, "set NFC_PAYMENT_DEFAULT_COMPONENT to null when activating SE " + seStr);
                    Settings.Secure.putStringForUser(mContext.getContentResolver(), Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT, null, NfcService.getInstance().getUserIdNoLock());
                }
            }
        }

        public String getPreActiveSeString() {
            String retval = null;
            retval = Settings.Global.getString(mContext.getContentResolver(), NFC_MULTISE_PRE_ACTIVE);
            if (DBG) Log.d(TAG, "getPreActiveSeString(), return = " + retval);
            return retval;
        }

        public void setPreActiveSeString(String seStr) {
            if (DBG) Log.d(TAG, "setPreActiveSeString(), seStr = " + seStr);
            // Null is ignored; computerActiveSe relies on this when there is no previous SE.
            if (seStr != null) {
                Settings.Global.putString(mContext.getContentResolver(), NFC_MULTISE_PRE_ACTIVE, seStr);
            }
        }

        /**
         * Writes the list as a comma-joined string; for example [HCE, SIM1, Embedded SE] becomes
         * HCE,SIM1,Embedded SE, and an empty list becomes an empty string. SIM1 is first removed
         * from the caller's own list when the device lacks the UICC feature or supports GP FeliCa.
         */
        public void setAvailableSeList(ArrayList<String> seList) {
            String outStr = "";
            boolean first = true;
            // if gpfelica or device not support NFC-SIM but hardware support NFC-SIM, remove sim1
            if((!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_UICC, 0) ||
                        mIsSupportGpFelica) && seList.contains("SIM1")) {
                if(DBG) Log.d(TAG, "gpfelica or Not support NFC-SIM but Hardware support NFC-SIM , remove sim1");
                seList.remove("SIM1");
            }
            Iterator<String> it = seList.iterator();

            while (it.hasNext()) {
                if (!first) {
                    outStr += ",";
                }
                outStr += it.next();
                first = false;
            }
            if (DBG) Log.d(TAG, "setAvailableSeList, outStr = " + outStr);
            Settings.Global.putString(mContext.getContentResolver(), NFC_MULTISE_LIST, outStr);
        }
    }

    /**
     * Fetches the list for the given route and event and publishes it. Only event 1 on a UICC
     * route selects the active SE again, clears the default payment component if a SIM was chosen,
     * notifies the listener and marks the matching SIM as handled; other calls only update the
     * list.
     */
    public void updateSecurityElementContent(int route_id, int simEvent) {
        if (DBG) Log.d(TAG, " updateSecurityElementContent route_id = " + route_id + " ; event = " + simEvent);
        boolean isInitUpdate = false;
        ArrayList<String> seList = mVendorNfcService.getAvailableSeList(isInitUpdate, route_id, simEvent);
        mContentProviderUtil.setAvailableSeList(seList);

        if ((route_id == ROUTE_ID_UICC || route_id == ROUTE_ID_UICC2) && simEvent == 1) {
            // Clear the default payment component when a SIM becomes the active SE.
            String activeSe = computerActiveSe(seList);
            if(SETTING_STR_SIM1.equals(activeSe) || SETTING_STR_SIM2.equals(activeSe)) {
                Log.i(TAG, "set NFC_PAYMENT_DEFAULT_COMPONENT to null");
                Settings.Secure.putStringForUser(mContext.getContentResolver(), Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT, null, NfcService.getInstance().getUserIdNoLock());
            }

            if (mSecureElementCallBackListener != null) {
                mSecureElementCallBackListener.onSecureElementChangeByUser(seRouteStringToId(activeSe), false, false);
            }

            // Any route other than UICC2 that reaches this point is UICC, so it maps to SIM1.
            NfcSimStateMachine.getInstance().processNewState(route_id == ROUTE_ID_UICC2 ? NfcSimStateMachine.NfcSimNumEnum.SIM2 : NfcSimStateMachine.NfcSimNumEnum.SIM1, NfcSimStateMachine.NfcSimHandleStateEnum.HANDLED);
        }
    }

    /**
     * With pipe flag 0, a refresh of the active SIM (id 2 for SIM1, 4 for SIM2) switches back to
     * the pre-active SE and records the SIM as pre-active. With flag 1 and that SIM not active, an
     * empty SIM message is posted; its arg1 is 0, so the handler takes the path for events other
     * than 1.
     */
    private void onSeRefresh(int seRefreshId, int isUpdatePipe) {
        if (DBG) Log.d(TAG, "onSeRefresh, updatedSe = " + seRefreshId + ", event = " + isUpdatePipe);
        String activeSe = mContentProviderUtil.getActiveSeString();
        if (isUpdatePipe == 0x00) {
            if (activeSe != null && (2 == seRefreshId) && activeSe.equals(SETTING_STR_SIM1)) {
                // Reads pre-active before overwriting it; a null pre-active leaves the active key
                // unchanged, because setActiveSeString ignores null.
                mContentProviderUtil.setActiveSeString(mContentProviderUtil.getPreActiveSeString());
                mContentProviderUtil.setPreActiveSeString(SETTING_STR_SIM1);
            }else if (activeSe != null && (4 == seRefreshId) && activeSe.equals(SETTING_STR_SIM2)) {
                mContentProviderUtil.setActiveSeString(mContentProviderUtil.getPreActiveSeString());
                mContentProviderUtil.setPreActiveSeString(SETTING_STR_SIM2);
            }
        } else if (1 == isUpdatePipe) {
            if (activeSe != null && (2 == seRefreshId) && !activeSe.equals(SETTING_STR_SIM1)) {
                mHandler.sendEmptyMessageDelayed(MSG_SWP_SIM1_SELECT, 0x02);
            }else if (activeSe != null && (4 == seRefreshId) && !activeSe.equals(SETTING_STR_SIM2)) {
                mHandler.sendEmptyMessageDelayed(MSG_SWP_SIM2_SELECT, 0x04);
            }
        }
    }

    /**
     * Maps a label to a route id. Null gives 0xff and unknown labels fall back to host; for
     * example SIM2 gives 0x04 and an empty string gives 0x00.
     */
    private int seRouteStringToId(String str) {
        if (str == null) {
            return 0xff;
        } else if (str.equals(SETTING_STR_HCE)) {
            return ROUTE_ID_HOST;
        } else if (str.equals(SETTING_STR_ESE)) {
            return ROUTE_ID_SMX;
        } else if (str.equals(SETTING_STR_SIM1)) {
            return ROUTE_ID_UICC;
        } else if (str.equals(SETTING_STR_SIM2)) {
            return ROUTE_ID_UICC2;
        } else {
            return ROUTE_ID_HOST;
        }
    }

    /**
     * Inverse of seRouteStringToId; any unknown id, 0xff included, yields HCE.
     */
    private String seRouteIdToString(int id) {
        switch (id) {
            case ROUTE_ID_HOST:
                return SETTING_STR_HCE;
            case ROUTE_ID_SMX:
                return SETTING_STR_ESE;
            case ROUTE_ID_UICC:
                return SETTING_STR_SIM1;
            case ROUTE_ID_UICC2:
                return SETTING_STR_SIM2;
            default :
                return SETTING_STR_HCE;
        }
    }

    /**
     * Returns true only the first time it runs for this app's data. The flag is written with
     * commit, which is synchronous, before the usage event is sent, so a failed report is not
     * retried.
     */
    private boolean uploadIfFirstRun() {
        boolean first = false;
        SharedPreferences preferences = mContext.getSharedPreferences(SETTING_FIRST_RUN, Context.MODE_PRIVATE);

        first = preferences.getBoolean(SETTING_FIRST, true);

        if(first) {
            preferences.edit().putBoolean(SETTING_FIRST, false).commit();
            if (DBG) Log.d(TAG, "uploadIfFirstRun: cypress is first user, do upLoad");
            if (NfcRecorderFactory.getInstance() != null) {
                NfcRecorderFactory.getInstance().nfcCeUsingEvent("nfcSIM_User", "nfcSIM_User", 1);
            }
        } else {
            if (DBG) Log.d(TAG, "uploadIfFirstRun: cypress not first user");
        }
        return first;
    }
}
