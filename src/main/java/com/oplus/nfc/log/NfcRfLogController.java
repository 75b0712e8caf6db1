/*
 * Turns the NFC_RFLOG_OPEN feature from the feature manager into an RF log bitmask that callers
 * read through getRfLogConf, where bit 0x01 is APDU logging and bit 0x02 is L1 debug. Both bits
 * are set only while the feature itself is enabled. init loads the current feature state once and
 * registers for the rus_completed broadcast. Each such broadcast re-reads the feature and, if
 * anything changed while NFC is on, restarts NFC through the vendor service. All shared flags are
 * read and written under the singleton's monitor.
 */
package com.oplus.nfc.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.android.nfc.NfcApplication;
import com.android.nfc.NfcService;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;

public class NfcRfLogController {
    private static final String TAG = "NfcRfLogController";
    private static final boolean DBG = NfcService.DBG;

    private static final String RUS_FEATURE_NAME = "NFC_RFLOG_OPEN";
    private static final String RUS_PROPERTY_ENABLE = "enable";
    private static final String RUS_RFLOG_APDU_LOGGING = "apdu_logging";
    private static final String RUS_RFLOG_L1_DEBUG = "L1_debug";

    /**
     * These bits are OR-ed into mRfLogConf, so with the feature on and both properties set to
     * "enable" the value is 0x01 | 0x02 = 0x03.
     */
    private static final int RFLOG_CONF_MASK_APDU_LOGGING = 0x01;
    private static final int RFLOG_CONF_MASK_L1_DEBUG = 0x02;

    private final Context mContext;
    /**
     * Set only at the end of init, so repeated init calls neither reload the feature nor register
     * the receiver twice.
     */
    private boolean mIsInitialized;
    private final NfcRecorderFactory mNfcRecorderFactory;
    /**
     * Stays 0 until init runs, and stays 0 whenever the feature is disabled.
     */
    private int mRfLogConf;
    private boolean mIsFeatureEnable, mIsApduLoggingEnable, mIsL1DebugEnable;

    /**
     * Runs on each broadcast and ignores every action except rus_completed, then hands off to
     * onRusUpdate, which takes the same monitor as init and the getters.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DBG) {
                Log.d(TAG, "receive action:" + action);
            }
            if ("com.nfc.action.rus_completed".equals(action)) {
                onRusUpdate();
            }
        }
    };

    private NfcRfLogController() {
        mContext = NfcApplication.sNfcApplication;
        mNfcRecorderFactory = NfcRecorderFactory.getInstance();
    }

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call and makes that
     * creation thread-safe.
     */
    private static final class NfcRfLogControllerHolder {
        static final NfcRfLogController NFC_RFLOG_CONTROLLER = new NfcRfLogController();
    }

    public static NfcRfLogController getInstance() {
        return NfcRfLogControllerHolder.NFC_RFLOG_CONTROLLER;
    }

    public synchronized void init() {
        if (mIsInitialized) {
            if (DBG) {
                Log.d(TAG, "It's already initialized!");
            }
            return;
        }
        mRfLogConf = 0;
        syncLocalFeature();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nfc.action.rus_completed");
        // Requiring WRITE_SECURE_SETTINGS limits delivery to senders that hold that permission.
        mContext.registerReceiver(mReceiver, filter, "android.permission.WRITE_SECURE_SETTINGS", null);
        mIsInitialized = true;
    }

    private synchronized void onRusUpdate() {
        Log.i(TAG, "onRusUpdate");
        boolean updated = syncRusFeature();
        // A restart happens only when syncRusFeature reports a change and NFC is currently
        // enabled.
        if (updated && NfcService.getInstance().isNfcEnabled()) {
            NfcService.getVendorNfcService().restartNfc();
        }
    }

    public synchronized boolean isFeatureEnable() {
        Log.i(TAG, "mIsFeatureEnable = " + mIsFeatureEnable);
        return mIsFeatureEnable;
    }

    public synchronized int getRfLogConf() {
        return mRfLogConf;
    }

    /**
     * If the feature is absent, all three flags are cleared and no event is uploaded; mRfLogConf
     * is not touched here, but init zeroes it just before the call. For example, with the feature
     * enabled, apdu_logging "enable" and L1_debug anything else, mRfLogConf becomes 0x01.
     */
    private synchronized void syncLocalFeature() {
        String nfcState, nfcRusInfo;
        NfcFeature feature = NfcFeatureManager.getInstance().getFeature(RUS_FEATURE_NAME);
        if (feature == null) {
            Log.d(TAG, "Local no feature found");
            mIsFeatureEnable = false;
            mIsApduLoggingEnable = false;
            mIsL1DebugEnable = false;
        } else {
            mRfLogConf = 0;
            mIsFeatureEnable = feature.isEnable();
            // A property counts as on only when it equals "enable" exactly; calling equals on the
            // constant makes a null property read as false.
            mIsApduLoggingEnable = RUS_PROPERTY_ENABLE.equals(feature.getProperty(RUS_RFLOG_APDU_LOGGING));
            mIsL1DebugEnable = RUS_PROPERTY_ENABLE.equals(feature.getProperty(RUS_RFLOG_L1_DEBUG));
            if (mIsFeatureEnable && mIsApduLoggingEnable) {
                mRfLogConf |= RFLOG_CONF_MASK_APDU_LOGGING;
            }
            if (mIsFeatureEnable && mIsL1DebugEnable) {
                mRfLogConf |= RFLOG_CONF_MASK_L1_DEBUG;
            }
            nfcState = mIsFeatureEnable ? "enable" : "disable";
            nfcRusInfo =
                    RUS_RFLOG_APDU_LOGGING + ":" + mIsApduLoggingEnable + "," +
                        RUS_RFLOG_L1_DEBUG + ":" + mIsL1DebugEnable;
            if (mNfcRecorderFactory != null) {
                mNfcRecorderFactory.uploadNfcRfLogSwitchEvent(nfcState, nfcRusInfo);
            }
        }
        if (DBG) {
            Log.d(TAG, "mIsFeatureEnable=" + mIsFeatureEnable + ", mIsApduLoggingEnable=" + mIsApduLoggingEnable + ", mIsL1DebugEnable=" + mIsL1DebugEnable + ", mRfLogConf=" + mRfLogConf);
        }
    }

    /**
     * Returns true when the stored state changed, and only then recomputes mRfLogConf and uploads
     * an event.
     */
    private synchronized boolean syncRusFeature() {
        String nfcState, nfcRusInfo;
        boolean update = true;
        NfcFeature feature = NfcFeatureManager.getInstance().getFeature(RUS_FEATURE_NAME);
        // With the feature gone, only mIsFeatureEnable is cleared, and the method returns early.
        // mRfLogConf and the two sub-flags keep their previous values, and no event is uploaded.
        if (feature == null) {
            Log.d(TAG, "RUS no feature found");
            if (mIsFeatureEnable) {
                mIsFeatureEnable = false;
            } else {
                update = false;
            }
            return update;
        } else {
            boolean rfLogFeatureEnableUpdate = feature.isEnable();
            boolean rfLogApduLoggingEnableUpdate = RUS_PROPERTY_ENABLE.equals(feature.getProperty(RUS_RFLOG_APDU_LOGGING));
            boolean rfLogL1DebugEnableUpdate = RUS_PROPERTY_ENABLE.equals(feature.getProperty(RUS_RFLOG_L1_DEBUG));

            // All three values must match the stored ones for the sync to count as no update.
            if (rfLogFeatureEnableUpdate == mIsFeatureEnable
                    && rfLogApduLoggingEnableUpdate == mIsApduLoggingEnable
                    && rfLogL1DebugEnableUpdate == mIsL1DebugEnable) {
                Log.d(TAG, "RUS feature found, but no update");
                update = false;
            } else {
                mIsFeatureEnable = rfLogFeatureEnableUpdate;
                mIsApduLoggingEnable = rfLogApduLoggingEnableUpdate;
                mIsL1DebugEnable = rfLogL1DebugEnableUpdate;
            }
        }
        if (update) {
            // The mask is rebuilt from zero, so a sub-flag that is on counts only under an enabled
            // feature. For example, feature off with both sub-flags on gives 0.
            mRfLogConf = 0;
            if (mIsFeatureEnable) {
                if (mIsApduLoggingEnable) {
                    mRfLogConf |= RFLOG_CONF_MASK_APDU_LOGGING;
                }
                if (mIsL1DebugEnable) {
                    mRfLogConf |= RFLOG_CONF_MASK_L1_DEBUG;
                }
            }
            nfcState = mIsFeatureEnable ? "enable" : "disable";
            nfcRusInfo =
                    RUS_RFLOG_APDU_LOGGING + ":" + mIsApduLoggingEnable + "," +
                        RUS_RFLOG_L1_DEBUG + ":" + mIsL1DebugEnable;
            if (mNfcRecorderFactory != null) {
                mNfcRecorderFactory.uploadNfcRfLogSwitchEvent(nfcState, nfcRusInfo);
            }
        }
        if (DBG) {
            Log.d(TAG, "mIsFeatureEnable=" + mIsFeatureEnable + ", mIsApduLoggingEnable=" + mIsApduLoggingEnable + ", mIsL1DebugEnable=" + mIsL1DebugEnable + ", mRfLogConf=" + mRfLogConf);
        }
        return update;
    }
}
