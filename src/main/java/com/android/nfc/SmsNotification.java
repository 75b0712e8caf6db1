/*
 * Fills the SMS confirmation notification for BaseNotification: a title, text with the formatted
 * number and message body taken from the launchIntent extra's URI, a cancel action, and a send
 * action that it returns to the caller.
 */
package com.android.nfc;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class SmsNotification extends BaseNotification {
    private static final String TAG = "SmsNotification";

    public SmsNotification(Context ctx, Intent rootIntent) {
        super(ctx, rootIntent);
    }

    @Override
    protected Notification.Action setNotificationBuilder(Notification.Builder notificationBuilder,
            PendingIntent yesPI, PendingIntent noPI) {
        // Requires the root intent to carry a launchIntent extra with a data URI, as
        // tryStartActivity(Intent) in the dispatcher sets.
        final Intent launchIntent = (Intent) rootIntent.getParcelableExtra(
                "launchIntent");

        notificationBuilder.setContentTitle(mContext.getString(R.string.title_sms));
        notificationBuilder.setContentText(getPrettyUriString(launchIntent.getData()));

        final Notification.Action noAction = new Notification.Action.Builder(0,
                mContext.getString(R.string.cancel), noPI).build();
        final Notification.Action yesAction = new Notification.Action.Builder(0,
                mContext.getString(R.string.action_sms), yesPI).build();

        notificationBuilder.addAction(noAction).addAction(yesAction);

        return yesAction;
    }

    /**
     * The number is the scheme-specific part up to the first '?'. The body is everything after the
     * first body= in the full URI string, kept only if at least one character follows. Example:
     * sms:123?body=hi gives number 123 and body hi, while a URI ending in body= leaves the body
     * empty.
     */
    private String getPrettyUriString(Uri ndefUri) {
        String number = ndefUri.getSchemeSpecificPart();
        if (number.indexOf('?') >= 0) {
            number = number.substring(0, number.indexOf('?'));
        }

        String uriStr = ndefUri.toString();
        String body = "";
        int b = (uriStr != null) ? uriStr.indexOf("body=") : -1;
        if (b >= 0 && b < uriStr.length() - 5) {
            body = uriStr.substring(b + 5, uriStr.length());
        }

        return mContext.getString(R.string.content_sms, PhoneNumberUtils.formatNumber(number),
                body);
    }
}
