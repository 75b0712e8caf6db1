// Host stand-in for the Wi-Fi service's scan result callbacks (WifiManager.registerScanResultsCallback),
// which Robolectric's Wi-Fi manager does not keep: it keeps the registered callbacks and, once a scan
// started by anyone on the phone succeeds, calls each on its executor from the main looper, as the service
// does when the results (ShadowWifiManager.setScanResults) are in. Before any results the list is empty,
// as the service answers.
package com.android.nfc.host;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

@Implements(WifiManager.class)
public class ShadowNfcWifiScanCallbacks extends ShadowWifiManager {
    private final Map<WifiManager.ScanResultsCallback, Executor> mScanCallbacks = new ConcurrentHashMap<>();

    @Implementation
    protected void registerScanResultsCallback(Executor executor, WifiManager.ScanResultsCallback callback) {
        mScanCallbacks.put(callback, executor);
    }

    @Implementation
    protected void unregisterScanResultsCallback(WifiManager.ScanResultsCallback callback) {
        mScanCallbacks.remove(callback);
    }

    @Implementation
    @Override
    protected List<ScanResult> getScanResults() {
        List<ScanResult> results = super.getScanResults();
        return results == null ? new ArrayList<>() : results;
    }

    @Implementation
    @Override
    protected boolean startScan() {
        boolean started = super.startScan();
        if (started) {
            new Handler(Looper.getMainLooper()).post(() -> mScanCallbacks.forEach(
                    (callback, executor) -> executor.execute(callback::onScanResultsAvailable)));
        }
        return started;
    }
}
