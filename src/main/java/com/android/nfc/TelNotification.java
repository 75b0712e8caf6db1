/*
 * Fills the dial-number confirmation notification: a title, the formatted number from the
 * launchIntent extra's tel URI, a cancel action, and a dial action that it returns to the caller.
 */
package com.android.nfc;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class TelNotification extends BaseNotification {

    private static final String TAG = "TelNotification";

    public TelNotification(Context ctx, Intent rootIntent) {
        super(ctx, rootIntent);
    }

    @Override
    protected Notification.Action setNotificationBuilder(Notification.Builder notificationBuilder,
            PendingIntent yesPI, PendingIntent noPI) {
        // Requires the root intent to carry a launchIntent extra whose data is the tel URI.
        final Intent launchIntent = (Intent) rootIntent.getParcelableExtra(
                "launchIntent");

        notificationBuilder.setContentTitle(mContext.getString(R.string.title_dial_number));
        notificationBuilder.setContentText(getPrettyUriString(launchIntent.getData()));

        final Notification.Action noAction = new Notification.Action.Builder(0,
                mContext.getString(R.string.cancel), noPI).build();
        final Notification.Action yesAction = new Notification.Action.Builder(0,
                mContext.getString(R.string.action_dial_number), yesPI).build();

        notificationBuilder.addAction(noAction).addAction(yesAction);

        return yesAction;
    }

    /**
     * Keeps the scheme-specific part up to the first '?', so tel:123?x=1 shows 123 after
     * PhoneNumberUtils formatting.
     */
    private String getPrettyUriString(Uri ndefUri) {
        String number = ndefUri.getSchemeSpecificPart();
        if (number.indexOf('?') >= 0) {
            number = number.substring(0, number.indexOf('?'));
        }

        return mContext.getString(R.string.content_dial_number,
                PhoneNumberUtils.formatNumber(number));
    }
}
