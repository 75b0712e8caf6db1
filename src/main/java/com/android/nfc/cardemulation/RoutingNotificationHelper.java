/*
 * Process-wide holder of two flags, one for notifying a result and one for showing a dialog, both
 * true until changed. The holder-class idiom creates the single instance lazily and thread-safely
 * on the first getInstance call.
 */
package com.android.nfc.cardemulation;

public class RoutingNotificationHelper {
    boolean mNotifyToResult = true;
    boolean mShowDialog = true;

    private RoutingNotificationHelper() {
    }

    private static class Singleton {
        private static final RoutingNotificationHelper INSTANCE = new RoutingNotificationHelper();
    }

    public static RoutingNotificationHelper getInstance() {
        return Singleton.INSTANCE;
    }

    public void enableNotification(boolean enable) {
        mNotifyToResult = enable;
    }

    public void enableDialog(boolean enable) {
        mShowDialog = enable;
    }

    public boolean getNotificationState() {
        return  mNotifyToResult;
    }

    public boolean getDialogState() {
        return mShowDialog;
    }
}
