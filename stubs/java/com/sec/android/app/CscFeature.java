// Stand-in for the other vendor's carrier-feature store (com.sec.android.app.CscFeature): answers from the
// features a run sets; a feature that is not set is off and has no value.
package com.sec.android.app;

import java.util.HashMap;
import java.util.Map;

public class CscFeature {
    private static CscFeature sInstance;
    private final Map<String, String> mFeatures = new HashMap<>();

    public static synchronized CscFeature getInstance() {
        if (sInstance == null) {
            sInstance = new CscFeature();
        }
        return sInstance;
    }

    public void setFeature(String name, String value) {
        mFeatures.put(name, value);
    }

    public boolean getEnableStatus(String name) {
        return Boolean.parseBoolean(mFeatures.get(name));
    }

    public String getString(String name) {
        return mFeatures.getOrDefault(name, "");
    }

    public String getString(String name, String defaultValue) {
        return mFeatures.getOrDefault(name, defaultValue);
    }
}
