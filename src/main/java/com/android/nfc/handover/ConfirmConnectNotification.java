/*
 * Shows a notification asking the user to confirm pairing the Bluetooth device named in an NFC
 * handover pair intent, and turns the answer into an allow or deny broadcast. The constructor
 * takes the device from the intent and registers the inherited mReceiver for the timeout action.
 * setTargetIntent tucks allow and deny intents into the yes and no intents under the
 * dispatchIntent key. handleIntent rebroadcasts whatever intent it gets, swapping a null or
 * timeout intent for a deny. reportDispatchEvent sends a one-digit allow/deny result to
 * BaseNotification.sendMessage.
 */
package com.android.nfc.handover;

import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.UserHandle;
import android.util.Log;

import com.android.nfc.BaseNotification;
import com.android.nfc.R;

public class ConfirmConnectNotification extends BaseNotification {
    private static final String TAG = "ConfirmConnectNotification";
    private static final boolean DBG = true;

    /**
     * Device to pair, read from EXTRA_DEVICE of the pair intent; it may be null, and then dispatch
     * shows nothing.
     */
    private BluetoothDevice mDevice;
    private Intent pairIntent;

    public ConfirmConnectNotification(Context ctx, Intent pairIntent) {
        super(ctx, null);
        this.pairIntent = pairIntent;

        mDevice = pairIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // A timeout broadcast reaches mReceiver, and handleIntent turns that action into a deny,
        // so an unanswered prompt ends as a refusal.
        IntentFilter intf = new IntentFilter("com.android.nfc.handover.action.TIMEOUT_CONNECT");
        mContext.registerReceiver(mReceiver, intf);
    }
    @Override
    public boolean dispatch() {
        // With no device there is nothing to confirm, so this returns true without calling the
        // base dispatch.
        if (mDevice == null) {
            return true;
        }
        return super.dispatch();
    }

    @Override
    protected void setTargetIntent(Intent yesIntent, Intent noIntent) {
        // Both intents carry the device and are limited to the NFC package, so only that package
        // receives the decision.
        Intent allowIntent = new Intent("com.android.nfc.handover.action.ALLOW_CONNECT");
        allowIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        allowIntent.setPackage("com.android.nfc");

        Intent denyIntent = new Intent("com.android.nfc.handover.action.DENY_CONNECT");
        denyIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        denyIntent.setPackage("com.android.nfc");
        yesIntent.putExtra("dispatchIntent", allowIntent);
        noIntent.putExtra("dispatchIntent", denyIntent);
    }

    @Override
    protected Notification.Action setNotificationBuilder(Notification.Builder
            notificationBuilder, PendingIntent yesPI, PendingIntent noPI) {
        Notification.Action action;
        // Dismissing the notification fires the same PendingIntent as Cancel, so swiping it away
        // counts as a deny.
        notificationBuilder.setDeleteIntent(noPI);
        notificationBuilder.setContentTitle(mContext.getString(R.string.title_bluetooth_pair));
        String deviceName = pairIntent
                .getStringExtra(BluetoothDevice.EXTRA_NAME);
        // Uses the device's hardware address when the name extra is absent or empty; if the device
        // is also null, the name stays null.
        if (deviceName == null || deviceName.isEmpty()) {
            if (mDevice != null) {
                deviceName = mDevice.getAddress();
            }
        }
        String confirmString = String.format(
                mContext.getString(R.string.content_bluetooth_pair),
                deviceName);
        notificationBuilder.setContentText(confirmString);
        // Cancel is added before Pair, so Pair is the second button, and the Pair action is what
        // this method returns.
        action = new Notification.Action.Builder(0, mContext.getString(R.string.cancel), noPI)
                .build();
        Notification.Action action1;
        action1 = new Notification.Action.Builder(0, mContext.getString(R.string.action_bluetooth_pair),
                yesPI).build();
        notificationBuilder.addAction(action).addAction(action1);
        return action1;
    }

    @Override
    protected void handleIntent(Intent intent) {
        if (DBG) Log.d(TAG, "handle Intent: " + intent);
        Intent btPairIntent = intent;
        // The null check runs first, so a null intent never reaches getAction; both null and
        // timeout become a DENY_CONNECT for the same device.
        if (btPairIntent == null || "com.android.nfc.handover.action.TIMEOUT_CONNECT".equals(intent.getAction())) {
            btPairIntent = new Intent("com.android.nfc.handover.action.DENY_CONNECT");
            btPairIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
            btPairIntent.setPackage("com.android.nfc");
        }
        mContext.sendBroadcast(btPairIntent);
    }

    @Override
    protected void reportDispatchEvent(Intent intent) {
        // For example, an ALLOW_CONNECT intent gives "BLUETOOTH-1", while any other action or a
        // null intent gives "BLUETOOTH-0".
        StringBuilder data = new StringBuilder();
	    data.append("BLUETOOTH-");

    	if (intent != null && "com.android.nfc.handover.action.ALLOW_CONNECT".equals(intent.getAction()))
    		data.append("1");
    	else
    		data.append("0");


       // only the owner user reports the event
        if (UserHandle.myUserId() == UserHandle.USER_OWNER) {
            BaseNotification.sendMessage(data.toString());
        }
    }
}
