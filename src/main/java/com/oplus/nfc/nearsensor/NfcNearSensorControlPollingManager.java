/*
 * Switches NFC polling off while the proximity sensor reports something near, and back on when it
 * reports far, but only while a feature flag and a read-only system property are both set. The
 * lazily built singleton reads the flag and registers a receiver for a feature-update action and
 * for screen on/off. It also looks up the proximity sensor and the power, keyguard and display
 * services. Screen broadcasts go through screenChangeSetPolling to
 * dealWithNearSensorWithScreenState, which registers the sensor listener when NFC is on and the
 * screen checks pass, and otherwise forces polling on and unregisters. mIsFeatureEnable is read
 * and written under the instance lock, and mIsSensorRegistered tracks whether the listener is
 * registered.
 */
package com.oplus.nfc.nearsensor;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import com.android.nfc.x.android.nfc.NfcAdapter;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.view.Display;

import com.android.nfc.NfcService;
import com.android.nfc.R;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;

import java.lang.reflect.Field;

public class NfcNearSensorControlPollingManager {
    private static final String TAG = "NfcNearSensorControlPollingManager";
    protected static final int MSG_APPLY_SCREEN_STATE = 16;
    private static final String RUS_FEATURE_NAME = "NFC_NEARSENSOR_CONTROL_POLLING";

    private Sensor mNearSensor;
    private SensorManager mSensorManager;
    private static NfcNearSensorControlPollingManager sInstance;
    private OplusNfcInjector mOplusNfcInjector;
    private boolean mIsFeatureEnable = false;
    /**
     * Guards against registering the listener twice; it is set in registerNearSensorListener and
     * cleared in unregisterNearSensorListener, and nowhere else.
     */
    private boolean mIsSensorRegistered = false;
    private Context mContext;
    /**
     * Loaded from a resource boolean in init; when true, checkScreenStateIsOnUnlock also requires
     * the default display to be in STATE_ON, not only the device to be interactive.
     */
    private boolean mCheckDisplayStateForScreenState;
    private SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @SuppressLint("LogLeakageDetector")
        @Override
        public void onSensorChanged(SensorEvent event) {
            // A present tag makes the listener ignore the reading, so the polling mode stays as it
            // was while a tag is in the field. If the query throws, the error is logged and the
            // reading is still handled below.
            try {
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mContext);
                boolean isTag = adapter.getNfcOemExtension().isTagPresent();
                if (isTag) {
                    Log.i(TAG, "tag connected, do not deal with nearsensor");
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "check Tag fail " + e);
            }
            try {
                // A reading at or above the sensor's maximum range counts as far. For example,
                // with a maximum range of 5.0, a value of 5.0 turns polling on, while 0.0 turns it
                // off.
                if (event.values[0] >= mNearSensor.getMaximumRange()) {
                    //far
                    if (NfcService.DBG) Log.d(TAG, "sensor is far, send screenState to decide polling");
                    NfcService.getInstance().setPollingMode(true);
                } else {
                    //near
                    if (NfcService.DBG) Log.d(TAG, "sensor is near, send screenState on_locked to disable polling");
                    NfcService.getInstance().setPollingMode(false);
                }
            } catch (Exception e) {
                Log.e(TAG, "onSensorChanged:" + e.getLocalizedMessage());
            }
        }
    };
    private PowerManager mPowerManager = null;
    private KeyguardManager mKeyguardManager = null;
    private DisplayManager mDisplayManager = null;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NfcService.DBG) Log.d(TAG, "receive action:" + action);
            // The update action is checked first; any other action reaches this handler only
            // because of the filter built in init.
            if ("com.nfc.action.rus_completed".equals(action)) {
                onRusUpdate();
            } else if (action.equals(Intent.ACTION_SCREEN_ON)
                    || action.equals(Intent.ACTION_SCREEN_OFF)) {
                screenChangeSetPolling();
            }
        }
    };

    private NfcNearSensorControlPollingManager() {
        init();
    }

    /**
     * Runs once, from the private constructor. Because it holds the instance lock, a broadcast
     * that arrives during registration waits in onRusUpdate or isFeatureEnable until the setup
     * below has finished.
     */
    private synchronized void init() {
        if (NfcService.DBG) Log.d(TAG, "init()");
        mOplusNfcInjector = OplusNfcInjector.getInstance();

        mContext = mOplusNfcInjector.getContext();
        syncLocalFeature();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nfc.action.rus_completed");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Only senders holding WRITE_SECURE_SETTINGS can deliver these broadcasts to the receiver,
        // even though it is registered as exported.
        mContext.registerReceiver(mReceiver, filter, android.Manifest.permission.WRITE_SECURE_SETTINGS, null,
                Context.RECEIVER_EXPORTED);
        mCheckDisplayStateForScreenState = mContext.getResources().
            getBoolean(R.bool.check_display_state_for_screen_state);
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            // mNearSensor stays null when there is no sensor service or no proximity sensor;
            // registerNearSensorListener then never registers.
            mNearSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        mKeyguardManager = mContext.getSystemService(KeyguardManager.class);
        mPowerManager = mContext.getSystemService(PowerManager.class);
        mDisplayManager = mContext.getSystemService(DisplayManager.class);
    }

    // synchronize feature enable, should be always called from constructor
    private synchronized void syncLocalFeature() {
        NfcFeature nfcFeature =
                NfcFeatureManager.getInstance().getFeature(RUS_FEATURE_NAME);
        // A missing feature entry is treated as disabled.
        if (nfcFeature == null) {
            Log.d(TAG, "Local no feature found");
            mIsFeatureEnable = false;
        } else {
            mIsFeatureEnable = nfcFeature.isEnable();
        }
        if (NfcService.DBG) Log.d(TAG, "mIsFeatureEnable=" + mIsFeatureEnable);
    }


    private synchronized void onRusUpdate() {
        Log.i(TAG, "onRusUpdate");
        boolean updated = syncRusFeature();
        // Acts only when the flag actually changed and NFC is on. On disable, polling is forced on
        // before unregistering, so an earlier near reading cannot leave polling off.
        if(updated && mOplusNfcInjector.isNfcEnabled()) {
            if (mIsFeatureEnable) {
                registerNearSensorListener();
            } else {
                NfcService.getInstance().setPollingMode(true);
                unregisterNearSensorListener();
            }
        }
    }

    /**
     * Synchronized on the class, so only one instance is built; the first call runs init,
     * including the receiver registration.
     */
    public static synchronized NfcNearSensorControlPollingManager getInstance() {
        if (sInstance == null) {
            sInstance = new NfcNearSensorControlPollingManager();
        }
        return sInstance;
    }

    public synchronized boolean isFeatureEnable() {
        Log.i(TAG, "mIsFeatureEnable = " + mIsFeatureEnable);
        return mIsFeatureEnable;
    }

    // synchronize feature enable with rus property, unified interface for all rus config update
    // return: whether rus feature is update
    private synchronized boolean syncRusFeature() {
        // Returns true only when mIsFeatureEnable changes. For example, if the flag is true and
        // the feature now reports false, the flag becomes false and true is returned; if the entry
        // is missing and the flag is already false, false is returned.
        boolean updated = false;
        NfcFeature nfcFeature =
                NfcFeatureManager.getInstance().getFeature(RUS_FEATURE_NAME);
        if (nfcFeature == null) {
            Log.d(TAG, "RUS no feature found");
            if (mIsFeatureEnable) {
                mIsFeatureEnable = false;
                updated = true;
            }
        } else {
            boolean newFeatureEnable = nfcFeature.isEnable();
            if (newFeatureEnable == mIsFeatureEnable) {
                Log.d(TAG, "RUS feature found, but no update");
            } else {
                mIsFeatureEnable = newFeatureEnable;
                updated = true;
            }
        }
        if (NfcService.DBG) Log.d(TAG, "mIsFeatureEnable=" + mIsFeatureEnable);
        return updated;
    }

    /**
     * Does nothing unless the feature flag is on and the property is set; the property defaults to
     * false when absent.
     */
    public void screenChangeSetPolling() {
        if (isFeatureEnable()) {
            boolean mDropCallbackIfBusy =
                        SystemProperties.getBoolean("ro.oplus.nfc.nearsensor_control_polling_mode", false);
            if (mDropCallbackIfBusy) {
                dealWithNearSensorWithScreenState();
            }
        }
    }

    /**
     * Returns false when there is no display service; otherwise it returns true only for
     * Display.STATE_ON, so dozing or off states count as not on.
     */
    private boolean isDisplayOn() {
        if (mDisplayManager != null) {
            Display display = mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY);
            if (display.getState() == Display.STATE_ON) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns false when the device is not interactive, or when the display check is requested and
     * the display is not on; otherwise it returns the keyguard-locked state. For example,
     * interactive and locked gives true, and interactive and unlocked gives false.
     */
    private boolean checkScreenStateIsOnUnlock(boolean checkDisplayState) {
        if ((mPowerManager != null && !mPowerManager.isInteractive())
           || (checkDisplayState && !isDisplayOn())) {
            if (mKeyguardManager != null && mKeyguardManager.isKeyguardLocked()) {
                    //screen off locked
            }
            return false;
        }
        if (mKeyguardManager != null && mKeyguardManager.isKeyguardLocked()) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when the flag or the property is off, and false when the screen check fails,
     * without unregistering, leaving that to the caller. Otherwise it returns the registration
     * state: already registered gives true, and a missing sensor gives false.
     */
    public boolean registerNearSensorListener() {
        if (isFeatureEnable()) {
            boolean mDropCallbackIfBusy =
                        SystemProperties.getBoolean("ro.oplus.nfc.nearsensor_control_polling_mode", false);
            if (mDropCallbackIfBusy) {
                    if (!mIsSensorRegistered && checkScreenStateIsOnUnlock(mCheckDisplayStateForScreenState) &&
                             mSensorManager != null &&
                             mNearSensor != null ) {
                            // The flag is set before the call, and the boolean returned by
                            // registerListener is not checked.
                            mIsSensorRegistered = true;
                            mSensorManager.registerListener(mSensorEventListener,mNearSensor,
                                SensorManager.SENSOR_DELAY_FASTEST);
                    } else if (!checkScreenStateIsOnUnlock(mCheckDisplayStateForScreenState)) {
                        return false;
                    }
                return mIsSensorRegistered;
            }
        }
        return false;
    }

    public void unregisterNearSensorListener() {
        // Does nothing when no listener is registered, so repeated calls are harmless.
        if (mIsSensorRegistered && mSensorManager != null) {
            mIsSensorRegistered = false;
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    /**
     * Reads a declared field of the NfcService singleton by name through reflection. Any failure,
     * such as an unknown name, is logged and null is returned. The cast is unchecked, so a wrong T
     * only fails where the caller uses the value.
     */
    private <T> T getNfcServiceField(String name) {
        try {
            Field field = NfcService.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(NfcService.getInstance());
        } catch (Exception e) {
            Log.e(TAG, String.format("get field [%s] failed, %s", name, e.getLocalizedMessage()));
        }
        return null;
    }

    /**
     * When NFC is off or registration is refused, polling is forced back on and the listener
     * removed, so polling never stays disabled by a stale near reading.
     */
    public void dealWithNearSensorWithScreenState() {
        boolean result = false;
        if (mOplusNfcInjector.isNfcEnabled()) {
            result = registerNearSensorListener();
        }
        if(!result) {
            NfcService.getInstance().setPollingMode(true);
            unregisterNearSensorListener();
        }
    }
}
