/*
 * Watches kernel uevents from the NFC misc device and, at most once per day, records a clkreq
 * hardware error and asks NfcService to handle it. The singleton registers for stack events in its
 * constructor. Observing starts after a successful boot while NFC is enabled, or after enable
 * finishes, and stops after disable finishes; each of these is skipped in sell mode.
 */
package com.oplus.nfc.util;

import android.os.SystemClock;
import android.util.Log;

import com.android.nfc.NfcService;
import com.oplus.nfc.NfcRecorderFactory;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.diagnose.RunnerHandler;
import android.os.UEventObserver;

public class NfcPowerMonitor {
    private static final String TAG = "NfcPowerMonitor";

    private static final String UEVENT_PATH = "DEVPATH=/devices/virtual/misc/nfc";
    /**
     * 1 day
     */
    private static final long RECOVER_DURATION_MS = 24 * 60 * 60 * 1000;

    /**
     * volatile so that the double-checked locking in getInstance never publishes a partially
     * constructed instance.
     */
    private static volatile NfcPowerMonitor sInstance;

    private UEventObserver mUEventObserver;

    /**
     * The time stamp of the last recovery triggered by the nfc uevent. If it is 0, no recovery
     * has happened yet. A new recovery is only triggered once RECOVER_DURATION_MS has passed.
     */
    private long mNfcRecoveryTimeStamp = 0;

    public NfcPowerMonitor() {
        Log.i(TAG, "NfcPowerMonitor constructor");
        mUEventObserver = new MyUEventObserver();
        NfcStackEventDispatcher.getInstance().registerNfcStackObserver(
                new NfcStackEventDispatcher.INfcStackCallback() {
            @Override
            public void onBootFinished(int status) {
                // Only status 0 starts observing. The enabled check and the start are posted to
                // the injector's handler thread rather than run on the callback.
                if (status == 0) {
                    new RunnerHandler(
                        OplusNfcInjector.getInstance().getThreadHandlerThread().getLooper()).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (!NfcUtils.isSellMode()) {
                                    if (OplusNfcInjector.getInstance().isNfcEnabled()) {
                                        startObserving();
                                    }
                                }
                            }
                        });
                }
            }

            @Override
            public void onEnableFinished(int status) {
                if (!NfcUtils.isSellMode()) {
                    startObserving();
                }
            }

            @Override
            public void onDisableFinished(int status) {
                if (!NfcUtils.isSellMode()) {
                    stopObserving();
                }
            }
        });
    }

    public static NfcPowerMonitor getInstance() {
        if (sInstance == null) {
            synchronized (NfcPowerMonitor.class) {
                if (sInstance == null) {
                    sInstance = new NfcPowerMonitor();
                }
            }
        }
        return sInstance;
    }

    public void startObserving() {
        if (mUEventObserver != null) {
            Log.i(TAG, "startObserving");
            ((UEventObserver)mUEventObserver).startObserving(UEVENT_PATH);
        }
    }

    public void stopObserving() {
        if (mUEventObserver != null) {
            ((UEventObserver)mUEventObserver).stopObserving();
        }
    }

    private class MyUEventObserver extends UEventObserver{

        @Override
        public void onUEvent(UEvent event) {
            final String clkReqDevice = event.get("clkreq high");
            long nowTimeStamp = SystemClock.elapsedRealtime();

            // Any uevent matching the path counts. For example, with the last recovery at elapsed
            // 1,000,000 ms, an event at 50,000,000 is 49,000,000 ms later and is skipped, while
            // one at 87,400,000 is exactly a day later and recovers again.
            boolean needRecovery = (mNfcRecoveryTimeStamp == 0 ||
                        (nowTimeStamp - mNfcRecoveryTimeStamp >= RECOVER_DURATION_MS)
                   ? true : false);
            Log.i(TAG, " needRecovery  = " + needRecovery);

            if (needRecovery) {
                // The timestamp is set before reporting, so further events during the recovery
                // fall inside the one-day window and are ignored.
                mNfcRecoveryTimeStamp = nowTimeStamp;
                NfcRecorderFactory.getInstance().nfcProcessSwitchEvent("onHwErrorReported",
                  "clkreq_high", 1);
                // Report the hardware error to the nfc stack directly.
                NfcService.getInstance().onHwErrorReported();
            }
        }
    }
}
