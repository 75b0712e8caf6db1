// Stand-in for the OEM awareness service behind the SDK's bridge (com.oplus.deepthinker): keeps the
// registered event callbacks and awareness fences and delivers the device events and near-field (subway)
// events a run reports with reportDeviceEvent and reportNearFieldEvent.
package com.oplus.deepthinker.sdk.app;

import android.os.Bundle;
import android.util.Log;

import com.oplus.deepthinker.sdk.app.aidl.eventfountain.DeviceEventResult;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.Event;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventCallback;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventConfig;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventFountainRegisterCode;
import com.oplus.deepthinker.sdk.app.awareness.capability.impl.NearFieldEvent;
import com.oplus.deepthinker.sdk.app.awareness.fence.AwarenessFence;
import com.oplus.deepthinker.sdk.app.awareness.fence.AwarenessFenceCallBack;
import com.oplus.deepthinker.sdk.app.awareness.fence.AwarenessFenceState;
import com.oplus.deepthinker.sdk.app.awareness.fence.impl.NearFieldFence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeepThinkerBridge {
    private static final String TAG = "DeepThinkerBridge";
    private static final int STATE_IN = 0;
    private static final int STATE_OUT = 1;

    private static DeepThinkerBridge sInstance;

    private final Map<EventCallback, EventConfig> mEventCallbacks = new LinkedHashMap<>();
    private final Map<AwarenessFenceCallBack, AwarenessFence> mFences = new LinkedHashMap<>();

    public static synchronized DeepThinkerBridge getInstance() {
        if (sInstance == null) {
            sInstance = new DeepThinkerBridge();
        }
        return sInstance;
    }

    public synchronized int registerEventCallback(EventCallback callback, EventConfig config) {
        mEventCallbacks.put(callback, config);
        return EventFountainRegisterCode.SUCCESS;
    }

    public synchronized int unregisterEventCallback(EventCallback callback) {
        mEventCallbacks.remove(callback);
        return EventFountainRegisterCode.SUCCESS;
    }

    public synchronized int registerAwarenessFence(AwarenessFence fence, AwarenessFenceCallBack callback) {
        mFences.put(callback, fence);
        return EventFountainRegisterCode.SUCCESS;
    }

    public synchronized int unregisterAwarenessFence(AwarenessFenceCallBack callback) {
        mFences.remove(callback);
        return EventFountainRegisterCode.SUCCESS;
    }

    /** A device event (activity recognition and the like): reaches each callback whose config lists its type. */
    public void reportDeviceEvent(int eventType, int eventStateType) {
        Log.d(TAG, "reportDeviceEvent type " + eventType + " state " + eventStateType);
        List<EventCallback> callbacks = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<EventCallback, EventConfig> entry : mEventCallbacks.entrySet()) {
                for (Event event : entry.getValue().getEventSet()) {
                    if (event.getEventType() == eventType) {
                        callbacks.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        DeviceEventResult result = new DeviceEventResult(eventType, eventStateType);
        for (EventCallback callback : callbacks) {
            callback.onEventStateChanged(result);
        }
    }

    /**
     * The device entered (enter true) or left a near-field place of the given type (1 = subway) named name.
     * Each near-field fence of that type changes state: IN for the fence of the same direction, OUT for the other.
     */
    public void reportNearFieldEvent(int nearFieldType, boolean enter, String name) {
        Log.d(TAG, "reportNearFieldEvent type " + nearFieldType + (enter ? " enter " : " exit ") + name);
        Map<AwarenessFenceCallBack, NearFieldFence> fences = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<AwarenessFenceCallBack, AwarenessFence> entry : mFences.entrySet()) {
                if (entry.getValue() instanceof NearFieldFence
                        && ((NearFieldFence) entry.getValue()).getNearFieldType() == nearFieldType) {
                    fences.put(entry.getKey(), (NearFieldFence) entry.getValue());
                }
            }
        }
        for (Map.Entry<AwarenessFenceCallBack, NearFieldFence> entry : fences.entrySet()) {
            Bundle extra = new Bundle();
            extra.putParcelable("near_field_event", new NearFieldEvent(name));
            int state = entry.getValue().isEnter() == enter ? STATE_IN : STATE_OUT;
            entry.getKey().onFenceStateChanged(new AwarenessFenceState(state, extra));
        }
    }
}
