/*
 * Reports NFC SIM-usage events to a vendor device-manager service that is reached only through
 * reflection. A lazily created singleton looks up that service's instance once. Each
 * sendUiccEventTracker call turns a reader name into a slot number and invokes the service's
 * preserveOsData method with it. Sending is skipped when the user has not opted in through a
 * system setting or when the service was not found, and reflection errors are only logged.
 */
package com.ixlalor.nfc;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class OPMDMUtil {

    private static String TAG = "OPMDMUtil";
    private static OPMDMUtil instance;
    /**
     * Static and resolved in the constructor; it stays null when the class or its getInstance
     * method is missing, which turns every send into a no-op.
     */
    private static Object mOsTrackerClass;
    public static final String APPID = "YOUR_APP_ID";
    public final static String nfcSimUsageEvent = "nfc_sim_usage";

    private Context mContext;

    /**
     * getInstance makes this run once per process, so a failed lookup is not retried.
     */
    private OPMDMUtil(Context context) {
        mContext = context;
        if (mOsTrackerClass == null) {
            try {
                Class<?> osTrackerClass = Class.forName("net.oneplus.odm.OpDeviceManagerInjector");
                if (osTrackerClass != null) {
                    Method initMethod = osTrackerClass.getDeclaredMethod("getInstance");
                    if (initMethod != null) {
                        initMethod.setAccessible(true);
                        mOsTrackerClass = initMethod.invoke(null);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "New instance TrackerClass class exception." + e.getMessage());
            }
        }
    }

    /**
     * Double-checked creation; the Context passed on the first call is kept, and later contexts
     * are ignored.
     */
    public static OPMDMUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (OPMDMUtil.class) {
                if (instance == null) {
                    instance = new OPMDMUtil(context);
                }
            }
        }
        return instance;
    }

    public void sendUiccEventTracker(String reader) {
        // reader must not be null, because switching on a null String in readerToSolt throws
        // NullPointerException.
        sendUiccEventTracker(mContext, APPID, nfcSimUsageEvent, readerToSolt(reader));
    }

    // Maps a reader name to the reported slot: "SIM"/"SIM1" -> "1", "SIM2" -> "2", others -> "0"
    private String readerToSolt(String reader) {
        int readerType = -1;
        switch (reader) {
            case "SIM":
                readerType = 0;
                break;
            case "SIM1":
                readerType = 1;
                break;
            case "SIM2":
                readerType = 2;
                break;
            default:
                break;
        }

        switch (readerType) {
            case 0:
            case 1:
                return "1";
            case 2:
                return "2";
            default:
                return "0";
        }
    }

    public void sendUiccEventTracker(Context context, String appIdKey, String tag,
                                     String uiccSolt) {

        // The opt-in flag is read through the stored context, not the context argument; an unset
        // value counts as 0, which blocks sending.
        int isAllowSendAppTracker = Settings.System.getInt(mContext.getContentResolver(), "oem_join_user_plan_settings", 0);

        if (isAllowSendAppTracker == 0) {
            Log.e(TAG, "isAllowSendAppTracker = false , not allow send event");
            return;
        }
        if (mOsTrackerClass == null) {
            return;
        }

        // data carries the slot under "type" and extraData the app id under "appid", e.g. reader
        // SIM2 sends type=2.
        Map<String, String> data = new HashMap<String, String>();
        data.put("type", uiccSolt);

        Map<String, String> extraData = new HashMap<String, String>();
        extraData.put("appid", appIdKey);

        try {
            Class<?> osTrackerClass = mOsTrackerClass.getClass();
            // Looked up on the runtime class of the stored instance with exact parameter types; if
            // it is absent, getDeclaredMethod throws and the event is dropped after logging.
            Method method = osTrackerClass.getDeclaredMethod("preserveOsData",
                    Context.class, String.class, Map.class, Map.class);
            if (method != null) {
                method.setAccessible(true);
                method.invoke(mOsTrackerClass, context, tag, data, extraData);
            }
        } catch (Exception e) {
            Log.e(TAG, "invoke method onEvent exception." + e.getMessage());
        }
    }

}
