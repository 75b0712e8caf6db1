/*
 * Watches an elevator-detection sensor, found by one of two names. On an exit reading it asks the
 * shared OplusLocationManager for a location request, in some cases after holding a Wi-Fi scan
 * wakelock and posting message 20. registerEvent and unregisterEvent lock mMutex, so
 * mIsElevSensorReg stays consistent with the listener's registration across threads.
 */
package com.oplus.nfc.smartswitchcard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.oplus.nfc.diagnose.Log;

public class ElevatorDetect implements SensorEventListener {
    private static final String SENSOR_NAME_ELEVATOR_DETECT = "elevator_detect  Wakeup";
    private static final String SENSOR_NAME_ELEVATOR_DETECT_MTK = "elevator_detect";
    private static final String TAG = ElevatorDetect.class.getSimpleName();
    private boolean mIsElevSensorReg;
    private OplusLocationManager mLocationManager;
    private Object mMutex;
    private SensorManager mSensorManager;

    public ElevatorDetect(Context context, OplusLocationManager locationManager) {
        mSensorManager = (SensorManager) context.getSystemService("sensor");
        mMutex = new Object();
        mIsElevSensorReg = false;
        mLocationManager = locationManager;
    }

    public boolean registerEvent() {
        synchronized (mMutex) {
            boolean result = false;
            // Only the first sensor whose name matches is tried. The loop stops there whether or
            // not registration succeeded, and the method returns false when no sensor matches.
            for (Sensor sensor : mSensorManager.getSensorList(Sensor.TYPE_ALL)) {
                if (SENSOR_NAME_ELEVATOR_DETECT.equals(sensor.getName())
                        || SENSOR_NAME_ELEVATOR_DETECT_MTK.equals(sensor.getName())) {
                    result = mSensorManager.registerListener(this, sensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
                    if (result) {
                        mIsElevSensorReg = true;
                    }
                    break;
                }
            }
            Log.i(TAG, "registerEvent = " + result
                    + ", mIsElevSensorReg = " + mIsElevSensorReg);
            return result;
        }
    }

    public void unregisterEvent() {
        synchronized (mMutex) {
            if (mIsElevSensorReg) {
                // Removes this listener from every sensor at once. Without a prior successful
                // registration, the method does nothing.
                mSensorManager.unregisterListener(this);
                mIsElevSensorReg = false;
                Log.i(TAG, "unregisterEvent");
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (SENSOR_NAME_ELEVATOR_DETECT.equals(sensorEvent.sensor.getName())
                || SENSOR_NAME_ELEVATOR_DETECT_MTK.equals(sensorEvent.sensor.getName())) {
            // A reading of 1.0 only logs, 2.0 triggers location work, and any other value is
            // ignored.
            if (sensorEvent.values[0] == 1.0f) {
                // enter elevator
                Log.i(TAG, "onSensorChanged, enter elevator");
            } else if (sensorEvent.values[0] == 2.0f) {
                // exit elevator
                Log.i(TAG, "onSensorChanged, exit elevator");
                // The 2000 ms wakelock and message 20 after 500 ms happen only when the
                // exit_elevator scene check passes and isSupportLowPowerFence returns 0. The
                // location request below is sent on every exit reading.
                if (mLocationManager.mLocationRequestHandler.checkScene("exit_elevator")
                        && OcsWifiFenceHandler.isSupportLowPowerFence() == 0) {
                    mLocationManager.mWifiHandler.scanWakelockAcquire(2000L);
                    mLocationManager.mHandler.sendEmptyMessageDelayed(20, 500L);
                }
                mLocationManager.sendDelayedMsgToRequestLoc("exit_elevator", false);
            }
        }
    }
}
