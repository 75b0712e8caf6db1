// Stand-in for the OEM framework's feature switchboard (com.oplus.content.OplusFeatureConfigManager): answers
// hasFeature from its own set of enabled features, which enableFeature and disableFeature change.
package com.oplus.content;

import android.os.RemoteException;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class OplusFeatureConfigManager {
    private static final String TAG = "OplusFeatureConfigManager";

    public static final String FEATURE_NFC_ANTENNA_GUIDE = "oplus.software.nfc.antenna_guide";

    private static OplusFeatureConfigManager sInstance;

    private final Set<String> mFeatures = new HashSet<>();

    public static synchronized OplusFeatureConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new OplusFeatureConfigManager();
        }
        return sInstance;
    }

    public synchronized boolean hasFeature(String name) {
        return mFeatures.contains(name);
    }

    public synchronized void enableFeature(String name) throws RemoteException {
        Log.d(TAG, "enableFeature " + name);
        mFeatures.add(name);
    }

    public synchronized void disableFeature(String name) throws RemoteException {
        Log.d(TAG, "disableFeature " + name);
        mFeatures.remove(name);
    }
}
