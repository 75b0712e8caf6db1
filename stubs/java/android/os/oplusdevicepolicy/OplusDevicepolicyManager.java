// Stand-in for the OEM device-policy store (android.os.oplusdevicepolicy.OplusDevicepolicyManager): keeps the
// policy values set per type and name and answers getData from them (null when unset).
package android.os.oplusdevicepolicy;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class OplusDevicepolicyManager {
    private static final String TAG = "OplusDevicepolicyManager";

    private static OplusDevicepolicyManager sInstance;

    private final Map<String, String> mData = new HashMap<>();

    public static synchronized OplusDevicepolicyManager getInstance() {
        if (sInstance == null) {
            sInstance = new OplusDevicepolicyManager();
        }
        return sInstance;
    }

    public synchronized void setData(String name, String value, int type) {
        Log.d(TAG, "setData " + name + "=" + value + " type " + type);
        mData.put(type + ":" + name, value);
    }

    public synchronized String getData(String name, int type) {
        return mData.get(type + ":" + name);
    }
}
