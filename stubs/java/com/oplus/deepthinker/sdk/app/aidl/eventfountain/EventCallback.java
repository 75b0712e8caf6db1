// Stand-in for the awareness SDK's event callback (com.oplus.deepthinker.sdk.app.aidl.eventfountain).
package com.oplus.deepthinker.sdk.app.aidl.eventfountain;

public interface EventCallback {
    void onEventStateChanged(DeviceEventResult deviceEventResult);
}
