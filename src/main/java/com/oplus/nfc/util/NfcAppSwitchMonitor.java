/*
 * Tracks whether the listed wallet activity is in the foreground. An observer is registered with
 * the app-switch manager when the NFC stack finishes enabling and is removed when it finishes
 * disabling. Activity enter and exit callbacks flip a volatile flag, which isEntryWalletReadCard
 * returns.
 */
package com.oplus.nfc.util;

import android.content.Context;
import android.util.Log;

import com.oplus.app.OplusAppEnterInfo;
import com.oplus.app.OplusAppExitInfo;
import com.oplus.app.OplusAppSwitchConfig;
import com.oplus.app.OplusAppSwitchManager;
import com.oplus.nfc.common.NfcStackEventDispatcher;

import java.util.Arrays;
import java.util.List;

public class NfcAppSwitchMonitor {
    private static final String TAG = "NfcAppSwitchMonitor";

    private final AppSwitchObserver mAppSwitchObserver;
    private Context mContext;
    // The monitored wallet activities
    private static final List<String> MONITER_WALLET_ACTIVITY = Arrays.asList(
            "com.finshell.wallet.doorx.ui.DoorIdentifyActivity");

    /**
     * Written from observer callbacks and read by isEntryWalletReadCard callers. Unregistering
     * does not reset it, so after disable it keeps its last value.
     */
    private volatile boolean mEntryReadCard = false;

    public NfcAppSwitchMonitor(Context context) {
        mContext = context;
        mAppSwitchObserver = new AppSwitchObserver();

        NfcStackEventDispatcher.getInstance().registerNfcStackObserver(
                new NfcStackEventDispatcher.INfcStackCallback() {
            @Override
            public void onEnableFinished(int status) {
                registerWalletActivityObserver();
            }

            @Override
            public void onDisableFinished(int status) {
                unregisterWalletActivityObserver();
            }
        });
    }

    public boolean isEntryWalletReadCard() {
        return mEntryReadCard;
    }

    private void registerWalletActivityObserver() {
        OplusAppSwitchConfig config = new OplusAppSwitchConfig();
        config.addAppConfig(1,
                MONITER_WALLET_ACTIVITY);
        OplusAppSwitchManager.getInstance().registerAppSwitchObserver(
                mContext, mAppSwitchObserver, config);
    }

    private void unregisterWalletActivityObserver() {
        OplusAppSwitchManager.getInstance().unregisterAppSwitchObserver(
                mContext, mAppSwitchObserver);
    }

    private class AppSwitchObserver implements OplusAppSwitchManager.OnAppSwitchObserver {
        /**
         * App-level enter and exit events are ignored; only activity-level events drive the flag.
         */
        public void onAppEnter(OplusAppEnterInfo info) {
        }

        public void onAppExit(OplusAppExitInfo info) {
        }

        /**
         * The flag reflects only the latest event, so an enter without a matching exit leaves it
         * true.
         */
        public void onActivityEnter(OplusAppEnterInfo info) {
            Log.d(TAG, "onActivityEnter mEntryReadCard = true");
            mEntryReadCard = true;
        }

        public void onActivityExit(OplusAppExitInfo info) {
            Log.d(TAG, "onActivityExit mEntryReadCard = false");
            mEntryReadCard = false;
        }
    }
}
