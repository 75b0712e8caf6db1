/*
 * Variant of the tag notification that offers either opening the tag or going to the NFC settings
 * screen, with no automatic dismissal. The settings choice sends a DND_ACTION broadcast carrying
 * an NfcRootActivity intent whose launchIntent is the NFC settings action. The shared receiver
 * passes that intent to release, just as it does for a yes. handleIntent and reportDispatchEvent
 * tell the two choices apart by that launchIntent's action.
 */
package com.android.nfc;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.UserHandle;
import android.util.Log;

class DndNotification extends BaseNotification {
    private static final String TAG = "DndNotification";
    private static final boolean DBG = true;
    public static final String DND_ACTION =
            "com.android.nfc.ui.notification_dnd";

    public DndNotification(Context ctx, Intent rootIntent) {
        super(ctx, rootIntent);
        IntentFilter intf = new IntentFilter();
        intf.addAction(DND_ACTION);
        // Registers the shared receiver again for the DND action, on top of the yes and no actions
        // from the base constructor.
        mContext.registerReceiver(mReceiver, intf, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected Notification.Action setNotificationBuilder(Notification.Builder builder,
                    PendingIntent yesPI, PendingIntent noPI) {
        builder.setContentTitle(mContext.getString(R.string.title_discover_tag));
        builder.setContentText(mContext.getString(R.string.content_enable_dnd));
        Intent root = new Intent(mContext, NfcRootActivity.class);
        Intent nfcSettingsIntent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
        root.putExtra("launchIntent", nfcSettingsIntent);
        root.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Intent dndIntent = new Intent(DND_ACTION);
        dndIntent.putExtra(EXTRA_DISPATCH_INTENT, root);
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT
                | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent dndPI = PendingIntent.getBroadcast(mContext, 0, dndIntent, flags);
        Notification.Action dndAction = new Notification.Action.Builder(0,
                mContext.getString(R.string.action_enable_dnd), dndPI).build();
        Notification.Action yesAction = new Notification.Action.Builder(0,
                mContext.getString(R.string.action_open_tag), yesPI).build();
        // There is no cancel button here, though noPI stays the delete intent; the returned
        // settings action is what dispatch puts into the extras.
        builder.addAction(yesAction)
           .addAction(dndAction);
        return dndAction;
    }

    @Override
    public boolean dispatch() {
        boolean ret = super.dispatch();
        // remove auto-cancel task created in base class
        mHandler.removeCallbacks(mAutoCancel);
        return ret;
    }

    @Override
    protected void handleIntent(Intent rootIntent) {
        if (DBG) Log.d(TAG, "handle Intent: " + rootIntent);
        if (rootIntent == null) return;

        try {
            mContext.startActivityAsUser(rootIntent, UserHandle.CURRENT);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
        // Unlike the base class, the confirm callback runs after launching and is skipped for the
        // settings choice, so only opening the tag triggers it.
        if (!android.provider.Settings.ACTION_NFC_SETTINGS.equals(
                    ((Intent)rootIntent.getParcelableExtra("launchIntent")).getAction())) {
            mConfirmAction.run();
        }
    }

    @Override
    protected void reportDispatchEvent(Intent rootIntent) {
        StringBuilder sb = new StringBuilder();
        // Reports DND-0 when nothing was launched, DND-1 for the settings choice and DND-2 for
        // opening the tag.
        if (rootIntent == null) {
            sb.append("DND-0");
        } else if (android.provider.Settings.ACTION_NFC_SETTINGS.equals(
                    ((Intent)rootIntent.getParcelableExtra("launchIntent")).getAction())) {
            sb.append("DND-1");
        } else {
            sb.append("DND-2");
        }
       
        sendMessage(sb.toString());
    }
}
