// Stand-in for the awareness SDK's event request (com.oplus.deepthinker.sdk.app.aidl.eventfountain.Event):
// an event type to be told about, with optional extras.
package com.oplus.deepthinker.sdk.app.aidl.eventfountain;

import android.os.Bundle;

public class Event {
    private final int mEventType;

    public Event(int eventType, Bundle extra) {
        mEventType = eventType;
    }

    public int getEventType() {
        return mEventType;
    }
}
