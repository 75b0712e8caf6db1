// Stand-in for the awareness SDK's event registration (com.oplus.deepthinker.sdk.app.aidl.eventfountain):
// the set of events a callback wants.
package com.oplus.deepthinker.sdk.app.aidl.eventfountain;

import java.util.HashSet;
import java.util.Set;

public class EventConfig {
    private final Set<Event> mEventSet;

    public EventConfig(Set<Event> eventSet) {
        mEventSet = new HashSet<>(eventSet);
    }

    public Set<Event> getEventSet() {
        return mEventSet;
    }
}
