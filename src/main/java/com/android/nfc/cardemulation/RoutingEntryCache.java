/*
 * Keeps the default NFC listen routes in memory as a map from route-type keys to NFCEE names, and
 * checks each name against NfcEeObjectUtil's cache of known execution environments. initialize
 * must run first. It resolves the ISO-DEP and technology routes from stored preferences or
 * NfcFeatureUtil defaults, writes them to the new preferences file, and removes the legacy copies
 * from NfcServicePrefs. The setters change the map and raise change flags. When NFC is enabled,
 * invalidate clears two NfcService tables, pushes protocol and technology routes, and reports the
 * ISO-DEP route's ID through Callback. The test-mode helpers back up and restore the stored
 * ISO-DEP route.
 */
package com.android.nfc.cardemulation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.nfc.NfcFeatureUtil;
import com.android.nfc.NfcService;

import java.util.LinkedHashMap;

public class RoutingEntryCache {
    static final String TAG = "NfcRoutingManager";
    Context mContext;
    /**
     * Maps a ROUTE_TO_* key to an NFCEE name. initialize fills the ISO-DEP, technology and NFC-DEP
     * entries, and the NFC-DEP entry is fixed to "DH".
     */
    LinkedHashMap<String, String> mDefaultRouteList = new LinkedHashMap<String, String>();
    NfcEeObjectUtil mNfcEeCache;

    boolean mDirty;
    boolean mNfcTestMode;
    boolean mNfcEnabled = false;
    /**
     * mTechChanged and mProtoclChanged are raised by the setters and read by isChanged. They are
     * cleared on NFC enable and disable, and again after invalidate has pushed the routes.
     */
    boolean mTechChanged;
    boolean mProtoclChanged;
    boolean mChanged;
    Callback mCallback;
    int mListenMode;

    /**
     * Sentinel default passed to getString. Getting it back, compared case-insensitively, means
     * the key was never stored.
     */
    private final String FIRST_SETTING = "First";

    static final boolean DBG = AidRoutingManager.DBG ;
    public static final String ROUTE_TO_LISTEN_PROTO_ISO_DEP = "ROUTE_TO_LISTEN_PROTO_ISO_DEP";
    public static final String PRIORITY_OFFHOST_ROUTE = "ROUTE_TO_PRIORITY_OFFHOST_ROUTE";
    public static final String ROUTE_TO_LISTEN_TECH  = "ROUTE_TO_LISTEN_TECH";
    public static final String ROUTE_TO_LISTEN_PROTO_NFC_DEP  = "ROUTE_TO_LISTEN_PROTO_NFC_DEP";

    SharedPreferences mPrefs;
    private static final String SAMSUNG_NFC_PREF = "SamsungNfcPrefs";
    /**
     * Assigned only in initialize, so every method that reads the auto-switch or route settings
     * depends on initialize having run.
     */
    SharedPreferences mSamsungPrefs;

    public static final String PREFS_DEFAULT_ROUTE_SETTING = "defaultRouteDest";
    public static final String PREFS_DEFAULT_TECH_ROUTE_SETTING = "defaultTechRouteDest";
    public static final String PREFS_DEFAULT_ROUTE_BACKUP = "defaultRouteBackUp";
    public static final String PREF_AUTO_SWITCH = "auto_switch";

    /**
     * Implemented by the owner. It is told the auto-switch state on each enable or disable call,
     * and the ISO-DEP route's NFCEE ID after each invalidate that actually runs.
     */
    interface Callback {
        void onAutoRoutingStateChanged(boolean autoswitch_enabled);
        void onDefaultRouteUpdated(int nfceeId);
    }

    public RoutingEntryCache(Context context, Callback callback) {
        mContext = context;
        mNfcEeCache = NfcEeObjectUtil.getInstance();
        mCallback = callback;
    }

    public void initialize() {
        String defaultIsoDepRouteValues = null;
        String defaultTechRouteVaues = null;

        mPrefs = mContext.getSharedPreferences(
                "NfcServicePrefs", Context.MODE_PRIVATE);
        mSamsungPrefs = mContext.getSharedPreferences(
                SAMSUNG_NFC_PREF, Context.MODE_PRIVATE);

        String isoDepRouteFromCsc = NfcFeatureUtil.getInstance().getDefaultProtocolRoute();
        String techRouteFromCsc = NfcFeatureUtil.getInstance().getDefaultTechnologyRoute();
        String isoRouteFromPref = mSamsungPrefs.getString(PREFS_DEFAULT_ROUTE_SETTING, FIRST_SETTING);
        String techRouteFromPref = mSamsungPrefs.getString(PREFS_DEFAULT_TECH_ROUTE_SETTING, FIRST_SETTING);

        // First run, when the new file has no value. A legacy NfcServicePrefs value wins over the
        // feature default, and any name the cache doesn't know becomes "DH". For example, with no
        // legacy value and a feature default "X" that the cache lacks, "DH" is stored.
        if (isoRouteFromPref.equalsIgnoreCase(FIRST_SETTING)) {
            isoRouteFromPref = mPrefs.getString(PREFS_DEFAULT_ROUTE_SETTING, FIRST_SETTING);
            defaultIsoDepRouteValues = isoRouteFromPref.equalsIgnoreCase(FIRST_SETTING) ? isoDepRouteFromCsc : isoRouteFromPref;
            if (mNfcEeCache.getObject(defaultIsoDepRouteValues) == null) {
                defaultIsoDepRouteValues =  "DH";
            }

            mSamsungPrefs.edit().putString(PREFS_DEFAULT_ROUTE_SETTING, defaultIsoDepRouteValues).apply();
        } else {
            // A stored value exists. It is kept if the cache knows it; otherwise it is replaced by
            // the feature default, which is written back.
            defaultIsoDepRouteValues = isoRouteFromPref;
            if (mNfcEeCache.getObject(defaultIsoDepRouteValues) == null) {
                defaultIsoDepRouteValues = isoDepRouteFromCsc;
                mSamsungPrefs.edit().putString(PREFS_DEFAULT_ROUTE_SETTING, defaultIsoDepRouteValues).apply();
            }
        }

        // Same resolution order for the technology route: new file, then legacy file, then feature
        // default.
        if (techRouteFromPref.equalsIgnoreCase(FIRST_SETTING)) {
            techRouteFromPref = mPrefs.getString(PREFS_DEFAULT_TECH_ROUTE_SETTING, FIRST_SETTING);
            defaultTechRouteVaues = techRouteFromPref.equalsIgnoreCase(FIRST_SETTING) ? techRouteFromCsc : techRouteFromPref;

            if (mNfcEeCache.getObject(defaultTechRouteVaues) == null) {
                defaultTechRouteVaues = "DH";
            }

            mSamsungPrefs.edit().putString(PREFS_DEFAULT_TECH_ROUTE_SETTING, defaultTechRouteVaues).apply();
        } else {
            defaultTechRouteVaues = techRouteFromPref;
            if (mNfcEeCache.getObject(defaultTechRouteVaues) == null) {
                defaultTechRouteVaues = techRouteFromCsc;
                mSamsungPrefs.edit().putString(PREFS_DEFAULT_TECH_ROUTE_SETTING, defaultTechRouteVaues).apply();
            }
        }

        // The legacy keys are removed after migration, so later starts read only the new file.
        mPrefs.edit().remove(PREFS_DEFAULT_ROUTE_SETTING).apply();
        mPrefs.edit().remove(PREFS_DEFAULT_TECH_ROUTE_SETTING).apply();

        mDefaultRouteList.put(ROUTE_TO_LISTEN_PROTO_ISO_DEP, defaultIsoDepRouteValues);
        mDefaultRouteList.put(ROUTE_TO_LISTEN_TECH, defaultTechRouteVaues);
        mDefaultRouteList.put(ROUTE_TO_LISTEN_PROTO_NFC_DEP, "DH");

        mProtoclChanged = false;
        mTechChanged = false;

        // Auto-Routing Set if Supported
        if (isSupportAutoSwitching()) {
            // Rewrites the stored flag with its current value (true when unset) so that Callback
            // also learns the auto-switch state at startup.
            enableAutoSwitching();
        } else {
            disableAutoSwitching();
        }

        // Nfc Test Mode
        mNfcTestMode = false;
    }

    /**
     * Routes are pushed immediately because mNfcEnabled is now true; invalidate does nothing while
     * it is false.
     */
    public void onNfcEnabled() {
        mNfcEnabled = true;
        mProtoclChanged = false;
        mTechChanged = false;

        invalidate();
    }

    public void onNfcDisabled() {
        mNfcEnabled = false;
        mTechChanged = false;
        mProtoclChanged = false;
    }

    public boolean isChanged() {
        return (mProtoclChanged || mTechChanged);
    }

    public boolean isSupportAutoSwitching(){
        return mSamsungPrefs.getBoolean(PREF_AUTO_SWITCH, true);
    }

    public void enableAutoSwitching() {
        mSamsungPrefs.edit().putBoolean(PREF_AUTO_SWITCH, true).apply();
        mCallback.onAutoRoutingStateChanged(true);
    }

    public void disableAutoSwitching() {
        mSamsungPrefs.edit().putBoolean(PREF_AUTO_SWITCH, false).apply();
        mCallback.onAutoRoutingStateChanged(false);
    }

    /**
     * Clears tables 2 and 1 through NfcService. It then routes the ISO-DEP entry's listen protocol
     * and the technology entry's listen technology to their NFCEEs, each with that object's
     * extended power state. A name missing from the cache falls back to the "DH" object.
     */
    public void invalidate() {
        if (mNfcEnabled) {
            NfcService.getInstance().clearTable(2);
            NfcService.getInstance().clearTable(1);
            String defaultIsoDepRouteValues = mDefaultRouteList.get(ROUTE_TO_LISTEN_PROTO_ISO_DEP);
            String defaultTechRouteVaues = mDefaultRouteList.get(ROUTE_TO_LISTEN_TECH);

            if (DBG) Log.d(TAG, "ISO_DEP : " + defaultIsoDepRouteValues + ", TECH : " + defaultTechRouteVaues);

            NfcEeObject nfcEeObj = mNfcEeCache.getObject(defaultIsoDepRouteValues);

            if(nfcEeObj == null) {
                if (DBG)Log.d(TAG, "ISO_DEP object is null, so use HCE");
                nfcEeObj = mNfcEeCache.getObject("DH");
            }

            // Captured before nfcEeObj is reused for the technology route, so the callback
            // receives the ISO-DEP route's ID.
            int defaultRouteId = nfcEeObj.getID();

            NfcService.getInstance().routeProtocol(nfcEeObj.getListenProtocol(), nfcEeObj.getID(), nfcEeObj.getSupportedExtendedPowerState());

            nfcEeObj = mNfcEeCache.getObject(defaultTechRouteVaues);
            if(nfcEeObj == null) {
               if (DBG) Log.d(TAG, "TECH object is null, so use HCE");
                nfcEeObj = mNfcEeCache.getObject("DH");
            }

            NfcService.getInstance().routeTechnology(nfcEeObj.getListenTechnology(), nfcEeObj.getID(), nfcEeObj.getSupportedExtendedPowerState());

            mCallback.onDefaultRouteUpdated(defaultRouteId);

            mTechChanged = false;
            mProtoclChanged = false;
        }
    }

    /**
     * Changes only the in-memory map, not preferences, so the change lasts until initialize runs
     * again. dest must be known to the cache, and route_type must already be in the map because
     * its current value is dereferenced. Matching is case-insensitive, so "dh" over "DH" changes
     * nothing.
     */
    public void setTempRouting(String route_type, String dest) {
        String currentDefaultDest = mDefaultRouteList.get(route_type);
        NfcEeObject nfcEeObjForNew = mNfcEeCache.getObject(dest);

        if(nfcEeObjForNew == null) {
            if (DBG) Log.d(TAG, " It does not support " + dest);
            return;
        }

        if(!currentDefaultDest.equalsIgnoreCase(dest)) {
            mDefaultRouteList.put(route_type, dest);
            // Only the ISO-DEP and technology keys raise a flag; any other key changes the map
            // silently.
            if (route_type.equalsIgnoreCase(ROUTE_TO_LISTEN_PROTO_ISO_DEP)) {
                mProtoclChanged = true;
            }
            else if (route_type.equalsIgnoreCase(ROUTE_TO_LISTEN_TECH)) {
                mTechChanged = true;
            }
        }
    }

    /**
     * Persistent variant. If the cache doesn't know the current destination, it returns mChanged
     * as is. On a real change it stores dest in the map, and for ISO-DEP and technology keys also
     * in preferences, then returns true. PRIORITY_OFFHOST_ROUTE updates only the map.
     */
    public boolean setRoutingDestination(String route_type, String dest) {
        String currentDefaultDest = mDefaultRouteList.get(route_type);
        NfcEeObject nfcEeObjForNew = mNfcEeCache.getObject(currentDefaultDest);

        boolean changed = false;

        if(nfcEeObjForNew == null) {
            if (DBG) Log.d(TAG, " It does not support " + currentDefaultDest);
            changed = mChanged;
            return changed;
        }

        if(!currentDefaultDest.equalsIgnoreCase(dest)) {
            mDefaultRouteList.put(route_type, dest);

            // Set commited flag
            changed = true;

            if (route_type.equalsIgnoreCase(ROUTE_TO_LISTEN_PROTO_ISO_DEP)) {
                mSamsungPrefs.edit().putString(PREFS_DEFAULT_ROUTE_SETTING, dest).apply();
                mTechChanged = true;
            } else if (route_type.equalsIgnoreCase(PRIORITY_OFFHOST_ROUTE)) {

            } else if (route_type.equalsIgnoreCase(ROUTE_TO_LISTEN_TECH)) {
                mSamsungPrefs.edit().putString(PREFS_DEFAULT_TECH_ROUTE_SETTING, dest).apply();
                mProtoclChanged = true;
            }
        }

        return changed;
    }

    /**
     * Resolves an NFCEE ID to its name and delegates. Returns false for an ID the cache doesn't
     * know.
     */
    public boolean setRoutingDestination(String route_type, int destId) {
        NfcEeObject nfcEeObj = mNfcEeCache.getObject(destId);
        if(nfcEeObj == null) {
            return false;
        }

        Log.d(TAG, "setRoutingDestination - " + nfcEeObj.getName());

        return setRoutingDestination(route_type, nfcEeObj.getName());
    }

    /**
     * Returns null for a key that was never put in the map.
     */
    public String getRoutingDestination(String route_type) {
        String currentDefaultDest = mDefaultRouteList.get(route_type);
        return currentDefaultDest;
    }

    public boolean isNfcTestMode() {
        return mNfcTestMode;
    }

    public void setNfcTestMode(boolean mode) {
        if (DBG) Log.d(TAG, "setNfcTestMode : " + mode);
        mNfcTestMode = mode;
    }

    /**
     * Returns the ISO-DEP route to use while keeping a backup of the stored one. Enabling saves
     * the stored setting into PREFS_DEFAULT_ROUTE_BACKUP once and returns route. Disabling writes
     * the backup back to the setting, deletes the backup, and returns it. Both paths set the
     * test-mode flag. Returns null when route is null or unknown to the cache.
     */
    public String enableDisableTestMode(String route, boolean enable) {
        String currenDefault;

        if(route == null || mNfcEeCache.getObject(route) == null) {
            if (DBG) Log.d(TAG, "Warnig - This values cannot be NULL");
            return null;
        }

        if (DBG) Log.d(TAG, "testMode - " + enable + " route - " + route);

        if(!isNfcTestMode()) {
            setNfcTestMode(true);
        }

        if(enable) {
            // "ENABLE_TEST" is the default that marks "no backup yet", so repeated enables keep
            // the first saved route. For example, with "A" stored, enabling "B" and then "C"
            // leaves "A" as the backup.
            if(mSamsungPrefs.getString(PREFS_DEFAULT_ROUTE_BACKUP, "ENABLE_TEST").equalsIgnoreCase("ENABLE_TEST")) {
                currenDefault = mSamsungPrefs.getString(PREFS_DEFAULT_ROUTE_SETTING, route);
                mSamsungPrefs.edit().putString(PREFS_DEFAULT_ROUTE_BACKUP, currenDefault).apply();
            }

            currenDefault = route;
        } else {
            // With no backup, this falls back to route, so the setting becomes route.
            currenDefault = mSamsungPrefs.getString(PREFS_DEFAULT_ROUTE_BACKUP, route);
            mSamsungPrefs.edit().putString(PREFS_DEFAULT_ROUTE_SETTING, currenDefault).remove(PREFS_DEFAULT_ROUTE_BACKUP).apply();
        }

        return currenDefault;
    }

}
