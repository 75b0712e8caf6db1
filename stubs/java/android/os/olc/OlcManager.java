// Stand-in for the OEM log-collection service (android.os.olc.OlcManager, reached by reflection): keeps and
// logs each exception report raised.
package android.os.olc;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OlcManager {
    private static final String TAG = "OlcManager";

    private static final List<ExceptionInfo> sReports = new ArrayList<>();

    public static void raiseException(ExceptionInfo exceptionInfo) {
        synchronized (sReports) {
            sReports.add(exceptionInfo);
        }
        Log.i(TAG, "raiseException " + exceptionInfo);
    }

    public static List<ExceptionInfo> getReports() {
        synchronized (sReports) {
            return new ArrayList<>(sReports);
        }
    }
}
