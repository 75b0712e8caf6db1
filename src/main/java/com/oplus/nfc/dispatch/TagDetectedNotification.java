/*
 * Builds and posts the notification shown when an NFC tag is read, and handles the broadcasts that
 * its taps send back. show() picks one of two paths from a settings switch. One path posts a
 * high-importance banner that a handler timer removes after five seconds. The other posts a quiet
 * low-importance entry in the notification center. ProcessTagBroadcastReceiver starts the stored
 * dispatch intent or an NFC settings screen as the current user, cancels the pending banner, and
 * resets the counter that decides when the banner gains its extra "open settings" button.
 */
package com.oplus.nfc.dispatch;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;

import androidx.core.app.NotificationCompat;

import com.android.nfc.NfcService;
import com.android.nfc.R;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.records.rw.NfcRwRecorder;

public class TagDetectedNotification {
    private static final String TAG = TagDetectedNotification.class.getSimpleName();
    /**
     * Action of the broadcast sent when the notification body or its open-app button is tapped;
     * the receiver turns it back into an activity launch.
     */
    public static final String ACTION_PROCESS_TAG = "com.oplus.nfc.dispatch.TagDetectedNotification.ACTION_PROCESS_TAG";
    /**
     * Extra key under which the tag's dispatch Intent rides inside the broadcast, for the receiver
     * to unwrap and start.
     */
    public static final String DISPATCHER_STRING_INTENT_EXTRA = "dispatcherIntent";
    public static final String DISPATCHER_STRING_COMPONENT_EXTRA = "componentType";
    public static final String KEY_SUPPRESS_LAUNCH_ANIM = "key_suppress_launch_anim";
    public static final String TAG_DETECTED_NOTIFICATION_CHANNEL_IMPORTANCE_LOW = "tag_detected_notification_channel_importance_low";
    public static final String TAG_DETECTED_NOTIFICATION_CHANNEL_IMPORTANCE_HIGH = "tag_detected_notification_channel_importance_high";
    /**
     * Number of banners shown without a tap before the two-button form is used: with counts 0 and
     * 1 the plain form shows, and from count 2 on the buttons are added.
     */
    private static final int NOTIFY_WITHOUT_PROCESS_MAX_COUNT = 2;
    /**
     * Milliseconds a banner stays up before MSG_CANCEL_NOTIFICATION removes it.
     */
    private static final int NOTIFICATION_SHOW_TIME = 5000;
    /**
     * Separate ids let the quiet notification-center entry and the timed banner be posted and
     * cancelled independently.
     */
    private static final int NOTIFY_ID_IN_NOTIFICATION_CENTER = 1;
    private static final int NOTIFY_ID_IN_NOTIFICATION_BANNER = 2;
    /**
     * Banners posted since the last tap or user switch; written from show() and from the receiver.
     */
    private int mNotifyWithoutProcessCount = 0;
    private Context mContext;
    private Handler mMainHandler;
    private static final int MSG_CANCEL_NOTIFICATION = 0;
    public static final String ACTION_TO_SETTINGS = "com.oplus.nfc.dispatch.TagDetectedNotification.ACTION_TO_SETTINGS";

    /**
     * Construction registers the receiver and creates the handler, so the object must be built
     * before show() is called.
     */
    public TagDetectedNotification(Context context) {
        mContext = context;
        init();
    }

    /**
     * Registers a single receiver for the three actions and builds the handler whose looper comes
     * from the injector's thread.
     */
    private void init() {
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(ACTION_PROCESS_TAG);
        actionFilter.addAction(ACTION_TO_SETTINGS);
        actionFilter.addAction(Intent.ACTION_USER_SWITCHED);
        // Not exported, so only this package can send the two custom actions; ACTION_USER_SWITCHED
        // still arrives because system broadcasts reach non-exported receivers.
        mContext.registerReceiver(new ProcessTagBroadcastReceiver(), actionFilter, Context.RECEIVER_NOT_EXPORTED);

        // Delayed cancel messages run on this handler's looper, not on the caller's thread.
        mMainHandler = new RunnerHandler(OplusNfcInjector.getInstance().getThreadHandlerThread().getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CANCEL_NOTIFICATION:
                        // Hide the banner once its show time has elapsed
                        getCurrentUserNotificationManager().cancel(NOTIFY_ID_IN_NOTIFICATION_BANNER);
                        break;
                    default:
                        break;
                }
            }

        };
    }

    /**
     * Removes the banner only if its timer is still pending; if the timer has already fired, the
     * banner is gone and nothing is done.
     */
    private void cancelNotification() {
        if (mMainHandler != null && mMainHandler.hasMessages(MSG_CANCEL_NOTIFICATION)) {
            mMainHandler.removeMessages(MSG_CANCEL_NOTIFICATION);
            getCurrentUserNotificationManager().cancel(NOTIFY_ID_IN_NOTIFICATION_BANNER);
        }
    }

    /**
     * Get the current user's NotificationManager.
     * @return current user NotificationManager java object
     */
    private NotificationManager getCurrentUserNotificationManager() {
        // Uses the foreground user, not the user this process runs as, so the notification appears
        // to whoever is using the device.
        int currentUserId = ActivityManager.getCurrentUser();
        UserHandle currentUserHandle = new UserHandle(currentUserId);
        // A new user context is created on every call, so each caller gets a manager bound to the
        // user who is in front at that moment.
        NotificationManager currentUserNotificationManager = (NotificationManager) mContext.createContextAsUser(currentUserHandle, 0).getSystemService(Context.NOTIFICATION_SERVICE);
        return currentUserNotificationManager;
    }

    /**
     * intent is the dispatch Intent to launch on tap; cardInfo may be null and may carry
     * "cardType", "cardName" and "balance", which choose the title and text.
     */
    public void show(Context context, Intent intent, int componentType, Bundle cardInfo) {
        if (NfcService.DBG) {
            Log.d(TAG, "TagDetectedNotification::show enter");
        }
        String cardType = null;
        if (cardInfo != null) {
            cardType = cardInfo.getString("cardType");
        }
        // A tag event is recorded only when a card type is known.
        if (cardType != null) {
            NfcRwRecorder.getInstance().nfcDispatchEventTracker(1, cardType);
        }
        NotificationManager currentUserNotificationManager = getCurrentUserNotificationManager();
        // When the user has not turned off tag notifications, a heads-up banner is posted;
        // otherwise a low-importance entry goes to the notification center.
        if (OplusNotificationManager.getInstance().isUserDisableTagNotify() == false) {
            Log.i(TAG, "\"DisableTagNotify\" switch in settings app is not opened,show Notification both in Banner and Notification Center");
            // A pending timer from an earlier banner is removed first, so it cannot fire and cut
            // the new banner's five seconds short.
            if (mMainHandler.hasMessages(MSG_CANCEL_NOTIFICATION)) {
                mMainHandler.removeMessages(MSG_CANCEL_NOTIFICATION);
                currentUserNotificationManager.cancel(NOTIFY_ID_IN_NOTIFICATION_BANNER);
            }
            // Clears any quiet entry left from a read made while the switch was on, so only the
            // new banner remains.
            currentUserNotificationManager.cancel(NOTIFY_ID_IN_NOTIFICATION_CENTER);
            NotificationChannel channel = new NotificationChannel(TAG_DETECTED_NOTIFICATION_CHANNEL_IMPORTANCE_HIGH,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel that already exists with the same id does not duplicate it, so
            // calling this on every show is harmless.
            currentUserNotificationManager.createNotificationChannel(channel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, TAG_DETECTED_NOTIFICATION_CHANNEL_IMPORTANCE_HIGH);

            Intent buttonIntent = new Intent();
            buttonIntent.setAction(ACTION_PROCESS_TAG);
            buttonIntent.putExtra(DISPATCHER_STRING_INTENT_EXTRA, intent);
            buttonIntent.setPackage("com.android.nfc");
            // The "rlist" list from the dispatch intent is also copied to the top level of the
            // broadcast.
            buttonIntent.putParcelableArrayListExtra("rlist", intent.getParcelableArrayListExtra("rlist"));
            // FLAG_UPDATE_CURRENT with request code 2 means a later show replaces the extras of
            // this same PendingIntent, so an older banner that is still showing launches the
            // newest tag's intent.
            PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(context, 0x02,
                    buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setSmallIcon(R.drawable.tag_detected_notification);
            builder.setAutoCancel(true);

            // Example: the first two reads (count 0, then 1) tap straight through to the app; the
            // third read (count 2) gets the two-button form, and so does every read after it until
            // the counter is reset.
            if (mNotifyWithoutProcessCount < NOTIFY_WITHOUT_PROCESS_MAX_COUNT) {
                Log.i(TAG, "Read nfc tag,show normal notification");
                builder.setContentIntent(buttonPendingIntent);
                if (cardInfo != null) {
                    String cardName = cardInfo.getString("cardName");
                    String balance = cardInfo.getString("balance");
                    // A card name with a balance takes priority over the card type for the text;
                    // the type then matters only for the title below.
                    if (cardName != null && balance != null) {
                        builder.setContentText(String.format(context.getString(R.string.find_buscard_and_balance), cardName, balance));
                    } else {
                        cardType = cardInfo.getString("cardType");
                        if ("chinaid".equals(cardType)) {
                            builder.setContentText(context.getString(R.string.click_to_select_app_chinaid));
                        } else if ("cupcard".equals(cardType)) {
                            builder.setContentText(context.getString(R.string.click_to_select_app_bankcard));
                        } else if ("accesscard".equals(cardType)) {
                            builder.setContentText(context.getString(R.string.click_to_select_app_accesscard));
                        } else {
                            builder.setContentText(context.getString(R.string.click_to_select_app));
                        }
                    }
                } else {
                    builder.setContentText(context.getString(R.string.click_to_select_app));
                }
            } else {
                Log.i(TAG, "Read nfc tag,show special notification which contains a extra \"disable nfc notify\" button.");
                // Shares request code 2 with the open-app intent, but its different action makes
                // it a separate PendingIntent.
                Intent settingsIntent = new Intent();
                settingsIntent.setAction(ACTION_TO_SETTINGS);
                settingsIntent.setPackage(context.getPackageName());
                PendingIntent settingsPendingIntent = PendingIntent.getBroadcast(context, 0x02,
                        settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // In this form the body gets no content intent, so the user must pick one of the
                // two action buttons; icon 0 shows text-only buttons.
                builder.addAction(0, context.getString(R.string.tag_read_open_app_button), buttonPendingIntent);
                builder.addAction(0, context.getString(R.string.tag_read_open_settings_button), settingsPendingIntent);
                if (cardInfo != null) {
                    String cardName = cardInfo.getString("cardName");
                    String balance = cardInfo.getString("balance");
                    if (cardName != null && balance != null) {
                        builder.setContentText(String.format(context.getString(R.string.tag_read_show_buscard_balance_and_open_app_or_settings), cardName, balance));
                        // Big-text style repeats the text so the longer message is not cut off
                        // when the notification is expanded.
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(context.getString(R.string.tag_read_show_buscard_balance_and_open_app_or_settings), cardName, balance)));
                    } else {
                        cardType = cardInfo.getString("cardType");
                        if ("chinaid".equals(cardType)) {
                            builder.setContentText(context.getString(R.string.tag_read_open_app_or_settings_chinaid));
                            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.tag_read_open_app_or_settings_chinaid)));
                        } else if ("cupcard".equals(cardType)) {
                            builder.setContentText(context.getString(R.string.tag_read_open_app_or_settings_bankcard));
                            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.tag_read_open_app_or_settings_bankcard)));
                        } else if ("accesscard".equals(cardType)) {
                            builder.setContentText(context.getString(R.string.tag_read_open_app_or_settings_accesscard));
                            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.tag_read_open_app_or_settings_accesscard)));
                        } else {
                            builder.setContentText(context.getString(R.string.tag_read_open_app_or_settings));
                            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.tag_read_open_app_or_settings)));
                        }
                    }
                } else {
                    builder.setContentText(context.getString(R.string.tag_read_open_app_or_settings));
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.tag_read_open_app_or_settings)));
                }
            }
            // cardType still holds the value read at the top, since the inner re-reads fetch the
            // same key; "buscard" gets its own title here though it has no text branch of its own.
            if ("buscard".equals(cardType)) {
                builder.setContentTitle(context.getString(R.string.nfc_tag_detected_buscard));
            } else if ("chinaid".equals(cardType)) {
                builder.setContentTitle(context.getString(R.string.nfc_tag_detected_chinaid));
            } else if ("cupcard".equals(cardType)) {
                builder.setContentTitle(context.getString(R.string.nfc_tag_detected_cupcard));
            } else if ("accesscard".equals(cardType)) {
                builder.setContentTitle(context.getString(R.string.nfc_tag_detected_accesscard));
            } else {
                builder.setContentTitle(context.getString(R.string.nfc_tag_detected));
            }

            Bundle extras = new Bundle();
            // Marks the notification so that launching from it suppresses the launch animation;
            // the same flag is set on the quiet path.
            extras.putBoolean(KEY_SUPPRESS_LAUNCH_ANIM, true);
            builder.setExtras(extras);
            // Arms the removal timer for this banner; the tap path and a later show can remove it
            // early.
            mMainHandler.sendMessageDelayed(mMainHandler.obtainMessage(MSG_CANCEL_NOTIFICATION), NOTIFICATION_SHOW_TIME);
            currentUserNotificationManager.notify(NOTIFY_ID_IN_NOTIFICATION_BANNER, builder.build());
            // Counts every banner posted on this path, tapped or not; only the receiver resets it.
            ++mNotifyWithoutProcessCount;
            Log.i(TAG, String.format("mNotifyWithoutProcessCount:%d", mNotifyWithoutProcessCount));
        } else {
            Log.i(TAG, "\"DisableTagNotify\" switch in settings app is opened,show Notification in Notification Center,do not show Notification in Banner");
            // The low-importance channel posts silently to the shade, with no heads-up and no
            // removal timer.
            NotificationChannel channel = new NotificationChannel(TAG_DETECTED_NOTIFICATION_CHANNEL_IMPORTANCE_LOW,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            currentUserNotificationManager.createNotificationChannel(channel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, TAG_DETECTED_NOTIFICATION_CHANNEL_IMPORTANCE_LOW);
            builder.setSmallIcon(R.drawable.tag_detected_notification);
            builder.setAutoCancel(true);

            Intent buttonIntent = new Intent();
            buttonIntent.setAction(ACTION_PROCESS_TAG);
            buttonIntent.putExtra(DISPATCHER_STRING_INTENT_EXTRA, intent);
            // Only this path adds the component type to the broadcast.
            buttonIntent.putExtra(DISPATCHER_STRING_COMPONENT_EXTRA, componentType);
            buttonIntent.setPackage("com.android.nfc");
            // Request code 1 keeps this PendingIntent apart from the banner's, which uses request
            // code 2.
            builder.setContentIntent(PendingIntent.getBroadcast(context, 0x01,
                        buttonIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            if (cardInfo != null) {
                String cardName = cardInfo.getString("cardName");
                String balance = cardInfo.getString("balance");
                if (cardName != null && balance != null) {
                    builder.setContentText(String.format(context.getString(R.string.find_buscard_and_balance), cardName, balance));
                } else {
                    cardType = cardInfo.getString("cardType");
                    if ("chinaid".equals(cardType)) {
                        builder.setContentText(context.getString(R.string.click_to_select_app_chinaid));
                    } else if ("cupcard".equals(cardType)) {
                        builder.setContentText(context.getString(R.string.click_to_select_app_bankcard));
                    } else if ("accesscard".equals(cardType)) {
                        builder.setContentText(context.getString(R.string.click_to_select_app_accesscard));
                    } else {
                        builder.setContentText(context.getString(R.string.click_to_select_app));
                    }
                }
            } else {
                builder.setContentText(context.getString(R.string.click_to_select_app));
            }
            if ("buscard".equals(cardType)) {
                builder.setContentTitle(context.getString(R.string.nfc_tag_detected_buscard));
            } else if ("chinaid".equals(cardType)) {
                builder.setContentTitle(context.getString(R.string.nfc_tag_detected_chinaid));
            } else if ("cupcard".equals(cardType)) {
                builder.setContentTitle(context.getString(R.string.nfc_tag_detected_cupcard));
            } else if ("accesscard".equals(cardType)) {
                builder.setContentTitle(context.getString(R.string.nfc_tag_detected_accesscard));
            } else {
                builder.setContentTitle(context.getString(R.string.nfc_tag_detected));
            }

            Bundle extras = new Bundle();
            extras.putBoolean(KEY_SUPPRESS_LAUNCH_ANIM, true);
            builder.setExtras(extras);
            // Posted under the center id, so it stays until tapped or until the next banner path
            // cancels it.
            currentUserNotificationManager.notify(NOTIFY_ID_IN_NOTIFICATION_CENTER, builder.build());
        }
    }

    /**
     * Inner, non-static class: it reads and resets the outer counter and calls cancelNotification
     * on the outer handler.
     */
    public class ProcessTagBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive enter. " + " intent:" + intent);
            if (ACTION_PROCESS_TAG.equals(action)) {
                // If the extra is missing, launchIntent is null and setFlags throws; the catch
                // logs it and the counter is still reset.
                Intent launchIntent = (Intent) intent.getParcelableExtra(DISPATCHER_STRING_INTENT_EXTRA);
                try {
                    // NEW_TASK is needed to start an activity from a receiver's context;
                    // CLEAR_TASK starts the target in a fresh task.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The tag activity, like settings below, is started as the current user.
                    context.startActivityAsUser(launchIntent, UserHandle.CURRENT);
                    // The banner is cancelled only after the launch succeeds; a failed start
                    // leaves it to expire on its timer.
                    cancelNotification();
                } catch (Exception ex) {
                    Log.e(TAG, "ProcessTagBroadcastReceiver onReceiver exception: " + ex.toString());
                }
                // The user acted on the notification, so reset the counter
                mNotifyWithoutProcessCount = 0;
            } else if (ACTION_TO_SETTINGS.equals(action)) {
                try {
                    Intent settingIntent = new Intent();
                    settingIntent.setAction("android.settings.NFCSHARING_SETTINGS");
                    settingIntent.setClassName("com.oplus.wirelesssettings", "com.android.settings.SettingsActivity");
                    settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivityAsUser(settingIntent, UserHandle.CURRENT);
                    cancelNotification();
                } catch (Exception ex) {
                    Log.e(TAG, "ProcessTagBroadcastReceiver onReceiver exception: " + ex.toString());
                }
            } else if (Intent.ACTION_USER_SWITCHED.equals(action)) {
                // A different user should start with the plain banner again, so the count begins
                // anew.
                mNotifyWithoutProcessCount = 0;
                if (NfcService.DBG) {
                    Log.d(TAG, "ACTION_USER_SWITCHED received reset mNotifyWithoutProcessCount");
                }
            }
        }
    }
}
