// Stand-in for the OEM assert-tip service (android.os.OplusAssertTip, reached by reflection): keeps and
// logs each assert message asked to be shown, with its priority.
package android.os;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OplusAssertTip {
    private static final String TAG = "OplusAssertTip";

    private static OplusAssertTip sInstance;

    private final List<String> mMessages = new ArrayList<>();

    public static synchronized OplusAssertTip getInstance() {
        if (sInstance == null) {
            sInstance = new OplusAssertTip();
        }
        return sInstance;
    }

    public synchronized void requestShowAssertMessagePrio(String message, int priority) {
        mMessages.add(message);
        Log.i(TAG, "requestShowAssertMessagePrio priority=" + priority + ": " + message);
    }
}
