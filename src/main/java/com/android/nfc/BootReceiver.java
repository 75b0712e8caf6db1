/*
 * On boot completion, caches the device's Bluetooth and Wi-Fi Direct MAC addresses in the private
 * "MacAddressPref" preferences so SmartBeamMessage can read them later without querying the
 * radios. An address is fetched only when the stored value is missing or is not 17 characters
 * long. The Bluetooth address is read synchronously. The Wi-Fi Direct address arrives later
 * through a receiver registered at run time. That lookup switches Wi-Fi on if needed, then
 * switches it back off and unregisters once the device address broadcast has been handled.
 */
package com.android.nfc;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.pantech.device.bluetooth.sky_bluetooth;

public class BootReceiver extends BroadcastReceiver {

    private static String TAG = "BootReceiver";

    public static final String SMART_BEAM_BOOT_ACTION = Intent.ACTION_BOOT_COMPLETED;

    private Context mContext ;

    public BluetoothAdapter mBluetoothAdapter;

    public static final String PREF = "MacAddressPref";
    public static final String PREF_BEAM_BT_ADDRESS = "pref_beam_bt_address";
    public static final String PREF_BEAM_WIFI_ADDRESS = "pref_beam_wifi_address";

    public WifiManager mWifiManager;
    private BroadcastReceiver mReceiver;
    /**
     * Set only when this receiver switched Wi-Fi on, so getWifiP2pAddress turns Wi-Fi off again
     * only in that case and leaves a Wi-Fi state it did not change alone.
     */
    private boolean mTurnOnWiFi;
    private boolean mTurnOnBT;
    /**
     * Becomes true once a P2P state broadcast reports enabled; this-device broadcasts arriving
     * before that are ignored by the inner receiver.
     */
    private boolean mEnableWiFi;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The application context is used because the inner receiver is registered on mContext,
        // and a manifest receiver's own context may not register receivers.
        mContext = context.getApplicationContext();

        String action = intent.getAction();
        Log.d(TAG,"SmartBeam_BootReceiver ");

        if(action.equals(SMART_BEAM_BOOT_ACTION)){

        String macAddress = getOnSharedPreference(mContext, PREF_BEAM_WIFI_ADDRESS);
        // 17 is the length of a colon-separated address such as 00:11:22:33:44:55; any other
        // length counts as not yet cached and triggers a fresh lookup.
        if(macAddress==null||macAddress.length() != 17){
            getWiFiAddress();
        }

        macAddress = getOnSharedPreference(mContext, PREF_BEAM_BT_ADDRESS);
        if(macAddress==null||macAddress.length() != 17){
            getBTAddress();
        }

        }
    }

    //Bluetooth Address
    private void getBTAddress() {
        Log.d(TAG,"getBTAddress()");
        sky_bluetooth sky_bt = new sky_bluetooth() ;
        String macAddress = sky_bt.sky_bt_get_bd_addr();
        // A 12-character address has no separators and is reformatted, so the stored value passes
        // the 17-character check on the next boot.
        if(macAddress.length() == 12){
            macAddress = insertColon(macAddress);
        }
        Log.d(TAG,"bluetooth Address is " + macAddress);
        putOnSharedPreferences(mContext, PREF_BEAM_BT_ADDRESS, macAddress);
    }

    private String insertColon(String macAddress){
        StringBuffer sb = new StringBuffer(macAddress);
        // Inserting at 2, 5, 8, 11 and 14 accounts for the colons already added, e.g.
        // "001122334455" becomes "00:11:22:33:44:55".
        for(int i=2; i<=14; i+=3){
            sb.insert(i, ":");
        }
        return sb.toString();
    }

    //WifiDirect Address
    private void getWiFiAddress() {
        Log.d(TAG,"getWiFiAddress()");
        mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

        mReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                Log.i(TAG,"Action : " + action);

                if(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                    int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                    Log.d(TAG, "P2P state : " + state);

                    if(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                        mEnableWiFi = true;
                    }

                } else if(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action) && mEnableWiFi == true) {
                    WifiP2pDevice device = (WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                    getWifiP2pAddress(device);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        // Registered before Wi-Fi is switched on below, so the broadcasts caused by enabling it
        // reach this receiver.
        mContext.registerReceiver(mReceiver, intentFilter);

        if(!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
            mTurnOnWiFi = true;
            Log.d(TAG,"WiFi On");
        }

    }

    private void getWifiP2pAddress(WifiP2pDevice device) {
        Log.d(TAG,"getAddress()");
        String macAddress = device.deviceAddress;

        if(macAddress != null){
             Log.d(TAG,"WiFi Address is " + macAddress);
             putOnSharedPreferences(mContext, PREF_BEAM_WIFI_ADDRESS, macAddress);
        }else{
             Log.d(TAG,"WiFi MacAddress is null");
        }

        if(mTurnOnWiFi) {
            mWifiManager.setWifiEnabled(false);
            mTurnOnWiFi = false;
            Log.d(TAG,"WiFi Off");
        }

        // Unregistering makes the lookup one-shot; later this-device broadcasts no longer reach
        // the receiver.
        mContext.unregisterReceiver(mReceiver);

    }

    /**
     * commit() writes synchronously, so the value is stored before the method returns.
     */
    public static void putOnSharedPreferences(Context context, String key, String string) {
        SharedPreferences pref;
        pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, string);
        editor.commit();
    }

    /**
     * Returns null when the key was never stored, which onReceive treats as an address still to be
     * fetched.
     */
    public static String getOnSharedPreference(Context context, String key) {
        SharedPreferences pref;
        pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String str = pref.getString(key, null);
        return str;
    }

}
