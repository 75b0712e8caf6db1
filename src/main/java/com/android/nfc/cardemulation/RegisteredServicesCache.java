/*
 * Builds each user's service list by asking the package manager for the HCE and off-host service
 * intents. It merges in state from the previous scan and stores the result per user. Dynamic
 * services live in a separate map and are appended whenever a list is read. The three per-user
 * maps are guarded by mLock, and the callback is invoked with a fresh copy after the lock is
 * released. initialize registers the package receiver, so later package broadcasts trigger
 * rescans.
 */
package com.android.nfc.cardemulation;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.cardemulation.AidGroup;
import android.nfc.cardemulation.ApduServiceInfo;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.cardemulation.HostApduService;
import android.nfc.cardemulation.OffHostApduService;
import android.util.Log;
import android.util.SparseArray;

import com.android.nfc.NfcService;
import com.oplus.nfc.opluscardemulation.OplusRegisteredServicesCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Keeps, per user, the HCE and off-host APDU services the package manager knows (parsed from
 * their meta-data) together with the dynamic services added at run time, and tells its callback
 * whenever the list of a user changes.
 */
public class RegisteredServicesCache {
    static final String TAG = "RegisteredServicesCache";
    static final boolean DBG = NfcService.DBG;

    interface Callback {
        void onServicesUpdated(int userId, List<ApduServiceInfo> services);
    }

    final Context mContext;
    final Callback mCallback;
    final Object mLock = new Object();
    // Services found through the package manager, by user.
    final SparseArray<Map<ComponentName, ApduServiceInfo>> mServices = new SparseArray<>();
    // Services added through addOrUpdateDynamicService, by user.
    final SparseArray<Map<ComponentName, ApduServiceInfo>> mDynamicServices = new SparseArray<>();
    // "other" services the user switched off, by user.
    final SparseArray<Map<ComponentName, Boolean>> mOtherServiceStates = new SparseArray<>();

    /**
     * Ignores which package or user the broadcast names and always rescans the user
     * ActivityManager reports as current.
     */
    final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DBG) Log.d(TAG, "package event " + intent.getAction() + " " + intent.getData());
            invalidateCache(ActivityManager.getCurrentUser());
        }
    };

    public RegisteredServicesCache(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Registers the receiver as exported so package broadcasts reach it, then runs the first scan
     * for userId.
     */
    void initialize(int userId) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        mContext.registerReceiver(mPackageReceiver, filter, Context.RECEIVER_EXPORTED);
        invalidateCache(userId);
    }

    /**
     * Asks the package manager again for the services of the user. Dynamic AID groups and the
     * "other" switch of a service that is still installed are kept.
     */
    void invalidateCache(int userId) {
        PackageManager pm = mContext.getPackageManager();
        // Insertion order puts host services first, then off-host ones, each in resolve order; a
        // component returned by both queries keeps its first position but ends up holding the
        // off-host value.
        Map<ComponentName, ApduServiceInfo> found = new LinkedHashMap<>();
        collect(pm, HostApduService.SERVICE_INTERFACE, true, userId, found);
        collect(pm, OffHostApduService.SERVICE_INTERFACE, false, userId, found);
        List<ApduServiceInfo> services;
        // The package-manager queries above run without the lock; only the merge into the shared
        // maps is done under it.
        synchronized (mLock) {
            Map<ComponentName, ApduServiceInfo> old = mServices.get(userId);
            for (ApduServiceInfo service : found.values()) {
                ApduServiceInfo previous = old == null ? null : old.get(service.getComponent());
                if (previous != null) {
                    // The freshly parsed object takes over the previous object's dynamic AID
                    // groups for payment and other; a category with no dynamic group in the old
                    // object keeps what was parsed.
                    copyDynamicAidGroup(previous, service, CardEmulation.CATEGORY_PAYMENT);
                    copyDynamicAidGroup(previous, service, CardEmulation.CATEGORY_OTHER);
                }
                // Re-applies the user's stored "other" switch, which is keyed by component and so
                // outlives the old object.
                applyOtherServiceState(userId, service);
            }
            // Replaces the whole map, so uninstalled services drop out, while their entries in
            // mOtherServiceStates stay.
            mServices.put(userId, found);
            // Read under the same lock so the list passed to the callback matches the map just
            // stored, plus the dynamic services.
            services = getServices(userId);
        }
        if (DBG) Log.d(TAG, "user " + userId + ": " + services.size() + " service(s)");
        mCallback.onServicesUpdated(userId, services);
    }

    private void collect(PackageManager pm, String action, boolean onHost, int userId,
            Map<ComponentName, ApduServiceInfo> out) {
        List<ResolveInfo> resolved = pm.queryIntentServicesAsUser(new Intent(action),
                PackageManager.GET_META_DATA, userId);
        for (ResolveInfo ri : resolved) {
            // Only services guarded by BIND_NFC_SERVICE are parsed; others are logged and skipped.
            if (!"android.permission.BIND_NFC_SERVICE".equals(ri.serviceInfo.permission)) {
                Log.w(TAG, "Skipping " + ri.serviceInfo.name + ": not protected by BIND_NFC_SERVICE");
                continue;
            }
            try {
                // A meta-data parse failure is logged and only that service is skipped; the scan
                // goes on.
                ApduServiceInfo service = new ApduServiceInfo(pm, ri, onHost);
                // An external helper decides whether a service is on a blacklist; listed services
                // are left out of the result.
                if (OplusRegisteredServicesCache.getInstance()
                        .checkIfServiceInBlackList(service, mContext)) {
                    Log.i(TAG, "Skipping blacklisted " + service.getComponent());
                    continue;
                }
                out.put(service.getComponent(), service);
            } catch (XmlPullParserException | IOException e) {
                Log.w(TAG, "Unable to load component info " + ri, e);
            }
        }
    }

    private static void copyDynamicAidGroup(ApduServiceInfo from, ApduServiceInfo to,
            String category) {
        // A null group means the old object has no dynamic group in this category, and the target
        // is left untouched.
        AidGroup group = from.getDynamicAidGroupForCategory(category);
        if (group != null) {
            to.setDynamicAidGroup(group);
        }
    }

    private void applyOtherServiceState(int userId, ApduServiceInfo service) {
        Map<ComponentName, Boolean> states = mOtherServiceStates.get(userId);
        // containsKey is checked so a service the user never switched keeps the value parsed from
        // its meta-data.
        if (states != null && states.containsKey(service.getComponent())) {
            service.setCategoryOtherServiceEnabled(states.get(service.getComponent()));
        }
    }

    /**
     * Returns a new list on each call: package-manager services first, then dynamic ones, or an
     * empty list for an unknown user. A component present in both maps appears twice.
     */
    public List<ApduServiceInfo> getServices(int userId) {
        synchronized (mLock) {
            ArrayList<ApduServiceInfo> services = new ArrayList<>();
            Map<ComponentName, ApduServiceInfo> found = mServices.get(userId);
            if (found != null) {
                services.addAll(found.values());
            }
            Map<ComponentName, ApduServiceInfo> dynamic = mDynamicServices.get(userId);
            if (dynamic != null) {
                services.addAll(dynamic.values());
            }
            return services;
        }
    }

    /**
     * Linear search over a fresh copy; the first match wins, so a package-manager entry is found
     * before a dynamic one with the same component. Returns null when nothing matches.
     */
    ApduServiceInfo getService(int userId, ComponentName component) {
        for (ApduServiceInfo service : getServices(userId)) {
            if (service.getComponent().equals(component)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Creates the user's map on first use and replaces any entry with the same component; the
     * stored "other" switch is applied before the service becomes visible.
     */
    public void addOrUpdateDynamicService(int userId, ApduServiceInfo service) {
        synchronized (mLock) {
            Map<ComponentName, ApduServiceInfo> dynamic = mDynamicServices.get(userId);
            if (dynamic == null) {
                dynamic = new HashMap<>();
                mDynamicServices.put(userId, dynamic);
            }
            applyOtherServiceState(userId, service);
            dynamic.put(service.getComponent(), service);
        }
        notifyChanged(userId);
    }

    public void deleteDynamicService(int userId, ComponentName component) {
        synchronized (mLock) {
            Map<ComponentName, ApduServiceInfo> dynamic = mDynamicServices.get(userId);
            // Returns without a callback when the user has no dynamic map or the component was not
            // in it.
            if (dynamic == null || dynamic.remove(component) == null) {
                return;
            }
        }
        notifyChanged(userId);
    }

    /**
     * Switches an "other" service on or off; the choice outlives a new scan of the packages.
     * Returns false when the user has no such service.
     */
    boolean setServiceEnabledForCategoryOther(int userId, ComponentName component,
            boolean enabled) {
        synchronized (mLock) {
            Map<ComponentName, Boolean> states = mOtherServiceStates.get(userId);
            if (states == null) {
                states = new HashMap<>();
                mOtherServiceStates.put(userId, states);
            }
            // Stored before the lookup, so the choice is remembered even when false is returned,
            // and it is applied if the service appears later through a scan or a dynamic add.
            states.put(component, enabled);
            // getService takes mLock again; Java monitors are reentrant, so this does not block
            // the current thread.
            ApduServiceInfo service = getService(userId, component);
            if (service == null) {
                return false;
            }
            // Changes the cached object in place; no callback is sent from here.
            service.setCategoryOtherServiceEnabled(enabled);
        }
        return true;
    }

    void notifyChanged(int userId) {
        mCallback.onServicesUpdated(userId, getServices(userId));
    }
}
