/*
 * Keeps one shared registry of execution-environment objects keyed by name, building each from the
 * routing string NfcFeatureUtil reports for the DH, ESE or UICC name. makeNewObject turns that
 * string into a power mask, a screen mask and a routing mode through the three compute helpers,
 * picks the listen technologies and protocol, and stores the result in the map that every lookup
 * method reads. Insertion order is kept, so getObjectAll and the ID search walk entries in the
 * order they were added. All callers share the instance returned by getInstance.
 */
package com.android.nfc.cardemulation;

import android.os.SystemProperties;
import android.util.Log;

import com.android.nfc.NfcFeatureUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class NfcEeObjectUtil {
    public static final int NFCEE_DEVICE_HOST_ID = 0x00;
    public static final int NFCEE_SE_ESE_ID = 0x01;
    public static final int NFCEE_SE_UICC_ID = 0x02;

    public static final int MAX_NFCEE = 3;

    public static final String NFCEE_DEVICE_HOST_NAME = "DH";
    public static final String NFCEE_SE_ESE_NAME = "ESE";
    public static final String NFCEE_SE_UICC_NAME = "UICC";

    /**
     * Keyed by the name exactly as passed in, while makeNewObject matches names ignoring case, so
     * "dh" and "DH" would become two entries; a second put under the same key replaces the first.
     */
    LinkedHashMap<String, NfcEeObject> mNfcEeObjectDB = new LinkedHashMap<String, NfcEeObject>();
    private int mMinimumListenMode;

    static final String TAG = "NfcroutingManager";
    static final boolean DBG = AidRoutingManager.DBG;

    public static NfcEeObjectUtil getInstance() {
        return Singleton.INSTANCE;
    }

    public void makeNewObject(String name) {
        int NfcEeId;
        int NfcRoutingMode;
        int NfcPowerState;
        int NfcScreenState;
        int NfcListenTech;
        int NfcListenProto;
        String mSalesCode = SystemProperties.get("persist.omc.sales_code");
        String mCscSalesCode = SystemProperties.get("ro.csc.sales_code");
        String mTempSalesCode;

        // The persist property is used when it is non-empty; otherwise the ro property is used,
        // and an empty result matches none of the sales codes below.
        if (mSalesCode == null || mSalesCode.equals("")) {
            mTempSalesCode = mCscSalesCode;
        } else {
            mTempSalesCode = mSalesCode;
        }


        if(DBG) Log.d(TAG, "make new NFC eeobject :"+name);
        // Names are compared ignoring case, and each accepted branch sets every local the
        // constructor needs.
        if(NFCEE_DEVICE_HOST_NAME.equalsIgnoreCase(name)) {
            String hceRouting = NfcFeatureUtil.getInstance().getHceRutingInfo();
            NfcEeId = NFCEE_DEVICE_HOST_ID;
            // The same routing string feeds all three helpers; for example
            // "ROUTE_ON_WHEN_SCREEN_ON" gives power 1, screen 48 and routing mode 2.
            NfcPowerState = computePowerState(hceRouting);
            NfcScreenState = computeScreenState(hceRouting);
            NfcRoutingMode = computeRoutingMode(hceRouting);
            NfcListenTech = NfcListenParameterConstants.NFC_LISTEN_TECH_A;
            NfcListenProto = NfcListenParameterConstants.NFC_LISTEN_PROTO_ISO_DEP;
        }
        else if(NFCEE_SE_ESE_NAME.equalsIgnoreCase(name)) {
            String eceRouting = NfcFeatureUtil.getInstance().getEceRutingInfo();
            NfcEeId = NFCEE_SE_ESE_ID;
            NfcPowerState = computePowerState(eceRouting);
            NfcScreenState = computeScreenState(eceRouting);
            NfcRoutingMode = computeRoutingMode(eceRouting);
            NfcListenTech = NfcListenParameterConstants.NFC_LISTEN_TECH_A |
                    NfcListenParameterConstants.NFC_LISTEN_TECH_B;
            NfcListenProto = NfcListenParameterConstants.NFC_LISTEN_PROTO_ISO_DEP;
        }
        else if(NFCEE_SE_UICC_NAME.equalsIgnoreCase(name)) {
            String uceRouting = NfcFeatureUtil.getInstance().getUceRutingInfo();
            NfcEeId = NFCEE_SE_UICC_ID;
            NfcPowerState = computePowerState(uceRouting);
            NfcScreenState = computeScreenState(uceRouting);
            NfcRoutingMode = computeRoutingMode(uceRouting);

            // Only these sales codes add technology F to the UICC listen mask, giving 7 instead of
            // 3.
            if("TGY".equals(mTempSalesCode) || "BRI".equals(mTempSalesCode) ||
               "CHZ".equals(mTempSalesCode) || "CHN".equals(mTempSalesCode) ||
               "CHM".equals(mTempSalesCode) || "CHU".equals(mTempSalesCode) ||
               "CTC".equals(mTempSalesCode) || "CHC".equals(mTempSalesCode)) {
                NfcListenTech = NfcListenParameterConstants.NFC_LISTEN_TECH_A |
                        NfcListenParameterConstants.NFC_LISTEN_TECH_B |
                        NfcListenParameterConstants.NFC_LISTEN_TECH_F;
            } else {
                NfcListenTech = NfcListenParameterConstants.NFC_LISTEN_TECH_A |
                        NfcListenParameterConstants.NFC_LISTEN_TECH_B;
            }
            NfcListenProto = NfcListenParameterConstants.NFC_LISTEN_PROTO_ISO_DEP;
        }
        else {
            // Unknown names are logged and the method returns without touching the registry.
            if(DBG) Log.d(TAG, name+" is not supported. It is error");
            return;
        }

        NfcEeObject mNfcEeObj = new NfcEeObject(name, NfcEeId, NfcRoutingMode, NfcPowerState, NfcScreenState,
                NfcListenTech, NfcListenProto);
        mNfcEeObjectDB.put(mNfcEeObj.getName(), mNfcEeObj);
    }

    public void insertObject(NfcEeObject obj) {
        mNfcEeObjectDB.put(obj.getName(), obj);
    }

    public NfcEeObject getObject(String name) {
        NfcEeObject mNfcEeObj = mNfcEeObjectDB.get(name);
        return mNfcEeObj;
    }

    /**
     * Linear scan in insertion order that returns the first entry with that ID, or null; IDs are
     * not unique by construction, since setID and insertObject can repeat them.
     */
    public NfcEeObject getObject(int eeId) {
        NfcEeObject mNfcEeObj = null;
        Iterator<String> iter = mNfcEeObjectDB.keySet().iterator();
        while(iter.hasNext()) {
            String name = iter.next();
            mNfcEeObj = mNfcEeObjectDB.get(name);
            if(mNfcEeObj.getID() == eeId)
                return mNfcEeObj;
        }

        return null;
    }

    /**
     * Builds a new list on each call, but its elements are the stored objects themselves, so
     * changing one changes the registry entry.
     */
    public ArrayList<NfcEeObject> getObjectAll() {
        ArrayList<NfcEeObject> nfcEeObjList = new ArrayList<NfcEeObject> ();
        NfcEeObject mNfcEeObj = null;
        Iterator<String> iter = mNfcEeObjectDB.keySet().iterator();
        while(iter.hasNext()) {
            String name = iter.next();
            mNfcEeObj = mNfcEeObjectDB.get(name);
            nfcEeObjList.add(mNfcEeObj);
        }
        return nfcEeObjList;
    }

    /**
     * True only when an entry exists under exactly this name; the lookup is case-sensitive, unlike
     * makeNewObject's matching.
     */
    public boolean isSupportCardEmulation(String eeName) {
        NfcEeObject mNfcEeObj = mNfcEeObjectDB.get(eeName);

        if (mNfcEeObj != null)
            return true;
        else
            return false;
    }

    /**
     * Any string other than ROUTE_OFF, including null or an unrecognised value, yields 1 (switched
     * on); ROUTE_ON_ALWAYS adds the switched-off and battery-off bits for 1 | 2 | 4 = 7.
     */
    private int computePowerState(String nfcEeStoredPowerState) {
        int finalPowerState = 0;

        if (!"ROUTE_OFF".equalsIgnoreCase(nfcEeStoredPowerState)) {
            finalPowerState = NfcListenParameterConstants.ROUTE_POWER_SWICHED_ON;
            if("ROUTE_ON_ALWAYS".equalsIgnoreCase(nfcEeStoredPowerState)) {
                finalPowerState |= NfcListenParameterConstants.ROUTE_POWER_SWICHED_OFF |
                        NfcListenParameterConstants.ROUTE_POWER_BATTERY_OFF;
            }

        } else {
            finalPowerState = 0;
        }

        if(DBG) Log.d(TAG, "powerState: " +finalPowerState);
        return finalPowerState;
    }

    /**
     * Maps each known mode to screen bits: screen-unlock gives 32, screen-on 48, power-on and
     * always both 56; ROUTE_OFF, null and unknown strings give 0.
     */
    private int computeScreenState(String nfcEeRoutingMode) {
        int finalScreenState = 0;

        if (!"ROUTE_OFF".equalsIgnoreCase(nfcEeRoutingMode)) {
            if("ROUTE_ON_WHEN_SCREEN_UNLOCK".equalsIgnoreCase(nfcEeRoutingMode)) {
                finalScreenState = NfcListenParameterConstants.ROUTE_SCREEN_ON_UNLOCKED;
            }
            else if("ROUTE_ON_WHEN_SCREEN_ON".equalsIgnoreCase(nfcEeRoutingMode)) {
                finalScreenState = (NfcListenParameterConstants.ROUTE_SCREEN_ON_UNLOCKED |
                             NfcListenParameterConstants.ROUTE_SCREEN_ON_LOCKED);
            }
            else if("ROUTE_ON_WHEN_POWER_ON".equalsIgnoreCase(nfcEeRoutingMode)) {
                finalScreenState = (NfcListenParameterConstants.ROUTE_SCREEN_ON_UNLOCKED |
                             NfcListenParameterConstants.ROUTE_SCREEN_ON_LOCKED |
                             NfcListenParameterConstants.ROUTE_SCREEN_OFF );
            }
            else if("ROUTE_ON_ALWAYS".equalsIgnoreCase(nfcEeRoutingMode)) {
                finalScreenState = (NfcListenParameterConstants.ROUTE_SCREEN_ON_UNLOCKED |
                             NfcListenParameterConstants.ROUTE_SCREEN_ON_LOCKED |
                             NfcListenParameterConstants.ROUTE_SCREEN_OFF );
            }
        }
        else {
            finalScreenState = 0;
        }

        if(DBG) Log.e(TAG, "screenState : " +finalScreenState);
        return finalScreenState;
    }

    /**
     * Unrecognised or null strings fall back to ROUTE_OFF (1). With the other two helpers such a
     * string yields power 1, screen 0 and mode 1, and shouldEnableNfcEe then returns false.
     */
    int computeRoutingMode(String nfcEeRoutingMode) {
        int finalRoutingMode = NfcListenParameterConstants.ROUTE_OFF;

        if ("ROUTE_OFF".equalsIgnoreCase(nfcEeRoutingMode)) {
            finalRoutingMode = NfcListenParameterConstants.ROUTE_OFF;
        }
        else if("ROUTE_ON_WHEN_SCREEN_UNLOCK".equalsIgnoreCase(nfcEeRoutingMode)) {
            finalRoutingMode = NfcListenParameterConstants.ROUTE_ON_WHEN_SCREEN_UNLOCK;
        }
        else if("ROUTE_ON_WHEN_SCREEN_ON".equalsIgnoreCase(nfcEeRoutingMode)) {
            finalRoutingMode = NfcListenParameterConstants.ROUTE_ON_WHEN_SCREEN_ON;
        }
        else if("ROUTE_ON_WHEN_POWER_ON".equalsIgnoreCase(nfcEeRoutingMode)) {
            finalRoutingMode = NfcListenParameterConstants.ROUTE_ON_WHEN_POWER_ON;
        }
        else if("ROUTE_ON_ALWAYS".equalsIgnoreCase(nfcEeRoutingMode)) {
            finalRoutingMode = NfcListenParameterConstants.ROUTE_ON_ALWAYS;
        }

        if(DBG) Log.e(TAG, "Routing Mode : " +finalRoutingMode);
        return finalRoutingMode;
    }

    /**
     * The JVM initialises this nested class, and so the instance, only when getInstance first uses
     * it, and class initialisation runs once.
     */
    private static class Singleton {
        private static final NfcEeObjectUtil INSTANCE = new NfcEeObjectUtil();
    }

}
