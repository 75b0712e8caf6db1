/*
 * Extends the device host contract with vendor calls for feature switches, type A card-emulation
 * parameters, a forced SAK and the RF log setting.
 */
package com.android.nfc.vendor;

import com.android.nfc.DeviceHost;

public interface VendorDeviceHost extends DeviceHost {

    /**
     * Listeners also receive RF field values and RF critical-log text.
     */
    interface VendorDeviceHostListener extends DeviceHost.DeviceHostListener {
        void onRfFieldValueNotify(String type, int value);

        void notifyRfCriticalLog(String type, String data);
    }

    boolean setFeature(String feature, boolean value);

    boolean setHceTypeAConfig(boolean isEnable, byte[] atqa, byte[] sak, byte[] app_data);

    boolean setForceSAK(boolean isEnable, int sak);

    int setRfLogConfig(int i);
}
