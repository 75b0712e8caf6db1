/*
 * Stores the default NFC route for each route type in SharedPreferences, and converts between the
 * SE enum and the route number each chip vendor uses. setRoute turns an SE into the running chip's
 * route number through an IRouteToPrefsConvert and writes it under the type's key. getSelectSE
 * reads that int back, using the converter's default when nothing is stored, and turns it into an
 * SE again. The numbers depend on NfcChipManager's chip detection, so the same stored int can name
 * different SEs on different chips. The abstract Default class acts as both the manager and its
 * IPrefs view, and subclasses supply applyRoute and clearRoute.
 */
package com.android.nfc;

import android.content.SharedPreferences;

import com.oplus.nfc.diagnose.Log;

import java.util.Arrays;
import java.util.stream.Collectors;

public interface IRouteManager {
  String PREF_DEFAULT_AID_ROUTE = "PREF_SET_DEFAULT_ROUTE_ID";
  String PREF_DEFAULT_ISODEP_ROUTE = "PREF_MIFARE_DESFIRE_PROTO_ROUTE_ID";
  String PREF_DEFAULT_AB_TECH_ROUTE = "PREF_MIFARE_CLT_ROUTE_ID";
  String PREF_DEFAULT_FELICA_ROUTE = "PREF_FELICA_CLT_ROUTE_ID";
  String PREF_DEFAULT_MIFARE_ROUTE = "default_mifare_route";
  String PREF_DEFAULT_SC_ROUTE = "default_sc_route";
  String PREF_SET_AID_ROUTING_TABLE_FULL = "PREF_SET_AID_ROUTING_TABLE_FULL";


  /**
   * Each route type carries the SharedPreferences key under which its route number is stored.
   */
  enum RouteType {
    AID(IRouteManager.PREF_DEFAULT_AID_ROUTE),
    ISODEP(IRouteManager.PREF_DEFAULT_ISODEP_ROUTE),
    TECH_AB(IRouteManager.PREF_DEFAULT_AB_TECH_ROUTE),
    TECH_F(IRouteManager.PREF_DEFAULT_FELICA_ROUTE),
    MIFARE(IRouteManager.PREF_DEFAULT_MIFARE_ROUTE),
    SC(IRouteManager.PREF_DEFAULT_SC_ROUTE);

    String prefs_key;

    RouteType(String prefs_key) {
      this.prefs_key = prefs_key;
    }
  }


  // Route values per chip vendor: (ST, NXP, TMS)
  enum SE {
    /**
     * Within each vendor column the five numbers differ, so every known route number maps back to
     * exactly one constant.
     */
    HCE(0x00, 0x00, 0x00),

    ESE(0x82, 0x01, 0xC0),
    UICC(0x81, 0x02, 0x80),

    UICC2(0x83, 0x04, 0x81),

    // unknown
    UNKNOWN(0xFF, 0xFF, 0xFF);

    int stValue;
    int nxpValue;
    int tmsValue;

    SE(int stValue, int nxpValue, int tmsValue) {
      this.stValue = stValue;
      this.nxpValue = nxpValue;
      this.tmsValue = tmsValue;
    }

    /**
     * Picks the column from the process-wide chip detection: ST first, then TMS, and NXP for every
     * other chip.
     */
    public int routeValue() {
      if (NfcChipManager.isStChip()) {
        return stValue;
      } else if (NfcChipManager.isTmsChip()) {
        return tmsValue;
      }
      return nxpValue;
    }

    /**
     * Decoding depends on the chip: on an ST chip 0x81 gives UICC, while on a TMS chip it gives
     * UICC2.
     */
    public static SE fromRoute(int route) {
      if (NfcChipManager.isStChip()) {
        return fromSt(route);
      } else if (NfcChipManager.isTmsChip()) {
        return fromTms(route);
      }
      return fromNxp(route);
    }

    /**
     * Scans the constants in declaration order, and any number not in the NXP column, for example
     * 0x03, yields UNKNOWN.
     */
    public static SE fromNxp(int value) {
      for (SE se : SE.values()) {
        if (se.nxpValue == value) {
          return se;
        }
      }
      return UNKNOWN;
    }

    static SE fromSt(int value) {
      for (SE se : SE.values()) {
        if (se.stValue == value) {
          return se;
        }
      }
      return UNKNOWN;
    }

    static SE fromTms(int value) {
      for (SE se : SE.values()) {
        if (se.tmsValue == value) {
          return se;
        }
      }
      return UNKNOWN;
    }
  }


  interface Base {
    IRouteManager getRouteManager();
  }

  void setRoute(RouteType type, SE se);

  void applyRoute(RouteType type);

  void clearRoute(RouteType type);

  void setAllRouteToPrefs(SE se);

  interface IPrefs extends Base {

    /**
     * Falls back to the converter's default, which for Default is UNKNOWN's route number (0xFF on
     * all three vendors), so an unset key reads back as UNKNOWN.
     */
    default int getPrefsRoute(RouteType type) {
      return getPrefsRoute(type, getRouteManager().convert().getDefault(type));
    }

    int getPrefsRoute(RouteType type, int defaultValue);

    void setPrefsRoute(RouteType type, int value);

    void clearPrefsRoute(RouteType type);

    int getAidRoutingTableStatus();

    void setAidRoutingTableStatus(int status);

    void dump();
  }

  IPrefs prefs();


  interface IRouteToPrefsConvert {
    int toPrefs(RouteType type, SE se);

    SE fromPrefs(RouteType type, int route);

    int getDefault(RouteType type);

    /**
     * Ignores the route type: every type uses the same chip-wide SE table.
     */
    class Default implements IRouteToPrefsConvert {

      @Override
      public int toPrefs(RouteType type, SE se) {
        return se.routeValue();
      }

      @Override
      public SE fromPrefs(RouteType type, int route) {
        return SE.fromRoute(route);
      }

      @Override
      public int getDefault(RouteType type) {
        return SE.UNKNOWN.routeValue();
      }
    }
  }

  IRouteToPrefsConvert convert();

  SE getSelectSE(RouteType type);


  /**
   * Subclasses must implement applyRoute and clearRoute.
   */
  abstract class Default implements IRouteManager, IPrefs {

    private static final String TAG = "IRouteManager.Default";
    private SharedPreferences mPrefs;
    private IRouteToPrefsConvert mConvert;

    public Default(SharedPreferences prefs, IRouteToPrefsConvert convert) {
      mPrefs = prefs;
      mConvert = convert;
    }


    @Override
    public int getPrefsRoute(RouteType type, int defaultValue) {
      return mPrefs.getInt(type.prefs_key, defaultValue);
    }

    @Override
    public void setPrefsRoute(RouteType type, int value) {
      mPrefs.edit().putInt(type.prefs_key, value).apply();
    }

    @Override
    public void clearPrefsRoute(RouteType type) {
      mPrefs.edit().remove(type.prefs_key).apply();
    }

    /**
     * Returns 0 when no status has ever been stored.
     */
    @Override
    public int getAidRoutingTableStatus() {
      return mPrefs.getInt(IRouteManager.PREF_SET_AID_ROUTING_TABLE_FULL, 0);
    }

    @Override
    public void setAidRoutingTableStatus(int status) {
      mPrefs.edit().putInt(IRouteManager.PREF_SET_AID_ROUTING_TABLE_FULL, status).apply();
    }


    @Override
    public IRouteToPrefsConvert convert() {
      return mConvert;
    }

    /**
     * Only records the converted number in preferences.
     */
    @Override
    public void setRoute(final RouteType type, final SE se) {
      Log.d(TAG, "setRoute " + type + ":" + se);
      setPrefsRoute(type, mConvert.toPrefs(type, se));
    }

    /**
     * Uses one editor so that all route types change together in a single apply rather than one
     * write per key.
     */
    @Override
    public void setAllRouteToPrefs(SE se) {
      final SharedPreferences.Editor editor = mPrefs.edit();
      for (RouteType type : RouteType.values()) {
        editor.putInt(type.prefs_key, mConvert.toPrefs(type, se));
      }
      editor.apply();
    }

    @Override
    public SE getSelectSE(RouteType type) {
      // Goes through prefs() so the default lookup in IPrefs applies when the key is absent.
      int prefsRoute = prefs().getPrefsRoute(type);
      return mConvert.fromPrefs(type, prefsRoute);
    }

    @Override
    public void dump() {
      // Produces a line such as "AID:ESE,ISODEP:UNKNOWN,…" covering every RouteType in declaration
      // order.
      String collect = Arrays.stream(RouteType.values())
          .map(routeType -> routeType.toString() + ":" + getSelectSE(routeType))
          .collect(Collectors.joining(","));

      Log.d(TAG, "Route dump start -----");
      Log.d(TAG, collect);
      Log.d(TAG, "Route dump end -------");
    }

    /**
     * The same object serves as the manager, its prefs view and the Base, so
     * prefs().getRouteManager() returns this instance.
     */
    @Override
    public IRouteManager getRouteManager() {
      return this;
    }

    @Override
    public IPrefs prefs() {
      return this;
    }
  }

}
