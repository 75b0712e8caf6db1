/*
 * Keeps the route chosen for each NFC route type in SharedPreferences and converts between SE
 * values and stored integers. setRoute and setAllRouteToPrefs pass an SE through an
 * IRouteToPrefsConvert before storing it. getSelectSE reads the stored integer, or the converter's
 * default when the key is absent, and maps it back to an SE. The stored number depends on
 * NfcChipManager.isStChip, so one SE is saved as different integers on different chips. Default
 * supplies everything except applyRoute and clearRoute.
 */
package com.android.nfc.vendor;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;
import java.util.stream.Collectors;

public interface IRouteManager {
    /**
     * This key is read as 0 when nothing is stored.
     */
    String PREF_SET_AID_ROUTING_TABLE_FULL = "PREF_SET_AID_ROUTING_TABLE_FULL";
    String PREF_DEFAULT_MIFARE_ROUTE = "default_mifare_route";
    String PREF_DEFAULT_AID_ROUTE = "PREF_SET_DEFAULT_ROUTE_ID";
    String PREF_DEFAULT_ISODEP_ROUTE = "PREF_MIFARE_DESFIRE_PROTO_ROUTE_ID";
    String PREF_DEFAULT_FELICA_ROUTE = "PREF_FELICA_CLT_ROUTE_ID";
    String PREF_DEFAULT_AB_TECH_ROUTE = "PREF_MIFARE_CLT_ROUTE_ID";
    String PREF_DEFAULT_SC_ROUTE = "default_sc_route";

    /**
     * Only write route value to hardware.
     * @param type route type
     */
    void applyRoute(RouteType type);

    void clearRoute(RouteType type);

    /**
     * For call convert all for convert sharedPreference and route value
     */
    IRouteToPrefsConvert convert();

    SE getSelectSE(RouteType type);

    IPrefs prefs();

    void setAllRouteToPrefs(SE se);

    /**
     * Write route value to sharedPreference
     * @param type route type
     * @param se SE
     */
    void setRoute(RouteType type, SE se);

    /**
     * Each route type carries the SharedPreferences key that getPrefsRoute, setPrefsRoute and
     * clearPrefsRoute use for it.
     */
    enum RouteType {
        AID(PREF_DEFAULT_AID_ROUTE),
        ISODEP(PREF_DEFAULT_ISODEP_ROUTE),
        TECH_AB(PREF_DEFAULT_AB_TECH_ROUTE),
        TECH_F(PREF_DEFAULT_FELICA_ROUTE),
        MIFARE(PREF_DEFAULT_MIFARE_ROUTE),
        SC(PREF_DEFAULT_SC_ROUTE);

        String prefs_key;

        RouteType(String prefs_key) {
            this.prefs_key = prefs_key;
        }
    }
    enum SE {
        /**
         * Each SE has two encodings, stValue and nxpValue. Within each column the values are
         * distinct, so a reverse lookup matches at most one entry; HCE is 0 and UNKNOWN is 0xFF in
         * both columns.
         */
        HCE(0, 0), ESE(0x82, 0x01), UICC(0x81, 0x02),UICC2(0x83, 0x04), UNKNOWN (0xFF, 0xFF);
        int stValue;
        int nxpValue;
        SE(int  stValue, int nxpValue) {
            this.stValue = stValue;
            this.nxpValue = nxpValue;
        }

        /**
         * The column is chosen by NfcChipManager.isStChip, and its first call runs that class's
         * chip detection. ESE gives 0x82 on a chip isStChip accepts and 0x01 otherwise.
         */
        public int routeValue() {
            if(NfcChipManager.isStChip()) {
                return stValue;
            } else {
                return nxpValue;
            }
        }

        /**
         * Inverse of routeValue for the current chip. A value from the other column usually
         * misses, so 0x82 on a chip isStChip rejects yields UNKNOWN.
         */
        static public SE fromRoute(int route) {
            if (NfcChipManager.isStChip()) {
                return fromSt(route);
            } else {
                return fromNxp(route);
            }
        }

        /**
         * Scans in declaration order. A value with no match, such as 3, returns UNKNOWN.
         */
        static public SE fromNxp(int nxp) {
            for(SE se:values()) {
                if (se.nxpValue == nxp) {
                    return se;
                }
            }
            return UNKNOWN;
        }

        static SE fromSt(int st) {
            for(SE se:values()) {
                if (se.stValue == st) {
                    return se;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * base api for all Route manager
     */
    interface Base {
        IRouteManager getRouteManager();
    }

    /**
     * The sharedPreference for all Route manager
     */
    interface IPrefs extends Base {
        /**
         * When no value is stored, this falls back to the converter's default for the type.
         */
        default  int getPrefsRoute(RouteType type) {
            return getPrefsRoute(type, getRouteManager().convert().getDefault(type));
        }

        int getPrefsRoute(RouteType type, int routeDefault);
        void setPrefsRoute(RouteType type, int route);
        void clearPrefsRoute(RouteType type);

        int getAidRoutingTableStatus();
        void setAidRoutingTableStatus(int status);
        void dump();
    }

    /**
     * api for the convert between route value and sharedPreference value
     */
    interface IRouteToPrefsConvert {
        class Default implements IRouteToPrefsConvert {
            @Override
            public int toPrefs(RouteType type, SE se){
                // type is ignored; the stored value is the SE's route code for the current chip.
                return se.routeValue();
            }

            @Override
            public SE fromPrefs(RouteType type, int routPrefsValue) {
                return SE.fromRoute(routPrefsValue);
            }

            @Override
            public int getDefault(RouteType type) {
                // This is 0xFF on either chip, which fromPrefs maps back to UNKNOWN.
                return SE.UNKNOWN.routeValue();
            }
        }

        int toPrefs(RouteType type, SE se);
        SE fromPrefs(RouteType type, int routPrefsValue);
        int getDefault(RouteType type);
    }

    /**
     * Base default implement for Route manager
     */
    abstract class Default implements IRouteManager, IPrefs{
        private static final String TAG = "IRouteManager.Default";
        private SharedPreferences mPrefs;
        private IRouteToPrefsConvert mConvert;

        public Default(SharedPreferences prefs, IRouteToPrefsConvert convert) {
            mPrefs = prefs;
            mConvert = convert;
        }

        @Override
        public int getPrefsRoute(RouteType type, int routeDefault) {
            return mPrefs.getInt(type.prefs_key, routeDefault);
        }

        @Override
        public void setPrefsRoute(RouteType type, int route) {
            // commit writes synchronously; its boolean result is not checked.
            mPrefs.edit().putInt(type.prefs_key, route).commit();
        }

        @Override
        public void clearPrefsRoute(RouteType type) {
            mPrefs.edit().remove(type.prefs_key).commit();
        }

        @Override
        public int getAidRoutingTableStatus() {
            return mPrefs.getInt(PREF_SET_AID_ROUTING_TABLE_FULL, 0);
        }

        @Override
        public void setAidRoutingTableStatus(int status) {
            mPrefs.edit().putInt(PREF_SET_AID_ROUTING_TABLE_FULL, status).commit();
        }

        @Override
        public IRouteToPrefsConvert convert() {
            return mConvert;
        }

        @Override
        public void setRoute(RouteType type, SE se) {
            Log.d(TAG, "setRoute " + type + ":" + se);
            setPrefsRoute(type, mConvert.toPrefs(type, se));
        }

        @Override
        public void setAllRouteToPrefs(SE se) {
            // One editor and one commit cover all route types, so every key gets the same SE's
            // value in a single write.
            SharedPreferences.Editor editor = mPrefs.edit();
            for(RouteType type:RouteType.values()) {
                editor.putInt(type.prefs_key, mConvert.toPrefs(type, se));
            }
            editor.commit();
        }

        @Override
        public SE getSelectSE(RouteType type) {
            // This uses the one-argument IPrefs default, so an unset key resolves through
            // getRouteManager().convert().getDefault(type), which is mConvert here.
            int prefVal = prefs().getPrefsRoute(type);
            return mConvert.fromPrefs(type, prefVal);
        }

        @Override
        public void dump() {
            // Each type is read through getSelectSE, so an unset route shows as whatever the
            // converter maps its default to.
            String routeDump = Arrays.stream(RouteType.values()).map(type-> type.toString() + ":" + getSelectSE(type)).collect(Collectors.joining(","));
            Log.d(TAG, "Route dump start -----");
            Log.d(TAG, routeDump);
            Log.d(TAG, "Route dump end -------");
        }

        @Override
        public IRouteManager getRouteManager() {
            // Default is both the manager and its preferences, which closes the loop that the
            // IPrefs default method depends on.
            return this;
        }

        @Override
        public IPrefs prefs() {
            return this;
        }
    }
}
