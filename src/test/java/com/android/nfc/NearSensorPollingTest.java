/*
 * Checks proximity-driven polling with the near-sensor property set and the permission granted.
 * With the screen on and the keyguard locked, a near reading turns polling off and a far one turns
 * it back on. Screen off restores polling and stops reacting to the sensor. When a remote update
 * drops the feature and the completion broadcast arrives, polling comes back and a later screen-on
 * no longer listens. The helpers fake screen changes and sensor events and run the main looper so
 * the receivers act before each assert.
 */
package com.android.nfc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;

import com.android.nfc.host.NfcHost;
import com.android.nfc.host.ShadowNfcDeviceSensorManager;
import com.oplus.nfc.feature.NfcFeatureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class NearSensorPollingTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SensorManager mSensors = mApp.getSystemService(SensorManager.class);

    @Test
    public void nearTurnsPollingOffFarOnUntilTheScreenGoesOffOrTheFeatureIsOff() {
        NfcService service = NfcService.getInstance();
        assertTrue(NfcHost.waitFor(service::isNfcEnabled, 20000));
        // The property is enabled before any screen broadcast is sent.
        ShadowSystemProperties.override("ro.oplus.nfc.nearsensor_control_polling_mode", "true");
        // the system, which sends the screen broadcasts, holds the receivers' permission
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        shadowOf(mApp.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        screen(Intent.ACTION_SCREEN_ON, true);

        proximity(0f);
        assertFalse(service.mPollingEnabled);
        // A reading at the sensor's full range counts as far.
        proximity(ShadowNfcDeviceSensorManager.PROXIMITY_RANGE_CM);
        assertTrue(service.mPollingEnabled);

        // screen off: polling back on and the sensor no longer heard
        proximity(0f);
        assertFalse(service.mPollingEnabled);
        screen(Intent.ACTION_SCREEN_OFF, false);
        assertTrue(service.mPollingEnabled);
        // After screen off, the sensor no longer affects polling, so a near reading leaves it on.
        proximity(0f);
        assertTrue(service.mPollingEnabled);

        // a remote config update without the feature while near: polling back on, and the screen
        // coming on no longer listens
        screen(Intent.ACTION_SCREEN_ON, true);
        proximity(0f);
        assertFalse(service.mPollingEnabled);
        // The update leaves the feature without a value, and the rus_completed broadcast that
        // follows makes the service act on it.
        NfcFeatureManager.getInstance().updateFeature("NFC_NEARSENSOR_CONTROL_POLLING", null);
        mApp.sendBroadcast(new Intent("com.nfc.action.rus_completed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.mPollingEnabled);
        screen(Intent.ACTION_SCREEN_ON, true);
        proximity(0f);
        assertTrue(service.mPollingEnabled);
    }

    private void screen(String action, boolean on) {
        // The interactive state is set before the broadcast, so the receiver sees a matching power
        // state.
        shadowOf(mApp.getSystemService(PowerManager.class)).setIsInteractive(on);
        mApp.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void proximity(float cm) {
        Sensor sensor = mSensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Events go straight to the registered listeners, so no looper idle follows.
        shadowOf(mSensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[] {cm}).build());
    }
}
