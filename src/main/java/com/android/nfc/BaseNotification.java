/*
 * Posts a notification asking the user whether to open a discovered tag, then acts on the answer.
 * dispatch builds one-shot broadcast PendingIntents for yes and no, posts the notification under a
 * fixed id for the current user and schedules an automatic no after ten seconds. The receiver
 * registered in the constructor turns either broadcast into one release call. release cancels the
 * timer and the notification, unregisters the receiver, launches the dispatch intent carried by a
 * yes and reports the outcome. Subclasses change the text, what yes carries and how it is handled
 * by overriding setTargetIntent, setNotificationBuilder, handleIntent and reportDispatchEvent.
 */
package com.android.nfc;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.util.Log;

import java.lang.reflect.Method;

public class BaseNotification {
    private static final String TAG = "BaseNotification";
    private static final boolean DBG = true;

    private static final String DISPATCH_NTF_CHANNEL = "tag_dispatch";

    // notification ID for discovered tag
    private static final int NOTIFICATION_ID_DISPATCH = -1000002;
    // default auto cancel delay (ms)
    private static final int DEFAULT_CANCEL_DELAY = 10000;

    public static final String NTF_ACTION_YES =
            "com.android.nfc.ui.notification_yes";
    public static final String NTF_ACTION_NO =
            "com.android.nfc.ui.notification_no";
    public static final String EXTRA_DISPATCH_INTENT = "dispatchIntent";

    protected Context mContext;
    protected Intent rootIntent; // root dispatch intent
    protected Handler mHandler;
    protected NotificationManager mNotificationManager;
    protected Runnable mConfirmAction;
    // user to send notification
    UserHandle mUserHandle = null;
    private boolean mRelease;

    /**
     * Sends the no broadcast after the delay; setTargetIntent receives a throwaway yes intent, so
     * the no intent carries no dispatch intent and release launches nothing.
     */
    protected Runnable mAutoCancel = new Runnable() {
        @Override
        public void run() {
            Intent noIntent = new Intent(NTF_ACTION_NO);
            noIntent.setPackage("com.android.nfc");
            setTargetIntent(new Intent(), noIntent);
            mContext.sendBroadcast(noIntent);
        }
    };

    /**
     * With a null context every field stays unset and the receiver is never registered; release
     * then only marks the object as released.
     */
    public BaseNotification(Context ctx, Intent rootIntent) {
        if (ctx == null) return;
        mContext = ctx;
        this.rootIntent = rootIntent;
        mHandler = new Handler(mContext.getMainLooper());
        mUserHandle = UserHandle.ALL;
        mNotificationManager =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(DISPATCH_NTF_CHANNEL,
                mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(mContext.getString(R.string.nfcUserLabel));
        mNotificationManager.createNotificationChannel(channel);
        IntentFilter intf = new IntentFilter();
        intf.addAction(NTF_ACTION_NO);
        intf.addAction(NTF_ACTION_YES);
        // Not exported, so broadcasts from other apps are not delivered to this receiver.
        mContext.registerReceiver(mReceiver, intf, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Only the yes intent gets the root intent; the no intent is left without the extra, which is
     * how the receiver tells the two answers apart.
     */
    protected void setTargetIntent(Intent yesIntent, Intent noIntent) {
        yesIntent.putExtra(EXTRA_DISPATCH_INTENT, rootIntent);
    }

    /**
     * Returns the yes action so dispatch can also place it in the notification's extras bundle.
     */
    protected Notification.Action setNotificationBuilder(Notification.Builder builder,
                        PendingIntent yesPI, PendingIntent noPI) {
        builder.setContentTitle(mContext.getString(R.string.title_discover_tag));
        builder.setContentText(mContext.getString(R.string.content_discover_tag));
        Notification.Action noAction = new Notification.Action.Builder(0,
                mContext.getString(R.string.cancel), noPI).build();
        Notification.Action yesAction = new Notification.Action.Builder(0,
                mContext.getString(R.string.action_open), yesPI).build();
        builder.addAction(noAction)
               .addAction(yesAction);
        return yesAction;
    }

    public boolean dispatch() {
        Intent yesIntent = new Intent(NTF_ACTION_YES);
        yesIntent.setPackage("com.android.nfc");
        Intent noIntent = new Intent(NTF_ACTION_NO);
        noIntent.setPackage("com.android.nfc");
        setTargetIntent(yesIntent, noIntent);
        // Both PendingIntents use request code 0 but differ by action, so they stay distinct;
        // CANCEL_CURRENT voids any earlier one with the same action, and ONE_SHOT lets each fire
        // only once.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT
                | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent yesPI = PendingIntent.getBroadcast(mContext, 0, yesIntent, flags);
        PendingIntent noPI = PendingIntent.getBroadcast(mContext, 0, noIntent, flags);
        Notification.Builder builder = new Notification.Builder(mContext, DISPATCH_NTF_CHANNEL);
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);
        // Swiping the notification away sends the no broadcast, so a dismissal goes through
        // release like an explicit cancel.
        builder.setDeleteIntent(noPI);
        if (!Feature.isGlobalBuild())
            builder.setSmallIcon(R.drawable.notification);
        else
            builder.setSmallIcon(R.drawable.notification_global);

        Notification.Action action = setNotificationBuilder(builder, yesPI, noPI);

        Bundle bundle = new Bundle();
        bundle.putParcelable("miui.contractedAction", action);
      
        if (!Feature.isGlobalBuild())
            bundle.putParcelable("miui.appIcon", Icon.createWithResource(mContext,R.drawable.notification));
        else
            bundle.putParcelable("miui.appIcon", Icon.createWithResource(mContext,R.drawable.notification_global));
        builder.addExtras(bundle);

        // Stored so that release cancels the notification for the same user it was posted to, even
        // if the foreground user changes in between.
        mUserHandle = UserHandle.of(ActivityManager.getCurrentUser());
        mNotificationManager.notifyAsUser(null, NOTIFICATION_ID_DISPATCH, builder.build(), mUserHandle);

        // auto cancel after delay
        mHandler.postDelayed(mAutoCancel, DEFAULT_CANCEL_DELAY);
        if (DBG) Log.d(TAG, "dispatched");
        return true;
    }

    // Broadcast received
    protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent ntfIntent) {
            if (DBG) Log.d(TAG, "received Intent: " + ntfIntent);
            Intent root_dispatch = ntfIntent.getParcelableExtra(EXTRA_DISPATCH_INTENT);
            release(root_dispatch, true);
            collapseStatusBar(mContext);
        }
    };

    /**
     * Runs the confirm callback, if one is set, before starting the activity for the current user;
     * a null intent, which comes from a no answer or the timeout, skips both steps.
     */
    protected void handleIntent(Intent root_dispatch) {
        if (DBG) Log.d(TAG, "handle Intent: " + root_dispatch);
        if (root_dispatch == null) return;

        if (mConfirmAction != null)
            mConfirmAction.run();

        try {
            mContext.startActivityAsUser(root_dispatch, UserHandle.CURRENT);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    }

    void setConfirmCallback(Runnable confirmAction) {
        mConfirmAction = confirmAction;
    }

    /**
     * Acts at most once: mRelease is set even when the guard fails, so a second answer, a late
     * timeout or a duplicate broadcast does nothing.
     */
    void release(Intent root_dispatch, boolean reportEvent) {
        if ((mContext != null) && !mRelease) {
            mHandler.removeCallbacks(mAutoCancel);
            // The receiver may already be unregistered, in which case the IllegalArgumentException
            // is ignored.
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {}
            mNotificationManager.cancelAsUser(null, NOTIFICATION_ID_DISPATCH, mUserHandle);
            handleIntent(root_dispatch);
            if (reportEvent)
                reportDispatchEvent(root_dispatch);
        }
        mRelease = true;
    }
   
    /**
     * Builds ACCESS-1-<launch action> for an opened tag, for example
     * ACCESS-1-android.nfc.action.NDEF_DISCOVERED, or ACCESS-0 when nothing was launched; a
     * non-null intent is read for its launchIntent extra.
     */
    protected void reportDispatchEvent(Intent intent) {
        StringBuilder sb = new StringBuilder();
        if (intent != null) {
            sb.append("ACCESS-1");
            sb.append("-");
            Intent launchIntent = intent.getParcelableExtra("launchIntent");
            sb.append(launchIntent.getAction());
        } else {
            sb.append("ACCESS-0");
        }
       
        sendMessage(sb.toString());
    }

    /**
     * Drops the message without error when the service or its handler is absent; otherwise posts
     * the string as the message object with what set to 103.
     */
    public static void sendMessage(String message) {
       NfcService mService = NfcService.getInstance();
       if(mService == null){
         return;
       }

       Handler bigDataHandler = mService.getBigDataHandler();
       if(bigDataHandler == null){
         return;
       }

       Message msg = bigDataHandler.obtainMessage();

       msg.what = 103;
       msg.obj = message;
       bigDataHandler.sendMessage(msg);
    }

    /**
     * Looks up collapsePanels on the statusbar service by reflection and calls it; any failure is
     * printed and otherwise ignored.
     */
    public static void collapseStatusBar(Context mContext){
        try {
            Object statusBarManager = mContext.getSystemService("statusbar");
            Method collapse = statusBarManager.getClass().getMethod("collapsePanels");
            collapse.invoke(statusBarManager);
        } catch (Exception locaclException) {
            locaclException.printStackTrace();
        }
    }
}
