/*
 * Tracks SIM insertion and removal for two slots by listening to the platform SIM_STATE_CHANGED
 * broadcast and a hot-swap broadcast, and forwards changes to one registered SimEventListener. The
 * constructor registers the receiver at once, so creating the object starts delivery.
 * createSingleton must run before getInstance returns non-null. Only SIM_STATE_CHANGED updates the
 * ready flags read by isSimReady; hot-swap events just notify the listener.
 */
package com.oppo.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Log;

import com.android.nfc.NfcService;

public class NfcSimStateObserver {
    private static final String TAG = "NfcSimStateObserver";
    static final boolean DBG = NfcService.DBG;
    private static final String SIM_PLUGIN = "PLUGIN";
    private static final String SIM_PLUGOUT = "PLUGOUT";
    SimEventListener mSimListener;
    private static final String ACTION_HOTSWAP_STATE_CHANGE =
            "oppo.intent.action.SUBINFO_STATE_CHANGE";
    private static final String INTENT_KEY_SIM_STATE = "simstate";
    private static final String INTENT_KEY_SLOT_ID = "slotid";
    private static NfcSimStateObserver mSingleton;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The slot defaults to 0 when the hot-swap extra is missing or not a number, since
            // parseInt also throws NumberFormatException on null.
            int simIdInt = 0;

            if (action == null) {
                Log.e("NfcSimStateObserver", "onReceive() action == null");
                return;
            }

            if (action.equals(ACTION_HOTSWAP_STATE_CHANGE)) {

                String simIdStr = intent.getStringExtra(INTENT_KEY_SLOT_ID);
                String hotswapState = intent.getStringExtra(INTENT_KEY_SIM_STATE);
                try {
                    simIdInt = Integer.parseInt(simIdStr);
                } catch (NumberFormatException e) {
                    Log.e("NfcSimStateObserver", "Could not parse simIdStr");
                }

                if (DBG) Log.d("NfcSimStateObserver", "ACTION_SIM_STATE_CHANGED simState = " + hotswapState);

                // PLUGIN maps to READY (1) and PLUGOUT to NOT_READY (0); other states are ignored,
                // and the ready flags are left unchanged either way.
                if ((hotswapState != null) && (hotswapState.equals(SIM_PLUGIN))) {
                    if (mSimListener != null) {
                        mSimListener.onSimStateChanged(simIdInt, 1);
                    }
                } else if ((hotswapState != null) && (hotswapState.equals(SIM_PLUGOUT))) {
                    if (mSimListener != null) {
                        mSimListener.onSimStateChanged(simIdInt, 0);
                    }

                }
                return;
            }

            if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                // The slot comes from the "phone" extra, -1 if missing; setSimReady ignores any id
                // other than 0 and 1, though the listener still receives it.
                int simId = intent.getIntExtra("phone", -1);
                String simState = intent.getStringExtra("ss");
                if (DBG) Log.d("NfcSimStateObserver", "ACTION_SIM_STATE_CHANGED simState == " + simState + ",simId == " + simId);


                if ((simState != null) && (simState.equals("READY"))) {
                    setSimReady(simId, true);
                    if (mSimListener != null) {
                        mSimListener.onSimStateChanged(simId, 1);
                    }
                } else if ((simState != null) && (simState.equals("ABSENT"))) {
                    setSimReady(simId, false);
                    if (mSimListener != null) {

                        // Removal is forwarded only when the device_shutdown global setting reads
                        // 0; a missing setting gives -1 and suppresses the callback.
                        int shutDownFlag = Settings.Global.getInt(mContext.getContentResolver(), "device_shutdown", -1);
                        if (shutDownFlag == 0) {
                            mSimListener.onSimStateChanged(simId, 0);
                        }
                    }
                }
            }
        }
    };
    Context mContext;
    private boolean mIsSim1Ready;
    private boolean mIsSim2Ready;

    public NfcSimStateObserver(Context context)
    {
        if (DBG) Log.d("NfcSimStateObserver", " NfcSimStateObserver() ");
        this.mContext = context;

        IntentFilter filter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
        filter.addAction(ACTION_HOTSWAP_STATE_CHANGE);
        this.mContext.registerReceiver(this.mReceiver, filter);
    }

    public static void createSingleton(Context context)
    {
        mSingleton = new NfcSimStateObserver(context);
    }

    public static NfcSimStateObserver getInstance() {
        return mSingleton;
    }

    /**
     * Holds a single listener; registering again replaces the previous one.
     */
    public void registerSimEventListener(SimEventListener listener) {
        this.mSimListener = listener;
    }

    public void unregisterSimEventListener() {
        this.mSimListener = null;
    }

    /**
     * Returns false for any id other than 0 or 1, and for a slot that has not yet reported READY.
     */
    public boolean isSimReady(int id) {
        if (DBG) Log.d("NfcSimStateObserver", "isSimReady simId = " + id + ", mIsSim1Ready = " + this.mIsSim1Ready + " mIsSim2Ready = " + this.mIsSim2Ready);
        if (id == 0)
            return this.mIsSim1Ready;
        if (id == 1) {
            return this.mIsSim2Ready;
        }
        return false;
    }

    private void setSimReady(int id, boolean ready) {
        if (id == 0) {
            this.mIsSim1Ready = ready;
        } else if (id == 1) {
            this.mIsSim2Ready = ready;
        }
    }

    /**
     * State arguments use NOT_READY/READY and slot ids use SIM1/SIM2, matching the values the
     * receiver passes.
     */
    public abstract interface SimEventListener {

        public static final int NOT_READY = 0;
        public static final int READY = 1;
        public static final int SIM1 = 0;
        public static final int SIM2 = 1;

        public abstract void onSimStateChanged(int paramInt1, int paramInt2);
    }
}
