/*
 * Watches SIM and network-country broadcasts on behalf of NFC secure-element routing. The
 * constructor registers one receiver for SIM state, hot-swap and country changes. When slot 0
 * reports a plug-out, or reports ABSENT while no shutdown is requested, the receiver tells the
 * registered listener that the SIM is NOT_READY. The last network country is cached for
 * isCountryCodeCNorRU. createSingleton must run before getInstance returns a non-null observer.
 */
package com.oplus.nfc.seroute;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.android.nfc.NfcService;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.util.NfcUtils;

public class NfcSimStateObserver {

    private static final String TAG = "NfcSimStateObserver";

    private static final String SHUTDOWN_ACTION_PROPERTY = "sys.shutdown.requested";

    private static final int STATE_ABSENT = 0;

    private static final String INTENT_KEY_SIM_STATE = "simstate";
    private static final String INTENT_KEY_SLOT_ID = "slotid";

    private static final String ACTION_HOTSWAP_STATE_CHANGE = "oplus.intent.action.SUBINFO_STATE_CHANGE";
    private static final String SIM_PLUGIN = "PLUGIN";
    private static final String SIM_PLUGOUT = "PLUGOUT";

    /**
     * Each createSingleton call builds a new observer, which registers its receivers again.
     */
    private static NfcSimStateObserver sSingleton;

    private Context mContext;
    /**
     * Empty until a country broadcast arrives; it becomes null if that broadcast lacks the country
     * extra.
     */
    private String mCountryRegion = "";

    /** Listener to be registered using {@link #registerSimEventListener} method. */
    private SimEventListener mSimListener;

    public NfcSimStateObserver(Context context) {
        if (NfcService.DBG) Log.d(TAG, " NfcSimStateObserver() ");
        mContext = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        filter.addAction(ACTION_HOTSWAP_STATE_CHANGE);
        mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);

        IntentFilter countryFilter = new IntentFilter();
        countryFilter.addAction(TelephonyManager.ACTION_NETWORK_COUNTRY_CHANGED);
        mContext.registerReceiver(mReceiver, countryFilter, Context.RECEIVER_EXPORTED);
    }

    public static void createSingleton(Context context) {
        sSingleton = new NfcSimStateObserver(context);
    }

    public static NfcSimStateObserver getInstance() {
        return sSingleton;
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void registerSimEventListener(SimEventListener simEventListener) {
        mSimListener = simEventListener;
    }

    public void unregisterSimEventListener() {
        mSimListener = null;
    }

    /**
     * nfcSimId does not affect the result; only the default SIM state from TelephonyManager is
     * compared with the ready value.
     */
    public boolean isSimReady(int nfcSimId) {
        TelephonyManager manager =
            (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
        //TelephonyManager.SIM_STATE_READY = 5 from TelephonyManager
            if (manager.getSimState() == 5) {
                return true;
            }
        }
        return false;
    }

    private boolean isShuttingDown() {
        // Any non-empty value means a shutdown was requested; an unset property yields "" and so
        // false.
        String shutdownAct = SystemProperties.get(SHUTDOWN_ACTION_PROPERTY, "");
        if (NfcService.DBG) Log.d(TAG, "shutdownAct == " + shutdownAct);
        if (shutdownAct != null && shutdownAct.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Slot ids are compared with SIM1, and only slot 0 events ever reach the listener.
     */
    public static interface SimEventListener {
        public static final int READY = 1;
        public static final int NOT_READY = 0;

        public static final int SIM1 = 0;
        public static final int SIM2 = 1;

        void onSimStateChanged(int sim, int state);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null) {
                Log.e(TAG, "onReceive() action == null");
                return;
            }
            if(action.equals(ACTION_HOTSWAP_STATE_CHANGE)) {
                // If the slot extra is missing or not a number, parseInt throws and simId stays 0,
                // so the event is handled as slot 0.
                int simId = STATE_ABSENT;
                String simIdStr = intent.getStringExtra(INTENT_KEY_SLOT_ID);

                try {
                    simId = Integer.parseInt(simIdStr);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Could not parse simIdStr");
                }
                if(simId == SimEventListener.SIM1) {
                    String simState = intent.getStringExtra(INTENT_KEY_SIM_STATE);
                    if (NfcService.DBG) Log.d(TAG, "ACTION_SIM_STATE_CHANGED simState = " + simState);
                    if (simState != null && simState.equals(SIM_PLUGIN)) {
                        // plug-in events are ignored
                    } else if (simState != null && simState.equals(SIM_PLUGOUT)) {
                        if(mSimListener != null) {
                            mSimListener.onSimStateChanged(simId,
                                    SimEventListener.NOT_READY);
                        }
                    }
                }
            } else if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                // A missing "phone" extra gives -1, which never matches SIM1.
                int simId = intent.getIntExtra("phone", -1);
                String simState = intent.getStringExtra("ss");
                if (NfcService.DBG) Log.d(TAG, "ACTION_SIM_STATE_CHANGED simState == " + simState + ",simId == " + simId);
                if(simId == SimEventListener.SIM1) {
                    // The test passes only when simState is "ABSENT".
                    if(!(simState != null && simState.equals("LOADED"))
                            && simState != null && simState.equals("ABSENT")) {
                        // An ABSENT report is dropped while the shutdown property is set.
                        if(!isShuttingDown()) {
                            if(mSimListener != null)
                                mSimListener.onSimStateChanged(simId,
                                        SimEventListener.NOT_READY);
                        }
                    }
                }
            } else if(action.equals(TelephonyManager.ACTION_NETWORK_COUNTRY_CHANGED)) {
                String country =
                        intent.getStringExtra(TelephonyManager.EXTRA_NETWORK_COUNTRY);
                Log.d(TAG, TAG + " mCountryRegion = " + country);
                mCountryRegion = country;
            }
        }
    };

    /**
     * True when the device region is CN, or the region property is "RU", and the network country
     * is unknown (empty) or CN or RU, matched ignoring case. For example, with region property
     * "RU" and country "ru" the result is true, but with country "DE" it is false. A null country
     * always gives false, and the " " default of the property never equals "RU".
     */
    public boolean isCountryCodeCNorRU() {
        String countryCodeIso =
                SystemProperties.get("persist.sys.oplus.region", " ");
        if (NfcUtils.isRegionCN() || "RU".equals(countryCodeIso)) {
            if (mCountryRegion != null) {
                if (mCountryRegion.isEmpty()) {
                    return true;
                } else if ("CN".equalsIgnoreCase(mCountryRegion) || "RU".equalsIgnoreCase(
                        mCountryRegion)) {
                    return true;
                }
            }
        }
        return false;
    }
}
