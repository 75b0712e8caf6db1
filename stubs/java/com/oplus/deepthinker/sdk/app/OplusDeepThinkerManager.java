// Stand-in for the awareness SDK's manager (com.oplus.deepthinker.sdk.app.OplusDeepThinkerManager): reaches
// the awareness service through the bridge its remote getter gives, on each call.
package com.oplus.deepthinker.sdk.app;

import android.content.Context;

import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventCallback;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventConfig;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventFountainRegisterCode;

import java.util.function.Supplier;

public class OplusDeepThinkerManager {
    private Supplier<DeepThinkerBridge> mRemoteGetter;

    public OplusDeepThinkerManager(Context context) {
    }

    public void setRemoteGetter(Supplier<DeepThinkerBridge> remoteGetter) {
        mRemoteGetter = remoteGetter;
    }

    /** The bridge to the service, or null while there is none. */
    public DeepThinkerBridge getRemote() {
        return mRemoteGetter != null ? mRemoteGetter.get() : null;
    }

    public int registerEventCallback(EventCallback callback, EventConfig config) {
        DeepThinkerBridge remote = getRemote();
        if (remote == null) {
            return EventFountainRegisterCode.NO_SERVICE;
        }
        return remote.registerEventCallback(callback, config);
    }

    public int unregisterEventCallback(EventCallback callback) {
        DeepThinkerBridge remote = getRemote();
        if (remote == null) {
            return EventFountainRegisterCode.NO_SERVICE;
        }
        return remote.unregisterEventCallback(callback);
    }
}
