/*
 * Tag-discovery notification built on BaseNotification, which supplies the yes and no pending
 * intents. This class sets the title and text and adds two actions: keep read/write and disable
 * read/write. After the base dispatch it removes mAutoCancel from mHandler, so a pending
 * auto-cancel does not run. Handling the intent only logs it, and dispatch events are not
 * reported.
 */
package com.android.nfc;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class MistouchNotification extends BaseNotification {
    private static final String TAG = "MistouchNotification";
    private static final boolean DBG = true;

    public MistouchNotification(Context context) {
        super(context, null);
    }

    @Override
    protected void setTargetIntent(Intent yesIntent, Intent noIntent) {
        Intent dispatchIntent = new Intent();
        // The yes intent carries an empty Intent under the "dispatchIntent" extra; the no intent
        // gets nothing.
        yesIntent.putExtra("dispatchIntent", dispatchIntent);
    }

    @Override
    protected Notification.Action setNotificationBuilder(
            Notification.Builder builder,
            PendingIntent yesIntent,
            PendingIntent noIntent) {

        builder.setContentTitle(mContext.getString(R.string.title_discover_tag));
        builder.setContentText(mContext.getString(R.string.content_disable_rw));

        Notification.Action actionNo =
            new Notification.Action.Builder(
            0,
            mContext.getString(R.string.action_keep_rw),
            noIntent).build();

        Notification.Action actionYes =
            new Notification.Action.Builder(
            0,
            mContext.getString(R.string.action_disable_rw),
            yesIntent).build();
        // Added in this order, so the keep action comes before the disable action.
        builder.addAction(actionNo);
        builder.addAction(actionYes);
        // Both actions are already attached to the builder, and null is returned instead of a
        // single action.
        return null;
    }

    @Override
    public boolean dispatch() {
        boolean dispatch = super.dispatch();
        // Runs after the base dispatch, so any auto-cancel it has queued is dropped.
        mHandler.removeCallbacks(mAutoCancel);
        return dispatch;
    }

    @Override
    protected void handleIntent(Intent dispatchIntent) {
        if (DBG) {
            Log.d(TAG, "handle Intent: " + dispatchIntent);
        }
    }

    @Override
    protected void reportDispatchEvent(Intent dispatchIntent) {
    }
}
