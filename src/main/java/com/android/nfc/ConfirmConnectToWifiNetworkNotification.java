/*
 * Asks the user, through the base notification flow, whether to join a Wi-Fi network read from a
 * configuration extra, and joins it on yes. A yes carries a CONNECT intent into handleIntent. That
 * method shows a failure toast when the change-Wi-Fi-state app op is not allowed and connects at
 * once when Wi-Fi is on. Otherwise it turns Wi-Fi on and waits. The wait ends with whichever comes
 * first: the state receiver seeing Wi-Fi enabled or a five-second timeout. mEnableWifiInProgress,
 * read and cleared under a lock, decides which of the two acts.
 */
package com.android.nfc;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

public class ConfirmConnectToWifiNetworkNotification extends BaseNotification {
    private static final String TAG = "ConfirmConnectToWifiNetworkNotification";
    private static final boolean DBG = true;
    public static final String CONNECT = "com.android.nfc.ui.wifi_connect";
    public static final int ENABLE_WIFI_TIMEOUT_MILLIS = 5000;

    private WifiConfiguration mCurrentWifiConfiguration;
    /**
     * Hides the base class field of the same name; the base auto-cancel still runs on the base
     * handler, while this handler only runs the Wi-Fi enable timeout.
     */
    private Handler mHandler;
    private boolean mEnableWifiInProgress = false;

    public ConfirmConnectToWifiNetworkNotification(Context ctx, Intent configureNetworkIntent) {
        // No root intent is passed, since a yes carries the CONNECT intent built in
        // setTargetIntent instead.
        super(ctx, null);
        mHandler = new Handler(ctx.getMainLooper());
        mCurrentWifiConfiguration = (WifiConfiguration)
            configureNetworkIntent.getParcelableExtra("com.android.nfc.WIFI_CONFIG_EXTRA");
    }

    @Override
    protected void setTargetIntent(Intent yesIntent, Intent noIntent) {
        Intent allowIntent = new Intent(CONNECT);
        allowIntent.setPackage("com.android.nfc");
        yesIntent.putExtra(EXTRA_DISPATCH_INTENT, allowIntent);
    }

    @Override
    protected Notification.Action setNotificationBuilder(Notification.Builder builder,
                    PendingIntent yesPI, PendingIntent noPI) {
        builder.setContentTitle(mContext.getString(R.string.title_connect_network));
        // The printable SSID fills the placeholder in the content string.
        Object[] os = new Object[] { mCurrentWifiConfiguration.getPrintableSsid() };
        builder.setContentText(String.format(mContext.getString(R.string.content_connect_network), os));
        Notification.Action noAction = new Notification.Action.Builder(0,
                mContext.getString(R.string.cancel), noPI).build();
        Notification.Action yesAction = new Notification.Action.Builder(0,
                mContext.getString(R.string.action_connect_network), yesPI).build();
        builder.addAction(noAction)
           .addAction(yesAction);
        return yesAction;
    }

    /**
     * Unlike the base version, this never runs the confirm callback; a null intent means the user
     * declined or the notification timed out.
     */
    @Override
    protected void handleIntent(Intent cnnIntent) {
        if (DBG) Log.d(TAG, "handle Intent: " + cnnIntent);
        if (cnnIntent == null) return;

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (!isChangeWifiStateGranted()) {
            showFailToast();
        } else if (!isWifiEnabled(wifiManager)) {
            wifiManager.setWifiEnabled(true);
            // Set after the enable request and before the timeout is posted; whichever of the
            // state receiver and the timeout clears it first acts, and the other finds false and
            // does nothing.
            mEnableWifiInProgress = true;
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (getAndClearEnableWifiInProgress()) {
                        showFailToast();
                    }
                }}, ENABLE_WIFI_TIMEOUT_MILLIS);
        } else {
            doConnect(wifiManager);
        }
    }

    /**
     * Reports WIFI-1 when the user chose to connect and WIFI-0 otherwise.
     */
    @Override
    protected void reportDispatchEvent(Intent cnnIntent) {
        StringBuilder sb = new StringBuilder();
        sb.append("WIFI-");
        if (cnnIntent != null) {
            sb.append("1");
        } else {
            sb.append("0");
        }

        sendMessage(sb.toString());
    }

    // Check whether WIFI_STATE_CHANGED action has been received or not.
    final private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing state extra defaults to DISABLING, so it is never read as enabled.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                                                   WifiManager.WIFI_STATE_DISABLING);
                if ((mCurrentWifiConfiguration != null) && (wifiState == WifiManager.WIFI_STATE_ENABLED)) {
                    // Only the first enabled event while a request is pending leads to a connect;
                    // later ones find the flag already cleared.
                    if (getAndClearEnableWifiInProgress()) {
                        WifiManager wifiManager = (WifiManager) mContext.getSystemService(
                                Context.WIFI_SERVICE);
                        doConnect(wifiManager);
                    }
                }
            }
        }};

    /**
     * Registers the state receiver before reading the current state, so an enable event arriving
     * right after the check is not missed; the receiver stays registered only when Wi-Fi is off,
     * which is the case where handleIntent then turns it on.
     */
    boolean isWifiEnabled(WifiManager wifiManager) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(CONNECT);
        mContext.registerReceiver(this.mBroadcastReceiver, intentFilter);
        boolean enabled = wifiManager.isWifiEnabled();
        if (enabled) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
        return enabled;
    }

    private boolean isChangeWifiStateGranted() {
        AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
        // Outside a binder call, Binder.getCallingUid returns this process's own uid.
        int modeChangeWifiState = appOps.checkOpNoThrow(AppOpsManager.OP_CHANGE_WIFI_STATE,
                        Binder.getCallingUid(),
                        mContext.getPackageName());
        return modeChangeWifiState == AppOpsManager.MODE_ALLOWED;
    }

    private void doConnect(WifiManager wifiManager) {
        // Mark the network as hidden before adding it.
        mCurrentWifiConfiguration.hiddenSSID = true;
        // A negative id means the network could not be added, which is reported with the failure
        // toast; otherwise the outcome of connect decides which toast appears.
        int networkId = wifiManager.addNetwork(mCurrentWifiConfiguration);
        if (networkId < 0) {
            showFailToast();
        } else {
            wifiManager.connect(networkId, new WifiManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Toast.makeText(mContext,
                            R.string.status_wifi_connected, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int reason) {
                    showFailToast();
                }
            });
        }
    }

    private void showFailToast() {
        Toast.makeText(mContext,
            R.string.status_unable_to_connect, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads and resets the flag in one synchronized step, so when the receiver and the timeout
     * race, exactly one gets true; that caller alone unregisters the receiver, so it is not
     * unregistered twice.
     */
    private boolean getAndClearEnableWifiInProgress() {
        boolean enableWifiInProgress;
        synchronized(this) {
            enableWifiInProgress = mEnableWifiInProgress;
            mEnableWifiInProgress = false;
        }
        if (enableWifiInProgress) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
        return enableWifiInProgress;
    }
}
