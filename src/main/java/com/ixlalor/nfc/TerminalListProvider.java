/*
 * Tracks which secure elements are available for NFC routing by reading a global setting, mapping
 * recognised tokens to display names and writing the comma-joined result to another global
 * setting. One instance is created through createSingleton and kept in a static field, so
 * getInstance returns null until that call. The constructor computes the list once, then registers
 * a receiver for terminal state broadcasts. Each accepted broadcast recomputes the list first and
 * then notifies the single registered listener with 1 or 0.
 */
package com.ixlalor.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.oplus.nfc.seroute.SecureElementSelector;

import java.util.ArrayList;
import java.util.Iterator;

public class TerminalListProvider {
    private static final String ACTION_TERMINAL_STATE_CHANGE = "action.terminal_state_change";
    private static final String AVAILABLE_TERMINAL_LIST = "available_terminal_list";
    private static final boolean DBG = true;
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_OEM_SUPPORT = "support";
    private static final String EXTRA_STATE = "state";
    private static final String TAG = "SecureElementSelector";
    private static TerminalListProvider mSingleton;
    private Context mContext;
    private TerminalStateListener mTerminalStateListener;
    /**
     * Holds the result of the latest updateAvailableSEList call; the constructor fills it before
     * any broadcast can arrive.
     */
    private String mAvailableSEList = "";
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                Log.e(TerminalListProvider.TAG, "onReceive() action == null");
                return;
            }
            if (action.equals(TerminalListProvider.ACTION_TERMINAL_STATE_CHANGE)) {
                String terminalName = intent.getStringExtra(TerminalListProvider.EXTRA_NAME);
                boolean terminalState = intent.getBooleanExtra(TerminalListProvider.EXTRA_STATE, false);
                boolean oemSupport = intent.getBooleanExtra(TerminalListProvider.EXTRA_OEM_SUPPORT, false);
                Log.d(TerminalListProvider.TAG, "ACTION_TERMINAL_STATE_CHANGE receiver with terminal = " + terminalName + ", terminalState = " + terminalState);
                // When OEM support checking is enabled, ignore terminals not flagged as supported
                int nfc_nxp_oem_support_enable = SystemProperties.getInt("nfc.oem_support_enable", 1);
                // The property defaults to 1, so unless it is set to another value, a broadcast
                // without a true support extra is dropped, because that extra defaults to false.
                if (nfc_nxp_oem_support_enable == 1 && !oemSupport) {
                    Log.e(TerminalListProvider.TAG, terminalName + " not support");
                    return;
                }
                // The list is refreshed before the listener runs, so a listener that calls
                // getAvailableSEList sees the new value.
                TerminalListProvider.this.updateAvailableSEList();
                if (TerminalListProvider.this.mTerminalStateListener != null) {
                    // A broadcast without the state extra is reported as DISCONNECTED (0).
                    TerminalListProvider.this.mTerminalStateListener.onTerminalStateChanged(terminalName, terminalState ? 1 : 0);
                }
            }
        }
    };

    public static TerminalListProvider getInstance() {
        return mSingleton;
    }

    public static void createSingleton(Context context) {
        mSingleton = new TerminalListProvider(context);
    }

    public TerminalListProvider(Context context) {
        Log.d(TAG, " TerminalStateObserver() ");
        this.mContext = context;
        updateAvailableSEList();
        // Only senders holding WRITE_SECURE_SETTINGS can deliver the broadcast, and the receiver
        // is registered only after the initial list is built.
        this.mContext.registerReceiver(this.mReceiver, new IntentFilter(ACTION_TERMINAL_STATE_CHANGE),
                android.Manifest.permission.WRITE_SECURE_SETTINGS, null);
    }

    public String getAvailableSEList() {
        return this.mAvailableSEList;
    }

    public String updateAvailableSEList() {
        String mList = Settings.Global.getString(this.mContext.getContentResolver(), "available_terminal_list");
        ArrayList<String> seArrayList = new ArrayList<>();
        if (mList != null) {
            // Matching is by substring and the output order is fixed as HCE, eSE1, SIM1, SIM2,
            // whatever the input order. For example, "SIM2,eSE1" gives "Embedded SE,SIM2". A token
            // that appears twice is added once.
            if (mList.contains("HCE")) {
                seArrayList.add("HCE");
            }
            if (mList.contains("eSE1")) {
                seArrayList.add("Embedded SE");
            }
            if (mList.contains("SIM1")) {
                seArrayList.add("SIM1");
            }
            if (mList.contains("SIM2")) {
                seArrayList.add("SIM2");
            }
        }
        // A missing or unmatched setting leaves outStr empty, and that empty string is still
        // written out below.
        String outStr = "";
        boolean first = true;
        Iterator<String> it = seArrayList.iterator();
        while (it.hasNext()) {
            String se = it.next();
            if (!first) {
                outStr = outStr + ",";
            }
            outStr = outStr + se;
            first = false;
        }
        this.mAvailableSEList = outStr;
        // Publishes the list on every call, even when it has not changed.
        Settings.Global.putString(this.mContext.getContentResolver(), SecureElementSelector.NFC_MULTISE_LIST, this.mAvailableSEList);
        return this.mAvailableSEList;
    }

    public void registerTerminalStateListener(TerminalStateListener stateListener) {
        // There is only one listener slot, so a new registration replaces the previous one.
        this.mTerminalStateListener = stateListener;
    }

    public void unregisterTerminalStateListener() {
        this.mTerminalStateListener = null;
    }

    /**
     * Listeners receive CONNECTED or DISCONNECTED, derived from the broadcast's boolean state
     * extra.
     */
    public interface TerminalStateListener {
        public static final int CONNECTED = 1;
        public static final int DISCONNECTED = 0;

        void onTerminalStateChanged(String terminalName, int state);
    }
}
