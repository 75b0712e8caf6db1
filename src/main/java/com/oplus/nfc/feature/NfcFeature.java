package com.oplus.nfc.feature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One feature switch of the feature config: its name, its enabled flag, its properties (string
 * values) and its named lists of strings. Instances are made by {@link NfcFeatureManager}.
 */
public class NfcFeature {

    private final String mName;
    private final boolean mEnable;
    private final Map<String, String> mProperties = new HashMap<>();
    private final Map<String, List<String>> mLists = new HashMap<>();

    NfcFeature(String name, boolean enable) {
        mName = name;
        mEnable = enable;
    }

    public String getName() {
        return mName;
    }

    public boolean isEnable() {
        return mEnable;
    }

    /**
     * Returns the property's value, or null when the feature has no such property.
     */
    public String getProperty(String key) {
        return mProperties.get(key);
    }

    void setProperty(String key, String value) {
        mProperties.put(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = mProperties.get(key);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.trim());
    }

    public int getInt(String key, int defaultValue) {
        String value = mProperties.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        String value = mProperties.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the list itself (not a copy), or null when the feature has no list of that name.
     */
    public List<String> getList(String key) {
        return mLists.get(key);
    }

    public void setList(String key, List<String> list) {
        mLists.put(key, list);
    }

    public boolean isListMapEmpty() {
        return mLists.isEmpty();
    }

    @Override
    public String toString() {
        return mName + ": enable=" + mEnable + ", properties=" + mProperties + ", lists=" + mLists;
    }
}
