// Stand-in for the OEM framework's app-switch manager (com.oplus.app.OplusAppSwitchManager): keeps the
// registered observers with their filters and tells each of them when a listed activity or package enters
// or leaves the foreground. A run reports each foreground change with onForegroundChanged.
package com.oplus.app;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OplusAppSwitchManager {
    private static final String TAG = "OplusAppSwitchManager";
    private static final int TYPE_ACTIVITY = 1;
    private static final int TYPE_PACKAGE = 2;

    private static OplusAppSwitchManager sInstance;

    private final Map<OnAppSwitchObserver, OplusAppSwitchConfig> mObservers = new LinkedHashMap<>();
    private String mForegroundPackage;
    private String mForegroundActivity;

    public interface OnAppSwitchObserver {
        void onAppEnter(OplusAppEnterInfo info);

        void onAppExit(OplusAppExitInfo info);

        void onActivityEnter(OplusAppEnterInfo info);

        void onActivityExit(OplusAppExitInfo info);
    }

    public static synchronized OplusAppSwitchManager getInstance() {
        if (sInstance == null) {
            sInstance = new OplusAppSwitchManager();
        }
        return sInstance;
    }

    public synchronized boolean registerAppSwitchObserver(Context context, OnAppSwitchObserver observer,
            OplusAppSwitchConfig config) {
        mObservers.put(observer, config);
        Log.d(TAG, "registerAppSwitchObserver " + observer + " from " + context.getPackageName());
        return true;
    }

    public synchronized boolean unregisterAppSwitchObserver(Context context, OnAppSwitchObserver observer) {
        return mObservers.remove(observer) != null;
    }

    /**
     * The activity (full class name) of the package now in the foreground. Observers hear an activity exit and
     * enter for listed activities, and an app exit and enter for listed packages when the package changes.
     */
    public void onForegroundChanged(String packageName, String activityName) {
        String lastPackage;
        String lastActivity;
        List<Map.Entry<OnAppSwitchObserver, OplusAppSwitchConfig>> observers;
        synchronized (this) {
            lastPackage = mForegroundPackage;
            lastActivity = mForegroundActivity;
            mForegroundPackage = packageName;
            mForegroundActivity = activityName;
            observers = new ArrayList<>(mObservers.entrySet());
        }
        Log.d(TAG, "foreground " + lastPackage + "/" + lastActivity + " -> " + packageName + "/" + activityName);
        boolean activityChanged = !String.valueOf(lastActivity).equals(String.valueOf(activityName));
        boolean packageChanged = !String.valueOf(lastPackage).equals(String.valueOf(packageName));
        for (Map.Entry<OnAppSwitchObserver, OplusAppSwitchConfig> entry : observers) {
            OnAppSwitchObserver observer = entry.getKey();
            List<String> activities = names(entry.getValue(), TYPE_ACTIVITY);
            List<String> packages = names(entry.getValue(), TYPE_PACKAGE);
            if (activityChanged && lastActivity != null && activities.contains(lastActivity)) {
                observer.onActivityExit(exitInfo(lastActivity));
            }
            if (packageChanged && lastPackage != null && packages.contains(lastPackage)) {
                observer.onAppExit(exitInfo(lastPackage));
            }
            if (packageChanged && packageName != null && packages.contains(packageName)) {
                observer.onAppEnter(enterInfo(packageName));
            }
            if (activityChanged && activityName != null && activities.contains(activityName)) {
                observer.onActivityEnter(enterInfo(activityName));
            }
        }
    }

    private static List<String> names(OplusAppSwitchConfig config, int type) {
        List<String> list = config.mConfigs.get(type);
        return list != null ? list : Collections.emptyList();
    }

    private static OplusAppEnterInfo enterInfo(String name) {
        OplusAppEnterInfo info = new OplusAppEnterInfo();
        info.targetName = name;
        return info;
    }

    private static OplusAppExitInfo exitInfo(String name) {
        OplusAppExitInfo info = new OplusAppExitInfo();
        info.targetName = name;
        return info;
    }
}
