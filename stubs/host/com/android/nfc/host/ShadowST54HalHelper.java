// Host stand-in for the JNI library's side of ST54HalHelper: the HAL events and NCI data the helper
// passes to its natives reach the library (kept in NfcChip).
package com.android.nfc.host;

import com.oplus.nfc.ndkhelper.ST54HalHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ST54HalHelper.class)
public class ShadowST54HalHelper {
    @Implementation
    protected void sendEvent(int event, int status) {
        NfcChip.halEvents.add(event);
    }

    @Implementation
    protected void sendData(byte[] data) {
        NfcChip.halData.add(data);
    }
}
