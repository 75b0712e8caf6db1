/*
 * Builds the "open web link" prompt for an NFC tag. The link comes from the data URI of the launch
 * intent nested in rootIntent and is shown as text. Cancel and Open actions are tied to the two
 * given pending intents.
 */
package com.android.nfc;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class WebNotification extends BaseNotification {

    private static final String TAG = "WebNotification";

    public WebNotification(Context context, Intent rootIntent) {
        super(context, rootIntent);
    }

    @Override
    protected Notification.Action setNotificationBuilder(Notification.Builder builder,
            PendingIntent yesPI, PendingIntent noPI) {
        Intent launchIntent = (Intent) rootIntent.getParcelableExtra("launchIntent");

        builder.setContentTitle(mContext.getString(R.string.title_weblink));
        // The URI is shown exactly as its toString form, so the launch intent must carry data.
        builder.setContentText(mContext.getString(R.string.content_weblink,
                launchIntent.getData().toString()));

        final Notification.Action noAction = new Notification.Action.Builder(
                0, mContext.getString(R.string.cancel), noPI).build();
        final Notification.Action yesAction = new Notification.Action.Builder(
                0, mContext.getString(R.string.action_open), yesPI).build();

        builder.addAction(noAction).addAction(yesAction);

        // The Open action is returned to the caller.
        return yesAction;
    }
}
