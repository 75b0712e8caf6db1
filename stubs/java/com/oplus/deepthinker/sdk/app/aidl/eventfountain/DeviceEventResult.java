// Stand-in for the awareness SDK's event report (com.oplus.deepthinker.sdk.app.aidl.eventfountain): an
// event type and the state it is in.
package com.oplus.deepthinker.sdk.app.aidl.eventfountain;

public class DeviceEventResult {
    private final int mEventType;
    private final int mEventStateType;

    public DeviceEventResult(int eventType, int eventStateType) {
        mEventType = eventType;
        mEventStateType = eventStateType;
    }

    public int getEventType() {
        return mEventType;
    }

    public int getEventStateType() {
        return mEventStateType;
    }
}
