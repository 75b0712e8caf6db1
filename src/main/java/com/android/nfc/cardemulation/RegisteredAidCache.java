/*
 * Keeps, for the current user, each registered AID with its prefix or subset mark and the services
 * that register it, and answers two questions: which service a selected AID goes to, and what AID
 * table the controller should have. Each change of services, preferred payment or foreground
 * service, or NFC state updates the fields under mLock and then rebuilds the whole table in
 * updateRouting, which hands it to AidRoutingManager outside the lock. While NFC is off no table
 * is built. Resolution and routing share the choose rule for picking among services.
 */
package com.android.nfc.cardemulation;

import android.content.ComponentName;
import android.nfc.cardemulation.AidGroup;
import android.nfc.cardemulation.ApduServiceInfo;
import android.nfc.cardemulation.CardEmulation;
import android.util.Log;

import com.android.nfc.IRouteManager;
import com.android.nfc.NfcService;
import com.oplus.nfc.opluscardemulation.OplusRegisteredAidCache;
import com.oplus.nfc.taptoshare.TapToShareEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps the AIDs the services of the current user register to those services, resolves a
 * selected AID to one service, and hands the resulting AID table to the routing manager while
 * NFC is on.
 */
public class RegisteredAidCache {
    static final String TAG = "RegisteredAidCache";
    static final boolean DBG = NfcService.DBG;

    final AidRoutingManager mRoutingManager;
    final Object mLock = new Object();
    // AID as registered, upper case, with its '*' (prefix) or '#' (subset) mark -> services
    final TreeMap<String, ArrayList<ApduServiceInfo>> mAidServices = new TreeMap<>();
    ComponentName mPreferredPaymentService;
    ComponentName mPreferredForegroundService;
    /**
     * Off until onNfcEnabled; while off, updateRouting returns before building anything.
     */
    boolean mNfcEnabled;

    public RegisteredAidCache(AidRoutingManager routingManager) {
        mRoutingManager = routingManager;
    }

    void onServicesUpdated(List<ApduServiceInfo> services) {
        synchronized (mLock) {
            // The map is rebuilt from scratch each time; keys are upper-cased so lookups with
            // upper-case hex match.
            mAidServices.clear();
            for (ApduServiceInfo service : services) {
                for (AidGroup group : service.getAidGroups()) {
                    // "Other" groups of a disabled service are left out, so their AIDs are neither
                    // resolved nor routed.
                    if (CardEmulation.CATEGORY_OTHER.equals(group.getCategory())
                            && !service.isCategoryOtherServiceEnabled()) {
                        continue;
                    }
                    for (String aid : group.getAids()) {
                        ArrayList<ApduServiceInfo> list =
                                mAidServices.computeIfAbsent(aid.toUpperCase(), k -> new ArrayList<>());
                        // A service with the same AID in two groups is listed once.
                        if (!list.contains(service)) {
                            list.add(service);
                        }
                    }
                }
            }
            if (DBG) Log.d(TAG, mAidServices.size() + " AID(s) registered");
        }
        updateRouting();
    }

    void onPreferredPaymentServiceChanged(ComponentName service) {
        synchronized (mLock) {
            mPreferredPaymentService = service;
        }
        updateRouting();
    }

    void onPreferredForegroundServiceChanged(ComponentName service) {
        synchronized (mLock) {
            mPreferredForegroundService = service;
        }
        updateRouting();
    }

    void onNfcEnabled() {
        synchronized (mLock) {
            mNfcEnabled = true;
        }
        updateRouting();
    }

    void onNfcDisabled() {
        synchronized (mLock) {
            mNfcEnabled = false;
        }
        // No table is pushed; the routed set is forgotten so the next enable routes every AID
        // again.
        mRoutingManager.onNfccRoutingTableCleared();
    }

    void onRoutingTableChanged() {
        updateRouting();
    }

    private static boolean matches(String registered, String aid) {
        // Examples: "A000*" matches "A00012" as a prefix; "A00012#" matches "A000" and "A00012",
        // since the selected AID must be a leading part of the registered one; "A000" matches only
        // "A000".
        if (registered.endsWith("*")) {
            return aid.startsWith(registered.substring(0, registered.length() - 1));
        } else if (registered.endsWith("#")) {
            return registered.substring(0, registered.length() - 1).startsWith(aid);
        }
        return registered.equals(aid);
    }

    /** The services registering the AID (upper-case hex), on host only, off host only or both (null). */
    List<ApduServiceInfo> getServicesForAid(String aid, Boolean onHost) {
        ArrayList<ApduServiceInfo> result = new ArrayList<>();
        synchronized (mLock) {
            for (Map.Entry<String, ArrayList<ApduServiceInfo>> e : mAidServices.entrySet()) {
                if (!matches(e.getKey(), aid)) {
                    continue;
                }
                for (ApduServiceInfo service : e.getValue()) {
                    // A service matching through several registered forms, e.g. "A000*" and
                    // "A00012", is listed once.
                    if ((onHost == null || service.isOnHost() == onHost) && !result.contains(service)) {
                        result.add(service);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The preferred foreground service if it is a candidate, else the default payment service
     * if it is one, else the only candidate; null when there is none or the choice is open.
     */
    private ApduServiceInfo choose(List<ApduServiceInfo> candidates) {
        // The foreground service is tried before the payment default, so an app in front wins for
        // AIDs both register.
        for (ComponentName preferred : new ComponentName[] {
                mPreferredForegroundService, mPreferredPaymentService}) {
            for (ApduServiceInfo service : candidates) {
                if (service.getComponent().equals(preferred)) {
                    return service;
                }
            }
        }
        // Two or more candidates with no preferred one among them give null, e.g. two apps
        // registering the same AID.
        return candidates.size() == 1 ? candidates.get(0) : null;
    }

    ApduServiceInfo resolveAid(String aid, Boolean onHost) {
        // The selected AID is upper-cased to match the keys, and the candidate list is handed to
        // TapToShareEvent before the choice.
        List<ApduServiceInfo> candidates = getServicesForAid(aid.toUpperCase(), onHost);
        TapToShareEvent.getInstance().filterIosNdefServices(candidates, true);
        synchronized (mLock) {
            return choose(candidates);
        }
    }

    public String resolveAidToPackageName(String aid, boolean onHost) {
        ApduServiceInfo service = resolveAid(aid, onHost);
        if (DBG) Log.d(TAG, "resolveAidToPackageName " + aid + " -> " + service);
        return service == null ? null : service.getComponent().getPackageName();
    }

    /** Package names of the services registering the AID, under "payment" and "other". */
    HashMap<String, ArrayList<String>> getRegisteredServices(String aid) {
        HashMap<String, ArrayList<String>> result = new HashMap<>();
        result.put(CardEmulation.CATEGORY_PAYMENT, new ArrayList<>());
        result.put(CardEmulation.CATEGORY_OTHER, new ArrayList<>());
        synchronized (mLock) {
            for (Map.Entry<String, ArrayList<ApduServiceInfo>> e : mAidServices.entrySet()) {
                if (!matches(e.getKey(), aid)) {
                    continue;
                }
                for (ApduServiceInfo service : e.getValue()) {
                    // The category comes from the service's own entry for the registered form;
                    // anything but payment is listed as other, and a package can appear more than
                    // once.
                    String category = CardEmulation.CATEGORY_PAYMENT.equals(
                            service.getCategoryForAid(e.getKey()))
                            ? CardEmulation.CATEGORY_PAYMENT : CardEmulation.CATEGORY_OTHER;
                    result.get(category).add(service.getComponent().getPackageName());
                }
            }
        }
        return result;
    }

    private static int offHostRoute(ApduServiceInfo service) {
        String se = service.getOffHostSecureElement();
        // Example: "SIM2" routes to UICC2, "SIM1" or "SIM" to UICC, and null or any other name to
        // the eSE.
        if (se != null && se.equals("SIM2")) {
            return IRouteManager.SE.UICC2.routeValue();
        } else if (se != null && se.startsWith("SIM")) {
            return IRouteManager.SE.UICC.routeValue();
        }
        return IRouteManager.SE.ESE.routeValue();
    }

    private static int powerState(ApduServiceInfo service, int route) {
        // Switch-on and the screen default mask are always set; services that do not require the
        // screen also get both screen-off states.
        int power = OplusRegisteredAidCache.POWER_STATE_SWITCH_ON
                | OplusRegisteredAidCache.SCREEN_STATE_DEFAULT_MASK;
        if (!service.requiresScreenOn()) {
            power |= OplusRegisteredAidCache.POWER_STATE_SCREEN_OFF_UNLOCKED
                    | OplusRegisteredAidCache.POWER_STATE_SCREEN_OFF_LOCKED;
        }
        if (route == 0) {
            // the host answers neither switched off nor on battery-off
            power &= 0xF9;
        }
        return power;
    }

    /**
     * One entry per registered AID: to the resolved service's route, or to the host when the
     * services registering it disagree.
     */
    private void updateRouting() {
        HashMap<String, AidRoutingManager.AidEntry> table = new HashMap<>();
        synchronized (mLock) {
            if (!mNfcEnabled) {
                return;
            }
            for (Map.Entry<String, ArrayList<ApduServiceInfo>> e : mAidServices.entrySet()) {
                String aid = e.getKey();
                int aidInfo = AidRoutingManager.AID_MATCHING_EXACT_ONLY;
                // Example: key "A000*" becomes table key "A000" with AID_MATCHING_PREFIX, and
                // "A00012#" becomes "A00012" with AID_MATCHING_SUBSET.
                if (aid.endsWith("*")) {
                    aidInfo = AidRoutingManager.AID_MATCHING_PREFIX;
                } else if (aid.endsWith("#")) {
                    aidInfo = AidRoutingManager.AID_MATCHING_SUBSET;
                }
                if (aidInfo != AidRoutingManager.AID_MATCHING_EXACT_ONLY) {
                    aid = aid.substring(0, aid.length() - 1);
                }
                ApduServiceInfo chosen = choose(e.getValue());
                // When the services disagree, the AID goes to route 0 (the host) and its power
                // state comes from the first registered service.
                ApduServiceInfo service = chosen != null ? chosen : e.getValue().get(0);
                int route = chosen == null || chosen.isOnHost() ? 0 : offHostRoute(chosen);
                table.put(aid, new AidRoutingManager.AidEntry(route, aidInfo,
                        powerState(service, route)));
            }
        }
        // Called outside mLock; AidRoutingManager compares the table with what it has routed and
        // commits only when something changed.
        mRoutingManager.configureRouting(table);
    }
}
