// Host stand-in for the NXP library's extended field detect mode (STR): the chip keeps the window it was
// asked to watch the field for, until it is stopped.
package com.android.nfc.host;

import com.android.nfc.dhimpl.NativeExtFieldDetectManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeExtFieldDetectManager.class)
public class ShadowNativeExtFieldDetectManager {
    @Implementation
    protected int startExtendedFieldDetectMode(int detectionTimeout) {
        NfcChip.fieldDetectTimeout = detectionTimeout;
        return 0;
    }

    @Implementation
    protected int stopExtendedFieldDetectMode() {
        NfcChip.fieldDetectTimeout = 0;
        return 0;
    }
}
