// Host stand-in for the JNI library's side of THN31HalHelper: the HAL events and NCI data the helper
// passes to its natives reach the library (kept in NfcChip).
package com.android.nfc.host;

import com.oplus.nfc.ndkhelper.THN31HalHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(THN31HalHelper.class)
public class ShadowTHN31HalHelper {
    @Implementation
    protected void sendEvent(int event, int status) {
        NfcChip.halEvents.add(event);
    }

    @Implementation
    protected void sendData(byte[] data) {
        NfcChip.halData.add(data);
    }
}
