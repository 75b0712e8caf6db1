// Host stand-in for the device's sensor list: the phone has a proximity sensor (5 cm range), which the
// sensor manager reports from the start; a run or a test sends its readings through Robolectric's
// ShadowSensorManager.sendSensorEventToListeners, as the sensor hub would.
package com.android.nfc.host;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@Implements(SensorManager.class)
public class ShadowNfcDeviceSensorManager extends ShadowSensorManager {
    public static final float PROXIMITY_RANGE_CM = 5.0f;

    @Override
    @Implementation
    protected Sensor getDefaultSensor(int type) {
        if (type == Sensor.TYPE_PROXIMITY && super.getDefaultSensor(type) == null) {
            Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
            shadowOf(proximity).setMaximumRange(PROXIMITY_RANGE_CM);
            addSensor(proximity);
        }
        return super.getDefaultSensor(type);
    }
}
